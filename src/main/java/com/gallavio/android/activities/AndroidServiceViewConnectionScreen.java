/*
 * Shows the connection details of one external service named by SERVICE_NAME_PARAM and offers a
 * disconnect action in the menu. onCreate reads the optional PARENT_VIEW_PARAM to decide whether
 * settings should follow a disconnection. It passes that flag to a
 * ServiceViewConnectionScreenController and fills the title, intro, account and description texts
 * from it. setAccountDisconnectionResult and setImportActivatedResult each replace the activity
 * result with an intent holding a single extra. AndroidServiceSettingsScreen reads the import flag
 * when this screen returns to it.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.ServiceViewConnectionScreenController;
import com.gallavio.client.ui.ServiceInfoScreen;
import com.gallavio.util.Log;

/**
 * This activity represents a screen for the settings of a specific account
 *
 */
public class AndroidServiceViewConnectionScreen extends BasicCloudActivity implements ServiceInfoScreen {
    private static final String TAG_LOG = AndroidServiceViewConnectionScreen.class.getSimpleName();

    private Controller controller;
    private ServiceViewConnectionScreenController serviceViewConnectionScreenController;

    /**
     * Same string value as AndroidServiceSettingsScreen.RESULT_IMPORT_ACTIVATED, which the
     * settings screen reads from this activity's result.
     */
    public static final String RESULT_IMPORT_ACTIVATED = "RESULT_IMPORT_ACTIVATED";
    public static final String RESULT_ACCOUNT_DISCONNECTED = "RESULT_ACCOUNT_DISCONNECTED";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Unlike the settings screen, a missing name only logs. The activity stays open with no
        // content view and a null screen controller.
        if(!extras.containsKey("SERVICE_NAME_PARAM")) {
            Log.error(TAG_LOG, "Service name param not found");
        } else {
        	// Stays false unless the parent is the home screen. Example: the MY_CONNECTIONS
        	// ordinal, any other value, or no PARENT_VIEW_PARAM all give false; only the
        	// HOME_SCREEN_ID ordinal gives true.
        	boolean showSettingsAfterDisconnection = false;
        	if (extras.containsKey("PARENT_VIEW_PARAM")) {
        		int parentScreen = extras.getInt("PARENT_VIEW_PARAM");
        		if(parentScreen == ScreenID.MY_CONNECTIONS_SCREEN_ID.ordinal()) {
        			showSettingsAfterDisconnection = false;
        		} else if(parentScreen == ScreenID.HOME_SCREEN_ID.ordinal()) {
        			showSettingsAfterDisconnection = true;
        		}
        	}
            String serviceName = extras.getString("SERVICE_NAME_PARAM");

            setContentView(R.layout.actserviceviewconnection);
            Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
            if (toolbar != null) {
                // Needed before getSupportActionBar() below; without a toolbar, that call depends
                // on the theme's own action bar.
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            AppInitializer initializer = AppInitializer.i(getApplicationContext());
            controller = initializer.getController();
            // The service is looked up by name from the shared controller, and the disconnection
            // flag decided above is passed in.
            serviceViewConnectionScreenController  = new ServiceViewConnectionScreenController(this, controller.getExternalServices().getService(serviceName), showSettingsAfterDisconnection, controller);
            // Set after the controller exists, because the title comes from it.
            getSupportActionBar().setTitle(serviceViewConnectionScreenController.getScreenTitle());

            TextView introTextView = (TextView) findViewById(R.id.serviceviewconnection_intro);
            if(introTextView != null) {
                introTextView.setText(serviceViewConnectionScreenController.getIntroText());
            }
            TextView accountTextView = (TextView) findViewById(R.id.serviceviewconnection_accountname);
            if(accountTextView != null) {
                accountTextView.setText(serviceViewConnectionScreenController.getAccountName());
            }
            TextView descriptionTextView = (TextView) findViewById(R.id.serviceviewconnection_description);
            if(descriptionTextView != null) {
                descriptionTextView.setText(serviceViewConnectionScreenController.getDescriptionText());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the missing-name path.
        if(serviceViewConnectionScreenController != null) {
            serviceViewConnectionScreenController.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled; only unrecognised items are passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuid_disconnect: {
                serviceViewConnectionScreenController.disconnectMenuOptionSelected();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is always inflated as is, with no visibility change, unlike the settings
        // screen's menu.
        inflater.inflate(R.menu.menu_service_viewconnection, menu);
        return true;
    }

    @Override
    public void invalidateMenu() {
        // Posted through runOnUiThread so it can be called from any thread; on the UI thread it
        // runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceInfoScreen#setAccountDisconnectionResult(boolean)
     */
    @Override
    public void setAccountDisconnectionResult(boolean disconnected) {
        // Each setter builds a new intent, so if both are called, the result holds only the extra
        // from the last call.
        Intent intent = new Intent();
        intent.putExtra(RESULT_ACCOUNT_DISCONNECTED, disconnected);
        setResult(RESULT_OK, intent);
    }
    
    /* (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceInfoScreen#setImportActivatedResult(boolean)
     */
    @Override
    public void setImportActivatedResult(boolean activated) {
        // Only records the result; nothing here finishes the activity.
        Intent intent = new Intent();
        intent.putExtra(RESULT_IMPORT_ACTIVATED, activated);
        setResult(RESULT_OK, intent);
    }

    /*
     * (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceInfoScreen#getUiScreen()
     */
    @Override
    public Object getUiScreen() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceInfoScreen#getScreenId()
     */
    @Override
    public ScreenID getScreenId() {
        return ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
