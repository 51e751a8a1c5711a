/*
 * Lists two actions for the device, securing content and freeing up storage, as rows with a title,
 * description, thumbnail and optional attention icon. Tapping a row asks the shared display
 * manager to open the matching screen. On every resume the entries are rebuilt and a fresh adapter
 * is set, so the attention flags and localized texts are read again. Back and the toolbar Up
 * button both just finish the activity.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.UIUtils;

import java.util.ArrayList;

public class AndroidThisDeviceSelectionActivity extends BasicFragmentActivity implements Screen {

    private static final String TAG_LOG = AndroidThisDeviceSelectionActivity.class.getSimpleName();
    /**
     * List order is row order: the click listener indexes this list by position, so the adapter
     * must always be built from the same list instance.
     */
    private ArrayList<Entry> entries;
    private ListView listView;

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.act_thisdevice_selection);

        // Up navigation is handled in onOptionsItemSelected through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.thisdevice_selection_title);

        // Entries must exist before initializeListView, because the adapter is built from them.
        initializeEntries();
        initializeListView();
    }

    private void initializeListView() {
        listView = (ListView) findViewById(R.id.act_thisdevice_selection_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps directly into entries. For example, position 0 is SecureEntry,
                // which opens the secure-stuff screen.
                entries.get(position).triggered();
            }
        });

        ArrayAdapter<Entry> adapter = new ThisDeviceSelectionAdapter(this, entries);
        listView.setAdapter(adapter);
    }

    private void initializeEntries() {
        entries = new ArrayList<>();
        entries.add(new SecureEntry());
        entries.add(new FreeUpStorageEntry());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    private void updateUi() {
        // Attention flags are read only in the Entry constructors, so new entries are needed for
        // the icons to pick up changes. The adapter is replaced at the same time, so the list and
        // the click indexes stay aligned.
        initializeEntries();
        listView.setAdapter(new ThisDeviceSelectionAdapter(this, entries));
    }

    @Override
    public void onBackPressed() {
        // finish() closes this screen directly instead of going through the display manager.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is treated the same as Back.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private static class FreeUpStorageEntry extends Entry {
        public FreeUpStorageEntry() {
            // The attention flag is fixed here when the entry is built and is not read again by
            // the adapter.
            super(R.drawable.thisdevice_free_thumb, UIUtils.isDisplayExpandPhoneAttentionIcon());
        }

        @Override
        public String getTitle() {
            return Controller.getInstance().getLocalization().getLanguage("thisdevice_selection_freestorage_title");
        }

        @Override
        public String getDescription() {
            Localization localization = Controller.getInstance().getLocalization();
            String message = localization.getLanguage("thisdevice_selection_freestorage_description");
            // Every "${APP_NAME}" placeholder in the localized description is replaced with the
            // localized app name.
            return StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));
        }

        @Override
        public void triggered() {
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
        }
    }

    private static class SecureEntry extends Entry {
        public SecureEntry() {
            super(R.drawable.thisdevice_secure_thumb, UIUtils.isDisplaySecureStuffAttentionIcon());
        }

        @Override
        public String getTitle() {
            return Controller.getInstance().getLocalization().getLanguage("thisdevice_selection_secure_title");
        }

        @Override
        public String getDescription() {
            return Controller.getInstance().getLocalization().getLanguage("thisdevice_selection_secure_description");
        }

        @Override
        public void triggered() {
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
        }
    }

    /**
     * Title and description are looked up from localization on each getView call. The image and
     * attention flag are fixed when the entry is constructed.
     */
    private static abstract class Entry {

        /**
         * The adapter reads this private field directly; that works because both are nested in the
         * same outer class.
         */
        final private boolean attentionIcon;
        public int imageResource;

        public Entry(int imageResource, boolean attentionIcon) {
            this.attentionIcon = attentionIcon;
            this.imageResource = imageResource;
        }

        public abstract String getTitle();
        public abstract String getDescription();
        public abstract void triggered();

    }

    private static class ThisDeviceSelectionAdapter extends ArrayAdapter<Entry> {
        public ThisDeviceSelectionAdapter(Context context, ArrayList<Entry> entries) {
            // The layout resource is 0 because getView always inflates its own row layout, so the
            // superclass never uses a resource id.
            super(context, 0, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view in the row is set again below to avoid
            // showing another entry's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.lay_thisdevice_selection_entry, parent, false);
            }

            TextView entryName = (TextView) convertView.findViewById(R.id.lay_thisdevice_selection_entry_text);
            TextView descriptionName = (TextView) convertView.findViewById(R.id.lay_thisdevice_selection_entry_description);
            ImageView entryImage = (ImageView) convertView.findViewById(R.id.lay_thisdevice_selection_entry_image);
            ImageView attentionIcon = (ImageView) convertView.findViewById(R.id.lay_thisdevice_selection_entry_attention);

            Entry item = getItem(position);
            // GONE removes the icon from the layout instead of leaving an empty gap.
            attentionIcon.setVisibility(item.attentionIcon ? View.VISIBLE : View.GONE);
            entryName.setText(item.getTitle());
            entryImage.setImageResource(item.imageResource);
            descriptionName.setText(item.getDescription());
            return convertView;
        }
    }
}
