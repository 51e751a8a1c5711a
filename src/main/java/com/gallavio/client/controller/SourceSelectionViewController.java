/*
 * Supplies a source selection view with the devices and external services available for one source
 * plugin, and forwards device or service clicks back to the view's caller. The constructor
 * registers this object on the bus for refresh messages, and onDestroy must be called to
 * unregister it. When this plugin's id finishes a refresh successfully, both lists are rebuilt and
 * pushed to the view. Services are kept only when their name is among the origins that the
 * plugin's sync source supports.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.DeviceViewOnClickListener;
import com.gallavio.client.ui.view.ServiceViewOnClickListener;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SourceSelectionViewController implements DeviceViewOnClickListener,
        ServiceViewOnClickListener, BusMessageHandler {

    private SourceSelectionView sourceSelectionView;
    private SourcePlugin sourcePlugin;
    private Localization localization;
    private Customization customization;
    private ExternalServices externalServices;
    private Devices devices;

    public SourceSelectionViewController(SourceSelectionView sourceSelectionView,
            SourcePlugin sourcePlugin, Controller controller) {
        this.sourceSelectionView = sourceSelectionView;
        this.sourcePlugin = sourcePlugin;
        localization = controller.getLocalization();
        customization = controller.getCustomization();
        externalServices = controller.getExternalServices();
        devices = controller.getDevices();
        // Registration happens at construction, so the handler is live as soon as the object
        // exists.
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    public String getEmptyViewTitle() {
        return localization.getLanguage("sourceselection_emptyview_title");
    }

    public String getEmptyViewDescription() {
        String description = localization.getLanguage("sourceselection_emptyview_description");
        // The ${PORTAL_URL} placeholder is replaced with the address part of the portal URL, found
        // by using the protocol taken from that same URL.
        return StringUtil.replaceAll(description, "${PORTAL_URL}",
                StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                        StringUtil.getProtocolFromUrl(customization.getPortalURL())));
    }

    public List<Device> getDevices() {
        return devices.getDevices();
    }

    public void onDestroy() {
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage)message;
            // Plugins are matched by id, not by instance, and only success codes trigger a
            // refresh. Start and failure codes are ignored.
            if (rm.getCode() == RefreshMessage.SOURCE_SUCCESS &&
                    sourcePlugin.getId() == rm.getRefreshablePlugin().getId()) {
                refreshDevicesList();
                refreshServicesList();
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void refreshDevicesList() {
        sourceSelectionView.setDevices(getDevices());
    }

    private void refreshServicesList() {
        sourceSelectionView.setServices(getServices());
    }

    /**
     * Example: if the services are A, B and C and the supported origins are B and C, the result is
     * B and C in the same order. If either list is null, the result is empty, not null.
     */
    public List<Service> getServices() {
        Vector<Service> services = externalServices.getAllServices();
        Vector<String> supportedOrigins = getSupportedOrigins();

        List<Service> enabledServices = new ArrayList<>();
        if (services != null && supportedOrigins != null) {
            for (Service service : services) {
                if (isServiceSupportedBySource(service, supportedOrigins)) {
                    enabledServices.add(service);
                }
            }
        }

        return enabledServices;
    }

    private boolean isServiceSupportedBySource(Service service, Vector<String> supportedOrigins) {
        return supportedOrigins != null && supportedOrigins.contains(service.getServiceName());
    }

    private Vector<String> getSupportedOrigins() {
        // Only a SapiSyncSource provides supported origins. For any other sync source this returns
        // null, which leaves no services.
        return sourcePlugin.getSyncSource() instanceof SapiSyncSource ?
                ((SapiSyncSource)sourcePlugin.getSyncSource()).getSupportedOrigins() :
                null;
    }

    /**
     * Clicks are not handled here; they are passed straight to the view so it can tell its caller.
     */
    @Override
    public void onDeviceViewClick(Device device) {
        sourceSelectionView.notifyCallerOfSelectedDevice(device);
    }

    @Override
    public void onServiceViewClick(Service service) {
        sourceSelectionView.notifyCallerOfSelectedService(service);
    }
}
