/*
 * STAND-IN for the web pages of the app's cloud site that the app opens in its web views: help
 * (with its done page), terms and conditions, privacy policy, and the montage player of an album
 * (morphcast), which here shows the pictures of the album in order. Part of the stand-in server in
 * SapiServer; the montage page reads the album and its pictures from SapiServerData.
 */
package com.gallavio.stubs.sapiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The plain pages: {@code /help}, {@code /help/done}, {@code /terms}, {@code /privacy} and
 * {@code /morphcast/?validationkey=<key>&labelid=<id>}.
 */
class SapiPages {

    private final SapiServerData data;
    private final SapiServer server;

    SapiPages(SapiServerData data, SapiServer server) {
        this.data = data;
        this.server = server;
    }

    /** True when the path is one of these pages. */
    static boolean serves(String path) {
        return path.equals("/help") || path.equals("/help/done") || path.equals("/terms")
                || path.equals("/privacy") || path.startsWith("/morphcast");
    }

    /** Serves the page of the path. */
    void page(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        switch (path) {
            case "/help":
                html(exchange, 200, "Help", "<h1>Help</h1><p>Your pictures, videos, music and files are backed up"
                        + " to the cloud as you choose in the settings, and shown in the app from there.</p>"
                        + "<p><a href=\"/help/done\">Done</a></p>");
                break;
            case "/help/done":
                html(exchange, 200, "Help", "<p>Back to the app.</p>");
                break;
            case "/terms":
                html(exchange, 200, "Terms and conditions", "<h1>Terms and conditions</h1><p>The service keeps"
                        + " the items you back up for you until you delete them or close your account. You keep"
                        + " the rights to your items and share them only as you choose.</p>");
                break;
            case "/privacy":
                html(exchange, 200, "Privacy policy", "<h1>Privacy policy</h1><p>Your items and your profile"
                        + " are used only to give you the service, and are given to no one else.</p>");
                break;
            default:
                montage(exchange, params);
                break;
        }
    }

    /** The pictures of the album, for the account of the validation key when it may see the album. */
    private void montage(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder page = new StringBuilder();
        synchronized (data) {
            SapiServerData.Account account = data.validationKeys.get(String.valueOf(params.get("validationkey")));
            SapiServerData.Label label;
            try {
                label = data.labels.get(Long.valueOf(String.valueOf(params.get("labelid"))));
            } catch (NumberFormatException e) {
                label = null;
            }
            if (account == null || label == null
                    || !(label.owner.equals(account.userid) || label.joined.contains(account.userid))) {
                html(exchange, 404, "Montage", "<p>This album cannot be played.</p>");
                return;
            }
            page.append("<h1>").append(label.name).append("</h1>");
            for (Long id : label.items) {
                SapiServerData.Item item = data.items.get(id);
                if (item != null && !item.deleted && "picture".equals(item.mediaType)) {
                    page.append("<img src=\"").append(server.getBaseUrl()).append("/download/").append(item.id)
                            .append("?key=").append(item.key).append("\" alt=\"").append(item.name).append("\">");
                }
            }
        }
        html(exchange, 200, "Montage", page.toString());
    }

    private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
        SapiServer.send(exchange, status, "text/html; charset=utf-8", ("<html><head><title>" + title
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
