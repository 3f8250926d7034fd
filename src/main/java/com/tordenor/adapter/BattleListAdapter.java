/*
 * Builds one row per battle from a BattleZone: title, both users, both sides and their counts.
 * battleType selects each side's look, and taps add fragments over fragmentContainer. A side opens
 * the full-screen viewer and the more button opens a dialog from ItemsListAdapter; in battle-zone
 * lists the title and comment controls open the single battle. Like listeners from
 * ItemsListAdapter get a Runnable that redraws the row's counts, and viewType 1 adds the winner's
 * medal label.
 */
package com.tordenor.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.Medal;
import com.tordenor.FullScreenImageFragment;
import com.tordenor.R;
import com.tordenor.SingleBattleWithCommentsFragment;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.User;

import java.util.List;

/**
 * Rows of battles: title, the two users and their two sides (photo, comment or video) with like
 * and comment counts. A side opens the full-screen viewer, the more button offers Tag and Share.
 */
public class BattleListAdapter extends BaseAdapter {

    /**
     * Only BATTLEZONE_MORE is compared in this class; SINGLE_BATTLE_MORE is passed on to the
     * single-battle screen it opens.
     */
    public static final int BATTLEZONE_MORE = 0;
    public static final int SINGLE_BATTLE_MORE = 1;
    public static final int NOTIFICATION_LOST_MORE = 2;
    public static final int NOTIFICATION_WON_MORE = 3;

    AppCompatActivity activity;
    List<BattleZone> battleList;
    LayoutInflater inflater;
    int moreOption;
    /**
     * 1 adds the winner's medal label; the value is also passed on unchanged to the single-battle
     * screen.
     */
    int viewType;

    public BattleListAdapter(AppCompatActivity activity, List<BattleZone> battleList, int moreOption, int viewType) {
        this.activity = activity;
        this.battleList = battleList;
        this.moreOption = moreOption;
        this.viewType = viewType;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return battleList.size();
    }

