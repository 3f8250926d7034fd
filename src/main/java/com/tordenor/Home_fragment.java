/*
 * Shows a list of items loaded by GetItems and pages in more when the user flings to the bottom.
 * Results arrive through onGetItemsListener, which reads the static ItemJsonParser.msg and
 * ItemJsonParser.itemList. The static clearList decides whether a result replaces the list or is
 * appended. ListViewScrollListener's isPageLoading, hasMoreData and offset control when the next
 * page is requested; the header refresh button and reloads on resume reset them.
 */
package com.tordenor;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.GetItems;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.jsonparser.ItemJsonParser;
import com.tordenor.pojo.Item;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class Home_fragment extends Fragment implements View.OnClickListener{

	
	
	View rootView;
	public static boolean refresh = false;
	AppCompatActivity activity;
	static ItemsListAdapter adapter;
	ListView listView;
	public List<Item> itemList = new ArrayList<Item>();
	private int scrolly = 0; 
	public static ImageView ivRight;

	public static Home_fragment getInstance() {
		return new Home_fragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance, and so itemList and the scroll state, across configuration changes;
		// this initial load runs once per instance.
		setRetainInstance(true);
		Constantdata.home_fragment = Home_fragment.this;
		activity = ((AppCompatActivity) getActivity());

		clearList = true;
		new GetItems(activity, onGetItemsListener, true).execute("", "", "", "0");
		// The first onResume then skips its reload, and onResume sets the flag back to true so
		// later resumes reload.
		Share.home_reload = false;
	}

	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// While current_tab is 1, results are applied; onPause sets it to 0 so results arriving
		// while hidden are dropped.
		Share.current_tab = 1;

		if (Share.home_reload) 
		{
			Log.e("","Home reload ...");
			listViewScrollListener.hasMoreData = true;
			// The next scroll load after a reload requests offset 2.
			listViewScrollListener.offset = 2;
			clearList = true;
			
			listView.setSelection(0);
			new GetItems(activity, onGetItemsListener, false).execute("","","","0");
		}
		
		
		setHeaderbar();
		Share.home_reload = true;
	}
	
	
	@Override
	public void onPause() 
	{
		//Save view position in tab changed
		Share.current_tab = 0;

		Log.d("","inside onPause");
		
		// Saves the first visible row and its pixel offset; a row whose top is -40 with no padding
		// is stored as top -40, so restoring leaves it 40 pixels above the edge.
		index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		
		top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		super.onPause();
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		//restore view position in tab changed
		if (listView != null) 
		{
			// initUI has already assigned listView in onCreateView, so this restores the position
			// saved in onPause, or 0 and 0 on the first show.
			listView.setSelectionFromTop(index, top);
			Log.e("","onViewCreated ...");
		}
		

	}

	/**
	 * Fills the list with the loaded items, or stops paging when no more
	 * records are found.
	 * */
	public OnAsyncTaskCompleteListener<Boolean> onGetItemsListener = new OnAsyncTaskCompleteListener<Boolean>() {

		@Override
		public void onAsyncTaskComplete(Boolean result) {

			if(Share.current_tab==1){

					// This message means the server has no more rows, so paging stops until a
					// reload or refresh sets hasMoreData true again.
					if(!ItemJsonParser.msg.equals("0 records found.")){
						// True for the first load, reloads and refresh; a scroll load sets it
						// false so its rows are appended.
						if(clearList){
							itemList.clear();
							Log.e("","itemList.clear ...");
						}

						itemList.addAll(ItemJsonParser.itemList);
						adapter.notifyDataSetChanged();
						Log.e("","onAsyncTaskComplete ...");

						// Scroll_up is set only by the refresh button, so only a refresh result
						// scrolls back to the top.
						if(Share.Scroll_up){

							Log.e("","smoothScrollToPosition ..... ----- >>>>");

							listViewScrollListener.isPageLoading=true;

							if(listView!=null) {

								listView.smoothScrollToPosition(0);
								Share.Scroll_up=false;
							}

						}

						// Scroll loads stay blocked for 2 seconds after each result.
						handler.postDelayed(new Runnable() {  public void run() {
							Home_fragment.this.listViewScrollListener.isPageLoading=false;
						}
						}, 2000);

					}else{
						listViewScrollListener.hasMoreData=false;
						listViewScrollListener.isPageLoading=true;
					}
			}


		}
	};
	Handler handler = new Handler();
	public static boolean clearList = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = (AppCompatActivity) getActivity();

		rootView = inflater.inflate(R.layout.fragment_home, container, false);

		initUI();

		return rootView;

	}
	private void initUI() {
		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
		setBottombar();
	}

	private void setBottombar() {
		getActivity().findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
	}

	private void setHeaderbar() {

		activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

		View view = activity.getLayoutInflater().inflate(R.layout.headerbar,
				null);

		view.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);
		view.findViewById(R.id.lnrBack).setVisibility(View.GONE);//other headerbar layouts
		ivRight = view.findViewById(R.id.ivRight);
		ivRight.setImageResource(R.drawable.white_referesh32);

		ivRight.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(Utility.isConnected(activity)) {
					Share.Scroll_up=true;
					// no scroll load until the reload's result, so that result is not appended;
					// an earlier load's pending release is dropped
					handler.removeCallbacksAndMessages(null);
					listViewScrollListener.isPageLoading=true;
					listViewScrollListener.hasMoreData=true;
					listViewScrollListener.offset = 2;
					clearList = true;
					// Setting the adapter again resets the list to its top.
					listView.setAdapter(adapter);
					new GetItems(activity,onGetItemsListener,true).execute("", "", "", "0");
					
				}
			}
		});

		activity.getSupportActionBar().setCustomView(view);
		activity.getSupportActionBar().setDisplayShowCustomEnabled(true);

		((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

	}

	private void setViewState() {
		
		//load image
		adapter = new ItemsListAdapter(activity,itemList);

		listView.setAdapter(adapter);
		//pause on fling for smooth scrolling i.e. to load resourse/ image later after fling & dont use only this - use on scroll or all
		listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true, listViewScrollListener));


		
	}

	
		

		private void findViewById() {
			
			listView = rootView.findViewById(R.id.listView);

		}

		private void setActionListener() {

		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			default:
				break;
			}

		}

	//Scroll Listener to load more entries
	////////////////////////////////////////---------ListView OnScrollListener ----------///////////////////////////////////////////
	private ListViewScrollListener listViewScrollListener = new ListViewScrollListener();

	int index = 0;
	int top = 0;

	class ListViewScrollListener implements AbsListView.OnScrollListener
	{
		int scrollState;
		int offset = 2;

		boolean isPageLoading=false;
		boolean hasMoreData=true;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
		{
			// A load needs the last row visible during a fling, no load in progress, and more
			// data; with 20 rows, first visible 15 and 5 visible, 15 + 5 equals 20.
			if (firstVisibleItem + visibleItemCount == totalItemCount && scrollState == SCROLL_STATE_FLING && !isPageLoading && hasMoreData) //Scrolling...
			{
				isPageLoading=true;

				// The current offset is sent and then incremented, so successive scroll loads send
				// "2", then "3".
				new GetItems(activity,onGetItemsListener,false).execute("onScroll", String.valueOf(offset), "", "0");
				offset++;
				clearList = false;
			
			}
		}
	}//End scroll listener




 	
	
}
