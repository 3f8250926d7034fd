package com.tordenor;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenor.jsonparser.AutoCompleteJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for mentions: the users found by search_user for the name typed after the last "@".
 * Serves an AutoCompleteTextView's dropdown, or, when a list is given, fills that ListView and
 * shows or hides it itself.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final String URL = "https://www.photoapp.example/web_services1/service.php?op=search_user&page=1";

    private Context context;
    private int layout;
    private View container;
    private ListView list;
    private List<User> users = new ArrayList<>();
    // The filtered text up to and including its last "@", kept for completing the pick.
    private String textBeforeName = "";

    public AutoCompleteAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    public AutoCompleteAdapter(Context context, int layout, View container, ListView list) {
        this(context, layout);
        this.container = container;
        this.list = list;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(users.get(position).getUsername());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {

        // Runs on the filter's worker thread.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An AutoCompleteTextView filters null when its text gets too short.
            String text = constraint == null ? "" : constraint.toString();
            int at = text.lastIndexOf('@');
            String name = text.substring(at + 1);
            List<User> found = new ArrayList<>();
            if (at >= 0 && name.matches("\\w*")) {
                String userId = LoginJsonParser.getUser().getUserId();
                String jsonData = Utility.getData(URL + "&search=" + Uri.encode(name) + "&user_id=" + userId
                        + "&curr_user_id=" + userId);
                try {
                    AutoCompleteJsonParser parser = new AutoCompleteJsonParser();
                    parser.parseJson(new JSONObject(jsonData));
                    found = parser.autoCompleteList;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            users = (List<User>) results.values;
            String text = constraint == null ? "" : constraint.toString();
            textBeforeName = text.substring(0, text.lastIndexOf('@') + 1);
            notifyDataSetChanged();
            if (list != null) {
                if (results.count > 0)
                    showList();
                else
                    list.setVisibility(View.GONE);
            }
        }

        // An AutoCompleteTextView puts this in place of its whole text: the picked name replaces
        // the part after the last "@".
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return textBeforeName + ((User) resultValue).getUsername() + " ";
        }
    };

    // Shows the list, then scrolls the field being typed in back into view.
    private void showList() {
        list.setVisibility(View.VISIBLE);
        container.post(new Runnable() {
            @Override
            public void run() {
                View field = container.findFocus();
                if (field != null)
                    field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()));
            }
        });
    }
}
