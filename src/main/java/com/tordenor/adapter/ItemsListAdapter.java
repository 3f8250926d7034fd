/*
 * Builds one list row per post from a list of CommonItem values that must be Item instances,
 * filling the avatar, name, age, linked title and two sides of a newly inflated listrow_item on
 * each getView call. Tapping a side opens FullScreenImageFragment with two like listeners that
 * change the shared Item and redraw this row through showCounts, and a long tap opens
 * Full_ImageView_Activity. The static helpers flag, likeListener, profileOpener, showMoreDialog
 * and open use no adapter state. Every screen change goes through open, which swaps the fragment
 * in fragmentContainer and adds it to the back stack.
 */
package com.tordenor.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tordenor.ChatFragment;
import com.tordenor.FullScreenImageFragment;
import com.tordenor.Full_ImageView_Activity;
import com.tordenor.Listener.ClickLinkMovement;
import com.tordenor.Listener.ClickableText;
import com.tordenor.ProfileFragment;
import com.tordenor.R;
import com.tordenor.TagsFragment;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.ShareUtils;
import com.tordenor.utility.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row per post: author, age, title with @user / #tag links, and the two sides with their
 * likes and comments. A side opens the full screen viewer, whose like results come back through
 * the row's listeners. Built with a view type, the adapter makes the header row of the single
 * post screen, whose comments are already listed below it.
 */
public class ItemsListAdapter extends BaseAdapter {

    /**
     * Paired view ids, with index 0 for image 1 and index 1 for image 2; getView and showCounts
     * loop i over 0 and 1 and take each side's view from these arrays, so every array must keep
     * that order.
     */
    private static final int[] SIDE = {R.id.lnrSide1, R.id.lnrSide2};
    private static final int[] IMAGE_BOX = {R.id.rlImage1, R.id.rlImage2};
    private static final int[] IMAGE = {R.id.ivImage1, R.id.ivImage2};
    private static final int[] VIDEO_ICON = {R.id.ivVideo1, R.id.ivVideo2};
    private static final int[] IMAGE_TITLE = {R.id.tvImageTitle1, R.id.tvImageTitle2};
    private static final int[] LIKE_ICON = {R.id.ivLike1, R.id.ivLike2};
    private static final int[] LIKES = {R.id.tvLike1, R.id.tvLike2};
    private static final int[] COMMENT_ICON = {R.id.ivComment1, R.id.ivComment2};
    private static final int[] COMMENTS = {R.id.tvComment1, R.id.tvComment2};
    private static final int[] COMMENT_BOX = {R.id.lnrComment1, R.id.lnrComment2};

    private AppCompatActivity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference as given, and getView casts each element to Item.
     */
    private List<? extends CommonItem> list;
    // true when made by SinglePostWithCommentsFragment: callers pass 0 or 1 as its view type and
    // nothing in the code tells the two apart, so only its presence counts.
    private boolean isSinglePostHeader;
    /**
     * Reads date_added in the yyyy-MM-dd HH:mm:ss form; the constructor sets it to UTC, so the
     * stored time is read as UTC before it is compared with the device's current time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public ItemsListAdapter(AppCompatActivity activity, List<? extends CommonItem> list) {
        this.activity = activity;
        this.list = list;
        inflater = activity.getLayoutInflater();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Delegates first so the inflater and time zone are set, then turns on header mode; viewType
     * itself is not kept.
     */
    public ItemsListAdapter(AppCompatActivity activity, List<? extends CommonItem> list, int viewType) {
        this(activity, list);
        isSinglePostHeader = true;
    }

