package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;

/**
 * About the app: its name, version and copyright, with links to the terms and conditions and the
 * privacy policy, which open in the web view screen.
 */
public class AndroidAboutScreen extends BasicFragmentBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        setTitle(R.string.menu_about);

        AndroidCustomization customization = AppInitializer.i(this).getCustomization();

        ImageView icon = (ImageView) findViewById(R.id.about_icon);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, customization.getVersion()));
        TextView copyright = (TextView) findViewById(R.id.about_copyright);
        copyright.setText(customization.getCopyright());

        setupLink(R.id.about_terms, customization.getTermsAndConditionsUrl(), R.string.about_terms);
        setupLink(R.id.about_privacy, customization.getPrivacyPolicyUrl(), R.string.about_privacy);
    }

    /**
     * Shows the link only when there is an address to open.
     */
    private void setupLink(int viewId, final String url, final int titleId) {
        View link = findViewById(viewId);
        if (StringUtil.isNullOrEmpty(url)) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("PARAM_URL", url);
                params.put("PARAM_TITLE", getString(titleId));
                AppInitializer.i(AndroidAboutScreen.this).getDisplayManager()
                        .showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ABOUT_SCREEN_ID;
    }
}
