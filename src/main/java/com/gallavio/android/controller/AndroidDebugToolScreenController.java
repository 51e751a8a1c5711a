/*
 * Builds the list of debug actions for the debug tool screen and runs whichever one the user
 * picks. The constructor caches the display manager, configuration and plugin manager from the
 * given controller. initScreen must run before any option appears, because it hands the screen the
 * list built by computeOptions. Each option is an inner DebugToolOption subclass whose toString
 * returns its label, so a list can show it directly. optionSelected calls the option's run on the
 * caller's thread. Most options dump a table or status to the log, flip a global setting, or show
 * a message or dialog.
 */
package com.gallavio.android.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallavio.android.AndroidLogAppender;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableUtils;
import com.gallavio.util.Appender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;
import com.gallavio.util.bus.Bus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.microsoft.azure.engagement.EngagementAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This Android specific controller show the available debug options and
 * execute the operation selected by the user.
 */
public class AndroidDebugToolScreenController {

    /**
     * Default log tag for options that don't declare their own; several inner classes shadow it
     * with a private static constant of the same name.
     */
    protected final String TAG_LOG = AndroidDebugToolScreenController.class.getSimpleName();

    private final AndroidDebugToolScreen debugToolScreen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Configuration configuration;
    /**
     * Source of the registered plugins: computeOptions walks its sources, and the family options
     * read its family plugin when they are constructed.
     */
    private final RefreshablePluginManager refreshablePluginManager;

    public AndroidDebugToolScreenController(AndroidDebugToolScreen screen,
                                            Controller controller) {

        this.debugToolScreen = screen;
        this.controller = controller;
        // Cached once here, so every option reuses the display manager, configuration and plugin
        // manager the controller returned at construction time.
        this.displayManager = controller.getDisplayManager();
        configuration = controller.getConfiguration();
        refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    /**
     * Builds a new list on each call, in display order: 12 fixed options, then two entries per
     * media source (metadata and excluded metadata), then 13 more fixed options. For example, with
     * three registered sources of which two are media, the list holds 12 + 4 + 13 = 29 options.
     */
    private Vector<DebugToolOption> computeOptions() {
        Vector<DebugToolOption> ret = new Vector<DebugToolOption>();
        ret.add(new ToogleLogcatOption());
        ret.add(new ToggleNetworkLogging());
        ret.add(new LogExtSdCardFiles());
        ret.add(new OpenWebViewOption());
        ret.add(new LogLastCrashReportOption());
        ret.add(new LogStoragesOption());
        ret.add(new LogMonitoredDirectoriesOption());
        ret.add(new LogMonitoredUrisOption());
        ret.add(new LogTaskExecutorStatusOption());
        ret.add(new LogBusStatusOption());
        ret.add(new ToggleBusVerboseModeOption());
        ret.add(new CheckUnprotectedItems());
        // Sources whose isMedia is false are skipped and get no per-source options.
        Enumeration<SourcePlugin> sources = refreshablePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if(source.isMedia()){
                ret.add(new LogSourceMetadataOption(source));
                ret.add(new LogExcludedMetadataOption(source));
            }
        }
        ret.add(new LogFoldersMetadataOption());
	    ret.add(new LogDeviceMetadataOption());
        ret.add(new LogFamilyMetadataOption());
        // This option and the next read getFamilyPlugin in a field initializer, so they keep
        // whichever family plugin is registered when the list is built.
        ret.add(new LogFamilyMembersOption());
        ret.add(new LogFamilyInvitesOption());
        ret.add(new PackageInfos());
        ret.add(new AnalyticsInfos());
        ret.add(new EngagementDeviceIdGetter());
        ret.add(new ShowDeviceId());
        ret.add(new LogLabels());
        ret.add(new LogLabelsMembership());
        ret.add(new TriggerOauthTokenRefresh());
        ret.add(new ShowAdvertisingClientId());
        return ret;
    }

    /**
     * Initialize the screen controller setting the option list.
     */
    public void initScreen() {
        // Sets the title and up navigation on the activity's support action bar. The options list
        // is then rebuilt from scratch by computeOptions.
        debugToolScreen.getSupportActionBar().setTitle("Debug Tool");
        debugToolScreen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        debugToolScreen.setOptions(computeOptions());
    }

