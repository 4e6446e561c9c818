/*
 * Shows a scrolling list of travel and event vouchers where each item is a flight, hotel, shuttle,
 * ticket or note. Each item is a Data subclass whose type field selects a TYPE constant.
 * getItemViewType hands that constant's code to the RecyclerView, onCreateViewHolder turns the
 * code back into a layout resource, and onBindViewHolder switches on the type to the one mount
 * method that fills the matching views. A single ViewHolder class serves all five layouts, so it
 * looks up every view id, and only the ids present in the inflated layout resolve. Timestamps
 * arrive as seconds and are printed in UTC with the two pattern constants.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.view.NewTextView;
import com.google.zxing.WriterException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Items come from dataList, held by the base class; this adapter only reads it by position, in
 * getItemViewType and onBindViewHolder.
 */
public class VoucherAdapter extends BaseRecyclerAdapter<VoucherAdapter.Data, VoucherAdapter.ViewHolder> {

    /**
     * Joda-Time pattern with a zero-padded day and month and a four-digit year, used for flight
     * departure, hotel and shuttle dates.
     */
    public static final String DD_MM_YYYY = "dd/MM/yyyy";
    /**
     * 24-hour hour:minute pattern; a timestamp of 5400 seconds prints as 01:30 once read in UTC.
     */
    public static final String HH_MM = "HH:mm";

    //region CLASS DATA COM OS DADOS ordenados
    public enum TYPE {
        /**
         * The first argument is the view type code reported to the RecyclerView and the second is
         * the layout inflated for it; codes must stay distinct, because getLayoutResByCode returns
         * the first match.
         */
        FLIGHT(1, R.layout.flight_view),
        HOTEL(2, R.layout.hotel_view),
        SHUTTLE(3, R.layout.shuttle_view),
        TICKET(4, R.layout.ticket_view),
        NOTES(5,R.layout.notes_view);

        private int code;
        private int layoutRes;

        TYPE(int code, int layoutRes) {
            this.code = code;
            this.layoutRes = layoutRes;
        }

        /**
         * This code is the value the RecyclerView receives as the view type.
         */
        public int getCode() {
            return code;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        /**
         * Maps a view type code back to its layout with a linear scan over the constants, e.g.
         * code 3 yields the shuttle layout; a code no constant owns leaves the result at 0, which
         * onCreateViewHolder passes to the inflater unchanged.
         */
        public static int getLayoutResByCode(int code) {
            int layoutRes = 0;
            for(TYPE type: values()) {
                if(type.getCode() == code) {
                    layoutRes = type.getLayoutRes();
                    break;
                }
            }
            return layoutRes;
        }

    }

    /**
     * Base of every list item; type must be set and must match the subclass, because
     * onBindViewHolder switches and casts on it and getItemViewType calls type.getCode() with no
     * null check.
     */
    public static class Data {
        public TYPE type;
    }


    /**
     * Its string fields are written straight into text views by mountFlightView; dateBegin and
     * dateEnd are seconds since the epoch and may be null.
     */
    public static class FlightData extends Data {
        public String confirmation;
        public String status;
        public String number;
        public String airline;
        public String eTicket;
        public String airportBegin;
        public String airportEnd;
        /**
         * Seconds, not milliseconds; mountFlightView multiplies by 1000 before building a
         * DateTime.
         */
        public Long dateBegin;
        public Long dateEnd;
        public String gate;
        public String seat;
        public String insurance;
        public String message;
        public String airportCityBegin;
        public String airportCityEnd;
        public Long dateIssue;
    }

    /**
     * checkIn and checkOut are seconds since the epoch; both null and 0 make mountHotelView show a
     * dash instead of a time.
     */
    public static class HotelData extends Data {
        public String name;
        public String address;
        public String description;
        public Long checkIn;
        public Long checkOut;
        public String message;
    }

    /**
     * dateBegin is seconds since the epoch and is shown as date and time together in a single
     * view.
     */
    public static class ShuttleData extends Data {
        public String driverName;
        public String carModel;
        public String licensePlate;
        public String message;
        public Long dateBegin;
        public String departure;
        public String arrival;
    }

