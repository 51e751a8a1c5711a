/*
 * Abstract base for thumbnail grid views that show family media, supplying the family plugin from
 * the app's plugin manager and a lazily created grid controller. Metadata cursors arrive through
 * updateMetadata and are swapped into the recycler adapter on the UI thread. Each item's section
 * is derived from a date column, so items group into timeline sections. When there is nothing to
 * show, it inflates either a search empty view or a family placeholder whose icon, title and text
 * come from the subclass's plugin id and tag. Back presses and the multiselect menu entry are
 * routed to the grid controller.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;

/**
 * Android specific implementation of the FamilyView interface
 */
public abstract class AndroidFamilyView extends AndroidThumbnailsGridView implements FamilyView {

    private static final String TAG_LOG = AndroidFamilyView.class.getSimpleName();

    /**
     * Cleared in onDestroy, which is why the update posted by updateMetadata checks it for null.
     */
    protected CursorRVAdapter adapter;

    /**
     * The factory reads the named column from each tuple as a Long, null when the field is
     * undefined, and wraps it with the localization in a TimelineSection, so rows fall into
     * date-based sections.
     */
    protected MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory(final String columnName) {
        return new MediaMetadataRVAdapter.MetadataSectionFactory() {
            @Override
            public SectionItem.Section createSectionForItem(Tuple item) {
                Long itemDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName));
                return new TimelineSection(localization, itemDate);
            }
        };
    }

    /**
     * Report the session resume on the monitor.
     */
    public void reportSessionToMonitor() {
        // The ITEM extra carries the plugin tag only when a refreshable plugin exists; otherwise
        // the resume is reported with an empty map.
        HashMap<String, String> extras = new HashMap<String, String>();
        if (getRefreshablePlugin() != null) {
            extras.put(MonitorReporterUtils.Extra.ITEM.toString(), getRefreshablePlugin().getTag());
        }
        getMonitor().onActivityResumed((Screen) getContainerUiScreen(), MonitorReporterUtils.ActivityOverride.SourceScreen.toString(), extras);
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }

    /**
     * Return true if async updates should be enabled to show the media metadata.
     * Async updates are enabled if the android version is ICE_CREAM_SANDWICH or greater.
     */
    protected boolean getUseAsyncFamilyAdapter() {
        // ICE_CREAM_SANDWICH is API level 14, so the result is true on 14 and above and false
        // below it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }
    }

    public ThumbnailsGridViewController getController() {
        // Created on first request if not already set, then reused on every later call.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return thumbnailsGridViewController;
    }

    public void updateMetadata(final Cursor data) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A null cursor is let through and passed to changeCursor, but a closed one is rejected
        // before any UI work is queued.
        if (data != null && data.isClosed()) {
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
            return;
        }

        runOnUIThread(new Runnable() {
            public void run() {
                // The runnable runs later on the UI thread, by which time onDestroy may have
                // cleared the adapter; the update is then dropped.
                if (adapter != null) {
                    try {
                        adapter.changeCursor(data);
                        adapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        // Any failure while swapping the cursor is logged rather than thrown from
                        // the UI thread.
                        Log.error(TAG_LOG, "Error while updating metadata", t);
                    }
                }
            }
        });

    }

    @Override
    protected void inflateEmptyView(ViewGroup viewGroup) {
        boolean isFilteredBySearch = getController().isFilteredBySearch();
        if (isFilteredBySearch) {
            inflateSearchEmptyView(viewGroup);
        } else {
            // Icon resource id, title and text are all looked up for the subclass's plugin id and
            // tag.
            int resId = (Integer) customization.getSourcePlaceHolderIcon(getRefreshablePluginId()).getContent();
            String title = localization.getLanguageWithSource("source_placeholder_fullview_family_title", getRefreshablePluginTag());
            String text =  localization.getLanguageWithSource("source_placeholder_fullview_family_text", getRefreshablePluginTag());
            inflateSimpleEmptyView(title, text, resId, viewGroup);
            // The tag is set only on this placeholder branch, so the search empty view does not
            // carry NORMAL_EMPTY_VIEW_TAG.
            viewGroup.setTag(NORMAL_EMPTY_VIEW_TAG);
        }
    }

    private void inflateSimpleEmptyView(String title, String description, int iconRes, ViewGroup viewGroup) {
        Activity activity = getContainerActivity();
        // The layout is inflated straight into viewGroup, so the lookups below find the newly
        // added views.
        View.inflate(activity, R.layout.vwsourceviewplaceholderbig, viewGroup);

        TextView txtTitle = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblTitle);
        txtTitle.setText(title);
        TextView txtDescription = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        txtDescription.setText(description);
        ImageView icon = (ImageView) viewGroup.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        icon.setImageResource(iconRes);
    }

    protected abstract Integer getRefreshablePluginId();
    protected abstract String getRefreshablePluginTag();

    /**
     * Called when the user has pressed the back button.
     * True if the event was consumed by the view.
     */
    public boolean onBackPressed() {

        // With no controller yet, the event is reported as not consumed.
        if (thumbnailsGridViewController == null) {
            return false;
        } else {
            return thumbnailsGridViewController.backPressed();
        }
    }

    public FamilyPlugin getFamilyPlugin() {
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        RefreshablePluginManager refreshablePluginManager = appInitializer.getRefreshablePluginManager();
        return refreshablePluginManager.getFamilyPlugin();
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return getFamilyPlugin();
    }

    @Override
    protected int getMainViewId() {
        return R.layout.frafamilyfullsource;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        }

        boolean returningValueSet;
        switch (item.getItemId()) {
            case R.id.menuid_enter_multiselect:
                // Switches the grid into multiselect mode and consumes the event; every other item
                // goes to the superclass.
                thumbnailsGridViewController.setMultiSelectEnabled(true);
                returningValueSet = true;
                break;
            default:
                returningValueSet = super.onOptionsItemSelected(item);
        }
        return returningValueSet;
    }

}
