/*
 * Feeds a fixed list of prebuilt page views to a ViewPager. instantiateItem adds the view at a
 * position to the container and returns that same instance as the page key, so isViewFromObject
 * matches pages by identity. destroyItem removes it again.
 */
package com.wellebex.lightview.guidepage;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideAdapter extends PagerAdapter {
    private List<View> views;

    public GuideAdapter() {
        super();
    }

    public GuideAdapter(List<View> views) {
        super();
        this.views = views;
    }

    public int getCount() {
        return views.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    public Object instantiateItem(View container, int position) {

        ((ViewPager) container).addView(views.get(position));
        return views.get(position);
    }

    /**
     * Creates the list lazily, so views can also be added after the no-argument constructor.
     */
    public boolean addView2(View v) {
        if (views == null) views = new ArrayList<View>();
        return views.add(v);
    }
}
