/*
 * Builds album cards for a RecyclerView, each with a cover thumbnail under a gradient overlay, a
 * title, a row menu, an item count and a date range. Binding parses the label from the cursor,
 * fills the title and menu, and starts the local cover-bind task. It then shows any cached count
 * and date strings and starts a background thread that computes them, stores them in the caches
 * and posts them to the main thread. Montage menu visibility follows a subject fed by the feature
 * check, with one subscription per holder that is replaced on rebind and cleared on detach.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DetailedAlbumRVAdapter extends SquareLabelRVAdapter {
    private static final String TAG_LOG = DetailedAlbumRVAdapter.class.getSimpleName();

    /**
     * Starts as false and replays the latest value to each new subscriber, so a menu bound at any
     * time gets the current montage state at once.
     */
    protected final BehaviorSubject<Boolean> montageEnabled = BehaviorSubject.createDefault(false);
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Keyed by holder so a rebind can drop just that holder's earlier subscription instead of
     * stacking a new one.
     */
    private final Map<LabelViewHolder, Disposable> mMontageSubscriptions = new HashMap<>();

    private boolean isLabelSharingAvailable;

    /**
     * Strings keyed by label id; synchronized because background presenter threads write to them
     * while binds read them.
     */
    private Map<Long, String> mDateStringCache;
    private Map<Long, String> mCountStringCache;

    public DetailedAlbumRVAdapter(Screen screen, LabelsViewController labelsViewControler,
                                  SourcePlugin sourcePlugin, boolean isLabelSharingAvailable) {
        super(screen, labelsViewControler, sourcePlugin);
        this.isLabelSharingAvailable = isLabelSharingAvailable;
        mDateStringCache = Collections.synchronizedMap(new HashMap<>());
        mCountStringCache = Collections.synchronizedMap(new HashMap<>());

        MontagesFeatureCompat montageFeatureCompat = new MontagesFeatureCompat();
        // startWith(false) emits false first, and distinctUntilChanged drops repeats (false,
        // false, true reaches the subject as false, true); observeOn means the subject emits, and
        // menu visibility changes, on the main thread.
        montageFeatureCompat.isMontageFeatureSupported()
                .startWith(false)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(montageIsEnabled -> montageEnabled.onNext(montageIsEnabled));

    }

    @Override
    public DetailedLabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The thumbnail factory is chosen by the media type the source plugin reports for label
        // covers.
        ThumbnailViewFactory thumbFactory =
                MediaTypePluginManager
                        .createThumbnailViewFactoryProvider(containerScreen)
                        .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType());
        ThumbnailView thumb = thumbFactory.createCoverThumbnailView();

        Context context = parent.getContext();
        View thumbView = (View)thumb.getThumbnailView();
        // Inflated against the parent so the layout's own parameters apply, but not attached,
        // because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_albums_card, parent, false);
        LinearLayout coverContainer = view.findViewById(R.id.rowalbum_cover);
        coverContainer.removeAllViews();

        // A FrameLayout draws its children in the order they were added, so the gradient added
        // second lies over the thumbnail.
        FrameLayout coverAndGradientOverlay = new FrameLayout(context);
        coverAndGradientOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ImageView gradientView = new ImageView(context);
        gradientView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.album_cover_gradient, context.getTheme()));
        ((MediaBaseThumbnailView) thumbView).setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        // The cast just before this requires the factory's cover view to be a
        // MediaBaseThumbnailView; any other type throws ClassCastException.
        coverAndGradientOverlay.addView(thumbView);
        coverAndGradientOverlay.addView(gradientView);
        coverContainer.addView(coverAndGradientOverlay);

        return makeViewHolder(thumb, view);
    }

    @NonNull
    private DetailedLabelViewHolder makeViewHolder(ThumbnailView thumb, View view) {
        DetailedLabelViewHolder detailedLabelViewHolder = new DetailedLabelViewHolder(view);
        detailedLabelViewHolder.titleView = view.findViewById(R.id.cover_txt_album_name);
        detailedLabelViewHolder.countView = view.findViewById(R.id.cover_txt_items_share);
        detailedLabelViewHolder.coverView = thumb;
        detailedLabelViewHolder.menuView = view.findViewById(R.id.rowlabel_menu);
        detailedLabelViewHolder.itemsRangeDates = view.findViewById(R.id.cover_txt_album_date);
        // The tag lets code that only has the card view get its holder back.
        view.setTag(detailedLabelViewHolder);
        return detailedLabelViewHolder;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder originalHolder, int position) {
        // Assumes every holder came from onCreateViewHolder in this class.
        DetailedLabelViewHolder holder = (DetailedLabelViewHolder) originalHolder;
        Cursor cursor = mCursor;

        // Reads the label from the cursor's current row; this method never moves the cursor to
        // position, so the cursor must already be on that row.
        Label label = AndroidDataUtils.parseLabel(cursor);

        holder.titleView.setText(label.getName());
        holder.labelId = label.getId();
        // True only when the origin string equals the SHARED constant's name; a null origin counts
        // as not shared.
        holder.setIsSharedLabel(Labels.Origin.SHARED.toString().equals(label.getOrigin()));
        setupLabelRowMenu(label, holder, isLabelSharingAvailable);
        ThumbnailView.BindToken bindToken = holder.coverView.getBindToken(label.getId());
        LabelsRVAdapter<LabelViewHolder>.BindLocalTask localTask = getBindLocalTask(holder, label, bindToken, position);

        abortExistingAndExecuteThisTask(localTask);

        setItemViewClickListener(holder.itemView, label);

        asyncUpdateViews(holder, label);
    }

    /**
     * Cached strings show at once; when there are none the fields are cleared so a recycled card
     * does not keep the previous album's date and count. A new thread starts on every bind, cached
     * or not.
     */
    protected void asyncUpdateViews(DetailedLabelViewHolder holder, Label label) {
        if (mDateStringCache.containsKey(label.getId())) {
            holder.itemsRangeDates.setText(mDateStringCache.get(label.getId()));
        } else {
            holder.itemsRangeDates.setText(null);
        }
        if (mCountStringCache.containsKey(label.getId())) {
            holder.countView.setText(mCountStringCache.get(label.getId()));
        } else {
            holder.countView.setText(null);
        }
        Thread asyncTask = new Thread(new AsyncAlbumViewPresenter(label, holder, sourcePlugin));
        asyncTask.start();
    }

    @Override
    protected void setupLabelRowMenu(Label label, final LabelViewHolder holder,
                                     boolean isLabelSharingAvailable) {
        super.setupLabelRowMenu(label, holder, isLabelSharingAvailable);
        // Runs after the parent's setup, so tinting and the montage handling apply to the menu the
        // parent has already prepared.
        Menu menu = holder.menuView.getMenu();
        tintLabelMenuItems(menu);

        MenuItem montage = menu.findItem(R.id.menu_label_play_montage);
        // The replayed value applies immediately. Each bind replaces the holder's previous
        // subscription, and all of them are disposed together on detach.
        Disposable previous = mMontageSubscriptions.remove(holder);
        if (previous != null) {
            // Removing from a CompositeDisposable also disposes the subscription, so the old
            // subscription stops updating this holder's menu item.
            getCompositeDisposable().remove(previous);
        }
        // Because the subject replays, setVisible runs right away with the current state and again
        // on each change.
        Disposable subscription = montageEnabled.subscribe(
                montageIsEnabled -> montage.setVisible(montageIsEnabled),
                error -> Log.error(TAG_LOG, "error changing visibility of montage button", error));
        mMontageSubscriptions.put(holder, subscription);
        getCompositeDisposable().add(subscription);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // clear disposes every subscription but leaves the composite usable if the adapter is
        // attached again; the map is emptied to match.
        getCompositeDisposable().clear();
        mMontageSubscriptions.clear();

        super.onDetachedFromRecyclerView(recyclerView);
    }

    protected CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    protected void tintLabelMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the white filter does not affect other
                // uses of the same drawable.
                icon.mutate();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    protected int getShownIcons() {
        return 2;
    }

    @Override
    protected LabelsRVAdapter<LabelViewHolder>.BindLocalTask getBindLocalTask(LabelViewHolder holder, Label label, ThumbnailView.BindToken bindToken, int position) {
        // The album-specific bind task receives the holder's cover view, the label, the bind token
        // and the position.
        return new LabelsRVAdapter.AlbumBindLocalTask(holder.coverView, label, bindToken, position);
    }

    @Override
    protected Runnable getNewBindRemoteLabelCoverTask(Label label, ThumbnailView thumb, ThumbnailView.BindToken bindToken) {
        return new LabelsRVAdapter.BindRemoteLabelCoverForRemoteItem(label, (AndroidThumbnailView) thumb, bindToken);
    }

    @Override
    protected Context getStyledContext() {
        // Casts the screen to a Context, so the container screen must be one; the card menus are
        // styled with the white-toolbar theme.
        return new ContextThemeWrapper((Context) containerScreen, R.style.album_white_toolbar);
    }

    /**
     * Runs on its own thread, fills both caches for one label, then posts the new text to the main
     * thread.
     */
    public class AsyncAlbumViewPresenter implements Runnable {
        private Label label;
        private DetailedLabelViewHolder viewHolder;
        private SourcePlugin sourcePlugin;
        /**
         * Captured at construction so the post-back can check whether the holder has since been
         * rebound to another label.
         */
        private long currentItemId;

        public AsyncAlbumViewPresenter(Label label, DetailedLabelViewHolder viewHolder, SourcePlugin sourcePlugin) {
            this.label = label;
            this.viewHolder = viewHolder;
            this.sourcePlugin = sourcePlugin;
            this.currentItemId = label.getId();
        }

        @Override
        public void run() {
            Localization localization = Controller.getInstance().getLocalization();
            // Called before the date and count getters are read just below.
            label.buildLabelItemAndShareString(sourcePlugin);
            // The caches are written before posting, so a later bind of this label shows the
            // strings at once even if this card is not updated.
            mDateStringCache.put(currentItemId, label.getDateRepresentation());
            mCountStringCache.put(currentItemId, label.getLabelItemsAndState(localization));
            onPostExecute();
        }

        protected void onPostExecute() {
            runOnUiThread(() -> {
                // only update the holder if it still shows the same label
                if (label.getId() == viewHolder.labelId && currentItemId == viewHolder.labelId) {
                    viewHolder.itemsRangeDates.setText(label.getDateRepresentation());
                    viewHolder.countView.setText(mCountStringCache.get(currentItemId));
                }
            });
        }

        private void runOnUiThread(Runnable r) {
            // A new main-looper Handler per post; the runnable runs on the UI thread because only
            // that thread may touch the views.
            new Handler(Looper.getMainLooper()).post(r);
        }

    }

}
