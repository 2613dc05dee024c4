/*
 * Feeds a ViewPager one page per bitmap in Configurations.imagesForPreviewArray. Each page is an
 * inflated cell_photo layout showing that bitmap, and the page view itself is the key object the
 * pager tracks.
 */
package com.welsario.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import pl.droidsonroids.gif.GifImageView;

class UltraPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        // The page count follows the shared list's current size. Changing the list without
        // notifying the adapter leaves the pager out of step.
        return Configurations.imagesForPreviewArray.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.cell_photo, null);

        GifImageView ivPhoto = view.findViewById(R.id.cphImage);
        // Only positions 0 to 3 get a bitmap. A page at position 4 or later shows the layout with
        // no image set.
        switch (position) {
            case 0:
                ivPhoto.setImageBitmap(Configurations.imagesForPreviewArray.get(position));
                break;
            case 1:
                ivPhoto.setImageBitmap(Configurations.imagesForPreviewArray.get(position));
                break;
            case 2:
                ivPhoto.setImageBitmap(Configurations.imagesForPreviewArray.get(position));
                break;
            case 3:
                ivPhoto.setImageBitmap(Configurations.imagesForPreviewArray.get(position));
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity check is enough to
        // match them.
        return view == object;
    }

}
