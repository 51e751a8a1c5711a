/*
 * Runs one SyncML session for one source in three HTTP exchanges. sync drives the session: for
 * each message, startMessage writes the header and restarts command numbering, sync appends
 * commands, and exchange closes the message, posts it and returns the checked SyncBody of the
 * reply. The session id, message counter and command counter are fields shared by these steps, so
 * each message must be started by startMessage before any command is appended. cancel may run on
 * another thread: it sets a flag that the sync thread checks between steps, and it disconnects the
 * open connection so that a blocked post ends.
 */
package com.gallavio.syncml.spds;

import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The sync of the SyncML sources (contacts, calendar) with the server at the sync URL of the
 * SyncConfig, in SyncML 1.2 messages (XML) posted over HTTP with the account's credentials
 * (syncml:auth-basic) in each header. A session is three exchanges: the alert with the sync mode
 * and the source's anchors (and the device information when the server caps are asked), to which
 * the server answers with the mode to use; the source's items in a Sync command, to which the
 * server answers with their statuses and its own changes; the statuses of those changes and the
 * map of the keys the source gave to the items the server added.
 */
public class SyncManager implements SyncManagerI {

    private static final String TAG_LOG = SyncManager.class.getSimpleName();

    private static final String CONTENT_TYPE = "application/vnd.syncml+xml";

    private final SyncConfig syncConfig;
    private final DeviceConfig deviceConfig;

    /**
     * Volatile because cancel reads and writes these fields from a thread other than the one
     * running sync.
     */
    private volatile boolean cancelled;
    private volatile SyncSource currentSource;
    private volatile HttpURLConnection currentConnection;

    private String sessionId;
    /**
     * msgId counts the messages of the session; cmdId numbers the commands inside the current
     * message only.
     */
    private int msgId;
    private int cmdId;

