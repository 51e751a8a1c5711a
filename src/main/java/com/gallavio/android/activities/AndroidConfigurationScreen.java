/*
 * Builds the configuration menu screen. onCreate sets the layout and an up-enabled action bar,
 * then fills a RecyclerView with one entry per destination, each pairing a tinted icon, a
 * localized label and a click action. Most entries ask the shared Controller's DisplayManager to
 * show another screen by ScreenID. The help entry instead opens a web view screen with parameters
 * taken from the Customization. Which optional entries appear is decided once, when the list is
 * built, from the Customization flags and the help URL.
 */
package com.gallavio.android.activities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.adapter.ConfigurationPageEntryAdapter;
import com.gallavio.android.activities.view.LineDividerItemDecoration;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The activity reports itself as its own UI screen object and identifies itself as the
 * configuration screen.
 */
public class AndroidConfigurationScreen extends BasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_configuration_screen);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow and
        // title are set only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.menu_configuration));
        }

        initListView();
    }

    private void initListView() {
        RecyclerView recyclerListView = findViewById(R.id.configuration_page_recyclerview);
        // If the layout has no view with this id, the screen simply stays empty instead of
        // failing.
        if(recyclerListView != null) {
            List<ConfigurationPageEntryAdapter.ConfigurationPageEntry> configurationPageEntries =
                    createConfigPageEntries();
            RecyclerView.Adapter entryAdapter =
                    new ConfigurationPageEntryAdapter(configurationPageEntries);
            recyclerListView.setAdapter(entryAdapter);
            // The vertical linear layout shows entries in the order createConfigPageEntries added
            // them, and the decoration draws a divider line between items.
            recyclerListView.setLayoutManager(new LinearLayoutManager(this));
            recyclerListView.addItemDecoration(new LineDividerItemDecoration(this));
        }
    }

    /**
     * Adds entries in display order: contacts, calendar, SMS, call log, app list, settings, help,
     * about. Contacts, settings and about are always added. Calendar depends on isCalendarVisible,
     * help on a non-empty help URL, and SMS, call log and app list on isSMSBackupEnabled. With
     * both flags off and no help URL, the list has three entries.
     */
    private List<ConfigurationPageEntryAdapter.ConfigurationPageEntry> createConfigPageEntries() {
        List<ConfigurationPageEntryAdapter.ConfigurationPageEntry> entryList =
                new ArrayList<>();
        // Fetched once and captured by every click listener below, so each click uses the
        // DisplayManager obtained when the list was built.
        final DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        // Each icon is passed through tint with the shared configuration icon color just before
        // its entry is created.
        tint(R.drawable.contact);
        entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                R.drawable.contact,
                getString(R.string.type__contacts),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayManager.showScreen(Controller.ScreenID.CONTACTS_SCREEN_ID);
                    }
                }));

        if (Controller.getInstance().getCustomization().isCalendarVisible()) {
            tint(R.drawable.calendar);
            entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                    R.drawable.calendar,
                    getString(R.string.type__calendar),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayManager.showScreen(Controller.ScreenID.CALENDARS_SCREEN_ID);
                        }
                    }
            ));
        }

        if (Controller.getInstance().getCustomization().isSMSBackupEnabled()) {
            tint(R.drawable.sms);
            entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                    R.drawable.sms,
                    getString(R.string.menu_sms),
                    v -> displayManager.showScreen(
                            Controller.ScreenID.SMS_BACKUP_SCREEN)
            ));
        }

        // Gated on the same SMS backup flag as the entry above, so the SMS, call log and app list
        // entries appear or disappear together.
        if (Controller.getInstance().getCustomization().isSMSBackupEnabled()) {
            tint(R.drawable.call_log);
            entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                    R.drawable.call_log,
                    getString(R.string.menu_calllog),
                    v -> displayManager.showScreen(
                            Controller.ScreenID.CALL_LOG_BACKUP_SCREEN)
            ));
        }

        if (Controller.getInstance().getCustomization().isSMSBackupEnabled()) {
            tint(R.drawable.app_list);
            entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                    R.drawable.app_list,
                    getString(R.string.menu_applist),
                    v -> displayManager.showScreen(
                            Controller.ScreenID.APP_LIST_BACKUP_SCREEN)
            ));
        }

        tint(R.drawable.settings);
        entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                R.drawable.settings,
                getString(R.string.menu_settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayManager.showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID);
                    }
                }
        ));

        // The help entry is added only for a non-null, non-empty URL; showHelpScreen checks the
        // URL again when clicked.
        String helpUrl = Controller.getInstance().getCustomization().getHelpFromUrl();
        if (StringUtil.isNotNullNorEmpty(helpUrl)) {
            tint(R.drawable.help);
            entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                    R.drawable.help,
                    getString(R.string.menu_help),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showHelpScreen();
                        }
                    }
            ));
        }

        tint(R.drawable.info);
        entryList.add(new ConfigurationPageEntryAdapter.ConfigurationPageEntry(
                R.drawable.info,
                getString(R.string.menu_about),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayManager.showScreen(Controller.ScreenID.ABOUT_SCREEN_ID);
                    }
                }
        ));

        return entryList;
    }

    /**
     * Loads the icon color and the drawable for the given resource id with no theme, then hands
     * both to ColorFilters.tintDrawable. Nothing is returned, so any effect comes from what
     * tintDrawable does to that drawable.
     */
    private void tint(int resource) {
        Resources resources = getResources();
        int tintColor = ResourcesCompat.getColor(
                resources,
                R.color.configuration_page_icons_color,
                null);
        Drawable d = ResourcesCompat.getDrawable(resources, resource, null);
        ColorFilters.tintDrawable(d, tintColor);
    }

    private void showHelpScreen() {

        Customization customization = Controller.getInstance().getCustomization();
        Localization localization = Controller.getInstance().getLocalization();
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        if (StringUtil.isNotNullNorEmpty(customization.getHelpFromUrl())) {
            // The web view screen receives the URL, callback and title under these keys. Hashtable
            // rejects null values, so the help callback and the localized title must be non-null
            // or put throws NullPointerException.
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("PARAM_URL", customization.getHelpFromUrl());
            params.put("PARAM_CALLBACK", customization.getHelpCallback());
            params.put("PARAM_TITLE", localization.getLanguage("helpscreen_title"));
            displayManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    /**
     * Runs the default back handling, then calls finish explicitly to close this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like the back key; every other item goes to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
