package com.gallavio.jobs;

import com.gallavio.stubs.sapiserver.SapiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A second SAPI client for the tests: logs in to the stand-in server over HTTP as another device of
 * the same user would, to put items there before a job runs and to read what the server keeps after.
 */
public class ServerClient {
    private final String base;
    private final String session;

    /** Logs the user in on the server. */
    public ServerClient(SapiServer server, String user, String password) throws Exception {
        this.base = server.getBaseUrl();
        JsonObject reply = send("login", "login&login=" + enc(user) + "&password=" + enc(password), null, null, null);
        this.session = reply.getAsJsonObject("data").get("jsessionid").getAsString();
    }

    /** The user whose session the validation key (as the app hands it to web pages) stands for, or null. */
    public static String userOfKey(SapiServer server, String key) throws Exception {
        String profile = page(server.getBaseUrl() + "/sapi/profile?action=get&validationkey=" + enc(key));
        if (profile == null) {
            return null;
        }
        return new JsonParser().parse(profile).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("generic").get("userid").getAsString();
    }

    /** The text of a page of the stand-in (e.g. a shared link's landing page), or null if it has none. */
    public static String page(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = c.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls name?action=... (extra query after the action) with the JSON body {"data": data}. */
    public JsonObject call(String name, String actionAndQuery, JsonObject data) throws Exception {
        byte[] body = null;
        if (data != null) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("data", data);
            body = wrapped.toString().getBytes(StandardCharsets.UTF_8);
        }
        return send(name, actionAndQuery, session, "application/json", body);
    }

    /** Uploads an item of the media type ("picture", "video", "file", "audio"); answers its id. */
    public String upload(String type, String name, byte[] content, long creationDate) throws Exception {
        String boundary = "b0undary";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n"
                + "{\"data\":{\"name\":\"" + name + "\",\"size\":" + content.length
                + ",\"creationdate\":" + creationDate + "}}\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"" + type + "\"; filename=\"" + name
                + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JsonObject reply = send("upload", "save", session, "multipart/form-data; boundary=" + boundary,
                out.toByteArray());
        return reply.get("id").getAsString();
    }

    /** The server's metadata of one item of the media type, or null when the user can't see it. */
    public JsonObject item(String type, String id) throws Exception {
        JsonObject ids = new JsonObject();
        ids.add("ids", new JsonParser().parse("[\"" + id + "\"]"));
        JsonObject reply = call("media/" + type, "get", ids);
        com.google.gson.JsonArray items = reply.getAsJsonObject("data").getAsJsonArray(type + "s");
        return items.size() > 0 ? items.get(0).getAsJsonObject() : null;
    }

    /** True when the server lists the item among the user's items (not deleted nor in the trash). */
    public boolean listed(String id) throws Exception {
        JsonObject ids = new JsonObject();
        ids.add("ids", new JsonParser().parse("[\"" + id + "\"]"));
        return call("media", "get", ids).getAsJsonObject("data").getAsJsonArray("media").size() > 0;
    }

    /** The status (ACTIVE, ACTIVATABLE...) of the user's feature with the name. */
    public String feature(String name) throws Exception {
        for (com.google.gson.JsonElement f : call("features", null, null).getAsJsonObject("data").getAsJsonArray("features")) {
            if (name.equals(f.getAsJsonObject().get("name").getAsString())) {
                return f.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    /** Makes an album of the items on the server; answers its id. */
    public String newAlbum(String name, java.util.List<String> itemIds) throws Exception {
        return newLabel(name, "omh", itemIds);
    }

    /**
     * Makes a label of the origin ("omh" for an album, "face" for a face group the server found...)
     * with the items on the server; answers its id.
     */
    public String newLabel(String name, String origin, java.util.List<String> itemIds) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        data.addProperty("origin", origin);
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (String id : itemIds) {
            items.add(id);
        }
        data.add("items", items);
        return call("label", "save", data).getAsJsonObject("data").get("labelid").getAsString();
    }

    /** The user's album (or other label) with the name, as the server keeps it, or null. */
    public JsonObject album(String name) throws Exception {
        for (com.google.gson.JsonElement label : call("label", "get", new JsonObject()).getAsJsonObject("data")
                .getAsJsonArray("labels")) {
            if (name.equals(label.getAsJsonObject().get("name").getAsString())) {
                return label.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject send(String name, String actionAndQuery, String session, String contentType, byte[] body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/sapi/" + name
                + (actionAndQuery != null ? "?action=" + actionAndQuery : "")).openConnection();
        c.setRequestMethod("POST");
        if (session != null) {
            c.setRequestProperty("Cookie", "JSESSIONID=" + session);
        }
        if (contentType != null) {
            c.setRequestProperty("Content-Type", contentType);
        }
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            if (body != null) {
                o.write(body);
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
