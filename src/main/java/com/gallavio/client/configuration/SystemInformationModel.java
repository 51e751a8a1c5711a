/*
 * Read-only wrapper over the system information JSON, with one getter per setting that reads the
 * wrapped object on each call and caches nothing. Each getter first checks whether there is a JSON
 * object at all. Without one it falls back to an empty list, null, false or SAPI_VERSION_UNKNOWN,
 * so a model built from a null response can still be queried.
 */
package com.gallavio.client.configuration;

import android.support.annotation.Nullable;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemInformationModel {

    public static final String SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN";

    private static final String BRANDID = "brand-id";
    private static final String MONTAGE_REPORTING_URLS = "montages.reporting.urls";
    private static final String LOGININFO = "logininfo";
    private static final String LOGINFIELDS = "loginfields";

    private static final String TAG_LOG = SystemInformationModel.class.getSimpleName();

    private JSONObject jsonObject = null;

    /**
     * Private, so instances come only from fromJSON, which passes null straight through.
     */
    private SystemInformationModel(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static SystemInformationModel fromJSON(JSONObject jsonObject) {
        return new SystemInformationModel(jsonObject);
    }

    public List<String> getLoginFields() {
        List<String> fields = new ArrayList<String>();
        if(jsonObject != null) {
            JSONObject loginInfo = jsonObject.optJSONObject(LOGININFO);
            if (loginInfo != null) {
                JSONArray loginFields = loginInfo.optJSONArray(LOGINFIELDS);
                if (loginFields != null) {
                    for (int i = 0; i < loginFields.length(); i++) {
                        fields.add(loginFields.optString(i));
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Cuts the version at its last dash, so "1.2-3-b" becomes "1.2-3" and a value with no dash is
     * returned whole. A missing or empty value, or no JSON at all, gives SAPI_VERSION_UNKNOWN.
     */
    public String getSapiVersion() {
        String version;
        if(jsonObject == null) {
            version = SAPI_VERSION_UNKNOWN;
        } else {
            version = jsonObject.optString("sapiversion");
            if (StringUtil.isNullOrEmpty(version)) {
                version = SAPI_VERSION_UNKNOWN;
            } else {
                int dash = version.lastIndexOf("-");
                if (dash >= 0) {
                    version = version.substring(0, dash);
                }
            }
        }
        return version;
    }

    public List<String> getMontagesReportingUrls() {
        List<String> list;
        try {
            // Any exception is logged and replaced by Collections.emptyList(), which cannot be
            // modified, whereas a successful call returns a modifiable ArrayList.
            list = extractMontagesUrls();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while extracting montage reporting urls.", e);
            list = Collections.emptyList();
        }
        return list;
    }

    private List<String> extractMontagesUrls() throws JSONException {
        List<String> result = new ArrayList<String>();
        if(jsonObject != null) {
            String urlsProperty = jsonObject.optString(MONTAGE_REPORTING_URLS);
            // The value is split on commas as is: "a,b" gives two entries, spaces next to commas
            // are kept, trailing empty pieces such as in "a,," are dropped, and an empty value
            // gives an empty list.
            if (!"".equals(urlsProperty)) {
                String[] urls = urlsProperty.split(",");
                for (String url : urls) {
                    result.add(url);
                }
            }
        }
        return result;
    }

    @Deprecated
    public boolean isFaceDetectionEnabled() {
        return jsonObject != null ? jsonObject.optBoolean("face-recognition.enable", false) : false;
    }

    public List<String> getFeatures() {
        List<String> features = new ArrayList<String>();
        try {
            if (jsonObject == null) {
                return features;
            }
            // getJSONArray throws when features is missing or not an array. The catch below then
            // returns an empty list, or the entries collected before a failing getString.
            JSONArray featureArray = jsonObject.getJSONArray("features");
            for (int i = 0; i < featureArray.length(); ++i) {
                features.add(featureArray.getString(i));
            }
        } catch (JSONException ex) { /* unknown or not present field features */ }
        return features;
    }

    @Nullable
    public String getBrandId() {
        // Null only when there is no JSON object at all.
        return jsonObject != null ? jsonObject.optString(BRANDID) : null;
    }
}
