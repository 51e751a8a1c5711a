/*
 * Shows the fast scroller's section title in a TextView supplied by the caller, upper-casing each
 * section string. Position calls are forwarded to that view instead of the indicator, and callers
 * switch its visibility explicitly.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class CustomSectionTitleIndicator extends SectionTitleIndicator<String> {

    private final TextView mSectionView;

    public CustomSectionTitleIndicator(Context context, @NonNull TextView sectionView) {
        super(context);
        mSectionView = sectionView;
    }

    @Override
    public void setSection(@NonNull String section) {
        // toUpperCase with no argument uses the device's default locale.
        mSectionView.setText(section.toUpperCase());
    }

    public void setViewVisible(){
        mSectionView.setVisibility(View.VISIBLE);
    }

    public void setViewGone(){
        mSectionView.setVisibility(View.GONE);
    }

    @Override
    public void setX(float x) {
        mSectionView.setX(x);
    }

    @Override
    public void setY(float y) {
        mSectionView.setY(y);
    }
}
