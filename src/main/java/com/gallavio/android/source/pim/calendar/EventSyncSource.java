/*
 * Connects the generic trackable sync engine to a CalendarManager, with events carried as
 * vCalendar text encoded in UTF-8. Item keys come from the manager; outgoing items are loaded and
 * serialized, and incoming ones are parsed and then added, updated or deleted in the manager.
 * After a local write succeeds, add and update pass the item to updateTracker, and delete passes
 * the key to the base class. A failure on a single item is raised as NonBlockingSyncException with
 * code 10, while a failure to list keys raises SyncException with code 400. endSync posts a
 * PimChangedMessage once the base class has finished.
 */
package com.gallavio.android.source.pim.calendar;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Synchronizes the events of the app's calendar; items travel as vCalendar 1.0.
 */
public class EventSyncSource extends TrackableSyncSource {

    private static final String TAG_LOG = EventSyncSource.class.getSimpleName();

    /**
     * Store behind every item operation; the keys it returns are the item keys the tracker sees.
     */
    private final CalendarManager calendarManager;
    /**
     * Used only to build the PimChangedMessage sent in endSync.
     */
    private final SourcePlugin plugin;

    public EventSyncSource(SourceConfig config, ChangesTracker tracker, Controller controller,
                           SourcePlugin plugin, CalendarManager calendarManager) {
        // The base class keeps the config and the change tracker; the controller argument is not
        // stored.
        super(config, tracker);
        this.plugin = plugin;
        this.calendarManager = calendarManager;
    }

    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        try {
            return calendarManager.getAllKeys();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the event keys", e);
            // The cause is only logged; the thrown exception carries the fixed message and code
            // 400.
            throw new SyncException(400, "Cannot read the event keys");
        }
    }

    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        try {
            Calendar event = calendarManager.load(item.getKey());
            // Encoded as UTF-8 to mirror parse, so text written here decodes the same way on the
            // receiving side.
            item.setContent(event.toVCalendar().getBytes(StandardCharsets.UTF_8));
            return item;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read event " + item.getKey(), e);
            // Any failure, including a missing key, becomes a per-item NonBlockingSyncException
            // with code 10.
            throw new NonBlockingSyncException(10, "Cannot read event");
        }
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            // The item takes the key the manager assigned before updateTracker runs, so the
            // tracker records the local key.
            item.setKey(calendarManager.add(parse(item)));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot add event", e);
            throw new NonBlockingSyncException(10, "Cannot add event");
        }
        // Reached only when the local add succeeded; a failure has already thrown.
        return updateTracker(item);
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        try {
            calendarManager.update(item.getKey(), parse(item));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update event " + item.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update event");
        }
        return updateTracker(item);
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            calendarManager.delete(key);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete event " + key, e);
            throw new NonBlockingSyncException(10, "Cannot delete event");
        }
        // The base class is called only after the local delete succeeded, and its result is
        // returned unchanged.
        return super.deleteItem(key);
    }

    @Override
    protected void deleteAllItems() {
        try {
            calendarManager.deleteAll();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete all events", e);
            // Unlike the per-item methods, a failure here raises a plain SyncException.
            throw new SyncException(10, "Cannot delete all events");
        }
    }

    /**
     * Tells the views that the events may have changed.
     */
    @Override
    public void endSync() throws SyncException {
        // The message is sent only if the base endSync returns without throwing.
        super.endSync();
        BusService.sendMessage(new PimChangedMessage(plugin));
    }

    private static Calendar parse(SyncItem item) throws Exception {
        // Decodes the content as UTF-8, the inverse of getItemContent.
        return Calendar.fromVCalendar(new String(item.getContent(), StandardCharsets.UTF_8));
    }
}
