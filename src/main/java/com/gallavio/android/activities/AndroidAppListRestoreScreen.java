/*
 * Shows the apps recorded in a backup snapshot next to the apps found on the device, and opens a
 * store page for any row the user taps. On every start, the snapshot entries from the launch
 * intent and the list from PackageManagerWrapper.getAllApps are passed as two Singles to
 * AppListRestoreScreenController. Its view model emits arrays of UIEntry, which are handled on the
 * main thread, and each emission replaces the list adapter. The subscription lives in the
 * inherited composite disposable and is cleared in onStop, so each onStart builds a fresh one. The
 * adapter loads row icons asynchronously and keeps the pending load in each ImageView's tag.
 */
package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.PackageManagerWrapper;
import com.gallavio.android.controller.AppListRestoreScreenController;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Implements the screen to show the list of apps to be restored from a backup.
 */
public class AndroidAppListRestoreScreen extends BasicFragmentBackActivity
        implements com.gallavio.client.ui.AppListRestoreScreen {

    /**
     * Inflated at most once and kept across restarts and emissions, so the ListView never gets a
     * second header.
     */
    private View headerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_list_restore);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ListView appListView = findViewById(R.id.applist_listview);

        // The launch intent must carry an AppListSnapshot under this key; if the extras bundle or
        // the entry is missing, this line or the next throws a NullPointerException.
        AppListSnapshot restoredAppsList = (AppListSnapshot)
                getIntent().getExtras().getSerializable("PARAM_RESTORE_APPLICATIONS");

        Single<ArrayList<AppEntry>> restoredApps = Single.just(restoredAppsList.getEntries());
        Single<ArrayList<AppEntry>> installedApps = PackageManagerWrapper.getAllApps(this);

        AppListRestoreScreenController screenController =
                new AppListRestoreScreenController(restoredApps, installedApps);

        // doOnSubscribe runs as soon as subscribe is called here in onStart, so the spinner covers
        // the list until the first emission calls hideProgress.
        Disposable foo = screenController.getViewModel()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgress())
                .subscribe(entries -> {
                    hideProgress();
                    if (headerView == null) {
                        headerView = getLayoutInflater().inflate(R.layout.applist_listview_header, null);
                        // Passing false for isSelectable makes the header row not clickable, so
                        // taps on it never reach the click listener below.
                        appListView.addHeaderView(headerView, null, false);
                    }
                    appListView.setAdapter(new AppListAdapter(this, entries));
                });

        getCompositeDisposable().add(foo);

        appListView.setOnItemClickListener((parent, view, position, id) -> {
            // With a header added, parent.getAdapter() is the header-wrapping adapter, so position
            // counts the header row and getItem maps it back. For example, position 1 is the first
            // UIEntry.
            AppListRestoreScreenController.UIEntry entry =
                    (AppListRestoreScreenController.UIEntry) parent.getAdapter().getItem(position);
            openPlayStore(entry);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear() disposes the subscriptions but leaves the container usable for the next onStart.
        getCompositeDisposable().clear();
    }

    private void showProgress() {
        findViewById(R.id.applist_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.applist_listview).setVisibility(View.INVISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.applist_loading).setVisibility(View.GONE);
        findViewById(R.id.applist_listview).setVisibility(View.VISIBLE);
    }

    /**
     * Tries the Play Store app's market scheme first and uses the web URL for the same package
     * only when no activity handles that intent.
     */
    private void openPlayStore(AppListRestoreScreenController.UIEntry entry) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + entry.getPackageName())));
        } catch (ActivityNotFoundException anf) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + entry.getPackageName())));
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_RESTORE_SCREEN;
    }

    /**
     * Binds each UIEntry to a row with its icon, app name and localized installed or uninstalled
     * state.
     */
    static class AppListAdapter extends ArrayAdapter<AppListRestoreScreenController.UIEntry> {

        public AppListAdapter(@NonNull Context context, AppListRestoreScreenController.UIEntry[] entries) {
            super(context, R.layout.lay_applist_entry, entries);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            AppListRestoreScreenController.UIEntry appEntry = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lay_applist_entry, parent, false);
            }

            ImageView imageView = convertView.findViewById(R.id.applist_entry_icon);

            // Rows are recycled, so the tag can still hold an icon load started for an earlier
            // position. Disposing it stops a late result, such as row 3's icon arriving after the
            // view was reused for row 12, from overwriting this row.
            Object pendingIcon = imageView.getTag();
            if (pendingIcon instanceof Disposable) {
                ((Disposable) pendingIcon).dispose();
            }
            Maybe<Drawable> maybe = PackageManagerWrapper.getIconForApp(getContext(), appEntry.getPackageName()).observeOn(AndroidSchedulers.mainThread());
            // The Disposable is stored as the tag for the next reuse. On a load error, the
            // platform's default app icon is shown.
            imageView.setTag(maybe.subscribe(imageView::setImageDrawable, t -> imageView.setImageResource(android.R.drawable.sym_def_app_icon)));

            TextView titleView = convertView.findViewById(R.id.applist_entry_title);
            titleView.setText(appEntry.getAppName());

            // Picks the localization key from the entry's installed flag.
            String stateKey = appEntry.isInstalled() ? "applist_restore_installed" : "applist_restore_uninstalled";
            TextView stateView = convertView.findViewById(R.id.applist_entry_state);
            stateView.setText(Controller.getInstance().getLocalization().getLanguage(stateKey));

            return convertView;
        }
    }
}
