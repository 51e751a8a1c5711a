package com.gallavio.sapisync;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Another device of the same account, speaking to the SAPI stand-in over plain HTTP, to change
 * what the server holds behind the app's back.
 */
class OtherDevice {

    private final String base;
    private String cookie;

    OtherDevice(String base, String user, String password) throws Exception {
        this.base = base;
        String form = "login=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection c = call("login", "login", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
        read(c);
        cookie = c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Ends the session with the given id, as the server does when it expires. */
    static void endSession(String base, String sessionId) throws Exception {
        OtherDevice device = new OtherDevice(base);
        device.cookie = "JSESSIONID=" + sessionId;
        device.post("login", "logout", "{}");
    }

    private OtherDevice(String base) {
        this.base = base;
    }

    /** Uploads a file of the given media type; returns the server's reply (with the item id). */
    String upload(String mediaType, String name, byte[] content) throws Exception {
        String boundary = "----other" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n"
                + "Content-Type: application/json\r\n\r\n{\"data\":{\"name\":\"" + name + "\",\"size\":"
                + content.length + "}}\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + mediaType + "\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return read(call("upload", "save", "multipart/form-data; boundary=" + boundary, body.toByteArray()));
    }

    /** Sends a SAPI call with a JSON body and returns the reply. */
    String post(String name, String action, String json) throws Exception {
        return read(call(name, action, "application/json", json.getBytes(StandardCharsets.UTF_8)));
    }

    private HttpURLConnection call(String name, String action, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/sapi/" + name + "?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (in != null && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
