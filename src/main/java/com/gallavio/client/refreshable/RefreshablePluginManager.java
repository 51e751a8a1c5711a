/*
 * Registers refreshable plug-ins by numeric id and hands out filtered, ordered views of them.
 * Source plug-ins are built by the injected SourcePluginFactory and initialised with the
 * controller. They are kept both in registration order in sourcePlugins and by id in idMap. The
 * family plug-in is stored in idMap under FAMILY_ID, while the folders plug-in is held only in its
 * own field. setController must run before any setup method, because each one passes the current
 * controller to the plug-in it creates. The listing methods copy the matching plug-ins into a
 * fresh Vector and most wrap it in SortedSourcesEnumeration, which yields them by ascending
 * uiSourceIndex.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RefreshablePluginManager {

    private static final String TAG_LOG = RefreshablePluginManager.class.getSimpleName();

    public static final int FAMILY_ID = 1024;
    public static final int GALLERY_ID = 2048;

    public static final int NO_SOURCE_ID = -1;
    public static final int CONTACTS_ID = 1;
    public static final int EVENTS_ID = 2;
    public static final String CONTACTS_TAG = "contacts";
    public static final String CALENDAR_TAG = "calendar";
    @Deprecated
    public static final int PICTURES_ID = 16;
    @Deprecated
    public static final String PICTURES_TAG = "pictures";
    @Deprecated
    public static final int VIDEOS_ID = 128;
    @Deprecated
    public static final String VIDEOS_TAG = "videos";
    public static final int FILES_ID = 256;
    public static final String FILES_TAG = "files";
    public static final int MUSIC_ID = 512;
    public static final String MUSIC_TAG = "music";
    public static final String GALLERY_TAG = "gallery";

    /**
     * Maps each registered id to its plug-in. A repeated id replaces the earlier entry here, while
     * sourcePlugins keeps both plug-ins.
     */
    protected final Hashtable<Integer, RefreshablePlugin> idMap = new Hashtable<Integer, RefreshablePlugin>();
    /**
     * Source plug-ins in the order setupSourcePlugin added them; every listing method starts from
     * this list.
     */
    protected final Vector<SourcePlugin> sourcePlugins = new Vector<SourcePlugin>();
    protected FamilyPlugin familyPlugin;

    private FoldersPlugin foldersPlugin;
    private Controller controller;

    private final SourcePluginFactory sourcePluginFactory;

    public RefreshablePluginManager(final SourcePluginFactory sourcePluginFactory) {
        this.sourcePluginFactory = sourcePluginFactory;
    }

    public void setController(final Controller controller) {
        this.controller = controller;
    }

    /**
     * Creates, initialises and registers the source in that order, so a failure in the factory or
     * in init leaves nothing registered. Calling this twice with one id adds two plug-ins to
     * sourcePlugins but leaves only the second in idMap.
     */
    public void setupSourcePlugin(final int sourcePluginId) {
        final SourcePlugin sourcePlugin = sourcePluginFactory.createSourcePlugin(sourcePluginId);
        sourcePlugin.init(controller);
        sourcePlugins.add(sourcePlugin);
        idMap.put(sourcePluginId, sourcePlugin);
    }

    /**
     * The folders plug-in is not initialised here and is not put in idMap, so getRefreshablePlugin
     * and the listing methods never return it; only getFoldersSource does.
     */
    public FoldersPlugin setupFoldersPlugin() {
        foldersPlugin = createFoldersPlugin();
        return foldersPlugin;
    }

    /**
     * Replaces any earlier family plug-in and registers it under FAMILY_ID so that
     * getRefreshablePlugin can find it by id.
     */
    public FamilyPlugin setupFamilyPlugin() {
        familyPlugin = createFamilyPlugin();
        familyPlugin.init();
        idMap.put(FAMILY_ID, familyPlugin);
        return familyPlugin;
    }

    /**
     * Overridable hook for supplying a different folders plug-in; it reads the controller field at
     * the moment it is called.
     */
    protected FoldersPlugin createFoldersPlugin() {
        return new FoldersPlugin(controller);
    }

    protected FamilyPlugin createFamilyPlugin() {
        return new FamilyPlugin(controller);
    }

    /**
     * Returns null both when nothing is registered for the id and when the registered plug-in is
     * not a SourcePlugin, so non-source entries in idMap read as absent.
     */
    public SourcePlugin getSourcePlugin(int id) {
        RefreshablePlugin source = idMap.get(id);
        if (source instanceof SourcePlugin) {
            source = (SourcePlugin) source;
        } else {
            source = null;
        }
        return (SourcePlugin) source;
    }

    public RefreshablePlugin getRefreshablePlugin(int id) {
        return idMap.get(id);
    }

    public FoldersPlugin getFoldersSource() {
        return foldersPlugin;
    }

    public FamilyPlugin getFamilyPlugin() {
        return familyPlugin;
    }

    /**
     * Return an ordered enumeration (by uiSourceIndex) of the working sources.
     *
     * @return the enumeration
     */
    public Enumeration<SourcePlugin> getWorkingSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getWorkingSources");
        }

        Vector<SourcePlugin> result = new Vector<SourcePlugin>();

        for (SourcePlugin sourcePlugin : sourcePlugins) {
            if (sourcePlugin.isWorking()) {
                result.add(sourcePlugin);
            }
        }

        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }

    /**
     * Returns an ordered enumeration(by uiSourceIndex) of the sources that are
     * both enabled in their configuration and working.
     *
     * @return the enumeration
     */
    public Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();

        for (SourcePlugin sourcePlugin : sourcePlugins) {
            if (sourcePlugin.getConfig().getEnabled() && sourcePlugin.isWorking()) {
                result.add(sourcePlugin);
            }
        }

        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }

    /**
     * Returns an ordered enumeration (by uiSourceIndex) of all RefreshablePlugins
     * that are enabled and working.
     *
     * The FoldersPlugin is not returned by this method.
     *
     * The FamilyPlugin is returned if a family exists.
     *
     * @return the enumeration
     */
    public Enumeration<RefreshablePlugin> getRefreshablePlugins() {
        Vector<RefreshablePlugin> result = new Vector<RefreshablePlugin>();

        // Starts from the registration-order copy of the sources, then adds the family plug-in
        // before sorting, so that plug-in lands by its own uiSourceIndex.
        Enumeration<SourcePlugin> sources = getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            if (sourcePlugin.getConfig().getEnabled() && sourcePlugin.isWorking()) {
                result.add(sourcePlugin);
            }
        }

        // Family plugin
        if (FamilyHelper.getInstance().familyExists()) {
            // Whether the family plug-in is listed depends only on FamilyHelper, not on a config
            // or working check as it does for the sources.
            result.add(familyPlugin);
        }

        return new SortedSourcesEnumeration<RefreshablePlugin>(result);
    }

    /**
     * Return an enumeration of the registered sources, in registration order.
     *
     * @return the enumeration
     */
    public Enumeration<SourcePlugin> getRegisteredSources() {
        // Copies into a new Vector so the enumeration is unaffected by sources registered while it
        // is being read.
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();

        for (SourcePlugin sourcePlugin : sourcePlugins) {
            result.add(sourcePlugin);
        }

        return result.elements();
    }

    /**
     * Return an ordered enumeration (by uiSourceIndex) of the sources that
     * are to be added to the navigation bar.
     *
     * @return the enumeration
     */
    public Enumeration<SourcePlugin> getNavigationBarSyncSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getNavigationBarSyncSources");
        }

        Vector<SourcePlugin> result = new Vector<SourcePlugin>();

        // Only the navigation-bar flag is checked here; enabled and working state do not matter.
        for (SourcePlugin sourcePlugin : sourcePlugins) {
            if (sourcePlugin.isAddToNavigationBar()) {
                result.add(sourcePlugin);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }

    /**
     * True only when the id maps to a SourcePlugin; an id registered to another kind of plug-in
     * counts as unavailable.
     */
    public boolean isSourceAvailable(final int sourceId) {
        SourcePlugin sourcePlugin = getSourcePlugin(sourceId);
        return sourcePlugin != null;
    }

    /**
     * Reset sync information for the folders plugin, the family plugin and all
     * registered sources, clearing the last server sync end time of each source.
     */
    public void resetAllSources() {
        // Each plug-in is null-checked because its setup method may not have run.
        if (getFoldersSource() != null) {
            getFoldersSource().reset();
        }
        if (getFamilyPlugin() != null) {
            getFamilyPlugin().reset();
        }

        Enumeration<SourcePlugin> sources = getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source != null) {
                source.reset();
                if (source.getConfig() != null) {
                    // Sources without a config are still reset but skip this step.
                    source.getConfig().setServerLastSyncEndTime(-1);
                }
            }
        }
    }

    /**
     * Sorts a snapshot of the given plug-ins once, at construction, into descending uiSourceIndex,
     * then yields them from the last slot back to the first, which gives ascending order. For
     * example, indices 3, 1, 2 sort to 3, 2, 1 and come out as 1, 2, 3. Swaps happen only on
     * strict less-than, so equal indices keep their input order in result and therefore come out
     * reversed. Each element must be a RefreshablePlugin, or the cast in the sort throws
     * ClassCastException.
     */
    private class SortedSourcesEnumeration<E> implements Enumeration<E> {
        private final Vector<E> refreshablePlugins;
        private int index;
        private final Vector<E> result;

        public SortedSourcesEnumeration(Vector<E> refreshablePlugins) {
            this.refreshablePlugins = refreshablePlugins;
            // Starts at the last slot; an empty input gives -1, so hasMoreElements is false at
            // once.
            this.index = refreshablePlugins.size() - 1;
            this.result = new Vector<E>();
            bubbleSortResult();
        }

        public Vector<E> vector() {
            return result;
        }

        // Sorts by descending uiSourceIndex; the enumeration walks it backwards
        private void bubbleSortResult() {
            int n = refreshablePlugins.size();
            for (E refreshablePlugin : refreshablePlugins) {
                result.add(refreshablePlugin);
            }
            int idx1, idx2;
            E source1, source2;
            // Pass i moves the smallest remaining index to slot n - i, so the inner loop stops
            // before the tail that is already placed.
            for (int i = 1; i < n; i++) {
                for (int j = 0; j < (n - i); j++) {
                    source1 = result.get(j);
                    source2 = result.get(j + 1);
                    idx1 = ((RefreshablePlugin) source1).getUiSourceIndex();
                    idx2 = ((RefreshablePlugin) source2).getUiSourceIndex();
                    if (idx1 < idx2) {
                        E tempPlugin = result.elementAt(j);
                        result.setElementAt(result.elementAt(j + 1), j);
                        result.setElementAt(tempPlugin, j + 1);
                    }
                }
            }
        }

        public boolean hasMoreElements() {
            return index >= 0;
        }

        public E nextElement() {
            // Calling this after hasMoreElements turns false reads slot -1, and Vector throws
            // ArrayIndexOutOfBoundsException.
            E element = result.elementAt(index);
            index--;
            return element;
        }
    }
}
