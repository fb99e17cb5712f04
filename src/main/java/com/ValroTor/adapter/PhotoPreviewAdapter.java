/*
 * Backs a ViewPager of full-size images from a list of URLs. The pager asks getCount for the
 * number of pages and calls instantiateItem to build and attach the page at a position. It uses
 * isViewFromObject to match a page with its key, which is the view itself, and calls destroyItem
 * to detach the page. The constructor keeps the caller's list itself, so the pager sees any later
 * change to it.
 */
package com.ValroTor.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One page per image URL; each page is an ImageView that Picasso fills.
 */
public class PhotoPreviewAdapter extends PagerAdapter {

    private Context context;
    private List<String> list;

    public PhotoPreviewAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as the page key, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Picasso loads in the background, so the view is added empty and gets its drawable when
        // the image arrives.
        Picasso.with(context).load(list.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem only ever returns ImageViews.
        container.removeView((View) object);
    }
}
