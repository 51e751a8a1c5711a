package com.gallavio.android;

import android.app.Activity;
import android.view.View;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Store;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility class using the tooltip library to display just-in-time tips to the user.
 * Only shows one tip at a time and tries not to overwhelm the user by only showing one tip
 * at a time over a set period of  time (one each day at most)
 */
public class JITTipsController {
    //Minimum milliseconds passed since the last tip shows in order for another one to be shown
    //One day at the moment
    private static final long JIT_MIN_DISTANCE = 24L * 3600L * 1000L;
    //How long an individual tip shows on screen
    private static final int JIT_TIP_DURATION = 8000;
    //How long until a tip is first seen (gives time for other elements on screen
    //to be first to attract attention
    private static final int JIT_TIP_FIRST_APPEARANCE_DELAY = 1000;

    /**
     * Renaming these keys loses the persisted timestamp and dismissed set, so every tip becomes
     * eligible again.
     */
    private static final String STORE_KEY_JIT_TOOLTIP_TIMESTAMP = "STORE_KEY_JIT_TOOLTIP_TIMESTAMP";
    private static final String STORE_KEY_JIT_SHOWN_TOOLTIPS = "STORE_KEY_JIT_SHOWN_TOOLTIPS";

    private Store store;

    public JITTipsController() {
        this.store = Controller.getInstance().getStore();
    }

    public enum Tip {

        SOURCEHOLDER_FRAGMENT_SHARE("jit_tip_preview_share", R.id.menuid_fragment_share),
        SOURCEHOLDER_FRAGMENT_EDIT("jit_tip_preview_edit", R.id.menuid_fragment_edit),
        SOURCEHOLDER_FRAGMENT_FAVORITE("jit_tip_preview_favorite", R.id.menuid_fragment_mark_non_favorite);
        private String messageKey;
        private int viewId;

        Tip(String messageKey, int viewId) {
            this.messageKey = messageKey;
            this.viewId = viewId;

        }

        public String getMessageKey() {
            return messageKey;
        }

        public int getViewId() {
            return viewId;
        }
    }

    /**
     * Displays a tip from the given list, subject to viability criteria.
     *
     * @param activity    The activity in which the respective tooltips are displayed
     * @param jitTooltips The candidate tips, one of which not yet dismissed is shown
     */
    public void showJitTips(Activity activity, Tip... jitTooltips) {
        // With no stored timestamp the default is 0, so the first call always passes. Example: a
        // tip shown at time T blocks further tips until T + 86,400,000 ms.
        if (System.currentTimeMillis() < retrieveTimestamp() + JIT_MIN_DISTANCE) {
            return;
        }

        // Tips are tried in random order and the first one not dismissed is shown. An empty list
        // or an all-dismissed list shows nothing. Only dismissJitTips marks a tip as shown, so a
        // tip that was displayed but not dismissed can appear again after a day.
        Observable
                .fromIterable(shuffleTips(jitTooltips))
                .filter(tip -> !retrieveShownTips().contains(tip))
                .firstElement()
                .subscribe(tip -> {
                    handleTooltipShow(activity, tip);
                });
    }

    /**
     * Dismisses all of the passed in tips
     *
     * @param jitTooltips The tips to remove
     */
    public void dismissJitTips(Tip... jitTooltips) {
        for (Tip tip : jitTooltips) {
            addToShownTips(tip);
        }
    }

    private List<Tip> shuffleTips(Tip... jitTooltips) {
        // Arrays.asList is backed by the varargs array, so the shuffle reorders the caller's array
        // in place.
        List<Tip> shuffledList = Arrays.asList(jitTooltips);
        Collections.shuffle(shuffledList);
        return shuffledList;
    }

    private void handleTooltipShow(Activity activity, Tip tip) {
        if (activity != null) {
            // The activity stays referenced until the 1000 ms timer fires. The view lookup then
            // happens on the main thread.
            Observable.timer(JIT_TIP_FIRST_APPEARANCE_DELAY, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        showTooltip(activity, tip);
                    });
        }
    }

    private void showTooltip(Activity activity, Tip tip) {
        View view = activity.findViewById(tip.getViewId());
        if (view != null) {
            // Clears any visible tooltip so that only one tip is on screen at a time.
            Tooltip.removeAll(activity);
            String message = Controller.getInstance().getLocalization().getLanguage(tip.getMessageKey());
            Tooltip.TooltipView tooltip = Tooltip.make(activity,
                    new Tooltip.Builder()
                            .anchor(view, Tooltip.Gravity.TOP)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, JIT_TIP_DURATION)
                            .fitToScreen(true)
                            .text(message)
                            .withArrow(true)
                            .withOverlay(true)
                            .withStyleId(R.style.tool_tip_balloon_layout));
            tooltip.show();
            // The timestamp is updated only when the anchor view exists, so a tip whose view is
            // missing does not use up the day.
            updateTimestamp();
        }
    }

    private long retrieveTimestamp() {
        return store.get(STORE_KEY_JIT_TOOLTIP_TIMESTAMP, Long.class, 0L);
    }

    private void updateTimestamp() {
        store.put(STORE_KEY_JIT_TOOLTIP_TIMESTAMP, System.currentTimeMillis());
    }

    private HashSet<Tip> retrieveShownTips() {
        // Stored values are enum constant names. Tip.valueOf throws on an unknown name, so
        // renaming or removing a constant affects sets that are already saved.
        HashSet<String> shownTipsKeys = store.get(STORE_KEY_JIT_SHOWN_TOOLTIPS, HashSet.class, new HashSet());
        HashSet<Tip> result = io.reactivex.Observable.fromIterable(shownTipsKeys)
                .map(key -> Tip.valueOf(key))
                .collectInto(new HashSet<Tip>(), (tips, tip) -> tips.add(tip))
                .blockingGet();
        return result;
    }

    private void updateShownTips(HashSet<Tip> shownTips) {
        HashSet<String> keysSet = io.reactivex.Observable.fromIterable(shownTips)
                .map(tip -> tip.name())
                .collectInto(new HashSet<String>(), (strings, name) -> strings.add(name))
                .blockingGet();
        store.put(STORE_KEY_JIT_SHOWN_TOOLTIPS, keysSet);
    }

    /**
     * This is a read-modify-write of the whole set. Dismissing the same tip twice leaves it
     * unchanged.
     */
    private void addToShownTips(Tip tip) {
        HashSet<Tip> shownTips = retrieveShownTips();
        shownTips.add(tip);
        updateShownTips(shownTips);
    }


}