    /**
     * @param syncConfig the server URL and the account's credentials
     * @param deviceConfig the device the server is told about
     */
    public SyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig) {
        this.syncConfig = syncConfig;
        this.deviceConfig = deviceConfig;
    }

    /**
     * Returns nothing; the report goes to the source's listener whether the session ends well or
     * fails, and any SyncException is rethrown after the report takes its status.
     */
    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext syncContext)
            throws SyncException {
        SourceConfig config = source.getConfig();
        String name = config.getName();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync of " + name + " in mode " + syncMode + " with " + syncConfig.syncUrl);
        }
        cancelled = false;
        currentSource = source;
        sessionId = String.valueOf(System.currentTimeMillis());
        // Starts at 0 so that the first startMessage gives MsgID 1.
        msgId = 0;
        SyncReport report = new SyncReport(name);
        SyncAnchor anchor = config.getSyncAnchor();
        // Last stays 0 unless the source keeps a SyncMLAnchor; for example last 1000 and now 5000
        // send Last 1000 and Next 5000.
        long last = 0;
        long next = System.currentTimeMillis();
        if (anchor instanceof SyncMLAnchor) {
            ((SyncMLAnchor) anchor).setNext(next);
            last = ((SyncMLAnchor) anchor).getLast();
        }
        try {
            // Initialization: the server answers with the mode of the sync (e.g. a full sync
            // when it does not know the last anchor)
            StringBuilder msg = startMessage();
            if (askServerCaps) {
                appendDevInf(msg, config);
            }
            // After startMessage reset cmdId, the Alert is command 1, or command 2 when the Put of
            // the device information came first.
            msg.append("<Alert><CmdID>").append(++cmdId).append("</CmdID><Data>").append(syncMode)
               .append("</Data><Item>").append(target(config.getRemoteUri())).append(source(name))
               .append("<Meta><Anchor xmlns='syncml:metinf'><Last>").append(last).append("</Last><Next>")
               .append(next).append("</Next></Anchor></Meta></Item></Alert>");
            Element body = exchange(msg);
            checkStatus(body, "Alert");
            Element alert = child(body, "Alert");
            // The mode the server chose wins; without an Alert in the reply, the requested mode is
            // kept.
            int mode = alert != null ? Integer.parseInt(text(alert, "Data")) : syncMode;

            // The source begins only once the final mode is known, so its changes are computed for
            // that mode.
            source.beginSync(mode, false, syncContext);

            // The source's changes; the server answers with their statuses and its changes
            msg = startMessage();
            msg.append("<Sync><CmdID>").append(++cmdId).append("</CmdID>").append(target(config.getRemoteUri()))
               .append(source(name));
            // Modes 201 and 203 send every item of the source as a Replace; 200 and 202 send only
            // the changes; any other mode sends a Sync with no items.
            if (mode == 201 || mode == 203) {
                appendItems(msg, source, "Replace", SyncItem.STATE_NEW, report);
            } else if (mode == 200 || mode == 202) {
                appendItems(msg, source, "Add", SyncItem.STATE_NEW, report);
                appendItems(msg, source, "Replace", SyncItem.STATE_UPDATED, report);
                appendItems(msg, source, "Delete", SyncItem.STATE_DELETED, report);
            }
            msg.append("</Sync>");
            body = exchange(msg);
            checkStatus(body, "Sync");
            Vector<ItemStatus> statuses = new Vector<ItemStatus>();
            NodeList nodes = body.getElementsByTagName("Status");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element status = (Element) nodes.item(i);
                String key = text(status, "SourceRef");
                String cmd = text(status, "Cmd");
                // Only item statuses are kept: a Status needs a SourceRef and an Add, Replace or
                // Delete command.
                if (key != null && ("Add".equals(cmd) || "Replace".equals(cmd) || "Delete".equals(cmd))) {
                    int code = Integer.parseInt(text(status, "Data"));
                    // Any 2xx code means success (0); other codes are kept as they are, for
                    // example 201 gives 0 and 500 stays 500.
                    int itemStatus = code >= 200 && code < 300 ? 0 : code;
                    statuses.addElement(new ItemStatus(key, itemStatus));
                    report.addSentItem(key, itemStatus);
                }
            }
            // The statuses reach the source before the server's changes are applied to it.
            source.applyItemsStatus(statuses);

            // The server's changes go to the source; the keys it gives to new items are mapped
            Vector<SyncItem> items = new Vector<SyncItem>();
            Element sync = child(body, "Sync");
            // Each direct child of the server's Sync that holds an Item is one change; only its
            // first Item is read.
            for (Node n = sync != null ? sync.getFirstChild() : null; n != null; n = n.getNextSibling()) {
                if (n instanceof Element && !"CmdID".equals(n.getNodeName()) && child((Element) n, "Item") != null) {
                    items.addElement(toItem((Element) n));
                }
            }
            if (cancelled) {
                throw new SyncException(5, "Sync cancelled");
            }
            if (!items.isEmpty()) {
                // The key and sync status read below for each item are the ones it has after
                // applyChanges.
                source.applyChanges(items);
            }
            msg = startMessage();
            StringBuilder map = new StringBuilder();
            for (SyncItem item : items) {
                // Success gives 201 for an added item and 200 otherwise; any failure gives 500.
                int status = item.getSyncStatus() == 0 ? (item.getState() == SyncItem.STATE_NEW ? 201 : 200) : 500;
                // startMessage has already raised msgId, so msgId - 1 is the reply that carried
                // these commands: in message 3, MsgRef is 2.
                msg.append("<Status><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(msgId - 1)
                   .append("</MsgRef><Cmd>").append(commandOf(item.getState())).append("</Cmd><SourceRef>")
                   .append(escape(item.getGuid())).append("</SourceRef><Data>").append(status).append("</Data></Status>");
                report.addReceivedItem(item.getKey(), item.getState(), item.getSyncStatus());
                // Only items the server added and the source stored are mapped, from the server's
                // key (Target) to the source's new key (Source).
                if (item.getState() == SyncItem.STATE_NEW && item.getSyncStatus() == 0) {
                    map.append("<MapItem>").append(target(item.getGuid())).append(source(item.getKey())).append("</MapItem>");
                }
            }
            // The Map is left out when nothing was mapped, but the third message is still sent so
            // that the statuses reach the server.
            if (map.length() > 0) {
                msg.append("<Map><CmdID>").append(++cmdId).append("</CmdID>").append(target(config.getRemoteUri()))
                   .append(source(name)).append(map).append("</Map>");
            }
            body = exchange(msg);
            checkStatus(body, "Map");

            // The anchor is committed only after every exchange succeeded; after a failure Last
            // keeps its old value and the next session sends it again.
            source.endSync();
            if (anchor instanceof SyncMLAnchor) {
                ((SyncMLAnchor) anchor).commit();
            }
        } catch (SyncException e) {
            Log.error(TAG_LOG, "Sync of " + name + " failed", e);
            report.setStatusCode(SapiSyncManager.getStatusCode(e.getCode()));
            throw e;
        } finally {
            // Cleared so that a later cancel does not reach the source of an ended session.
            currentSource = null;
            SyncListener listener = source.getListener();
            if (listener != null) {
                listener.endSession(report);
            }
        }
    }

    /**
     * Besides the flag, disconnecting makes a blocked read or write fail with an IOException,
     * which exchange turns into the cancelled code 5.
     */
    public void cancel() {
        cancelled = true;
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
        HttpURLConnection connection = currentConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Appends a command for each item of the source in the given state, with its content.
     */
    private void appendItems(StringBuilder msg, SyncSource source, String command, char state, SyncReport report)
            throws SyncException {
        SyncItem item;
        // A Replace of new items stands for the whole source (modes 201 and 203); the loop ends
        // when the source returns null.
        while ((item = nextItem(source, state, "Replace".equals(command) && state == SyncItem.STATE_NEW)) != null) {
            if (cancelled) {
                throw new SyncException(5, "Sync cancelled");
            }
            msg.append('<').append(command).append("><CmdID>").append(++cmdId).append("</CmdID><Meta><Type xmlns='syncml:metinf'>")
               .append(escape(source.getType())).append("</Type></Meta><Item>").append(source(item.getKey()));
            // An item without content, such as a deleted one, is sent with its key alone.
            if (item.getContent() != null) {
                msg.append("<Data>").append(escape(new String(item.getContent(), StandardCharsets.UTF_8))).append("</Data>");
            }
            msg.append("</Item></").append(command).append('>');
        }
    }

    /**
     * Any state other than new or updated reads the deleted items.
     */
    private static SyncItem nextItem(SyncSource source, char state, boolean all) throws SyncException {
        if (all) {
            return source.getNextItem();
        }
        switch (state) {
            case SyncItem.STATE_NEW:
                return source.getNextNewItem();
            case SyncItem.STATE_UPDATED:
                return source.getNextUpdatedItem();
            default:
                return source.getNextDeletedItem();
        }
    }

    /**
     * The item of a command of the server: its source is the server's key (kept as guid); a
     * Replace or Delete targets the source's key.
     */
    private static SyncItem toItem(Element command) {
        Element item = child(command, "Item");
        // Any command name other than Add or Replace is read as a Delete.
        char state = "Add".equals(command.getNodeName()) ? SyncItem.STATE_NEW
                : "Replace".equals(command.getNodeName()) ? SyncItem.STATE_UPDATED : SyncItem.STATE_DELETED;
        // An added item has no key of the source yet, so its key is the server's; a Replace or
        // Delete names the source's key in its Target.
        String key = state == SyncItem.STATE_NEW ? text(child(item, "Source"), "LocURI") : text(child(item, "Target"), "LocURI");
        SyncItem syncItem = new SyncItem(key, null, state, null);
        // The server's key is kept as guid for every item, so the statuses and the map can name
        // it.
        syncItem.setGuid(text(child(item, "Source"), "LocURI"));
        String data = text(item, "Data");
        if (data != null) {
            syncItem.setContent(data.getBytes(StandardCharsets.UTF_8));
        }
        return syncItem;
    }

    /**
     * The reverse of the mapping in toItem, used for the Cmd of the statuses sent back.
     */
    private static String commandOf(char state) {
        return state == SyncItem.STATE_NEW ? "Add" : state == SyncItem.STATE_UPDATED ? "Replace" : "Delete";
    }

    /**
     * The device information (DevInf 1.2) with the data store of the source, put to the server.
     */
    private void appendDevInf(StringBuilder msg, SourceConfig config) {
        msg.append("<Put><CmdID>").append(++cmdId).append("</CmdID><Meta><Type xmlns='syncml:metinf'>")
           .append("application/vnd.syncml-devinf+xml</Type></Meta><Item>").append(source("./devinf12"))
           .append("<Data><DevInf xmlns='syncml:devinf'><VerDTD>1.2</VerDTD>");
        // Without a DeviceConfig, the manufacturer, model, software version and device id are left
        // out.
        if (deviceConfig != null) {
            msg.append("<Man>").append(escape(deviceConfig.getMan())).append("</Man><Mod>")
               .append(escape(deviceConfig.getMod())).append("</Mod><SwV>").append(escape(deviceConfig.getSwV()))
               .append("</SwV><DevID>").append(escape(deviceConfig.getDevID())).append("</DevID>");
        }
        msg.append("<DevTyp>phone</DevTyp>");
        // The DataStore is described only when the configuration is a SyncMLSourceConfig that has
        // one.
        if (config instanceof SyncMLSourceConfig && ((SyncMLSourceConfig) config).getDataStore() != null) {
            com.gallavio.syncml.protocol.DataStore store = ((SyncMLSourceConfig) config).getDataStore();
            msg.append("<DataStore><SourceRef>").append(escape(store.getSourceRef())).append("</SourceRef><Rx-Pref><CTType>")
               .append(escape(store.getType())).append("</CTType><VerCT>").append(escape(store.getVersion()))
               .append("</VerCT></Rx-Pref></DataStore>");
        }
        msg.append("</DevInf></Data></Item></Put>");
    }

    /**
     * Starts a message: its header with the session, the device and the account's credentials.
     */
    private StringBuilder startMessage() {
        // With no device id, the header's Source is empty, since escape turns null into an empty
        // string.
        String devId = deviceConfig != null ? deviceConfig.getDevID() : null;
        // The user name and password are joined with a colon and Base64-encoded into every header.
        String credentials = syncConfig.userName + ":" + syncConfig.password;
        StringBuilder msg = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr>");
        msg.append("<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>").append(sessionId)
           .append("</SessionID><MsgID>").append(++msgId).append("</MsgID>").append(target(syncConfig.syncUrl))
           .append(source(devId)).append("<Cred><Meta><Format xmlns='syncml:metinf'>b64</Format>")
           .append("<Type xmlns='syncml:metinf'>syncml:auth-basic</Type></Meta><Data>")
           .append(new String(Base64.encode(credentials.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII))
           .append("</Data></Cred></SyncHdr><SyncBody>");
        // Command numbers restart at 1 in each message; message numbers do not.
        cmdId = 0;
        return msg;
    }

    /**
     * Posts the message (closed here) and returns the SyncBody of the answer.
     */
    private Element exchange(StringBuilder msg) throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
        // Closes the message, so nothing may be appended to msg after this call.
        byte[] request = msg.append("<Final/></SyncBody></SyncML>").toString().getBytes(StandardCharsets.UTF_8);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending message " + msgId + " (" + request.length + " bytes)");
        }
        HttpURLConnection connection = null;
        byte[] response;
        try {
            connection = (HttpURLConnection) new URL(syncConfig.syncUrl).openConnection();
            currentConnection = connection;
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            if (syncConfig.userAgent != null) {
                connection.setRequestProperty("User-Agent", syncConfig.userAgent);
            }
            // The length is known in advance, so the body is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // 401, 402 and 403 keep their code; any other HTTP code becomes 500, for example
                // 404 gives 500.
                throw new SyncException(code == 401 || code == 402 || code == 403 ? code : 500,
                        "The server answered HTTP " + code);
            }
            response = readFully(connection.getInputStream());
        } catch (IOException e) {
            // A failure after cancel comes from the disconnect, so it is reported as a cancel (5)
            // rather than as a network error (406).
            if (cancelled) {
                throw new SyncException(5, "Sync cancelled");
            }
            Log.error(TAG_LOG, "Cannot reach the server", e);
            throw new SyncException(406, "Cannot reach the server: " + e);
        } finally {
            // Cleared before the disconnect, so a cancel arriving now finds no connection to
            // close.
            currentConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities are not fetched: a reply is read from its own bytes alone
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.parse(new ByteArrayInputStream(response));
            Element body = child(doc.getDocumentElement(), "SyncBody");
            if (body == null) {
                throw new SyncException(400, "No SyncBody in the server's message");
            }
            // Every reply passes the header check first, so refused credentials stop the session
            // before the caller checks its own command.
            checkStatus(body, "SyncHdr");
            return body;
        } catch (SyncException e) {
            throw e;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the server's message", e);
            throw new SyncException(400, "Cannot read the server's message: " + e);
        }
    }

    /**
     * Throws the SyncException of the status the server gave to the command, if it is an error:
     * 401 and 407 (credentials refused), 402 (payment required), 403, or 500 for the others.
     */
    private static void checkStatus(Element body, String command) throws SyncException {
        // getElementsByTagName also finds Status elements nested at any depth, and every Status of
        // the given command is checked, not only the first.
        NodeList nodes = body.getElementsByTagName("Status");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element status = (Element) nodes.item(i);
            if (command.equals(text(status, "Cmd"))) {
                int code = Integer.parseInt(text(status, "Data"));
                if (code == 401 || code == 407) {
                    throw new SyncException(401, "The server refused the credentials");
                } else if (code == 402 || code == 403) {
                    throw new SyncException(code, "The server refused the " + command + ": " + code);
                } else if (code >= 300 && code != 508) {
                    throw new SyncException(500, "The server refused the " + command + ": " + code);
                }
            }
        }
    }

    private static String target(String uri) {
        return "<Target><LocURI>" + escape(uri) + "</LocURI></Target>";
    }

    private static String source(String uri) {
        return "<Source><LocURI>" + escape(uri) + "</LocURI></Source>";
    }

    /**
     * A null parent gives null, so chained lookups such as child(child(x, "Item"), "Source")
     * return null when an element is missing.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent != null ? parent.getFirstChild() : null; n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns the whole text content of the first matching child, or null when there is none.
     */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e != null ? e.getTextContent() : null;
    }

    /**
     * & is replaced first, so the entities added after it are not escaped again; a carriage return
     * is written as a character reference so that the parser's line-end handling keeps it.
     */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    /**
     * Reads until end of stream in 8 KB chunks, then closes the stream.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
