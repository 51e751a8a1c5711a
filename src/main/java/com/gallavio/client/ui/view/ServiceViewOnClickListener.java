package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;

/**
 * Is told a connected service was tapped.
 */
public interface ServiceViewOnClickListener {

    void onServiceViewClick(Service service);
}
