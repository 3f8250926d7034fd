/*
 * The friend type set by getInstance decides the path. For Twitter, onCreate opens a sign-in web
 * page; when its result carries an oauth_verifier, a plain-text share chooser opens. For phone
 * contacts, the fragment asks for READ_CONTACTS if needed, loads name and number pairs into the
 * contacts list and opens an SMS invite to the tapped row. The header view replaces the action
 * bar's custom view, and onDestroy restores the previous one.
 */
package com.tordenor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites friends to the app: phone contacts by SMS, or Twitter followers by a share after
 * signing in to Twitter.
 */
public class FriendListFragment extends Fragment {

    /**
     * Chosen when the fragment is made; it picks the header title, whether contacts are loaded and
     * whether sign-in starts.
     */
    public enum FriendType {
        TW_FRIEND, PHONE_FRIEND
    }

    /**
     * Request codes: one for the sign-in activity result, the other for the permission result.
     */
    private static final int REQUEST_TWITTER_LOGIN = 101, REQUEST_READ_CONTACTS = 102;
    /**
     * The same text is used as the SMS body and as the shared text.
     */
    private static final String INVITE_TEXT = "This is Tordenor! I invite you to Dare to Compare with Tordenor!\n"
            + "https://play.google.com/store/apps/details?id=com.tordenor";

    FriendType friendType;
    View rootView, originalActionBar;
    ListView lvFriends;
    TextView tvEmpty;
    /**
     * Each entry is {display name, number}; the adapter and the click handler index it directly,
     * so the list order is the order shown.
     */
    List<String[]> contacts = new ArrayList<>();
    ContactAdapter adapter;

    public static Fragment getInstance(FriendType friendType) {
        FriendListFragment frag = new FriendListFragment();
        frag.friendType = friendType;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sign-in starts as soon as the fragment is created, before its view exists.
        if (friendType == FriendType.TW_FRIEND)
            openTwitterLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);
        initUI();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
    }

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
    }

    private void setHeaderbar() {
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View headerbar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        ((TextView) headerbar.findViewById(R.id.tvTitle))
                .setText(friendType == FriendType.TW_FRIEND ? "Twitter Friends" : "Phone Contacts");
        headerbar.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStackImmediate removes this fragment at once instead of scheduling the
                // removal.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(headerbar);
        ((Toolbar) headerbar.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void findViewById() {
        lvFriends = rootView.findViewById(R.id.lvFriends);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
    }

    private void setViewState() {
        // While the list has no rows it shows whatever message tvEmpty currently holds.
        lvFriends.setEmptyView(tvEmpty);
        if (friendType == FriendType.TW_FRIEND) {
            tvEmpty.setText("Sign in to Twitter to invite your friends.");
            // No adapter is set for the Twitter type, so the list stays empty and only shows the
            // sign-in hint.
            return;
        }
        adapter = new ContactAdapter();
        lvFriends.setAdapter(adapter);
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 1 of the entry is the phone number.
                sendSms(contacts.get(position)[1]);
            }
        });
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS) {
            // An empty grantResults array, as with an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                tvEmpty.setText("Allow access to your contacts to invite them.");
            }
        }
    }

    private void loadContacts() {
        // Cleared first, so loading again does not duplicate rows.
        contacts.clear();
        // Sorted by display name; the phone table has one row per number, so a contact with
        // several numbers gives several rows.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null cursor leaves the list empty, and the empty text below is shown.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
            cursor.close();
        }
        // Replaces any earlier message; it appears only if no rows were loaded.
        tvEmpty.setText("No contacts found.");
        adapter.notifyDataSetChanged();
    }

    private void sendSms(String number) {
        // ACTION_SENDTO with an smsto: Uri opens a messaging app addressed to the number, with
        // sms_body as the prefilled text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", INVITE_TEXT);
        startActivity(intent);
    }

    private void openTwitterLogin() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The callback is encoded so it stays a single query value.
        intent.putExtra(WebViewActivity.EXTRA_URL, "https://www.photoapp.example/oauth/authorize?oauth_callback="
                + Uri.encode(getString(R.string.twitter_callback)));
        startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TWITTER_LOGIN) {
            // Sign-in counts as done only with RESULT_OK and an oauth_verifier extra; anything
            // else, including a cancel, shows the failure alert.
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("oauth_verifier") != null) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, INVITE_TEXT);
                // The share goes through a chooser, so the user picks the app; nothing limits it
                // to Twitter.
                startActivity(Intent.createChooser(share, "Invite via Twitter"));
            } else {
                AlertUtil.showInfoDialog(getActivity(), "Alert", "Twitter sign-in failed.");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    /**
     * Reads the outer contacts list, so calling notifyDataSetChanged after loadContacts is enough
     * to refresh the rows.
     */
    private class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows; both text views are set on every call, so no stale text
            // remains.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.listrow_friend, parent, false);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(contacts.get(position)[0]);
            ((TextView) convertView.findViewById(R.id.tvInvite)).setText(contacts.get(position)[1]);
            return convertView;
        }
    }
}
