/*
 * Shows the settings screen for one external service named by the SERVICE_NAME_PARAM intent extra,
 * handing its texts, button action and menu visibility to a ServiceSettingsScreenController built
 * in onCreate. onCreate looks up the service through the shared Controller, and reloadLayout then
 * posts prepareLayout and the toolbar setup to the UI thread. onResume repeats the rebuild and
 * also invalidates the menu. setImportActivatedResult puts the activation flag and this service's
 * name into the activity result. A true import flag coming back from the view-connection screen is
 * passed on the same way, and the activity then finishes.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.ServiceSettingsScreenController;
import com.gallavio.client.ui.ServiceSettingsScreen;
import com.gallavio.util.Log;

import java.util.HashMap;

/**
 * This activity represents a screen for the service settings
 */
public class AndroidServiceSettingsScreen extends BasicCloudActivity implements ServiceSettingsScreen {
    private static final String TAG_LOG = AndroidServiceSettingsScreen.class.getSimpleName();

    /**
     * Static name-to-drawable table, filled once by the static block below; the keys are lowercase
     * service names.
     */
    private static final HashMap<String, Integer> serviceImages = new HashMap<String, Integer>();

    private Controller controller;
    /**
     * Built in onCreate only when the service name extra is present, so it stays null on the
     * early-finish path.
     */
    private ServiceSettingsScreenController serviceSettingsScreenController;
    // The service name
    private String serviceName;

    /**
     * Keys of the extras in the result intent; this key has the same string value as
     * AndroidServiceViewConnectionScreen.RESULT_IMPORT_ACTIVATED.
     */
    public static final String RESULT_IMPORT_ACTIVATED = "RESULT_IMPORT_ACTIVATED";
    public static final String RESULT_IMPORT_SERVICE = "RESULT_IMPORT_SERVICE";

    static {
        serviceImages.put("facebook", R.drawable.ic_servicesettings_facebook);
        serviceImages.put("dropbox", R.drawable.ic_servicesettings_dropbox);
        serviceImages.put("gmail", R.drawable.ic_servicesettings_gmail);
        serviceImages.put("instagram", R.drawable.ic_servicesettings_instagram);
    }

    public static int getServiceImage(String service) {
        // The lookup is unboxed directly, so a name other than the four keys gives a null Integer
        // and throws NullPointerException instead of returning a default.
        return serviceImages.get(service).intValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // getExtras() returns null when the intent has no extras, and then this check throws. A
        // missing name only logs and finishes, leaving controller and the screen controller unset.
        if(!extras.containsKey("SERVICE_NAME_PARAM")) {
            Log.error(TAG_LOG, "Service name param not found");
            finish();
        } else {
            serviceName = extras.getString("SERVICE_NAME_PARAM");

            // Retrieves the controller
            AppInitializer initializer = AppInitializer.i(getApplicationContext());
            controller = initializer.getController();
            // The service object comes from the shared controller's external services by name.
            // This activity is passed in as the ServiceSettingsScreen view.
            serviceSettingsScreenController = new ServiceSettingsScreenController(this, controller.getExternalServices().getService(serviceName), controller);

            // Runs after the screen controller exists, because prepareLayout reads every text from
            // it.
            reloadLayout();
        }
    }

