/*
 * STAND-IN for the app's SyncML server (the /sync URL of the app's settings), which cannot be
 * reached here: part of the SAPI stand-in server. It speaks the SyncML 1.2 XML messages of the
 * app's SyncManager: credentials checked against the stand-in's accounts, alert with the sync mode
 * and anchors, the client's items with their statuses, the server's changes since the client's
 * last anchor, and the map of the keys the client gave to them. It keeps each account's items per
 * source URI, in memory.
 */
package com.gallavio.stubs.sapiserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SyncML side of the stand-in server. A full sync (201) compares the client's items with the
 * server's (an item with the same content is taken as the same one) and sends the client what it
 * lacks; a refresh from the server (205) sends all of the server's items; a refresh from the client
 * (203) replaces them; a two-way sync (200) sends what other devices changed since the client's
 * last anchor, which must be the one of the last sync that ended (or a full sync is asked for).
 */
public class SyncMLService {

    /** An item of a source: its content, when and by which device it last changed. */
    private static class Item {
        String content;
        long changedAt;
        String changedBy;
        boolean deleted;
    }

    /** What the server knows of a device for a source: its keys of the items and its anchors. */
    private static class Device {
        final Map<String, String> luidToGuid = new LinkedHashMap<String, String>();
        long anchor;
        long since;
    }

    /** The items of a source of an account and the devices syncing it. */
    private static class Store {
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    }

    /** A session in progress. */
    private static class Session {
        Store store;
        Device device;
        String clientName;
        String uri;
        int mode;
        long clientNext;
        long start;
        boolean synced;
    }

    private final SapiServerData data;
    /** Stores by user id, then by source URI. */
    private final Map<String, Map<String, Store>> stores = new LinkedHashMap<String, Map<String, Store>>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

    SyncMLService(SapiServerData data) {
        this.data = data;
    }

    /**
     * The contents of the items the account holds in the source (e.g. "card" for contacts).
     */
    public List<String> items(String userid, String uri) {
        List<String> contents = new ArrayList<String>();
        synchronized (data) {
            for (Item item : store(userid, uri).items.values()) {
                if (!item.deleted) {
                    contents.add(item.content);
                }
            }
        }
        return contents;
    }

    /**
     * Adds an item to the account's source, as another device would.
     */
    public void addItem(String userid, String uri, String content) {
        synchronized (data) {
            Item item = new Item();
            item.content = content;
            item.changedAt = data.now();
            store(userid, uri).items.put(String.valueOf(data.newId()), item);
        }
    }

    private Store store(String userid, String uri) {
        Map<String, Store> byUri = stores.get(userid);
        if (byUri == null) {
            byUri = new LinkedHashMap<String, Store>();
            stores.put(userid, byUri);
        }
        Store store = byUri.get(uri);
        if (store == null) {
            store = new Store();
            byUri.put(uri, store);
        }
        return store;
    }