    /**
     * Swaps in the new list reference and asks the list view to redraw every row.
     */
    public void setList(List<? extends CommonItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when setList replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so the listeners
        // built below capture only this row and this item.
        final View row = inflater.inflate(R.layout.listrow_item, parent, false);
        // Elements must be Item; any other CommonItem subtype here throws ClassCastException.
        final Item item = (Item) list.get(position);
        final User user = item.getUser();

        ImageView ivUser = row.findViewById(R.id.ivUser);
        // The own profile picture comes first, then the Facebook one; with neither, the avatar
        // keeps what the layout gives it.
        if (!TextUtils.isEmpty(user.getProfilePic())) {
            TordenorApp.imageLoader.displayImage(user.getProfilePic(), ivUser);
        } else if (!TextUtils.isEmpty(user.getFbProfilePic())) {
            TordenorApp.imageLoader.displayImage(user.getFbProfilePic(), ivUser);
        }
        TextView tvUserName = row.findViewById(R.id.tvUserName);
        tvUserName.setText(user.getUsername());
        View.OnClickListener openProfile = profileOpener(activity, user);
        ivUser.setOnClickListener(openProfile);
        tvUserName.setOnClickListener(openProfile);

        // A date_added that does not match the format is logged and the time text stays unset, so
        // the row still draws.
        try {
            ((TextView) row.findViewById(R.id.tvTime)).setText(TimeUtils.getTimeString(
                    dateFormat.parse(item.getDateAdded()), Calendar.getInstance().getTime()));
        } catch (ParseException e) {
            Log.e("ItemsListAdapter", "date_added " + item.getDateAdded(), e);
        }

        TextView tvTitle = row.findViewById(R.id.tvTitle);
        // The movement method is what lets taps on the @user and #tag spans reach their
        // ClickableText.
        tvTitle.setText(linkedText(item.getTitle()));
        tvTitle.setMovementMethod(ClickLinkMovement.getInstance());

        // item_type as posted (PostDescription): "1" two photos, "2" text, "3" two videos
        final String[] sides = item.getItemType().equals("1") ? new String[]{item.getImage1Url(), item.getImage2Url()}
                : item.getItemType().equals("3") ? new String[]{item.getThumb1(), item.getThumb2()}
                : new String[]{item.getImage1Title(), item.getImage2Title()};
        // Given to both like listeners so that a like result coming back from the viewer redraws
        // the icons and counts of this same row.
        Runnable showCounts = new Runnable() {
            @Override
            public void run() {
                showCounts(row, item);
            }
        };
        // Both listeners go to the viewer whichever side was tapped; listener 0 updates image 1
        // and listener 1 updates image 2.
        final OnAsyncTaskCompleteListener<Boolean> image1Listener = likeListener(item, 0, showCounts);
        final OnAsyncTaskCompleteListener<Boolean> image2Listener = likeListener(item, 1, showCounts);
        // One pass per side, with i 0 for image 1 and i 1 for image 2; side is a final copy that
        // the listeners capture.
        for (int i = 0; i < 2; i++) {
            final int side = i;
            ((TextView) row.findViewById(IMAGE_TITLE[i])).setText(i == 0 ? item.getImage1Title() : item.getImage2Title());
            // Text posts hide the image box; types 1 and 3 load the side's picture or video
            // thumbnail, and the play icon shows only for type 3.
            if (item.getItemType().equals("2")) {
                row.findViewById(IMAGE_BOX[i]).setVisibility(View.GONE);
            } else {
                TordenorApp.imageLoader.displayImage(sides[i], (ImageView) row.findViewById(IMAGE[i]));
                row.findViewById(VIDEO_ICON[i]).setVisibility(item.getItemType().equals("3") ? View.VISIBLE : View.GONE);
            }
            row.findViewById(SIDE[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sides[side] is the image URL, the video thumbnail or, for a text post, that
                    // side's title.
                    open(activity, FullScreenImageFragment.getInstance(sides[side], new ListViewRow<Item>(item, row), side, item, null,
                            image1Listener, image2Listener), "FullScreenImageFragment");
                }
            });
            row.findViewById(SIDE[i]).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // the zoomable image; a text post has none
                    activity.startActivity(new Intent(activity, Full_ImageView_Activity.class)
                            .putExtra("ImagePaths", item.getItemType().equals("2") ? null : sides[side]));
                    return true;
                }
            });
            // The header leaves both comment boxes without a click action.
            if (!isSinglePostHeader) {
                row.findViewById(COMMENT_BOX[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // as the viewer's tvChat: commenting needs the other image neither liked nor commented
                        int other = 1 - side;
                        // Example: tapping side 0's comments checks side 1; if image 2 has a like
                        // flag of "1", isNLCNC is false.
                        boolean isNLCNC = flag(item, other, true).equals("0") && flag(item, other, false).equals("0");
                        open(activity, ChatFragment.getInstance(item, "0", isNLCNC, side, true), "ChatFragment");
                    }
                });
            }
        }
        // Draws the starting like and comment state; the like listeners call the same method again
        // later.
        showCounts(row, item);

        row.findViewById(R.id.ivMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lnrSides is passed so that Share can capture both sides as they are drawn in
                // this row.
                showMoreDialog(activity, item, row.findViewById(R.id.lnrSides));
            }
        });
        return row;
    }

    /**
     * Turns each @user and #tag of the text into a ClickableText link.
     */
    private CharSequence linkedText(String text) {
        // User links are set first, then tag links; neither pattern matches @ or # inside a word,
        // so spans never overlap. Example: "hi @ann #sun" gets spans over 3 to 7 and 8 to 12.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (Pattern pattern : new Pattern[]{Share.patternUser, Share.patternHash}) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                builder.setSpan(new ClickableText(activity, matcher.group(), true), matcher.start(), matcher.end(), 0);
            }
        }
        return builder;
    }

    /**
     * The like or comment flag of image side + 1.
     */
    static String flag(CommonItem item, int side, boolean like) {
        // Side 0 reads image 1's flag and any other side reads image 2's, so side 1 gives image 2.
        if (like) {
            return side == 0 ? item.getImage1LikedByCurrUser() : item.getImage2LikedByCurrUser();
        }
        return side == 0 ? item.getImage1CommentByCurrUser() : item.getImage2CommentByCurrUser();
    }

    /**
     * For each side, a flag of "1" selects the highlighted icon and any other value the plain one;
     * the counts are shown as the strings the item holds.
     */
    private void showCounts(View row, CommonItem item) {
        for (int i = 0; i < 2; i++) {
            ((ImageView) row.findViewById(LIKE_ICON[i])).setImageResource(
                    flag(item, i, true).equals("1") ? R.drawable.like_new_selected : R.drawable.like_new);
            ((TextView) row.findViewById(LIKES[i])).setText(i == 0 ? item.getImage1NoOfLike() : item.getImage2NoOfLike());
            ((ImageView) row.findViewById(COMMENT_ICON[i])).setImageResource(
                    flag(item, i, false).equals("1") ? R.drawable.comment_new_selected : R.drawable.comment_new);
            ((TextView) row.findViewById(COMMENTS[i])).setText(i == 0 ? item.getImage1NoOfComment() : item.getImage2NoOfComment());
        }
    }

    /**
     * Receives the viewer's like / unlike result for one image: on success it flips the image's
     * flag, moves its count by one and shows the new count in the row.
     */
    static OnAsyncTaskCompleteListener<Boolean> likeListener(final CommonItem item, final int side,
                                                             final Runnable showCounts) {
        return new OnAsyncTaskCompleteListener<Boolean>() {
            @Override
            public void onAsyncTaskComplete(Boolean result) {
                // Only a successful result changes the item. Example: image 1 liked "1" with count
                // "12" becomes liked "0" with count "11"; a count that is not a number throws
                // NumberFormatException.
                if (result) {
                    boolean liked = flag(item, side, true).equals("1");
                    String flag = liked ? "0" : "1";
                    if (side == 0) {
                        item.setImage1LikedByCurrUser(flag);
                        item.setImage1NoOfLike(String.valueOf(Integer.parseInt(item.getImage1NoOfLike()) + (liked ? -1 : 1)));
                    } else {
                        item.setImage2LikedByCurrUser(flag);
                        item.setImage2NoOfLike(String.valueOf(Integer.parseInt(item.getImage2NoOfLike()) + (liked ? -1 : 1)));
                    }
                    showCounts.run();
                }
            }
        };
    }

    /**
     * Opens the user's profile: the own one or another user's.
     */
    static View.OnClickListener profileOpener(final AppCompatActivity activity, final User user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner check runs at click time against the logged-in user and picks the
                // own-profile or other-user type.
                open(activity, ProfileFragment.getInstance(user, user.getUserId().equals(LoginJsonParser.getUser().getUserId())
                        ? ProfileFragment.TYPE_USER_PROFILE : ProfileFragment.TYPE_OTHER_USER_PROFILE, "Back"), "ProfileFragment");
            }
        };
    }

    /**
     * The more sheet of a post or battle row: "Tag" opens tagging, "Share" shares its two sides as
     * one image.
     */
    static void showMoreDialog(final AppCompatActivity activity, final CommonItem item, final View sidesView) {
        // A translucent dialog with no title that slides in and dims what lies behind it by an
        // amount of 0.2.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.slideToTopDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_more);
        LinearLayout lnr = dialog.findViewById(R.id.linearLayout);
        // Clears the layout's own children so that only the buttons inflated below remain.
        lnr.removeAllViews();

        LayoutInflater inflater = activity.getLayoutInflater();
        // inflate with a parent attaches the new views to lnr and returns lnr itself, so
        // getChildAt counts every child added so far: index 0 after the first inflate and index 2
        // after the second.
        Button btnTag = (Button) ((LinearLayout) inflater.inflate(R.layout.more_button, lnr)).getChildAt(0);
        btnTag.setText("Tag");
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                open(activity, TagsFragment.getInstance(item), "TagsFragment");
            }
        });
        Button btnShare = (Button) ((LinearLayout) inflater.inflate(R.layout.more_button, lnr)).getChildAt(2);
        btnShare.setText("Share");
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Captures the sides view at its current on-screen size into a new ARGB_8888
                // bitmap and hands that bitmap to the share intent.
                Bitmap bitmap = Bitmap.createBitmap(sidesView.getWidth(), sidesView.getHeight(), Bitmap.Config.ARGB_8888);
                sidesView.draw(new Canvas(bitmap));
                ShareUtils.shareImageViaIntent(activity, bitmap);
            }
        });
        // Drops the last child added by the second inflate.
        lnr.removeViewAt(lnr.getChildCount() - 1);

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Replaces whatever fragment is in fragmentContainer and records the change on the back stack
     * under tag, so Back returns to the previous screen.
     */
    static void open(AppCompatActivity activity, Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag).addToBackStack(tag).commit();
    }
}
