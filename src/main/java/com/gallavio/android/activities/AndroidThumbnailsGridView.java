/*
 * Abstract fragment that shows a media collection in a RecyclerView, laid out as a list, a fixed
 * grid or a staggered mosaic according to the default layout type of the subclass's refreshable
 * plugin. onCreate reads the global controller's configuration and decides whether the instance is
 * retained; onCreateView builds the view, layout manager, subclass adapter and fast scroller, then
 * hands off to the controller through initView. The column count is computed lazily from the
 * measured width in dip after the first layout, recomputed on configuration changes, and changed
 * by pinch gestures in mosaic mode. Controller state goes into the saved Bundle as a serializable
 * map and is restored in onActivityCreated, while the empty-state view is rebuilt on the UI thread
 * whenever the adapter reports a full data change.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.adapter.MosaicMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.source.media.gallery.CustomSectionTitleIndicator;
import com.gallavio.android.source.media.gallery.CustomVerticalRecyclerViewFastScroller;
import com.gallavio.android.source.media.gallery.GridSpaceItemDecoration;
import com.gallavio.android.source.media.gallery.ListDividerItemDecoration;
import com.gallavio.android.source.media.gallery.MosaicSpaceItemDecoration;
import com.gallavio.android.source.media.gallery.TimelineFastScroller;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen showing the thumbnails grid.
 * Screen UI composition: thumbnails grid view (based on a recycler view).
 * Screen components:
 *
 * - thumbnails grid view (based on a recycler view): see ThumbnailsGridViewController.
 *
 * Screen layout:
 * frafullsource.xml.
 *
 * @see ThumbnailsGridViewController
 */
public abstract class AndroidThumbnailsGridView extends BasicFragment implements ThumbnailsGridView {

    /**
     * Tag for the trace and debug messages written in onDestroy, onConfigurationChanged and
     * onOptionsItemSelected.
     */
    private static final String TAG_LOG = AndroidThumbnailsGridView.class.getSimpleName();

    protected Controller globalController;

    // configuration params: global controller
    protected Customization customization;
    protected Localization localization;

    /**
     * Update this view when the controller updates the model.
     */
    protected ThumbnailsGridViewController thumbnailsGridViewController;

    protected RecyclerView recyclerGridView;

    protected TextView bucketView;

    protected RelativeLayout emptyView;

    protected MenuItem enterMultiselectMenuItem;
    protected Drawable icon_action_search;

    /**
     * Obtained from the cast factory in onCreate and used only when the options menu is built, to
     * decide the cast item's visibility.
     */
    private Cast castController;

    // current number of columns in the recycler view
    private int currentRecyclerViewSpansCount = -1;

    /**
     * Each tag is a distinct Object compared by reference in updateEmptyView, so a tag only
     * matches itself; the tag stored on emptyView records which empty layout is currently
     * inflated.
     */
    protected final Object NORMAL_EMPTY_VIEW_TAG = new Object();
    protected final Object SEARCH_EMPTY_VIEW_TAG = new Object();
    protected final Object PICK_FROM_SOURCE_EMPTY_VIEW_TAG = new Object();

    // key used as extra used to decide if retaining or not the controller instance
    public static final String EXTRA_NOT_RETAIN_INSTANCE = "EXTRA_NOT_RETAIN_INSTANCE";

    // key used to hold the controller state
    public static final String CONTROLLER_STATE = "controller_state";

    /**
     * Copied into the controller in onCreateView, so setIsSingleItemSelected only has an effect
     * when called before the view is created.
     */
    private boolean isSingleItemSelected = false;

    /**
     * Read in onCreateOptionsMenu, so setMultiSelectMenuVisibility must be called before the menu
     * is built for its value to apply.
     */
    private boolean isMultiSelectMenuVisible = true;

    private boolean isMenuCastVisible = true;

    // recycler view reference size
    public static final int RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP = 160;
    /**
     * Sizes in dip that drive the column count: the default size gives the initial count, and the
     * minimum size caps how many columns a pinch can add.
     */
    public static final int RECYCLER_VIEW_THUMB_MIN_SIZE_DIP = 80;
    /**
     * Lower bounds for the initial column count of the grid and mosaic layouts, and the starting
     * span counts of their layout managers before the width is known.
     */
    public static final int GRID_VIEW_COLUMNS_COUNT_DEFAULT = 3;
    public static final int MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize member attributes
        globalController = Controller.getInstance();
        customization = globalController.getCustomization();
        localization = globalController.getLocalization();

