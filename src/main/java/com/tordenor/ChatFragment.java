/*
 * Shows the comment thread of one item or battle as chat-style rows, lets the user post a comment
 * and swipe to delete the comments they may remove, and makes @names and #tags in comment text
 * open a profile or a hashtag search. A host creates it with getInstance, onCreateView builds the
 * views through initUI, and onViewCreated starts GetComments, which refills commentList, the same
 * list object the adapter shows. Posting runs from onClick through SaveComment, which on success
 * runs GetComments again; deleting calls the delete_comment service and then drops the row by
 * comment id. When shown as its own screen it swaps the action bar's custom view and listens for
 * the keyboard, and onDestroy undoes both. It shares state with other screens through static
 * fields in Share: the reload flags it sets after a change, and current_tab, which decides whether
 * fetched comments are applied.
 */
package com.tordenor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.rockerhieu.emojicon.EmojiconAutoCompleteEditText;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.CommentJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.Comment;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.TimeUtils;
import com.tordenor.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements View.OnClickListener {

	/**
	 * Backing list for the thread; the adapter's mDisplayedValues refers to this same object, so
	 * GetComments can clear and refill it in place and the adapter sees the change after
	 * notifyDataSetChanged.
	 */
	ArrayList<Comment> commentList = new ArrayList<Comment>();
	CommentListViewAdapter adapter;
	EmojiconAutoCompleteEditText acComment;
	AutoCompleteAdapter autoCompleteAdapter;
	/**
	 * Copy of the text being posted, taken before the input field is cleared; SaveComment,
	 * getHashTags and getUsernames all read this copy, not the field.
	 */
	String acCommentText = "";

	Pattern pattern = Pattern.compile("(@|#)([A-Za-z0-9_-]+)");
	/**
	 * Parses the server's date strings; onCreateView switches it to UTC, so parsed dates are read
	 * as UTC times.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.getDefault());
	private CommonItem commonItem;
	public SwipeMenuListView listView;
	Button btnPost;
	String battle_id;
	boolean postCommentFlag;
	boolean isItem;
	int imageId;
	boolean isIndependentScreen = true;

	/**
	 * Sets the fields directly on the new instance rather than through an arguments Bundle. isItem
	 * records whether item is an Item; everywhere else commonItem is cast to BattleZone whenever
	 * isItem is false, so item is expected to be one of those two types.
	 */
	public static ChatFragment getInstance(CommonItem item, String battleId,
			boolean postCommentFlag, int imageId, boolean isIndependentScreen) {
		ChatFragment frag = new ChatFragment();
		frag.commonItem = item;
		frag.battle_id = battleId;
		frag.postCommentFlag = postCommentFlag;
		frag.isItem = item instanceof Item;
		frag.imageId = imageId;
		frag.isIndependentScreen = isIndependentScreen;
		return frag;
	}

	/**
	 * When set, GetComments calls it after loading instead of showing the empty-text view, and the
	 * adapter rounds the corners of the first and last rows.
	 */
	OnViewFullyCreatedListener onViewFullyCreatedListener;
	ProgressDialog progressDialog;
	View root;
	/**
	 * Custom action bar view that was in place before setHeaderbar replaced it; onDestroy puts it
	 * back.
	 */
	View originalActionBar;

	public void setOnViewFullyCreatedListener(
			OnViewFullyCreatedListener onViewFullyCreatedListener) {
		this.onViewFullyCreatedListener = onViewFullyCreatedListener;
	}

	/**
	 * Headers are added while the list has no adapter and the adapter is set again afterwards, so
	 * the list wraps the adapter together with the new headers. An empty View is added as a second
	 * header under the given one, and the list parent's background is cleared.
	 */
	public void setListHeader(View view) {
		listView.setAdapter(null);
		((ViewGroup) listView.getParent()).setBackgroundResource(0);
		listView.addHeaderView(view);
		View view2 = new View(getActivity());
		listView.addHeaderView(view2);
		listView.setAdapter(adapter);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Slides the root in from its right edge to its resting place over 2000 ms.
		AnimatorSet as = new AnimatorSet();
		as.playTogether(ObjectAnimator.ofFloat(root, "translationX",
				root.getWidth(), 0));
		as.setDuration(2000).start();

		// Waits 500 ms, then fetches comments if the device is online; while offline the Runnable
		// reposts itself every 500 ms until a connection is found, so the first load happens as
		// soon as the network is back.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (Utility.isConnected(getActivity())) {
						try {
							// fetch comments for the item or battle.
							new GetComments(false).execute((isItem ? ((Item) commonItem)
									.getItemId() : ((BattleZone) commonItem)
									.getBattleId()), battle_id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						view.postDelayed(this, 500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
		// Clears the shared reload flags when this screen opens; onClick and the delete menu set
		// them again after a change.
		Share.reload = false;
		Share.profile_reload = false;
		Share.home_reload = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_chat, container, false);
		// Must run before any row is bound, because getView parses comment dates with this format.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Publishes this instance in a static field so other code can reach it, for example to
		// call setYellowBackgroundToComment.
		Constantdata.chatFragment = ChatFragment.this;
		initUI();
		Log.e("", "onCreateView : ");
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// GetComments applies its result only while current_tab is 6, so a load that finishes
		// after this fragment is paused leaves the list unchanged.
		Share.current_tab = 6;
	}

	@Override
	public void onPause() {
		Share.current_tab = 0;
		super.onPause();
	}

	/**
	 * findViewById must run before setViewState and setActionListener, which use listView,
	 * acComment and btnPost; the header bar and keyboard listener are set up only when this is its
	 * own screen.
	 */
	private void initUI() {
		setBottombar();
		if (isIndependentScreen) {
			setHeaderbar();
			detectKeyboardEvent();
		}
		findViewById();
		setViewState();
		setActionListener();
	}

	private void setBottombar() {
		getActivity().findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
	}

	/**
	 * While the keyboard is up the tab bottombar is hidden and the fragment container loses its
	 * bottom margin and padding; when the keyboard goes away both are restored. Each branch first
	 * checks the bar's visibility, so repeated events do nothing.
	 */
	void detectKeyboardEvent() {
		KeyboardUtil.setKeyBoardAppearListener(((TabActivity) getActivity()),
				new KeyboardUtil.OnKeyBoardAppearListener() {

					@Override
					public void onKeyBoardDisappear() {
						// The callback can arrive after the fragment is detached, when
						// getActivity() returns null.
						if (getActivity() != null) {
							if (getActivity().findViewById(R.id.bottombar)
									.getVisibility() != View.VISIBLE) {
								getActivity()
										.findViewById(R.id.bottombar)
										.setVisibility(View.VISIBLE);

								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getActivity()
										.findViewById(R.id.fragmentContainer)
										.getLayoutParams();
								// Restores the container's negative bottom margin and pads it by
								// the bottombar's height so content stays above the bar.
								lp.bottomMargin = getResources().getDimensionPixelSize(
										R.dimen.minus_margin_common_small);
								getActivity()
										.findViewById(R.id.fragmentContainer)
										.setLayoutParams(lp);

								getActivity()
										.findViewById(R.id.fragmentContainer)
										.setPadding(0, 0, 0,
												TabActivity.bottombarHeight);

							}
						}
					}

					@Override
					public void onKeyBoardAppear() {
						if (getActivity() != null) {
							if (getActivity().findViewById(R.id.bottombar)
									.getVisibility() != View.GONE) {
								getActivity()
										.findViewById(R.id.bottombar)
										.setVisibility(View.GONE);

								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getActivity()
										.findViewById(R.id.fragmentContainer)
										.getLayoutParams();
								lp.bottomMargin = 0;
								getActivity()
										.findViewById(R.id.fragmentContainer)
										.setLayoutParams(lp);

								getActivity()
										.findViewById(R.id.fragmentContainer)
										.setPadding(0, 0, 0, 0);
							}
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		// The keyboard listener and custom action bar view exist only in independent-screen mode,
		// so only then are they removed or restored.
		if (isIndependentScreen) {
			KeyboardUtil.removeKeyBoardAppearListener(((TabActivity) getActivity()));
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setCustomView(originalActionBar);
		}
		super.onDestroy();
	}

	private void setHeaderbar() {
		try {
			// Saves the current custom view before replacing it, so onDestroy can restore it.
			originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar()
					.getCustomView();
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.headerbar, null);
			((TextView) v.findViewById(R.id.tvTitle)).setText("Post Comment");
			View lnrBack = v.findViewById(R.id.lnrBack);
			// Text size of the header back button.
			((TextView) v.findViewById(R.id.btnBack))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
							.getDimensionPixelSize(R.dimen.textSize_common_medium));
			lnrBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The back control pops this fragment off the back stack at once.
					getActivity().getSupportFragmentManager()
							.popBackStackImmediate();
				}
			});
			ImageView ivRight = v.findViewById(R.id.ivRight);
			ivRight.setImageResource(R.drawable.white_referesh32);
			// The refresh icon reloads comments with a progress dialog, unlike the silent first
			// load in onViewCreated.
			ivRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Utility.isConnected(getActivity()) && commonItem != null) {
						// fetch comments for the item or battle.
						new GetComments(true).execute((isItem ? ((Item) commonItem)
								.getItemId() : ((BattleZone) commonItem)
								.getBattleId()), battle_id);
					}
				}
			});
			((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewState() {
		Log.e("", "setViewState : ");

		try {
			adapter = new CommentListViewAdapter(getActivity());
			listView.setAdapter(adapter);
			Log.e("", "setAdapter : ");
			// Pauses image loading during a fling but not during a normal scroll.
			listView.setOnScrollListener(new PauseOnScrollListener(
					TordenorApp.imageLoader, false, true));
			Log.e("", "setOnScrollListener : ");

			// Post Comment area check for visibillity.
			if (!postCommentFlag) {
				root.findViewById(R.id.lnrPost).setVisibility(View.GONE);
			}

			autoCompleteAdapter = new AutoCompleteAdapter(getActivity(),
					R.layout.autocomplete_view);
			acComment.setAdapter(autoCompleteAdapter);
			Log.e("", "acComment.setAdapter : ");

			// step 1. create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu) {
					Log.e("", "menu.getViewType() : " + menu.getViewType());
					switch (menu.getViewType()) {
					case 0:
						Log.e("", "create menuType : 0");
						break;
					case 1:
						Log.e("", "create menuType : 1");
						// create "Delete" item
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								ChatFragment.this.getActivity().getApplicationContext());
						// set item width
						deleteItem.setWidth(dp2px(90));
						// set item background
						deleteItem.setBackground(R.drawable.ic_delete);
						// set item title
						deleteItem.setTitle("Delete");
						// set item title fontsize
						deleteItem.setTitleSize(18);
						// set item title font color
						deleteItem.setTitleColor(Color.WHITE);
						// add to menu
						menu.addMenuItem(deleteItem);
						break;
					}
				}
			};
			// set creator
			listView.setMenuCreator(creator);

			// step 2. listener item click event
			listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(final int position, SwipeMenu menu,
						int index) {
					// Reads from the adapter's list, which is the list the swiped row was bound
					// from.
					final Comment item = adapter.mDisplayedValues.get(position);
					switch (index) {
					case 0:
						// delete
						Share.reload = true;
						Share.profile_reload = true;
						Share.home_reload = true;
						asyncDeleteComment(item, position);
						break;
					}
				}
			});

			// set SwipeListener
			listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

				@Override
				public void onSwipeStart(int position) {
					// swipe start
					Log.e("", "onSwipeStart");
				}

				@Override
				public void onSwipeEnd(int position) {
					// swipe end
					Log.e("", "onSwipeEnd");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("", "ex : " + e);
		}
	}

	/**
	 * Sends the delete with the current user's id and the comment id; the server's message is
	 * shown in a dialog whatever the outcome, and the row leaves the list only when success is 1.
	 */
	void asyncDeleteComment(final Comment item, final int position) {
		String url = "https://www.picture-service.example/web_services1/service.php?"
				+ "op=delete_comment&user_id="
				+ LoginJsonParser.getUser().getUserId() + "&comment_id="
				+ item.getCommentId();
		Utility.asyncGetData(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String message = response.optString("message");
				AlertUtil.showInfoDialog(getActivity(), "Alert", message);
				if (response.optInt("success") == 1) {
					// by id: the list may have been refreshed since the row was swiped
					for (int i = 0; i < adapter.mDisplayedValues.size(); i++) {
						if (adapter.mDisplayedValues.get(i).getCommentId().equals(item.getCommentId())) {
							adapter.mDisplayedValues.remove(i);
						}
					}
					// Redraws the list after the matching row has been taken out.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Converts dp to pixels for the current screen density; for example 90 dp at density 2.0 gives
	 * 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	private void findViewById() {
		listView = root.findViewById(R.id.listView);
		acComment = root
				.findViewById(R.id.acComment);
		btnPost = root.findViewById(R.id.btnPost);
	}

	private void setActionListener() {
		btnPost.setOnClickListener(this);
		acComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// Resets the field to its own current text and moves the cursor to the end after a
				// suggestion is picked.
				acComment.setText(acComment.getText().toString());
				acComment.setSelection(acComment.getText().length());
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Ignores taps on other views and blank input.
		if (v == btnPost && !TextUtils.isEmpty(acComment.getText().toString())) {
			KeyboardUtil.hideKeyBoard(getActivity());
			// Text is copied before the field is cleared because SaveComment builds its URL later,
			// in onPreExecute, from acCommentText.
			acCommentText = acComment.getText().toString();
			acComment.setText("");

			// set Reload flag to refresh data on every page.
			Share.reload = true;
			Share.profile_reload = true;
			Share.home_reload = true;

			// post comment
			new SaveComment().execute();
		}
	}

	/**
	 * Joins every match of Share.patternHash in the posted text, each without its first character,
	 * with commas; for example, if the matches were "#sun" and "#sea" the result is "sun,sea".
	 * With no match it returns an empty string.
	 */
	private String getHashTags() {

		String str = acCommentText;
		Matcher matcher = Share.patternHash.matcher(str);

		String hashtags = "";
		while (matcher.find()) {
			hashtags += str.subSequence(matcher.start() + 1, matcher.end())
					.toString() + ",";
		}
		// Drops the trailing comma left by the loop.
		if (hashtags.length() > 0) {
			hashtags = hashtags.substring(0, hashtags.length() - 1);
		}
		return hashtags;
	}

	private String getUsernames() {

		String str = acCommentText;
		Matcher matcher = Share.patternUser.matcher(str);

		String usernames = "";
		while (matcher.find()) {
			usernames += str.subSequence(matcher.start() + 1, matcher.end())
					.toString() + ",";
		}
		if (usernames.length() > 0) {
			usernames = usernames.substring(0, usernames.length() - 1);
		}
		return usernames;
	}

	// Async task to fetch comments of the item or battle.
	class GetComments extends AsyncTask<String, Void, Boolean> {

		/**
		 * Each task instance starts from this base and onPreExecute appends the query, so a
		 * GetComments object can run only once.
		 */
		private String url = "https://www.picture-service.example/web_services1/service.php?op=get_comments";
		/**
		 * Whether onPreExecute shows the shared progressDialog; onPostExecute dismisses it
		 * whenever it is showing.
		 */
		boolean show_pd;

		public GetComments(boolean show_pd) {
			this.show_pd = show_pd;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (show_pd) {
				// The dialog is created on first use and reused on later refreshes.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(getActivity(), "",
							"Please wait ...");
				} else {
					progressDialog.show();
				}
			}
			// For an item the battle_id is sent as 0, and for a battle the item_id is 0; the
			// target comes from commonItem.
			url += "&user_id=" + LoginJsonParser.getUser().getUserId();
			if (isItem) {
				url += "&item_id=" + ((Item) commonItem).getItemId()
						+ "&battle_id=0";
			} else {
				url += "&battle_id=" + ((BattleZone) commonItem).getBattleId()
						+ "&item_id=0";
			}
		}

		@Override
		protected Boolean doInBackground(String... param) {
			JSONObject obj = null;
			// Runs off the main thread; CommentJsonParser.parseJson fills its own static
			// commentList and flag, which onPostExecute reads back.
			String response = Utility.getData(url);
			try {
				obj = new JSONObject(response);
				CommentJsonParser.parseJson(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// True only when the response parsed as a JSON object; a malformed body leaves obj
			// null and yields false.
			return obj != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Results are applied only while this screen is the resumed one and the response
			// parsed.
			if (Share.current_tab == 6 && result) {
				// The visible list is replaced only when the parser set its flag; otherwise the
				// rows already shown stay.
				if (CommentJsonParser.flag) {
					commentList.clear();
					commentList.addAll(CommentJsonParser.commentList);
					adapter.notifyDataSetChanged();
				}
				// A host that set the listener handles its own layout; without one the empty-text
				// view is shown and attached as the list's empty view.
				if (onViewFullyCreatedListener != null) {
					onViewFullyCreatedListener.onViewFullyCreated();
				} else {
					TextView tvEmptyView = root
							.findViewById(R.id.tvEmptyView);
					tvEmptyView.setVisibility(View.VISIBLE);
					listView.setEmptyView(tvEmptyView);
				}
			}
		}
	}

	// Async task to post comment.
	class SaveComment extends AsyncTask<String, Void, Boolean> {

		/**
		 * Base URL; onPreExecute appends the full query, so each SaveComment object runs once.
		 */
		private String url = "https://www.picture-service.example/web_services1/service.php?op=save_comment";
		/**
		 * Set in doInBackground from the response's success field, and read on the main thread in
		 * onPostExecute.
		 */
		boolean success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Only the comment text is URL-encoded as UTF-8. img_id is imageId plus one, so
				// imageId 0 sends img_id=1, which getCommentType later shows as a left-side row.
				url += "&user_id=" + LoginJsonParser.getUser().getUserId()
						+ "&img_id=" + (imageId + 1) + "&comment_detail="
						+ URLEncoder.encode(acCommentText, "UTF-8")
						+ "&username="
						+ LoginJsonParser.getUser().getUsername()
						+ "&curr_user_id="
						+ LoginJsonParser.getUser().getUserId() + "&hashtags="
						+ getHashTags() + "&usernames=" + getUsernames();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String item_user_id = "";
			if (isItem) {
				Item item = (Item) commonItem;
				url += "&item_id=" + item.getItemId() + "&battle_id=0"
						+ "&item_user_id=" + item.getUser().getUserId();
			} else {
				BattleZone battleZone = (BattleZone) commonItem;
				// For a battle, the comment's owner is user1 when imageId is 0 and user2
				// otherwise; for example, imageId 1 sends user2's id as item_user_id.
				item_user_id = ((imageId == 0) ? battleZone.getUser1()
						.getUserId() : (battleZone.getUser2().getUserId()));
				url += "&battle_id=" + battleZone.getBattleId() + "&item_id=0"
						+ "&item_user_id=" + item_user_id;
			}
		}

		@Override
		protected Boolean doInBackground(String... param) {
			JSONObject obj = null;
			String response = Utility.getData(url);
			// With no response body the task reports false and success stays false.
			if (response != null) {
				try {
					obj = new JSONObject(response);
					// Any non-zero success value counts as saved; a missing field throws
					// JSONException, leaving success false.
					success = obj.getInt("success") != 0;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return obj != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Reloads the thread only after a confirmed save; the new GetComments builds its own
			// URL from commonItem.
			if (result && success) {
				// refresh comments after the new comment has been posted.
				new GetComments(false).execute();
			}
		}
	}

	/**
	 * Binds each comment to a left or right chat row, loads the avatar, links @ and # words, and
	 * shows a relative time; it also gives the swipe list the view type that decides whether
	 * Delete is offered.
	 */
	private class CommentListViewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		private static final int TYPE_LEFT = 1;
		private static final int TYPE_RIGHT = 2;
		String commentId = "";
		Date dateAdded = null;
		/**
		 * Same object as commentList, so changes made through either name are seen by both.
		 */
		ArrayList<Comment> mDisplayedValues = commentList;

		public CommentListViewAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, 0 and 1, from getItemViewType; the swipe menu creator uses them to
			// offer Delete.
			return 2;
		}

		// View type 1 shows the delete option on swipe, 0 shows none.
		@Override
		public int getItemViewType(int position) {
			// Returns 1 when the current user owns the item (for a battle, is user2) or wrote this
			// comment, and either the target is an item or it is a battle whose medal is still an
			// empty string; every other case returns 0.
			final Comment item = mDisplayedValues.get(position);
			if ((LoginJsonParser.getUser().getUserId()
					.equals(isItem ? ((Item) commonItem).getUser().getUserId()
							: ((BattleZone) commonItem).getUser2().getUserId())
					|| item.getCommentUser().getUserId()
							.equals(LoginJsonParser.getUser().getUserId())) && !isItem
					&& ((BattleZone) commonItem).getMedal().equals("")) {
				Log.e("", "return 1 : means put delete option on swipe");
				Log.e("", "commented user : "
						+ item.getCommentUser().getUsername());
				return 1;
			}
			// Item case: owner or comment author may delete, with no medal condition.
			if ((LoginJsonParser.getUser().getUserId()
					.equals(isItem ? ((Item) commonItem).getUser().getUserId()
							: ((BattleZone) commonItem).getUser2().getUserId())
					|| item.getCommentUser().getUserId()
							.equals(LoginJsonParser.getUser().getUserId())) && isItem) {
				Log.e("", "return 1 : means put delete option on swipe");
				Log.e("", "commented user : "
						+ item.getCommentUser().getUsername());
				return 1;
			}
			Log.e("", "commented user : "
					+ item.getCommentUser().getUsername());
			Log.e("", "return 0 :  means no option on swipe");
			return 0;
		}

		/**
		 * imgId "1" gives the left-side layout; any other value gives the right side.
		 */
		public int getCommentType(int pos) {
			Comment comment = mDisplayedValues.get(pos);
			return (comment.getImgId().equals(String.valueOf(1))) ? TYPE_LEFT

			: TYPE_RIGHT;
		}

		@Override

		public int getCount() {

			return mDisplayedValues.size();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// The list recycles rows by swipe view type, not by side, so a recycled row can have
			// the wrong side layout; holder.type is checked and the row is inflated again when it
			// differs.
			int viewType = getCommentType(position);
			ViewHolder holder;
			View retval;

			if (convertView == null) { // first time so we need to create type

				Object[] rowData = inflateRow(viewType);
				retval = (View) rowData[0];
				holder = (ViewHolder) rowData[1];
			} else { // type exist we check if previous row is same type as
						// current
				holder = (ViewHolder) convertView.getTag();
				if (viewType != holder.type) { // current =! previous different
												// type so we need to create
												// view again
					Object[] rowData = inflateRow(viewType);
					retval = (View) rowData[0];
					holder = (ViewHolder) rowData[1];
				} else {
					retval = convertView; // everything fine just use same type
				}
			}

			final Comment item = mDisplayedValues.get(position);

			// Avatar source in order: profile picture, then Facebook picture, then the bundled
			// no_avatar image.
			if (!item.getCommentUser().getProfilePic().equals("")) {
				TordenorApp.imageLoader.displayImage(item.getCommentUser()
						.getProfilePic(), holder.ivUser);
			} else if (!item.getCommentUser().getFbProfilePic().equals("")) {
				TordenorApp.imageLoader.displayImage(item.getCommentUser()
						.getFbProfilePic(), holder.ivUser);
			} else {
				holder.ivUser.setImageResource(R.drawable.no_avatar);
			}
			holder.tvUserName.setText(item.getCommentUser().getUsername());

			// set the comment string by converting the json escapes
			// (unicode escapes to text).
			holder.tvComment.setText(StringEscapeUtils.unescapeJson(item.getCommentDetail().trim()));

			// Must run after the comment text is set, because setLinkInText reads the text back
			// from the view.
			setLinkInText(holder.tvComment, true);

			// Tapping the avatar or username opens that user's profile, with mode 1 for the
			// current user and 3 for anyone else.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.fragmentContainer,
									ProfileFragment.getInstance(
											item.getCommentUser(), item
											.getCommentUser()
											.getUserId()
											.equals(LoginJsonParser.getUser().getUserId()) ? 1
													: 3, "Home"),
									"ProfileFragment")
							.addToBackStack("ProfileFragment").commit();
				}
			};
			holder.ivUser.setOnClickListener(onClickListener);
			holder.tvUserName.setOnClickListener(onClickListener);

			// With a listener set, a single row gets all corners rounded, the first row its top
			// corners, the last row its bottom corners, and middle rows white.
			if (onViewFullyCreatedListener != null) {
				if (mDisplayedValues.size() - 1 == 0) {
					retval.setBackgroundResource(R.drawable.round);
				} else {
					if (position == 0) {
						retval.setBackgroundResource(R.drawable.round_from_top);
					} else if (position == mDisplayedValues.size() - 1) {
						retval.setBackgroundResource(R.drawable.round_from_bottom);
					} else {
						retval.setBackgroundColor(Color.WHITE);
					}
				}
			}

			// The row whose id was passed to setCommentId is painted yellow and every other row
			// white.
			if (item.getCommentId().equals(commentId)) {
				retval.setBackgroundColor(Color.YELLOW);
			} else {
				retval.setBackgroundColor(Color.WHITE);
			}
			try {
				// On a ParseException dateAdded keeps the value parsed for the previous row bound.
				dateAdded = dateFormat.parse(mDisplayedValues.get(position)
						.getDateAdded());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Shifts the parsed time back by 10 minutes and 20 seconds before it is compared with
			// the current time for the relative label.
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateAdded);
			cal.add(Calendar.MINUTE, -10);
			cal.add(Calendar.SECOND, -20);
			Date time = cal.getTime();

			holder.tvTime.setText(TimeUtils.getTimeString(time, Calendar.getInstance().getTime()));
			return retval;
		}

		class ViewHolder {
			TextView tvUserName, tvComment, tvTime;
			ImageView ivUser;
			/**
			 * Side layout (TYPE_LEFT or TYPE_RIGHT) this holder was inflated for, compared in
			 * getView before reuse.
			 */
			int type; // row layout type
		}

		/**
		 * Returns the new row view at index 0 and its holder at index 1; the holder is stored as
		 * the view's tag so recycled rows can reach it.
		 */
		private Object[] inflateRow(int type) {
			Object[] result = new Object[2];
			ViewHolder holder = new ViewHolder();
			View view;
			if (type == TYPE_LEFT) {
				view = inflater.inflate(R.layout.listrow_left_side_chat, null);
				holder.type = TYPE_LEFT;
			} else {
				view = inflater.inflate(R.layout.listrow_right_side_chat, null);
				holder.type = TYPE_RIGHT;
			}
			holder.ivUser = view.findViewById(R.id.ivUser);
			holder.tvUserName = view.findViewById(R.id.tvUserName);
			holder.tvComment = view.findViewById(R.id.tvComment);
			holder.tvTime = view.findViewById(R.id.tvTime);
			view.setTag(holder);
			result[0] = view;// inflate the row layout
			result[1] = holder;
			return result;
		}

		/**
		 * Changes only the id used when rows are bound; rows already on screen show the highlight
		 * once they are bound again.
		 */
		public void setCommentId(String id) {
			commentId = id;
		}

	}

	/**
	 * Marks the comment for highlighting and scrolls to the first comment with that id. The scroll
	 * is posted so it runs after the list's pending layout; without a match only the highlight id
	 * changes.
	 */
	public void setYellowBackgroundToComment(String commentId) {
		adapter.setCommentId(commentId);
		for (int i = 0; i < commentList.size(); i++) {
			if (commentList.get(i).getCommentId().equals(commentId)) {
				final int pos = i;
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(pos);
					}
				});
				break;
			}
		}

	}

	public class ClickableText extends ClickableSpan {
		private final String mText;
		/**
		 * When false the span is still coloured but onClick does nothing.
		 */
		private final boolean isClickable;

		/**
		 * @param text
		 *            the text to which will be applied a clickable span
		 */
		public ClickableText(String text, boolean isClickable) {
			mText = text;
			this.isClickable = isClickable;
		}

		/**
		 * @return the text to which will be applied a clickable span
		 */
		public String getClickableText() {
			return mText;
		}

		/**
		 * Updates the text color. Here it removes the underline constantly present on
		 * text links.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			// Removes the default link underline and uses the app's light purple colour.
			ds.setUnderlineText(false);
			ds.setColor(getActivity().getResources()
					.getColor(R.color.ui_light_purple));
		}

		/**
		 * Searches users by the tapped name and opens the profile of the first result; an empty or
		 * missing dictionary array opens nothing, since getJSONObject(0) throws and the
		 * JSONException is caught.
		 */
		private void openUserProfile(String username) {
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			String url = "https://www.picture-service.example/web_services1/service.php?op=search_user"
					+ "&user_id="
					+ LoginJsonParser.getUser().getUserId() + "&from_profile=0"
					+ "&search=" + username;
			asyncHttpClient.get(url, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					JSONArray dictArray = response
							.optJSONArray("dictionary");
					if (dictArray != null) {
						try {
							JSONObject objDict = dictArray.getJSONObject(0);
							if (objDict != null) {
								User user = new Gson().fromJson(
										objDict.toString(),
										new TypeToken<User>() {
										}.getType());
								// A result without a user id opens no profile.
								if (user != null
										&& !TextUtils.isEmpty(user.getUserId())) {
									getActivity()
											.getSupportFragmentManager()
											.beginTransaction()
											.replace(
													R.id.fragmentContainer,
													ProfileFragment.getInstance(
															user,
															(user.getUserId()
																	.equals(LoginJsonParser
																			.getUser()
																			.getUserId()) ? 1
																	: 3),
															"Home"),
													"ProfileFragment")
											.addToBackStack("ProfileFragment")
											.commit();
								}
							}
						} catch (com.google.gson.JsonSyntaxException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});

		}

		@Override
		public void onClick(View v) {
			// The first character picks the action: "@" means a user, anything else a hashtag;
			// substring(1) removes that character, so "@ann" searches for "ann".
			boolean isUser = getClickableText().startsWith("@");
			String hash = getClickableText().substring(1);
			if (isClickable) {
				if (isUser) {
					openUserProfile(hash);
				} else {
					openSearchHashScreen(hash);
				}
			}
		}

		/**
		 * Shows a blocking dialog while the hashtag search runs; onFinish runs after success or
		 * failure, so the dialog is always dismissed.
		 */
		private void openSearchHashScreen(final String hashtag) {
			final ProgressDialog pd = ProgressDialog.show(getActivity(), "",
					"please wait...");
			String url = "https://www.picture-service.example/web_services1/service.php?op=search_hash"
					+ "&curr_user_id="
					+ LoginJsonParser.getUser().getUserId() + "&hashtag="
					+ hashtag;
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// A zero or missing success field leaves the user on this screen.
					if (response.optInt("success") != 0) {
						ArrayList<HashTag> hashTagList;
						try {
							// A missing dictionary falls back to "[]", which gives an empty list
							// rather than null.
							hashTagList = new Gson().fromJson(response
									.optString("dictionary", "[]"),
									new TypeToken<ArrayList<HashTag>>() {
									}.getType());
							getActivity()
									.getSupportFragmentManager()
									.beginTransaction()
									.replace(
											R.id.fragmentContainer,
											SearchNewFragment.getInstance(
													hashTagList, hashtag, true),
											"SearchFragment")
											.addToBackStack("SearchFragment")
											.commit();
						} catch (com.google.gson.JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					pd.dismiss();
				}
			});
		}
	}

	public void setLinkInText(TextView commentTxt, boolean isHash) {

		CharSequence text = commentTxt.getText();
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				text);

		int startIndex = -1;
		int endIndex = -1;
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {
			startIndex = matcher.start();
			endIndex = matcher.end();
			String hash = text.subSequence(startIndex, endIndex).toString();
			ClickableSpan clickableSpanEntry = new ClickableText(hash, isHash);

			spannableStringBuilder.setSpan(clickableSpanEntry, startIndex,
					endIndex, 0);
		}
		commentTxt.setText(spannableStringBuilder);
		// Without LinkMovementMethod the TextView would not send taps to the spans.
		commentTxt.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Lets a host take over layout after the first load; see onViewFullyCreatedListener.
	 */
	interface OnViewFullyCreatedListener {
		void onViewFullyCreated();
	}
}
