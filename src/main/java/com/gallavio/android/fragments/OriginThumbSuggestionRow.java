/*
 * Drives one suggestion row of label thumbnails for a single label origin inside a given container
 * view, with a localized title and a "more" button. Each onResume builds a new
 * LabelsViewController for that origin, and that controller pushes query results back through
 * setLabels into a SquareLabelRVAdapter cursor. When the source plugin is the gallery plugin, the
 * row becomes a grid whose column count follows the container width. The label limit is kept equal
 * to that count, so the row fetches as many labels as fit. The row is visible only while the
 * adapter has items and, if a user feature is set, while that feature is active; onDetach releases
 * the listener, cursor and controller.
 */
package com.gallavio.android.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SquareLabelRVAdapter;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.dal.UserFeatureRepository;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.LinkedHashMap;

import sapi.models.features.Feature;

class OriginThumbSuggestionRow implements LabelsAnalyticsReporterView, LabelsView {
    private static final String TAG_LOG =OriginThumbSuggestionRow.class.getSimpleName() ;

    protected final SourcePlugin sourcePlugin;
    protected SquareLabelRVAdapter adapter;
    protected View containerView;
    protected Screen screen;
    private RecyclerView recyclerView;
    /**
     * Kept so setupView can hand it to each newly built controller, not only the current one.
     */
    private LabelsViewController.LabelClickHandler labelClickHandler;
    /**
     * The raw origin string, passed to the controller as the only origin filter.
     */
    private String origin;
    private LabelsViewController labelsViewController;
    /**
     * When non-null, row visibility also depends on this feature's status; see updateUi.
     */
    private UserFeatureRepository.UserFeature feature;
    /**
     * Held so the same listener instance can be removed in setupView and onDetach; null while none
     * is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Expects the container to hold the list, more-button and title views under these ids. The
     * horizontal linear manager set here is replaced by a grid in setupView when the plugin is
     * supported.
     */
    public OriginThumbSuggestionRow(View containerView,
                                    String origin,
                                    View.OnClickListener onMoreButtonClickListener,
                                    SourcePlugin sourcePlugin,
                                    Screen screen) {
        this.containerView = containerView;
        this.recyclerView = containerView.findViewById(R.id.search_suggestions_list);
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        View button = containerView.findViewById(R.id.search_suggestion_more_button);
        TextView title = containerView.findViewById(R.id.search_suggestion_title);

        title.setText(getOriginTitle(origin));
        this.origin = origin;
        recyclerView.setLayoutManager(new LinearLayoutManager(containerView.getContext(),
                LinearLayoutManager.HORIZONTAL, false));

        button.setOnClickListener(onMoreButtonClickListener);
    }

    /**
     * Stores the handler for later controllers and also applies it to the current one, if any.
     * Returns this cast to the caller's chosen type so calls can chain from subclasses.
     */
    public <T extends OriginThumbSuggestionRow> T withLabelClickHandler(LabelsViewController.LabelClickHandler labelClickHandler) {
        this.labelClickHandler = labelClickHandler;
        if (labelsViewController != null) {
            labelsViewController.setLabelClickHandler(labelClickHandler);
        }
        return (T) this;
    }


