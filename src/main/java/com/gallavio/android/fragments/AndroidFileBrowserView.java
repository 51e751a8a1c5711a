/*
 * Shows a folder path, a list of entries and an empty-state label, and hands the browsing logic to
 * a controller built in onCreate. onCreate retains the instance and gets the controller from an
 * overridable factory, so a subclass can supply its own controller. onCreateView inflates the
 * layout, sends list item clicks to the controller, attaches any adapter stored earlier, and only
 * then calls the controller's init. Calls that arrive before the views exist are null-guarded:
 * text updates are dropped, but the adapter is kept and applied once the list is created.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.FileBrowserView;

import java.io.File;

public class AndroidFileBrowserView extends BasicFragment implements FileBrowserView {

    private TextView pathTextView;
    private TextView emptyTextView;
    private ListView listView;
    private AndroidFileBrowserViewController fileBrowserViewController;

    private ListAdapter listAdapter;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // A retained fragment is not recreated with its activity, so this onCreate and the
        // controller it builds persist across configuration changes while onCreateView runs again
        // for each new view.
        setRetainInstance(true);
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        // The controller is created here, before onCreateView, because onCreateView registers it
        // as the click listener and calls init on it.
        fileBrowserViewController = createFileBrowserViewController(appInitializer.getController());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);
        View mainView = inflater.inflate(R.layout.frafilebrowser, container, false);
        pathTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_path);
        emptyTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_emptyview);
        listView = (ListView) mainView.findViewById(R.id.frafilebrowser_list);
        // The list shows this label whenever its adapter is null or has no items.
        listView.setEmptyView(emptyTextView);
        listView.setOnItemClickListener(fileBrowserViewController);
        // The adapter may still be null here; whatever setListAdapter stored is re-applied each
        // time the view is rebuilt.
        listView.setAdapter(listAdapter);
        // init runs after the views and listener are wired, so any setPath, setEmptyViewText or
        // setListAdapter calls it makes find live views.
        fileBrowserViewController.init();

        return mainView;
    }

    /**
     * Factory hook called from onCreate; subclasses override it to return a specialised
     * controller.
     */
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileBrowserViewController(this, controller);
    }

    public AndroidFileBrowserViewController getFileBrowserViewController() {
        return fileBrowserViewController;
    }

    @Override
    public void setPath(String path) {
        if (pathTextView != null) {
            pathTextView.setText(path);
        }
    }

    @Override
    public void setEmptyViewText(String text) {
        if (emptyTextView != null) {
            emptyTextView.setText(text);
        }
    }

    @Override
    public File getCurrentFolder() {
        return fileBrowserViewController != null ? fileBrowserViewController.getCurrentFolder() : null;
    }

    /**
     * The adapter is kept in a field so a later onCreateView can attach it even if no list exists
     * yet.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Returns false while no controller exists; otherwise it returns the controller's answer.
     */
    public boolean onBackPressed() {
        return fileBrowserViewController != null ? fileBrowserViewController.onBackPressed() : false;
    }

}
