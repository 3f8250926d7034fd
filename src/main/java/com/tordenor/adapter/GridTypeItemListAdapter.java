/*
 * Filters a list of items down to those of type "1", "2" or "3", pairs them two per grid row and
 * draws each row as four image cells, with every item taking two adjacent cells.
 * refreshOnDatasetChanged rebuilds the pairs from mOriginalValues; the constructor calls it, and
 * so does notifyDataSetChanged, which setList triggers. count then holds the number of rows.
 * getView inflates a fresh row for each position and sets the height of the four cell containers
 * to imageSize, which the constructor computes once from the screen width. It then loads each
 * item's pictures by type, and tapping either of an item's cells opens that item's post.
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
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.tordenor.R;
import com.tordenor.SinglePostWithCommentsFragment;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows the items two per row in a grid.
 */

public class GridTypeItemListAdapter extends BaseAdapter {

    CommonItem mItem;
    /**
     * One two-slot array per grid row, in display order; slot 1 is null only on the last row when
     * the filtered list has an odd length.
     */
    List<Item[]> mItemsList;
    /**
     * Items from mOriginalValues whose type is "1", "2" or "3", kept in their original order;
     * items of any other type are dropped and never shown.
     */
    List<Item> mDisplayedValues;
    /**
     * The caller's list, held by reference, so edits to it appear only after notifyDataSetChanged
     * rebuilds the rows.
     */
    List<Item> mOriginalValues;
    /**
     * Number of rows, not items: 5 filtered items give 3 rows.
     */
    int count;
    LayoutInflater inflater;
    FragmentActivity activity;
    int deviceWidth;
    int deviceHeight;
    /**
     * Height in pixels given to each of the four cell containers in every row.
     */
    int imageSize;
    float scale;
    /**
     * Padding for type "2" placeholder icons. It is always 0 in this adapter, so the icon fills
     * its cell.
     */
    int dpAsPixels;