    /**
     * qrCode is the text encoded into the QR image when the tool enables QR codes; event feeds the
     * shared event header through EventsAdapter.eventBinder.
     */
    public static class TicketData extends Data {
        public String personName;
        public String ticketName;
        public String ticketEntrance;
        public String qrCode;
        public Event event;
    }

    public static class NoteData extends Data{
        public String note;
    }
    //endregion

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fields cover the views of all five layouts; in any one holder only the views present in
         * its inflated layout are non-null, so each mount method must touch only its own type's
         * fields. mountFlightView also uses layoutMessage, so the flight layout needs a view with
         * that id.
         */
        private LinearLayout ticketContainer;
        private ImageView qrCodeImg;
        private TextView ticketName;
        private TextView ticketEntrance;
        private TextView textEventDuration;
        private TextView textEventPlace;
        private TextView textEventName;
        private TextView imageLocation;
        private ImageView imageEventCover;
        private View layoutQrCode;
        private View layoutEntrance;
        private View layoutTicket;
        private View layoutPersonName;
        private View layoutMessage;
        private TextView ticketPersonName;
        private LinearLayout flightContainer;
        private CardView flightInfosCard;
        private TextView flightDepartureCityName;
        private TextView flightDepartureAirportCode;
        private NewTextView iconPlane;
        private TextView flightArrivalCityName;
        private TextView flightArrivalAirportCode;
        private TextView flightDepartureTime;
        private TextView flightArrivalTime;
        private CardView flightDateCard;
        private TextView flightDepartureDate;
        private CardView flightNumberCard;
        private TextView flightNumber;
        private CardView flightGateCard;
        private TextView flightGateDate;
        private CardView flightSeatCard;
        private TextView flightSeat;
        private TextView flightConfirmationCode;
        private TextView flightAirline;
        private TextView flightInsurance;
        private TextView flightETicket;
        private TextView flightMessage;
        private LinearLayout hotelContainer;
        private CardView hotelInfosCard;
        private TextView hotelName;
        private TextView hotelDescription;
        private TextView hotelAddress;
        private View hotelAddressLayout;
        private TextView hotelCheckInTime;
        private TextView hotelCheckInDate;
        private TextView hotelCheckOutTime;
        private TextView hotelCheckOutDate;
        private LinearLayout hotelCheckinLayout;
        private LinearLayout hotelCheckoutLayout;
        private TextView hotelMessage;
        private LinearLayout shuttleContainer;
        private CardView shuttleInfosCard;
        private TextView shuttleTime;
        private TextView shuttleStart;
        private TextView shuttleEnd;
        private TextView shuttleDriver;
        private TextView shuttleCar;
        private TextView shuttleCarPlate;
        private TextView shuttleMessage;
        private LinearLayout notesContainer;
        private CardView notesCard;
        private TextView note;

