package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import java.util.List;

/**
 * A view choosing the device or the connected service whose items are shown.
 */
public interface SourceSelectionView {

    void setDevices(List<Device> devices);

    void setServices(List<Service> services);

    void notifyCallerOfSelectedDevice(Device device);

    void notifyCallerOfSelectedService(Service service);
}
