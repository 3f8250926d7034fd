/*
 * Runs the app's search screen, which opens on a paged grid of latest posts and switches to user
 * or hashtag search once the header search bar is touched. Typing is debounced, first by a 500 ms
 * Timer and then a 200 ms Handler delay, before changeEditor queries the server and saves the
 * query in a recent-searches list kept through Constantdata preferences. Static fields such as
 * CURRENT_TAB, isBack, hashtag and the user lists are set by getInstance before the fragment is
 * built and read in onCreateView, so they carry over between instances. One ListViewScrollListener
 * holds the page offsets and the isPageLoading flag that both the user request handler and the
 * photo task callback update. onCreate must register the instance in
 * Constantdata.searchNewFragment before onCreateView, because the touch listeners call userSelect
 * and tagSelect through that reference.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.GridTypeItemListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.GetLatestPosts;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.jsonparser.ItemJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.KeyboardUtil.OnKeyBoardAppearListener;
import com.tordenor.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fragment that owns the search header and the single listView, and that handles taps on the three
 * tab buttons through its own onClick.
 */
public class SearchNewFragment extends Fragment implements OnClickListener
{

	/**
	 * Tab buttons; the selected tab shows a white icon and the others a black one.
	 */
	private ImageView btnUser, btnHashtag, btnPhotos;
	public ListView listView;
	/**
	 * Values stored in CURRENT_TAB to tell which content the listView is showing.
	 */
	public static final int USERS = 1, HASHTAGS = 2, PHOTOS = 3;
	SharedPreferences pref;
	View rootView;
	ProgressDialog progressDialog;
	/**
	 * Static, so the lists outlive a single fragment instance; userList holds browsed users and
	 * searched_userList holds the results of a typed query, and onResume clears both when
	 * Share.refresh_fol_unFol is set.
	 */
	static List<User> userList = new ArrayList<User>(), searched_userList = new ArrayList<User>();
	/**
	 * Filtered copy that Search_user builds and hands to the adapter.
	 */
	List<User> temp_userList = new ArrayList<User>();

	/**
	 * hashTagList holds hashtag results from the server, and temp_hashTagList holds the
	 * prefix-filtered subset built by Search_hash_tag.
	 */
	List<HashTag> hashTagList = new ArrayList<HashTag>(), temp_hashTagList = new ArrayList<HashTag>();

	/**
	 * Posts shown in the grid; onGetItemsListener appends each page and passes the list back to
	 * gridListAdapter with setList.
	 */
	public ArrayList<Item> itemList = new ArrayList<Item>();

	/**
	 * Static and shared by every instance: getInstance sets it before the fragment is created, and
	 * onScroll reads it to decide which feed to page.
	 */
	public static int CURRENT_TAB = 3;
	/**
	 * When true, the next response replaces the list instead of being appended to it; scrolling
	 * sets clearList to false, and the photo callback sets clearGrid to false after the first
	 * page.
	 */
	private static boolean clearList = true, clearGrid = true;
	/**
	 * Chooses between searched_userList and userList in both the users response handler and
	 * Search_user; changeEditor sets it to true.
	 */
	static boolean isFromSearch = false;
	/**
	 * Query placed in the search box when the fragment is rebuilt on the hashtags tab.
	 */
	static String hashtag = "";

	/** Search Bar for search */
	public EditText etSearch;
	/**
	 * tvCancel being visible marks the search bar as expanded, and the touch listeners use that as
	 * their state flag.
	 */
	public ImageView tvCancel, tvRefresh;
	public LinearLayout lnrBack;
	public LinearLayout searchLayout;
	public RelativeLayout searchRelative;
	public ImageView searchIcon;
	public LinearLayout tabs;
	public LinearLayout textLayout;
	/**
	 * Cached in onCreate for the keyboard listener and the error dialog.
	 */
	Activity activity;
	/**
	 * Adapter for server user or hashtag results; it is either replaced or given a new list
	 * through setList.
	 */
	ListViewAdapter adapter;
	/**
	 * Debounce timer for typing; it is cancelled on every keystroke and in onDestroyView.
	 */
	Timer timer;
	MyTimerTask myTimerTask;
	View originalActionBar;
	Bundle bundle;
	/**
	 * Set true in onCreateView and false by the tab actions; photosClicked rebinds the grid
	 * adapter only while it is false.
	 */
	boolean onresume = false;

	/**
	 * Sets the static isBack and CURRENT_TAB, so they apply to whichever instance is created next.
	 * This instance opens on the photo grid.
	 */
	public static SearchNewFragment getInstance(boolean isfrombackpress)
	{
		SearchNewFragment f = new SearchNewFragment();
		isBack = isfrombackpress;
		CURRENT_TAB = PHOTOS;
		return f;
	}

	/**
	 * Hands over a hashtag list and query. When isfrombackpress is true, onCreateView reopens the
	 * hashtags tab with this query filled in and searched.
	 */
	public static SearchNewFragment getInstance(List<HashTag> hashTagList, String hashtag, boolean isfrombackpress)
	{
		SearchNewFragment f = new SearchNewFragment();
		f.hashTagList = hashTagList;
		SearchNewFragment.hashtag = hashtag;
		SearchNewFragment.CURRENT_TAB = HASHTAGS;
		SearchNewFragment.isBack = isfrombackpress;
		return f;
	}

	public SearchNewFragment()
	{
		// EMPTY CONSTRUCTOR
	}