        /**
         * Looks up every id from all five layouts once per holder so binding never searches the
         * tree; findViewById returns null for each id the inflated layout lacks.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            //HOTEL
            hotelContainer = (LinearLayout) itemView.findViewById(R.id.hotelContainer);
            hotelInfosCard = (CardView) itemView.findViewById(R.id.hotelInfosCard);
            hotelName = (TextView) itemView.findViewById(R.id.hotelName);
            hotelDescription = (TextView) itemView.findViewById(R.id.hotelDescription);
            hotelAddress = (TextView) itemView.findViewById(R.id.hotelAddress);
            hotelAddressLayout = itemView.findViewById(R.id.hotelAddressLayout);
            hotelCheckInTime = (TextView) itemView.findViewById(R.id.hotelCheckInTime);
            hotelCheckInDate = (TextView) itemView.findViewById(R.id.hotelCheckInDate);
            hotelCheckOutTime = (TextView) itemView.findViewById(R.id.hotelCheckOutTime);
            hotelCheckOutDate = (TextView) itemView.findViewById(R.id.hotelCheckOutDate);
            hotelCheckinLayout = (LinearLayout) itemView.findViewById(R.id.hotelCheckinLayout);
            hotelCheckoutLayout = (LinearLayout) itemView.findViewById(R.id.hotelCheckoutLayout);
            hotelMessage = (TextView) itemView.findViewById(R.id.hotelMessage);

            // SHUTTLE
            shuttleContainer = (LinearLayout) itemView.findViewById(R.id.shuttleContainer);
            shuttleInfosCard = (CardView) itemView.findViewById(R.id.shuttleInfosCard);
            shuttleTime = (TextView) itemView.findViewById(R.id.shuttleTime);
            shuttleStart = (TextView) itemView.findViewById(R.id.shuttleStart);
            shuttleEnd = (TextView) itemView.findViewById(R.id.shuttleEnd);
            shuttleDriver = (TextView) itemView.findViewById(R.id.shuttleDriver);
            shuttleCar = (TextView) itemView.findViewById(R.id.shuttleCar);
            shuttleCarPlate = (TextView) itemView.findViewById(R.id.shuttleCarPlate);
            shuttleMessage = (TextView) itemView.findViewById(R.id.shuttleMessage);

            // FLIGHT
            flightContainer = (LinearLayout) itemView.findViewById(R.id.flightContainer);
            flightInfosCard = (CardView) itemView.findViewById(R.id.flightInfosCard);
            flightDepartureCityName = (TextView) itemView.findViewById(R.id.flightDepartureCityName);
            flightDepartureAirportCode = (TextView) itemView.findViewById(R.id.flightDepartureAirportCode);
            iconPlane = (NewTextView) itemView.findViewById(R.id.iconPlane);
            flightArrivalCityName = (TextView) itemView.findViewById(R.id.flightArrivalCityName);
            flightArrivalAirportCode = (TextView) itemView.findViewById(R.id.flightArrivalAirportCode);
            flightDepartureTime = (TextView) itemView.findViewById(R.id.flightDepartureTime);
            flightArrivalTime = (TextView) itemView.findViewById(R.id.flightArrivalTime);
            flightDateCard = (CardView) itemView.findViewById(R.id.flightDateCard);
            flightDepartureDate = (TextView) itemView.findViewById(R.id.flightDepartureDate);
            flightNumberCard = (CardView) itemView.findViewById(R.id.flightNumberCard);
            flightNumber = (TextView) itemView.findViewById(R.id.flightNumber);
            flightGateCard = (CardView) itemView.findViewById(R.id.flightGateCard);
            flightGateDate = (TextView) itemView.findViewById(R.id.flightGateDate);
            flightSeatCard = (CardView) itemView.findViewById(R.id.flightSeatCard);
            flightSeat = (TextView) itemView.findViewById(R.id.flightSeat);
            flightConfirmationCode = (TextView) itemView.findViewById(R.id.flightConfirmationCode);
            flightAirline = (TextView) itemView.findViewById(R.id.flightAirline);
            flightInsurance = (TextView) itemView.findViewById(R.id.flightInsurance);
            flightETicket = (TextView) itemView.findViewById(R.id.flightETicket);
            flightMessage = (TextView) itemView.findViewById(R.id.flightMessage);

            //TICKET
            ticketContainer = (LinearLayout) itemView.findViewById(R.id.ticketContainer);
            qrCodeImg = (ImageView) itemView.findViewById(R.id.qrCode);
            ticketName = (TextView) itemView.findViewById(R.id.ticketName);
            ticketEntrance = (TextView) itemView.findViewById(R.id.ticketEntrance);
            textEventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
            textEventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
            textEventName = (TextView) itemView.findViewById(R.id.textEventName);
            imageLocation = (TextView) itemView.findViewById(R.id.imageLocation);
            imageEventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);
            layoutQrCode = itemView.findViewById(R.id.layoutQrCode);
            layoutEntrance = itemView.findViewById(R.id.layoutEntrance);
            layoutTicket = itemView.findViewById(R.id.layoutTicket);
            layoutPersonName = itemView.findViewById(R.id.layoutPersonName);
            layoutMessage = itemView.findViewById(R.id.layoutMessage);
            ticketPersonName = (TextView) itemView.findViewById(R.id.ticketPersonName);

            //NOTE
            notesContainer = (LinearLayout) itemView.findViewById(R.id.notesContainer);
            notesCard = (CardView) itemView.findViewById(R.id.notesCard);
            note = (TextView) itemView.findViewById(R.id.note);

        }
    }

    /**
     * Handed to EventsAdapter.eventBinder when ticket items are bound.
     */
    private GlobalContents globalContents;
    /**
     * Decides, for ticket items, whether the QR code appears and whether the ticket name and
     * entrance rows can appear.
     */
    private Tool tool;

