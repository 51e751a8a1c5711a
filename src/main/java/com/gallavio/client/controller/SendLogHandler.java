/*
 * Builds a plain-text diagnostic report and uploads it by HTTP POST to a client-log address
 * derived from the sync URL, working on a background thread. sendLog starts a SendLogThread, whose
 * run tells the optional observer that sending has started and then calls sendLogInternal. That
 * method gets the body stream and its byte length from getLogInfo, builds the URL and a Basic
 * Authorization header, posts the stream and maps the response code to one of three status
 * constants. Any exception thrown along the way is reported to the observer as SEND_LOG_STATUS_KO,
 * so a completion call still arrives when sending fails. The configuration, localization,
 * customization and media helpers are read from the controller once, in the constructor, and are
 * shared by every thread started here.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.LogContent;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Sends the application log to the server
 */
public class SendLogHandler {

    /**
     * Status values passed to SendLogObserver.sendLogCompleted. KO covers both failed requests and
     * exceptions, and NOT_SUPPORTED is used for 404 and 501 responses.
     */
    public static final int SEND_LOG_STATUS_KO               = -1;
    public static final int SEND_LOG_STATUS_NOT_SUPPORTED    = -2;
    public static final int SEND_LOG_STATUS_OK               = 0;

    /**
     * Both callbacks run on the sending thread, not on the thread that called sendLog, so an
     * implementation must deal with any thread requirements of its own.
     */
    public interface SendLogObserver {
        public void sendLogStarted();
        public void sendLogCompleted(int status);
    }

    private static final String TAG_LOG = SendLogHandler.class.getSimpleName();

    private Localization localization;
    private Configuration configuration;
    private Customization customization;

    private ConnectionManager connectionManager;
    private MediaUtils mediaUtils;

    /**
     * Only object references are stored here. Configuration getters are called at send time, so
     * each report reflects the values current when it is built.
     */
    public SendLogHandler(Controller controller) {
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        // The connection manager comes from its process-wide singleton rather than from the
        // controller.
        this.connectionManager = ConnectionManager.getInstance();
        this.mediaUtils = controller.getMediaUtils();
    }

    /**
     * Send the log. The method return immediately. Start and completed status
     * is reported to the observer
     */
    public void sendLog(SendLogObserver observer) {
        // A new thread is created on every call and nothing here serialises them, so overlapping
        // calls send independent reports concurrently.
        Thread t = new SendLogThread(observer);
        t.start();
    }

    private class SendLogThread extends Thread {

        private SendLogObserver observer;

        public SendLogThread(SendLogObserver observer) {
            this.observer = observer;
        }

        /**
         * Catching Throwable rather than only Exception means Errors also end in a KO completion
         * instead of ending the thread without notifying the observer.
         */
        public void run() {
            try {
                sendLogStarted();
                int status = sendLogInternal();
                sendLogCompleted(status);
            } catch (Throwable t) {
                sendLogCompleted(SEND_LOG_STATUS_KO);
            }
        }

