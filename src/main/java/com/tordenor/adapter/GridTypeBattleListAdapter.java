/*
 * Shows battles as a grid with two battles per row, each battle taking two side-by-side image
 * views of height imageSize. refreshOnDatasetChanged keeps only battles of types "1", "2" and "3"
 * from the source list and groups them in pairs. The constructor and notifyDataSetChanged both run
 * it, so setList or any notify rebuilds the rows. getView loads each battle's images with Glide
 * according to its type and makes either image open SingleBattleWithCommentsFragment for that
 * battle, carrying moreOption and viewType.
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
import com.tordenor.SingleBattleWithCommentsFragment;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.CommonItem;

import java.util.ArrayList;
import java.util.List;

public class GridTypeBattleListAdapter extends BaseAdapter {
    /**
     * mOriginalValues holds the source list reference; mDisplayedValues is the filtered copy
     * rebuilt on each refresh.
     */
    List<BattleZone> mDisplayedValues, mOriginalValues;
    LayoutInflater inflater;
    /**
     * imageSize is the height given to all four image views in a row.
     */
    int deviceWidth, deviceHeight, imageSize;
    FragmentActivity activity;
    /**
     * Passed unchanged to SingleBattleWithCommentsFragment.getInstance together with viewType.
     */
    int moreOption;
    CommonItem mItem;
    private int viewType = 0;
    /**
     * One entry per row, each with two slots. When the displayed count is odd, the last entry's
     * second slot stays null.
     */
    List<BattleZone[]> battleZoneList;
    // 15dp padding converted to pixels
    int dpAsPixels;
    float scale;
    /**
     * Cached size of battleZoneList, returned by getCount.
     */
    int count;

    public GridTypeBattleListAdapter(Activity activity, List<BattleZone> objects, int moreOption, int viewType) {
        this.mOriginalValues = objects;
        // Runs before activity is assigned, which works because the refresh reads only
        // mOriginalValues.
        refreshOnDatasetChanged();
        this.activity = (FragmentActivity) activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;
        // Width split four ways minus a margin. For example, 1080 px wide gives 270 minus the
        // margin_common_medium_x pixel size.
        imageSize = (deviceWidth / 4) - activity.getResources().getDimensionPixelSize(R.dimen.margin_common_medium_x);
        scale = this.activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. Density 2.0 gives 30.5, cast to 30; density 1.5
        // gives 23.
        dpAsPixels = (int) (15 * scale + 0.5f);
        this.moreOption = moreOption;
        this.viewType = viewType;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the pairs before super, so count is already current when the list asks for
        // views again.
        refreshOnDatasetChanged();
        super.notifyDataSetChanged();

    }

    /**
     * Stores the given reference without copying it, then rebuilds through notifyDataSetChanged.
     */
    public void setList(List<BattleZone> list) {
        mOriginalValues = list;
        notifyDataSetChanged();
    }

    void refreshOnDatasetChanged() {
        mDisplayedValues = new ArrayList<BattleZone>();
        for (BattleZone battle : mOriginalValues) {
            int battleType = 0;
            // A null battle type throws NullPointerException here, since a String switch does not
            // accept null.
            switch (battle.getBattleType()) {
                case "1":
                    battleType = 2;
                    break;
                case "2":
                    battleType = 1;
                    break;
                case "3":
                    battleType = 0;
                    break;
                default:
                    battleType = -1;
                    break;
            }
            // The numbers only decide inclusion: types "1", "2" and "3" are kept and every other
            // value is dropped.
            switch (battleType) {
                case 0:
                    mDisplayedValues.add(battle);
                    break;
                case 1:
                    mDisplayedValues.add(battle);
                    break;
                case 2:
                    mDisplayedValues.add(battle);
                    break;
            }
        }
        // Group battles in pairs, one pair per row
        battleZoneList = new ArrayList<BattleZone[]>();
        int displaySize = mDisplayedValues.size();
        // Example with 5 battles: rows are [0,1], [2,3] and [4,null], so count is 3. At i=4 the
        // check 0+4+1>=5 breaks before slot 1 is filled.
        for (int i = 0; i < displaySize; i += 2) {
            BattleZone[] battleZones = new BattleZone[2];
            for (int j = 0; j < 2; j++) {
                battleZones[j] = mDisplayedValues.get(i + j);
                if (((i + j) + 1) >= displaySize) {
                    break;
                }
            }
            battleZoneList.add(battleZones);
        }
        count = battleZoneList.size();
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

    class ViewHolder {
        private ImageView imageView1;
        private ImageView imageView2;
        private ImageView imageView3;
        private ImageView imageView4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflated once per row view and then reused through the tag. Heights are set only here,
        // since imageSize does not change after construction.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listrow_thumbs, null, true);
            holder.imageView1 = convertView.findViewById(R.id.imageView1);
            holder.imageView2 = convertView.findViewById(R.id.imageView2);
            holder.imageView3 = convertView.findViewById(R.id.imageView3);
            holder.imageView4 = convertView.findViewById(R.id.imageView4);
            // This cast needs each image view's parent in listrow_thumbs to be a LinearLayout.
            // Only the height is changed.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView1.getLayoutParams();
            layoutParams.height = imageSize;

            holder.imageView1.setLayoutParams(layoutParams);


            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.imageView2.getLayoutParams();
            layoutParams1.height = imageSize;
            holder.imageView2.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.imageView3.getLayoutParams();
            layoutParams2.height = imageSize;

            holder.imageView3.setLayoutParams(layoutParams2);
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) holder.imageView4.getLayoutParams();
            layoutParams3.height = imageSize;
            holder.imageView4.setLayoutParams(layoutParams3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listeners below capture this row's pair. Slot 0 is always filled by
        // the pairing.
        final BattleZone[] battleZoneArray = battleZoneList.get(position);
        //battle one image data setup
        if (battleZoneArray[0] != null) {
            // add, not replace, puts the detail fragment over the container and pushes it to the
            // back stack, so Back returns to this grid. Both images of a battle open the same
            // battle.
            holder.imageView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    activity.getSupportFragmentManager().beginTransaction()

                            .add(R.id.fragmentContainer,
                                    SingleBattleWithCommentsFragment
                                            .getInstance(battleZoneArray[0], moreOption, viewType),
                                    "SingleBattleWithCommentsFragment").addToBackStack("SingleBattleWithCommentsFragment")
                            .commit();
                }
            });


            holder.imageView2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer,
                                    SingleBattleWithCommentsFragment
                                            .getInstance(battleZoneArray[0], moreOption, viewType),
                                    "SingleBattleWithCommentsFragment").addToBackStack("SingleBattleWithCommentsFragment")
                            .commit();
                }
            });
            int battleType = 0;
            // In this switch type "3" loads the two thumbnails, "1" loads the full image URLs and
            // "2" loads the ic_comm_select icon. Any other type leaves the views as they are.
            switch (battleZoneArray[0].getBattleType()) {
                case "1":
                    battleType = 1;
                    break;
                case "2":
                    battleType = 2;
                    break;
                case "3":
                    battleType = 0;
                    break;
                default:
                    battleType = -1;
                    break;
            }

            switch (battleType) {
                case 0:
                    Glide.with(activity).load(battleZoneArray[0].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(battleZoneArray[0].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    break;
                case 1:
                    Glide.with(activity).load(battleZoneArray[0].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView1);
                    Glide.with(activity).load(battleZoneArray[0].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView2);
                    break;
                case 2:
                    // Insets the icon by dpAsPixels on every side of both views.
                    holder.imageView1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder
                            .imageView1);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder
                            .imageView2);
                    break;
            }
        }
        //battle two image data setup
        if (battleZoneArray[1] != null) {
            // Same setup as the first battle, using image views 3 and 4 for slot 1.
            holder.imageView3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer,
                                    SingleBattleWithCommentsFragment
                                            .getInstance(battleZoneArray[1], moreOption, viewType),
                                    "SingleBattleWithCommentsFragment").addToBackStack("SingleBattleWithCommentsFragment")
                            .commit();
                }
            });
            holder.imageView4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer,
                                    SingleBattleWithCommentsFragment
                                            .getInstance(battleZoneArray[1], moreOption, viewType),
                                    "SingleBattleWithCommentsFragment").addToBackStack("SingleBattleWithCommentsFragment")
                            .commit();
                }
            });
            int battleType = 0;
            // Same type mapping as for slot 0.
            switch (battleZoneArray[1].getBattleType()) {
                case "1":
                    battleType = 1;
                    break;
                case "2":
                    battleType = 2;
                    break;
                case "3":
                    battleType = 0;

                    break;
                default:
                    battleType = -1;
                    break;
            }

            switch (battleType) {
                case 0:

                    Glide.with(activity).load(battleZoneArray[1].getThumb1()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(battleZoneArray[1].getThumb2()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    break;
                case 1:
                    Glide.with(activity).load(battleZoneArray[1].getImage1Url()).animate(R.anim.abc_fade_in).into(holder.imageView3);
                    Glide.with(activity).load(battleZoneArray[1].getImage2Url()).animate(R.anim.abc_fade_in).into(holder.imageView4);
                    break;
                case 2:
                    holder.imageView3.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    holder.imageView4.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder
                            .imageView3);
                    Glide.with(activity).load(R.drawable.ic_comm_select).animate(R.anim.abc_fade_in).into(holder
                            .imageView4);
                    break;
            }

        } else {
            // Only the last row of an odd count reaches this branch. Pending loads are cleared and
            // the listeners removed, so a recycled row does not keep showing or opening the battle
            // it showed before.
            Glide.clear(holder.imageView3);
            Glide.clear(holder.imageView4);
            holder.imageView3.setOnClickListener(null);
            holder.imageView4.setOnClickListener(null);
        }
        return convertView;
    }


}