    /**
     * This methods is called from the debug tool view every time an option is
     * selected from the list. The controller needs to run the option.
     *
     * @param option the selected option
     */
    public void optionSelected(DebugToolOption option) {

        // Runs on the caller's thread. Options that read tables or files synchronously therefore
        // do that work on this same thread.
        option.run();
    }

    /**
     * Fetches the advertising id off the main thread and shows it in a dialog, copying it to the
     * clipboard when it is present.
     */
    class ShowAdvertisingClientId extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Show Google Advertising Client Id";
        }

        @Override
        public void run() {
            // getAdvertisingIdInfo blocks and can throw, so it runs inside the emitter, where a
            // thrown exception becomes onError and reaches the error dialog handler. A null id is
            // emitted as an empty string because RxJava 2 does not accept null values.
            Observable<String> fetchAdvertising = Observable.create((ObservableEmitter<String> e) -> {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(debugToolScreen.getApplicationContext());
                String adId = info.getId();
                e.onNext(adId == null ? "" : adId);
            });

            // subscribeOn moves the blocking lookup to the io scheduler, and observeOn brings the
            // result back to the main thread, where the dialog and clipboard are used. Both the
            // empty-id branch and the error handler show the same failure dialog.
            fetchAdvertising
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adId -> {
                    // An empty string here covers the null id mapped inside the emitter, so a
                    // missing id shows the failure dialog instead of a blank id.
                    if (adId == null || adId.isEmpty()) {
                        PlatformFactory.getDialogManager().showAlertDialog(
                            debugToolScreen,
                            "Sad news", "Unable to get advertising info", "oh \ud83d\ude1e"
                        );
                    } else {
                        PlatformFactory.getDialogManager().showAlertDialog(
                                debugToolScreen,
                                "Here's your id", adId + " (copied to clipboard)", "Got it"
                        );
                    // Only reached in the non-empty branch, so the clipboard is written only when
                    // there is a real id to copy.
                    ClipboardManager clipboard = (ClipboardManager) debugToolScreen.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("googleAdvertisingId", adId);
                    clipboard.setPrimaryClip(clip);
                    }
                }, throwable -> PlatformFactory.getDialogManager().showAlertDialog(
                        debugToolScreen,
                        "Sad news", "Unable to get advertising info", "oh \ud83d\ude1e"
                ));
        }
    }

    private class TriggerOauthTokenRefresh extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Trigger Oauth token refresh";
        }

        @Override
        public void run() {
            // Only stores an expiry of "0" in the configuration obtained through the Controller
            // singleton, not through the cached field. No refresh call is made here.
            Controller.getInstance().getConfiguration().setOauth2ExpiresIn("0");
        }
    }

    private class LogLabelsMembership extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Log labels membership metadata";
        }

        @Override
        public void run() {
            // Creates a new Labels instance on each run and logs its membership table as one
            // string.
            Log.info(TAG_LOG, TableUtils.getContentAsString(
                new Labels()
                    .getLabelsMemberShipTable()
            ));
        }
    }

    private class LogLabels extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Log labels metadata";
        }

        @Override
        public void run() {
            // Same as the membership dump, but for the main labels table.
            Log.info(TAG_LOG, TableUtils.getContentAsString(new Labels().getTable()));
        }
    }

    private class ShowDeviceId extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Get device id";
        }

        @Override
        public void run() {
            // Read through the Controller singleton. The id is logged under this class's canonical
            // name and also shown through the single-argument showMessage.
            String deviceid = Controller.getInstance().getConfiguration().getDeviceId();
            Log.info(ShowDeviceId.class.getCanonicalName(), "device id is " + deviceid);
            displayManager.showMessage(deviceid);
        }
    }

    private class ToggleNetworkLogging extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Toggle network logging";
        }

        @Override
        public void run() {
            // The boolean returned by toggleNetworkLogging is treated as the new state, and it
            // picks which message is shown.
            if (OkHttpConnectionAdapter.toggleNetworkLogging()) {
                displayManager.showMessage(debugToolScreen,
                        "Network logging is now enabled");
            } else {
                displayManager.showMessage(debugToolScreen,
                        "Network logging is now disabled");
            }
        }
    }

    private class EngagementDeviceIdGetter extends DebugToolOption {

        /**
         * Shadows the outer tag so these log lines carry this class's name.
         */
        private static final String TAG_LOG = "EngagementDeviceIdGetter";

        @Override
        public String getLabel() {
            return "Get Azure device id";
        }

        @Override
        public void run() {
            // The id arrives asynchronously through the callback, so the logging, the dialog and
            // the clipboard copy under the label azureid all happen inside onResult.
            EngagementAgent.getInstance(debugToolScreen).getDeviceId(
                    new EngagementAgent.Callback<String>() {
                        @Override
                        public void onResult(String deviceId) {
                            Log.info(TAG_LOG, "Azure device id: " + deviceId);
                            PlatformFactory.getDialogManager().showAlertDialog(
                                    debugToolScreen,
                                    "Here's your id", deviceId + " (copied to clipboard)", "Got it"
                            );
                            ClipboardManager clipboard = (ClipboardManager) debugToolScreen.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("azureid", deviceId);
                            clipboard.setPrimaryClip(clip);
                        }
                    }
            );
        }
    }

    private class AnalyticsInfos extends DebugToolOption {
        private static final String TAG_LOG = "AnalyticsInfos";
        @Override
        public String getLabel() {
            return "Retrieve analytics Information";
        }

        @Override
        public void run() {
            try {
            // Nothing is shown unless an analytics SDK digest is configured.
            if (debugToolScreen != null && configuration.getAnalyticsSDKMD5() != null) {
                // Both values are looked up by key in the localization strings, not in the
                // configuration.
                String engagementId = controller.getLocalization().getLanguage("engagement_id");
                String engagementGCMsender = controller.getLocalization().getLanguage("engagement_gcm_sender");
                if (engagementId != null) {
                    // A value of "0", or one of 7 characters or fewer, counts as not configured.
                    // Otherwise only the text after the first 7 characters is shown; for example,
                    // a 10-character id shows its last 3 characters.
                    if (engagementId.equals("0") || engagementId.length() <= 7) {
                        displayManager.showMessage(debugToolScreen, "Values not configured");
                    } else {
                        // The sender gets the same cut, or an empty string when it has 7
                        // characters or fewer.
                        displayManager.showMessage(debugToolScreen,
                                "engagementId substring: " + engagementId.substring(7) + "\n"
                                        + "engagementGCMsender substring: "
                                        + (engagementGCMsender.length() > 7 ? engagementGCMsender.substring(7) : ""));
                    }
                }

                // The configured digest is compared against two fixed values to report which
                // analytics environment the SDK points to. Any other value adds no second message.
                if ("3C73BEB7F3FE44AFE75DEBE690B3486C".equals(configuration.getAnalyticsSDKMD5())) {
                    displayManager.showMessage(debugToolScreen,
                            "analytics SDK points to Amazon Web Service: https://app.capptain.com ");
                } else if ("17559DA83BE04313D5C7F49EAE836D83".equals(configuration.getAnalyticsSDKMD5())) {
                    displayManager.showMessage(debugToolScreen,
                            "analytics SDK points to Azure Microsoft Environment: https://frontend.eu01.capptain.com");
                }
                }
            } catch (NullPointerException e) {
                // A NullPointerException from any lookup above, for example a null localization
                // value, ends the option with only this log line and no message.
                Log.info(TAG_LOG, "Catched nullPointer: " +  e.getMessage());
            }

        }
    }

    private class PackageInfos extends DebugToolOption {
        @Override
        public String getLabel() {
            return "Retrieve Package Information";
        }

        @Override
        public void run() {
            Context context = debugToolScreen.getApplicationContext();
            PackageManager manager = context.getPackageManager();

            String packageName = context.getPackageName();
            try {
                // Flag 0 requests basic package info, which is enough for versionCode and
                // versionName.
                PackageInfo pinfo = manager.getPackageInfo(packageName, 0);
                 int versionNumber = pinfo.versionCode;
                 String versionName = pinfo.versionName;

                 // The version and package name come from the installed package. The application
                 // id and flavor lines are fixed text, whatever build is installed.
                 displayManager.showMessage(debugToolScreen,
                "App version: " + versionName + "\n"
                 + "Version Code: " + versionNumber + "\n"
                 + "Package name: " + packageName + "\n"
                 + "Application id: com.gallavio.androidsync\n"
                 + "Flavor: prodOnemediahub");

            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not found, the stack trace is printed and no message is shown.
                e.printStackTrace();
            }


        }
    }

    /**
     * Base of every option: getLabel supplies the list text, and toString returns it so that any
     * adapter calling toString shows the label. As a non-static inner class, each option can reach
     * the enclosing controller's fields.
     */
    public abstract class DebugToolOption {
        @Override
        public String toString() {
            return getLabel();
        }
        public abstract String getLabel();
        public abstract void run();
    }

    public class LogExcludedMetadataOption extends DebugToolOption {

        private static final String TAG_LOG = "LogExcludedMetadataOption";
        private final SourcePlugin sourcePlugin;

        public LogExcludedMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public String getLabel() {
            return "Log excluded metadata for " + this.sourcePlugin.getTag();
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current excluded metadata for source " + sourcePlugin.getTag() + ":");
            // The excluded-metadata table comes from the plugin itself. It is logged after a
            // heading that names the source tag.
            Table table = this.sourcePlugin.getExcludedMetadataTable();
            Log.info(TAG_LOG, TableUtils.getContentAsString(table));
        }
    }

    private class CheckUnprotectedItems extends DebugToolOption {
        private static final String TAG_LOG = "CheckUnprotectedItems";

        @Override
        public String getLabel() {
            return "Trigger media scan for unprotected items logs";
        }

        @Override
        public void run() {
            try {
                // A new notifier is built on each run, and triggerMediaScan is called with false.
                // Any exception is caught and logged, so the screen keeps running.
                UnprotectedItemsNotifier unprotectedItemsNotifier =
                        new UnprotectedItemsNotifier(controller);
                unprotectedItemsNotifier.triggerMediaScan(false);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }

    private class LogFamilyMetadataOption extends DebugToolOption {
        private static final String TAG_LOG = "LogFamilyMetadataOption";
        @Override
        public String getLabel() {
            return "Log family metadata " ;
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current family metadata ");
            // Unlike the other dumps, this option opens the table itself. It logs a header of
            // column names, then one line per row.
            Table metadata = refreshablePluginManager.getFamilyPlugin().getMetadataTable();
            if(metadata == null) {
                Log.info(TAG_LOG, "No metadata for family");
                return;
            }
            try {
                metadata.open();
                StringBuilder sb = new StringBuilder();
                // Column names are joined with ", " and no trailing separator. With arity 3 and
                // columns a, b, c, the header reads "a, b, c".
                for(int i = 0; i < metadata.getArity(); i++) {
                    sb.append(metadata.getColName(i));
                    if(i < metadata.getArity() - 1) {
                        sb.append(", ");
                    }
                }
                Log.info(TAG_LOG, sb.toString());

                // Query all the stored metadata
                QueryResult result = metadata.query();
                // Each row is logged through its toString, one log line per row.
                while(result.hasMoreElements()) {
                    Log.info(TAG_LOG, result.nextElement().toString());
                }
                result.close();
            } catch (Throwable t) {
                // Any Throwable from opening or querying is logged with its message. The finally
                // block still closes the table.
                Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
            } finally {
                try {
                    if(metadata != null) {
                        // Close failures are ignored so they don't replace the outcome of the
                        // dump.
                        metadata.close();
                    }
                } catch (IOException e) {
                    // Not worth logging this
                }
            }
        }
    }

    private class OpenWebViewOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Load sample web view";
        }

        @Override
        public void run() {
            Map params = new HashMap();
            params.put("PARAM_IGNORE_SSL", true);
            params.put("PARAM_URL", "http://google.com");
            params.put("PARAM_TITLE", "My custom title");
            params.put("PARAM_CALLBACK", "navclose");
            // Opens the web view screen with a raw parameter map: SSL checks ignored, a fixed URL
            // and title, and the callback name navclose.
            displayManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    private class LogExtSdCardFiles extends DebugToolOption {
        private static final String TAG_LOG =  "LogExtSdCardFiles";
        @Override
        public String getLabel() {
            return "Log sd card files";
        }

        @Override
        public void run() {
            try {
                // Fixed path. listFiles returns null when the path is not a readable directory;
                // the loop then throws, and the exception is logged by the catch below.
                File extSdCard = new File("/storage/extSdCard");
                Log.info(TAG_LOG, "External sd card files:");
                for (File file : extSdCard.listFiles()) {
                    // For each entry, logs its name and whether this process can write and read
                    // it.
                    Log.info(TAG_LOG, "name=" + file.getName() + ", w=" + file.canWrite() + ", r=" + file.canRead());
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }

    private class LogDeviceMetadataOption extends DebugToolOption {
        private static final String TAG_LOG = "LogFoldersMetadataOption";

        public LogDeviceMetadataOption(){
        }

        @Override
        public String getLabel() {
            return "Log devices";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current devices:");
            // Logs every device returned by the controller's devices holder, one line per device,
            // using toString.
            List<Device> devices = controller.getDevices().getDevices();

            for (Device device : devices){
                Log.info(TAG_LOG, device.toString());
            }
        }
    }

    private class LogFamilyInvitesOption extends DebugToolOption {
        private static final String TAG_LOG = "LogFamilyMembersOption";
        /**
         * Captured when computeOptions builds the option, not when it runs.
         */
        private FamilyPlugin familyPlugin = refreshablePluginManager.getFamilyPlugin();

        public LogFamilyInvitesOption(){
        }

        @Override
        public String getLabel() {
            return "Log family invites";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Family invites:");
            // The invites table is converted to a single string by TableUtils before logging.
            Table invitesTable = familyPlugin.getFamilyInvites().getTable();
            String invitesContent = TableUtils.getContentAsString(invitesTable);
            Log.info(TAG_LOG, invitesContent);
        }
    }

    private class LogFamilyMembersOption extends DebugToolOption {
        private static final String TAG_LOG = "LogFamilyMembersOption";
        /**
         * Captured when computeOptions builds the option, not when it runs.
         */
        private FamilyPlugin familyPlugin = refreshablePluginManager.getFamilyPlugin();

        public LogFamilyMembersOption(){
        }

        @Override
        public String getLabel() {
            return "Log family members";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Family members:");
            Log.info(TAG_LOG, TableUtils.getContentAsString(familyPlugin.getFamilyMembers().getTable()));
        }
    }

    private class LogFoldersMetadataOption extends DebugToolOption {
        private static final String TAG_LOG = "LogFoldersMetadataOption";

        public LogFoldersMetadataOption(){
        }

        @Override
        public String getLabel() {
            return "Log metadata for folders";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current metadata for folders:");
            // A null folders table logs a notice and stops instead of dumping.
            Table folderMetadata = refreshablePluginManager.getFoldersSource().getFoldersTable();
            if(folderMetadata == null) {
                Log.info(TAG_LOG, "No metadata for this folder");
                return;
            }

            Log.info(TAG_LOG, TableUtils.getContentAsString(folderMetadata));
        }
    }

    private class LogSourceMetadataOption extends DebugToolOption {
        private static final String TAG_LOG = "LogSourceMetadataOption";
        private final SourcePlugin sourcePlugin;

        public LogSourceMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public String getLabel() {
            return "Log metadata for source " + this.sourcePlugin.getTag();
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current metadata for source " + sourcePlugin.getTag() + ":");
            // A source with no metadata table logs a notice and returns early.
            Table metadata = this.sourcePlugin.getMetadataTable();
            if(metadata == null) {
                Log.info(TAG_LOG, "No metadata for this source");
                return;
            }

            Log.info(TAG_LOG, TableUtils.getContentAsString(metadata));
        }
    }

    private class LogMonitoredUrisOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored uris";
        }

        @Override
        public void run() {
            // A new handler is built from the activity on every run, and logMonitoredUris does the
            // logging.
            AutoSyncServiceHandler autoSyncServiceHandler = 
            		new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredUris();
        }
    }

    private class LogStoragesOption extends DebugToolOption {
        private static final String TAG_LOG = "LogStoragesOption";

        @Override
        public String getLabel() {
            return "Log storages path";
        }

        @Override
        public void run() {
            // When the list is null, the heading is still logged but no entries follow.
            Vector<String> storages = controller.getMediaUtils().getAllStorageCardsAvailable();
            Log.info(TAG_LOG, "Available storages:");
            if(storages != null) {
                for(String storage : storages) {
                    Log.info(TAG_LOG, storage);
                }
            }
        }
    }

    private class LogMonitoredDirectoriesOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored directories";
        }

        @Override
        public void run() {
            // A new handler is built from the activity on every run, and logMonitoredDirectories
            // does the logging.
            AutoSyncServiceHandler autoSyncServiceHandler =
            		new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredDirectories();
        }
    }

    private class ToggleBusVerboseModeOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Toggle bus verbose mode";
        }

        @Override
        public void run() {
            // The boolean returned by toggleVerboseMode is treated as the new state, and it picks
            // which message is shown.
            if(Bus.getInstance().toggleVerboseMode()) {
                displayManager.showMessage(debugToolScreen,
                        "Vorbose mode is now enabled");
            } else {
                displayManager.showMessage(debugToolScreen,
                        "Vorbose mode is now disabled");
            }
        }
    }

    private class LogBusStatusOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log bus status";
        }

        @Override
        public void run() {
            // Delegates entirely to the bus singleton, which writes its own status to the log.
            Bus.getInstance().logBusStatus();
        }
    }

    private class LogTaskExecutorStatusOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log task executor status";
        }

        @Override
        public void run() {
            // Delegates to the controller's network task executor, which logs its own task status.
            controller.getNetworkTaskExecutor().logTasksStatus();
        }
    }

    private class LogLastCrashReportOption extends DebugToolOption {
        private static final String TAG_LOG = "LogLastCrashReportOption";

        @Override
        public String getLabel() {
            return "Log last crash stacktrace";
        }

        @Override
        public void run() {
            // getLastCrashReport is read twice; when it returns null, the log shows "none".
            Log.info(TAG_LOG, "Last crash stacktrace: " +
                    (configuration.getLastCrashReport() != null ? configuration.getLastCrashReport() : "none"));
        }
    }

    /**
     * Adds or removes a logcat appender on the global Log, choosing among three cases based on
     * what is installed now. A message is shown in the first two cases only.
     */
    private class ToogleLogcatOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Toggle logcat";
        }

        @Override
        public void run() {
            Appender currentAppender = Log.getAppender();
            String message = null;
            // Case 1: a MultipleAppender is installed. The first AndroidLogAppender found inside
            // it is removed; if there is none, a new one is added. Repeated runs alternate between
            // the two outcomes.
            if(currentAppender instanceof MultipleAppender) {
                MultipleAppender ma = (MultipleAppender)currentAppender;
                AndroidLogAppender logcatAppender = null;
                for(Appender appender : ma.getAppenders()) {
                    if(isLogcatAppender(appender)) {
                        logcatAppender = (AndroidLogAppender)appender;
                        break;
                    }
                }
                // Logcat is not enabled, so just enable it
                if(logcatAppender == null) {
                    ma.addAppender(createLogcatAppender());
                    message = "Logcat enabled";
                // Logcat is already added remove it
                } else {
                    ma.removeAppender(logcatAppender);
                    message = "Logcat disabled";
                }
            } else if(isLogcatAppender(currentAppender)) {
                message = "Logcat is enabled by default";
            } else {
                // Case 3: any other single appender is wrapped in a new MultipleAppender together
                // with a new logcat appender, and Log is reinitialised with it. The message stays
                // null, so nothing is shown.
                MultipleAppender ma = new MultipleAppender();
                ma.addAppender(createLogcatAppender());
                ma.addAppender(currentAppender);
                // Passing the current log level keeps the level unchanged while only the appender
                // is swapped.
                Log.initLog(ma, Log.getLogLevel());
            }
            if(message != null) {
                displayManager.showMessage(debugToolScreen, message);
            }
        }

        private Appender createLogcatAppender() {
            // Every logcat appender created here uses the same fixed tag.
            return new AndroidLogAppender("GallavioSync");
        }

        private boolean isLogcatAppender(Appender appender) {
            // The check is by type, so any AndroidLogAppender counts, including one this option
            // did not create.
            return appender instanceof AndroidLogAppender;
        }
    }
}