    /**
     * Calls setContentView again on every call, so each reload replaces all views and listeners.
     * Each lookup is null-checked, so a layout without one of these views just skips that part.
     */
    private void prepareLayout() {
        setContentView(R.layout.actservicesettings);

        Button activateImportButton = (Button) findViewById(R.id.servicesettings_button);
        if(activateImportButton != null) {
            activateImportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serviceSettingsScreenController.activateImportSelected();
                }
            });
            // The button label comes from the controller, so a reload can change it (for example
            // after activation).
            activateImportButton.setText(serviceSettingsScreenController.getActivationButtonText());
        }
        TextView titleText = (TextView) findViewById(R.id.servicesettings_lblTitle);
        if(titleText != null) {
            titleText.setText(serviceSettingsScreenController.getTitleText());
        }
        TextView descriptionLine1 = (TextView) findViewById(R.id.servicesettings_lblDescriptionLine1);
        if(descriptionLine1 != null) {
            descriptionLine1.setText(serviceSettingsScreenController.getDescriptionLine1Text());
        }
        TextView descriptionLine2 = (TextView) findViewById(R.id.servicesettings_lblDescriptionLine2);
        if(descriptionLine2 != null) {
            descriptionLine2.setText(serviceSettingsScreenController.getDescriptionLine2Text());
        }
        ImageView serviceImage = (ImageView) findViewById(R.id.servicesettings_imgService);
        // getServiceImage throws for names outside the table, so only the four known service names
        // are safe here.
        if(serviceImage != null && serviceName != null) {
            serviceImage.setImageResource(getServiceImage(serviceName));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because the service name was missing.
        if(serviceSettingsScreenController != null) {
            serviceSettingsScreenController.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled; only unrecognised items fall through to the superclass
        // result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuid_viewconnection: {
                serviceSettingsScreenController.viewConnectionMenuOptionSelected();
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
        inflater.inflate(R.menu.menu_service_settings, menu);

        MenuItem viewConnectionMenuItem = menu.findItem(R.id.menuid_viewconnection);
        if(viewConnectionMenuItem != null) {
            // Visibility is asked of the controller each time the menu is built; invalidateMenu
            // and onResume force that rebuild.
            viewConnectionMenuItem.setVisible(serviceSettingsScreenController.getShowViewConnectionMenuOption());
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu and layout so visibility and texts are read again from the controller.
        // controller is null here if onCreate took the missing-name path.
        invalidateOptionsMenu();
        reloadLayout();
        controller.getDisplayManager().showLastCrouton();
    }

    @Override
    public void invalidateMenu() {
        // runOnUiThread posts the call when it comes from another thread and runs it at once on
        // the UI thread, so the controller may call this from anywhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /*
     * Rebuilds the layout and the toolbar on the UI thread.
     */
     private void reloadLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prepareLayout replaces the content view, so the toolbar has to be found and set
                // again after each call.
                prepareLayout();

                Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
                if (toolbar != null) {
                    // Must happen before getSupportActionBar() below. If the layout has no
                    // toolbar, those calls depend on the theme providing an action bar.
                    setSupportActionBar(toolbar);
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(serviceSettingsScreenController.getScreenTitle());
            }
        });

    }



    /* (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceSettingsScreen#setImportActivatedResult(boolean)
     */
    @Override
    public void setImportActivatedResult(boolean activated) {
        // Only stores the result; the activity stays open until something calls finish().
        Intent intent = new Intent();
        intent.putExtra(RESULT_IMPORT_ACTIVATED, activated);
        intent.putExtra(RESULT_IMPORT_SERVICE, serviceName);
        setResult(Activity.RESULT_OK, intent);
    }
    
	/**
	 * This method is called when the activity that we call with startActivityForResult returns
	 *
	 * @param requestCode the request code used to call startActivityForResult
	 * @param resultCode the result of the activity
	 * @param data the data sent back from the called activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// We have returned from the service view connections activity
		if (requestCode == ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
			if (resultCode == Activity.RESULT_OK) {
				// data is dereferenced without a null check, so a RESULT_OK return with no intent
				// would throw here.
				if (data.hasExtra(AndroidServiceViewConnectionScreen.RESULT_IMPORT_ACTIVATED)) {
					// If the import was activated, then forward the result and terminate this activity
					boolean import_activated = data.getBooleanExtra(AndroidServiceViewConnectionScreen.RESULT_IMPORT_ACTIVATED, false);
					if(import_activated) {
						setImportActivatedResult(true);
						// Finish the activity
						finish();
					}
				}
			}
		}
	}

    /*
     * (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceSettingsScreen#getUiScreen()
     */
    @Override
    public Object getUiScreen() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.gallavio.client.ui.ServiceSettingsScreen#getScreenId()
     */
    @Override
    public ScreenID getScreenId() {
        return ScreenID.SERVICE_SETTINGS_SCREEN_ID;
    }
}
