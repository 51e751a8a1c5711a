package com.gallavio.client.controller.picoftheday;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskType;
import com.gallavio.dal.IPicOfTheDayRepository;
import com.gallavio.dal.PicOfTheDayRepository;
import com.gallavio.functional.Consumer;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import io.reactivex.Maybe;

/**
 * Pic of the day manager
 */
public class PicOfTheDayManager {

    private static final String TAG_LOG = PicOfTheDayManager.class.getSimpleName();

    private final IPicOfTheDayRepository picOfTheDayRepository;
    private final NetworkTaskExecutor networkTaskExecutor;
    private final SourcePlugin galleryPlugin;

    public static PicOfTheDayManager getNewInstance() {
        Controller controller = Controller.getInstance();
        SourcePlugin galleryPlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        return new PicOfTheDayManager(
                PicOfTheDayRepository.getNewInstance(),
                controller.getNetworkTaskExecutor(),
                galleryPlugin);
    }

    /**
     * Package-private so dependencies can be passed in directly; getNewInstance() takes them from
     * the Controller.
     */
    PicOfTheDayManager(IPicOfTheDayRepository picOfTheDayRepository, NetworkTaskExecutor networkTaskExecutor, SourcePlugin galleryPlugin) {
        this.picOfTheDayRepository = picOfTheDayRepository;
        this.networkTaskExecutor = networkTaskExecutor;
        this.galleryPlugin = galleryPlugin;
    }

    /**
     * Import the pic of the day in background
     */
    public void importPicOfTheDayAsync() {
        ImportPicOfTheDayTask task = ImportPicOfTheDayTask.getNewInstance();
        Log.info(TAG_LOG, () -> "Going to schedule the import pic of the day task");
        scheduleTask(task);
    }

    /**
     * Import the pic of the day in background for sharing
     */
    public void importPicOfTheDayForSharingAsync(Consumer<Long> callBackOnImported) {
        ImportPicOfTheDayTask task = ImportPicOfTheDayTask.getNewInstance().
                withCallbackOnImported(callBackOnImported).
                withImportedMessagesDisabled();
        Log.info(TAG_LOG, () -> "Going to schedule the import pic of the day task for sharing");
        scheduleTask(task);
    }

    /**
     * Gets the pic of the day, or null if there is none
     */
    public MetadataBasicInfo getPicOfTheDay() throws Exception {
        Maybe<MetadataBasicInfo> picOfTheDay = picOfTheDayRepository.getPicOfTheDay();
        // isEmpty() and blockingGet() each subscribe to the Maybe separately, so the repository
        // source is queried twice; both calls block the calling thread.
        return (picOfTheDay.isEmpty().blockingGet()) ? null : picOfTheDay.blockingGet();
    }

    /**
     * Returns true if a pic of the day is available
     */
    public boolean updatePicOfTheDay() throws Exception {
        // Only reads the current value and changes nothing; returns true exactly when
        // getPicOfTheDay() returns non-null.
        MetadataBasicInfo picOfTheDay = getPicOfTheDay();
        return picOfTheDay != null;
    }

    /**
     * Discard the current pic of the day and runs a callback operation
     */
    public void discardPicOfTheDayAsync(Runnable afterOperation) {
        Thread thread = new Thread(() -> {
            try {
                picOfTheDayRepository.discardCurrentPicOfTheDay();
                // The UI update is sent only when the repository call did not throw.
                sendMessageToUpdateUI();
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error discarding the pic of the day", ex);
            } finally {
                // Runs on the background thread whether or not the discard succeeded, so the
                // callback must not assume the pic was discarded.
                if (afterOperation != null) {
                    afterOperation.run();
                }
            }
        });
        thread.start();
    }

    /**
     * Undiscard the current pic of the day
     */
    public void undiscardPicOfTheDayAsync() {
        final Thread thread = new Thread(() -> {
            try {
                picOfTheDayRepository.undiscardCurrentPicOfTheDay();
                sendMessageToUpdateUI();
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error undoing the discard of the pic of the day", ex);
            }
        });
        thread.start();
    }

    /**
     * Get the id of the item close to the pic of the day.
     * In order to do so, query the images with the same creation date as the pic of the day.
     * @return the id of the item near the pic of the day
     * @throws Exception if the pic of the day is not present or no item could be found
     */
    public long getIdOfItemNearPicOfTheDay() throws Exception {
        // In RxJava 2 blockingGet() on an empty Maybe returns null, so this check is what turns
        // "no cached pic of the day" into an exception.
        MetadataBasicInfo picOfTheDay = picOfTheDayRepository.getPicOfTheDayFromCache().blockingGet();
        if (picOfTheDay == null) {
            throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: pic of the day is not present");
        }
        QueryResult items = null;
        try {
            items = galleryPlugin.getItemsWithSameCreationDate(picOfTheDay.getCreationDate());
            if (items == null || items.getCount() == 0) {
                throw new Exception("Cannot execute getIdOfItemNearPicOfTheDay: query result is null or empty");
            }
            // Only the first returned item is used; if several share the creation date, which one
            // comes first depends on the plugin's query order.
            Tuple tuple = items.nextElement();
            // The tuple key must be a Long, or this cast throws ClassCastException.
            return (Long) tuple.getKey();
        } finally {
            if (items != null) {
                items.close();
            }
        }
    }

    /**
     * Checks if the current pic of the day is new or has been already observed by the user.
     */
    public boolean isCurrentPicOfTheDayNew() {
        boolean currentPicOfTheDayNew;
        try {
            currentPicOfTheDayNew = picOfTheDayRepository.isCurrentPicOfTheDayNew();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error in isCurrentPicOfTheDayNew", ex);
            // A repository failure is reported as "not new", so the pic is never flagged new on
            // error.
            currentPicOfTheDayNew = false;
        }
        return currentPicOfTheDayNew;
    }

    /**
     * Ask the repository to set the current pic of the day as old so that will never appear new to the user.
     */
    public void setCurrentPicOfTheDayAsOld() {
        try {
            picOfTheDayRepository.setCurrentPicOfTheDayAsOld();
        } catch (Exception ex) {
            // Failures are only logged; callers get no signal that the flag was not stored.
            Log.error(TAG_LOG, () -> "Error in setCurrentPicOfTheDayAsOld", ex);
        }
    }

    private void scheduleTask(ImportPicOfTheDayTask task) {
        networkTaskExecutor.scheduleTaskWithPriority(task, 90, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
    }

    private void sendMessageToUpdateUI() {
        Bus.getInstance().sendMessage(new PicOfTheDayUpdateUIMessage());
    }
}