    /**
     * GEOLOCALIZED maps to places_title, TAGGED to scenes_title and FACE to faces_title. Any other
     * valid origin returns the raw origin string as the title, and so does an invalid one, after
     * it is logged.
     */
    private String getOriginTitle(String origin) {
        try {
            switch (Labels.Origin.from(origin)) {
                case GEOLOCALIZED:
                    origin = Controller.getInstance().getLocalization().getLanguage("places_title");
                    break;
                case TAGGED:
                    origin = Controller.getInstance().getLocalization().getLanguage("scenes_title");
                    break;
                case FACE:
                    origin = Controller.getInstance().getLocalization().getLanguage("faces_title");
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Log.error(TAG_LOG, "unexpected origin "+origin);
        }
        return origin;

    }

    @Override
    public void setLabels(QueryResult qr) {
        // With an adapter, the result's cursor is swapped in; without one, the result is closed so
        // it is not left open. The cast assumes every result handed here is a CursorQueryResult.
        Completable.fromRunnable(() -> {
            if (adapter != null) {
                CursorQueryResult cqr = (CursorQueryResult) qr;
                adapter.changeCursor(cqr.getCursor());
            } else {
                qr.close();
            }
        }).observeOn(AndroidSchedulers.mainThread())
            .subscribe();

    }

    /**
     * Loading state is not shown by this row.
     */
    @Override
    public void setLoadingViewVisibility(boolean loading) {

    }

    @Override
    public boolean isLabelPicker() {
        return false;
    }

    @Override
    public void updateView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reportAnalytics(String analyticsName,
                                HashMap<String, String> analyticsAttributes) {
    }

    /**
     * Only the gallery plugin gets an adapter and a visible row; for other plugins setupView hides
     * the container.
     */
    protected boolean isSupportedByRefreshblePlugin() {
        return sourcePlugin.getId() == RefreshablePluginManager.GALLERY_ID;
    }

    public void onResume() {
        // setupView must run first, since it creates the controller that initScreen is called on.
        setupView();
        labelsViewController.initScreen();
    }

    public void onDetach() {
        // Each step is null-checked, so calling this before onResume or a second time does nothing
        // extra. The click handler is cleared before the controller is destroyed.
        if (globalLayoutListener != null) {
            containerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        if (labelsViewController != null) {
            labelsViewController.setLabelClickHandler(null);
            labelsViewController.onDestroy();
            labelsViewController = null;
        }
    }

    /**
     * Needs a non-null adapter; it is reached only from setupView after the adapter is created and
     * from that adapter's data observer. With a feature set, the repository's stream is filtered
     * to the same feature name and mapped to ACTIVE status. Because of defaultIfEmpty(true), a
     * missing entry counts as active, so only a non-active match hides the row whatever its item
     * count.
     */
    protected void updateUi() {

        if (feature == null) {
            showContainer(adapter.getItemCount() > 0);
        } else {
            UserFeatureRepository.getInstance().getFeature(this.feature)
                    .filter(userFeature -> userFeature.getName().equals(this.feature.getName()))
                    .map(userFeature -> userFeature.getStatus() == Feature.Status.ACTIVE)
                    .defaultIfEmpty(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(featureFound -> {
                        if (featureFound) {
                            showContainer(adapter.getItemCount() > 0);

                        } else {
                            showContainer(false);
                        }
                    });
        }
    }

    protected void showContainer(boolean show) {
        // Posted to the view's queue, so the change runs on the UI thread even when called from an
        // Rx callback.
        containerView.post(() -> containerView.setVisibility(show ? View.VISIBLE : View.GONE));
    }

    /**
     * Sort columns in insertion order, each with a boolean flag; subclasses may override. Here the
     * only column is last_updated with false.
     */
    protected LinkedHashMap<String, Boolean> getOrderCriteria() {
        LinkedHashMap<String, Boolean> orderby = new LinkedHashMap<>();
        orderby.put("last_updated", false);
        return orderby;
    }

    private void setupView() {

        // Every resume rebuilds the controller; the old one is destroyed first so only one feeds
        // this row.
        if (labelsViewController != null) {
            labelsViewController.onDestroy();
            labelsViewController = null;
        }

        LinkedHashMap<String, Boolean> orderBy = getOrderCriteria();

        labelsViewController = new LabelsViewController(this,
                sourcePlugin,
                Controller.getInstance(),
                screen,
                new String[]{origin},
                orderBy)
                .withLimit("3");
        labelsViewController.setLabelClickHandler(labelClickHandler);

        if (isSupportedByRefreshblePlugin()) {
            adapter = new SquareLabelRVAdapter(screen, labelsViewController, sourcePlugin);
            // Runs once now, and again on every onChanged from the adapter through the observer
            // below.
            updateUi();

            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateUi();
                }
            });

            recyclerView.setAdapter(adapter);

            // The limit starts as "3", so the grid starts with 3 columns; the max raises a limit
            // of 0 to 1.
            int spanCount = Math.max(1, Integer.parseInt(labelsViewController.getLimit()));
            recyclerView.setLayoutManager(new GridLayoutManager(containerView.getContext(), spanCount));
            // Removed before re-adding, so repeated resumes do not stack layout listeners.
            if (globalLayoutListener != null) {
                containerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateSpanCount();
                };
            };
            containerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } else {
            containerView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every global layout; the cast holds because the listener is only registered after
     * the grid manager is set. The grid, limit and labels change only when the count differs. For
     * example, 5 against the current 3 triggers a reload, while an unchanged layout does not.
     */
    private void updateSpanCount() {
        GridLayoutManager m = (GridLayoutManager) recyclerView.getLayoutManager();

        int newSpanCount = getSpanCount();
        if (newSpanCount != m.getSpanCount()) {
            m.setSpanCount(newSpanCount);
            labelsViewController.setLimit(Integer.toString(newSpanCount));
            labelsViewController.updateLabels();
        }
    }

    private int getSpanCount() {
        // Columns that fit the current width, e.g. a width of 1080 px with 300 px thumbnails gives
        // 1080 / 300 = 3. Before layout the width is 0, giving 0, which the max raises to 1.
        int thumbnailSize = containerView.getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        int width = containerView.getWidth();
        int spanCount = width / thumbnailSize;
        return Math.max(1, spanCount);
    }

    /**
     * Call before onResume for the check to apply in updateUi. It returns the base type, so it
     * goes last in a chain.
     */
    public OriginThumbSuggestionRow dependsOnUserFeature(UserFeatureRepository.UserFeature feature) {
        this.feature = feature;
        return this;
    }
}