        // Enable the menu
        setHasOptionsMenu(true);
        CastControllerFactory castControllerFactory = CastControllerFactory.getFactory();
        castController = castControllerFactory.getCastByFactory(getActivity());

        // Retention is on by default; only an argument EXTRA_NOT_RETAIN_INSTANCE set to true turns
        // it off, e.g. true gives retainInstance false, while null arguments or a missing key keep
        // it true.
        boolean retainInstance = true;
        // check for the extra telling to not retain the instance
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey(EXTRA_NOT_RETAIN_INSTANCE)) {
                retainInstance = !arguments.getBoolean(EXTRA_NOT_RETAIN_INSTANCE, false);
            }
        }

        setRetainInstance(retainInstance);
    }

    /**
     * Delegates to the subclass's plugin; both onCreateView and attachFastScroller switch on this
     * value, so it must return the same type across one view creation.
     */
    public LayoutType getLayoutType() {
        return this.getRefreshablePlugin().getLayoutTypeDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(getMainViewId(), container, false);
        recyclerGridView = (RecyclerView) mainView.findViewById(R.id.fullsource_gridview);
        bucketView = (TextView) mainView.findViewById(R.id.timeframebucket_lbltitle);
        emptyView = (RelativeLayout) mainView.findViewById(R.id.fullsource_emptyview);
        bucketView.setVisibility(View.GONE);
        // getController creates the controller lazily, so this call also guarantees
        // thumbnailsGridViewController is non-null before initView at the end of this method.
        getController().setSingleItemSelected(isSingleItemSelected);
        // The RecyclerView width is only known after layout, so the column count is computed on
        // the first global layout; the listener removes itself so it runs once, and false keeps
        // any count already computed.
        recyclerGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                recyclerGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateRecyclerViewSpansCount(false);
            }
        });

        // Picks the item decoration and layout manager; the span counts set here are only starting
        // values replaced once the width is measured.
        switch (getLayoutType()) {
            case List:
                configureListLayout();
                break;
            case Grid:
                configureGridLayout();
                break;
            case Mosaic:
                configureMosaicLayout();
                break;
            default:
                break;
        }
        // The adapter comes from the subclass; updateRecyclerViewSpansCount also pushes span
        // counts into it when it is a MultipleRVAdapterWrapper or MosaicMediaMetadataRVAdapter.
        RecyclerView.Adapter rvAdapter = createRVAdapter();

        // setup the adapter to receive update notifications
        rvAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // if the adapter has no items, show the empty view
                updateEmptyView();
            }
        });

        recyclerGridView.setAdapter(rvAdapter);


        // The scroller is added to the layout's placeholder and bound to the RecyclerView so it
        // can track and drive its position.
        final CustomVerticalRecyclerViewFastScroller fastScroller =
                attachFastScroller((RelativeLayout)mainView.findViewById(R.id.fullsource_scrollbar_place_holder));

        fastScroller.setRecyclerView(recyclerGridView);

        // The section title bubble needs both an adapter implementing SectionItem and a subclass
        // returning true from showTimeFrameBucket; the base returns false, so bucketView stays
        // GONE here.
        if (rvAdapter instanceof SectionItem) {
            if (showTimeFrameBucket()) {
                CustomSectionTitleIndicator sectionTitleIndicator = new CustomSectionTitleIndicator(getActivity(), bucketView);
                fastScroller.setSectionIndicator(sectionTitleIndicator);
                fastScroller.setSectionIndicatorShown(showTimeFrameBucket());
            }
        }

        // Forwards scroll state and deltas to the fast scroller so its handle follows scrolling
        // done by touch or code.
        recyclerGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                fastScroller.onSimpleScroll(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                fastScroller.getOnScrollListener().onScrolled(recyclerView, dx, dy);
            }
        });

        getActivity().closeOptionsMenu();

        // let the controller know that we are ready (the model can eventually be
        // updated)
        thumbnailsGridViewController.initView();

        return mainView;
    }

    /**
     * Used for the mosaic layout, where attachFastScroller picks it instead of the standard
     * scroller.
     */
    private CustomVerticalRecyclerViewFastScroller createTimelineFastScroller() {
        return new TimelineFastScroller(getContext());
    }

    private CustomVerticalRecyclerViewFastScroller createStandardFastScroller() {
        CustomVerticalRecyclerViewFastScroller fastScroller = new CustomVerticalRecyclerViewFastScroller(getContext());
        // Right padding of 10 pixels keeps the handle off the screen edge.
        fastScroller.setPadding(0, 0, 10, 0);
        return fastScroller;
    }

    /**
     * Creates the scroller for the current layout type, docks it to the right edge at full height
     * inside the given container, and links it to the container screen when that screen implements
     * FastScrollerContainer.
     */
    private CustomVerticalRecyclerViewFastScroller attachFastScroller(RelativeLayout container) {
        CustomVerticalRecyclerViewFastScroller fastScroller;
        switch (getLayoutType()) {
            case Mosaic:
                fastScroller = createTimelineFastScroller();
                break;
            default:
                fastScroller = createStandardFastScroller();
                break;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fastScroller.setLayoutParams(params);
        container.addView(fastScroller);

        if (getContainerUiScreen() instanceof CustomVerticalRecyclerViewFastScroller.FastScrollerContainer) {
            fastScroller.setFastScrollerContainer((CustomVerticalRecyclerViewFastScroller.FastScrollerContainer) getContainerUiScreen());
        }

        return fastScroller;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code against the ordinal of OPEN_ITEM_SCREEN_ID; a missing or
        // negative RESULT_POSITION leaves the scroll position unchanged.
        if (requestCode == Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal() && resultCode == Activity.RESULT_OK) {
            // We are returning from the full screen view. Check if the result
            // intent contains a position to which to scroll
            if (data.hasExtra("RESULT_POSITION")) {
                int position = data.getIntExtra("RESULT_POSITION", -1);
                if (position >= 0) {
                    recyclerGridView.smoothScrollToPosition(position);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The controller fills a plain map, which is stored as a HashMap because the Bundle takes
        // a Serializable, so the values it puts there need to be serializable for the bundle to be
        // written.
        Map<String, Object> controllerState = new HashMap<String, Object>();
        thumbnailsGridViewController.saveState(controllerState);
        outState.putSerializable(CONTROLLER_STATE, (HashMap)controllerState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring here runs after onCreateView, where getController has already created the
        // controller, so restoreState always has a controller to call.
        if (savedInstanceState != null) {
            Map<String, Object> controllerState = (HashMap<String, Object>) savedInstanceState.getSerializable(CONTROLLER_STATE);
            if (controllerState != null) {
                thumbnailsGridViewController.restoreState(controllerState);
            }
        }
    }

    /**
     * Subclasses may return another layout, but it must contain the gridview, bucket title, empty
     * view and scrollbar placeholder ids looked up in onCreateView.
     */
    protected int getMainViewId() {
        return R.layout.frafullsource;
    }

    @Override
    public String getSearchFromFilter() {
        return "ALL";
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroy");
        }
        // Detaches the adapter and scroll listener before dropping the view reference; later
        // updateEmptyView, updateRecyclerView and scrollToItem calls see the null view and do
        // nothing.
        if (recyclerGridView != null) {
            recyclerGridView.setAdapter(null);
            recyclerGridView.setOnScrollListener(null);
        }
        recyclerGridView = null;
        thumbnailsGridViewController.onDestroy();
        thumbnailsGridViewController = null;

        // Undoes the tint set on the search icon in onCreateOptionsMenu.
        AndroidUtils.clearIconColorFilter(icon_action_search);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onConfigurationChanged");
        }

        // A new configuration such as a rotation changes the width, so after the next layout the
        // count is invalidated and recomputed; e.g. 360 dip becomes 640 dip and a grid goes from 3
        // to 4 columns.
        recyclerGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                recyclerGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateRecyclerViewSpansCount(true);
            }
        });

        getActivity().closeOptionsMenu();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With no container activity the menu is left as the superclass built it, so none of the
        // items below is inflated.
        Activity a = getContainerActivity();
        if (a != null) {
            inflater.inflate(R.menu.menu_fullsource, menu);

            // Show or hide the cast button
            if (isMenuCastVisible) {
                MenuItem menuCast = MenuCastController.changeMenuVisibility(menu, castController);
                if (menuCast != null) {
                    menuCast.setVisible(true);
                }
            } else {
                MenuCastController.removeCastMenuItem(menu);
            }

            // The tinted icon is kept in a field so onDestroy can clear the same drawable's color
            // filter.
            icon_action_search = a.getApplicationContext().getResources().getDrawable(R.drawable.toolbar_search);
            AndroidUtils.setIconColorFilter(icon_action_search);

            enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
            enterMultiselectMenuItem.setVisible(isMultiSelectMenuVisible);
        }
    }

    @Override
    public ThumbnailsGridViewController getController() {
        // Lazy creation through the subclass factory; every later call returns the same instance
        // until onDestroy clears it.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }

        return thumbnailsGridViewController;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // set the menu item as disabled if there are no items in recycler view
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.menuid_enter_multiselect) != null) {
            MenuItem multiSelect = menu.findItem(R.id.menuid_enter_multiselect);
            SpannableString s = new SpannableString(multiSelect.getTitle().toString());

            // With an empty or missing adapter, multiselect stays enabled only while a non-empty
            // search filter is set and the empty view is hidden; otherwise it is disabled and its
            // title grayed. A non-empty adapter enables it and resets the title to plain text.
            if (recyclerGridView.getAdapter() == null || recyclerGridView.getAdapter().getItemCount() == 0) {
                if ((getController() == null || (getController().getSearchFilter() != null && !getController().getSearchFilter().isEmpty()))
                        && emptyView.getVisibility() == View.GONE) {
                    multiSelect.setEnabled(true);
                } else {
                    multiSelect.setEnabled(false);
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                }
            } else {
                multiSelect.setEnabled(true);
            }
            multiSelect.setTitle(s);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        // Home acts as back; any other item returns false so the activity or other fragments can
        // handle it.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

	@Override
	public void runOnUIThread(final Runnable runnable) {
        // When the fragment is detached the runnable is dropped, not queued.
        Activity activity = getContainerActivity();
        if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

    protected void updateEmptyView() {
        updateEmptyView(false);
    }

    @Override
    public void updateEmptyView(final boolean forceRemoveAndInflate) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (recyclerGridView != null) {
                    if (recyclerGridView.getAdapter().getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);

                        // If the tag is not changed, it is not necessary to
                        // change the view, unless the caller forces it.
                        boolean mustChange = (getExpectedEmptyViewTag() != emptyView.getTag())
                                || forceRemoveAndInflate;

                        if (mustChange) {
                            // remove any child of the view group and proceed with
                            // the inflating again
                            emptyView.removeAllViews();

                            // inflate the right layout for the current view
                            inflateEmptyView(emptyView);
                        }
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    protected abstract ThumbnailsGridViewController createController();

    protected abstract RecyclerView.Adapter createRVAdapter();

    public abstract RefreshablePlugin getRefreshablePlugin();

    /**
     * The choice follows whether the controller reports a search filter, so it must agree with
     * what inflateEmptyView inflates and tags.
     */
    protected Object getExpectedEmptyViewTag() {
        return thumbnailsGridViewController.isFilteredBySearch() ? SEARCH_EMPTY_VIEW_TAG : NORMAL_EMPTY_VIEW_TAG;
    }

    /**
     * The base only fills the empty view while a search filter is active; subclasses override this
     * to supply other empty layouts and their tags.
     */
    protected void inflateEmptyView(ViewGroup emptyView) {
        if (thumbnailsGridViewController.isFilteredBySearch()) {
            inflateSearchEmptyView(this.emptyView);
        }
    }

    /**
     * Inflates the search empty layout into the group and tags it so updateEmptyView can tell it
     * is already in place.
     */
    protected void inflateSearchEmptyView(ViewGroup emptyView) {
        View.inflate(getContainerActivity(), R.layout.vwemptysearch, emptyView);
        emptyView.setTag(SEARCH_EMPTY_VIEW_TAG);
    }

    /*
    enable isSingleItemSelected for the controller
     */
    public void setIsSingleItemSelected(boolean value) {
        isSingleItemSelected = value;
    }

    /*
    set menu multiselect visibility
     */
    public void setMultiSelectMenuVisibility(boolean value) {
        isMultiSelectMenuVisible = value;
    }

    public void setMenuCastVisibility(boolean isVisible) {
        this.isMenuCastVisible = isVisible;
    }

    /**
     * Base screens show no section title bubble; subclasses override this to enable it for
     * SectionItem adapters.
     */
    public boolean showTimeFrameBucket() {
        return false;
    }

    /**
     * A vertical linear list with dividers; later span updates leave its layout manager untouched
     * and only reach span-aware adapters.
     */
    private void configureListLayout() {
        ListDividerItemDecoration listDividerItemDecoration = new ListDividerItemDecoration(getActivity());
        recyclerGridView.addItemDecoration(listDividerItemDecoration);
        recyclerGridView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }


    /**
     * Starts with two staggered columns and installs pinch detection; the touch listener returns
     * false so scrolling and item touches still reach the RecyclerView.
     */
    private void configureMosaicLayout() {
        //discuss: Might use this value as a scale factor instead of absolute value
        final int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);
        MosaicSpaceItemDecoration mosaicSpaceItemDecoration = new MosaicSpaceItemDecoration(spacingInPixels);
        recyclerGridView.addItemDecoration(mosaicSpaceItemDecoration);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT, StaggeredGridLayoutManager.VERTICAL);
        recyclerGridView.setLayoutManager(layoutManager);

        ScaleGestureDetector SGD = new ScaleGestureDetector(getContext(), new ScaleListener());
        recyclerGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SGD.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Starts with a three-column grid and spacing between cells; the count is replaced after the
     * first layout by the width-based value.
     */
    private void configureGridLayout() {
        //discuss: Might use this value as a scale factor instead of absolute value
        final int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page);
        GridSpaceItemDecoration mosaicSpaceItemDecoration = new GridSpaceItemDecoration(spacingInPixels);
        recyclerGridView.addItemDecoration(mosaicSpaceItemDecoration);
        recyclerGridView.setLayoutManager(new GridLayoutManager(getActivity(), GRID_VIEW_COLUMNS_COUNT_DEFAULT));

    }

    /**
     * Fades the list to half alpha over 100 ms, applies the span count already changed by the
     * pinch while dimmed, then fades back to full over 100 ms.
     */
    private void animateRecyclerLayoutChange() {
        Animation fadeOut = new AlphaAnimation(1f, .5f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateRecyclerViewSpansCount(false);
                Animation fadeIn = new AlphaAnimation(.5f, 1f);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(100);
                recyclerGridView.startAnimation(fadeIn);
            }
        });
        recyclerGridView.startAnimation(fadeOut);
    }

    /**
     * With invalidatePrevious true the count is recomputed from the width; with false the current
     * count, including pinch changes, is reused. Adapters and layout manager get the same value so
     * span lookups agree, and notifyDataSetChanged rebinds the items at the new size.
     */
    protected void updateRecyclerViewSpansCount(boolean invalidatePrevious) {
        if (invalidatePrevious) {
            invalidateRecyclerViewSpansCount();
        }
        final RecyclerView.Adapter adapter = recyclerGridView.getAdapter();
        // update the number of spans count in the current adapter. If is a MultipleRVAdapterWrapper.
        if (adapter instanceof MultipleRVAdapterWrapper) {
            ((MultipleRVAdapterWrapper) adapter).setSpanCount(getRecyclerViewSpansCount());
        }

        // update the number of spans count in the current adapter. If is a MosaicMediaMetadataRVAdapter.
        if (adapter instanceof MosaicMediaMetadataRVAdapter) {
            ((MosaicMediaMetadataRVAdapter) adapter).setSpanCount(getRecyclerViewSpansCount());
        }

        // update the number of spans count in the layout manager
        RecyclerView.LayoutManager layoutManager = recyclerGridView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getRecyclerViewSpansCount());
            recyclerGridView.getAdapter().notifyDataSetChanged();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getRecyclerViewSpansCount());
            recyclerGridView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * E.g. 1080 px at density 3.0 is 360 dip; 360 / 160 gives 2, raised to the grid default of 3.
     * A 1280 dip wide screen gives 8, above the default, so 8 is kept.
     */
    protected int getRecyclerViewSpansCount() {
        // initialize the number of spans here since there is the need for the size of the
        // recycler view, otherwise it will be initialized at 0.
        if (currentRecyclerViewSpansCount == -1) {
            currentRecyclerViewSpansCount = getRecyclerViewWidthDip() / getThumbDefaultSizeDip();
            // If with the default thumbnail width the total number of the columns is less than the minimum required
            // set it to the minimum (so no blanks areas will be shown).
            int recyclerViewSpansCountDefault = getRecyclerViewSpansCountDefault();
            currentRecyclerViewSpansCount = Math.max(currentRecyclerViewSpansCount, recyclerViewSpansCountDefault);
        }
        return currentRecyclerViewSpansCount;
    }

    /**
     * E.g. at 360 dip with 3 columns, 360 / 4 = 90 is above 80, so the count becomes 4; from 4,
     * 360 / 5 = 72 is not, so it stays 4.
     */
    protected int incrementRecyclerViewSpansCount() {
        // limit the thumbnail width to the minimum size
        if ((getRecyclerViewWidthDip() / (currentRecyclerViewSpansCount + 1)) > getThumbMinSizeDip()) {
            currentRecyclerViewSpansCount++;
        }
        return currentRecyclerViewSpansCount;
    }

    /**
     * The count never drops below one column.
     */
    protected int decrementRecyclerViewSpansCount() {
        // limit the number of spans to at least one
        if (currentRecyclerViewSpansCount > 1) {
            currentRecyclerViewSpansCount--;
        }
        return currentRecyclerViewSpansCount;
    }


    /**
     * Pixel width divided by display density, truncated to whole dip; it is 0 while the view is
     * not yet measured.
     */
    private int getRecyclerViewWidthDip() {
        return (int) (recyclerGridView.getMeasuredWidth() / getResources().getDisplayMetrics().density);
    }

    private int getThumbMinSizeDip() {
        return RECYCLER_VIEW_THUMB_MIN_SIZE_DIP;
    }

    private int getThumbDefaultSizeDip() {
        return RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP;
    }

    /**
     * Linear layouts fall back to one column, so their width-based count is never raised.
     */
    private int getRecyclerViewSpansCountDefault() {
        RecyclerView.LayoutManager layoutManager = recyclerGridView.getLayoutManager();
        return layoutManager instanceof GridLayoutManager ? GRID_VIEW_COLUMNS_COUNT_DEFAULT
                : layoutManager instanceof StaggeredGridLayoutManager ? MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT
                : 1;
    }

    /**
     * Resets to the -1 sentinel so the next getRecyclerViewSpansCount computes the count from the
     * current width.
     */
    protected void invalidateRecyclerViewSpansCount() {
        currentRecyclerViewSpansCount = -1;
    }

    @Override
    public void updateRecyclerView() {
        // Checks for a view and an adapter because the controller may call this before the view
        // exists or after onDestroy.
        if (recyclerGridView != null && recyclerGridView.getAdapter() != null) {
            recyclerGridView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Interface method: scroll to the top of the recyclerGridView
     */
    @Override
    public void scrollToTop() {
        if (recyclerGridView != null) {
            recyclerGridView.scrollToPosition(0);
        }
    }

    @Override
    public void scrollToItem(final long itemListId) {

        // Searches linearly by stable item id; when no item matches, position stays 0 and the list
        // scrolls to the top.
        if (recyclerGridView == null || recyclerGridView.getAdapter() == null) {
            return;
        }

        int position = 0;
        final RecyclerView.Adapter adapter = recyclerGridView.getAdapter();
        final int itemsCount = adapter.getItemCount();
        for (int i = 0; i < itemsCount; i++) {
            if (adapter.getItemId(i) == itemListId) {
                // faster than iterate over all, if we found the item we exit from the loop.
                position = i;
                break;
            }
        }
        recyclerGridView.scrollToPosition(position);
    }

    /**
     * Pinching apart (scale above 1) removes a column so thumbnails grow; pinching together adds
     * one, within the limits of the increment and decrement methods. The animation runs even when
     * a limit leaves the count unchanged.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (detector.getScaleFactor() != 0.0f) {
                if (detector.getScaleFactor() > 1.0f) {
                    decrementRecyclerViewSpansCount();
                } else if (detector.getScaleFactor() < 1.0f) {
                    incrementRecyclerViewSpansCount();
                }
                animateRecyclerLayoutChange();
            }
            return;
        }
    }
}
