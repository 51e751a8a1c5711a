/*
 * Shows the terms-and-conditions page in a web view with Accept and Cancel buttons, then routes
 * the user onward based on the plan and signup flag read from the launching intent. Accept hands
 * the signup flag to a TermsScreenController. updateTermsOfUse, part of the TermsOfServiceScreen
 * interface, runs a background task. That task stores the acceptance time as a user property, asks
 * the controller to verify acceptance, and then either continues signup or opens the subscription
 * chooser with the plan. Cancel and Back pick their target from the same two intent values, and
 * the controller is told about resume and pause.
 */
package com.gallavio.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.font.FontUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

public class AndroidTermsOfServiceScreen extends BasicFragmentActivity implements TermsOfServiceScreen {
	
	private Button terms_btnaccept;
    private Button terms_btncancel;
    private WebView terms_wvterms;

	/**
	 * -1 means no progress dialog is showing; hideProgressDialog checks for it, so a dismiss is
	 * only sent with an id returned by showProgressDialog.
	 */
	private int pDialogId = -1;
	private Controller controller;
	private Customization customization;
	private DisplayManager displayManager;
	private TermsScreenController termsController;
	
	/* constants used to save all the objects in a bundle */
	private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";
	/**
	 * The same key reads the plan from the intent extras and passes it to the subscription screen
	 * in the map, so both ends must use this value.
	 */
	private final String BUNDLE_PLAN = "plan";
	/**
	 * Plan stays "" when the intent carries none. An empty plan makes Cancel exit the app.
	 */
	private String plan = "";
	/**
	 * Stays false unless the intent sets "signup_on_accept". When true, Accept passes it to the
	 * controller, and both Cancel and Back go to the welcome screen instead of the plan-based
	 * routes.
	 */
	private boolean showSignupOnAccept;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the layout being set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		/* initialize name of the selected plan */
        if (getIntent().getExtras() != null) {
            // getString with a default gives "" when the key is absent or null, so plan is never
            // null and the equals checks later cannot throw.
            plan = getIntent().getExtras().getString(BUNDLE_PLAN, "");
            showSignupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);
        }

        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());

        customization = appInitializer.getCustomization();
        appInitializer.getConfiguration();
        this.controller = appInitializer.getController();
		
		/* Set local references to useful controllers */
		Controller controller = appInitializer.getController();
		displayManager = controller.getDisplayManager();
		Localization localization = controller.getLocalization();
		
		// Created before initScreen and the button listeners, which all use it; onResume and
		// onPause test it for null before calling it.
		termsController = new TermsScreenController(controller);
		
		/* set the view of this screen */
        setContentView(R.layout.acttermsofservice);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		/* Initialize the TermsController */ 
		termsController.initScreen(this, localization.getLanguage("common_lblTermsAndConditions"));
		
		/* set up controls */
		terms_wvterms = (WebView) findViewById(R.id.terms_wvterms);
		terms_wvterms.loadUrl(customization.getTermsAndConditionsUrl());
		terms_wvterms.setWebViewClient(new TweakedWebViewClient(customization.isSslCertificateSkipped()));
		terms_wvterms.getSettings().setJavaScriptEnabled(true);

		terms_btncancel = (Button) findViewById(R.id.terms_btncancel);
		terms_btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close current activity virtually returning to the previous one
				if (showSignupOnAccept) {
					hideScreenAndShowWelcomeScreen();
				} else if (plan.equals("")) {
					termsController.exitApp();
				} else {
					displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
					displayManager.showScreen(
												Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
				}
			}
		});

		terms_btnaccept = (Button) findViewById(R.id.terms_btnaccept);
		terms_btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the signup flag is passed here; the navigation after acceptance happens in
				// UpdateTermsOfUse.onPostExecute.
				termsController.onAcceptButtonClicked(
														showSignupOnAccept);
			}
		});
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The custom font is applied once onCreate has made this toolbar the support action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (termsController != null) {
            termsController.onResume(this);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	if (termsController != null) {
    		termsController.onPause();
    	}
    }

	private void hideScreenAndShowWelcomeScreen() {
		displayManager.hideScreen(this);
        displayManager.showScreen(
                Controller.ScreenID.WELCOME_SCREEN_ID);
	}

    @Override
    public void onBackPressed() {
        // Back follows the first Cancel branch when the signup flag is set and otherwise keeps the
        // default behaviour.
        if (showSignupOnAccept) {
            hideScreenAndShowWelcomeScreen();
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public Object getUiScreen() {
		return this;
	}

	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
	}
	
	@Override
	public void updateTermsOfUse() {
		// A new task is built on every call because an AsyncTask instance can execute only once.
		new UpdateTermsOfUse().execute();
	}

	@Override
	public void reloadWebview() {
		// The reload is posted to the UI thread, because WebView methods must run there, so
		// callers on any thread can use this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (terms_wvterms != null) {
					terms_wvterms.reload();
				}
			}
		});
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread. doInBackground records the acceptance
	 * off the main thread. onPostExecute navigates and then dismisses the dialog using the id kept
	 * in pDialogId.
	 */
	private class UpdateTermsOfUse extends AsyncTask {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			String msg = controller.getLocalization().getLanguage(
					"logging_in_message");
			showProgressDialog(msg);
			super.onPreExecute();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			// An empty plan or "notSpecifiedPlan" continues signup through the controller. Any
			// other value, for example "premium", hides this screen and opens the chooser with the
			// map {"plan": "premium"}.
			if (plan.equals("") || plan.equals(NOT_SPECIFIED_PLAN)) {
				/* continue in the signup */
				termsController.nextScreen();
			} else {
				Hashtable<String, String> map = new Hashtable<String, String>();
				map.put(BUNDLE_PLAN, plan);
				displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
				/* continue in the signup, showing the new flow screen to choose an offer */
				displayManager.showScreen(
                        Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, map);
			}
			hideProgressDialog();
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
			HashMap<String,String> properties = new HashMap<String,String>();
			// getTimeInMillis counts milliseconds since the epoch whatever the time zone, so the
			// stored value is that count written as a decimal string.
			properties.put("accepted-terms-and-conditions",
					String.valueOf(	Calendar.getInstance(
					TimeZone.getTimeZone("GMT")).getTimeInMillis()));
			// A failure to store the property is only printed; verifyAcceptance still runs
			// afterwards.
			try {
				propertiesHandler.setProperties(properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* Continue verification */
			termsController.verifyAcceptance();
			return null;
		}

		/**
		 * show Progress Dialog
		 */
		private void showProgressDialog(String msg) {
			// The returned id is kept so hideProgressDialog can dismiss this exact dialog.
			pDialogId = displayManager.showProgressDialog(AndroidTermsOfServiceScreen.this, msg);
		}
		
		/**
		 * hide Progress Dialog
		 */
		private void hideProgressDialog() {
			if(pDialogId != -1){
				displayManager.dismissProgressDialog(AndroidTermsOfServiceScreen.this, pDialogId);
				// Resetting to -1 makes a second hide call do nothing.
				pDialogId = -1;
			}
		}

	}
	
}
