/*
 * Shows a grid of labels for one plugin and one origin, with the title chosen from that origin.
 * onCreate reads plugin id, origin, ordering and the multiselect flag from the intent extras and
 * passes them in one argument bundle to a hosted LabelsFragment. Navigating up behaves like the
 * back button.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.LabelsScreen;

public class AndroidLabelsScreen extends BasicFragmentActivity implements LabelsScreen {

    private LabelsFragment labelsFragment;
    private String origin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_labels_screen);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the extra is missing; orderBy and origin are null when theirs are.
        int refreshablePluginId = extras.getInt("EXTRA_REFRESHABLE_PLUGIN_ID");
        String orderBy = extras.getString("EXTRA_ORDER_BY");
        origin = extras.getString("EXTRA_ORIGIN");

        showLabelFragment(refreshablePluginId, origin, extras.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false) , orderBy);
        setTitle(computeTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Maps the origin to a localization key: GEOLOCALIZED, TAGGED and FACE each have a title. An
     * invalid origin returns the empty key without a lookup; any other valid origin leaves the key
     * empty before the lookup.
     */
    private String computeTitle() {
        String key = "";
        try {
            Labels.Origin origin = Labels.Origin.from(this.origin);
            switch (origin) {
                case GEOLOCALIZED:
                    key = "places_title";
                    break;
                case TAGGED:
                    key = "scenes_title";
                    break;
                case FACE:
                    key = "faces_title";
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            return key;
        }
        key = Controller.getInstance().getLocalization().getLanguage(key);
        return key;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through onBackPressed rather than finish, so up and back behave the same.
                this.onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABELS_SCREEN;
    }

    private void showLabelFragment(int pluginId, String origin, boolean isMultiselectEnabled, String orderBy) {
        // Reuses the fragment restored after recreation instead of stacking another one in the
        // container.
        if (getSupportFragmentManager().findFragmentById(R.id.labels_fragment_container) instanceof LabelsFragment) {
            labelsFragment = (LabelsFragment) getSupportFragmentManager().findFragmentById(R.id.labels_fragment_container);
            return;
        }
        Bundle params = new Bundle();
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);
        params.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{origin});
        params.putString("EXTRA_LAYOUT_TYPE", "GRID");
        params.putString("EXTRA_LABELS_PROVIDER_TYPE", "LABELS_GRID");
        // Converts the thumbnail dimension to pixels for the grid's minimum cell size.
        params.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail));
        params.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", isMultiselectEnabled);
        params.putString("EXTRA_ORDER_BY", orderBy);
        labelsFragment = new LabelsFragment();
        labelsFragment.setArguments(params);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.labels_fragment_container, labelsFragment);

        fragmentTransaction.commit();
    }
}