    /**
     * Answers a SyncML message posted to /sync.
     */
    void handle(HttpExchange exchange) throws IOException {
        Element root;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            root = doc.getDocumentElement();
        } catch (Exception e) {
            send(exchange, 400, new byte[0]);
            return;
        }
        StringBuilder reply;
        synchronized (data) {
            reply = answer(child(root, "SyncHdr"), child(root, "SyncBody"));
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private StringBuilder answer(Element header, Element body) {
        String sessionId = text(header, "SessionID");
        String msgId = text(header, "MsgID");
        String deviceId = text(child(header, "Source"), "LocURI");
        StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr>");
        out.append("<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>").append(escape(sessionId))
           .append("</SessionID><MsgID>").append(msgId).append("</MsgID>").append(loc("Target", deviceId))
           .append(loc("Source", text(child(header, "Target"), "LocURI"))).append("</SyncHdr><SyncBody>");
        int[] cmdId = {0};
        String userid = null;
        String credentials = text(child(header, "Cred"), "Data");
        if (credentials != null) {
            String[] pair = new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8).split(":", 2);
            SapiServerData.Account account = data.accounts.get(pair[0]);
            if (account != null && pair.length == 2 && account.password.equals(pair[1])) {
                userid = account.userid;
            }
        }
        status(out, cmdId, msgId, "0", "SyncHdr", null, userid != null ? 200 : credentials != null ? 401 : 407);
        if (userid == null) {
            return out.append("<Final/></SyncBody></SyncML>");
        }
        String key = userid + "/" + deviceId + "/" + sessionId;
        Session session = sessions.get(key);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element command = (Element) n;
            String name = command.getNodeName();
            String ref = text(command, "CmdID");
            if (name.equals("Put")) {
                status(out, cmdId, msgId, ref, name, null, 200);
            } else if (name.equals("Alert")) {
                session = alert(out, cmdId, msgId, command, userid, deviceId);
                sessions.put(key, session);
            } else if (name.equals("Sync") && session != null) {
                sync(out, cmdId, msgId, command, session);
            } else if (name.equals("Map") && session != null) {
                for (Node m = command.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if ("MapItem".equals(m.getNodeName())) {
                        session.device.luidToGuid.put(text(child((Element) m, "Source"), "LocURI"),
                                text(child((Element) m, "Target"), "LocURI"));
                    }
                }
                status(out, cmdId, msgId, ref, name, null, 200);
            } else if (name.equals("Final") && session != null && session.synced && !command.hasChildNodes()
                    && child(body, "Sync") == null) {
                // the client's last message: the session ended well
                session.device.anchor = session.clientNext;
                session.device.since = session.start;
                sessions.remove(key);
            }
        }
        return out.append("<Final/></SyncBody></SyncML>");
    }

    /**
     * The alert of the client: the mode it asks for, turned into a full sync when its last anchor
     * is not the one of the last sync that ended.
     */
    private Session alert(StringBuilder out, int[] cmdId, String msgId, Element alert, String userid, String deviceId) {
        Element item = child(alert, "Item");
        Element anchor = child(child(item, "Meta"), "Anchor");
        Session session = new Session();
        session.uri = text(child(item, "Target"), "LocURI");
        session.clientName = text(child(item, "Source"), "LocURI");
        session.store = store(userid, session.uri);
        session.device = session.store.devices.get(deviceId);
        if (session.device == null) {
            session.device = new Device();
            session.store.devices.put(deviceId, session.device);
        }
        session.mode = Integer.parseInt(text(alert, "Data"));
        session.clientNext = Long.parseLong(text(anchor, "Next"));
        session.start = data.now();
        int code = 200;
        boolean fast = session.mode == 200 || session.mode == 202 || session.mode == 204;
        if (fast && (session.device.anchor == 0 || session.device.anchor != Long.parseLong(text(anchor, "Last")))) {
            code = 508;
            session.mode = 201;
        }
        if (session.mode == 203) {
            for (Item stored : session.store.items.values()) {
                if (!stored.deleted) {
                    stored.deleted = true;
                    stored.changedAt = session.start;
                    stored.changedBy = deviceId;
                }
            }
        }
        if (session.mode == 203 || session.mode == 205) {
            session.device.luidToGuid.clear();
        }
        status(out, cmdId, msgId, text(alert, "CmdID"), "Alert", null, code);
        out.append("<Alert><CmdID>").append(++cmdId[0]).append("</CmdID><Data>").append(session.mode)
           .append("</Data><Item>").append(loc("Target", session.clientName)).append(loc("Source", session.uri))
           .append("<Meta><Anchor xmlns='syncml:metinf'><Next>").append(session.start)
           .append("</Next></Anchor></Meta></Item></Alert>");
        return session;
    }

    /**
     * Stores the client's items, answers their statuses and sends the server's changes.
     */
    private void sync(StringBuilder out, int[] cmdId, String msgId, Element sync, Session session) {
        status(out, cmdId, msgId, text(sync, "CmdID"), "Sync", null, 200);
        String deviceId = null;
        for (Map.Entry<String, Device> entry : session.store.devices.entrySet()) {
            if (entry.getValue() == session.device) {
                deviceId = entry.getKey();
            }
        }
        Set<String> touched = new HashSet<String>();
        for (Node n = sync.getFirstChild(); n != null; n = n.getNextSibling()) {
            String name = n.getNodeName();
            if (!name.equals("Add") && !name.equals("Replace") && !name.equals("Delete")) {
                continue;
            }
            Element item = child((Element) n, "Item");
            String luid = text(child(item, "Source"), "LocURI");
            String content = text(item, "Data");
            String guid = session.device.luidToGuid.get(luid);
            int code = 200;
            if (name.equals("Delete")) {
                if (guid != null && !session.store.items.get(guid).deleted) {
                    Item stored = session.store.items.get(guid);
                    stored.deleted = true;
                    stored.changedAt = data.now();
                    stored.changedBy = deviceId;
                }
                session.device.luidToGuid.remove(luid);
            } else {
                if (guid == null && session.mode == 201) {
                    guid = twin(session, content);
                }
                Item stored = guid != null ? session.store.items.get(guid) : null;
                if (stored == null || stored.deleted) {
                    stored = new Item();
                    guid = String.valueOf(data.newId());
                    session.store.items.put(guid, stored);
                    code = 201;
                }
                if (!content.equals(stored.content)) {
                    stored.content = content;
                    stored.changedAt = data.now();
                    stored.changedBy = deviceId;
                }
                session.device.luidToGuid.put(luid, guid);
                touched.add(guid);
            }
            status(out, cmdId, msgId, text((Element) n, "CmdID"), name, luid, code);
        }
        session.synced = true;
        if (session.mode == 202 || session.mode == 203) {
            return;
        }
        Map<String, String> guidToLuid = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : session.device.luidToGuid.entrySet()) {
            guidToLuid.put(entry.getValue(), entry.getKey());
        }
        out.append("<Sync><CmdID>").append(++cmdId[0]).append("</CmdID>").append(loc("Target", session.clientName))
           .append(loc("Source", session.uri));
        for (Map.Entry<String, Item> entry : session.store.items.entrySet()) {
            String guid = entry.getKey();
            Item item = entry.getValue();
            // in a full sync, what the client did not send is new to it
            String luid = session.mode == 201 ? null : guidToLuid.get(guid);
            boolean changed = item.changedAt > session.device.since && !deviceId.equals(item.changedBy);
            if (touched.contains(guid) || (session.mode == 200 || session.mode == 204) && !changed) {
                continue;
            }
            if (session.mode == 201) {
                session.device.luidToGuid.remove(guidToLuid.get(guid));
            }
            String command = item.deleted ? "Delete" : luid != null ? "Replace" : "Add";
            if (item.deleted && luid == null) {
                continue;
            }
            out.append('<').append(command).append("><CmdID>").append(++cmdId[0]).append("</CmdID><Item>");
            if (luid != null) {
                out.append(loc("Target", luid));
            }
            out.append(loc("Source", guid));
            if (!item.deleted) {
                out.append("<Data>").append(escape(item.content)).append("</Data>");
            } else {
                session.device.luidToGuid.remove(luid);
            }
            out.append("</Item></").append(command).append('>');
        }
        out.append("</Sync>");
    }

    /** The server's item with the same content that the device does not hold yet, or null. */
    private static String twin(Session session, String content) {
        for (Map.Entry<String, Item> entry : session.store.items.entrySet()) {
            if (!entry.getValue().deleted && entry.getValue().content.equals(content)
                    && !session.device.luidToGuid.containsValue(entry.getKey())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static void status(StringBuilder out, int[] cmdId, String msgId, String cmdRef, String cmd,
                               String sourceRef, int code) {
        out.append("<Status><CmdID>").append(++cmdId[0]).append("</CmdID><MsgRef>").append(msgId)
           .append("</MsgRef><CmdRef>").append(cmdRef).append("</CmdRef><Cmd>").append(cmd).append("</Cmd>");
        if (sourceRef != null) {
            out.append("<SourceRef>").append(escape(sourceRef)).append("</SourceRef>");
        }
        out.append("<Data>").append(code).append("</Data></Status>");
    }

    private static String loc(String element, String uri) {
        return "<" + element + "><LocURI>" + escape(uri) + "</LocURI></" + element + ">";
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent != null ? parent.getFirstChild() : null; n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e != null ? e.getTextContent() : null;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
