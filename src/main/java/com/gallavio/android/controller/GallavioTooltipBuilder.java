/*
 * Creates tooltip builders preset with the app's balloon style, an arrow, no overlay, fitting to
 * the screen and timed closing.
 */
package com.gallavio.android.controller;

import com.gallavio.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class GallavioTooltipBuilder {

    /**
     * Timeout passed to closePolicy together with TOUCH_NONE, so touches are not set to close the
     * tooltip and this timeout closes it.
     */
    private static final int HIDE_TOOLTIP_TIMEOUT = 20000;

    public static Tooltip.Builder getBuilder(){
        return prepare(new Tooltip.Builder());
    }
    /**
     * Same presets, with the id passed to the Builder constructor.
     */
    public static Tooltip.Builder getBuilder(int id){
        return prepare(new Tooltip.Builder(id));
    }

    private static Tooltip.Builder prepare(Tooltip.Builder builder){
        return builder
                .closePolicy(Tooltip.ClosePolicy.TOUCH_NONE, HIDE_TOOLTIP_TIMEOUT)
                .fitToScreen(true)
                .withArrow(true)
                .withOverlay(false)
                .withStyleId(R.style.tool_tip_balloon_layout);
    }

}