	/**
	 * Registers this instance as Constantdata.searchNewFragment, which the header touch listeners
	 * and onCreateView go through; this has to happen before onCreateView runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Constantdata.searchNewFragment = this;
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_search_new, container, false);
		// Inflate the layout for this fragment
		pref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// All views must be bound here before the isBack branches below touch them.
		initUI();
		onresume = true;
		// A fresh open collapses the tabs and simulates a tap on the photos button; onClick then
		// clears the text, sets PHOTOS and loads the grid through photosClicked.
		if (!isBack)
		{
			tabs.setVisibility(View.GONE);
			textLayout.setVisibility(View.GONE);
			btnPhotos.performClick();
		}
		if (isBack)
		{
			// Rebinds the grid to the retained itemList so a restored fragment shows its posts
			// without fetching them again.
			gridListAdapter = new GridTypeItemListAdapter(getActivity(), itemList);
			listView.setAdapter(gridListAdapter);
			listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true, listViewScrollListener));
			// Only the hashtags tab is restored specially; the photos tab just keeps the grid
			// bound above.
			if (CURRENT_TAB == HASHTAGS)
			{
				CURRENT_TAB = HASHTAGS;
				tabs.setVisibility(View.VISIBLE);
				onresume = false;
				btnUser.setImageResource(R.drawable.ic_black_users);
				btnHashtag.setImageResource(R.drawable.ic_white_tags);
				btnPhotos.setImageResource(R.drawable.ic_black_photos);
				etSearch.setHint("Search Hashtag");
				// Setting the text also fires the TextWatcher, which schedules a delayed
				// changeEditor in addition to the direct call below.
				etSearch.setText(hashtag);
				changeEditor(hashtag);

				try
				{
					// setSelection throws if the index passes the text length, and that exception
					// is caught.
					etSearch.setSelection((hashtag.trim()).length());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				etSearch.setFocusable(true);
				etSearch.requestFocus();
				etSearch.setCursorVisible(true);
				Utility.showSoftKeyboard(etSearch);
				tvCancel.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				tabs.setVisibility(View.VISIBLE);
				searchLayout.setLayoutParams(paramsRelative);
				Constantdata.searchNewFragment.tabs.setVisibility(View.VISIBLE);
				Constantdata.searchNewFragment.textLayout.setVisibility(View.VISIBLE);
				Constantdata.searchNewFragment.listView.setVisibility(View.VISIBLE);
				// CURRENT_TAB was set to HASHTAGS above, so tagSelect runs and shows recent
				// hashtag searches until the getHashtags response replaces the adapter with
				// results.
				if (Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.USERS
						|| Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.PHOTOS)
				{
					Constantdata.searchNewFragment.userSelect();
				}
				else
				{
					Constantdata.searchNewFragment.tagSelect();
				}
			}
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Restores the scroll position saved in onPause; on a first creation index and top are
		// both 0.
		if (listView != null)
		{
			listView.setSelectionFromTop(index, top);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Share.current_tab is set to 2 only when the fragment was not opened by back navigation;
		// onPause resets it to 0.
		if (!isBack)
		{
			Share.current_tab = 2;
		}
		// After a follow or unfollow change the cached static user lists are emptied, so
		// UserClicked sees size 0 and fetches again.
		if (Share.refresh_fol_unFol)
		{
			userList.clear();
			searched_userList.clear();
		}
		Share.refresh_fol_unFol = false;
		Utility.isConnected(getActivity());
		// Clears the page-loading flag so a request left pending while the fragment was paused
		// cannot block paging.
		listViewScrollListener.isPageLoading = false;
	}

	/**
	 * Scroll position saved in onPause and restored in onViewCreated.
	 */
	int index = 0, lastvisible = 0, top = 0;