    @Override
    public Object getItem(int position) {
        return battleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: each call inflates a new row, so every listener below is
        // bound to exactly this row and battle, and no image from another battle can linger.
        final View row = inflater.inflate(R.layout.listrow_battle, parent, false);
        final BattleZone battle = battleList.get(position);

        ((TextView) row.findViewById(R.id.tvTitle)).setText(battle.getBattleTitle());
        showUser(row.findViewById(R.id.lnrUser1), row.findViewById(R.id.ivUser1),
                row.findViewById(R.id.tvUser1), battle.getUser1());
        showUser(row.findViewById(R.id.lnrUser2), row.findViewById(R.id.ivUser2),
                row.findViewById(R.id.tvUser2), battle.getUser2());

        // For type "3" the sides show thumbnails and for any other type the image URLs; with type
        // "2" the URL goes unused and the titles are shown as text.
        String type = battle.getBattleType();
        showSide(row, R.id.ivImage1, R.id.tvText1, R.id.ivVideo1, type,
                type.equals("3") ? battle.getThumb1() : battle.getImage1Url(), battle.getImage1Title());
        showSide(row, R.id.ivImage2, R.id.tvText2, R.id.ivVideo2, type,
                type.equals("3") ? battle.getThumb2() : battle.getImage2Url(), battle.getImage2Title());
        showCounts(row, battle);

        if (viewType == 1) {
            TextView tvMedal = null;
            // The winner id is matched against each user; when it matches neither, no label
            // appears.
            if (battle.getWinnerId().equals(battle.getUser1().getUserId())) {
                tvMedal = row.findViewById(R.id.tvMedal1);
            } else if (battle.getWinnerId().equals(battle.getUser2().getUserId())) {
                tvMedal = row.findViewById(R.id.tvMedal2);
            }
            if (tvMedal != null) {
                // valueOf throws IllegalArgumentException for a string that names no constant; a
                // medal of "silver" gives SILVER and then "Silver winner".
                String medal = Medal.valueOf(battle.getMedal().toUpperCase()).name();
                tvMedal.setText(medal.charAt(0) + medal.substring(1).toLowerCase() + " winner");
                tvMedal.setVisibility(View.VISIBLE);
            }
        }

        // Redraws this row's counts from the battle's current fields; it goes to both like
        // listeners, one built for side 0 and one for side 1.
        Runnable showCounts = new Runnable() {
            @Override
            public void run() {
                showCounts(row, battle);
            }
        };
        final OnAsyncTaskCompleteListener<Boolean> image1Listener = ItemsListAdapter.likeListener(battle, 0, showCounts);
        final OnAsyncTaskCompleteListener<Boolean> image2Listener = ItemsListAdapter.likeListener(battle, 1, showCounts);
        // What the viewer opens per side: the image URL for type "1", the thumbnail for type "3",
        // and otherwise the side's title, which for type "2" is its text.
        final String url1 = type.equals("1") ? battle.getImage1Url() : type.equals("3") ? battle.getThumb1() : battle.getImage1Title();
        final String url2 = type.equals("1") ? battle.getImage2Url() : type.equals("3") ? battle.getThumb2() : battle.getImage2Title();
        row.findViewById(R.id.side1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each side passes its own index and URL but both like listeners, along with the
                // row paired with its battle.
                add(FullScreenImageFragment.getInstance(url1, new ListViewRow<BattleZone>(battle, row), 0, null,
                        battle, image1Listener, image2Listener), "FullScreenImageFragment");
            }
        });
        row.findViewById(R.id.side2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(FullScreenImageFragment.getInstance(url2, new ListViewRow<BattleZone>(battle, row), 1, null,
                        battle, image1Listener, image2Listener), "FullScreenImageFragment");
            }
        });

        // Only battle-zone lists make the title and comment controls open the single battle, which
        // receives SINGLE_BATTLE_MORE.
        if (moreOption == BATTLEZONE_MORE) {
            View.OnClickListener openBattle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add(SingleBattleWithCommentsFragment.getInstance(battle, SINGLE_BATTLE_MORE, viewType),
                            "SingleBattleWithCommentsFragment");
                }
            };
            row.findViewById(R.id.tvTitle).setOnClickListener(openBattle);
            row.findViewById(R.id.ivComment1).setOnClickListener(openBattle);
            row.findViewById(R.id.tvComment1).setOnClickListener(openBattle);
            row.findViewById(R.id.ivComment2).setOnClickListener(openBattle);
            row.findViewById(R.id.tvComment2).setOnClickListener(openBattle);
        }

        row.findViewById(R.id.ivMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemsListAdapter.showMoreDialog(activity, battle, row.findViewById(R.id.lnrSides));
            }
        });
        return row;
    }

    /**
     * add keeps the list underneath instead of replacing it, and the back-stack entry under the
     * tag lets back close the new fragment.
     */
    private void add(Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, fragment, tag).addToBackStack(tag).commit();
    }

    private void showUser(View lnrUser, ImageView ivUser, TextView tvUser, final User user) {
        tvUser.setText(user.getUsername());
        // The user's own profile picture comes first; the Facebook one is used only when it is
        // empty, and when both are empty nothing is loaded.
        String pic = TextUtils.isEmpty(user.getProfilePic()) ? user.getFbProfilePic() : user.getProfilePic();
        if (!TextUtils.isEmpty(pic)) {
            TordenorApp.imageLoader.displayImage(pic, ivUser);
        }
        lnrUser.setOnClickListener(ItemsListAdapter.profileOpener(activity, user));
    }

    /**
     * The video marker shows only for type "3"; type "2" hides the image and shows the comment,
     * and any other type hides the text and loads url into the image.
     */
    private void showSide(View row, int imageId, int textId, int videoId, String type, String url, String comment) {
        ImageView ivImage = row.findViewById(imageId);
        TextView tvText = row.findViewById(textId);
        row.findViewById(videoId).setVisibility(type.equals("3") ? View.VISIBLE : View.GONE);
        if (type.equals("2")) {
            ivImage.setVisibility(View.GONE);
            tvText.setText(comment);
        } else {
            tvText.setVisibility(View.GONE);
            TordenorApp.imageLoader.displayImage(url, ivImage);
        }
    }

    /**
     * A flag of exactly "1" picks the selected like or comment icon; any other value shows the
     * plain one.
     */
    private void showCounts(View row, BattleZone battle) {
        ((TextView) row.findViewById(R.id.tvLike1)).setText(battle.getImage1NoOfLike());
        ((TextView) row.findViewById(R.id.tvLike2)).setText(battle.getImage2NoOfLike());
        ((TextView) row.findViewById(R.id.tvComment1)).setText(battle.getImage1NoOfComment());
        ((TextView) row.findViewById(R.id.tvComment2)).setText(battle.getImage2NoOfComment());
        ((ImageView) row.findViewById(R.id.ivLike1)).setImageResource(battle.getImage1LikedByCurrUser().equals("1")
                ? R.drawable.like_new_selected : R.drawable.like_new);
        ((ImageView) row.findViewById(R.id.ivLike2)).setImageResource(battle.getImage2LikedByCurrUser().equals("1")
                ? R.drawable.like_new_selected : R.drawable.like_new);
        ((ImageView) row.findViewById(R.id.ivComment1)).setImageResource(battle.getImage1CommentByCurrUser().equals("1")
                ? R.drawable.comment_new_selected : R.drawable.comment_new);
        ((ImageView) row.findViewById(R.id.ivComment2)).setImageResource(battle.getImage2CommentByCurrUser().equals("1")
                ? R.drawable.comment_new_selected : R.drawable.comment_new);
    }
}
