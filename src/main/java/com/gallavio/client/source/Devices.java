package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The user's desktop devices (Mac and Windows PC), kept in the "devices" table. refreshDevices
 * reads them from the server: every device that has synced with the account appears in the
 * profile's last synchronizations.
 */
public class Devices {

    private static final String TAG_LOG = Devices.class.getSimpleName();

    public static final String DEVICE_ID          = "_id"; // Primary Key
    public static final String DEVICE_NAME        = "device_id";
    public static final String DEVICE_DESCRIPTION = "description";
    public static final String DEVICE_LAST_SYNC   = "last_sync";

    private static final String[] COL_NAMES = new String[] {
        DEVICE_ID, DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_LAST_SYNC
    };

    private static final int[] COL_TYPES = new int[] {
        1, 0, 0, 1
    };

    private final Controller controller;
    private final Table table;

    public Devices(Controller controller) {
        this.controller = controller;
        this.table = PlatformFactory.createTable("devices", COL_NAMES, COL_TYPES, 0, true);
    }

    /**
     * Returns the stored devices, in the order they were saved. Empty (never null) when there
     * are none or the table cannot be read.
     */
    public synchronized List<Device> getDevices() {
        List<Device> result = new ArrayList<Device>();
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query();
            while (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                String id = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_NAME));
                String description = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_DESCRIPTION));
                Long lastSync = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_LAST_SYNC));
                result.add(new Device(id, description, lastSync != null ? lastSync.longValue() : 0L));
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to read devices", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }
        return result;
    }

    /**
     * Returns the stored device with the given id, or null.
     */
    public Device getDevice(String deviceId) {
        for (Device device : getDevices()) {
            if (device.getDeviceId() != null && device.getDeviceId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Replaces the stored devices with the given ones.
     */
    public synchronized void saveDevices(List<Device> devices) {
        try {
            table.open();
            table.reset();
            for (Device device : devices) {
                Tuple t = table.createNewRow();
                t.setField(t.getColIndexOrThrow(DEVICE_NAME), device.getDeviceId());
                t.setField(t.getColIndexOrThrow(DEVICE_DESCRIPTION), device.getDeviceDescription());
                t.setField(t.getColIndexOrThrow(DEVICE_LAST_SYNC), Long.valueOf(device.getLastSync()));
                table.insert(t);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to save devices", ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Reads the devices from the server, in the background, and stores the desktop ones. On
     * error the stored devices are kept.
     */
    public void refreshDevices() {
        Thread refresh = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Device> devices = fetchDevices();
                    if (devices != null) {
                        saveDevices(devices);
                    }
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to refresh devices", ex);
                }
            }
        });
        refresh.start();
    }

    /**
     * Returns the desktop devices found in the profile's last synchronizations (one per device,
     * with its latest sync end time), or null when the answer holds no data.
     */
    protected List<Device> fetchDevices() throws Exception {
        SapiHandler handler = new SapiHandler(controller.getConfiguration(),
                controller.getConfiguration().getCredentialsProvider());
        JSONObject response = handler.query("profile", "get-last-sync", null, null, null, "GET");
        if (response == null || !response.has("data")) {
            return null;
        }
        JSONObject data = response.getJSONObject("data");
        Map<String, Device> found = new LinkedHashMap<String, Device>();
        JSONArray syncs = data.optJSONArray("lastsynchronizations");
        if (syncs != null) {
            for (int i = 0; i < syncs.length(); i++) {
                JSONObject sync = syncs.getJSONObject(i);
                String deviceId = sync.optString("deviceid", null);
                if (StringUtil.isNullOrEmpty(deviceId)) {
                    continue;
                }
                long endSync = sync.optLong("endsync", 0);
                Device device = new Device(deviceId, "", endSync);
                if (device.getDeviceType() == Device.DeviceType.OTHER) {
                    continue;
                }
                Device known = found.get(deviceId);
                if (known == null || known.getLastSync() < endSync) {
                    device.setDeviceDescription(getDescription(device.getDeviceType()));
                    found.put(deviceId, device);
                }
            }
        }
        return new Vector<Device>(found.values());
    }

    private String getDescription(Device.DeviceType type) {
        return type == Device.DeviceType.MAC_PC
                ? controller.getLocalization().getLanguage("device_title_mac")
                : controller.getLocalization().getLanguage("device_title_windows_pc");
    }
}
