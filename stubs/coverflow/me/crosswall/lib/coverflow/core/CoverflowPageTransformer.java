/*
 * Stand-in for the coverflow pager library, which no registry here serves: the page transformer
 * of the stations pager.
 */
package me.crosswall.lib.coverflow.core;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Scales each page down by its distance from the centre (by scale at one page away) and moves it
 * sideways by pagerMargin plus spaceValue per page, so a negative margin pulls the neighbours in
 * towards the centred page; rotationY turns them by that many degrees per page.
 */
public class CoverflowPageTransformer implements ViewPager.PageTransformer {
    private final float scale, pagerMargin, spaceValue, rotationY;

    public CoverflowPageTransformer(float scale, float pagerMargin, float spaceValue, float rotationY) {
        this.scale = scale;
        this.pagerMargin = pagerMargin;
        this.spaceValue = spaceValue;
        this.rotationY = rotationY;
    }

    @Override
    public void transformPage(View page, float position) {
        float pageScale = 1f - scale * Math.min(Math.abs(position), 1f);
        page.setScaleX(pageScale);
        page.setScaleY(pageScale);
        page.setTranslationX(position * (pagerMargin + spaceValue));
        page.setRotationY(position * rotationY);
    }
}
