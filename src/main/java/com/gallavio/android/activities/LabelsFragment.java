package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.controller.AdapterProvider;
import com.gallavio.android.controller.AdapterProviderFactory;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.functional.Consumer;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * An UI fragment for displaying labels information.
 * A label is a group of items of the same media type, which is commonly used for organizing the content in folders.
 *
 * By default, a LabelsFragment displays a list of labels.
 * Depending on its arguments, this fragment may display a grid layout of labels.
 *
 * Supported arguments:
 *
 * 1. LabelsFragment.EXTRA_LAYOUT_MIN_CELL_SIZE: a int representing the min cell size
 *                                             if exists, it will be used in the grid layout type to calculate how many
 *                                             columns must be used for each row.
 * 2. LabelsFragment.EXTRA_LAYOUT_TYPE: type of layout to set for the recycler view.
 *    Supported values:
 *          - LAYOUT_TYPE_LIST: displays a list of labels.
 *          - LAYOUT_TYPE_GRID: displays a grid layout of labels, an item size may exists if it is defined, otherwise uses the default size value.
 * 3. LabelsFragment.EXTRA_LABELS_VIEW_ORIGINS: string array which defined from which source, the labels will be called
 *                                              e.g: omh will be used show labels from omh,
 *                                              this param could be used for a label picker action where you may want to show only a group of labels.
 * 4. LabelsFragment.EXTRA_IS_LABEL_PICKER: boolean which defines if this view was called from a label picker action
 *                                           (i.e.: SetCover, AddTo,Create).
 *
 */

