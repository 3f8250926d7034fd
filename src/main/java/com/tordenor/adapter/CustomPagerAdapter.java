/*
 * A two-page pager that shows the item's first and second image URLs in the views of pager_item.
 * Tapping either image calls onback on the full-screen image fragment kept in Constantdata. Pages
 * are added to and removed from the container directly, and the object handed back to the pager is
 * the inflated view itself.
 */
package com.tordenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.tordenor.R;
import com.tordenor.app.TordenorApp;
import com.tordenor.pojo.CommonItem;
import com.tordenor.utility.Constantdata;

public class CustomPagerAdapter extends PagerAdapter {
    Context mContext;
    LayoutInflater mLayoutInflater;
    CommonItem mItem;

    public CustomPagerAdapter(Context context, CommonItem item) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItem = item;
    }

    @Override
    public int getCount() {
        // Fixed at two pages: position 0 shows image 1 and any other position shows image 2.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated root cast to LinearLayout, so pager_item's root must be
        // a LinearLayout here and in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        ImageView imageView = itemView.findViewById(R.id.imageView);
        if (position == 0) {
            TordenorApp.imageLoader.displayImage(mItem.getImage1Url(), imageView);
            container.addView(itemView);
        } else {
            TordenorApp.imageLoader.displayImage(mItem.getImage2Url(), imageView);
            container.addView(itemView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Constantdata.fscreenimgfrag.onback();
            }
        });


        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
