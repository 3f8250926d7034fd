/*
 * Offers three ways to invite friends: a Facebook Messenger message, or a friend list from Twitter
 * or from phone contacts. onCreateView sets up the custom header and the three click targets, then
 * creates a UiLifecycleHelper, which onResume, onSaveInstanceState, onActivityResult and onDestroy
 * forward to so the Messenger dialog's result is delivered back. The fragment is the click
 * listener for all three rows, and onClick dispatches by view identity. onDestroy releases the
 * helper and restores the action bar view saved in setHeaderbar.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class InviteFriendsFragment extends Fragment implements View.OnClickListener
{
    View originalActionBar;
    View rootView, lnrFbFriends, lnrTwitterFriends, lnrPhoneContacts;
    private UiLifecycleHelper uiHelper;

    public static InviteFriendsFragment getInstance()
    {
        return new InviteFriendsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        initUI();

        // Created after initUI and before any lifecycle method that uses it; the null callback
        // means no session state changes are reported here.
        uiHelper = new UiLifecycleHelper(getActivity(), null);
        uiHelper.onCreate(savedInstanceState);

        return rootView;
    }

    private void initUI()
    {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    private void setHeaderbar()
    {
        // Kept so onDestroy can put the previous custom view back.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View headerbar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);

        TextView tvTitle = headerbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Invite Friends");

        View lnrBack = headerbar.findViewById(R.id.lnrBack);
        lnrBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(headerbar);
        // As in other headers, the parent after setCustomView is the Toolbar, and zero insets let
        // the header fill its width.
        Toolbar parent = (Toolbar) headerbar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    private void setViewState()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the helper, which matches it against the call tracked in onClick
        // and invokes this callback; a completed send shows a short "Success" toast.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
        {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
            {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
            {
                Log.i("Activity", "Success!");
                Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Restoring in onDestroy rather than onDestroyView means the header is not restored when
        // the fragment only loses its view while on the back stack.
        uiHelper.onDestroy();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
        super.onDestroy();
    }


    private void findViewById()
    {
        lnrFbFriends = rootView.findViewById(R.id.lnrFbFriends);
        lnrTwitterFriends = rootView.findViewById(R.id.lnrTwitterFriends);
        lnrPhoneContacts = rootView.findViewById(R.id.lnrPhoneContacts);
    }

    private void setActionListener()
    {
        lnrFbFriends.setOnClickListener(this);
        lnrTwitterFriends.setOnClickListener(this);
        lnrPhoneContacts.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        if (v == lnrFbFriends)
        {
            // canPresent is false when the Messenger app cannot show the dialog, in which case the
            // toast below is shown instead.
            FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(getActivity())
                    .setLink("https://play.google.com/store/apps/details?id=com.tordenor")
                    .setName(getString(R.string.app_name)).setCaption("Share via Tordenor app")
                    .setPicture(
                            "http://a1.mzstatic.com/us/r30/Purple3/v4/0a/67/60/0a676030-1167-fd53-23e1-e9f662464991/icon175x175.png")
                    .setDescription(" This is Tordenor! I invite you to Dare to Compare with Tordenor!\nhttps://play.google.com/store/apps/details?id=com.tordenor");

            if (builder.canPresent())
            {
                FacebookDialog dialog = builder.build();
                // Tracking the pending call lets uiHelper route the later onActivityResult to the
                // callback there.
                uiHelper.trackPendingDialogCall(dialog.present());
            }
            else
            {
                Toast.makeText(getActivity().getApplicationContext(), "Facebook Messenger app is not installed in your device.", Toast.LENGTH_LONG).show();
            }
        }
        else if (v == lnrTwitterFriends)
        {
            // Twitter and phone rows open the same FriendListFragment with a different FriendType,
            // using the same tag and back stack name, so back returns here.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, FriendListFragment.getInstance(FriendListFragment.FriendType.TW_FRIEND), "FriendListFragment")
                    .addToBackStack("FriendListFragment").commit();
        }
        else if (v == lnrPhoneContacts)
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, FriendListFragment.getInstance(FriendListFragment.FriendType.PHONE_FRIEND), "FriendListFragment")
                    .addToBackStack("FriendListFragment").commit();
        }
    }

    class Liquid
    {
        private int mlVolume;
        private float temperature;
    }

    class Coffee extends Liquid
    {
        private boolean clockwise;
        private boolean swirling;
    }
}