public class LabelsFragment extends BasicFragment implements LabelsViewController.LabelClickHandler, Scrollable,
        LabelActionsView, LabelsAnalyticsReporterView, LabelsView {


    /**
     * Argument keys read from getArguments(). The layout type value is compared with
     * LAYOUT_TYPE_GRID and LAYOUT_TYPE_LIST in createLayoutManager and updateColumnsSpan.
     */
    public static final String EXTRA_LAYOUT_TYPE = "EXTRA_LAYOUT_TYPE";
    public static final String EXTRA_LAYOUT_MIN_CELL_SIZE = "EXTRA_LAYOUT_MIN_CELL_SIZE";
    public static final String EXTRA_IS_LABEL_PICKER = "EXTRA_IS_LABEL_PICKER";
    public static final String EXTRA_LABELS_VIEW_ORIGINS = "EXTRA_LABELS_VIEW_ORIGINS";
    public static final String LAYOUT_TYPE_GRID = "GRID";
    public static final String LAYOUT_TYPE_LIST = "LIST";
    /**
     * The joined-collaborative flag makes createLabelsViewController call
     * withJoinedCollaborativeLabels. The provider type picks the AdapterProvider in createAdapter
     * and defaults to "LABELS_LIST".
     */
    public static final String EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE = "EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE";
    public static final String EXTRA_LABELS_PROVIDER_TYPE = "EXTRA_LABELS_PROVIDER_TYPE";

    private static final String TAG_LOG = LabelsFragment.class.getSimpleName();
    /**
     * Prefixed with the simple class name, so the saved-state key reads
     * "LabelsFragmentSTATE_PARAM_LABEL_ID_FOR_PICK_ACTION".
     */
    private static final String STATE_PARAM_LABEL_ID_FOR_PICK_ACTION = LabelsFragment.class.getSimpleName() + "STATE_PARAM_LABEL_ID_FOR_PICK_ACTION";
    protected Controller controller;
    public RecyclerView labelsRecyclerView;
    protected ExternalServices externalServices;
    /**
     * Kept as a field so onDestroy can remove the same listener instance that setupRecyclerView
     * added.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Pixel size of the search suggestion thumbnail dimension, used as the cell width when
     * EXTRA_LAYOUT_MIN_CELL_SIZE is absent. It is set only when the plugin id argument is present.
     */
    private int defaultMinCellSize;
    protected boolean isLabelPicker = false; // indicate if the source view is for a label picker action
    private ViewGroup emptyView;
    private ViewGroup loadingView;
    private LabelsRVAdapter labelsRVAdapter;
    /**
     * Null when the origins argument is absent. It is passed to the controller and scanned by
     * includesOmhOrigin.
     */
    private String[] origins;
    /**
     * Non-null exactly while the multi-select action mode is open. isMultiSelectOn tests it, and
     * onDestroyActionMode resets it to null.
     */
    private ActionMode actionmode;
    /**
     * Label a picker activity was started for. launchPickItemActivity sets it, onViewStateRestored
     * reloads it from its saved id, and onActivityResult clears it.
     */
    private Label labelForPickActivity = null;

    protected LabelsViewController labelsViewController;
    /**
     * Request codes that tell onActivityResult which picker flow has returned.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE = 2;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER = 3;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 4;

    /**
     * Resolved in onCreate from the plugin id argument, then used by the adapter, the menus and
     * the dialogs.
     */
    protected SourcePlugin sourcePlugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }
        // AppInitializer supplies both the Controller and the RefreshablePluginManager used below.
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        controller = appInitializer.getController();
        Bundle extras = getArguments();
        // Missing arguments are treated as an empty bundle, so the key check below logs an error
        // instead of failing.
        if (extras == null) {
            extras = new Bundle();
        }
        // Without the plugin id none of the setup in the else branch runs: labelsViewController
        // stays null and the options menu is not enabled. Later lifecycle steps that use
        // labelsViewController therefore need this key to have been supplied.
        if (!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            defaultMinCellSize = getContext().getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
            isLabelPicker = extras.getBoolean(EXTRA_IS_LABEL_PICKER, false);
            origins = extras.getStringArray(EXTRA_LABELS_VIEW_ORIGINS);
            int sourcePluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
            RefreshablePluginManager refreshablePluginManager = appInitializer.getRefreshablePluginManager();
            sourcePlugin = refreshablePluginManager.getSourcePlugin(sourcePluginId);

            // Built only after sourcePlugin and origins are set, because
            // createLabelsViewController passes both to the controller's constructor.
            labelsViewController = createLabelsViewController();
            externalServices = appInitializer.getController().getExternalServices();
            // Makes the framework call onCreateOptionsMenu and onPrepareOptionsMenu for this
            // fragment.
            setHasOptionsMenu(true);
        }
    }

    /**
     * Overridable factory. It builds a controller bound to this view, the plugin, the shared
     * Controller instance, the container screen and the origins, then applies the optional
     * arguments.
     */
    @NonNull
    protected LabelsViewController createLabelsViewController() {
        LabelsViewController labelsViewController = new LabelsViewController(this, sourcePlugin, Controller.getInstance(), getContainerUiScreen(), origins);
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.getBoolean(EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE, false)) {
                labelsViewController.withJoinedCollaborativeLabels();
            }
            // "EXTRA_ORDER_BY" holds a JSON object whose values are booleans. It is parsed into a
            // LinkedHashMap, so the order of the JSON keys is kept when the map is passed to
            // withOrderBy.
            String orderByJson = extras.getString("EXTRA_ORDER_BY");
            if (orderByJson != null) {
                // The raw class of an empty LinkedHashMap is used as the target type, so the
                // generic key and value types are not checked at runtime.
                LinkedHashMap<String, Boolean> orderby = JsonParserImpl.getNewInstance().fromJson(orderByJson, new LinkedHashMap<String, Boolean>().getClass());
                labelsViewController.withOrderBy(orderby);
            }
        }
        return labelsViewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setupRecyclerView creates the adapter and layout manager first, then the
        // empty and loading views are filled from the controller's texts and images.
        View view = inflater.inflate(R.layout.fralabels, container, false);
        setupRecyclerView(view);
        emptyView = view.findViewById(R.id.actlabel_emptyview);
        inflateEmptyView(emptyView);

        loadingView = view.findViewById(R.id.sourceviewloadingplaceholder);
        initLoadingView();
        // Shows the loading placeholder at once if a load was already running before the view
        // existed.
        setLoadingViewVisibility(labelsViewController.isLoading());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the loading placeholder, because loading may have started or finished while the
        // fragment was paused.
        setLoadingViewVisibility(labelsViewController.isLoading());
    }

    /**
     * Acts only for grid layouts. The update is posted to the RecyclerView, so the span count is
     * computed from the width the GridLayoutManager has after the current layout pass.
     */
    private void updateColumnsSpan() {
        Bundle args = getArguments();
        String layoutType = args.getString(EXTRA_LAYOUT_TYPE);
        if (LAYOUT_TYPE_GRID.equals(layoutType)) {
            // This matches createLayoutManager, which builds a GridLayoutManager for the same
            // argument value.
            GridLayoutManager glm = (GridLayoutManager) labelsRecyclerView.getLayoutManager();
            labelsRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    glm.setSpanCount(computeSpanCount(glm.getWidth()));
                }
            });
        }

    }

    @Override
    public void setLoadingViewVisibility(final boolean visible) {
        // loadingView is null before onCreateView has run, or when the layout has no placeholder;
        // the call is then ignored.
        if (loadingView == null) {
            Log.debug(TAG_LOG, "no loading view found, unable to set visibility");
            return;
        }

        // Posted to the view, so the visibility change runs on the UI thread whichever thread
        // calls this. GONE also removes the placeholder from the layout.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                Log.debug(TAG_LOG, "update loading view: loading is " + visible + " setting visibility to " + (visible ? "Visible" : "Gone"));
            }
        });
    }

    @Override
    public void updateView() {
        // Forces a full rebind of every row, because no item-level change information is passed.
        getRecyclerViewAdapter().notifyDataSetChanged();
    }

    /**
     * Each child view is optional in the layout; a missing title or image is simply skipped.
     */
    private void initLoadingView() {
        TextView loadingTitle = loadingView.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (loadingTitle != null) {
            loadingTitle.setText(labelsViewController.getLoadingViewTitle());
        }

        ImageView img = loadingView.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (img != null) {
            img.setImageResource(labelsViewController.getLoadingViewImage());
        }
    }

    /**
     * The adapter is stored in labelsRVAdapter before setAdapter, which goes through
     * getRecyclerViewAdapter. An override of that accessor can display another adapter while
     * labelsRVAdapter still receives the cursors.
     */
    protected void setupRecyclerView(View parent) {
        labelsRecyclerView = parent.findViewById(R.id.actlabel_list);
        labelsRVAdapter = createAdapter();
        ViewCompat.setNestedScrollingEnabled(labelsRecyclerView, true);
        // Tells RecyclerView that adapter changes do not change its own size, so item changes do
        // not request a new layout of the view.
        labelsRecyclerView.setHasFixedSize(true);
        labelsRecyclerView.setAdapter(getRecyclerViewAdapter());
        // Registers this fragment so that handleLabelClick and handleLabelLongClick receive taps.
        labelsViewController.setLabelClickHandler(this);
        labelsRecyclerView.setLayoutManager(createLayoutManager());
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The span is recomputed only for non-zero bounds whose horizontal edges moved.
                // For example, a first layout from 0..0 to 0..1080, or a rotation moving right
                // from 1080 to 1920, triggers it. A change in height alone does not.
                boolean viewSizeChanged = left != 0 || top != 0 || right != 0 || bottom != 0; // to be sure  that we got the final layout params
                boolean dimenChanged = left != oldLeft || right != oldRight;
                if (viewSizeChanged && dimenChanged) {
                    updateColumnsSpan();
                }
            }
        };
        labelsRecyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Overridable accessor used both for setAdapter and for updateView.
     */
    protected RecyclerView.Adapter getRecyclerViewAdapter() {
        return labelsRVAdapter;
    }

    /**
     * The provider type picks the factory's AdapterProvider. isLabelSharingAvailable reads
     * labelsViewController, externalServices and isLabelPicker, all set in onCreate.
     */
    protected LabelsRVAdapter createAdapter() {
        String labelsProviderType = getArguments().getString(EXTRA_LABELS_PROVIDER_TYPE, "LABELS_LIST");
        AdapterProvider adapterProvider = AdapterProviderFactory.getAdapterProvider(labelsProviderType);
        LabelsRVAdapter result = adapterProvider.createAdapter((Screen) getContainerUiScreen(), labelsViewController, sourcePlugin, isLabelSharingAvailable());
        return result;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // The create-label menu is inflated only when one of the origins parses to
        // Labels.Origin.DEFAULT and the menu does not already contain menuid_addlabel.
        if (includesOmhOrigin(origins)){
            MenuItem newLabelOptionFromPicker = menu.findItem(R.id.menuid_addlabel);
            if (newLabelOptionFromPicker == null) {
                inflater.inflate(R.menu.menu_labels_view, menu);
                MenuItem addToMenuItem = menu.findItem(R.id.menuid_label_create);
                // The title is localized with the plugin tag under the key
                // "labels_view_menu_create".
                String menuTitle = controller.getLocalization().getLanguageWithSource("labels_view_menu_create", sourcePlugin.getTag());
                addToMenuItem.setTitle(menuTitle);
            }
        }
    }

    /**
     * Returns true at the first origin that parses to Labels.Origin.DEFAULT. An entry that throws
     * InvalidOriginException is skipped without stopping the scan. An array with no match,
     * including an empty one, gives false.
     */
    private boolean includesOmhOrigin(String[] origins) {
        boolean result = false;
        for (String origin : origins) {
            try {
                if (Labels.Origin.from(origin).equals(Labels.Origin.DEFAULT)) {
                    return true;
                }
            } catch (Labels.Origin.InvalidOriginException e) {}
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides every item in the menu except four. The cast item is shown only if the plugin
        // supports casting. Add-label and new-search are left as they are. Create-label is left as
        // it is only for media plugins.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (MenuCastController.isCastMenuItem(menuItem)) {
                menuItem.setVisible(sourcePlugin.supportsItemCast());
            } else if (menuItem.getItemId() == R.id.menuid_addlabel || menuItem.getItemId() == R.id.menuid_new_search ||
                    (menuItem.getItemId() == R.id.menuid_label_create && sourcePlugin.isMedia())) {
                // do not hide
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including items this method does not handle.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuid_label_create:
                // Id -1 marks an unsaved label. promptLabelName uses it to start the create flow
                // instead of a rename.
                Label newLabel = new Label(-1, "");
                // The label type is derived from the plugin's media types. When no type results,
                // the label keeps the type the constructor gave it.
                String labelType = Labels.getLabelTypeFromMediaTypes(sourcePlugin.getSapiMediaTypes());
                if (labelType != null) {
                    newLabel.setLabelType(labelType);
                }
                promptLabelName(newLabel);
                break;
            default:
                break;
        }
        return true;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        Bundle args = getArguments();
        // A missing layout type defaults to list. Any value other than GRID also falls through to
        // the list case.
        String layoutType = args.getString(EXTRA_LAYOUT_TYPE, LAYOUT_TYPE_LIST);
        RecyclerView.LayoutManager manager;
        switch (layoutType) {
            case LAYOUT_TYPE_GRID:
                // Three columns is only the starting span; updateColumnsSpan replaces it once the
                // view has a width.
                int columns = 3;
                manager = new GridLayoutManager(getContext(), columns);
                break;
            case LAYOUT_TYPE_LIST:
            default:
                manager = new LinearLayoutManager(getContext());
                break;
        }
        return manager;
    }

    // Compute the span count
    private int computeSpanCount(int w) {
        // Integer division floors the result. A 1080 px wide grid with 320 px cells gives 3
        // columns. A width below one cell, or 0 before layout, still gives 1, so the span is at
        // least 1.
        int gridSize = getGridSize();
        int spanCount = w / gridSize;
        return Math.max(1, spanCount);
    }

    private int getGridSize() {
        // The EXTRA_LAYOUT_MIN_CELL_SIZE argument, when present, takes precedence over the
        // thumbnail-sized default.
        return getArguments().getInt(EXTRA_LAYOUT_MIN_CELL_SIZE, defaultMinCellSize);
    }

    @Override
    public void onDestroy() {
        // Detaches the width listener and lets the controller release its resources before the
        // base class is destroyed.
        labelsRecyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        labelsViewController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initScreen is called only after onCreateView has built the adapter and placeholders.
        labelsViewController.initScreen();
    }

    private void inflateEmptyView(ViewGroup emptyView) {
        // Inflates the big placeholder layout with emptyView as its parent, then fills it with
        // texts and an image from the controller.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);
        TextView titleView = emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView textView = emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        TextView extraTextView = emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholderExtra);
        ImageView imageView = emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        titleView.setText(labelsViewController.getEmptyViewTitle());
        textView.setText(labelsViewController.getEmptyViewText());

        String stepsText = labelsViewController.getEmptyViewStepsText();

        // When the controller returns no steps text, the extra line keeps the visibility it has in
        // the layout.
        if (stepsText != null) {
            extraTextView.setVisibility(View.VISIBLE);
            extraTextView.setText(stepsText);
        }

        imageView.setImageResource(labelsViewController.getEmptyViewResourceId());
    }

    @Override
    public void setLabels(final QueryResult qr) {
        // With no activity the fragment is no longer attached, so the result is closed at once to
        // release its data.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Here that we need to check adapter not null because it can happen that
                     * we changed view before the result is readied and so that this callback
                     * result is run in the previous view context at the time we can get a
                     * null pointer exception or it can be worst because the new view context can
                     * have the same adapter it is not null but wrong!!
                     */
                    if (labelsRVAdapter != null) {
                        // Expects a CursorQueryResult. The adapter takes its cursor in place of
                        // the previous one, so qr is not closed on this path.
                        CursorQueryResult cqr = (CursorQueryResult) qr;
                        labelsRVAdapter.changeCursor(cqr.getCursor());

                        // The count-based visibility is set first, then updateEmptyViewVisibility
                        // replaces it using isEmptyViewVisible, which can be overridden.
                        emptyView.setVisibility(qr.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                        updateEmptyViewVisibility();
                    } else {
                        // No adapter exists to take the cursor, so the result is closed here.
                        qr.close();
                    }
                }
            });
        } else {
            qr.close();
        }
    }

    /**
     * INVISIBLE, rather than GONE, keeps the empty view's space in the layout.
     */
    protected void updateEmptyViewVisibility() {
        if (isEmptyViewVisible()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts the adapter's items, which reflect the new cursor after changeCursor.
     */
    protected boolean isEmptyViewVisible() {
        return labelsRVAdapter.getItemCount() == 0;
    }

    @Override
    public void promptLabelName(final Label label) {
        // When offline, hasNetwork shows the no-connection message and no dialog opens.
        if (hasNetwork()) {
            final Localization loc = controller.getLocalization();
            final AndroidDisplayManager adm = (AndroidDisplayManager) controller.getDisplayManager();
            // One-element array, so the Runnable, built before the dialog exists, can read the id
            // that showDialogWithEditText returns.
            final int[] dialogId = new int[1];

            Context context = getContext();
            final EditText labelNameView = new EditText(context);
            labelNameView.setText(label.getName());
            labelNameView.setTextColor(ContextCompat.getColor(context, R.color.custom_main_foreground_color));

            String titleText = loc.getLanguageWithSource("add_to_label_picker_add_label_dialog_title", sourcePlugin.getTag());
            String okOptionText = loc.getLanguage("dialog_ok");
            String cancelOptionText = loc.getLanguage("dialog_cancel");
            Runnable firstAct = new Runnable() {
                public void run() {
                    // An empty name shows a localized message, and this branch does not dismiss
                    // the dialog.
                    if (labelNameView.getText().length() != 0) {
                        // Check network availability again, as the user could take a while to provide the
                        // label name
                        if (hasNetwork()) {
                            label.setName(labelNameView.getText().toString());
                            // Id -1, set by onOptionsItemSelected, means a new label. The picker
                            // opens so items can be chosen before the label is created. Any other
                            // id is renamed directly through the controller.
                            if (label.getId() == -1) {
                                launchPickItemActivity(label, LaunchPickItemOptions.CREATE);
                            } else {
                                labelsViewController.renameLabel(label);
                            }
                            // Reached only with a non-empty name and a live connection. If the
                            // network is gone by then, the dialog is not dismissed here.
                            Controller.getInstance().getDisplayManager()
                                    .dismissSelectionDialog((Screen) getContainerUiScreen(), dialogId[0]);
                        }
                    } else {
                        controller.getDisplayManager().showMessage(
                                loc.getLanguageWithSource("add_to_label_picker_add_label_empty_name", sourcePlugin.getTag()));

                    }
                }
            };

            dialogId[0] = adm.showDialogWithEditText((Screen) getContainerUiScreen(),
                    okOptionText, cancelOptionText,
                    firstAct, null, titleText, labelNameView);
        }
    }

    protected boolean hasNetwork() {
        // Returns false when there is no connection, after showing the localized
        // "no_connection_toast" text.
        return controller.getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getContainerUiScreen(),
                controller.getLocalization().getLanguage("no_connection_toast"));
    }

    @Override
    public void launchPickItemActivity(Label label, LaunchPickItemOptions option) {
        int requestCode = 0;
        Intent activityIntent;
        SourcePlugin labelSourcePlugin;
        // CREATE uses the fragment's own plugin. Other options look up the plugin that owns the
        // label and fall back to this fragment's plugin when none is found.
        if (LaunchPickItemOptions.CREATE.equals(option)) {
            labelSourcePlugin = sourcePlugin;
        } else {
            labelSourcePlugin = controller.getLabels().getSourcePluginForLabel(controller.getRefreshablePluginManager(), label);
            if (labelSourcePlugin == null) {
                labelSourcePlugin = sourcePlugin;
            }
        }
        // Remembered so onActivityResult can apply the picked items to this label;
        // onSaveInstanceState keeps its id across recreation.
        labelForPickActivity = label;
        activityIntent = new Intent(getContainerActivity(), AndroidPickItemsFromSource.class);
        activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, labelSourcePlugin.getId());
        switch (option) {
            case CREATE:
            case ADDTO: {
                // CREATE and ADDTO share the same multi-item config and differ only in their
                // request code.
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_labels");
                activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                if (option == LaunchPickItemOptions.CREATE) {
                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE;
                } else {
                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO;
                }
                break;
            }
            // SETCOVER picks a single item, passes the label id as labelFilter, and shows a fixed
            // page title whatever the count.
            case SETCOVER:
                final String title = controller.getLocalization().getLanguage("label_picker_title_setcover");
                String doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_label_cover");
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.isSingleItem = true;
                config.doneActionMessage = doneActionMessage;
                // A SerializableFunction rather than a plain lambda, so the title supplier can be
                // serialized with the config in the intent extra.
                config.pageTitleSupplier = new SerializableFunction<Integer, String>() {
                    @Override
                    public String apply(Integer count) {
                        return title;
                    }
                };
                config.labelFilter = label.getId();

                activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER;
                break;
        }
        startActivityForResult(activityIntent, requestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is stored; onViewStateRestored looks the label up again from it.
        if (labelForPickActivity != null) {
            outState.putLong(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION, labelForPickActivity.getId());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION)) {
                // The label is reloaded by id through a new Labels instance.
                labelForPickActivity = new Labels().getLabel(savedInstanceState.getLong(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result skips every action, but labelForPickActivity is still cleared below.
        if (resultCode == Activity.RESULT_OK) {
            long[] itemIds;
            switch (requestCode) {
                case REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE:
                    itemIds = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                    addToNewLabel(itemIds);
                    break;
                case REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER:
                    itemIds = (data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS));
                    // The cover flow is configured as single-item, so only the first returned id
                    // is used.
                    labelsViewController.setCover(itemIds[0], labelForPickActivity);
                    break;
                case REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO:
                    itemIds = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                    labelsViewController.addToLabel(AndroidUtils.convertLongArray(itemIds), labelForPickActivity);
                    break;
            }
        }
        // Cleared for every request code and result, so a later result cannot reuse this label.
        labelForPickActivity = null;
    }

    /**
     * Adds the picked ids to the label started from the name dialog (id -1), through the same
     * addToLabel call used by ADDTO.
     */
    protected void addToNewLabel(long[] ids) {
            labelsViewController.addToLabel(AndroidUtils.convertLongArray(ids), labelForPickActivity);
        labelForPickActivity = null;
    }

    @Override
    public void onDetach() {
        if (labelsRVAdapter != null) {
            // Passing null to changeCursor drops the adapter's cursor before the fragment
            // detaches.
            labelsRVAdapter.changeCursor(null);
        }

        // Reset because notifyCallerOfSelectedLabel can switch it on at runtime.
        isLabelPicker = false;
        super.onDetach();
    }

    @Override
    public boolean isLabelPicker() {
        return isLabelPicker;
    }

    /**
     * Check if the provided string is corresponding to an already existing label.
     * Compare the string with the cursor content in a case-unsensitive manner.
     *
     * @param labelName the label name to look for
     * @return true if a label with that name is already in the cursor
     */
    public boolean isLabelNameThere(String labelName) {
        // Walks the adapter's current cursor from its first row, parsing each row into a Label. An
        // empty cursor gives false. The cursor is left on the matching row, or past the last row.
        Cursor cursor = labelsRVAdapter.getCursor();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Label label = AndroidDataUtils.parseLabel(cursor);
                if (label.getName().equalsIgnoreCase(labelName)) {
                    return true;
                }
            } while (cursor.moveToNext());
        }
        return false;
    }

    @Override
    public void handleLabelClick(Label label) {
        // While the action mode is open, a tap toggles selection. Otherwise the activity and the
        // target fragment are both notified if they implement LabelPickerCallback, which also sets
        // isLabelPicker. The filtered label view then opens only when neither is a callback and
        // the fragment was not created as a picker.
        if (isMultiSelectOn()) {
            toggleSelection(label);
        } else {
            notifyCallerOfSelectedLabel(label, getContainerActivity());
            notifyCallerOfSelectedLabel(label, getTargetFragment());
            if (!isLabelPicker()) {
                launchSourceFilteredView(label);
            }
        }
    }

    private void toggleSelection(Label label) {
        labelsRVAdapter.toggleSelectionById(label.getId());
        int count = labelsRVAdapter.getSelectedItemCount();
        // Deselecting the last label finishes the action mode, whose onDestroyActionMode clears
        // the selection and nulls actionmode.
        if (count == 0) {
            actionmode.finish();
        } else {
            // With 2 labels selected, the title is the "actionbar_items_selected" text localized
            // with the number 2.
            actionmode.setTitle(Controller.getInstance().getLocalization().getLanguageWithNumber("actionbar_items_selected", count));
            actionmode.invalidate();
        }
    }

    private boolean isMultiSelectOn() {
        return actionmode != null;
    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        boolean result = false;
        // Without the multiselect argument, the long click returns false and is not consumed.
        if (isMultiSelectEnabled()) {
            if (actionmode == null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity == null) {
                    return result;
                }
                // The action mode is started before handleLabelClick, so that call sees
                // multi-select on and toggles the long-pressed label. If the mode is already open,
                // the long click just toggles.
                actionmode = activity.startSupportActionMode(getActionmodeCallback());
            }
            handleLabelClick(label);
            result = true;
        }
        return result;
    }

    private boolean isMultiSelectEnabled() {
        Bundle extras = getArguments();
        // "EXTRA_LABELS_SUPPORT_MULTISELECT" defaults to false, and missing arguments also give
        // false.
        return extras != null && extras.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
    }

    private ActionMode.Callback getActionmodeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.labels_multiselect_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result;

                switch (item.getItemId()) {
                    case R.id.menu_merge_labels:
                        result = mergeLabels(mode);
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }

            // Merges the selected label ids through the controller. Errors are shown as an alert
            // dialog, and a yes answer finishes the action mode. The controller's return value
            // becomes the click result.
            protected boolean mergeLabels(final ActionMode mode) {

                Consumer<String> errorDisplayer = new Consumer<String>() {
                    @Override
                    public void accept(String error) {
                        showMessage(error);
                    }
                };

                Consumer<Boolean> answerHandler = new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean answerYes) {
                        // Checks the field rather than the passed mode, so nothing is finished if
                        // the action mode has already been destroyed and actionmode is null.
                        if (answerYes && actionmode != null) {
                            actionmode.finish();
                        }
                    }
                };
                return labelsViewController.mergeLabels(labelsRVAdapter.getSelectedItemsIds(), answerHandler, errorDisplayer);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the selection and nulls the field, so isMultiSelectOn turns false and
                // taps open labels again.
                labelsRVAdapter.clearSelection();
                actionmode = null;
            }
        };
    }

    private void showMessage(String message) {
        // Shows the message as an alert dialog on the container screen.
        PlatformFactory.getDialogManager().showAlertDialog((Screen) getContainerUiScreen(), message);
    }

    private void notifyCallerOfSelectedLabel(Label label, Object caller) {
        // Any caller that does not implement LabelPickerCallback, including null, is ignored.
        if (caller instanceof LabelPickerCallback) {
            isLabelPicker = true;
            ((LabelPickerCallback) caller).onLabelSelected(label);
        }
    }

    protected void launchSourceFilteredView(Label label){
        // Opens the label through the display manager, passing null as the second argument.
        Controller.getInstance().getDisplayManager().showLabel(label, null);
    }

    protected boolean isLabelSharingAvailable() {
        // Delegates to the controller with the plugin, the external services and the picker flag;
        // createAdapter calls it.
        return labelsViewController.isShareAvailable(sourcePlugin, externalServices, isLabelPicker);
    }

    @Override
    public void reportAnalytics(String tag, HashMap<String, String> extras) {
        // Passes this class's simple name as the source tag.
        LabelsSharingReporter.reportAnalytics(tag, extras, TAG_LOG);
    }

    @Override
    public void scrollToTop() {
        // Jumps to the first row without animation.
        labelsRecyclerView.scrollToPosition(0);
    }

    @Override
    public void scrollToItem(long itemId) {
        // Does nothing before the view exists. It searches the adapter linearly for the stable id;
        // if no row matches, it scrolls to position 0, as scrollToTop does.
        if (labelsRecyclerView != null) {
            int position = 0;
            RecyclerView.Adapter adapter = labelsRecyclerView.getAdapter();
            int itemCount = adapter.getItemCount();
            for(int i = 0; i < itemCount; i++){
                if(adapter.getItemId(i) == itemId) {
                    position = i;
                    break;
                }
            }
            labelsRecyclerView.scrollToPosition(position);
        }
    }
}
