package com.gallavio.client.ui;

import com.gallavio.client.services.Service;
import java.util.Vector;

/**
 * The screen of the connected services.
 */
public interface MyConnectionsScreen extends Screen {

    void setMyConnections(Vector<Service> services);
}
