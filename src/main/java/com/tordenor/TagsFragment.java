/*
 * Lets the user search for other users and tag a chosen set of them on one Item or BattleZone,
 * which is passed in through getInstance. A search-box editor action runs SearchUser, which
 * refills the shared tagList that the adapter shows. The header's Tag button runs TagUser with the
 * comma-joined ids and names the adapter gathered from checked rows. Both tasks build request URLs
 * from isItem and commonItem on a background thread, then update the adapter on the UI thread. The
 * activity's custom action bar view is swapped out in setHeaderbar and put back in onDestroy.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.Tag;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * originalActionBar keeps the custom action bar view that was in place before setHeaderbar
	 * replaced it.
	 */
	View rootView,originalActionBar;
	private EditText etSearch;
	private TextView tvCancel;
	private ListView listView;

	TagListViewAdapter adapter;
	/**
	 * The adapter's mDisplayedValues is this same list object, so SearchUser must refill it in
	 * place with clear and addAll; assigning a new list would leave the adapter showing the old
	 * one.
	 */
	List<Tag> tagList = new ArrayList<Tag>();
	
	/**
	 * True when commonItem is an Item; any other commonItem is cast to BattleZone when it is used.
	 */
	private boolean isItem;
	
	CommonItem commonItem;	
	
	public static TagsFragment getInstance(CommonItem commonItem)
	{
		TagsFragment fragment=new TagsFragment();
		fragment.commonItem = commonItem;
		fragment.isItem = (commonItem instanceof Item);
		return fragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tags, container, false);
		initUI();
		return rootView;

	}

	/**
	 * findViewById must run before setViewState and setActionListener, because both use the views
	 * it looks up. The Tag button's use of adapter happens only at click time, after setViewState
	 * has created it.
	 */
	private void initUI() {
		setHeaderbar();
		findViewById();
		setViewState();
		setActionListener();
		
	}

	private void setHeaderbar(){
		originalActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
		View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText("TAG USERS");
		
		View lnrBack = view.findViewById(R.id.lnrBack);
		lnrBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();			
				
			}
		});
		
		TextView tvRight = view.findViewById(R.id.tvRight);
		tvRight.setText("Tag");
		tvRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty item or battle id is sent as "0", so an Item whose getItemId() is ""
				// goes out as "0".
				if (adapter.isUserSelected()){
					if(isItem) {
						Item item = (Item) commonItem;
						String id = "0";	
						if(item.getItemId().length()!=0) id = item.getItemId();
						new TagUser().execute(id, adapter.getSelectedUsersId(),adapter.getSelectedUsersName());
					}	else  {
						BattleZone battleZone = (BattleZone) commonItem; 
						String id = "0";	
						if(battleZone.getBattleId().length()!=0) id = battleZone.getBattleId();
						new TagUser().execute(id,adapter.getSelectedUsersId(), adapter.getSelectedUsersName());
					}					
				} else {
					AlertUtil.showInfoDialog(getActivity(), "Alert", "You have not been taged.");
				}
			}
		});
		((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(view);		
	}
	
	/**
	 * Puts back the action bar view saved in setHeaderbar.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(originalActionBar);
	}
	
	private void setViewState() {
		adapter = new TagListViewAdapter(getActivity());
		listView.setAdapter(adapter);
		
		// Empty search text is ignored. Returning true consumes every editor action.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!TextUtils.isEmpty(etSearch.getText().toString())) {
					new SearchUser().execute();					
				}
				return true;
			}
		});
	}

	private void findViewById() {
		etSearch = rootView. findViewById(R.id.etSearch);
		tvCancel = rootView.findViewById(R.id.tvCancel);
		listView = rootView.findViewById(R.id.listView);
		
	}
	
	private void setActionListener() {
		tvCancel.setOnClickListener(this);
		 
	}
	
	/**
	 * Shows users in two row layouts: tagged rows show only a name, and untagged rows add a
	 * checkbox. Checked users are kept in selectedUsersList, which the Tag button and TagUser
	 * read.
	 */
	private class TagListViewAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private List<Tag> selectedUsersList = new ArrayList<Tag>();
		private static final int TYPE_TAGGED = 1;
		private static final int TYPE_UNTAGGED = 0;

		public TagListViewAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		

		List<Tag> mDisplayedValues = tagList;

		/**
		 * Only a getTagged() value equal to "1" counts as tagged. Any other string, "0" included,
		 * gives the untagged layout.
		 */
		@Override
		public int getItemViewType(int position) {
			String tagged = mDisplayedValues.get(position).getTagged();
			if (tagged.equals(String.valueOf(TYPE_TAGGED)))
				return TYPE_TAGGED;
			// TYPE_UNTAGGED
			return TYPE_UNTAGGED;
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
			int type = getItemViewType(position);
			View view;
			ViewHolder viewHolder;

				
			if (convertView == null) {
				Object []res =  inflateRow(type);
				view = (View)res[0];
				viewHolder = (ViewHolder)res[1];
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
				// A recycled view may hold the other layout, so the holder's stored type is
				// compared with the needed type. On a mismatch a fresh row is inflated instead of
				// reusing the view.
				if (type != viewHolder.type) {
					Object []res =  inflateRow(type);
					view = (View)res[0];
					viewHolder = (ViewHolder)res[1];
				}
				else
					view = convertView;			
			}
			
			final Tag tag = mDisplayedValues.get(position);
			
			viewHolder.tvUserName.setText(tag.getUsername());
			if (type == TYPE_UNTAGGED) {
				// a recycled row's listener is for its previous user: off before the box is set
				viewHolder.checkBox.setOnCheckedChangeListener(null);
				// The checkbox state is taken from selectedUsersList rather than from the recycled
				// view, so a checked user stays checked after scrolling.
				if (selectedUsersList.contains(tag))
					viewHolder.checkBox.setChecked(true);
				else
					viewHolder.checkBox.setChecked(false);
				
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							selectedUsersList.add(tag);
						else 
							selectedUsersList.remove(tag);
					}
				});
				
				// Tapping the name calls performClick on the checkbox. This toggles it and fires
				// its listener, so the selection list stays in step.
				viewHolder.tvUserName.setTag(viewHolder.checkBox);	
				viewHolder.tvUserName.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						((CheckBox)v.getTag()).performClick();
					}
				});
			}
			else {
				viewHolder.ivUser_tagged = view.findViewById(R.id.ivUser_tagged);
				viewHolder.ivUser_tagged.setVisibility(View.GONE);				
			}
			return view;
		}
		
		/**
		 * Returns a pair: index 0 is the row view and index 1 is its holder. The holder is also
		 * stored as the view's tag, so getView can read it back from a recycled view.
		 */
		private Object[] inflateRow(int type) {
			Object []res = new Object[2];
			
			ViewHolder viewHolder;
			View view=null;
			viewHolder = new ViewHolder();
			if (type == TYPE_TAGGED) {
				view = inflater.inflate(R.layout.listrow_tagged, null);
				viewHolder.type = TYPE_TAGGED;
			}
			else { // TYPE_UNTAGGED
				view = inflater.inflate(R.layout.listrow_untagged, null);
				viewHolder.checkBox = view.findViewById(R.id.checkbox);
				viewHolder.type = TYPE_UNTAGGED;
			}
			viewHolder.tvUserName = view.findViewById(R.id.tvUserName);
			
			view.setTag(viewHolder);
			
			res[0] = view;
			res[1] = viewHolder;
			return res;
		}
		
		class ViewHolder {
			TextView tvUserName;
			CheckBox checkBox;
			ImageView ivUser_tagged;
			int type;
		}

		boolean isUserSelected() {
			return (selectedUsersList.size()>0);
		}
		
		List<Tag> getSelectedUsers() {
			return selectedUsersList;
		}
		
		/**
		 * Joins names in selection order and drops the trailing comma, so ann and bo give
		 * "ann,bo". With no selection, substring(0, -1) throws, so callers first check
		 * isUserSelected, as the Tag button does.
		 */
		String getSelectedUsersName() {
			StringBuilder sb = new StringBuilder();
			
			for (Tag user : selectedUsersList)
				sb.append(user.getUsername()+",");
			return sb.substring(0, sb.length()-1);
		}
		
		/**
		 * Same joining as getSelectedUsersName, using user ids; this string becomes the
		 * tagged_userids parameter.
		 */
		String getSelectedUsersId() {
			StringBuilder sb = new StringBuilder();
			
			for (Tag user : selectedUsersList)
				sb.append(user.getUserId()+",");
			return sb.substring(0, sb.length()-1);
		}
	}

	/**
	 * Cancel clears the search text and hides the keyboard, but leaves the current results in the
	 * list.
	 */
	@Override
	public void onClick(View v) {
		if (v == tvCancel) {
			etSearch.setText("");
			Utility.hideKeyBoard(getActivity());
		}
	}
	
	/**
	 * params are the item or battle id, the comma-joined user ids, and the comma-joined names. The
	 * names are used only in the success message.
	 */
	class TagUser extends AsyncTask<String, Void, Boolean> {
		private final String URL = "https://www.photo-app.example/web_services1/service.php?op=set_tagged_users";
		ProgressDialog progressDialog;
		boolean success;
		String msg, users;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.hideKeyBoard(getActivity());
			progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			users = params[2];
			String getUrl = null;
			// The id goes into item_id with battle_id 0 for an Item, or into battle_id with
			// item_id 0 otherwise.
			if(isItem) {
				getUrl = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + 
						"&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
						"&username=" + LoginJsonParser.getUser().getUsername() + 
						"&battle_id=" +0+ "&item_id=" + params[0] +
						"&tagged_userids=" + params[1];
			} else{
				getUrl = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + 
						"&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
						"&username=" + LoginJsonParser.getUser().getUsername() + 
						"&battle_id=" +params[0]+ "&item_id=" + 0 +
						"&tagged_userids=" + params[1];
			}
			String dataSet = Utility.getData(getUrl);
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(dataSet);
				// jObj is assigned before getInt, so a reply without "success" still returns true,
				// but with success false, and onPostExecute does nothing.
				success = jObj.getInt("success") !=0;		
				msg = jObj.optString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return jObj != null;
		}

		/**
		 * Nothing is shown on failure. On success each selected Tag is set to "1", so its row
		 * redraws in the tagged layout without a checkbox, and the selection is emptied.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result && success) {				
				etSearch.setText("");
				AlertUtil.showInfoDialog(getActivity(), "You have just successfully tagged " + users);
				for (Tag tag : adapter.getSelectedUsers()) {
					 tag.setTagged(String.valueOf(TagListViewAdapter.TYPE_TAGGED));
				}
				adapter.notifyDataSetChanged();
				adapter.selectedUsersList.clear();
			}
		}
	}

	/**
	 * The tagList field here hides the fragment's list and holds only this search's parsed results
	 * until onPostExecute copies them across.
	 */
	class SearchUser extends AsyncTask<String, Void, Boolean> {
		private final String URL = "https://www.photo-app.example/web_services1/service.php?op=search_user";
		ProgressDialog progressDialog;
		boolean success;
		String message;
		List<Tag> tagList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.hideKeyBoard(getActivity());
			progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String getUrl = null;
			if(isItem) {
				Item item = (Item) commonItem;
				// The search text is read from etSearch on the background thread and escaped with
				// Uri.encode; for_tag is always 1 here.
				getUrl = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
						"&from_profile=" +0+ "&for_tag=" + 1 +
						"&search=" + Uri.encode(etSearch.getText().toString())+
						"&item_id=" +item.getItemId()+
						"&battle_id=" +0;
			}else {
				BattleZone battleZone = (BattleZone) commonItem;
				getUrl = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
						"&from_profile=" +0+ "&for_tag=" + 1 +
						"&search=" + Uri.encode(etSearch.getText().toString())+
						"&item_id=" +0+
						"&battle_id=" +battleZone.getBattleId();
				}
			
			String dataSet = Utility.getData(getUrl);
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(dataSet);
				success = jObj.getInt("success") !=0;
				
				if (jObj.has("message")) 
					message = jObj.getString("message");

				// When "dictionary" is absent, tagList stays null, and onPostExecute shows the
				// server message instead of changing the list.
				JSONArray array = jObj.optJSONArray("dictionary");
				if(array!=null){ // parse the dictionary array into tags
					Gson gson = new Gson();
					this.tagList = gson.fromJson(array.toString(), new TypeToken<List<Tag>>() {}.getType());					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return jObj != null;
		}

		/**
		 * On success the search box is cleared and the list contents are replaced, or the message
		 * is shown. A parse failure or a zero success leaves the list as it was.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result && success) {
				etSearch.setText("");
				if (tagList != null) {
					TagsFragment.this.tagList.clear();
					TagsFragment.this.tagList.addAll(tagList);
					adapter.notifyDataSetChanged();
				}
				else {
					AlertUtil.showInfoDialog(getActivity(), message);
				}
			}
		}
	}

}