	@Override
	public void onPause()
	{
		Share.current_tab = 0;
		Log.d("", "inside onPause");
		index = listView.getFirstVisiblePosition();
		lastvisible = listView.getLastVisiblePosition();
		View v = listView.getChildAt(0);
		// Offset of the first visible row from the list's top padding. For example, a child top of
		// -30 with padding 8 gives -38.
		top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
		// When the last row is visible, the first child's bottom padding is subtracted as well;
		// with the numbers above and a bottom padding of 4, top becomes -42.
		if (lastvisible == listView.getCount() - 1)
		{
			top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop() - v.getPaddingBottom());
		}
		else
		{
			top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
		}
		Log.e("", "top : " + top);
		super.onPause();
	}

	/** Hashtags API call */
	boolean alertIfNoTags = false;

	/**
	 * Fetches hashtags matching the search text. With isFromSearch true a new adapter is built
	 * from the results; otherwise hashTagList is refilled in place and pushed to the existing
	 * adapter. A success value of 0 shows the error dialog and an empty list, but only when
	 * alertIfNone is set.
	 */
	private void getHashtags(final boolean isFromSearch, boolean alertIfNone)
	{
		// Local dialog that shadows the field; onFinish also dismisses it, so it closes after a
		// failed request too.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
		AsyncHttpClient client = new AsyncHttpClient();
		alertIfNoTags = alertIfNone;
		Log.e("", "getHashtags : https://www.photo-app.example/web_services1/service.php?op=search_hash&curr_user_id=" + LoginJsonParser.getUser().getUserId()
				+ "&hashtag=" + etSearch.getText().toString());
		// The query text is Uri-encoded here, while the log line above prints it raw.
		client.get("https://www.photo-app.example/web_services1/service.php?op=search_hash&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&hashtag="
				+ Uri.encode(etSearch.getText().toString()), new JsonHttpResponseHandler()
		{
			@Override
			public void onFinish()
			{
				super.onFinish();
				progressDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				super.onSuccess(statusCode, headers, response);
				progressDialog.dismiss();
				if (response.optInt("success") == 0)
				{
					if (alertIfNoTags)
					{
						showErrorDialog();
						hashTagList = new ArrayList<HashTag>();
						adapter.setList(hashTagList);
					}

				}
				else
				{
					if (isFromSearch)
					{
						// A missing "dictionary" falls back to "[]", which Gson parses to an empty
						// list.
						adapter = new ListViewAdapter(getActivity(), new Gson().fromJson(response.optString("dictionary", "[]"),
								new TypeToken<ArrayList<HashTag>>()
								{
								}.getType()));
						listView.setAdapter(adapter);
					}
					else
					{
						hashTagList.clear();
						hashTagList.addAll(new Gson().fromJson(response.optString("dictionary", "[]"), new TypeToken<ArrayList<HashTag>>()
						{
						}.getType()));
						adapter.setList(hashTagList);
					}
				}
			}
		});
	}

	/**
	 * Order matters: setHeaderbar binds etSearch and the other header views, findViewById binds
	 * the fragment views, setViewState needs both, and the keyboard listener registered last is
	 * removed in onDestroyView.
	 */
	private void initUI()
	{
		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
		detectKeyboardEvent();
	}

	/**
	 * Shows a dimmed, translucent dialog saying no record was found, with a single OK button; the
	 * left button is hidden.
	 */
	private void showErrorDialog()
	{
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(wmlp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(R.layout.dialog_confirm);
		TextView tvMiddleText = dialog.findViewById(R.id.tvMiddleText);
		tvMiddleText.setText("No Record Found.");
		Button btnRight = dialog.findViewById(R.id.btnRight);
		btnRight.setText("OK");
		btnRight.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		Button btnLeft = dialog.findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.GONE);
		if (!dialog.isShowing())
		{
			dialog.show();
		}
	}

	/**
	 * Replaces the action bar content with the search header, so the search widgets belong to the
	 * activity's action bar and not to rootView.
	 */
	private void setHeaderbar()
	{
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View customView = inflater.inflate(R.layout.headerbar_search, null);
		etSearch = customView.findViewById(R.id.etSearch);
		tvCancel = customView.findViewById(R.id.tvCancel);
		tvRefresh = customView.findViewById(R.id.tvRefresh);
		searchIcon = customView.findViewById(R.id.searchIcon);
		searchLayout = customView.findViewById(R.id.searchLayout);
		searchRelative = customView.findViewById(R.id.searchRelative);
		lnrBack = customView.findViewById(R.id.lnrBack);

		((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(customView);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The custom view's parent is cast to a Toolbar, so the action bar has to be backed by
		// one; the zero insets below let the header span its full width.
		Toolbar parent = (Toolbar) customView.getParent();

		// The back arrow is shown only when the fragment was opened from back navigation, and
		// tapping it pops the back stack.
		if (isBack)
		{
			lnrBack.setVisibility(View.VISIBLE);
			lnrBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			});
		}
		else
		{
			lnrBack.setVisibility(View.GONE);
		}

		parent.setContentInsetsAbsolute(0, 0);
	}

	@Override
	public void onDestroyView()
	{
		// Cancels any pending debounced search so it cannot run after the view is gone.
		if (timer != null)
		{
			timer.cancel();
		}
		// Removes the listener registered in detectKeyboardEvent; the cast requires the host to be
		// a TabActivity.
		KeyboardUtil.removeKeyBoardAppearListener((TabActivity) activity);
		super.onDestroyView();
	}

	/**
	 * Builds both adapters and binds the grid for the PHOTOS tab or the list adapter for the
	 * others, then wires scrolling and typing.
	 */
	private void setViewState()
	{
		gridListAdapter = new GridTypeItemListAdapter(getActivity(), itemList);
		adapter = new ListViewAdapter(getActivity(), userList);
		if (CURRENT_TAB == PHOTOS)
		{
			listView.setAdapter(gridListAdapter);
		}
		else
		{
			listView.setAdapter(adapter);
		}
		tvCancel.setVisibility(View.INVISIBLE);
		// The image loader pauses loading only during a fling (pauseOnScroll false, pauseOnFling
		// true) and forwards every scroll event to listViewScrollListener for paging.
		listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true, listViewScrollListener));

		etSearch.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke cancels the previous timer and starts a new 500 ms one, so typing
				// "cat" in three quick keys runs only one MyTimerTask.
				if (timer != null)
				{
					timer.cancel();
				}
				timer = new Timer();
				myTimerTask = new MyTimerTask();
				timer.schedule(myTimerTask, 500); // 500 = ms delay
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
	}

	/**
	 * Runs a server search for the users or hashtags tab and records the query in the saved
	 * recent-search list; an empty query, or the photos tab, does nothing.
	 */
	public void changeEditor(String query)
	{
		if (!TextUtils.isEmpty(query))
		{
			if (CURRENT_TAB == USERS)
			{
				// Resets paging so page 1 of the search results replaces searched_userList and a
				// new adapter is built.
				clearList = true;
				isFromSearch = true;
				listViewScrollListener.hasMoreUsersData = true;
				listViewScrollListener.searchUserOffset = 1;
				getUsers(1, true, true);

				try
				{
					// Reloads the saved recent user searches from preferences before checking
					// whether the query is already among them.
					Constantdata.getData(getContext());
					String userList = Constantdata.userPrefrance.userList;
					Constantdata.userList = new Gson().fromJson(userList, new TypeToken<List<User>>()
					{
					}.getType());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (Constantdata.userList == null)
				{
					Constantdata.userList = new ArrayList<User>();
				}
				boolean exist = false;
				// Matching ignores case, so "cat" and "CAT" count as the same entry; the loop
				// keeps scanning after a match but only sets the flag.
				for (int i = 0; i < Constantdata.userList.size(); i++)
				{
					if (Constantdata.userList.get(i).getSearchString().equalsIgnoreCase(etSearch.getText().toString()))
					{
						exist = true;
					}
				}

				if (!exist)
				{
					// A bare User is used here only to carry the search string into the saved
					// list.
					User user = new User();
					user.setSearchString(etSearch.getText().toString().trim());
					Constantdata.userList.add(user);
					String userList = new Gson().toJson(Constantdata.userList);
					Constantdata.userPrefrance.userList = userList;
					Constantdata.setUserData(getContext());
				}
			}
			else if (CURRENT_TAB == HASHTAGS)
			{
				// Passing true builds a fresh adapter from the results and shows the "no record"
				// dialog when nothing is found.
				getHashtags(true, true);

				try
				{
					Constantdata.getData(getContext());
					String tagList = Constantdata.userPrefrance.tagList;
					Constantdata.tagList = new Gson().fromJson(tagList, new TypeToken<List<HashTag>>()
					{
					}.getType());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (Constantdata.tagList == null)
				{
					Constantdata.tagList = new ArrayList<HashTag>();
				}
				boolean exist = false;
				for (int i = 0; i < Constantdata.tagList.size(); i++)
				{
					if (Constantdata.tagList.get(i).getSearchString().equalsIgnoreCase(etSearch.getText().toString()))
					{
						exist = true;
					}
				}

				if (!exist)
				{
					HashTag hashTag = new HashTag();
					hashTag.setSearchString(etSearch.getText().toString().trim());
					Constantdata.tagList.add(hashTag);
					String tagList = new Gson().toJson(Constantdata.tagList);
					Constantdata.userPrefrance.tagList = tagList;
					Constantdata.setUserData(getContext());
				}
			}
		}
	}

	/**
	 * Binds the views that live in the fragment layout, as opposed to the header views bound in
	 * setHeaderbar.
	 */
	private void findViewById()
	{
		btnUser = rootView.findViewById(R.id.btnUser);
		btnHashtag = rootView.findViewById(R.id.btnHashtag);
		btnPhotos = rootView.findViewById(R.id.btnPhotos);
		listView = rootView.findViewById(R.id.listView);
		tabs = rootView.findViewById(R.id.tabs);
		textLayout = rootView.findViewById(R.id.textLayout);
	}

	private void setActionListener()
	{
		// The first touch expands the search bar: the cancel button appears, the bar goes full
		// width, the tabs and list show, and the recent searches load. Later touches only show the
		// keyboard.
		etSearch.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (tvCancel.getVisibility() == View.VISIBLE)
				{
					Utility.showSoftKeyboard(v);
				}
				else
				{
					Utility.showSoftKeyboard(v);
					tvCancel.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					etSearch.setCursorVisible(true);
					searchLayout.setLayoutParams(paramsRelative);
					try
					{
						// The listener returns true and consumes the touch, so the cursor is
						// placed at the end of the text by hand.
						etSearch.setSelection(etSearch.getText().toString().trim().length());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					Constantdata.searchNewFragment.tabs.setVisibility(View.VISIBLE);
					Constantdata.searchNewFragment.textLayout.setVisibility(View.VISIBLE);
					Constantdata.searchNewFragment.listView.setVisibility(View.VISIBLE);

					// From the photos grid, expanding the bar opens the users tab.
					if (Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.USERS
							|| Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.PHOTOS)
					{
						try
						{
							Constantdata.searchNewFragment.userSelect();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							Constantdata.searchNewFragment.tagSelect();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				return true;
			}
		});

		// Collapses the bar to a centred, wrapped size, clears the text and hides the keyboard,
		// while the tabs and list stay as they are. The cleared text fires the TextWatcher, but
		// MyTimerTask skips empty text.
		tvCancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				etSearch.setCursorVisible(false);
				RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsRelative.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				searchLayout.setLayoutParams(paramsRelative);
				tvCancel.setVisibility(View.INVISIBLE);
				etSearch.setHint("Search");
				etSearch.getText().clear();
				Utility.hideKeyBoard(getActivity());

			}
		});

		// Returns to the photo feed. A new empty itemList makes photosClicked see size 0 and fetch
		// page 1 again.
		tvRefresh.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				etSearch.setHint("Search");
				RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsRelative.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				searchLayout.setLayoutParams(paramsRelative);
				tvCancel.setVisibility(View.INVISIBLE);
				etSearch.getText().clear();
				Utility.hideKeyBoard(etSearch, getActivity());

				tabs.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);
				CURRENT_TAB = PHOTOS;
				onresume = false;
				itemList = new ArrayList<Item>();
				photosClicked();
			}
		});

		// The same expansion as the etSearch touch listener, triggered from the surrounding
		// layout, which also moves focus into the box.
		searchRelative.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Utility.showSoftKeyboard(v);
				if (tvCancel.getVisibility() != View.VISIBLE)
				{
					etSearch.setFocusable(true);
					etSearch.requestFocus();
					etSearch.setCursorVisible(true);
					Utility.showSoftKeyboard(etSearch);
					tvCancel.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					searchLayout.setLayoutParams(paramsRelative);
					Constantdata.searchNewFragment.tabs.setVisibility(View.VISIBLE);
					Constantdata.searchNewFragment.textLayout.setVisibility(View.VISIBLE);
					Constantdata.searchNewFragment.listView.setVisibility(View.VISIBLE);

					if (Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.USERS
							|| Constantdata.searchNewFragment.CURRENT_TAB == SearchNewFragment.PHOTOS)
					{
						Constantdata.searchNewFragment.userSelect();
					}
					else
					{
						Constantdata.searchNewFragment.tagSelect();
					}
				}
				return true;
			}
		});

		btnUser.setOnClickListener(this);
		btnHashtag.setOnClickListener(this);
		btnPhotos.setOnClickListener(this);
	}

	/**
	 * Copied by getUsers so the shared response handler knows whether a progress dialog was shown.
	 */
	boolean show_pd = false;

	/**
	 * Hides the bottom bar and removes the container's bottom padding while the keyboard is up,
	 * then restores both with TabActivity.bottombarHeight when it hides; the visibility checks
	 * skip work when the bar is already in the target state.
	 */
	void detectKeyboardEvent()
	{
		KeyboardUtil.setKeyBoardAppearListener((TabActivity) activity, new OnKeyBoardAppearListener()
		{

			@Override
			public void onKeyBoardDisappear()
			{
				if (activity.findViewById(R.id.bottombar).getVisibility() != View.VISIBLE)
				{
					activity.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
					((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, TabActivity.bottombarHeight);
				}
			}

			@Override
			public void onKeyBoardAppear()
			{
				if (activity.findViewById(R.id.bottombar).getVisibility() != View.GONE)
				{
					((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);
					activity.findViewById(R.id.bottombar).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Filters the current user list locally by username prefix, ignoring case. For example, "jo"
	 * keeps "John" and "joanna" but not "mojo". It filters searched_userList when isFromSearch is
	 * set and userList otherwise.
	 */
	public void Search_user(String query)
	{
		int size = userList.size();
		temp_userList = new ArrayList<User>();
		if (isFromSearch)
		{
			size = searched_userList.size();
			for (int i = 0; i < size; i++)
			{
				User temp = searched_userList.get(i);
				if (temp.getUsername().toLowerCase().startsWith(query.toString().toLowerCase()))
				{
					temp_userList.add(temp);
				}
			}
		}
		else
		{
			for (int i = 0; i < size; i++)
			{
				User temp = userList.get(i);
				if (temp.getUsername().toLowerCase().startsWith(query.toString().toLowerCase()))
				{
					temp_userList.add(temp);
				}
			}
		}

		adapter.setList(temp_userList);
	}

	/**
	 * The same case-insensitive prefix filter, applied to hashTagList by hashtag text.
	 */
	public void Search_hash_tag(String query)
	{
		int size = hashTagList.size();
		temp_hashTagList = new ArrayList<HashTag>();
		for (int i = 0; i < size; i++)
		{
			HashTag temp = hashTagList.get(i);
			if (temp.getHashtag().toLowerCase().startsWith(query.toString().toLowerCase()))
			{
				temp_hashTagList.add(temp);
			}
		}

		adapter.setList(temp_hashTagList);
	}

	/**
	 * Highlights the users tab and shows the saved recent user searches with UserAdapter; a null
	 * parse result, as when nothing is stored yet, becomes an empty list.
	 */
	public void userSelect()
	{
		CURRENT_TAB = USERS;
		btnUser.setImageResource(R.drawable.ic_white_user);
		btnHashtag.setImageResource(R.drawable.ic_black_tags);
		btnPhotos.setImageResource(R.drawable.ic_black_photos);
		etSearch.setHint("Search User");

		try
		{
			Constantdata.getData(getContext());
			String userList = Constantdata.userPrefrance.userList;
			Constantdata.userList = new Gson().fromJson(userList, new TypeToken<List<User>>()
			{
			}.getType());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (Constantdata.userList == null)
		{
			Constantdata.userList = new ArrayList<User>();
		}

		try
		{
			UserAdapter userAdapter = new UserAdapter(getActivity(), Constantdata.userList);
			listView.setAdapter(userAdapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Highlights the hashtags tab and shows the saved recent hashtag searches with TagAdapter,
	 * using an empty list when none are stored.
	 */
	public void tagSelect()
	{
		CURRENT_TAB = HASHTAGS;
		btnUser.setImageResource(R.drawable.ic_black_users);
		btnHashtag.setImageResource(R.drawable.ic_white_tags);
		btnPhotos.setImageResource(R.drawable.ic_black_photos);
		etSearch.setHint("Search Hashtag");

		try
		{
			Constantdata.getData(getContext());
			String tagList = Constantdata.userPrefrance.tagList;
			Constantdata.tagList = new Gson().fromJson(tagList, new TypeToken<List<HashTag>>()
			{
			}.getType());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (Constantdata.tagList == null)
		{
			Constantdata.tagList = new ArrayList<HashTag>();
		}
		try
		{
			TagAdapter tagAdapter = new TagAdapter(getActivity(), Constantdata.tagList);
			listView.setAdapter(tagAdapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Clearing the text first fires the TextWatcher, whose task skips empty text, so switching
		// tabs starts no search.
		etSearch.setText("");
		if (v == btnUser)
		{
			Utility.showSoftKeyboard(v);
			// Does the same as userSelect, and also shows the keyboard and clears onresume; here
			// the adapter creation is not wrapped in a try.
			CURRENT_TAB = USERS;
			btnUser.setImageResource(R.drawable.ic_white_user);
			btnHashtag.setImageResource(R.drawable.ic_black_tags);
			btnPhotos.setImageResource(R.drawable.ic_black_photos);
			onresume = false;
			etSearch.setHint("Search User");

			try
			{
				Constantdata.getData(getContext());
				String userList = Constantdata.userPrefrance.userList;
				Constantdata.userList = new Gson().fromJson(userList, new TypeToken<List<User>>()
				{
				}.getType());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (Constantdata.userList == null)
			{
				Constantdata.userList = new ArrayList<User>();
			}

			UserAdapter userAdapter = new UserAdapter(getActivity(), Constantdata.userList);
			listView.setAdapter(userAdapter);
		}
		else if (v == btnHashtag)
		{
			Utility.showSoftKeyboard(v);
			// Does the same as tagSelect, and also shows the keyboard and clears onresume.
			CURRENT_TAB = HASHTAGS;
			onresume = false;
			btnUser.setImageResource(R.drawable.ic_black_users);
			btnHashtag.setImageResource(R.drawable.ic_white_tags);
			btnPhotos.setImageResource(R.drawable.ic_black_photos);
			etSearch.setHint("Search Hashtag");

			try
			{
				Constantdata.getData(getContext());
				String tagList = Constantdata.userPrefrance.tagList;
				Constantdata.tagList = new Gson().fromJson(tagList, new TypeToken<List<HashTag>>()
				{
				}.getType());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (Constantdata.tagList == null)
			{
				Constantdata.tagList = new ArrayList<HashTag>();
			}
			TagAdapter tagAdapter = new TagAdapter(getActivity(), Constantdata.tagList);
			listView.setAdapter(tagAdapter);
		}
		else if (v == btnPhotos)
		{
			// Collapses the bar the same way as tvCancel, hides the tabs and loads the grid.
			etSearch.setHint("Search");
			RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRelative.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			searchLayout.setLayoutParams(paramsRelative);
			tvCancel.setVisibility(View.INVISIBLE);
			etSearch.getText().clear();
			Utility.hideKeyBoard(etSearch, getActivity());

			tabs.setVisibility(View.GONE);
			textLayout.setVisibility(View.GONE);
			CURRENT_TAB = PHOTOS;
			onresume = false;
			photosClicked();
		}
	}

	/**
	 * Highlights the users tab and fetches page 1 only when userList is empty, for example after
	 * onResume cleared it, resetting both user offsets so paging starts again at page 1.
	 */
	public void UserClicked()
	{
		if (!onresume)
		{
			onresume = false;
		}
		etSearch.setHint("Search");
		btnUser.setImageResource(R.drawable.ic_white_user);
		btnHashtag.setImageResource(R.drawable.ic_black_tags);
		btnPhotos.setImageResource(R.drawable.ic_black_photos);
		CURRENT_TAB = USERS;
		if (userList.size() == 0)
		{
			clearList = true;
			listViewScrollListener.hasMoreUsersData = true;
			listViewScrollListener.searchUserOffset = 1;
			listViewScrollListener.useroffset = 1;
			getUsers(1, true, false);
		}
	}

	/**
	 * Fetches hashtags only when hashTagList is empty; passing false refills hashTagList into the
	 * existing adapter instead of building a new one.
	 */
	public void hasTaggedClicked()
	{
		if (!onresume)
		{
			onresume = false;
		}
		etSearch.setHint("Search Hashtag");
		btnUser.setImageResource(R.drawable.ic_white_user);
		btnHashtag.setImageResource(R.drawable.ic_black_tags);
		btnPhotos.setImageResource(R.drawable.ic_white_photos);
		CURRENT_TAB = HASHTAGS;
		if (hashTagList.size() == 0)
		{
			getHashtags(false, true);
		}
	}

	/**
	 * When itemList is empty, resets photo paging and fetches page 1 with a progress dialog; while
	 * onresume is false it also rebinds the grid adapter.
	 */
	public void photosClicked()
	{
		if (itemList.size() == 0)
		{
			clearGrid = true;
			listView.setVisibility(View.VISIBLE);
			listViewScrollListener.hasMoreItemData = true;
			listViewScrollListener.ItemOffset = 1;
			getPhotos(1, true);
		}
		if (!onresume)
		{
			onresume = false;
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(gridListAdapter);
		}
		etSearch.setHint("Search");
		btnUser.setImageResource(R.drawable.ic_black_tags);
		btnHashtag.setImageResource(R.drawable.ic_black_tags);
		btnPhotos.setImageResource(R.drawable.ic_white_photos);
		CURRENT_TAB = PHOTOS;
	}

	/**
	 * Static and shared, like CURRENT_TAB; set by both getInstance methods.
	 */
	static Boolean isBack = false;

	/**
	 * Requests one page of users matching the search text, and the shared jsonHttpResponseHandler
	 * processes the reply.
	 */
	private void getUsers(int page, boolean show_pd, boolean alertIfNone)
	{
		try
		{
			// Closes any dialog left from an earlier request; on the first call the field is null
			// and the exception is caught.
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Stored in fields because the response handler is shared and reads them when the reply
		// arrives.
		this.show_pd = show_pd;
		this.alertIfNoUsers = alertIfNone;
		if (show_pd)
			progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");

		AsyncHttpClient client = new AsyncHttpClient();
		String search_url = "https://www.photo-app.example/web_services1/service.php?op=search_user&from_profile=0&user_id=" + LoginJsonParser.getUser().getUserId()
				+ "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&search=" + Uri.encode(etSearch.getText().toString()) + "&page=" + page;
		client.get(search_url, jsonHttpResponseHandler);
	}

	boolean alertIfNoUsers = false;
	/**
	 * Shared handler for every user request, whether typed, first load or scroll paging.
	 */
	JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler()
	{
		@Override
		public void onFinish()
		{
			super.onFinish();
			if (show_pd && progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// isPageLoading is cleared only 1500 ms after the request finishes, so the scroll
			// listener cannot ask for the next page until then.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					listViewScrollListener.isPageLoading = false;
				}
			}, 1500);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		{
			super.onSuccess(statusCode, headers, response);
			if (show_pd && progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (response.optInt("success") != 0)
			{

				// A nonzero success with the "No users found." message is treated as the end of
				// the results and handled in the else branch.
				if (!response.optString("message").equals("No users found."))
				{
					if (isFromSearch)
					{
						if (response.has("dictionary"))
						{
							// With clearList set, page 1 replaces searched_userList and gets a new
							// adapter; otherwise the page is appended and setList refreshes the
							// view.
							if (clearList)
								searched_userList.clear();
							searched_userList.addAll((new Gson().fromJson(response.optJSONArray("dictionary").toString(),
									new TypeToken<ArrayList<User>>()
									{
									}.getType())));
							if (clearList)
							{
								adapter = new ListViewAdapter(getActivity(), searched_userList);
								listView.setAdapter(adapter);
							}
							else
							{
								adapter.setList(searched_userList);
							}
							// Advances to the next page number, so after page 1 loads the next
							// scroll asks for page 2.
							listViewScrollListener.searchUserOffset++;
						}
					}
					else
					{
						if (response.has("dictionary"))
						{
							if (clearList)
								userList.clear();
							userList.addAll((new Gson().fromJson(response.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<User>>()
							{
							}.getType())));
							adapter.setList(userList);
							listViewScrollListener.useroffset++;
						}
					}
				}
				else
				{
					// The dialog and empty list appear only when alerts were requested, but paging
					// stops in either case.
					if (alertIfNoUsers)
					{
						showErrorDialog();
						searched_userList = new ArrayList<User>();
						adapter = new ListViewAdapter(getActivity(), searched_userList);
						listView.setAdapter(adapter);
					}
					listViewScrollListener.hasMoreUsersData = false;

				}

			}
		}
	};

	private void getPhotos(int page, boolean show_pd)
	{
		// The task reports through onGetItemsListener, which reads the parsed items and message
		// from ItemJsonParser's static fields.
		new GetLatestPosts(getActivity(), onGetItemsListener, show_pd, page).execute();
	}

	/**
	 * On a successful page that is not "0 records found.", the grid is cleared when clearGrid is
	 * set or ItemOffset is 1, the page is appended, and the offset moves on. After page 1, when
	 * ItemOffset becomes 2, page 2 is fetched at once with no dialog and isPageLoading stays true;
	 * when page 2 arrives the offset becomes 3 and further pages come only from scrolling.
	 */
	private OnAsyncTaskCompleteListener<Boolean> onGetItemsListener = new OnAsyncTaskCompleteListener<Boolean>()
	{
		@Override
		public void onAsyncTaskComplete(Boolean success)
		{
			Log.e("", "success : " + success);
			listViewScrollListener.isPageLoading = false;
			if (success)
			{
				if (!ItemJsonParser.msg.equals("0 records found."))
				{
					if (clearGrid || listViewScrollListener.ItemOffset == 1)
					{
						itemList.clear();
					}
					itemList.addAll(ItemJsonParser.itemList);
					Log.e("", "ItemJsonParser.itemList.size : " + ItemJsonParser.itemList.size());
					gridListAdapter.setList(itemList);
					listViewScrollListener.ItemOffset++;
					if (listViewScrollListener.ItemOffset == 2)
					{
						clearGrid = false;
						getPhotos(listViewScrollListener.ItemOffset, false);
						listViewScrollListener.isPageLoading = true;
					}
					else
					{
						listViewScrollListener.isPageLoading = false;
					}
				}
				else
				{
					// "0 records found." stops photo paging; a failed task leaves every state
					// unchanged except the cleared loading flag.
					listViewScrollListener.hasMoreItemData = false;
				}
			}
		}
	};

	/** If the grid type adapter is used */
	private boolean isGridTypeItemListAdapter()
	{
		try
		{
			// Reads the private mAdapter field of HeaderViewListAdapter to see the wrapped
			// adapter. If the list's adapter is not a HeaderViewListAdapter, field.get throws
			// IllegalArgumentException and the method returns false.
			Field field = HeaderViewListAdapter.class.getDeclaredField("mAdapter");
			field.setAccessible(true);

			Object fieldValue = field.get(listView.getAdapter());
			if (fieldValue instanceof GridTypeItemListAdapter)
				return true;
			else
				return false;
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private GridTypeItemListAdapter gridListAdapter;

	/**
	 * A single instance that keeps the paging state across tab switches and both kinds of request.
	 */
	private ListViewScrollListener listViewScrollListener = new ListViewScrollListener();

	/**
	 * The offsets are 1-based page numbers for the next request; isPageLoading blocks duplicate
	 * requests while one is pending.
	 */
	class ListViewScrollListener implements AbsListView.OnScrollListener
	{
		boolean isPageLoading = false;
		int searchUserOffset = 1;
		int useroffset = 1;
		int ItemOffset = 1;
		boolean hasMoreUsersData = true;
		boolean hasMoreItemData = true;
		int scrollState;

		@Override
		public void onScrollStateChanged(final AbsListView view, int scrollState)
		{
			// Stored so onScroll pages only during a touch scroll or fling, not on the idle-state
			// calls that come from layout or setSelectionFromTop.
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
		{
			// Triggers within four rows of the end. For example, first 10 plus 6 visible is 16,
			// which meets 20 minus 4, so it fires with 20 rows.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 4)
			{
				if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					Log.e("", "lastItem : " + (firstVisibleItem + visibleItemCount));
					Log.e("", "totalItemCount : " + totalItemCount);
					Log.e("", "------------------------------------------- ");
					if (!isPageLoading)
					{
						Log.e("onScroll", "isPageLoading : flase");
						// Only the users and photos tabs page; hashtag results arrive in a single
						// response.
						if (CURRENT_TAB == USERS)
						{
							if (hasMoreUsersData)
							{
								isPageLoading = true;
								// Makes the coming users response append to the list rather than
								// replace it.
								clearList = false;
								if (isFromSearch)
								{
									Log.e("onScroll", "searchUserOffset : " + searchUserOffset);

									getUsers(searchUserOffset, false, false);
								}
								else
								{
									Log.e("onScroll", "useroffset : " + useroffset);
									getUsers(useroffset, false, false);
								}
							}
							else
								Log.e("onScroll", "hasMoreItemData : flase");
						}
						else if (CURRENT_TAB == PHOTOS)
						{
							if (hasMoreItemData)
							{
								isPageLoading = true;
								Log.e("ItemOffset : ", "" + ItemOffset);
								getPhotos(ItemOffset, false);
							}
						}
					}
					else
						Log.e("onScroll", "isPageLoading : true");
				}
			}
		}
	}

	/**
	 * Main-thread Handler used for the delayed isPageLoading reset in the users response handler.
	 */
	private Handler handler = new Handler();

	/**
	 * Runs on the Timer's background thread and switches to the UI thread before reading etSearch
	 * or starting requests that update views.
	 */
	class MyTimerTask extends TimerTask
	{
		public void run()
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Skips empty text, so clearing the box starts no search; otherwise the
					// trimmed text is read again after a further 200 ms.
					if (!etSearch.getText().toString().equalsIgnoreCase(""))
					{

						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								String query = etSearch.getText().toString().trim();
								changeEditor(query);
							}
						}, 200);
					}
				}
			});
		}
	}

	/**
	 * Renders server results for both users and hashtags in one list, choosing the row layout by
	 * each element's type. getItem returns null and every id is 0.
	 */
	private class ListViewAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<? extends Object> mDisplayedValues;

		public ListViewAdapter(Context context, List<? extends Object> mDisplayedValues)
		{
			this.mDisplayedValues = mDisplayedValues;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Swaps in the given list reference and refreshes the rows.
		 */
		public void setList(List<? extends Object> mDisplayedValues)
		{
			this.mDisplayedValues = mDisplayedValues;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mDisplayedValues.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			// Inflates a row only when there is none to reuse, and keeps its views in a ViewHolder
			// tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listrow_tagged, null, true);
				convertView.setBackgroundColor(Color.WHITE);
				holder = new ViewHolder();
				holder.tvUserName = convertView.findViewById(R.id.tvUserName);
				holder.loading = convertView.findViewById(R.id.loading);
				holder.tvComment = convertView.findViewById(R.id.tvComment);
				holder.ivUser_tagged = convertView.findViewById(R.id.ivUser_tagged);
				holder.ivNext = convertView.findViewById(R.id.ivNext);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (mDisplayedValues.get(position) instanceof User)
			{
				final User user = (User) mDisplayedValues.get(position);
				holder.tvUserName.setText(user.getUsername());
				holder.tvComment.setText("");
				holder.ivUser_tagged.setVisibility(View.VISIBLE);
				holder.ivNext.setVisibility(View.VISIBLE);
				// Resets to the placeholder first because a reused row may still show the previous
				// user's picture.
				holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));

				try
				{
					// Prefers the profile picture, then the Facebook picture, then the
					// placeholder; a null getter throws into the catch, which also sets the
					// placeholder.
					if (!user.getProfilePic().equals(""))
					{
						TordenorApp.imageLoader.displayImage(user.getProfilePic(), holder.ivUser_tagged, new ImageLoadingListener()
						{

							@Override
							public void onLoadingStarted(String imageUri, View view)
							{
								holder.loading.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason)
							{
								holder.loading.setVisibility(View.GONE);
								holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{
								holder.loading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view)
							{
								holder.loading.setVisibility(View.GONE);
							}
						});
					}
					else if (!user.getFbProfilePic().equals(""))
					{
						TordenorApp.imageLoader.displayImage(user.getFbProfilePic(), holder.ivUser_tagged, new ImageLoadingListener()
						{

							@Override
							public void onLoadingStarted(String imageUri, View view)
							{
								holder.loading.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason)
							{
								holder.loading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{
								holder.loading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view)
							{
								holder.loading.setVisibility(View.GONE);
							}
						});
					}
					else
					{
						holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
					}
				}
				catch (Exception e)
				{
					holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
				}

				convertView.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Utility.hideKeyBoard(etSearch, getActivity());
						FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
						// Adds ProfileFragment on top of the search screen, passing 1 when the
						// tapped user is the logged-in user and 3 otherwise.
						fragmentTransaction.add(
								R.id.fragmentContainer,
								ProfileFragment.getInstance(user, user.getUserId().equals(LoginJsonParser.getUser().getUserId()) ? 1
										: 3, "Search"), "ProfileFragment").addToBackStack("ProfileFragment").commit();
					}
				});
			}
			else
			{
				// Every element that is not a User is cast to HashTag.
				final HashTag hashTag = (HashTag) mDisplayedValues.get(position);
				holder.tvUserName.setText(hashTag.getHashtag());
				// Shows the count followed by " post", so 5 posts read "5 post".
				holder.tvComment.setText(hashTag.getNo_of_posts() + " post");
				holder.loading.setVisibility(View.GONE);
				holder.ivUser_tagged.setVisibility(View.GONE);
				holder.ivNext.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Utility.hideKeyBoard(etSearch, getActivity());
						// Adds the hashtag's posts screen on top and puts it on the back stack.
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.fragmentContainer, SearchItemsWithHashtagFragment.getInstance(hashTag),
										"SearchItemsWithHashAndUsersFragment")
								.addToBackStack("SearchItemsWithHashAndUsersFragment").commit();
					}
				});
			}
			return convertView;
		}

		class ViewHolder
		{
			TextView tvComment, tvUserName;
			ProgressBar loading;
			ImageView ivUser_tagged, ivNext;
		}
	}

	/**
	 * Lists saved recent hashtag searches. Tapping one puts it in the box and runs changeEditor
	 * directly, and the text change also schedules the debounced search.
	 */
	private class TagAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<? extends Object> mDisplayedValues;

		class ListViewHolder
		{
			TextView searchText;
		}

		public TagAdapter(Context context, List<? extends Object> mDisplayedValues)
		{
			this.mDisplayedValues = mDisplayedValues;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mDisplayedValues.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ListViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.search_item, null, true);
				convertView.setBackgroundColor(Color.WHITE);
				holder = new ListViewHolder();
				holder.searchText = convertView.findViewById(R.id.txtSearch);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}
			final HashTag hashTag = (HashTag) mDisplayedValues.get(position);
			holder.searchText.setText(hashTag.getSearchString());

			convertView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					etSearch.setText(hashTag.getSearchString());
					changeEditor(hashTag.getSearchString());
					try
					{
						etSearch.setSelection((hashTag.getSearchString()).length());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

			return convertView;
		}

	}

	/**
	 * Lists saved recent user searches. Tapping one fills the box and runs changeEditor, in the
	 * same way as TagAdapter.
	 */
	private class UserAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<? extends Object> mDisplayedValues;

		class ListViewHolder
		{
			TextView searchText;
		}

		public UserAdapter(Context context, List<? extends Object> mDisplayedValues)
		{
			this.mDisplayedValues = mDisplayedValues;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mDisplayedValues.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ListViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.search_item, null, true);
				convertView.setBackgroundColor(Color.WHITE);
				holder = new ListViewHolder();
				holder.searchText = convertView.findViewById(R.id.txtSearch);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}
			final User user = (User) mDisplayedValues.get(position);
			holder.searchText.setText(user.getSearchString());

			convertView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					etSearch.setText(user.getSearchString());
					changeEditor(user.getSearchString());
					try
					{
						etSearch.setSelection((user.getSearchString()).length());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

			return convertView;
		}

	}

}
