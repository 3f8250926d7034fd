/*
 * Shows one entry's image, or a text, full screen inside the tab activity, with a pager over the
 * entry's two images and a like/comment bar for the image on screen. getInstance fills the fields;
 * onCreateView hides the action bar and bottom bar, broadcasts a fullscreen flag and wires the
 * views through initUI, and onDestroyView undoes those changes. Taps pop back, open a chat or
 * likers screen, or send a like/unlike request whose result refreshes the bar. imageId is the
 * shared state: getInstance and the pager set it, and every handler reads it to choose between
 * image 1 and image 2.
 */
package com.tordenor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.tordenor.adapter.CustomPagerAdapter;
import com.tordenor.adapter.ListViewRow;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.LikeUnlikeImage;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;
import com.tordenor.utility.Constantdata;

import java.net.MalformedURLException;
import java.net.URL;

public class FullScreenImageFragment extends Fragment implements
		View.OnClickListener {
	private String path;
	private ImageView ivBack;
	private ImageView imageView, tvChat;
	private TextView textView, tvcmt, tvLike;
	private ImageView imgLike;
	private ListViewRow<CommonItem> listViewRow;
	/**
	 * 0 selects image 1 and any other value image 2; in text mode -1 also hides the like/comment
	 * bar.
	 */
	public int imageId;
	private View rootView;
	LinearLayout medalinfo;
	private BattleZone battleZone;
	private Item item;
	/**
	 * Fields are set directly on the new instance, so they survive only through setRetainInstance,
	 * not a saved state. image1orImage2 becomes imageId, and the two listeners are handed to
	 * LikeUnlikeImage for image 1 and image 2 respectively.
	 */
	public static FullScreenImageFragment getInstance(String url,
			ListViewRow<? extends CommonItem> listViewRow,
			int image1orImage2, Item item, BattleZone battleZone,
			OnAsyncTaskCompleteListener<Boolean> image1_listener,
			OnAsyncTaskCompleteListener<Boolean> image2_listener) {
		FullScreenImageFragment imageFragment = new FullScreenImageFragment();
		imageFragment.path = url;
		imageFragment.listViewRow = (ListViewRow<CommonItem>) listViewRow;
		imageFragment.imageId = image1orImage2;
		imageFragment.item=item;
		imageFragment.battleZone=battleZone;
		imageFragment.image1_listener = image1_listener;
		imageFragment.image2_listener = image2_listener;
		// kept with its fields when the activity is recreated for a rotation
		imageFragment.setRetainInstance(true);
		return imageFragment;
	}

	CustomPagerAdapter mCustomPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Broadcasts action "window_flag" with an extra of the same name holding "fullscreen" or
	 * "not_fullscreen"; true is sent when the view is built, false when it is destroyed or a chat
	 * screen replaces it.
	 */
	private void sendMessage(boolean flag) {
		Intent intent = new Intent("window_flag");
		intent.putExtra("window_flag", flag ? "fullscreen" : "not_fullscreen" );
		getActivity().sendBroadcast(intent);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("", "FullScreenImageFragment : onCreateView : ");
		// The host must be an AppCompatActivity that is also a TabActivity, or the casts below
		// throw ClassCastException.
		rootView = inflater.inflate(R.layout.fragment_fullscreen_image,
				container, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		((TabActivity) getActivity()).clearAdjustmentActionBarOverlayMargin();
		sendMessage(true);
		initUI();
		Share.Scroll_up=false;
		return rootView;
	}

	/**
	 * findViewById must run first, because setViewState and setActionListener use the views it
	 * assigns, including chat_like_rl.
	 */
	private void initUI() {
		findViewById();
		setViewState();
		setActionListener();
		hideBottom();
	}
	
	/**
	 * Removes the container's bottom padding along with the bottom bar; onDestroyView puts the
	 * padding back as TabActivity.bottombarHeight.
	 */
	private void hideBottom() {
		getActivity().findViewById(R.id.fragmentContainer)
		.setPadding(0, 0, 0, 0);
		Log.e("", "padding ... 0");
		getActivity().findViewById(R.id.bottombar).setVisibility(
				View.GONE);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.e("", "FullScreenImageFragment : onViewCreated : ");
	}

	@Override
	public void onPause() {
		Log.e("", "FullScreenImageFragment : onPause : ");
		Log.e("", "padding ... " + TabActivity.bottombarHeight);
		// Shows the bottom bar again whenever the fragment pauses, such as when a chat or likers
		// screen replaces it, while the padding is restored only in onDestroyView.
		setBottombar();
		super.onPause();

	}

	public void onback() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
	}

	@Override
	public void onDestroyView() {
		Log.e("", "FullScreenImageFragment : onDestroyView : ");
		// Reverses each step of onCreateView: padding, action bar, overlay margin and the
		// fullscreen broadcast.
		getActivity().findViewById(R.id.fragmentContainer)
				.setPadding(0, 0, 0, TabActivity.bottombarHeight);
		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		((TabActivity) getActivity()).setAdjustmentActionBarOverlayMargin();
		sendMessage(false);
		super.onDestroyView();
	}

	private void setBottombar() {
		getActivity().findViewById(R.id.bottombar).setVisibility(
				View.VISIBLE);
	}

	boolean isImage() {

		try {
			new URL(path);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * The like and comment flags are compared as strings "1" and "0", so those getters must not
	 * return null; counts are shown exactly as the getters return them.
	 */
	private void setViewState() {
		if (isImage()) {
			TordenorApp.imageLoader.displayImage(path, imageView);
			if (imageId == 0) {
				if (listViewRow.object.getImage1LikedByCurrUser().equals("1")) {
					imgLike.setImageResource(R.drawable.like_new_selected);
				} else {
					imgLike.setImageResource(R.drawable.like_new);
				}
				if (listViewRow.object.getImage1CommentByCurrUser().equals("1")) {
					tvChat.setImageResource(R.drawable.comment_new_selected);
				} else {
					tvChat.setImageResource(R.drawable.comment_new);
				}
				tvLike.setText(listViewRow.object.getImage1NoOfLike());
				tvcmt.setText(listViewRow.object.getImage1NoOfComment());
			} else {
				if (listViewRow.object.getImage2LikedByCurrUser().equals("1")) {
					imgLike.setImageResource(R.drawable.like_new_selected);
				} else {
					imgLike.setImageResource(R.drawable.like_new);
				}
				if (listViewRow.object.getImage2CommentByCurrUser().equals("1")) {
					tvChat.setImageResource(R.drawable.comment_new_selected);
				} else {
					tvChat.setImageResource(R.drawable.comment_new);
				}
				tvLike.setText(listViewRow.object.getImage2NoOfLike());
				tvcmt.setText(listViewRow.object.getImage2NoOfComment());
			}

		} else {
			// Text mode shows the path itself as text on white and hides the bar only when imageId
			// is -1.
			textView.setText(path);
			textView.setBackgroundColor(Color.WHITE);
			if (imageId == -1) {
				chat_like_rl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Besides looking up views, it registers this fragment in Constantdata.fscreenimgfrag and
	 * builds the pager over listViewRow.object.
	 */
	private void findViewById() {
		imageView = rootView.findViewById(R.id.imageView);
		imageView.setVisibility(View.GONE);
		textView = rootView.findViewById(R.id.textView);
		tvChat = rootView.findViewById(R.id.tvChat);
		tvcmt = rootView.findViewById(R.id.tvcmt);
		tvLike = rootView.findViewById(R.id.tvLike);
		imgLike = rootView.findViewById(R.id.imgLike);
		ivBack = rootView.findViewById(R.id.ivBack);
		medalinfo = rootView.findViewById(R.id.medalinfo);
		Constantdata.fscreenimgfrag = this;
			mCustomPagerAdapter = new CustomPagerAdapter(getActivity(),listViewRow.object);
			mViewPager = rootView.findViewById(R.id.viewpager);
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mCustomPagerAdapter);
			chat_like_rl = rootView.findViewById(R.id.chat_like_rl);
		// The pager starts on page 0, so it is moved to page 1 when the second image was
		// requested, keeping page and imageId in step.
		if(imageId==1){
			mViewPager.setCurrentItem(1);
		}
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// The current page decides which image the like/comment bar shows
						if (position == 0) {
							// Every position other than 0 maps to image 2.
							imageId = 0;
							setViewState();
						} else {
							imageId = 1;
							setViewState();
						}
					}

					@Override
					public void onPageSelected(int position) {
					}
				});
		
	}

	RelativeLayout chat_like_rl;

	/**
	 * All taps except the back arrow go to onClick; the image view or the text view is registered
	 * depending on isImage.
	 */
	private void setActionListener() {
		tvLike.setOnClickListener(this);
		imgLike.setOnClickListener(this);
		if (isImage()) {
			imageView.setOnClickListener(this);
		} else {
			textView.setOnClickListener(this);
		}
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		tvChat.setOnClickListener(this);
		tvcmt.setOnClickListener(this);
	}

	/**
	 * Picks the listener by imageId and builds four arguments: the item or battle id, the image
	 * number imageId+1, the owner's user id (the item's user, or user1/user2 of the battle by
	 * imageId), and "like" when the current flag is "0", else "unlike". Example: a BattleZone with
	 * imageId 1 and image 2 flag "1" sends {battleId, "2", user2's id, "unlike"}.
	 */
	void requestLikeUnlikeImage() {
		boolean is_item = listViewRow.object instanceof Item;
		new LikeUnlikeImage(getActivity(),
				(imageId == 0) ? image1_listener : image2_listener, is_item) {
			@Override
			protected void onPostExecute(Boolean isAdded) {
				super.onPostExecute(isAdded);
				// The bar is refreshed only when both the result and success are true, reading the
				// flag and count again from listViewRow.object for the image the task reports.
				if (isAdded && success) {
					if (isImage1Selected) {
						if (listViewRow.object
								.getImage1LikedByCurrUser().equals("1")) {
							imgLike.setImageResource(R.drawable.like_new_selected);
						}else{
							imgLike.setImageResource(R.drawable.like_new);
						}

						tvLike.setText(listViewRow.object.getImage1NoOfLike());
					} else {
						if (listViewRow.object
								.getImage2LikedByCurrUser().equals("1")) {
							imgLike.setImageResource(R.drawable.like_new_selected);
						}else{
							imgLike.setImageResource(R.drawable.like_new);
						}
						tvLike.setText(listViewRow.object.getImage2NoOfLike());
					}
				}
			}
		}.execute(new String[] { ((is_item) ? ((Item) listViewRow.object)
				.getItemId() : ((BattleZone) listViewRow.object)
				.getBattleId()), String.valueOf(imageId + 1),
				((is_item) ? ((Item) listViewRow.object).getUser().getUserId()
						: ((imageId == 0) ? ((BattleZone) listViewRow.object).getUser1()
								: ((BattleZone) listViewRow.object).getUser2()).getUserId()),
				((imageId == 0) ? ((listViewRow.object
						.getImage1LikedByCurrUser().equals("0")) ? "like"
						: "unlike") : ((listViewRow.object
						.getImage2LikedByCurrUser().equals("0")) ? "like"
						: "unlike")) });
	}

	@Override
	public void onClick(View v) {
		// Tapping the content returns to the previous screen.
		if (v == imageView) {
			getFragmentManager().popBackStack();
		} else if (v == textView) {
			getFragmentManager().popBackStack();
		} else if (v == tvChat) {

			// True when the image not shown has neither a like nor a comment from the current
			// user: with imageId 0 the image 2 flags are checked, and vice versa.
			boolean isNLCNC = (imageId == 0) ? (listViewRow.object
					.getImage2LikedByCurrUser().equals("0") && listViewRow.object
					.getImage2CommentByCurrUser().equals("0")) : (listViewRow.object
					.getImage1LikedByCurrUser().equals("0") && listViewRow.object
					.getImage1CommentByCurrUser().equals("0"));

			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							ChatFragment.getInstance(listViewRow.object, "0",
									isNLCNC, imageId, true), "ChatFragment")
					.addToBackStack("ChatFragment").commit();
			// The chat replaces this fragment, so the fullscreen flag and action bar are reset at
			// once rather than waiting for onDestroyView.
			sendMessage(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
		} else if (v == tvcmt) {

			// Same check as the chat icon, so both controls open the chat identically.
			boolean isNLCNC = (imageId == 0) ? (listViewRow.object
					.getImage2LikedByCurrUser().equals("0") && listViewRow.object
					.getImage2CommentByCurrUser().equals("0")) : (listViewRow.object
					.getImage1LikedByCurrUser().equals("0") && listViewRow.object
					.getImage1CommentByCurrUser().equals("0"));
			
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							ChatFragment.getInstance(listViewRow.object, "0",
									isNLCNC, imageId, true), "ChatFragment")
					.addToBackStack("ChatFragment").commit();
			sendMessage(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
		} else if (v == imgLike) {
			// The shared reload flags are raised on every like tap, even when no request follows.
			Share.reload=true;
			Share.profile_reload=true;
			Share.home_reload=true;
			// A request goes out only when image 2 is not liked: flags (image1, image2) of (0,0)
			// or (1,0) send it, (0,1) or (1,1) send nothing. So only one of the two images can
			// hold a like, and tapping a liked image unlikes it.
			if (imageId == 0) {
				if ((listViewRow.object.getImage1LikedByCurrUser().equals("0") && listViewRow.object
						.getImage2LikedByCurrUser().equals("0"))
						|| (listViewRow.object.getImage1LikedByCurrUser()
								.equals("1") && listViewRow.object
								.getImage2LikedByCurrUser().equals("0"))) {
					requestLikeUnlikeImage();
				}
			} else {
				if ((listViewRow.object.getImage1LikedByCurrUser().equals("0") && listViewRow.object
						.getImage2LikedByCurrUser().equals("0"))
						|| (listViewRow.object.getImage1LikedByCurrUser()
								.equals("0") && listViewRow.object
								.getImage2LikedByCurrUser().equals("1"))) {
					requestLikeUnlikeImage();
				}
			}
		} else if(v == tvLike) {
			// The first argument is 1 for an item and 2 for a battle, the last the image number; a
			// null item selects the battleZone branch.
			if (imageId == 0) {
				if (item != null) {
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							LikersFragment.getInstance(1,item,1), "LikersFragment")
					.addToBackStack("LikersFragment").commit();
				} else {
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							LikersFragment.getInstance(2,battleZone,1), "LikersFragment")
					.addToBackStack("LikersFragment").commit();
				}
			} else {
				if (item != null) {
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							LikersFragment.getInstance(1,item,2), "LikersFragment")
					.addToBackStack("LikersFragment").commit();
				} else {
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							LikersFragment.getInstance(2,battleZone,2), "LikersFragment")
					.addToBackStack("LikersFragment").commit();
				}
			}
		}
	}

	/**
	 * Set only by getInstance; the request uses image1_listener when imageId is 0, otherwise
	 * image2_listener.
	 */
	OnAsyncTaskCompleteListener<Boolean> image1_listener, image2_listener;
}
