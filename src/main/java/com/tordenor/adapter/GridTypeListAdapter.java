/*
 * Filters items of type "1", "2" or "3", pairs them and shows each pair as one grid row of four
 * image cells, two per item, recycling rows through a ViewHolder. refreshOnDatasetChanged rebuilds
 * the pairs whenever the constructor, notifyDataSetChanged or setList runs, and count reports the
 * number of pairs. getView reuses convertView when the list view passes one, so the image views
 * are looked up and sized only once per row view. Each later call rebinds listeners and Glide
 * loads for the row's items. Tapping an item adds its post fragment over fragmentContainer and
 * pushes it on the back stack.
 */
package com.tordenor.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.tordenor.R;
import com.tordenor.SinglePostWithCommentsFragment;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a simple adapter for the grid view of the item list
 */

public class GridTypeListAdapter extends BaseAdapter {

    CommonItem mItem;
    /**
     * One two-slot array per grid row; slot 1 is null only on the last row of an odd-length
     * filtered list.
     */
    List<Item[]> mItemsList;
    List<Item> mDisplayedValues;
    /**
     * Caller's list, held by reference; changes show only after the rows are rebuilt.
     */
    List<Item> mOriginalValues;
    /**
     * Row count, not item count: 4 filtered items give 2 rows.
     */
    int count;
    LayoutInflater inflater;
    FragmentActivity activity;
    int deviceWidth;
    int deviceHeight;
    int imageSize;
    float scale;
    /**
     * Padding in pixels around type "2" placeholder icons, equal to 15 dp on this screen.
     */
    int dpAsPixels;

    /**
     * Rebuilding first means the list view sees the new count and rows when it redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        refreshOnDatasetChanged();
        super.notifyDataSetChanged();
    }

    public void setList(List<Item> commonItems) {
        mOriginalValues=commonItems;
        notifyDataSetChanged();
    }

    /**
     * A null list, or an item with a null type, throws here, since switching on a null String
     * throws NullPointerException. Items of any type other than "1", "2" or "3" are skipped.
     */
    void refreshOnDatasetChanged() {
        mDisplayedValues = new ArrayList<>();
        for (Item item : mOriginalValues)
            switch (item.getItemType()) {
                case "3":
                    mDisplayedValues.add(item);
                    break;
                case "2":
                    mDisplayedValues.add(item);
                    break;
                case "1":
                    mDisplayedValues.add(item);
                    break;
            }

        //Preparing for grid view //////////////////////
        mItemsList = new ArrayList<>();

        int size = mDisplayedValues.size();

        // With 4 items: i=0 gives [0,1] and i=2 gives [2,3]. With 3 items, i=2 stores item 2 and
        // breaks, giving [2,null].
        for (int i = 0; i < size; i = i + 2) {
            Item[] items = new Item[2];
            for (int j = 0; j < 2; j++) {
                items[j] = mDisplayedValues.get(i + j);
                // Prevents get(i + j) from reading past the last item.
                if ((i + j) + 1 >= size) {
                    break;
                }
            }
            mItemsList.add(items);
        }
        count = mItemsList.size();

    }

    /**
     * The context must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public GridTypeListAdapter(Activity context, List<Item> commonItems) {
        mOriginalValues = commonItems;
        refreshOnDatasetChanged();
        activity = (FragmentActivity) context;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        // Integer quarter of the screen width minus one medium margin. For example, 1440 px wide
        // with a 24 px margin gives 360 - 24 = 336 px.
        imageSize = deviceWidth / 4 - context.getResources().getDimensionPixelSize(R.dimen.margin_common_medium_x);

        scale = activity.getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels, rounded to the nearest whole pixel. At density 2.0, 30 + 0.5 =
        // 30.5 truncates to 30; at 1.5, 22.5 + 0.5 = 23.
        dpAsPixels = (int) (15 * scale + 0.5f);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A view is inflated and sized only the first time. Later calls reuse the view and holder
        // from the tag, so every bind below must overwrite whatever the previous position left.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_thumbs, null, true);
            holder = new ViewHolder();
            holder.imageView1 = convertView.findViewById(R.id.imageView1);
            holder.imageView2 = convertView.findViewById(R.id.imageView2);
            holder.imageView3 = convertView.findViewById(R.id.imageView3);
            holder.imageView4 = convertView.findViewById(R.id.imageView4);

            // Here the image views themselves get the fixed height, so they must have
            // LinearLayout.LayoutParams in listrow_thumbs.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView1.getLayoutParams();
            layoutParams.height = imageSize;
            holder.imageView1.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.imageView2.getLayoutParams();
            layoutParams.height = imageSize;
            holder.imageView2.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.imageView3.getLayoutParams();
            layoutParams.height = imageSize;
            holder.imageView3.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.imageView4.getLayoutParams();
            layoutParams.height = imageSize;
            holder.imageView4.setLayoutParams(layoutParams);

            // Stores the holder so the else branch can fetch the four image views without another
            // lookup.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // On the last row of an odd list itemArray[1] is null, and the right half is emptied.
        final Item[] itemArray = mItemsList.get(position);

        if (itemArray[0] != null) {
            holder.imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // add leaves the grid fragment in the container under the post instead of
                    // removing it; Back pops the transaction and uncovers the grid. This adapter
                    // passes 1 as the second argument.
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, SinglePostWithCommentsFragment.getInstance(itemArray[0],1)
                    , "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });
            holder.imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, SinglePostWithCommentsFragment.getInstance(itemArray[0],1)
                            , "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });

            // Type "3" loads two thumbnails, "1" its two image URLs, and "2" the same drawable
            // into both cells through Glide, which also replaces any image still pending for a
            // recycled cell.
            switch (itemArray[0].getItemType()) {
                case "3":
                    Glide.with(activity).load(itemArray[0].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(itemArray[0].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    break;
                case "1":
                    Glide.with(activity).load(itemArray[0].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(itemArray[0].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    break;
                case "2":
                    // Insets the placeholder icon 15 dp from every edge of its cell.
                    holder.imageView1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    break;
            }
        }


        // Slot 1 is null only on the last row of an odd list.
        if (itemArray[1] != null) {
            holder.imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, SinglePostWithCommentsFragment.getInstance(itemArray[1],1)
                            , "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });
            holder.imageView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, SinglePostWithCommentsFragment.getInstance(itemArray[1],1)
                            , "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });

            switch (itemArray[1].getItemType()) {
                case "3":
                    Glide.with(activity).load(itemArray[1].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(itemArray[1].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    break;
                case "1":
                    Glide.with(activity).load(itemArray[1].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(itemArray[1].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    break;
                case "2":
                    holder.imageView3.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView4.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    break;
            }
        } else {
            // A recycled row still holds the previous row's right item.
            holder.imageView3.setOnClickListener(null);
            holder.imageView4.setOnClickListener(null);
            // Glide.clear cancels any load still running for the old item and empties the cell, so
            // a late result cannot fill it.
            Glide.clear(holder.imageView3);
            Glide.clear(holder.imageView4);
        }
        return convertView;
    }

    /**
     * Holds the four image views of a row. It is created with the row view and read back from its
     * tag on every reuse.
     */
    class ViewHolder {
        private ImageView imageView1;
        private ImageView imageView2;
        private ImageView imageView3;
        private ImageView imageView4;
    }
}
