/*
 * Shows an intro screen with a title, an HTML-rendered description, a graphic and a next button,
 * all with texts taken from localization keys. The back and next buttons shift currentPhase and
 * call moveToPhase. That method fills the views for phase 1 and hands control to
 * IntroScreenController.exit for any other phase. The phase survives activity recreation through
 * the saved instance state bundle. onCreate must find the views and build the controller before
 * the first moveToPhase call, because that method uses both.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IntroScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.util.Log;

/**
 * Implementation of the IntroScreen interface for android platform.
 * The phases of the intro are controlled by this activity.
 *
 */
public class AndroidIntroScreen extends BasicFragmentActivity implements IntroScreen {

    private static final String TAG_LOG = AndroidIntroScreen.class.getSimpleName();

    private TextView lblTitle;
    private TextView lblDesc;
    private ImageView imgGraphic;
    private Button btnNext;
    private Button btnBack;

    /**
     * The phase being shown, kept across recreation under KEY_PHASE. Only phase 1 has content, so
     * stepping away from it in either direction reaches the exit branch of moveToPhase.
     */
    private int currentPhase;

    private static final String KEY_PHASE = "CurrentPhase";

    private IntroScreenController introScreenController;
    private Localization localization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting screen " + AndroidIntroScreen.class.getSimpleName());
        }
        // Both the localization used for every text and the controller passed to
        // IntroScreenController come from this one initializer object.
        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        this.localization = appInitializer.getLocalization();
        setContentView(R.layout.actintro);
        // The same toolbar id is looked up again in onPostCreate to apply the custom font.
        final Toolbar mToolbar = findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);

        btnBack = findViewById(R.id.intro_btnback);
        // Back is hidden in phase 1, so this listener only matters when a phase above 1 has
        // content.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentPhase--;
                moveToPhase(currentPhase);
            }

        });

        btnNext = findViewById(R.id.intro_btnnext);
        // Pressing next in phase 1 sets the phase to 2, which moveToPhase treats as the end of the
        // intro and exits.
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentPhase++;
                moveToPhase(currentPhase);

            }

        });

        lblTitle = findViewById(R.id.intro_lbltitle);
        lblDesc = findViewById(R.id.intro_lbldesc);
        imgGraphic = findViewById(R.id.intro_imggraphic);

        // getInt falls back to 1 when the restored bundle has no saved phase.
        if (savedInstanceState == null) {
            // init intro with first phase
            currentPhase = 1;
        } else {
            // restore previous phase
            currentPhase = savedInstanceState.getInt(KEY_PHASE, 1);
        }

        // Built after the views are found and before moveToPhase, because the default branch calls
        // exit on this controller.
        this.introScreenController = new IntroScreenController(appInitializer.getController());
        this.introScreenController.initScreen(this);

        // setup buttons accordingly
        moveToPhase(currentPhase);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the phase so that a rotation restores the same phase instead of restarting at 1.
        outState.putInt(KEY_PHASE, currentPhase);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //set new font
        final Toolbar mToolbar = findViewById(com.google.android.gms.R.id.toolbar);
        // The font is applied in onPostCreate, after onCreate has set the toolbar as the action
        // bar.
        FontUtils.setToolbarCustomFont(mToolbar, this);
    }

    /**
     * This method is responsible of building each phase of the intro and shows the
     * correct texts, images and arranges the buttons accordingly.
     *
     * @param newPhase
     */
    private void moveToPhase(int newPhase) {

        // Phase 1 hides back because there is no earlier phase, and it shows next with its
        // localized label. Any other value, such as 2 after one press of next, shows nothing and
        // exits.
        switch (newPhase) {
            case 1:
                // Title
                btnBack.setVisibility(View.GONE);

                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(localization.getLanguage("introscreen_securesyncshare_enter"));
                lblTitle.setText(localization.getLanguage("introscreen_securesyncshare_title"));

                imgGraphic.setImageResource(R.drawable.intro_imgslide1);

                String descText = localization.getLanguage("introscreen_securesyncshare_desc");

                // The localized description is parsed as HTML, so markup in the string is
                // displayed as styled text rather than as raw tags.
                lblDesc.setText(Html.fromHtml(descText));

                break;
            default:

                introScreenController.exit();

        }

    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        // Lets the shared controller identify this activity as the intro screen.
        return Controller.ScreenID.INTRO_SCREEN_ID;
    }

}
