/*
 * Shows a searchable list of users (followers, followings, or the likers of an item or a battle
 * image) fetched from a web service and drawn by an inner adapter. A static factory fixes the list
 * type and its subject. onViewCreated then builds the header bar, search row and adapter, and
 * onResume waits for connectivity before calling getUsers. The response refills userList, typing
 * filters it into temp_userList, and the adapter renders whichever list its mDisplayedValues
 * points at. Tapping a row opens ProfileFragment, and onDestroy restores the action bar view saved
 * on entry.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FollowersFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static, so it is shared by every instance and refers to the view of whichever fragment last
	 * ran onViewCreated; onResume and onPause post and remove the retry callback on it.
	 */
	static View mView;
	ListView follow_lv;

	UserListViewAdapter adapter;
	/**
	 * Full server result; temp_userList holds the search-filtered subset and is reused, cleared
	 * and refilled on each keystroke.
	 */
	List<User> userList = new ArrayList<User>();
	List<User> temp_userList = new ArrayList<User>();

	User user;
	/**
	 * One of the TYPE_ constants; it picks the header title and which service operation getUsers
	 * calls.
	 */
	int type;
	public static final int TYPE_FOLLOWING = 1;
	public static final int TYPE_FOLLOWER = 2;
	public static final int TYPE_LIKER = 3;
	public static final int TYPE_LIKER_BATTLE = 4;

	/**
	 * item, battleZone and img_id are set only by the item and battle factories and read only by
	 * getUsers for the two liker types; for follower lists they stay null and 0.
	 */
	Item item = null;
	BattleZone battleZone=null;
	int img_id;

	View rootView,originalActionBar;
	Runnable retry;

	/**
	 * For TYPE_FOLLOWER or TYPE_FOLLOWING; user is the profile whose relations are listed.
	 */
	public static FollowersFragment getInstance(int type, User user) {
		FollowersFragment frag = new FollowersFragment();
		frag.type = type;
		frag.user = user;
		return frag;
	}

	/**
	 * For TYPE_LIKER: likes on one image of an item.
	 */
	public static FollowersFragment getInstance(int type, Item item, int img_id) {
		FollowersFragment frag = new FollowersFragment();
		frag.type = type;
		frag.item = item;
		frag.img_id = img_id;
		return frag;
	}
	
	/**
	 * For TYPE_LIKER_BATTLE: likes on one image of a battle.
	 */
	public static FollowersFragment getInstance(int type, BattleZone battleZone, int img_id) {
		FollowersFragment frag = new FollowersFragment();
		frag.type = type;
		frag.battleZone = battleZone;
		frag.img_id = img_id;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_listview, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.enter_from_left);
		view.startAnimation(animation);

		mView = view;

		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.setFragmentDefaultBackground(this);

		// Retry every 500 ms until a connection is available, then load the list
		mView.postDelayed(retry = new Runnable() {

			@Override
			public void run() {

				if (Utility.isConnected(getActivity())) {
					getUsers();
				} else {
					mView.postDelayed(this, 500);
				}

			}
		}, 500);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops a pending retry so no request or progress dialog starts while the fragment is
		// paused.
		mView.removeCallbacks(retry);
	}

	/**
	 * findViewById must run before findViewForSearch and setViewState, which use the search views
	 * and list it looks up.
	 */
	private void initUI() {

		setHeaderbar();
		findViewById();
		findViewForSearch();
		setViewState();
		setActionListener();

	}

	TextView tvTitle;

	/**
	 * Saves the current custom action bar view for onDestroy, then installs a header whose title
	 * follows type; both liker types fall to the else branch and show LIKES.
	 */
	private void setHeaderbar() {
		originalActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();

		View headerbar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);

		tvTitle = headerbar.findViewById(R.id.tvTitle);
		if (type == TYPE_FOLLOWER) {
			tvTitle.setText("FOLLOWERS");
		} else if (type == TYPE_FOLLOWING) {
			tvTitle.setText("FOLLOWING");
		} else {
			tvTitle.setText("LIKES");
		}

		View lnrBack = headerbar.findViewById(R.id.lnrBack);
		lnrBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.hideKeyBoard(v, getActivity());
				getFragmentManager().popBackStack();
			}
		});

		((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(headerbar);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(originalActionBar);
	}

	/**
	 * The search row is added as a list header before setAdapter, so it scrolls with the rows.
	 */
	private void setViewState() {
		adapter = new UserListViewAdapter(getActivity());
		
		follow_lv.addHeaderView(searchRow);
		follow_lv.setAdapter(adapter);

	}

	private void findViewById() {
		follow_lv = rootView.findViewById(R.id.follow_lv);
		searchRow = getActivity().getLayoutInflater().inflate(R.layout.search_lnr, null);
		etSearch = searchRow.findViewById(R.id.etSearch);
		tvCancel = searchRow.findViewById(R.id.tvCancel);
	}

	private void setActionListener() {

	}

	private View searchRow;
	private EditText etSearch;
	private TextView tvCancel;
	private void findViewForSearch() {
		tvCancel.setOnClickListener(this);
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp_userList.clear();
				for (int i = 0; i < userList.size(); i++) {
					if ((userList.get(i).getUsername().toLowerCase().contains(s.toString().toLowerCase()))) {
						temp_userList.add(userList.get(i));
					}
				}

				adapter.mDisplayedValues = temp_userList;
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	@Override
	public void onClick(View v) {
		etSearch.setText("");
		Utility.hideKeyBoard(etSearch, getActivity());
	}

	/**
	 * Builds the query from type. Liker types send the item or battle id with the other set to 0,
	 * plus img_id; e.g. battle 7, image 2 gives get_likes&...&item_id=0&battle_id=7&img_id=2.
	 * Follower types call get_followers or get_followings with the viewed user's id and the
	 * logged-in user's id.
	 */
	private void getUsers() {
		final ProgressDialog prgDialog = ProgressDialog.show(getActivity(), "","please wait...");
		
		AsyncHttpClient client = new AsyncHttpClient();

		String urls = "https://www.picture-service.example/web_services1/service.php?op=";

		if (type == TYPE_LIKER) {

			urls = urls + "get_likes&user_id="
					+ LoginJsonParser.getUser().getUserId() + "&item_id="
					+ item.getItemId() + "&battle_id=0&img_id=" + img_id;

		} else if (type == TYPE_LIKER_BATTLE) {

			urls = urls + "get_likes&user_id="
					+ LoginJsonParser.getUser().getUserId() + "&item_id=0"
					+ "&battle_id=" + battleZone.getBattleId() + "&img_id="
					+ img_id;
		} else {
			urls = urls + (type == TYPE_FOLLOWER ? "get_followers"
					: "get_followings") + "&user_id=" + user.getUserId()
					+ "&curr_user_id="
					+ LoginJsonParser.getUser().getUserId();
		}
		
		client.get(urls, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jobj) {
				super.onSuccess(statusCode, headers, jobj);
				// The list is cleared first, so a zero success flag leaves it empty; otherwise the
				// dictionary array is parsed by Gson into User objects.
				userList.clear();
				if (jobj.optInt("success") != 0) {

					Gson gson = new Gson();
					userList.addAll(gson
							.fromJson(
									jobj.optJSONArray("dictionary")
											.toString(),
									new TypeToken<ArrayList<User>>() {
									}.getType()));

				}
				// Points the adapter back at the full userList.
				adapter.mDisplayedValues = userList;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				prgDialog.dismiss();
			}
		});

	}

	/**
	 * Renders mDisplayedValues, which starts as userList and is swapped by the search watcher and
	 * by getUsers.
	 */
	private class UserListViewAdapter extends BaseAdapter {
		List<User> mDisplayedValues;
		LayoutInflater inflater;

		public UserListViewAdapter(Context context) {
			this.mDisplayedValues = userList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDisplayedValues.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are inflated and styled only once (invite hidden, arrow shown, orange name);
			// the holder kept in the tag lets recycled rows skip the view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listrow_friend, null, true);
				holder = new ViewHolder();
				holder.ivUser = convertView
						.findViewById(R.id.ivUser);
				holder.tvName = convertView
						.findViewById(R.id.tvName);
				holder.tvInvite = convertView
						.findViewById(R.id.tvInvite);
				holder.tvInvite.setVisibility(View.GONE);
				holder.tvName.setTextColor(getResources().getColor(R.color.ui_orange));
				holder.ivNext = convertView.findViewById(R.id.ivNext);
				holder.ivNext.setVisibility(View.VISIBLE);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final User user = mDisplayedValues.get(pos);

			// Reset to the placeholder first because rows are recycled, otherwise the previous
			// user's picture would show. The own profile picture is preferred, then the Facebook
			// one; if both are empty, or a null picture string throws on equals, the placeholder
			// stays.
			holder.ivUser.setImageDrawable(getResources().getDrawable(
					R.drawable.no_avatar));
			try {
				if (!user.getProfilePic().equals("")) {
					TordenorApp.imageLoader.displayImage(
							user.getProfilePic(), holder.ivUser,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled(String imageUri,View view) {
								}
							});
				} else if (!user.getFbProfilePic().equals("")) {

					TordenorApp.imageLoader.displayImage(
							user.getFbProfilePic(), holder.ivUser,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,View view,FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled( String imageUri, View view) {
									
								}
							});

				} else {
					holder.ivUser.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
				}

			} catch (Exception e) {
				holder.ivUser.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
			}

			holder.tvName.setText(user.getUsername());

			// Opens the own-profile variant when the tapped user's id equals the logged-in user's
			// id, otherwise the other-user variant, passing the current header title; the back
			// stack entry returns here.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(
									R.id.fragmentContainer,
									ProfileFragment
											.getInstance(
													user,
													user.getUserId()
															.equals(LoginJsonParser
																	.getUser()
																	.getUserId()) ? ProfileFragment.TYPE_USER_PROFILE
															: ProfileFragment.TYPE_OTHER_USER_PROFILE,
													tvTitle.getText()
															.toString()),
									"ProfileFragment")
							.addToBackStack("ProfileFragment").commit();

				}
			});

			return convertView;

		}

		class ViewHolder {
			ImageView ivUser,ivNext;
			TextView tvName;
			TextView tvInvite;
		}
	}
}
