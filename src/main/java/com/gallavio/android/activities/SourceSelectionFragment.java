/*
 * Shows the devices and services that one source plugin can be browsed from, as a single
 * RecyclerView list, and routes a tap to the next screen. The plugin is picked by an integer
 * fragment argument. A SourceSelectionViewController, built with this fragment as its view,
 * supplies the lists, handles clicks and then calls back notifyCallerOfSelectedDevice or
 * notifyCallerOfSelectedService. A device always opens AndroidSourceFilteredView. A service opens
 * that view only when it already has imported sources, and otherwise opens its settings screen.
 * List updates from the controller are posted to the UI thread, which swaps in the new list and
 * rebuilds the adapter.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.SearchSuggestionsListAdapter;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListItem;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SourceSelectionFragment extends BasicFragment implements SourceSelectionView {
    
    private static final String TAG_LOG = SourceSelectionFragment.class.getSimpleName();

    private RecyclerView recyclerGridView;
    
    protected List<Device> devices;
    protected List<Service> services;
    private SourceSelectionViewController sourceSelectionViewController;
    private SourcePlugin sourcePlugin;
    private Controller controller;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // The plugin id argument is required; without it only an error is logged, and neither the
         // controller nor the view controller is built.
         if (!getArguments().containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            AppInitializer appInitializer = AppInitializer.i(getActivity());
            controller = appInitializer.getController();
            // The plugin is resolved before the view controller because it is passed to it, and it
            // is kept for the import check and the launch extras.
            sourcePlugin = getSourcePlugin();
            sourceSelectionViewController = new SourceSelectionViewController(this, sourcePlugin, appInitializer.getController());
            setHasOptionsMenu(false);
        }
    }
    
    protected SourcePlugin getSourcePlugin() {
        int sourcePluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sourcePluginId);
    }
    
    /**
     * Builds a fresh adapter on each call, devices first and then services. Both lists must be
     * set, and recyclerGridView must already exist, which onCreateView guarantees.
     */
    protected void updateAdapter() {
        Vector<ListItem> allItems = convertDevices(devices);
        allItems.addAll(convertServices(services));
        SearchSuggestionsListAdapter adapter = new SearchSuggestionsListAdapter(getContext(), allItems);
        recyclerGridView.setAdapter(adapter);
    }

    private Vector<ListItem> convertDevices(List<Device> devices) {
        Vector<ListItem> result = new Vector<ListItem>();
        for (Device d : devices) {
            result.add(convertDevice(d));
        }
        return result;
    }
    
    private Vector<ListItem> convertServices(List<Service> services) {
        Vector<ListItem> result = new Vector<ListItem>();
        for (Service s : services) {
            result.add(convertService(s));
        }
        return result;
    }
    
    /**
     * Each row holds a Runnable that hands its device back to the view controller; the choice then
     * returns through notifyCallerOfSelectedDevice.
     */
    private ListItem convertDevice(final Device device) {
        ListItem result = new ListItem(device.getDeviceDescription(), R.drawable.search_computer);
        result.setAction(new Runnable() {
            @Override
            public void run() {
                sourceSelectionViewController.onDeviceViewClick(device);
            }
        });
        return result;
    }
    
    /**
     * The keys are matched exactly against Service.getServiceName(); a name not listed here gets
     * no entry from the map.
     */
    private static final HashMap<String, Integer> serviceIcons = new HashMap<String, Integer>();
    static {
        serviceIcons.put("facebook", R.drawable.search_facebook);
        serviceIcons.put("dropbox", R.drawable.search_dropbox);
        serviceIcons.put("gmail", R.drawable.search_gmail);
        serviceIcons.put("instagram", R.drawable.search_instagram);
    }

    private ListItem convertService(final Service service) {
        // The label uses the display name, while the icon is looked up by the service name.
        ListItem result = new ListItem(service.getDisplayName(), serviceIcons.get(service.getServiceName()));
        result.setAction(new Runnable() {
            @Override
            public void run() {
                sourceSelectionViewController.onServiceViewClick(service);
            }
        });
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.layunscrollablelist, container, false);

        recyclerGridView = (RecyclerView) mainView.findViewById(R.id.unscrollablelist_recyclerview);
        recyclerGridView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        // The initial lists are read from the view controller when the view is created; later
        // changes arrive through setDevices and setServices.
        devices = sourceSelectionViewController.getDevices();
        services = sourceSelectionViewController.getServices();
        updateAdapter();
        
        return mainView;
    }
    
   @Override
   public void onDestroy() {
       super.onDestroy();
       sourceSelectionViewController.onDestroy();
   }

    @Override
    public void setDevices(final List<Device> devices) {
        // A detached fragment has no activity, so the update is dropped. Otherwise both the field
        // assignment and the adapter rebuild run together on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SourceSelectionFragment.this.devices = devices;
                    updateAdapter();
                }
            });        
        }
    }

    @Override
    public void setServices(final List<Service> services) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SourceSelectionFragment.this.services = services;
                    updateAdapter();
                }
            });
        }
    }

    @Override
    public void notifyCallerOfSelectedDevice(Device device) {
        launchSourceFilteredView(device);
    }

    @Override
    public void notifyCallerOfSelectedService(Service service) {
        // A service counts as imported when any of its sources is imported for the plugin's media
        // types; only then can it be browsed directly.
        if (serviceIsImported(service)) {
            launchSourceFilteredView(service);
        } else {
            launchServiceConnectionView(service);
        }
    }

    private boolean serviceIsImported(Service service) {
        return service.getIsAnySourceImported(sourcePlugin.getSapiMediaTypes());
    }

    private void launchServiceConnectionView(Service service) {
        Map<String,Object> params = new HashMap<String, Object>();
        // The settings screen receives the service name under "SERVICE_NAME_PARAM" and is shown
        // from this fragment's container screen.
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        
        controller.getDisplayManager().showScreenFromParent(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID,
                (Screen) getContainerUiScreen(), params);
        
        MainScreenController mainScreenController = controller.getMainScreenController();
        // The main screen controller may be absent; when it exists it is told that a child screen
        // is now shown.
        if (mainScreenController != null) {
            mainScreenController.setChildShown();
        }
    }

    private void launchSourceFilteredView(Device device) {
        Intent activityIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The plugin id always goes in "_sourceId". The second extra, "_device" here or "_service"
        // in the overload below, tells the target which kind of filter applies.
        activityIntent.putExtra("_sourceId", sourcePlugin.getId());
        activityIntent.putExtra("_device", device.getDeviceId());
        startActivity(activityIntent);
    }
    
    private void launchSourceFilteredView(Service service) {
        Intent activityIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        activityIntent.putExtra("_sourceId", sourcePlugin.getId());
        activityIntent.putExtra("_service", service.getServiceName());
        startActivity(activityIntent);
    }
}
