package com.gallavio.client.ui.view;

import com.gallavio.client.source.Device;

/**
 * Is told a device was tapped.
 */
public interface DeviceViewOnClickListener {

    void onDeviceViewClick(Device device);
}