    public VoucherAdapter(GlobalContents globalContents, Tool tool) {
        this.globalContents = globalContents;
        this.tool = tool;
    }

    /**
     * viewType is the code from getItemViewType, so the layout inflated here matches the type
     * later bound into it; attachToRoot is false because the RecyclerView adds the item view
     * itself.
     */
    @Override
    public VoucherAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoucherAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(TYPE.getLayoutResByCode(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This is the same position getItemViewType was asked about, so the holder's layout fits
        // this item's type.
        VoucherAdapter.Data data = dataList.get(position);
        // Each cast relies on type matching the Data subclass: a FlightData tagged HOTEL would
        // throw ClassCastException, and a null type throws before any case runs.
        switch (data.type) {
            case FLIGHT:
                mountFlightView((FlightData)data, holder);
                break;
            case HOTEL:
                mountHotelView((HotelData)data, holder);
                break;
            case SHUTTLE:
                mountShuttleView((ShuttleData)data, holder);
                break;
            case TICKET:
                mountTicketView((TicketData) data, holder);
                break;
            case NOTES:
                mountNoteView((NoteData)data, holder);
                break;
        }
    }

    /***
     * Monta a visualização do voucher de vôo
     * */
    private void mountFlightView(FlightData flightData, ViewHolder holder) {
        // Airport codes and the other plain fields are rebound on every call, so a recycled holder
        // keeps no text from the previous flight.
        holder.flightDepartureAirportCode.setText(flightData.airportBegin);
        holder.flightArrivalAirportCode.setText(flightData.airportEnd);
        // When dateBegin is null the time and date views are cleared, so a recycled holder does
        // not keep the text from whichever flight it showed before.
        if (flightData.dateBegin != null) {
            // Seconds become milliseconds and are read in UTC, so the shown time does not shift
            // with the device zone; 5400 gives 01:30 and its matching date.
            DateTime dateBegin = new DateTime(flightData.dateBegin * 1000, DateTimeZone.UTC);
            holder.flightDepartureTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateBegin));
            holder.flightDepartureDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBegin));
        } else {
            holder.flightDepartureTime.setText("");
            holder.flightDepartureDate.setText("");
        }
        // Same as departure: a null dateEnd clears the arrival time on a reused holder.
        if (flightData.dateEnd != null) {
            // Only the arrival time is shown; the layout has no arrival date view in this holder.
            DateTime dateEnd = new DateTime(flightData.dateEnd * 1000, DateTimeZone.UTC);
            holder.flightArrivalTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateEnd));
        } else {
            holder.flightArrivalTime.setText("");
        }
        // Null city names become an empty string rather than reaching setText as null.
        holder.flightDepartureCityName.setText(flightData.airportCityBegin == null ? "" : flightData.airportCityBegin);
        holder.flightArrivalCityName.setText(flightData.airportCityEnd == null ? "" : flightData.airportCityEnd);
        holder.flightNumber.setText(flightData.number);
        holder.flightGateDate.setText(flightData.gate);
        holder.flightSeat.setText(flightData.seat);
        holder.flightConfirmationCode.setText(flightData.confirmation);
        holder.flightAirline.setText(flightData.airline);
        holder.flightInsurance.setText(flightData.insurance);
        holder.flightETicket.setText(flightData.eTicket);
        // The message row is hidden for null or empty text; when hidden, flightMessage keeps its
        // old text but is not displayed.
        if (flightData.message != null && flightData.message.length() > 0) {
            holder.layoutMessage.setVisibility(View.VISIBLE);
            holder.flightMessage.setText(flightData.message);
        } else {
            holder.layoutMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Configura a visualização do voucher hotel
     * */
    private void mountHotelView(HotelData hotelData, ViewHolder holder) {

        // Name, address and description each hide their view when absent and show it again
        // otherwise, since a recycled holder may carry a GONE state from an earlier hotel; only
        // the name check treats an empty string as present.
        if (hotelData.name != null) {
            holder.hotelName.setVisibility(View.VISIBLE);
            holder.hotelName.setText(hotelData.name);
        } else {
            holder.hotelName.setVisibility(View.GONE);
        }

        // The whole address row is hidden for null or empty text; hotelAddress itself is set
        // visible only on the present branch.
        if (hotelData.address != null && !hotelData.address.equals("")) {
            holder.hotelAddressLayout.setVisibility(View.VISIBLE);
            holder.hotelAddress.setVisibility(View.VISIBLE);
            holder.hotelAddress.setText(hotelData.address);
        } else {
            holder.hotelAddressLayout.setVisibility(View.GONE);
        }

        if (hotelData.description != null && !hotelData.description.equals("")) {
            holder.hotelDescription.setVisibility(View.VISIBLE);
            holder.hotelDescription.setText(hotelData.description);
        } else {
            holder.hotelDescription.setVisibility(View.GONE);
        }


        // Check in time
        if (hotelData.checkIn != null) {
            // The check-in layout may be missing from the inflated view, hence the null check
            // before touching its visibility.
            if (holder.hotelCheckinLayout != null) {
                holder.hotelCheckinLayout.setVisibility(View.VISIBLE);
            }
            // A zero timestamp shows a dash and an empty date, the same as null below; any other
            // value, e.g. 5400, becomes 01:30 with its UTC date.
            if (hotelData.checkIn == 0) {
                holder.hotelCheckInTime.setText("-");
                holder.hotelCheckInDate.setText("");
            } else {
                DateTime dateBegin = new DateTime(hotelData.checkIn * 1000, DateTimeZone.UTC);
                holder.hotelCheckInTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateBegin));
                holder.hotelCheckInDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBegin));
            }
        } else {
            // A null check-in also shows a dash and clears the date text.
            holder.hotelCheckInTime.setText("-");
            holder.hotelCheckInDate.setText("");
        }
        // After this, the check-in row is visible in every case, including when checkIn is null.
        if (holder.hotelCheckinLayout != null) {
            holder.hotelCheckinLayout.setVisibility(View.VISIBLE);
        }


        // Check out time
        if (hotelData.checkOut != null) {
            if (holder.hotelCheckoutLayout != null) {
                holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);
            }
            // Check-out follows the check-in rules: null or 0 shows a dash, any other value is
            // seconds converted to UTC time and date.
            if (hotelData.checkOut == 0) {
                holder.hotelCheckOutTime.setText("-");
                holder.hotelCheckOutDate.setText("");
            } else {
                DateTime dateEnd = new DateTime(hotelData.checkOut * 1000, DateTimeZone.UTC);
                holder.hotelCheckOutTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateEnd));
                holder.hotelCheckOutDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateEnd));
            }
        } else {
            holder.hotelCheckOutTime.setText("-");
            holder.hotelCheckOutDate.setText("");
        }
        // As with check-in, the check-out row is visible after every bind.
        if (holder.hotelCheckoutLayout != null) {
            holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);
        }

        // The hotel message toggles the text view itself rather than a wrapping row.
        if (hotelData.message != null && hotelData.message.length() > 0) {
            holder.hotelMessage.setVisibility(View.VISIBLE);
            holder.hotelMessage.setText(hotelData.message);
        } else {
            holder.hotelMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Monta a visualização do voucher shuttle
     * */
    private void mountShuttleView(ShuttleData shuttleData, ViewHolder holder) {
        // With a null dateBegin the shuttle time is cleared, so a recycled holder does not show
        // the previous shuttle's time.
        if (shuttleData.dateBegin != null) {
            // Seconds times 1000.
            long dateBeginMillis = shuttleData.dateBegin * 1000;
            // UTC keeps the shown time independent of the device's zone.
            DateTime dateBeginDT = new DateTime(dateBeginMillis, DateTimeZone.UTC);
            // Date first, then a space, then the time, all in one view; 5400 seconds ends with
            // 01:30.
            holder.shuttleTime.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBeginDT)
                    + " " + DateTimeFormat.forPattern(HH_MM).print(dateBeginDT));
        } else {
            holder.shuttleTime.setText("");
        }
        // Plain fields are rebound on every call, so nothing from a recycled holder survives.
        holder.shuttleStart.setText(shuttleData.departure);
        holder.shuttleEnd.setText(shuttleData.arrival);
        holder.shuttleDriver.setText(shuttleData.driverName);
        holder.shuttleCar.setText(shuttleData.carModel);
        holder.shuttleCarPlate.setText(shuttleData.licensePlate);
        // A null or empty message hides the view; otherwise it is shown again and filled.
        if (shuttleData.message != null && shuttleData.message.length() > 0) {
            holder.shuttleMessage.setVisibility(View.VISIBLE);
            holder.shuttleMessage.setText(shuttleData.message);
        } else {
            holder.shuttleMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Monta a visualização do ticket voucher
     */
    private void mountTicketView(TicketData data, ViewHolder holder) {
            // When the tool has QR codes, the image is regenerated on every bind from data.qrCode,
            // with 600 as the second argument to LabelBuilder.
            if (tool.isQrCode()) {
                holder.layoutQrCode.setVisibility(View.VISIBLE);
                try {
                    holder.qrCodeImg.setImageBitmap(LabelBuilder.buildStandaloneQrCode(data.qrCode, 600));
                } catch (WriterException e) {
                    // On an encoding failure the trace is printed and the image cleared, so the
                    // holder does not keep an earlier ticket's code; the QR row stays visible.
                    e.printStackTrace();
                    holder.qrCodeImg.setImageBitmap(null);
                }
            } else {
                holder.layoutQrCode.setVisibility(View.GONE);
            }

            // Texts are set before the visibility checks below; a null ticketName, ticketEntrance
            // or personName leaves the view with empty text.
            holder.ticketName.setText(data.ticketName);
            holder.ticketEntrance.setText(data.ticketEntrance);
            holder.ticketPersonName.setText(data.personName);

            // Oculta layout do nome da pessoa, caso o nome seja vazio
            if (data.personName != null && data.personName.trim().isEmpty()) {
                // Only a non-null blank name hides the row: a name of spaces hides it, while null
                // keeps it visible with empty text.
                holder.layoutPersonName.setVisibility(View.GONE);
            } else {
                holder.layoutPersonName.setVisibility(View.VISIBLE);
            }

            //Oculta layout do ticketEntrance e ticketName de acordo com o tipo da ferramenta
            if (tool.isTicket()) {
                //Oculta linha do nome do ticket, caso nao tenha nome
                if (data.ticketName != null && data.ticketName.trim().isEmpty()) {
                    // Same rule as the person name: blank text hides the row, while null leaves it
                    // visible.
                    holder.layoutTicket.setVisibility(View.GONE);
                } else {
                    holder.layoutTicket.setVisibility(View.VISIBLE);
                }

                //Oculta linha da entrada, caso nao tenha entrada
                if (data.ticketEntrance != null && data.ticketEntrance.trim().isEmpty()) {
                    holder.layoutEntrance.setVisibility(View.GONE);
                } else {
                    holder.layoutEntrance.setVisibility(View.VISIBLE);
                }
            } else {
                // For tools without tickets, both rows are hidden whatever the data holds.
                holder.layoutEntrance.setVisibility(View.GONE);
                holder.layoutTicket.setVisibility(View.GONE);
            }

            // The event name, place, duration, location and cover views are filled by the shared
            // binder in EventsAdapter together with globalContents; data.event is passed as it is.
            EventsAdapter.eventBinder(data.event, holder.imageLocation, holder.textEventPlace, holder.textEventName,
                    holder.textEventDuration, holder.imageEventCover, globalContents);
    }

    /**
     * A note holds only text, so there is no visibility state to reset on a recycled holder.
     */
    private void mountNoteView(NoteData data, ViewHolder holder){
        holder.note.setText(data.note);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the TYPE code, 1 to 5, which onCreateViewHolder maps back to a layout;
        // RecyclerView pools holders per view type, so a holder is only reused for items of the
        // same type.
        return dataList.get(position).type.getCode();
    }
}
