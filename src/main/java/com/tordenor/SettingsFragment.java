/*
 * Shows the logged-in user's settings list and puts its own header into the activity's action bar.
 * Each entry replaces this fragment in fragmentContainer and adds a named back-stack entry, so
 * back returns here, while logout first asks for confirmation. The header that was in the action
 * bar before is saved in originalActionBar and restored in onDestroy. The listener given to
 * getInstance is called when the fragment is removed rather than covered.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.tordenor.app.Share;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.UiUtils;

/**
 * Settings of the logged-in user: blocked members, Facebook friends, privacy policy (as a page and
 * as plain text), terms and logout. The profile reloads when settings are left.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    View rootView;
    View originalActionBar;
    TextView tvBlocked, tvFbFriends, tvPrivacy, tvDoc, tvTerms, tvLogout;
    ProfileFragment.OnUserDetailChangedListener onUserDetailChangedListener;

    /**
     * The listener lives in a plain field set here, so the fragment has to be made through this
     * method for onDestroyView to have a listener to call.
     */
    public static Fragment getInstance(ProfileFragment.OnUserDetailChangedListener listener) {
        SettingsFragment frag = new SettingsFragment();
        frag.onUserDetailChangedListener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs again each time a sub-screen opened with open() is popped, so the header and
        // listeners are rebuilt on every return.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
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
        setActionListener();
    }

    private void setHeaderbar() {
        // Kept from the first creation only: coming back from a sub-screen must not take its header.
        if (originalActionBar == null)
            originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        // A new header is inflated on each call, which puts the Settings title and back action
        // back after a sub-screen's header.
        View headerbar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        ((TextView) headerbar.findViewById(R.id.tvTitle)).setText("Settings");
        headerbar.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry at once instead of on a later frame.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(headerbar);
        ((Toolbar) headerbar.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void findViewById() {
        tvBlocked = rootView.findViewById(R.id.tvBlocked);
        tvFbFriends = rootView.findViewById(R.id.tvFbFriends);
        tvPrivacy = rootView.findViewById(R.id.tvPrivacy);
        tvDoc = rootView.findViewById(R.id.tvDoc);
        tvTerms = rootView.findViewById(R.id.tvTerms);
        tvLogout = rootView.findViewById(R.id.tvLogout);
    }

    private void setActionListener() {
        tvBlocked.setOnClickListener(this);
        tvFbFriends.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvDoc.setOnClickListener(this);
        tvTerms.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == tvBlocked) {
            open(new BlockUsersFragment(), "BlockUsersFragment");
        } else if (v == tvFbFriends) {
            open(new FbFollowFragment(), "FbFollowFragment");
        } else if (v == tvPrivacy) {
            open(PrivacyAndTermsConditionFragment.getInstance(PrivacyAndTermsConditionFragment.TYPE_PRIVACY), "PrivacyAndTermsConditionFragment");
        } else if (v == tvDoc) {
            open(new DocReaderFragment(), "DocReaderFragment");
        } else if (v == tvTerms) {
            open(PrivacyAndTermsConditionFragment.getInstance(PrivacyAndTermsConditionFragment.TYPE_TERMS_AND_CONDITION), "PrivacyAndTermsConditionFragment");
        } else if (v == tvLogout) {
            AlertUtil.showConfirmDialog(getActivity(), "Logout", "Are you sure you want to logout?",
                    "Cancel", null, "Logout", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logout();
                        }
                    });
        }
    }

    /**
     * replace removes this fragment's view but keeps the fragment on the back stack, so
     * onDestroyView runs with isRemoving false and onDestroy does not run; the privacy and terms
     * screens share one tag.
     */
    private void open(Fragment fragment, String tag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .addToBackStack(tag).commit();
    }

    /**
     * Login data and the isLogin flag are cleared before the welcome screen starts; NEW_TASK with
     * CLEAR_TASK finishes every activity of the task, including the one hosting this fragment.
     */
    private void logout() {
        LoginJsonParser.discardLoginData();
        SharedPref.saveBooleanToPref(getActivity(), Share.isLogin, false);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing means settings are left (back); a sub-screen on top only destroys the view.
        if (isRemoving())
            onUserDetailChangedListener.onUserDetailChanged();
    }

    @Override
    public void onDestroy() {
        // Runs only when the fragment itself is destroyed, not when a sub-screen covers it, so the
        // header saved on the first creation is restored once.
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }
}
