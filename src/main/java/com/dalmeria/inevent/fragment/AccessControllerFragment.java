/*
 * Shows a menu of access-control, check-in, kiosk and event-management actions for the current
 * event, and opens the screen each row leads to. onCreate reads the menu type and the multiEvent
 * flag and registers on the default EventBus. If there is a current event, it then posts requests
 * for the event, its printer configuration and its tool settings; the two subscribers below store
 * the replies. onViewCreated builds choiceList through populateOptions, using the type, the tool
 * flags and multiEvent, and sends row taps to handleType. handleType either starts an activity,
 * posts a sign-out event, or hands the type to the host activity. Badge printing goes through
 * handleBadgePrint, which may show a printer confirmation dialog and ask for storage permission;
 * the permission callbacks read the badgePrinter and badgeClass fields set by the latest
 * confirmation.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.KioskEventListActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.NfcSyncActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PrinterSettingsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccessControllerFragment extends InEventFragment implements InEventTab, ActionPermission {

    /**
     * Request code used both to register the storage-permission callbacks in mPermissionsManager
     * and to call doCheckForPermissions, so the outcome of the check reaches those callbacks.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * When true, handleBadgePrint skips the printer lookup and the dialog and opens the kiosk
     * screen straight away with a fixed "device" extra; being static, it applies to every
     * instance.
     */
    public static boolean DEBUG_MODE = false;

    private Person user;
    /**
     * Rows of the list in display order, section headers included; populateOptions fills it and
     * the adapter shows it.
     */
    private List<AccessControllerAdapter.Data> choiceList = new ArrayList<>();
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice selectedDevice;
    /**
     * Type of the most recently tapped row; a tapped section header is stored here too but is not
     * passed to handleType.
     */
    private QrCodeScannerHelper.TYPE selectedType = QrCodeScannerHelper.TYPE.CHECK_IN_EVENT;
    private RecyclerView recyclerView;
    private PrintersAdapter alertDialogAdapter;
    private AlertDialog alertDialog;
    /**
     * Selects which menu sections appear. It stays accessControl only when there is no arguments
     * bundle or the cast throws; a bundle without the "type" key sets it to null, and then neither
     * the access-control rows nor the kiosk rows are added.
     */
    private AccessControllerActivity.TYPE type = AccessControllerActivity.TYPE.accessControl;
    private Tool tool;
    private GlobalContents globalContents;

    private PermissionsManager mPermissionsManager = new PermissionsManager();

    /**
     * When true, the statistics, offline sync, search-events and sign-out rows are left out of the
     * menu.
     */
    private boolean multiEvent = false;

    /**
     * Printer and target activity from the latest OK tap on a Bluetooth Brother printer, read
     * later by the storage-permission callbacks.
     */
    private PrinterProvider.Printer badgePrinter;
    private Class badgeClass;

    /**
     * The bundle is expected to carry "type" as an AccessControllerActivity.TYPE and "multiEvent"
     * as a boolean, both read in onCreate.
     */
    public static AccessControllerFragment newInstance( Bundle bundle ) {
        AccessControllerFragment fragment = new AccessControllerFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the values written by onSaveInstanceState under the same keys are used in
        // place of the arguments.
        if( savedInstanceState == null ) {
            Bundle bundle = getArguments();

            if( bundle != null ) {
                // A missing key yields null without throwing; only a value of another class
                // reaches the empty catch and leaves type unchanged.
                try {
                    this.type = (AccessControllerActivity.TYPE)bundle.getSerializable("type");
                } catch( Exception ex ) {}

                multiEvent = bundle.getBoolean( "multiEvent", false );
            }
        } else {
            try {
                this.type = (AccessControllerActivity.TYPE)savedInstanceState.getSerializable("type");
            } catch( Exception ex ) {}

            multiEvent = savedInstanceState.getBoolean( "multiEvent", false );
        }

        // Registration happens before the loads are posted so the EventLoaded and
        // EventPrinterLoaded replies have a registered subscriber to reach. onPause unregisters
        // and onResume registers again, so replies that arrive while paused are not delivered
        // here.
        EventBusHelper.register( EventBus.getDefault(), this );

        globalContents = GlobalContents.getGlobalContents( getActivity() );

        // Without a current event none of the three loads is posted, and handleBadgePrint later
        // falls back to the kiosk event list.
        if( globalContents.getCurrentEvent() != null ) {
            EventBus.getDefault().post( new EventService.LoadEvent( globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent() ) );
            EventBus.getDefault().post( new EventService.LoadEventPrinter( globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent() ) );
            EventBus.getDefault().post( new CompanyService.LoadToolEvent( getActivity(), globalContents.getCurrentEvent().getEventID() ) );
        }
    }

    /**
     * Saves the fresh event locally, then makes it the session's current event; a reply with an
     * empty body leaves both the stored copy and the session unchanged.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onRefreshEvent( EventService.EventLoaded ev ) {
        if( ev.response.body() != null ) {
            Event event = ev.response.body();
            event.saveToBD(getActivity());

            globalContents.setCurrentEvent( event );
            globalContents.storeCurrentEventForSession();
        }
    }

    /**
     * The stored printer configuration is what handleBadgePrint reads back through
     * EventPrinter.fromBD to decide whether a printer connection is needed.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onLoadEventPrinter( EventService.EventPrinterLoaded ev ) {
        if( ev.response.body() != null ) {
            EventPrinter eventPrinter = ev.response.body();
            eventPrinter.saveToBD( getActivity() );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister( EventBus.getDefault(), this );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back on recreation.
        outState.putSerializable("type", type);
        outState.putBoolean( "multiEvent", multiEvent );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById( R.id.recyclerView );

        // Every tap records the row type, but only rows that are not section headers are
        // dispatched.
        AccessControllerAdapter adapter = new AccessControllerAdapter( new BaseRecyclerAdapter.OnClickListener() {
            @Override public void onItemClick(View view, RecyclerView.ViewHolder holder) {
                AccessControllerAdapter.ViewHolder cast = (AccessControllerAdapter.ViewHolder)holder;
                selectedType = cast.data.type;

                if ( selectedType != QrCodeScannerHelper.TYPE.SECTION_HEADER) {
                    handleType( selectedType );
                }
            }
        });

        // tool must be set before populateOptions runs, because populateOptions reads its
        // isAccessControl and isNfc flags.
        user = GlobalContents.getGlobalContents( getActivity() ).getAuthenticatedUser();
        tool = GlobalContents.getTool( getActivity() );

        // choiceList outlives the view, so it is cleared before the rows are added again.
        choiceList.clear();
        populateOptions();

        adapter.setDataList( choiceList );
        recyclerView.setAdapter( adapter );
        recyclerView.setLayoutManager( new LinearLayoutManager( recyclerView.getContext(), LinearLayoutManager.VERTICAL, false ) );
        recyclerView.addItemDecoration( new DividerItemDecoration( getActivity(), 1, R.drawable.qrcodeselector_divider) );

        // accessControl gets the access-control tab title; checkIn, both and null all get the
        // check-in title.
        if( type == AccessControllerActivity.TYPE.accessControl ) {
            if( getActivity() instanceof ToolbarActivity ) {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.ACCESSCONTROL, (ToolbarActivity) getActivity());
            }
        } else {
            if( getActivity() instanceof ToolbarActivity ) {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.CHECKIN, (ToolbarActivity) getActivity());
            }
        }
    }

    @Override public void onResume() {
        super.onResume();

        EventBusHelper.register( EventBus.getDefault(), this );
    }

    /**
     * Example: type both, a tool with access control and NFC, and multiEvent false gives 6
     * access-control rows, 2 NFC rows, 3 kiosk rows and 7 remaining rows, 18 in all, in that
     * order.
     */
    private void populateOptions() {
        if( type == AccessControllerActivity.TYPE.accessControl || type == AccessControllerActivity.TYPE.both ) {
            if (tool.isAccessControl()) {
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_event), getString(R.string.qrcode_text_check_in_event)));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT, getString(R.string.qrcode_title_check_in_event), ""));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT, getString(R.string.qrcode_title_check_out_event), getString(R.string.qrcode_text_check_out_event)));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_activity), getString(R.string.qrcode_text_check_in_activity)));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY, getString(R.string.qrcode_title_check_in_activity), ""));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY, getString(R.string.qrcode_title_check_out_activity), getString(R.string.qrcode_text_check_out_activity)));
            }

            if( tool.isNfc() ) {
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.nfc_sync_title), getString(R.string.nfc_sync_description)));
                choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.NFC_SYNC, getString(R.string.nfc_sync_action), getString(R.string.nfc_sync_action)));
            }
        }

        // Unlike the sections above, the kiosk rows do not depend on any tool flag.
        if( type == AccessControllerActivity.TYPE.checkIn || type == AccessControllerActivity.TYPE.both ) {
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_kiosk), getString(R.string.qrcode_text_kiosk_mode)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT, getString(R.string.qrcode_title_badge_print), getString(R.string.qrcode_text_kiosk_mode)));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT_SETTINGS, getString(R.string.qrcode_title_printer_settings), getString(R.string.qrcode_text_printer_settings)));
        }

        if( !multiEvent ) {
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_statistics), getString(R.string.qrcode_text_event_statistics)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.ACCESS_CONTROL, getString(R.string.qrcode_title_event_statistics), ""));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.offline_sync_title), getString(R.string.offline_sync_description)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.OFFLINE_SYNC, getString(R.string.offline_sync_action), getString(R.string.offline_sync_action)));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.headerOthers), ""));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SEARCH_EVENTS, getString(R.string.searchEvents), getString(R.string.searchEvents)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.LOGOUT, getString(R.string.signOut), getString(R.string.signOut)));
        }
    }

    /**
     * Types without a branch of their own, such as CHECK_IN_ACTIVITY and CHECK_OUT_ACTIVITY, go to
     * the host's schedule fragment. This happens only when the host is an
     * AccessControllerActivity; with any other host the tap does nothing. BADGE_PRINT and
     * SELF_SERVICE_CHECK_IN share the same path.
     */
    private void handleType( QrCodeScannerHelper.TYPE type ) {
        if ( type == QrCodeScannerHelper.TYPE.SEARCH_EVENTS ) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event event = globalContents.getCurrentEvent();
            // The event is read before the session is cleared so its ID can still be tracked; with
            // no current event nothing is tracked.
            globalContents.destroyCurrentEventForSession();

            if( event != null ) {
                Tracking.getInstance( getActivity() ).track(new Tracking.Data(event.getEventID(), "action/event/exit", 0, new Date().getTime() ));
            }

            Intent intent = new Intent(getActivity(),
                                       MainActivity.class);
            getActivity().startActivity(intent);
            // Finishing the current activity means going back from MainActivity does not return to
            // a screen whose session event was just cleared.
            getActivity().finish();
        } else if ( type == QrCodeScannerHelper.TYPE.LOGOUT ) {
                // Sign-out is not carried out here; it is posted as InEvent.UnauthorizedEvent for
                // whichever subscriber reacts to it.
                EventBus.getDefault().post( new InEvent.UnauthorizedEvent() );
            } else if ( type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT ||
                        type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT ) {
                Intent intent = new Intent(getActivity(),
                                           ScannerActivity.class);
                // ScannerActivity receives the check-in or check-out direction through the "type"
                // extra.
                intent.putExtra("type", type);
                startActivity(intent);
            } else if ( type == QrCodeScannerHelper.TYPE.BADGE_PRINT ) {
                handleBadgePrint();
            } else if ( type == QrCodeScannerHelper.TYPE.SELF_SERVICE_CHECK_IN ) {
                handleBadgePrint();
            } else if ( type == QrCodeScannerHelper.TYPE.BADGE_PRINT_SETTINGS ) {
                Intent intent = new Intent(getActivity(), PrinterSettingsActivity.class);
                startActivity( intent );
            } else if ( type == QrCodeScannerHelper.TYPE.ACCESS_CONTROL ){
                Intent intent = new Intent( getActivity(), EventStatisticsActivity.class );
                startActivity( intent );
            } else if ( type == QrCodeScannerHelper.TYPE.OFFLINE_SYNC ){
                Intent intent = new Intent( getActivity(), PendingRequestsActivity.class );
                startActivity( intent );
            } else if ( type == QrCodeScannerHelper.TYPE.NFC_SYNC ){
                Intent intent = new Intent( getActivity(), NfcSyncActivity.class );
                startActivity( intent );
            } else {
                if( getActivity() instanceof AccessControllerActivity ) {
                    AccessControllerActivity acActivity = (AccessControllerActivity) getActivity();
                    acActivity.setFragmentAndType( acActivity.getScheduleFragment(), type );
                }
            }

    }

    /***
     * This method handles the badge print
     * Checks for the printer if it exists
     * Checks for permissions, ect
     */
    private void handleBadgePrint() {
        // With no current event, eventId is 0 and the printer configuration is looked up under
        // that id.
        final Event event = globalContents.getCurrentEvent();
        int eventId = event == null ? 0 : event.getEventID();

        // A tool without NFC always needs a printer. With NFC, the stored configuration decides;
        // for example, an NFC tool whose isNfcShouldPrint is false skips the printer and opens the
        // kiosk directly.
        boolean shouldConnect = !tool.isNfc() ? true : EventPrinter.fromBD( getActivity(), eventId ).isNfcShouldPrint();

        // The kiosk needs a current event; without one, the kiosk event list opens instead.
        final Class clazz = event == null ? KioskEventListActivity.class : KioskActivity.class;

        if( DEBUG_MODE || !shouldConnect ) {
            Intent intent = new Intent( getActivity(), clazz );
            intent.putExtra( "device", "aa:bb:cc:dd:ee" );
            startActivity( intent );
        } else {
            // The printer cached by PrinterSettingsActivity. If none is cached, the user is sent
            // to the settings screen and must tap the badge row again afterwards.
            final PrinterProvider.Printer printer = PrinterSettingsActivity.getFromCache( getActivity() );

            if( printer == null ) {
                ToastHelper.make(getString( R.string.toastSelectPrinter ), getActivity() );

                Intent intent = new Intent( getActivity(), PrinterSettingsActivity.class );
                startActivity( intent );
            } else {
                View view = LayoutInflater.from( getActivity() ).inflate( R.layout.dialog_printer_selected, null, false );

                if( alertDialog != null ) {
                    alertDialog.dismiss();
                }

                TextView connectionModeText = (TextView) view.findViewById( R.id.connection_mode );
                TextView printerText = (TextView) view.findViewById( R.id.printer );

                // Any mode other than "bluetooth" is labelled WiFi, and any type other than
                // "brother" is labelled Raspberry PI; for example, mode "wifi" with type "brother"
                // shows "WiFi: Brother printer".
                connectionModeText.setText( ( printer.mode.equals( "bluetooth" ) ? "Bluetooth: " : "WiFi: " ) + ( printer.type.equals("brother") ? "Brother printer" : "Raspberry PI" ) );
                printerText.setText( getString( R.string.textDevice ) + printer.name );

                // The negative button only closes the dialog; nothing starts unless OK is tapped.
                new AlertDialog.Builder( getActivity() )
                        .setTitle( R.string.dialog_title_selected_printer )
                        .setView( view )
                        .setNegativeButton( R.string.dialog_select_printer_negative, null )
                        .setPositiveButton( R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Bluetooth Brother combination asks for
                                // WRITE_EXTERNAL_STORAGE before starting. Every other printer
                                // starts the target activity at once with the printer as an extra.
                                if( printer.mode.equals( "bluetooth" ) && printer.type.equals("brother") ) {
                                    PermissionsManager permissionsManager = getPermissionManager();

                                    PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks( REQUEST_WRITE_EXTERNAL_STORAGE );

                                    // Callbacks are registered once for this request code and
                                    // reused on later taps, so they read the printer and target
                                    // class stored by the latest tap.
                                    badgePrinter = printer;
                                    badgeClass = clazz;
                                    if( permissionCallbacks == null ) {
                                        permissionsManager.registerPermissionCallbacks( REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionCallbacks() {

                                            @Override
                                            public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                                                Intent intent = new Intent(getActivity(), badgeClass);
                                                intent.putExtra("printer", badgePrinter);
                                                AccessControllerFragment.this.startActivity(intent);
                                            }

                                            @Override
                                            public void onPermissionsGranted(int requestCode, List<String> perms) {
                                                Intent intent = new Intent(getActivity(), badgeClass);
                                                intent.putExtra("printer", badgePrinter);
                                                AccessControllerFragment.this.startActivity(intent);
                                            }

                                            @Override
                                            public void onPermissionsDenied(int requestCode, List<String> perms) {
                                                ToastHelper.make( R.string.access_storage_permission_denied, getActivity() );
                                            }
                                        });
                                    }

                                    // The outcome arrives through the callbacks registered for
                                    // this request code. Both granted paths start badgeClass with
                                    // badgePrinter, and a denial only shows a toast.
                                    permissionsManager.doCheckForPermissions( getActivity(), REQUEST_WRITE_EXTERNAL_STORAGE, R.string.access_storage_rationale, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                                } else {
                                    Intent intent = new Intent(getActivity(), clazz);
                                    intent.putExtra("printer", printer);
                                    AccessControllerFragment.this.startActivity(intent);
                                }
                            }
                        } ).create().show();
            }
        }
    }

    /**
     * accessControl maps to ACCESSCONTROL; every other value, including both and null, maps to
     * CHECKIN.
     */
    @Override public Tab.Type getType() {
        return type == AccessControllerActivity.TYPE.accessControl ? Tab.Type.ACCESSCONTROL : type == AccessControllerActivity.TYPE.checkIn ?
                                                          Tab.Type.CHECKIN : Tab.Type.CHECKIN;
    }

    /**
     * The null check covers a reselect that arrives before onViewCreated has set recyclerView.
     */
    @Override
    public void onTabReSelect() {
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The one manager instance for this fragment, so callbacks registered on an earlier tap are
     * found again on later taps.
     */
    @Override
    public PermissionsManager getPermissionManager() {
        return mPermissionsManager;
    }
}
