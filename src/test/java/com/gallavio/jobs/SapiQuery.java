package com.gallavio.jobs;

import com.gallavio.androidsync.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the SAPI stand-in what it holds for an account, as another client of the user would: a
 * login, then SAPI calls with the session's validation key.
 */
public class SapiQuery {

    private final String key;

    public SapiQuery(String user, String password) throws Exception {
        JsonObject login = call("login", "login", "login=" + enc(user) + "&password=" + enc(password), null);
        key = login.getAsJsonObject("data").get("validationkey").getAsString();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static JsonObject call(String name, String action, String params, String key) throws Exception {
        return call(name, action, params, key, null);
    }

    private static JsonObject call(String name, String action, String params, String key, String body) throws Exception {
        String port = RuntimeEnvironment.getApplication().getString(R.string.app_server_port);
        String url = "http://localhost:" + port + "/sapi/" + name + "?action=" + action
                + (params != null ? "&" + params : "") + (key != null ? "&validationkey=" + key : "");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Makes a SAPI call of the account and returns the reply. */
    public JsonObject call(String name, String action, String params) throws Exception {
        return call(name, action, params, key);
    }

    /** Makes a SAPI call of the account with a JSON body and returns the reply. */
    public JsonObject post(String name, String action, String body) throws Exception {
        return call(name, action, null, key, body);
    }

    /** The names of the account's documents (media type "file"). */
    public List<String> fileNames() throws Exception {
        JsonArray files = call("media/file", "get", null).getAsJsonObject("data").getAsJsonArray("files");
        List<String> names = new ArrayList<>();
        for (JsonElement f : files) {
            names.add(f.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
