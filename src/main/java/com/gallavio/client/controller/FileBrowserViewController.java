/*
 * Drives a file-picking browser: it keeps the folder being shown and a list of selected files, and
 * tells the view when either changes. init opens the default folder if one was set and still
 * exists, otherwise the top level; onFileSelected and onBackPressed then move between folders or
 * toggle selection. Each folder change sets currentFolder, shows its path and calls
 * reloadListView, while each selection change calls refreshListView. The top level is the storage
 * card itself when there is exactly one card, otherwise the ROOT_FOLDER instance, whose children
 * are the card roots. Subclasses supply the child listing and both list refreshes, and may limit
 * which files are selectable.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FileBrowserView;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class FileBrowserViewController {

    private static final String TAG_LOG = FileBrowserViewController.class.getSimpleName();

    /**
     * Marks the top level that lists storage cards; code compares against this exact instance with
     * ==, so a separately created File for "/" is not treated as the top level.
     */
    private final File ROOT_FOLDER = new File("/");

    private final FileBrowserView view;
    private final List<File> selectedFiles;

    protected final Controller controller;
    protected final Localization localization;
    protected final Customization customization;
    protected final DisplayManager displayManager;

    /**
     * Set only through setDefaultFolder; it must be set before init to take effect, and init
     * ignores it if the folder no longer exists.
     */
    private File defaultFolder = null;
    private File currentFolder;

    /**
     * Filled once in the constructor and not changed afterwards; its size decides whether the top
     * level is the single card or ROOT_FOLDER.
     */
    private final List<File> sdCardRoots;
    private final File primarySdCardRoot;

    private FileBrowserFilter fileBrowserFilter;

    public FileBrowserViewController(FileBrowserView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        selectedFiles = new ArrayList<File>();
        localization = controller.getLocalization();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();
        sdCardRoots = new ArrayList<File>();
        // Storage roots are gathered once here; later navigation, naming and back handling all
        // read these two fields.
        fillSDCardRoots(sdCardRoots);
        primarySdCardRoot = getPrimarySdCardRoot();
    }

    /**
     * Gets the primary storage root.
     * @return The root.
     */
    protected File getPrimarySdCardRoot() {
        FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
        return new File(fileSystemInfo.getSDCardRoot());
    }

    /**
     * Sets a default folder to be opened at initialization
     */
    protected void setDefaultFolder(File defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    /**
     * Fills the list with all the storage cards roots
     */
    protected void fillSDCardRoots(List<File> sdCardRoots) {
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        Vector<String> storagePaths = mediaUtils.getAllStorageCardsAvailable();
        for (String path : storagePaths) {
            sdCardRoots.add(new File(path));
        }
    }

    /**
     * Sets the empty-list text, then opens the starting folder, which makes the first reloadView
     * call; getCurrentFolder returns null until then.
     */
    public void init() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Init view");
        }

        view.setEmptyViewText(computeEmptyViewText());

        if (defaultFolder != null && defaultFolder.exists()) {
            openFolder(defaultFolder);
        } else {
            openRootFolder();
        }
    }

    /**
     * Tapping a folder clears the whole selection before opening it, so a selection never spans
     * folders; tapping a plain file toggles it through handleSelectedFile.
     */
    public void onFileSelected(File file) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "File selected: " + file.getPath());
        }

        if (file.isDirectory()) {
            unselectAllFiles();
            openFolder(file);
        } else {
            handleSelectedFile(file);
        }
    }

    /**
     * Returns false when there is nowhere higher to go, so the caller can handle back itself.
     * Example with two cards: from /card1/DCIM back opens /card1, from /card1 it opens
     * ROOT_FOLDER, and at ROOT_FOLDER it returns false; with one card, back at that card returns
     * false.
     */
    public boolean onBackPressed() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Back button pressed");
        }

        boolean handled;
        if (isRoot(currentFolder) || isTheOnlySdCardRoot(currentFolder)) {
            handled = false;
        } else {
            if (isSdCardRoot(currentFolder)) {
                openRootFolder();
            } else {
                openUpFolder();
            }
            handled = true;
        }
        return handled;
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Sets the filter to be used by the browser.
     */
    public void setFilter(FileBrowserFilter filter) {
        this.fileBrowserFilter = filter;
    }

    /**
     * Reloads the file browser UI
     */
    protected void reloadView() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading view");
        }

        // The path is read from currentFolder before the list reloads, so openFolder must assign
        // currentFolder first.
        view.setPath(computeCurrentParentFolderPath());
        reloadListView();
    }

    private void openFolder(File folder) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening folder: " + folder.getPath());
        }

        currentFolder = folder;
        reloadView();
    }

    private void openUpFolder() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening up folder");
        }
        // Goes to the plain parent folder; onBackPressed only calls this when the current folder
        // is neither ROOT_FOLDER nor a card root.
        openFolder(currentFolder.getParentFile());
    }

    private void openRootFolder() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening root folder");
        }

        // With one card the browser starts inside it and never shows ROOT_FOLDER, matching the
        // back handling that stops at that card.
        if (sdCardRoots.size() == 1) {
            openFolder(sdCardRoots.get(0));
        } else {
            openFolder(ROOT_FOLDER);
        }
    }

    /**
     * Toggles selection: an already selected file is removed even if it is no longer selectable,
     * and a non-selectable one goes to the investigateFileNotSelectable hook instead.
     */
    protected void handleSelectedFile(File file) {
        if (isFileSelected(file)) {
            removeFromSelectedFiles(file);
        } else if (isFileSelectable(file)) {
            addToSelectedFiles(file);
        } else {
            investigateFileNotSelectable(file);
        }
    }

    protected void selectAllFiles() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Selecting all files");
        }

        // Files are collected first and added in one call, so the list refreshes once rather than
        // once per file.
        Vector<File> allFiles = new Vector<File>();

        List<File> files = getCurrentParentFolderChildren();
        for (File current : files) {
            // Selectable directories are skipped silently, while every non-selectable child,
            // folder or not, goes to the hook.
            if (isFileSelectable(current)) {
                if(!current.isDirectory()) {
                    if (!isFileSelected(current)) {
                        allFiles.add(current);
                    }
                }
            } else  {
                investigateFileNotSelectable(current);
            }
        }

        addToSelectedFiles(allFiles);
    }

    /**
     * Empty hook; subclasses can override it to react to a file the user could not select.
     */
    protected void investigateFileNotSelectable(File current) {
    }

    /**
     * Counts plain files in the current listing that pass isFileSelectable, whether selected or
     * not; directories never count.
     */
    protected int getSelectableFilesCount() {
        int selectedFiles = 0;
        List<File> files = getCurrentParentFolderChildren();
        for (File current : files) {
            if (!current.isDirectory()) {
                if (isFileSelectable(current)) {
                    selectedFiles++;
                }
            }
        }
        return selectedFiles;
    }

    protected void unselectAllFiles() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Unselecting all files");
        }

        clearSelectedFiles();
    }

    /**
     * Refreshes the view
     */
    protected void selectedItemsChanged() {
        refreshListView();
    }

    /**
     * Subclasses return the current folder's listing here; the counting and select-all methods
     * above read it.
     */
    protected abstract List<File> getCurrentParentFolderChildren();

    protected abstract void refreshListView();

    protected abstract void reloadListView();

    /**
     * Checks if the given file can be selected.
     * <p/>
     * By default, any file is considered to be selectable. Concrete
     * implementation can override this method in order to allow or deny
     * the selection of some files
     * <p/>
     *
     * @param file the file to be checked
     * @return <code>true</code> if the given can be selected.
     */
    protected boolean isFileSelectable(File file) {
        return true;
    }

    /**
     * Adds the given file to the selected files.
     */
    protected void addToSelectedFiles(File file) {
        // No duplicate check is made here; handleSelectedFile and selectAllFiles test
        // isFileSelected before calling.
        selectedFiles.add(file);
        selectedItemsChanged();
    }

    /**
     * Adds the given files to the selected files.
     */
    protected void addToSelectedFiles(Vector<File> files) {
        selectedFiles.addAll(files);
        selectedItemsChanged();
    }

    /**
     * Removes the given file from the selected files
     */
    protected void removeFromSelectedFiles(File file) {
        selectedFiles.remove(file);
        selectedItemsChanged();
    }

    protected void clearSelectedFiles() {
        selectedFiles.clear();
        selectedItemsChanged();
    }
    /**
     * Gets the currently selected files.
     *
     * @return a list with all selected files
     */
    protected List<File> getSelectedFiles() {
        // Returns the live list, not a copy, so changes made through it do not trigger
        // selectedItemsChanged.
        return selectedFiles;
    }

    /**
     * Checks if the given file is selected
     *
     * @param file the file to be checked
     * @return <code>true</code> if the given file is selected
     */
    protected boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * Builds the listing for currentFolder: at ROOT_FOLDER it returns the card-root list itself;
     * elsewhere it keeps readable, non-hidden entries, drops empty plain files, applies the filter
     * and inserts each survivor at its sorted position.
     */
    protected List<File> computeCurrentParentFolderChildren() {
        if (Log.isLoggable(Log.TRACE)) {
            if (currentFolder != null && currentFolder.getPath() != null) {
                Log.trace(TAG_LOG, "Computing children for current parent folder: "
                        + currentFolder.getPath());
            }
        }
        List<File> files;
        // Identity test: only the ROOT_FOLDER instance opened by openRootFolder takes this branch.
        if (currentFolder == ROOT_FOLDER) {
            files = sdCardRoots;
        } else {
            files = new ArrayList<File>();
            File[] currentFileList = getCurrentFileList();
            for (File f : currentFileList) {

                if (f.isHidden()) {
                    continue;
                }

                if (!f.canRead()) {
                    continue;
                }

                // Plain files that report zero length are left out.
                if (!f.isDirectory() && f.length() == 0) {
                    continue;
                }

                // The filter may return a different File to list, or null to drop the entry.
                f = filterFile(f);
                if (f != null) {
                    // Inserting at the sorted position keeps folders before files, each group in
                    // case-insensitive name order, with no later sort.
                    int position = findPosition(f, files);
                    files.add(position, f);
                }
            }
        }
        return files;
    }

    public File[] getCurrentFileList() {
        // A null current folder gives an empty array.
        return (currentFolder == null) ? new File[0] : currentFolder.listFiles();
    }

    /**
     * Card roots get a localized label instead of their folder name; the primary card is told
     * apart by equality with primarySdCardRoot.
     */
    protected String computeFileName(File file) {
        String filename;
        if (isSdCardRoot(file)) {
            if (isPrimarySdCardRoot(file)) {
                filename = localization.getLanguage("files_selective_upload_primary_storage_name");
            } else {
                filename = localization.getLanguage("files_selective_upload_secondary_storage_name");
            }
        } else {
            filename = file.getName();
        }
        return filename;
    }

    private String computeCurrentParentFolderPath() {
        return currentFolder.getPath();
    }

    protected String computeEmptyViewText() {
        return localization.getLanguage("file_browser_empty_text_default");
    }

    private int findPosition(File fileToAdd, List<File> files) {
        return (fileToAdd.isDirectory()) ? findPositionForDirectory(fileToAdd, files) : findPositionForFile(fileToAdd, files);
    }

    /**
     * Directories are passed over, so a file lands before the first file whose name sorts after
     * it. Example: in [docs/, b.txt], a.txt gets index 1 and c.txt gets index 2, the end.
     */
    private int findPositionForFile(File fileToAdd, List<File> files) {
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (!f.isDirectory()) {
                if (comesFirst(fileToAdd, f)) {
                    return i;
                }
            }
        }
        return files.size();
    }

    /**
     * A folder goes before the first folder sorting after it, or else before the first plain file.
     * Example: in [docs/, b.txt], Apps/ gets index 0 and music/ gets index 1.
     */
    private int findPositionForDirectory(File fileToAdd, List<File> files) {
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (f.isDirectory()) {
                if (comesFirst(fileToAdd, f)) {
                    return i;
                }
            } else {
                return i;
            }
        }
        return files.size();
    }

    /**
     * Strictly less than zero, so an entry whose name equals an existing one ignoring case is
     * placed after it.
     */
    private boolean comesFirst(File file, File otherFile) {
        return file.getName().compareToIgnoreCase(otherFile.getName()) < 0;
    }

    private File filterFile(File fileToFilter) {
        // Make sure the filter is not null
        return (fileBrowserFilter != null) ? fileBrowserFilter.filterFile(fileToFilter) : fileToFilter;
    }

    /**
     * Uses File.equals, so a folder counts as a card root when its path matches one in
     * sdCardRoots.
     */
    private boolean isSdCardRoot(File file) {
        return (file != null) && sdCardRoots.contains(file);
    }

    private boolean isPrimarySdCardRoot(File file) {
        return (file != null) && file.equals(primarySdCardRoot);
    }

    private boolean isTheOnlySdCardRoot(File file) {
        return (file != null) && sdCardRoots.contains(file) && sdCardRoots.size() == 1;
    }

    private boolean isRoot(File file) {
        // Identity comparison, like the one in computeCurrentParentFolderChildren.
        return (file != null) && file == ROOT_FOLDER;
    }
}
