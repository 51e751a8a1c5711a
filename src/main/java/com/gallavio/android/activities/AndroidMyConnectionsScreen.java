/*
 * Android activity that lists the user's connected services under a non-selectable header and
 * above a notification checkbox. It delegates taps, titles, imported-state checks and checkbox
 * persistence to a MyConnectionsScreenController built in onCreate. The list is filled through
 * setMyConnections, which belongs to the MyConnectionsScreen interface. Analytics events pass
 * through reportAnalytics, which sends only when the monitor framework is enabled and allowed by
 * the user. onActivityResult handles returns from the service settings and view-connection
 * screens; after an import or a disconnect it reports the change, closes the sliding menu and
 * hides this screen.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.TooltipManager;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.MyConnectionsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Vector;

public class AndroidMyConnectionsScreen extends BasicFragmentActivity implements MyConnectionsScreen {

    private static final String TAG_LOG = AndroidMyConnectionsScreen.class.getSimpleName();

    /**
     * Localization keys for the analytics origin, chosen from the "MY_CONNECTIONS" intent extra
     * values "FROM_SIDEMENU" and "FROM_NOTIFICATION".
     */
    private static final String FROM_SIDEMENU = "monitor_tag_my_connections_goto_side_menu";
    private static final String FROM_NOTIFICATION = "monitor_tag_my_connections_goto_native_notification";

    private Controller controller = null;
    private Configuration configuration = null;
    /**
     * Assigned in onCreate after the item click listener is installed; the listener reads this
     * field only when a click happens, so it is set by then.
     */
    private MyConnectionsScreenController myConnectionsScreenController = null;
    /**
     * Stays null until the first setMyConnections call, then the same adapter is reused.
     */
    private MyConnectionsListAdapter myConnectionsListAdapter = null;

    private TextView headerTitle = null;
    private ListView myConnectionsList = null;
    private LayoutInflater layoutInflater = null;
    private CheckBox checkboxNativeNotification = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer initializer =
                AppInitializer.i(getApplicationContext());

        controller = initializer.getController();
        configuration = controller.getConfiguration();

        // The screen-open event is reported only when the launching intent carries extras at all.
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            Localization localization = controller.getLocalization();
            String myConnections = b.getString("MY_CONNECTIONS");
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put(MonitorReporterUtils.Extra.ACTION.toString(), controller.getLocalization().getLanguage("monitor_tag_my_connections_goto"));

            String source = "";
            // The ORIGIN parameter is added only when the "MY_CONNECTIONS" extra is present; any
            // other value leaves source as its initial value.
            if (myConnections != null) {
                switch (myConnections) {
                    case "FROM_SIDEMENU":
                        source = FROM_SIDEMENU;
                        break;
                    case "FROM_NOTIFICATION":
                        source = FROM_NOTIFICATION;
                        break;
                }
                parameters.put(MonitorReporterUtils.Extra.ORIGIN.toString(), localization.getLanguage(source));
             }

            reportAnalytics(localization.getLanguage("monitor_tag_my_connections"), parameters);
        }

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int myConnectionsLayout = R.layout.actmyconnections;
        setContentView(myConnectionsLayout);

        View headerView =  layoutInflater.inflate(R.layout.vwmyconnectionsheader, null);

        myConnectionsList   = (ListView) findViewById(R.id.my_connections_list);
        // The header is added with isSelectable false before any adapter is set, so it takes no
        // clicks and shifts item positions by one.
        myConnectionsList.addHeaderView(headerView, null, false);
        myConnectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // getItemAtPosition accounts for the header, so position 1 maps to the first
                // service in the adapter.
                Service service = (Service)myConnectionsList.getItemAtPosition(position);
                myConnectionsScreenController.servicePressed(service);
            }
        });

        // Must be created before the header title and action bar title below, which both read text
        // from it.
        myConnectionsScreenController = new MyConnectionsScreenController(this, controller);

        headerTitle             = (TextView) findViewById(R.id.my_connections_header_title);
        headerTitle.setText(myConnectionsScreenController.getHeaderTitleText());

        checkboxNativeNotification          = (CheckBox)findViewById(R.id.my_connections_alert_checkbox);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle( myConnectionsScreenController.getScreenTitle() );

        // Runs last because it needs both the checkbox view and the configuration fetched above.
        initCheckboxWidget();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are ScreenID ordinals, so the screen that launches the settings or
        // view-connection screen must use the same ordinal.
        if (requestCode == Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID.ordinal()) {
            Log.debug(TAG_LOG, "onActivityResult for Settings Service Screen");
            // Only a successful result that carries the activation extra is handled; other results
            // leave the screen open.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_IMPORT_ACTIVATED")) {
                Log.debug(TAG_LOG, "Service import activated");
                boolean enabled = data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false);
                // if the service has been activated, report it and close the screen
                if (enabled) {
                    String serviceName = data.getStringExtra("RESULT_IMPORT_SERVICE");
                    HashMap<String, String> parameters = new HashMap<>();

                    // Analytics needs a non-empty service name, but the menu close and screen hide
                    // below happen either way.
                    if (StringUtil.isNotNullNorEmpty(serviceName)) {
                        parameters.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(serviceName));
                        parameters.put(MonitorReporterUtils.Extra.ACTION.toString(), "enabled");

                        reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_xcloud"), parameters);
                    }

                    if (controller.getMainScreenController() != null) {
                        controller.getMainScreenController().closeSlidingMenu();
                    }
                    controller.getDisplayManager().hideScreen(this);
                }
            }
        } else if (requestCode == Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            Log.debug(TAG_LOG, "onActivityResult for View Connection Service Screen");
            if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                Log.debug(TAG_LOG, "Service disconnected");
                boolean disconnected = data.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false);
                if(disconnected) {
                    // Unlike the import branch, the service name comes from the controller rather
                    // than from the result intent.
                    String serviceName = myConnectionsScreenController.getServiceName();

                    if (StringUtil.isNotNullNorEmpty(serviceName)) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(serviceName));
                        parameters.put(MonitorReporterUtils.Extra.ACTION.toString(), "disabled");

                        reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_xcloud"), parameters);
                    }

                    if (controller.getMainScreenController() != null) {
                        controller.getMainScreenController().closeSlidingMenu();
                    }
                    controller.getDisplayManager().hideScreen(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tooltip balloons are dismissed whenever the screen leaves the foreground, so none stay
        // on screen over the next activity.
        TooltipManager.dismissAllBaloons(this);
    }

    /**
     * Adds extra left padding to the checkbox on API levels below 17,
     * then initializes its status and click listener.
     */
    private void initCheckboxWidget() {
        // JELLY_BEAN_MR1 is API 17, so only older devices get the extra left padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final float scale = getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 30 * 1.5
            // + 0.5 = 45.5, which becomes 45 px.
            int paddingLeftExtra = (int) (30 * scale + 0.5f);   // convert dip into pixels

            checkboxNativeNotification.setPadding(checkboxNativeNotification.getPaddingLeft() + paddingLeftExtra, checkboxNativeNotification.getPaddingTop(),
                        checkboxNativeNotification.getPaddingRight(), checkboxNativeNotification.getPaddingBottom());
        }
        // add checkbox listener and initialize status
        checkboxNativeNotification.setChecked(configuration.isMyConnectionsCheckBoxEnabled());
        // A click listener runs after the CheckBox has toggled itself, so isChecked returns the
        // new state.
        checkboxNativeNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox)v).isChecked();
                myConnectionsScreenController.setCheckboxStatus(checked);
                // monitor
                HashMap<String, String> parameters = new HashMap<>();
                // The key is built from the boolean, for example
                // "monitor_tag_my_connections_notification_true" when the box becomes checked.
                parameters.put("action", controller.getLocalization().getLanguage("monitor_tag_my_connections_notification_" + checked));
                reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_my_connections"), parameters);
            }
        });
    }

    /**
     * Updates list of My Connections accounts
     * @param services
     */
    @Override
    public void setMyConnections(Vector<Service> services) {
        // The first call creates the adapter; later calls swap its vector and notify. setAdapter
        // runs on every call, which rebinds the list.
        if (null == myConnectionsListAdapter) {
            myConnectionsListAdapter = new MyConnectionsListAdapter(services);
        } else {
            myConnectionsListAdapter.updateServices(services);
        }
        myConnectionsList.setAdapter(myConnectionsListAdapter);
    }

    /**
     * Fetches the controller again from AppInitializer and sends nothing when it is null or the
     * user has not allowed monitoring.
     */
    public void reportAnalytics(String tag, HashMap<String, String> parameters) {
        Controller controller = AppInitializer.i(getApplicationContext()).getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + parameters.toString());
            }
            // The event is sent through the Controller singleton, not through the local controller
            // checked above.
            Controller.getInstance().getMonitor().sendEvent(tag, parameters);
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
    }

    /**
     * Indexes the given Vector directly by position; the ListView handles the header offset before
     * positions reach this adapter.
     */
    private class MyConnectionsListAdapter extends BaseAdapter {
        private Vector<Service> services;

        public MyConnectionsListAdapter(Vector<Service> services) {
            this.services = services;
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so ids are not stable when the service vector is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View inView, ViewGroup parent) {
            Service service = services.elementAt(position);
            View rowView = inView;

            // Recycled rows are reused as they are, so every view field below is reset for the
            // current service.
            if (rowView == null) {
                // make a new one
                rowView = layoutInflater.inflate(R.layout.vwmyconnectionsrow, null);
            }

            ImageView imgService = (ImageView)    rowView.findViewById(R.id.my_connections_row_img);
            TextView tagServiceDisplayName = (TextView) rowView.findViewById(R.id.my_connections_row_tag);
            ImageView checkmarkService = (ImageView)    rowView.findViewById(R.id.my_connections_row_checkmark);

            // set attributes for the current service
            tagServiceDisplayName.setText(service.getDisplayName());

            // Each service name must be a key in serviceIcons; the looked-up Integer is unboxed
            // into a drawable resource id.
            imgService.setBackgroundResource(serviceIcons.get(service.getServiceName()));

            // Recycled rows may still show an earlier checkmark, so both branches set the
            // visibility explicitly.
            if(myConnectionsScreenController.isServiceImported(service)) {
                checkmarkService.setVisibility(View.VISIBLE);
            } else {
                checkmarkService.setVisibility(View.GONE);
            }

            // The "more" image is found by tag, not by id, because its id is replaced per row just
            // below.
            ImageView more  = (ImageView)rowView.findViewWithTag("my_connections_row_more");
            // Gives the "more" image the per-service id from resourceIds, so a name missing from
            // that map cannot be unboxed.
            more.setId(resourceIds.get(service.getServiceName()));

            return rowView;
        }

        public void updateServices(Vector<Service> services) {
            this.services = services;
            // Tells the ListView to redraw the rows from the new vector.
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Maps lowercase service names, as returned by getServiceName, to row icon drawables; the keys
     * must stay in sync with resourceIds.
     */
    private static final HashMap<String, Integer> serviceIcons;

    static {
        serviceIcons = new HashMap<String, Integer>();
        serviceIcons.put("facebook",    R.drawable.myconnection_icon_facebook);
        serviceIcons.put("dropbox",     R.drawable.myconnection_icon_dropbox);
        serviceIcons.put("gmail",       R.drawable.myconnection_icon_gmail);
        serviceIcons.put("instagram",  R.drawable.myconnection_icon_instagram);
    }

    /**
     * Maps the same service names to the view id given to each row's "more" image.
     */
    private static final HashMap<String, Integer> resourceIds;

    static {
        resourceIds = new HashMap<String, Integer>();
        resourceIds.put("facebook",    R.id.myconnections_facebook_next);
        resourceIds.put("dropbox",     R.id.myconnections_dropbox_next);
        resourceIds.put("gmail",       R.id.myconnections_gmail_next);
        resourceIds.put("instagram",  R.id.myconnections_instagram_next);
    }

}