    /**
     * The pairs are rebuilt before the base call, so when the list view asks for getCount and
     * getView it already sees the new rows.
     */
    @Override
    public void notifyDataSetChanged() {
        refreshOnDatasetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the source list and rebuilds the rows at once through notifyDataSetChanged.
     */
    public void setList(List<Item> commonItems) {
        mOriginalValues=commonItems;
        notifyDataSetChanged();
    }

    /**
     * Filters, then pairs. A switch on a String throws NullPointerException when the value is
     * null, so every item needs a non-null type, and mOriginalValues itself must not be null.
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

        // Steps two items at a time. With 5 items: i=0 gives [0,1], i=2 gives [2,3], and i=4
        // stores item 4 and then breaks, giving [4,null].
        for (int i = 0; i < size; i = i + 2) {
            Item[] items = new Item[2];
            for (int j = 0; j < 2; j++) {
                items[j] = mDisplayedValues.get(i + j);
                // Stops before get(i + j) could read past the end. With an even size the check
                // also fires after slot 1 of the last pair is filled, which changes nothing.
                if ((i + j) + 1 >= size) {
                    break;
                }
            }
            mItemsList.add(items);
        }
        count = mItemsList.size();

    }

    /**
     * The context is cast to FragmentActivity, so passing any other Activity throws
     * ClassCastException. The rows are built before activity is set because
     * refreshOnDatasetChanged only reads mOriginalValues.
     */
    public GridTypeItemListAdapter(Activity context, List<Item> commonItems) {
        mOriginalValues = commonItems;
        refreshOnDatasetChanged();
        activity = (FragmentActivity) context;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the size of the window's default display in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        // A quarter of the screen width, using integer division, minus one medium margin. For
        // example, a 1080 px wide screen and a 20 px margin give 270 - 20 = 250 px.
        imageSize = deviceWidth / 4 - context.getResources().getDimensionPixelSize(R.dimen.margin_common_medium_x);

        scale = activity.getResources().getDisplayMetrics().density;
        dpAsPixels = 0;
    }

    /**
     * Reports rows, so the list view asks for one getView per pair of items.
     */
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
        // A new row is inflated on every call and convertView is not read, so no image, listener
        // or icon state from another position carries over.
        View row = inflater.inflate(R.layout.listrow_thumbs, null, true);
        ViewHolder holder = new ViewHolder();
        holder.imageView1 = row.findViewById(R.id.imageView1);
        holder.imageView2 = row.findViewById(R.id.imageView2);
        holder.imageView3 = row.findViewById(R.id.imageView3);
        holder.imageView4 = row.findViewById(R.id.imageView4);
        holder.r1 = row.findViewById(R.id.r1);
        holder.r2 = row.findViewById(R.id.r2);
        holder.r3 = row.findViewById(R.id.r3);
        holder.r4 = row.findViewById(R.id.r4);
        holder.videoIcon1 = row.findViewById(R.id.videoIcon1);
        holder.videoIcon2 = row.findViewById(R.id.videoIcon2);
        holder.videoIcon3 = row.findViewById(R.id.videoIcon3);
        holder.videoIcon4 = row.findViewById(R.id.videoIcon4);

        // The cell containers get the fixed height, and the images fill them. The casts require r1
        // to r4 to be direct children of a LinearLayout in listrow_thumbs.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.r1.getLayoutParams();
        layoutParams.height = imageSize;
        holder.r1.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) holder.r2.getLayoutParams();
        layoutParams.height = imageSize;
        holder.r2.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) holder.r3.getLayoutParams();
        layoutParams.height = imageSize;
        holder.r3.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) holder.r4.getLayoutParams();
        layoutParams.height = imageSize;
        holder.r4.setLayoutParams(layoutParams);

        row.setTag(holder);


        // Slot 0 is always filled, because every pair starts at an index below the filtered size;
        // only slot 1 can be null.
        final Item[] itemArray = mItemsList.get(position);

        if (itemArray[0] != null) {
            // Both images of an item open the same post. The post replaces the screen in
            // fragmentContainer and is put on the back stack, so Back resumes the grid. This
            // adapter passes 0 as the second argument, while GridTypeListAdapter passes 1.
            holder.imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                            SinglePostWithCommentsFragment.getInstance(itemArray[0],0), "SinglePostWithCommentsFragment").
                            addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });
            holder.imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                            SinglePostWithCommentsFragment.getInstance(itemArray[0],0), "SinglePostWithCommentsFragment").
                            addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });

            // Type "3" shows two thumbnails with video icons, "1" its two image URLs, and "2" a
            // fixed drawable in both cells. The filtering step ensures no other type reaches here.
            switch (itemArray[0].getItemType()) {
                case "3":
                    // Each Glide load fades the picture in with the fade-in animation resource
                    // once it arrives.
                    Glide.with(activity).load(itemArray[0].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(itemArray[0].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView2);

                    holder.r1.setPadding(0, 0, 0, 0);
                    holder.r2.setPadding(0, 0, 0, 0);

                    holder.imageView1.setPadding(0, 0, 0, 0);
                    holder.imageView2.setPadding(0, 0, 0, 0);
                    // The video icons are made visible only for type "3"; for the other types they
                    // keep the visibility the layout inflates them with.
                    holder.videoIcon1.setVisibility(View.VISIBLE);
                    holder.videoIcon2.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    Glide.with(activity).load(itemArray[0].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(itemArray[0].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    holder.r1.setPadding(0, 0, 0, 0);
                    holder.r2.setPadding(0, 0, 0, 0);
                    holder.imageView1.setPadding(0, 0, 0, 0);
                    holder.imageView2.setPadding(0, 0, 0, 0);
                    break;
                case "2":
                    holder.imageView1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    // The placeholder comes straight from resources, with no Glide request.
                    holder.imageView1.setImageResource(R.drawable.ic_comm_select);
                    holder.imageView2.setImageResource(R.drawable.ic_comm_select);
                    break;
            }
        }


        // Right half of the row. On the last row of an odd list this is null, so imageView3 and
        // imageView4 keep their inflated state and get no click listener.
        if (itemArray[1] != null) {
            // Same navigation as the left cells, but for the second item of the pair.
            holder.imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                        SinglePostWithCommentsFragment.getInstance(itemArray[1],0), "SinglePostWithCommentsFragment").
                        addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });
            holder.imageView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                            SinglePostWithCommentsFragment.getInstance(itemArray[1],0), "SinglePostWithCommentsFragment").
                            addToBackStack("SinglePostWithCommentsFragment").commit();
                }
            });

            switch (itemArray[1].getItemType()) {
                case "3":
                    Glide.with(activity).load(itemArray[1].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(itemArray[1].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    holder.r3.setPadding(0, 0, 0, 0);
                    holder.r4.setPadding(0, 0, 0, 0);

                    holder.imageView3.setPadding(0, 0, 0, 0);
                    holder.imageView4.setPadding(0, 0, 0, 0);
                    holder.videoIcon3.setVisibility(View.VISIBLE);
                    holder.videoIcon4.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    // Each load has its own target, so loading the second URL first has no effect
                    // on the result.
                    Glide.with(activity).load(itemArray[1].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    Glide.with(activity).load(itemArray[1].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    holder.r3.setPadding(0, 0, 0, 0);
                    holder.r4.setPadding(0, 0, 0, 0);
                    holder.imageView3.setPadding(0, 0, 0, 0);
                    holder.imageView4.setPadding(0, 0, 0, 0);
                    break;
                case "2":
                    holder.imageView3.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView4.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView3.setImageResource(R.drawable.ic_comm_select);
                    holder.imageView4.setImageResource(R.drawable.ic_comm_select);
                    break;
            }
        }
        return row;
    }

    /**
     * Holds the row's twelve child views. getView fills a new holder on every call and stores it
     * as the row's tag.
     */
    class ViewHolder {
        private ImageView imageView1;
        private ImageView imageView2;
        private ImageView imageView3;
        private ImageView imageView4;
        private RelativeLayout r1;
        private RelativeLayout r2;
        private RelativeLayout r3;
        private RelativeLayout r4;
        private ImageView videoIcon1;
        private ImageView videoIcon2;
        private ImageView videoIcon3;
        private ImageView videoIcon4;
    }
}
