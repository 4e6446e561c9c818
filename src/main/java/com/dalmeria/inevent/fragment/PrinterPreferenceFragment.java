/*
 * Builds a read-only kiosk summary of how badges print. onViewCreated blurs the panel over the
 * kiosk activity's coordinator layout, makes the done button act as back, and calls refresh once.
 * refresh reads the cached printer from PrinterSettingsActivity and the label layout from the
 * activity's PrinterHelper, and writes both into five text views. The values are read only when
 * the view is created, so a change made while the screen shows appears only after it is built
 * again.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.PrinterSettingsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.provider.PrinterProvider;

import eightbitlab.com.blurview.BlurView;

/**
 * Kiosk screen that shows the printer settings in use: the printer chosen in the printer
 * settings screen and the event's label layout. Back returns to the start screen.
 */
public class PrinterPreferenceFragment extends KioskActivity.PrinterFragment {

    public static final String TAG = "$PPreference";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_preference, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BlurView ctnPreference = (BlurView) view.findViewById(R.id.ctnPreference);
        // The blur samples activity.coordinatorLayout, so the inherited activity field must
        // already hold the kiosk activity when the view is created.
        ctnPreference.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        view.findViewById(R.id.txtBtnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done behaves exactly like the back key.
                onBackPressed();
            }
        });

        refresh(view);
    }

    private void refresh(View view) {
        // The views are looked up on the passed view on each call rather than kept in fields.
        TextView txtPrinterName = (TextView) view.findViewById(R.id.txtPrinterName);
        TextView txtPrinterConnection = (TextView) view.findViewById(R.id.txtPrinterConnection);
        TextView txtPrinterAddress = (TextView) view.findViewById(R.id.txtPrinterAddress);
        TextView txtLabelType = (TextView) view.findViewById(R.id.txtLabelType);
        TextView txtLabelFields = (TextView) view.findViewById(R.id.txtLabelFields);

        PrinterProvider.Printer printer = PrinterSettingsActivity.getFromCache(getActivity());
        // With no cached printer the name says none and the other two lines are blanked, so no
        // text left in the layout shows through.
        if (printer == null) {
            txtPrinterName.setText(R.string.printer_preference_none);
            txtPrinterConnection.setText("");
            txtPrinterAddress.setText("");
        } else {
            txtPrinterName.setText(printer.name);
            // printer_preference_connection takes two format arguments: the mode first, then the
            // type.
            txtPrinterConnection.setText(String.format(getString(R.string.printer_preference_connection),
                    printer.mode, printer.type));
            // Bluetooth printers are known by their MAC address, network printers by their IP.
            txtPrinterAddress.setText(printer.mode.equals("bluetooth") ? printer.mac : printer.ip);
        }

        PrinterHelper printerHelper = activity.getPrinterHelper();
        // A missing helper and a missing event printer are treated alike: both label lines are
        // blanked.
        EventPrinter eventPrinter = printerHelper != null ? printerHelper.getEventPrinter() : null;
        if (eventPrinter == null) {
            txtLabelType.setText("");
            txtLabelFields.setText("");
        } else {
            // The label format gets the type and then the alignment; the fields format gets the
            // title, subtitle and extra fields in that order.
            txtLabelType.setText(String.format(getString(R.string.printer_preference_label),
                    eventPrinter.getType(), eventPrinter.getAlign()));
            txtLabelFields.setText(String.format(getString(R.string.printer_preference_fields),
                    eventPrinter.getTitleField(), eventPrinter.getSubtitleField(), eventPrinter.getExtraField()));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back can come before the activity field is set, so it is filled from getActivity here.
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }
        if (activity != null) {
            // Shows the ModeSelector screen; Preference is passed as the second screen argument.
            activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Preference);
        }
        // Returns true in every case, including when no activity was found.
        return true;
    }
}
