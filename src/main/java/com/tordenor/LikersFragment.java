/*
 * Shows the users who liked an item image or a battle image, loaded from the web service. A
 * factory method sets the list type, the target and the image id. onResume checks every 500 ms
 * until the device is online, then getUsers sends one GET request and parses its "dictionary"
 * array into like_Dictionary_list, the list the adapter reads. Each row shows an avatar, a
 * username and the time since the like; tapping a row opens that user's profile. While the
 * fragment lives, its header bar replaces the activity's custom action bar view, and onDestroy
 * puts the saved one back.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.Like_Dictionary;
import com.tordenor.utility.TimeUtils;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class LikersFragment extends Fragment implements OnClickListener {
	/**
	 * getUsers builds the item query for TYPE_LIKER and the battle query for TYPE_LIKER_BATTLE;
	 * any other value leaves the URL empty.
	 */
	public static final int TYPE_LIKER = 1;
	public static final int TYPE_LIKER_BATTLE = 2;
	View rootView, originalActionBar;
	ListView follow_lv;
	int type, img_id;
	TextView tvTitle;
	UserListViewAdapter adapter;
	/**
	 * The adapter's mDisplayedValues starts as this same list object, and getUsers clears and
	 * refills it in place, so both always refer to one list.
	 */
	List<Like_Dictionary> like_Dictionary_list = new ArrayList<Like_Dictionary>();

	/**
	 * Only one of item and battleZone is set, depending on which factory ran; getUsers reads item
	 * only for TYPE_LIKER and battleZone only for TYPE_LIKER_BATTLE, so the type passed must match
	 * the factory used.
	 */
	Item item = null;
	BattleZone battleZone = null;
	Like_Dictionary like_Dictionary;

	/**
	 * getView writes these fields for every row it binds, so they hold the values of the row bound
	 * last.
	 */
	Date date_added, date_now;
	String time;
	/**
	 * Matches the server's timestamp text; onCreateView sets its zone to UTC before any row is
	 * parsed.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Static, so it holds the view of the most recently created instance; onResume and onPause
	 * post and remove callbacks on it.
	 */
	static View mView;
	/**
	 * Kept in a field so onPause can remove exactly the runnable that onResume posted.
	 */
	Runnable loadUsers;

	public static LikersFragment getInstance(int type, Item item, int img_id) {
		LikersFragment f = new LikersFragment();
		f.type = type;
		f.item = item;
		f.img_id = img_id;
		return f;
	}

	public static LikersFragment getInstance(int type, BattleZone battleZone,
			int img_id) {
		LikersFragment f = new LikersFragment();
		f.type = type;
		f.battleZone = battleZone;
		f.img_id = img_id;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_listview, container,
				false);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.enter_from_left));
		mView = view;

		initUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		UiUtils.setFragmentDefaultBackground(this);

		// The first check runs 500 ms after resume; while offline it reposts itself every 500 ms,
		// and once online it calls getUsers and stops reposting.
		mView.postDelayed(loadUsers = new Runnable() {
			@Override
			public void run() {
				if (Utility.isConnected(getActivity())) {
                    getUsers();
                } else {
                    mView.postDelayed(this, 500);
                }
			}
		}, 500);

		Share.reload = false;
		Share.home_reload = false;
		Share.profile_reload = false;
	}

	@Override
	public void onPause() {
		// Removes a pending connectivity check so no request starts after the fragment pauses; a
		// request already sent still completes.
		mView.removeCallbacks(loadUsers);
		super.onPause();
	}

	private void initUI() {
		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
	}

	private void setHeaderbar() {
		// Saved so onDestroy can restore the activity's own header when this fragment goes away.
		originalActionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar().getCustomView();

		View headerView = getActivity().getLayoutInflater().inflate(
				R.layout.headerbar, null);
		tvTitle = headerView.findViewById(R.id.tvTitle);
		// The title text is also passed to ProfileFragment when a row is tapped.
		tvTitle.setText("LIKES");

		headerView.findViewById(R.id.lnrBack).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
                        getFragmentManager().popBackStack();
					}
				});

		((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(
				headerView);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setCustomView(originalActionBar);
	}

	private void setViewState() {
		adapter = new UserListViewAdapter(getActivity());
		follow_lv.setAdapter(adapter);

	}

	private void findViewById() {
		follow_lv = rootView.findViewById(R.id.follow_lv);
	}

	private void getUsers() {
		// The dialog stays up until onFinish, which the HTTP handler calls after success or
		// failure.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
				"", "please wait...");

		AsyncHttpClient client = new AsyncHttpClient();
		String url = "";
		// One of item_id and battle_id is always 0; for example, TYPE_LIKER with item id 42 and
		// img_id 3 gives "&item_id=42&battle_id=0&img_id=3".
		if (type == TYPE_LIKER) {
			url = "https://www.photoapp.example/web_services1/service.php"
					+ "?op=get_likes&user_id="
					+ LoginJsonParser.getUser().getUserId()
					+ "&item_id="
					+ item.getItemId()
					+ "&battle_id=0"
					+ "&img_id=" + img_id;

		} else if (type == TYPE_LIKER_BATTLE) {
			url = "https://www.photoapp.example/web_services1/service.php"
					+ "?op=get_likes&user_id="
					+ LoginJsonParser.getUser().getUserId()
					+ "&item_id=0"
					+ "&battle_id="
					+ battleZone.getBattleId()
					+ "&img_id=" + img_id;

		}
		client.get(url, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Cleared first, so a response whose success is 0 or missing leaves the list
				// empty.
				like_Dictionary_list.clear();

				// optInt returns 0 when "success" is absent, which counts as no likes.
				if (response.optInt("success") != 0) {
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<Like_Dictionary>>() {
					}.getType();
					List<Like_Dictionary> feed_like = gson.fromJson(response
							.optJSONArray("dictionary").toString(), listType);
					like_Dictionary_list.addAll(feed_like);
				}
				// Assigns the same list object again; notifyDataSetChanged makes the ListView
				// re-read getCount and rebind its rows.
				adapter.mDisplayedValues = like_Dictionary_list;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				progressDialog.dismiss();
			}
		});
	}

	private void setActionListener() {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * getItem returns null and getItemId returns 0, so the ListView's own item callbacks get no
	 * data; each row sets its own click listener in getView.
	 */
	private class UserListViewAdapter extends BaseAdapter {
		List<Like_Dictionary> mDisplayedValues = like_Dictionary_list;
		LayoutInflater inflater;

		public UserListViewAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			// A new row is inflated only when no recycled view is given; its child views are
			// cached in a ViewHolder tag, and the orange name colour is set once because recycled
			// rows keep it.
			if (rowView == null) {
				rowView = inflater
						.inflate(R.layout.listrow_friend, null, true);
				holder = new ViewHolder();
				holder.ivUser = rowView.findViewById(R.id.ivUser);
				holder.tvName = rowView.findViewById(R.id.tvName);
				holder.tvInvite = rowView
						.findViewById(R.id.tvInvite);
				holder.tvName.setTextColor(getResources().getColor(
						R.color.ui_orange));
				rowView.setTag(holder);
			} else
				holder = (ViewHolder) rowView.getTag();

			final Like_Dictionary like_Dictionary = mDisplayedValues
					.get(position);
			try {
				// Prefers the app profile picture, then the Facebook one, else the placeholder;
				// any exception, such as a null picture string, also falls back to the
				// placeholder.
				if (!like_Dictionary.getUser().getProfilePic().equals("")) {
					TordenorApp.imageLoader
							.displayImage(like_Dictionary.getUser()
									.getProfilePic(), holder.ivUser);
				} else if (!like_Dictionary.getUser().getFbProfilePic()
						.equals("")) {
					TordenorApp.imageLoader
							.displayImage(like_Dictionary.getUser()
									.getFbProfilePic(), holder.ivUser);
				} else {
					holder.ivUser.setImageResource(R.drawable.no_avatar);
				}
			} catch (Exception e) {
				holder.ivUser.setImageResource(R.drawable.no_avatar);
			}

			holder.tvName.setText(like_Dictionary.getUser().getUsername());
			try {
				// Both timestamps come from the server, so the elapsed time does not depend on the
				// device clock; a ParseException leaves the values from the previously bound row.
				date_now = dateFormat.parse(like_Dictionary.getDateNow());
				date_added = dateFormat.parse(like_Dictionary.getDateAdded());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			time = TimeUtils.getTimeDiff(date_added, date_now);
			holder.tvInvite.setText(time);

			// A new listener is set on each bind so a recycled row opens the profile of the like
			// it now shows.
			rowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Replaces this fragment with the liker's profile, passing 1 when the liker is
					// the logged-in user and 3 otherwise; the back stack entry lets Back return to
					// this list.
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.fragmentContainer,
									ProfileFragment
											.getInstance(like_Dictionary
													.getUser(),
													like_Dictionary
															.getUser()
															.getUserId()
															.equals(LoginJsonParser
																	.getUser()
																	.getUserId()) ? 1
															: 3,
													tvTitle.getText()
															.toString()),
									"ProfileFragment")
							.addToBackStack("ProfileFragment").commit();
				}
			});

			return rowView;
		}
		class ViewHolder {
			ImageView ivUser;
			TextView tvName, tvInvite;
		}
	}
}
