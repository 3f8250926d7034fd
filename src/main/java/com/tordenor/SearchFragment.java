/*
 * Runs a three-tab search screen (users, hashtags, photos) that shares one ListView and swaps
 * between a list adapter for users and hashtags and a grid adapter for photos. Users and hashtags
 * are fetched over HTTP and parsed from the JSON "dictionary" field with Gson. Photos come from
 * GetLatestPosts, whose results are read from ItemJsonParser's static fields. A scroll listener
 * holds the page offsets and a loading flag and asks for the next page near the bottom of the
 * list. Static fields set by the getInstance factories (tab, pending hashtag, back button) outlive
 * any single instance, and onResume re-applies the current tab.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements OnClickListener{

	

	View rootView;
	private EditText etSearch;
	private TextView tvCancel;
	private Button btnUser,btnHashtag,btnPhotos;
	
	/**
	 * Static, so the chosen tab carries over to the next instance; the factories overwrite it
	 * before the view is built, and onResume and setViewState branch on it.
	 */
	private static int CURRENT_TAB = 3;  //1 => USERS, 2=> HASHTAGS, 3=> PHOTOS

	/**
	 * Static, so loaded users survive when the fragment is recreated. userList holds plain browse
	 * pages and searched_userList holds pages for a submitted query; both are cleared in onResume
	 * when Share.refresh_fol_unFol is set.
	 */
	static List<User> userList = new ArrayList<User>(),searched_userList = new ArrayList<User>();
	List<User> temp_userList = new ArrayList<User>();
	List<HashTag> hashTagList = new ArrayList<HashTag>(),temp_hashTagList = new ArrayList<HashTag>();
	
	
	
	public static final int USERS=1;
	public static final int HASHTAGS=2;
	public static final int PHOTOS=3;
	/**
	 * Chooses which user list, offset and source list the shared response handler, the scroll
	 * listener and Search_user work with; true only after a query is submitted on the users tab.
	 */
	static boolean isFromSearch=false;
	
	/**
	 * Pending text from the hashtag factory; onResume copies it into the search box once and then
	 * resets it to "".
	 */
	static String hashtag = "";

	ListViewAdapter adapter;
	private GridTypeItemListAdapter gridListAdapter;

	ListView listView;
	Activity activity ;
	/**
	 * When true, the next response replaces the list instead of appending to it; paging through
	 * the scroll listener sets clearList to false so later pages are appended.
	 */
	private static boolean clearList = true;
	private static boolean clearGrid = true;
	private ArrayList<Item> itemList = new ArrayList<Item>();
	

	private ListViewScrollListener listViewScrollListener = new ListViewScrollListener();
	
	/**
	 * Sets the static isBack and CURRENT_TAB, so the values apply to whichever instance builds its
	 * view next, not only to the returned one.
	 */
	public static SearchFragment getInstance(boolean back){
		SearchFragment f = new SearchFragment();
		isBack=back;
		CURRENT_TAB = PHOTOS;
		return f;
	}
	

	/**
	 * Hands the given hashtag list to the new instance, so hasTaggedClicked shows it without
	 * refetching when it is non-empty; htag is kept in the static hashtag and written into the
	 * search box on resume.
	 */
	public static SearchFragment getInstance(List<HashTag> hashTagList,String htag,boolean back){
		SearchFragment f = new SearchFragment();
		
		f.hashTagList = hashTagList;
		hashtag = htag;

		CURRENT_TAB = HASHTAGS;
		isBack=back;
		return f;
	}
	
	
	/**
	 * Read by setHeaderbar to decide whether the header shows a back button that pops the back
	 * stack.
	 */
	static Boolean isBack=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search, container,false);
		initUI();
		return rootView;
	}
	

	/**
	 * Scroll position saved in onPause and restored when the view is created again; all three
	 * start at 0, so a first display starts at the top.
	 */
	int index = 0,	lastvisible = 0,top = 0;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		if (null != listView) {
			listView.setSelectionFromTop(index, top);
		}
	}
	
	boolean onresume = false;
	@Override
	public void onResume() {
		super.onResume();
		// Marks this screen as active; onGetItemsListener only applies photo results while this is
		// 2, and onPause sets it to 0, so photo results that arrive after leaving are dropped.
		Share.current_tab = 2;
		// A set refresh flag empties both user lists, so the empty check in UserClicked fetches
		// page 1 again.
		if(Share.refresh_fol_unFol){
			userList.clear();
			searched_userList.clear();
		}
		Share.refresh_fol_unFol=false;
		if(Utility.isConnected(getActivity())){
			// Calling setText here also fires the TextWatcher; with a non-empty hashtag it does
			// nothing there, because that watcher acts only on empty text.
			if(!hashtag.equals("")){
				
				etSearch.setText(hashtag);
				hashtag="";
			}
			// Setting onresume first makes the tab method keep the adapter chosen in setViewState
			// instead of setting it again.
			if(CURRENT_TAB==USERS){
				Log.e("", "onResume : UserClicked");
				onresume = true;
				UserClicked();
			}else if(CURRENT_TAB==HASHTAGS){
				Log.e("", "onResume : hasTaggedClicked");
				onresume = true;
				hasTaggedClicked();
			}else{
				Log.e("", "onResume : photosClicked");
				onresume = true;
				photosClicked();
			}
		}
	}

	@Override
	public void onPause() {
		Share.current_tab = 0;
		Log.d("", "inside onPause");
		index = listView.getFirstVisiblePosition();
		lastvisible = listView.getLastVisiblePosition();

		View v = listView.getChildAt(0);
		// Offset of the first visible row from the list's top padding; for example, a child top of
		// 30 with padding 10 gives 20, and setSelectionFromTop uses it later to restore the exact
		// pixel position.
		top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
		
		
		// When the last row is visible, the first row's bottom padding is also subtracted; for
		// example, 30 - 10 - 5 gives 15 instead of 20.
		if (lastvisible == listView.getCount() - 1) {
			top = (v == null) ? 0 : (v.getTop()
					- listView.getPaddingTop() - v.getPaddingBottom());
		} else {
			top = (v == null) ? 0 : (v.getTop()
					- listView.getPaddingTop());
		}
		Log.e("", "top : "+top);
		super.onPause();
	}


	/**
	 * Used by getUsers and jsonHttpResponseHandler; getHashtags creates its own local dialog under
	 * the same name.
	 */
	ProgressDialog progressDialog;
	/**
	 * The parameter hides the static isFromSearch. With true, results go straight to the adapter
	 * and hashTagList stays as it was, so clearing the box and calling hasTaggedClicked brings the
	 * cached list back. With false, hashTagList is replaced with the results.
	 */
	private void getHashtags(boolean isFromSearch){
		// Dismissed in onSuccess and again in onFinish, so it also closes when the request fails.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
		AsyncHttpClient client = new AsyncHttpClient();
		
		Log.e("", "getHashtags : https://www.photoshare.example/web_services1/service.php?op=search_hash&curr_user_id="+LoginJsonParser.getUser().getUserId()+"&hashtag="+Uri.encode(etSearch.getText().toString()));
		
		client.get("https://www.photoshare.example/web_services1/service.php?op=search_hash&curr_user_id="+LoginJsonParser.getUser().getUserId()+"&hashtag="+Uri.encode(etSearch.getText().toString()), new JsonHttpResponseHandler(){
			@SuppressWarnings("serial")
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.dismiss();
				// When "success" is 0 or missing, the adapter keeps its current rows.
				if (response.optInt("success") != 0) {
					
					if(isFromSearch){
						// The "[]" default makes Gson return an empty list when "dictionary" is
						// absent, so the list just becomes empty.
						adapter.setList(new Gson().fromJson(response.optString("dictionary", "[]"), new TypeToken<ArrayList<HashTag>>(){}.getType()));
						
					}else{
						hashTagList.clear();
						hashTagList.addAll(new Gson().fromJson(response.optString("dictionary", "[]"), new TypeToken<ArrayList<HashTag>>(){}.getType()));
						adapter.setList(hashTagList);
					}
					
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				progressDialog.dismiss();
			}
		});
	}

	
	
	
	/**
	 * The order matters: views must be looked up before setViewState and setActionListener use
	 * them.
	 */
	private void initUI() {

		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
		detectKeyboardEvent();
		
	}

	/**
	 * Replaces the action bar title with the inflated headerbar layout; the insets are zeroed so
	 * the custom view fills the toolbar's full width.
	 */
	private void setHeaderbar(){
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
		
		
		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText("SEARCH");
		
		View lnrBack = view.findViewById(R.id.lnrBack);
		TextView tvBack = view.findViewById(R.id.btnBack);
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));
		if(isBack){
			lnrBack.setVisibility(View.VISIBLE);
			lnrBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			});
		}else{
			lnrBack.setVisibility(View.GONE);
		}
		
		ImageView ivRight = view.findViewById(R.id.ivRight);
		ivRight.setImageResource(R.drawable.white_referesh32);
		ivRight.setEnabled(true);
		// Refresh button: resets paging for the current tab and reloads from the first page.
		ivRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(CURRENT_TAB==USERS){
					onresume = true;
					listView.setAdapter(adapter);
					clearList = true;
					listViewScrollListener.hasMoreUsersData = true;
					// Offsets are 1-based page numbers; resetting them makes the next scroll fetch
					// page 2 after page 1 arrives.
					listViewScrollListener.searchUserOffset = 1;
					listViewScrollListener.useroffset = 1;
					getUsers(1,true);
				}
				
				else if(CURRENT_TAB==HASHTAGS){
					onresume = true;
					listView.setAdapter(adapter);
					getHashtags(false);
				}
				
				else{
					// Emptying itemList makes the size check in photosClicked fetch page 1 again.
					clearGrid = true;
					listView.setSelectionFromTop(index,top);
					itemList.clear();
					photosClicked();
				}
			}
		});
		
				
		((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		((Toolbar) view.getParent()).setContentInsetsAbsolute(0,0);
	}
	
	
	@Override
	public void onDestroyView() {
		// Removes the listener registered in detectKeyboardEvent, so it does not act on the host
		// after this view is gone; the cast expects a TabActivity host.
		KeyboardUtil.removeKeyBoardAppearListener((TabActivity)activity);
		super.onDestroyView();
	}

	/**
	 * gridListAdapter is given itemList itself, and ListViewAdapter starts on the static userList;
	 * the tab methods later point it at other lists with setList.
	 */
	private void setViewState(){
		
		gridListAdapter = new GridTypeItemListAdapter(getActivity(),itemList);
		
		adapter = new ListViewAdapter(getActivity(), userList);
		if(CURRENT_TAB==PHOTOS){
			listView.setAdapter(gridListAdapter);
		}else{
			listView.setAdapter(adapter);
		}
		
		
		tvCancel.setVisibility(View.GONE);
		
		// Wraps the paging listener so that image loading pauses only while the list is flung
		// (pauseOnScroll false, pauseOnFling true), while scroll events still reach
		// listViewScrollListener.
		listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true, listViewScrollListener));
		
		// Submitting from the keyboard starts a server search on the users or hashtags tab; on the
		// photos tab, or with empty text, it only hides the keyboard. Returning true consumes the
		// action.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {        

	          @Override
	          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	  Utility.hideKeyBoard(etSearch, getActivity());
	        	  if(!TextUtils.isEmpty(etSearch.getText().toString())){
	        		  if(CURRENT_TAB==USERS){
	        			  clearList = true;
	        			  // Switches responses to searched_userList; page 1 replaces it because
	        			  // clearList is true.
	        			  isFromSearch=true;
	        			  listViewScrollListener.hasMoreUsersData = true;
	        			  listViewScrollListener.searchUserOffset = 1;
	        			  getUsers(1,true);
	        		  }else if(CURRENT_TAB==HASHTAGS){
	        			  // Passing true keeps the cached hashTagList intact while the search
	        			  // results are shown.
	        			  getHashtags(true);
	        		  }
	        	  
	        	  }
	        	  return true;
	        	}
	    	});
		
		
		// Emptying the box restores the full list for the current tab: UserClicked with
		// isFromSearch cleared, or hasTaggedClicked. Typing non-empty text changes nothing until
		// the search is submitted.
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            	if(CURRENT_TAB==USERS){
            		Log.e("", "s : "+s);
            		if (s.length() == 0) {
            			Log.e("", "onTextChanged : "+count);
            			isFromSearch=false;
    					UserClicked();
    				}
            		
            	}else if(CURRENT_TAB==HASHTAGS){
            		if (s.length() == 0) {
            			Log.e("", "onTextChanged : "+count);
            			hasTaggedClicked();
    				}
            	}
            }
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
	}
	
	/**
	 * Records whether the current user request opened the progress dialog, so the shared handler
	 * dismisses it only in that case.
	 */
	boolean show_pd = false;
	private void findViewById() {
		etSearch = rootView.findViewById(R.id.etSearch);
		
		tvCancel = rootView.findViewById(R.id.tvCancel);
		
		btnUser = rootView.findViewById(R.id.btnUser);
		btnHashtag = rootView.findViewById(R.id.btnHashtag);
		btnPhotos = rootView.findViewById(R.id.btnPhotos);
		listView = rootView.findViewById(R.id.listView);
	}

	private void setActionListener() {
		tvCancel.setOnClickListener(this);
		
		btnUser.setOnClickListener(this);
		btnHashtag.setOnClickListener(this);
		btnPhotos.setOnClickListener(this);
		
	}
	
	/**
	 * While the soft keyboard is up, hides the host's bottom bar and removes the container's
	 * bottom padding; when it hides, restores both using TabActivity.bottombarHeight.
	 */
	void detectKeyboardEvent(){
		KeyboardUtil.setKeyBoardAppearListener((TabActivity)activity, new KeyboardUtil.OnKeyBoardAppearListener(){
	    	@Override
			public void onKeyBoardAppear() {
	    		
				// The visibility checks keep repeated keyboard callbacks from re-applying the same
				// layout change.
				if(activity.findViewById(R.id.bottombar).getVisibility()!=View.GONE){
					((TabActivity)getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0,0);
					activity.findViewById(R.id.bottombar).setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onKeyBoardDisappear() {
				if(activity.findViewById(R.id.bottombar).getVisibility()!=View.VISIBLE){
					activity.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
					((TabActivity)getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0,TabActivity.bottombarHeight);
				}
			}
	    });
	}

	/**
	 * Builds a new list of users whose username starts with the text, ignoring case, so the source
	 * list is never changed. For example, "an" matches "Anna" but not "Joan". isFromSearch picks
	 * searched_userList or userList as the source.
	 */
	public void Search_user(String etSearch_text){
		temp_userList = new ArrayList<User>();
		if(isFromSearch){
			int count = searched_userList.size();
			for (int i = 0; i < count; i++) {
				User user = searched_userList.get(i);
				if (user.getUsername().toLowerCase().startsWith(etSearch_text.toString().toLowerCase())) {
					temp_userList.add(user);
				}
			}
		}else{
			int count = userList.size();
			for (int i = 0; i < count; i++) {
				User user = userList.get(i);
				if (user.getUsername().toLowerCase().startsWith(etSearch_text.toString().toLowerCase())) {
					temp_userList.add(user);
				}
			}
		}
		adapter.setList(temp_userList);
	}
	
	/**
	 * Same case-insensitive prefix filter over hashTagList; the filtered list is shown and the
	 * source stays untouched.
	 */
	public void Search_hash_tag(String etSearch_text){
		int count = hashTagList.size();
		temp_hashTagList = new ArrayList<HashTag>();
		for (int i = 0; i < count; i++) {
			HashTag hashTag = hashTagList.get(i);
			if (hashTag.getHashtag().toLowerCase().startsWith(etSearch_text.toString().toLowerCase())) {
				temp_hashTagList.add(hashTag);
			}
		}
		adapter.setList(temp_hashTagList);
	}
	
	/**
	 * Clearing the box and hiding the keyboard come first for every button. Tapping the tab that
	 * is already active switches nothing, and onresume is set to false so the tab method sets its
	 * own adapter on the list.
	 */
	@Override
	public void onClick(View v) {
		etSearch.setText("");
		Utility.hideKeyBoard(etSearch, getActivity());
		if (v==tvCancel) { 
			Utility.hideKeyBoard(getActivity());
		}else if(v==btnUser){
			if (CURRENT_TAB!=USERS) {
				onresume = false;
				UserClicked();
			}
		}else if(v==btnHashtag){
			if (CURRENT_TAB!=HASHTAGS) {
				onresume = false;
				hasTaggedClicked();
			}
		}else if(v==btnPhotos){
			if (CURRENT_TAB!=PHOTOS) {
				onresume = false;
				photosClicked();
			}
		}
	}

	/**
	 * Shows the cached userList at once and fetches page 1 only when it is empty; when onresume is
	 * true, the adapter already on the list is kept.
	 */
	public void UserClicked(){
		if(!onresume){
			onresume = false;
			listView.setAdapter(adapter);
		}
		adapter.setList(userList);
		etSearch.setHint("Search");
		
		btnUser.setBackgroundResource(R.drawable.round_blue_left_side);
		btnHashtag.setBackgroundResource(R.drawable.square_border_blue_center);
		btnPhotos.setBackgroundResource(R.drawable.round_border_blue_right_side);
		
		CURRENT_TAB = USERS; 	
		// An empty cache resets every user paging field so the first response replaces the list.
		if(userList.size()==0){
			clearList = true;
			listViewScrollListener.hasMoreUsersData=true;
			listViewScrollListener.searchUserOffset = 1;
			listViewScrollListener.useroffset = 1;
			getUsers(1,true);
		}

	} 
	/**
	 * Shows the cached hashtags and fetches them only when the list is empty; hashtags have no
	 * paging, so a single request loads them all.
	 */
	public void hasTaggedClicked(){
		if(!onresume){
			onresume = false;
			listView.setAdapter(adapter);
		}
		adapter.setList(hashTagList);
		etSearch.setHint("Search Hashtag");
		
		btnUser.setBackgroundResource(R.drawable.round_border_blue_left_side);
		btnHashtag.setBackgroundResource(R.drawable.square_blue_center);
		btnPhotos.setBackgroundResource(R.drawable.round_border_blue_right_side);
		
		CURRENT_TAB = HASHTAGS;
		
	
		if(hashTagList.size()==0){
			getHashtags(false);
		}
	}
	/**
	 * The fetch starts before the adapter switch; its result arrives asynchronously in
	 * onGetItemsListener, which fills itemList through gridListAdapter.
	 */
	public void photosClicked(){
		if(itemList.size()==0){
			clearGrid = true;
			listViewScrollListener.hasMoreItemData	 = true;
			listViewScrollListener.ItemOffset = 1;
			getPhotos(1,true);
		}
		if(!onresume){
			onresume = false;
			listView.setAdapter(gridListAdapter);
		}
		etSearch.setHint("Search");
		
		btnUser.setBackgroundResource(R.drawable.round_border_blue_left_side);
		btnHashtag.setBackgroundResource(R.drawable.square_border_blue_center);
		btnPhotos.setBackgroundResource(R.drawable.round_blue_right_side);
		CURRENT_TAB = PHOTOS; 	
	} 
	
	
	/**
	 * One handler serves every user request. isFromSearch and clearList are read when the response
	 * arrives, not when it was sent, so they decide which list is replaced or extended.
	 */
	JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
		@SuppressWarnings("serial")
		@Override 
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			
			if(show_pd){
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			
			if (response.optInt("success") != 0) {
				// This exact message stops further user paging through hasMoreUsersData; other
				// messages with data are treated as a page.
				if(!response.optString("message").equals("No users found.")){
					if(isFromSearch){
						if(response.has("dictionary")){
							if(clearList){
								searched_userList.clear();
							}
							searched_userList.addAll(new Gson().fromJson(response.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<User>>(){}.getType()));
							
							adapter.setList(searched_userList);
							// The offset advances only after a page is applied; for example, after
							// page 1 it becomes 2, so the next scroll near the bottom asks for
							// page 2.
							listViewScrollListener.searchUserOffset = listViewScrollListener.searchUserOffset + 1;
						}
					}else{
						if(response.has("dictionary")){
							if(clearList){
								userList.clear();
							}
							userList.addAll(new Gson().fromJson(response.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<User>>(){}.getType()));
							
							adapter.setList(userList);
							listViewScrollListener.useroffset = listViewScrollListener.useroffset + 1;
						}
					}
				}else{
					listViewScrollListener.hasMoreUsersData=false;
				}
			} 
		}
		@Override  
		public void onFinish() {
			super.onFinish();
			if(show_pd){
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			// The loading flag is cleared 1500 ms after every request ends, even a failed one,
			// which spaces out page requests made by fast scrolling.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listViewScrollListener.isPageLoading = false;
				}
			}, 1500);
		}
	};
	
	private Handler handler = new Handler();
	
	/**
	 * Closes any earlier dialog before a new request; on the first call progressDialog is still
	 * null, so the dismiss throws and the catch absorbs it.
	 */
	private void getUsers(int page,boolean show_pd) {
		try{
			progressDialog.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Kept on the field because the shared handler has no other way to know how this request
		// was started.
		this.show_pd=show_pd;
		
		if(show_pd){
			progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
		}
		AsyncHttpClient client = new AsyncHttpClient();
		
		// The logged-in user's id is sent as both user_id and curr_user_id; the search text is
		// Uri-encoded and the page number is appended last.
		client.get("https://www.photoshare.example/web_services1/service.php?op=search_user&from_profile=0&user_id="+LoginJsonParser.getUser().getUserId()+"&curr_user_id="+LoginJsonParser.getUser().getUserId()+"&search="+Uri.encode(etSearch.getText().toString())+"&page="+page,jsonHttpResponseHandler);
	}
	
	
	/**
	 * Reads the private mAdapter field of HeaderViewListAdapter by reflection to see whether the
	 * wrapped adapter is the grid one. If the list's adapter is not a HeaderViewListAdapter, the
	 * read throws IllegalArgumentException, which is caught, and the result is false.
	 */
	private boolean isGridTypeItemListAdapter(){
		try {
			Field f = HeaderViewListAdapter.class.getDeclaredField("mAdapter");
			f.setAccessible(true);
			 Object o = f.get(listView.getAdapter());
			 if(o instanceof GridTypeItemListAdapter){
				 return true;
			 }
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
		
	}
	/**
	 * Runs GetLatestPosts for the given page; the result reaches onGetItemsListener as a Boolean,
	 * and the items are read from ItemJsonParser afterwards.
	 */
	private void getPhotos(int offset, boolean showProgress) {
		new GetLatestPosts(getActivity(), onGetItemsListener,showProgress, offset).execute();
	}
	
	/**
	 * Reads ItemJsonParser.msg and ItemJsonParser.itemList, which hold the last parse, and ignores
	 * them unless this screen is the active tab. The message "0 records found." stops photo
	 * paging.
	 */
	private OnAsyncTaskCompleteListener<Boolean> onGetItemsListener = new OnAsyncTaskCompleteListener<Boolean>() {
		@Override
		public void onAsyncTaskComplete(Boolean success) {
			Log.e("", "success : "+success);
			listViewScrollListener.isPageLoading = false;
			if (success) {
				if(Share.current_tab == 2){
					
					if(!ItemJsonParser.msg.equals("0 records found.")){
						
						// Page 1 or a forced refresh replaces the grid, and later pages append to
						// it.
						if (clearGrid || listViewScrollListener.ItemOffset==1) {
			    			itemList.clear();
			    		}
			    		itemList.addAll(ItemJsonParser.itemList);
			    		Log.e("", "ItemJsonParser.itemList.size : "+ItemJsonParser.itemList.size());
			    		gridListAdapter.setList(itemList);
			    		listViewScrollListener.ItemOffset = listViewScrollListener.ItemOffset + 1;

			    		// Right after page 1 the offset is 2, so page 2 is fetched straight away
			    		// with isPageLoading held true; for example, an initial load brings in two
			    		// pages before any scroll-driven paging starts.
			    		if(listViewScrollListener.ItemOffset==2){
			    			clearGrid = false;
			    			getPhotos(listViewScrollListener.ItemOffset,false);
			    			listViewScrollListener.isPageLoading = true;
			    		}else{
			    			listViewScrollListener.isPageLoading = false;
			    		}
			    		
			    	}else{
			    		listViewScrollListener.hasMoreItemData = false;
			    	}

					
				}
				
			}
		}
	};
	
	
	/**
	 * Decides when to fetch the next page and holds the paging state for users and photos; the
	 * hashtags tab is never paged.
	 */
	class ListViewScrollListener implements OnScrollListener {
		 
	      boolean isPageLoading = false;
	      /**
	       * All offsets are 1-based page numbers that the response handlers increment after each
	       * page is applied.
	       */
	      int scrollState,searchUserOffset = 1, useroffset = 1, ItemOffset = 1;

	      boolean hasMoreUsersData = true, hasMoreItemData = true;
	      
	      @Override 
	      public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	  this.scrollState = scrollState;
	      }

	      @Override 
	      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
	    	  
	    	  // Fires within four rows of the end; for example, first 10, visible 8 and total 20
	    	  // give 18 >= 16, which triggers a fetch. It fires only while the user drags or
	    	  // flings, not on layout or programmatic scrolls.
	    	  int lastInScreen = firstVisibleItem + visibleItemCount;
	          if((lastInScreen >= totalItemCount - 4) && (this.scrollState == SCROLL_STATE_TOUCH_SCROLL || this.scrollState == SCROLL_STATE_FLING)){
	        	  Log.e("", "lastItem : "+lastInScreen);
	        	  Log.e("", "totalItemCount : "+totalItemCount);
	        	  Log.e("", "------------------------------------------- ");
	        	  
	        	  // The flag blocks duplicate requests while one is in flight; the response
	        	  // handlers clear it.
	        	  if(!isPageLoading){
	        		  Log.e("onScroll", "isPageLoading : flase");
	        		  if(CURRENT_TAB==USERS){
	        			  if(hasMoreUsersData){
	        				  isPageLoading = true;
	        				  // Set to false so the page is appended to the list instead of
	        				  // replacing it.
	        				  clearList = false;
	        				  if(isFromSearch){
	        					  // call Search users API 
	        					  Log.e("onScroll", "searchUserOffset : "+searchUserOffset);
	        					  getUsers(searchUserOffset,false);
	        				  }else{
	        					  //call Users API
	        					  Log.e("onScroll", "useroffset : "+useroffset);
	        					  getUsers(useroffset,false);
	                          }
	        			  }else{
	        				  Log.e("onScroll", "hasMoreItemData : flase");
	                      }
	        			  
	        		  }else if(CURRENT_TAB==PHOTOS){
	        			
	        			  if(hasMoreItemData){
	        				  isPageLoading = true;
	        				  Log.e("ItemOffset : ", ItemOffset+"");
	        				  getPhotos(ItemOffset,false);
	        			  }
	        			  
	        			 
	        		  }
	        	  }else{
	        		  Log.e("onScroll", "isPageLoading : true");
	        	  }
	          }
	      }
	  }

	
	/**
	 * Shows either User or HashTag rows from one list; it keeps the list reference it is given, so
	 * later changes to that list show after notifyDataSetChanged.
	 */
	private class ListViewAdapter extends BaseAdapter{
	    	
	    	LayoutInflater inflater;
			List<? extends Object> mDisplayedValues;
			
		    public ListViewAdapter(Context context,List<? extends Object> item_lists) {
		    	mDisplayedValues = item_lists; 
		    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);             
		    }
		    
		    
		    /**
		     * Swapping the reference and notifying is how the tab and search methods change what
		     * the list shows.
		     */
		    public void setList(List<? extends Object> item_lists){
		    	mDisplayedValues = item_lists; 
		    	notifyDataSetChanged();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewHolder holder;
			    // Holder pattern: row views are looked up once per inflated row and reused through
			    // the tag.
			    if(convertView==null){
			    	convertView = inflater.inflate(R.layout.listrow_tagged, null,true);
			    	convertView.setBackgroundColor(Color.WHITE);
			    	
			        holder = new ViewHolder();
			        holder.tvUserName = convertView.findViewById(R.id.tvUserName);
			        holder.loading = convertView.findViewById(R.id.loading);
			        holder.tvComment = convertView.findViewById(R.id.tvComment);
			    	holder.ivUser_tagged = convertView.findViewById(R.id.ivUser_tagged);
			    	holder.ivNext = convertView.findViewById(R.id.ivNext);
			    	convertView.setTag(holder);
			    } else {
			        holder = (ViewHolder)convertView.getTag();
			    }
			    
			    
			    
			    // Any element that is not a User is cast to HashTag, so the list must hold only
			    // these two types.
			    if(mDisplayedValues.get(position) instanceof User){
			    	final User user = (User)mDisplayedValues.get(position);
					//set user name
					holder.tvUserName.setText(user.getUsername()); 
					holder.tvComment.setText("");
					holder.ivUser_tagged.setVisibility(View.VISIBLE);
					holder.ivNext.setVisibility(View.VISIBLE);
					//set profile pic
					holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
					// Uses the profile picture first, then the Facebook picture, then the default
					// avatar; any exception, such as a null picture string, also falls back to the
					// avatar.
					try{
						if(!user.getProfilePic().equals("")){
							TordenorApp.imageLoader.displayImage(user.getProfilePic(),holder.ivUser_tagged,new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									holder.loading.setVisibility(View.VISIBLE);
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
									holder.loading.setVisibility(View.GONE);
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
									holder.loading.setVisibility(View.GONE);

								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									holder.loading.setVisibility(View.GONE);
								}
							});
						}else{
							if(!user.getFbProfilePic().equals("")){
								TordenorApp.imageLoader.displayImage(user.getFbProfilePic(),holder.ivUser_tagged, new ImageLoadingListener() {
									
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										holder.loading.setVisibility(View.VISIBLE);
									}
									
									@Override
									public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
										holder.loading.setVisibility(View.GONE);
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
										holder.loading.setVisibility(View.GONE);

									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										holder.loading.setVisibility(View.GONE);
									}
								});
							}else{
								holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
							}
						}	
					}catch(Exception e){
						holder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
					}
					
					convertView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Utility.hideKeyBoard(etSearch, getActivity());
								FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
								// Opens the profile with mode 1 when the tapped user is the
								// logged-in user and 3 otherwise, and adds it to the back stack so
								// back returns here.
								fragmentTransaction.replace(R.id.fragmentContainer, ProfileFragment.getInstance(user,user.getUserId().equals(LoginJsonParser.getUser().getUserId())?1:3,"Search"), "ProfileFragment").addToBackStack("ProfileFragment").commit();
						}
					});	
			    	
			    	
			    }else{
			    	final  HashTag htag = (HashTag)mDisplayedValues.get(position);
					//set hashtag
					holder.tvUserName.setText(htag.getHashtag());
					// Shows the hashtag's post count under its name, for example "12 post".
					holder.tvComment.setText(htag.getNo_of_posts()+" post");
					holder.loading.setVisibility(View.GONE);
					// The avatar, spinner and arrow are hidden explicitly because a recycled row
					// may come from a user row where they were visible.
					holder.ivUser_tagged.setVisibility(View.GONE);
					holder.ivNext.setVisibility(View.GONE);
					
					convertView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Utility.hideKeyBoard(etSearch, getActivity());
							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, SearchItemsWithHashtagFragment.getInstance(htag), "SearchItemsWithHashAndUsersFragment").addToBackStack("SearchItemsWithHashAndUsersFragment").commit();
						}
					});
			    }
			    return convertView;
			}
	      /**
	       * Caches the row's views; loading is the spinner shown while the avatar downloads.
	       */
	      class ViewHolder {
	      	TextView tvUserName,tvComment;
	      	ImageView ivUser_tagged,ivNext;
			ProgressBar loading;
	      }
	}

}
