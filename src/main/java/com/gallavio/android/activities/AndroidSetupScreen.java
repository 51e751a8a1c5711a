/*
 * Runs a first-launch wizard with two slides. Phase 1 picks auto-upload on WiFi only or on any
 * connection, and phase 2 confirms and starts. Any higher phase hands over to the next screen in
 * the app flow and finishes. currentPhase drives it all: the right button applies the current
 * phase's choice through the setup controller and then advances, onBackPressed steps back and
 * leaves at zero, and the value is saved across recreation. In simple setup mode the bandwidth
 * saver status is taken from the customization and the wizard opens at phase 2.
 */
package com.gallavio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSetupScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.SetupScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SetupScreen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Very basic setup screen. Here is where we manage the options related to auto upload.
 * A "setup" activity with nothing special in it (just a sequence of slides with a click
 * on the Start button to complete the startup wizard).
 * 
 */
public class AndroidSetupScreen extends BasicFragmentActivity implements
SetupScreen {
	
	private static final String TAG_LOG = AndroidSetupScreen.class.getSimpleName();

	/**
	 * Bundle key under which currentPhase is saved and restored.
	 */
	private static final String KEY_PHASE = "CurrentPhase";

	private AndroidCustomization customization;

	/**
	 * An AndroidSetupScreenController built in onCreate; it receives the auto-upload choice, the
	 * start request and the shown flag.
	 */
	private SetupScreenController setupScreenController;

	// View Elements
	private Button btnLeft;

	private Button btnRight;

	private TextView lblTitle;
	
	private TextView lblDesc;

	private ImageView imgGraphic;

	private RadioGroup radioGroup;
	
	// Current Phase
	private int currentPhase;

	private Localization localization;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Starting screen "
					+ AndroidSetupScreen.class.getSimpleName());
		}

		// Window features have to be requested before setContentView, so this call comes first.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        AppInitializer initializer = AppInitializer.i(getApplicationContext());
        this.localization = initializer.getLocalization();
        this.customization = initializer.getCustomization();

        setContentView(R.layout.actsetup);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Created after the content view; phase 1's right button and the simple-mode branch below
        // call it.
        this.setupScreenController = new AndroidSetupScreenController(this, initializer.getController());

        // Bind the button
        this.btnLeft = (Button) findViewById(R.id.intro_btnback);
        // The switch has no cases, so this only advances a phase. The button is GONE in both
        // slides.
        this.btnLeft.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		switch(currentPhase) {
        		default: break;
        		}
        		moveToPhase(++currentPhase);
        	}
        });

        this.btnRight = (Button) findViewById(R.id.intro_btnnext);
        this.btnRight.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Example: in phase 1 the checked option's tag goes to setupAutoUpload and the
        		// slide becomes 2. In phase 2, start() is called, the phase becomes 3, and the
        		// default branch of moveToPhase leaves the wizard.
        		switch(currentPhase) {
        		// Configure current phase
        		case 1:
        			setupScreenController.setupAutoUpload(getSelectedOption());
        			break;
        		case 2:
        			setupScreenController.start();
        			break;
        		default: break;
        		}
        		moveToPhase(++currentPhase);
        	}
        });

        // Bind the other components
        this.lblTitle = (TextView) findViewById(R.id.setup_lbltitle);
        this.lblDesc = (TextView) findViewById(R.id.setup_lbldesc);
        this.imgGraphic = (ImageView) findViewById(R.id.setup_imggraphic);
        this.radioGroup = (RadioGroup) findViewById(R.id.setup_grpoptions);
        
        // Simple mode always starts at phase 2 and ignores any saved phase.
        if(customization.isSimpleSetup()) {
            // In "simple" setup mode, we don't show the configuration of the bandwidth saver options,
            // so we just take the status from the customization
            setupScreenController.setupAutoUpload(customization.getBandwidthSaverStatus());
            currentPhase = 2;
        } else if (savedInstanceState == null) {
        	currentPhase = 1;        	
        } else {
            // Falls back to phase 1 if the bundle has no saved phase.
            currentPhase = savedInstanceState.getInt(KEY_PHASE,1);
        }
		
        // Move to phase
		moveToPhase(currentPhase);
		
	}
	
	protected int getSelectedOption() {
		// The tag is the Integer set by setRadioButton. If nothing is checked, the id is -1,
		// findViewById returns null and the cast dereference throws.
		RadioButton selected = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());

		return (Integer)selected.getTag();
	}
	
	/**
	 * Sets the text, the tag and the tint of one option, and checks it only when the tag equals
	 * the configured bandwidth saver status. The return value tells the caller whether it was
	 * checked.
	 */
	private boolean setRadioButton(int indx, String text, int tag) {
		RadioButton wifiOnly = (RadioButton) radioGroup.getChildAt(indx);
		wifiOnly.setText(text);
		wifiOnly.setTag(tag);

		// ColorStateList uses the first state set that matches, so checked gets the accent colour
		// and the empty set catches every other state.
		int[][] states = { { android.R.attr.state_checked }, new int[0]};

		int[] colors = {
				getResources().getColor(R.color.custom_accent),
				getResources().getColor(R.color.almostBlack)
		};

		ColorStateList csl = new ColorStateList(states, colors);
		// setButtonTintList exists only from API 21. Older versions wrap the radio drawable and
		// tint it through DrawableCompat instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wifiOnly.setButtonTintList(csl);
		} else {
			Drawable drawable  = DrawableCompat.wrap(ContextCompat.getDrawable(wifiOnly.getContext(), R.drawable.abc_btn_radio_material));
			DrawableCompat.setTintList(drawable, csl);
			wifiOnly.setButtonDrawable(drawable);
		}

		// Set the default selected value based on the configuration option for the
		// bandwidth saver status
		boolean defaultSelected = (tag == customization.getBandwidthSaverStatus());
        wifiOnly.setChecked(defaultSelected);

        // Tells whether this option is the checked one
        return defaultSelected;
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	
	    savedInstanceState.putInt(KEY_PHASE, currentPhase);
	}
	
	private void moveToPhase(int phase) {
		switch(phase) {
		// First phase (WiFi-only selection)
		case 1:
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(localization.getLanguage("setupscreen_autoupload_continue"));
			
			lblTitle.setText(localization.getLanguage("setupscreen_autoupload_title"));
			imgGraphic.setImageResource(R.drawable.setup_imgslide1);
			String desc = localization.getLanguage("setupscreen_autoupload_desc");
			lblDesc.setText(Html.fromHtml(desc));

			showRadioGroup();
			// Example: status 1 checks WiFi-only. Status 0 tags any-connection 0 and checks it.
			// Status 2 fails the first try, then the retry tags it 2 and checks it. So the
			// any-connection tag is 0 only when the status is 0, and 2 otherwise.
			setRadioButton(0, localization.getLanguage("setupscreen_autoupload_wifionly"),1);
			
			// Try the value 0 for the any connection option; if it is not the
			// default one, give the same option the value 2
			if(!setRadioButton(1, localization.getLanguage("setupscreen_autoupload_anyconnection"),0)) {
				setRadioButton(1, localization.getLanguage("setupscreen_autoupload_anyconnection"),2);
			}
			break;
			
		// Ready to start
		case 2:
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(localization.getLanguage("setupscreen_ready_start"));

			lblTitle.setText(localization.getLanguage("setupscreen_ready_title"));
			imgGraphic.setImageResource(R.drawable.setup_imgslide2);
			desc = localization.getLanguage("setupscreen_ready_desc");
			// ${PORTAL_URL} is replaced by the portal address with its protocol removed.
			desc = StringUtil.replaceAll(desc, "${PORTAL_URL}", StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL())));
			lblDesc.setText(Html.fromHtml(desc));

			hideRadioGroup();

			break;

			// Done
		default:	

			// Reached for phase 3 or higher: the next screen comes from the app flow navigator,
			// keyed on the setup screen id.
			AppInitializer initializer = AppInitializer.i(getApplicationContext());
			AppFlowNavigator appFlowNavigator = initializer.getController().getAppFlowNavigator();
			ScreenID nextScreenID = appFlowNavigator.getNextScreenInFlow(ScreenID.SETUP_SCREEN_ID);
			DisplayManager displayManager = initializer.getDisplayManager();
			try {
				Log.debug(TAG_LOG, "Starting screen " + nextScreenID);
				// Any failure while switching screens is only logged. The finally block marks
				// setup as shown anyway, and finish() still runs.
				displayManager.hideScreen(this);
				displayManager.showScreen(nextScreenID);
			} catch (Exception e) {
				Log.error(TAG_LOG, "Cannot instantiate the next screen", e);
			} finally {
				setupScreenController.setSetupScreenAsShown();
			}
			finish();

			break;
		}
	}
	
	private void showRadioGroup() {
		radioGroup.setVisibility(View.VISIBLE);
		// Left alignment while the options are shown; hideRadioGroup centres the text again.
		lblDesc.setGravity(Gravity.LEFT);
	}

	private void hideRadioGroup() {
		radioGroup.setVisibility(View.GONE);
		lblDesc.setGravity(Gravity.CENTER);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Example: from phase 2, back shows phase 1; from phase 1 it reaches 0 and the default
		// back behaviour leaves. In simple mode, which opens at phase 2, this also shows the phase
		// 1 choice.
		currentPhase--;
		if(currentPhase == 0) {
			super.onBackPressed();		
		} else {
			moveToPhase(currentPhase);
		}
	}

	@Override
	public Object getUiScreen() {
		return this;
	}

	@Override
	public ScreenID getScreenId() {
		return Controller.ScreenID.SETUP_SCREEN_ID;
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar)findViewById(com.google.android.gms.R.id.toolbar);
        // Runs after onCreate has set the toolbar as the action bar, so the custom font is applied
        // to the final toolbar.
        FontUtils.setToolbarCustomFont(toolbar, this);
    }
}
