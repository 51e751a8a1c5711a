package com.gallavio.android.controller;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * A tooltip callback that does nothing; subclasses override only the events they need.
 */
public class BaseTooltipCallback implements Tooltip.Callback {

    @Override
    public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView view) {
    }

    @Override
    public void onTooltipShown(Tooltip.TooltipView view) {
    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView view) {
    }
}
