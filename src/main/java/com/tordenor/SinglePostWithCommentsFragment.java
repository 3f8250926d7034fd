/*
 * Shows one post above its comment thread by hosting a ChatFragment as a child fragment and giving
 * it a header row built by ItemsListAdapter from the single item. onCreateView runs initUI, which
 * swaps the action bar's custom view for a header bar and then sets up the child fragment. When
 * the child reports its view is ready, the comments in CommentJsonParser.commentList are counted
 * per image and checked against the logged-in user. Those results are written back into the item,
 * and the header is rebuilt and handed to the child. The instance and its adapter are kept in
 * static fields so other code can reach them.
 */
package com.tordenor;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ListView.FixedViewInfo;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.Share;
import com.tordenor.jsonparser.CommentJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.Comment;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.Constantdata;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SinglePostWithCommentsFragment extends Fragment {

	/**
	 * Post being shown; set only through getInstance, directly on the field rather than through
	 * fragment arguments.
	 */
	Item item;
	public static ItemsListAdapter listAdapter;  // static to use in set state
	View rootView;
	private int itemViewType = 0;
	/**
	 * Set true in onCreateView and onResume, cleared by back().
	 */
	public boolean flag = false;
	/**
	 * Action bar custom view from before setHeaderbar replaced it, put back in onDestroy.
	 */
	View originalActionBar;
	/**
	 * Optional; when non-null, the child fragment highlights this comment once its view exists.
	 */
	String commentId;

	/**
	 * Builds the fragment without a comment id, so no comment is highlighted.
	 */
	public static SinglePostWithCommentsFragment getInstance(Item item, int itemViewType)
	{
		SinglePostWithCommentsFragment fragment = new SinglePostWithCommentsFragment();
		fragment.item = item;
		fragment.itemViewType = itemViewType;
		return fragment;
	}
	public static SinglePostWithCommentsFragment getInstance(Item item,String commentId, int itemViewType)
	{
		SinglePostWithCommentsFragment fragment = new SinglePostWithCommentsFragment();
		fragment.item = item;
		fragment.commentId = commentId;

		fragment.itemViewType = itemViewType;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_single_post_with_comments, container, false);
		// Publishes this instance in a shared static so other screens can call it, for example
		// back().
		Constantdata.singleppostfrag = this;
		flag = true; 
		initUI();
		return rootView;
	}


	private void initUI() {

		// The header bar is installed first, and it captures the previous custom view before
		// replacing it.
		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
	}

	/**
	 * Restores the custom view saved in setHeaderbar, undoing the header bar when the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set the custom view
		((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
	}

	private void setHeaderbar() {

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Read before setCustomView below replaces it, so onDestroy has the old view to restore.
		originalActionBar = actionBar.getCustomView();

		LayoutInflater mInflater = getActivity().getLayoutInflater();
		// display logo
		View customNav = mInflater.inflate(R.layout.headerbar, null);

		TextView tvTitle = customNav.findViewById(R.id.tvTitle);
		ImageView ivLogo = customNav.findViewById(R.id.ivLogo);
		ivLogo.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.GONE);

		// display back button and set click listener
		View lnrBack = customNav.findViewById(R.id.lnrBack);
		TextView btnBack = customNav.findViewById(R.id.btnBack);
		btnBack.setText("");
		btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));
		// The listener sits on the enclosing row, so the whole back area responds; it records tab
		// 2 in Share.current_tab before popping this fragment.
		lnrBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Share.current_tab = 2;
					getFragmentManager().popBackStack();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView ivRight = customNav.findViewById(R.id.ivRight);
		ivRight.setImageResource(R.drawable.white_referesh32);
		ivRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// set final header bar
		actionBar.setCustomView(customNav);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeated on every resume so the shared tab index is right again after returning from
		// another screen.
		flag = true;
		Share.current_tab = 2;
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	private void findViewById() {
	}


	/**
	 * Pops this fragment, then refreshes the search screen by simulating a click on its tvRefresh
	 * view; the inner try keeps a failure in that refresh apart from the pop.
	 */
	public void back()
	{
		flag = false;
		try {
			getFragmentManager().popBackStack();
			try {
				Constantdata.searchNewFragment.tvRefresh.performClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setActionListener() {
	}


	public void setViewState()
	{

		try {
			// Single-element list; the adapter and the header it renders both read from it.
			final ArrayList<CommonItem> itemList = new ArrayList<CommonItem>();
			itemList.add(item);

			listAdapter = new ItemsListAdapter((AppCompatActivity) getActivity(), itemList, itemViewType);
			listAdapter.getView(0, null, null);

			// The listener is registered before the transaction below commits, so it is in place
			// when the child's view is created.
			final ChatFragment chatFragment = ChatFragment.getInstance(itemList.get(0),"0", false, -1, false); 
			chatFragment.setOnViewFullyCreatedListener(new ChatFragment.OnViewFullyCreatedListener() {

				//***********interface call****** after view created*************

				@Override
				public void onViewFullyCreated() {
					//***************count comment by each user*****************
					ArrayList<Comment> commentList = new ArrayList<Comment>();
					// Copies the parser's shared list so the loop counts a fixed snapshot.
					commentList.addAll(CommentJsonParser.commentList);
					int len = commentList.size();

					int image1Comments=0;
					int image2Comments=0;
					User user = LoginJsonParser.getUser();

					// Both flags reset to "0" first, so they become "1" only if a matching comment
					// is found in this pass.
					item.setImage1CommentByCurrUser("0");
					item.setImage2CommentByCurrUser("0");

					for (int i = 0; i < len; i++) {
						Comment comment = commentList.get(i);
						// imgId "1" counts toward image 1, and any other value counts toward image
						// 2. Example: imgIds 1, 2, 1, with the user writing the second, give
						// counts 2 and 1 and set only the image 2 flag.
						if(comment.getImgId().equals("1"))
						{
							image1Comments = image1Comments +1;
							if(user.getUserId().equals(comment.getCommentUser().getUserId()))
							{
								item.setImage1CommentByCurrUser("1");
							}
						}
						else
						{
							image2Comments= image2Comments +1;
							if(user.getUserId().equals(comment.getCommentUser().getUserId()))
							{
								item.setImage2CommentByCurrUser("1");
							}
						}
					}
					// Counts are stored as strings, for example 2 becomes "2".
					item.setImage1NoOfComment(image1Comments+"");
					item.setImage2NoOfComment(image2Comments+"");
					itemList.clear();
					itemList.add(item);
					// The list is refilled and the header re-rendered so the new counts appear in
					// the view handed to the child.
					listAdapter.setList(itemList);
					listAdapter.notifyDataSetChanged();
					View header = listAdapter.getView(0, null, null);
					chatFragment.setListHeader(header);



					if(commentId != null){
						chatFragment.setYellowBackgroundToComment(commentId);
					}
				}
			});



			// Puts the child into the layout's container under the tag "ChatFragment".
			getChildFragmentManager().beginTransaction().replace(R.id.fragmentSinglePostWithComments, chatFragment, "ChatFragment").commit();

		} catch (Exception e) {

		}
	}


	//This method is used set height of list
	private void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Rows are measured at most the list's current width, with height unconstrained.
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);

		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		// For a header/footer wrapper, the first footer is read from the wrapper's private field
		// via reflection and its height is added.
		if (adapter instanceof HeaderViewListAdapter) {
			FixedViewInfo footer = null;
			try {
				Field f = HeaderViewListAdapter.class.getDeclaredField("mFooterViewInfos");

				f.setAccessible(true);
				ArrayList<FixedViewInfo> footerViewInfos = (ArrayList<FixedViewInfo>) f
						.get(listView.getAdapter());
				footer = footerViewInfos.get(0);

			} catch (NoSuchFieldException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
			if (footer != null) {
				footer.view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
				totalHeight += footer.view.getMeasuredHeight();
			}
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows. Example: three rows of 100 px with 2 px
		// dividers give 300 + 2 × 2 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}



}
