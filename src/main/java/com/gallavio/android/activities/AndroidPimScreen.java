package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.android.activities.settings.AndroidSourceSettingsViewAlternate;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.androidsync.R;

/**
 * A screen showing the sync settings of a personal data source (contacts, calendar) through its
 * PimView. The permission the view asks for is answered to it.
 */
public abstract class AndroidPimScreen extends BasicFragmentBackActivity {

    private PimView pimView;

    /**
     * @return a new view of the source
     */
    protected abstract PimView createPimView();

    /**
     * @return the string resource of the screen title
     */
    protected abstract int getTitleId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfragmentcontainer);
        setTitle(getTitleId());

        pimView = (PimView) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
        if (pimView == null) {
            pimView = createPimView();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.common_fragmentcontainer, pimView)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidSourceSettingsView settingsView = pimView.getSourceSettingsView();
        if (settingsView instanceof AndroidSourceSettingsViewAlternate) {
            ((AndroidSourceSettingsViewAlternate) settingsView).onRequestPermissionsResult(requestCode, grantResults);
        }
    }
}