        /**
         * Log that we started to send log files
         */
        private void sendLogStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log started");
            }
            // A null observer is allowed, and then only the log line is written.
            if (observer != null) {
                observer.sendLogStarted();
            }
        }

        /**
         * Log that we completed sending log files
         */
        private void sendLogCompleted(int status) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log completed with status: " + status);
            }
            if (observer != null) {
                observer.sendLogCompleted(status);
            }
        }

        /**
         * Send the log and return a status:
         *   - SEND_LOG_STATUS_OK if the log has been sent succesfully
         *   - SEND_LOG_STATUS_KO if a problem occurred while sending
         *   - SEND_LOG_STATUS_NOT_SUPPORTED in the cases the server does not
         *     support log sending
         */
        private int sendLogInternal() throws Exception {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sending log");
            }
            // The body is assembled before any network work, so a failure opening the log file
            // aborts the send before a connection is opened. The stream does not need closing in
            // that case because it was never created.
            LogInfo logInfo = getLogInfo();

            HttpConnectionAdapter conn;
            try {
                String url = composeUrl();
                String deviceId = configuration.getDeviceId();
                String contentTypeHeader = "text/plain";
                // This is the exact byte count computed by getLogInfo, and the same value is
                // reused for the file-size header below.
                String contentLengthHeader = String.valueOf(logInfo.contentLength);
                String authorizationHeader = composeAuthHeader();

                // Now open the connection, set headers and send data
                conn = connectionManager.openHttpConnection(url);
                conn.setRequestMethod("POST");
                conn.setRequestHeader("Content-Type", contentTypeHeader);
                conn.setRequestHeader("Content-Length", contentLengthHeader);
                conn.setRequestHeader("Authorization", authorizationHeader);
                conn.setRequestHeader("Accept", "*/*");
                conn.setRequestHeader("x-gallavio-file-size", contentLengthHeader);
                conn.setRequestHeader("x-gallavio-syncdeviceid", deviceId);

                // Streams exactly contentLength bytes from the body stream as the request body.
                conn.execute(logInfo.inputStream, logInfo.contentLength);
            } finally {
                // The finally block closes the body stream, and with it any open log file, whether
                // or not the request succeeded. An exception from opening or executing the
                // connection still propagates to run, which reports KO.
                logInfo.inputStream.close();
            }

            int responseCode = conn.getResponseCode();

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: "
                          + responseCode);
            }
            // Only 200 counts as success. 404 and 501 map to NOT_SUPPORTED, and any other code,
            // for example 500, yields KO.
            return
                    responseCode == 200 ? SEND_LOG_STATUS_OK:
                    responseCode == 404 || responseCode == 501 ? SEND_LOG_STATUS_NOT_SUPPORTED:
                            SEND_LOG_STATUS_KO;
        }

        /**
         * Keeps only the part of the sync URL returned by StringUtil.extractAddressFromUrl and
         * appends a fixed path, so the endpoint follows whatever sync server is configured.
         */
        private String composeUrl() {
            String syncUrl = configuration.getSyncUrl();
            StringBuffer url = new StringBuffer();
            url.append(StringUtil.extractAddressFromUrl(syncUrl));
            url.append("/client-log");
            return url.toString();
        }

        /**
         * The user name always comes from the profile model, while a password is taken only when
         * the provider holds basic credentials.
         */
        private String composeAuthHeader() {
            StringBuffer authHeader = new StringBuffer();
            String username = configuration.getProfileModel().getUserid();
            String password = null;

            CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();

            if (credentialsProvider.isBasicCredentials()) {
                BasicCredentials creds = credentialsProvider.getBasicCredentials();
                password = creds.getPassword();
            } else if (credentialsProvider.isOAuth2Credentials()) {

                // Nothing to be done for OAuth2 credentials
            } else {
                Log.error(TAG_LOG, "Unknown credentials type: " + credentialsProvider.getCredType());
            }
            StringBuffer credentials = new StringBuffer();
            credentials.append(username).append(":").append(password);
            // getBytes() without an argument uses the platform default charset, so the exact bytes
            // that get Base64-encoded depend on the device default.
            String encodedCredentials = new String(Base64.encode(credentials.toString().getBytes()));
            authHeader.append("Basic ").append(encodedCredentials);
            return authHeader.toString();
        }
        /**
         * Returns the body stream together with its exact byte length. A header block of device,
         * account and storage details is built as text first, and the current log is then either
         * appended to it or chained after it as a file stream.
         */
        private LogInfo getLogInfo() throws IOException {
            DeviceInfo devInfo = configuration.getDeviceInfo();
            StringBuffer logContent = new StringBuffer();
            logContent.append(localization.getLanguage("app_name")).append(" Log");
            logContent.append("\n\nDevice model: ").append(devInfo.getDeviceModel());
            logContent.append("\nDevice manufacturer: ").append(devInfo.getManufacturer());
            logContent.append("\nOS version: ").append(devInfo.getOSVersion());
            logContent.append("\nCarrier: ").append(devInfo.getCarrier());
            logContent.append("\nTimezone: ").append(devInfo.getTimezone());
            logContent.append("\nApp version: ").append(customization.getVersion());
            logContent.append("\nUsername: ").append(configuration.getUsername());
            logContent.append("\nServer url: ").append(configuration.getSyncUrl());

            // A fresh platform-specific file system helper is created on each call.
            FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
            logContent.append("\n\nSD Card available: ").append(fileSystemInfo.isSDCardAvailable());
            if (fileSystemInfo.getSDCardRoot() != null) {
                logContent.append("\nSD Card path: ").append(fileSystemInfo.getSDCardRoot());
            }

            Vector<String> storages = mediaUtils.getAllStorageCardsAvailable();
            logContent.append("\n\nAvailable storages:");
            // A null list is treated like an empty one: the heading is still written, with no
            // entries under it.
            if (storages != null) {
                for (String storage: storages) {
                    logContent.append("\n - ").append(storage);
                }
            }

            Vector<String> dcimBuckets = mediaUtils.getDCIMBuckets();
            logContent.append("\n\nDCIM Buckets");
            if (dcimBuckets != null) {
                for (String bucket: dcimBuckets) {
                    logContent.append("\n - ").append(bucket);
                }
            }


            Vector<String> dcimDirectories = mediaUtils.getDCIMDirectoriesPath();
            logContent.append("\n\nDCIM directories");
            if (dcimDirectories != null) {
                for (String dir: dcimDirectories) {
                    logContent.append("\n - ").append(dir);
                }
            }

            logContent.append("\n\nMount points:");
            Vector<String> mounts = fileSystemInfo.getMounts();
            if (mounts != null) {
                for (String point: mounts) {
                    logContent.append("\n - ").append(point);
                }
            }

            String engagementId = localization.getLanguage("engagement_id");
            String engagementGCMsender = localization.getLanguage("engagement_gcm_sender");

            // Write engagement parameters in the log content if the analytics SDK is configured
            if (configuration.getAnalyticsSDKMD5() != null) {
                logContent.append("\n\nEngagement:");
                // An id equal to "0", or one of seven characters or fewer, gets the not-configured
                // note. Otherwise only the characters from the eighth onward are shown; for
                // example, a ten-character id shows its last three. The GCM sender value is
                // printed only in that case and follows the same length rule.
                if ((engagementId != null) ) {
                    if (!engagementId.equals("0") && (engagementId.length() > 7)) {
                        logContent.append("\n - EngagementId substring: " + engagementId.substring(7));
                        if (engagementGCMsender != null && engagementGCMsender.length() > 7) {
                            logContent.append("\n - EngagementGCMsender substring: " + engagementGCMsender.substring(7));
                        }
                    } else {
                        logContent.append("\n - Engagement values probably not configured\n");
                    }
                }
                // The configured checksum is compared with two fixed values to label the analytics
                // back end. Any other value adds nothing to the section.
                if (configuration.getAnalyticsSDKMD5().equals("3C73BEB7F3FE44AFE75DEBE690B3486C")) {
                    logContent.append(" - Analytics SDK points to Amazon Web Service: https://app.capptain.com");
                } else if (configuration.getAnalyticsSDKMD5().equals("17559DA83BE04313D5C7F49EAE836D83")) {
                    logContent.append(" - Analytics SDK points to Azure Microsoft Environment: https://frontend.eu01.capptain.com");
                }
            }

            String lastCrashReport = configuration.getLastCrashReport();
            // A missing crash report is written as "none" rather than "null".
            logContent.append("\n\nLast crash report: ").append(lastCrashReport != null ? lastCrashReport : "none");

            logContent.append("\n\n");

            // The current log is either a reference to a file or the log text itself, and
            // getContentType tells the two cases apart.
            LogContent lc = Log.getCurrentLogContent();

            LogInfo info;
            if (lc.getContentType() == LogContent.FILE_CONTENT) {
                // In this case we need to use a SequenceInputStream in order to
                // send the content of the file without loading it entirely in memory.
                File logFile = new File(lc.getContent());
                InputStream logFileInputStream = new FileInputStream(logFile);
                byte[] introByteArray = logContent.toString().getBytes();
                InputStream introInputStream = new ByteArrayInputStream(introByteArray);
                // The length has to be the byte count of the encoded intro, not its character
                // count, because getBytes can produce more bytes than characters. The file's
                // length is read from the file system at this point.
                long contentLength = introByteArray.length + logFile.length();

                // SequenceInputStream reads the whole intro first and then the file. Closing it
                // closes any streams not yet exhausted, so the single close in sendLogInternal
                // also releases the file.
                info = new LogInfo(new SequenceInputStream(introInputStream,logFileInputStream), contentLength);
            } else {
                // In this case we can use the plain strings
                String log = lc.getContent();
                logContent.append(log);
                // In this case the content length is simply the byte count of the whole encoded
                // report, log included.
                byte[] logByteArray = logContent.toString().getBytes();
                long contentLength = logByteArray.length;
                info = new LogInfo(new ByteArrayInputStream(logByteArray), contentLength);
            }
            return info;
        }
    }

    /**
     * Pairs the request body with its byte count so that the Content-Length header and execute use
     * the same value. The stream is closed by sendLogInternal, not here.
     */
    private class LogInfo {
        public InputStream inputStream;
        public long contentLength;

        public LogInfo(InputStream inputStream, long contentLength) {
            this.inputStream = inputStream;
            this.contentLength = contentLength;
        }
    }
}
