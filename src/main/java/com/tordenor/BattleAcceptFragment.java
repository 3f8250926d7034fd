/*
 * Shows a battle challenge that another user started, so the current user can accept or reject it.
 * The BattleZone comes from getInstance, or after the fragment is recreated it is rebuilt from the
 * JSON copy kept in the arguments. onCreateView then runs initUI, which puts in a custom action
 * bar header, binds the views, fills them from the battle and attaches the click listeners.
 * Accepting pushes SaveBattleAcceptedFragment on top of this one. Rejecting sends a request and
 * pops this fragment from the dialog that shows the server's reply. The action bar view that was
 * replaced is saved in setHeaderbar and put back in onDestroy.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.rockerhieu.emojicon.EmojiconAutoCompleteEditText;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four accept and reject labels and as the touch listener for
 * the four text fields, so onClick and onTouch must tell the calling views apart by identity.
 */
public class BattleAcceptFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private LinearLayout lnrComment;
    private LinearLayout lnrPostPhotoVideo;
    private CircleImageView ivUser;
    private TextView tvUser;
    private TextView tvAcceptComment;
    private TextView tvAcceptPhoto;
    private TextView tvRejectPhoto;
    private TextView tvRejectComment;
    private EmojiconAutoCompleteEditText etBattleQuestionComment;
    private EmojiconAutoCompleteEditText etCaptionComment;
    private ImageView ivPhotoVideo;
    private EmojiconAutoCompleteEditText etBattleQuestionPhoto;
    private EmojiconAutoCompleteEditText etCaptionPhoto;
    /**
     * The battle is stored twice: in the field for immediate use, and as JSON in the arguments.
     * The system can recreate a fragment through its empty constructor and keeps only the
     * arguments, so the JSON copy is what survives that.
     */
    public static BattleAcceptFragment getInstance(BattleZone battleZone) {
        BattleAcceptFragment fragment = new BattleAcceptFragment();
        fragment.battleZone = battleZone;
        Bundle args = new Bundle();
        args.putString("battleZone", new Gson().toJson(battleZone));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This is null in a fragment the system recreated until onCreateView restores it from the
     * arguments.
     */
    BattleZone battleZone;
    /**
     * Set only by setUi from the battle's type number.
     */
    private Type currentType;
    Button btnBack;

    /**
     * originalActionBar holds whatever custom view the activity's action bar had before this
     * fragment replaced it.
     */
    View rootView, originalActionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_battle_accept, container, false);
        // The arguments are deserialized only when the field is empty, so an instance built by
        // getInstance reuses its object without a second Gson pass.
        if (battleZone == null)
            battleZone = new Gson().fromJson(getArguments().getString("battleZone"), BattleZone.class);
        initUI();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
    }

    /**
     * The order matters: setViewState and setActionListener use view fields that findViewById
     * fills in, and setHeaderbar must save the old header before it installs its own.
     */
    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    private void setHeaderbar() {
        // This captures the current header before it is replaced, so that onDestroy can restore
        // it.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        View ivLogo = headerView.findViewById(R.id.ivLogo);
        ivLogo.setVisibility(View.VISIBLE);
        View lnrBack = headerView.findViewById(R.id.lnrBack);
        TextView btnBack = headerView.findViewById(R.id.btnBack);
        // The size is given in pixel units because getDimensionPixelSize has already converted the
        // dimension to pixels. Passing it as sp would scale it a second time.
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));
        lnrBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back area closes this fragment by popping the back stack, which shows the
                // fragment beneath it.
                getFragmentManager().popBackStack();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(headerView);
        ((Toolbar) headerView.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void setActionListener() {
        tvAcceptComment.setOnClickListener(this);
        tvRejectComment.setOnClickListener(this);
        tvAcceptPhoto.setOnClickListener(this);
        tvRejectPhoto.setOnClickListener(this);
    }

    private void setViewState() {
        // The avatar is chosen in a fixed order: the profile picture if it is not empty, then the
        // second picture URL, then the bundled no_avatar. Any exception, such as a null user or a
        // null URL reaching equals, also falls back to no_avatar.
        try {
            if(!battleZone.getUser1().getProfilePic().equals("")){
                 TordenorApp.imageLoader.displayImage(battleZone.getUser1().getProfilePic(), ivUser);
            }else{
                if(!battleZone.getUser1().getFbProfilePic().equals("")){
                    TordenorApp.imageLoader.displayImage(battleZone.getUser1().getFbProfilePic(), ivUser);
                }else{
                    ivUser.setImageResource(R.drawable.no_avatar);
                }
            }
        } catch (Exception e) {
            ivUser.setImageResource(R.drawable.no_avatar);
        }

        // This appends to the text already in tvUser, so the layout's label is followed by the
        // challenger's username.
        tvUser.setText(tvUser.getText() + battleZone.getUser1().getUsername());

        // The battle type arrives as a string. A value that is not numeric throws
        // NumberFormatException out of onCreateView.
        setUi(Integer.parseInt(battleZone.getBattleType()));

        // All four fields are shown read-only. They still receive the suggestion adapter and the
        // touch listener, so long text can be scrolled.
        etBattleQuestionComment.setEnabled(false);
        etBattleQuestionPhoto.setEnabled(false);
        etCaptionComment.setEnabled(false);
        etCaptionPhoto.setEnabled(false);

        // A single adapter instance supplies suggestions to all four fields.
        autoCompleteAdapter = new AutoCompleteAdapter(getActivity(), R.layout.autocomplete_view);
        etBattleQuestionComment.setAdapter(autoCompleteAdapter);
        etBattleQuestionComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a suggestion is picked, the field is rewritten with its current plain text
                // and the cursor is moved to the end. The same handler is repeated for each of the
                // four fields.
                etBattleQuestionComment.setText(etBattleQuestionComment.getText().toString());
                etBattleQuestionComment.setSelection(etBattleQuestionComment.getText().length());
            }
        });
        etBattleQuestionPhoto.setAdapter(autoCompleteAdapter);
        etBattleQuestionPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                etBattleQuestionPhoto.setText(etBattleQuestionPhoto.getText().toString());
                etBattleQuestionPhoto.setSelection(etBattleQuestionPhoto.getText().length());
            }
        });
        etCaptionComment.setAdapter(autoCompleteAdapter);
        etCaptionComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                etCaptionComment.setText(etCaptionComment.getText().toString());
                etCaptionComment.setSelection(etCaptionComment.getText().length());
            }
        });
        etCaptionPhoto.setAdapter(autoCompleteAdapter);
        etCaptionPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                etCaptionPhoto.setText(etCaptionPhoto.getText().toString());
                etCaptionPhoto.setSelection(etCaptionPhoto.getText().length());
            }
        });
    }

    AutoCompleteAdapter autoCompleteAdapter;

    private void setUi(int typeIndex) {
        // The battle type is 1-based and indexes the enum by declaration order. A type of "1"
        // gives Photo, "2" gives Comment and "3" gives Video. A 0 or anything above 3 throws
        // ArrayIndexOutOfBoundsException, and reordering Type changes this mapping.
        currentType = Type.values()[typeIndex - 1];

        switch (currentType) {
            case Comment:
                // Comment battles use their own layout. Photo and Video share lnrPostPhotoVideo
                // and differ only in the image loaded: Photo loads the full image URL and Video
                // loads the thumbnail.
                lnrPostPhotoVideo.setVisibility(View.GONE);
                lnrComment.setVisibility(View.VISIBLE);
                etBattleQuestionComment.setText(battleZone.getBattleTitle());
                etCaptionComment.setText(battleZone.getImage1Title());
                break;
            case Photo:
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrComment.setVisibility(View.GONE);
                etBattleQuestionPhoto.setText(battleZone.getBattleTitle());
                etCaptionPhoto.setText(battleZone.getImage1Title());
                TordenorApp.imageLoader.displayImage(battleZone.getImage1Url(), ivPhotoVideo);
                break;
            case Video:
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrComment.setVisibility(View.GONE);
                etBattleQuestionPhoto.setText(battleZone.getBattleTitle());
                etCaptionPhoto.setText(battleZone.getImage1Title());
                TordenorApp.imageLoader.displayImage(battleZone.getThumb1(), ivPhotoVideo);
                break;
        }
    }

    private void findViewById() {
        ivUser = rootView.findViewById(R.id.ivUser);
        tvUser = rootView.findViewById(R.id.tvUser);
        lnrComment = rootView.findViewById(R.id.lnrComment);
        lnrPostPhotoVideo = rootView.findViewById(R.id.lnrPostPhotoVideo);
        etBattleQuestionComment = rootView.findViewById(R.id.etBattleQuestionComment);
        tvAcceptComment = rootView.findViewById(R.id.tvAcceptComment);
        etCaptionComment = rootView.findViewById(R.id.etCaptionComment);
        tvRejectComment = rootView.findViewById(R.id.tvRejectComment);
        etBattleQuestionPhoto = rootView.findViewById(R.id.etBattleQuestionPhoto);
        tvAcceptPhoto = rootView.findViewById(R.id.tvAcceptPhoto);
        ivPhotoVideo = rootView.findViewById(R.id.ivPhotoVideo);
        tvRejectPhoto = rootView.findViewById(R.id.tvRejectPhoto);
        etCaptionPhoto = rootView.findViewById(R.id.etCaptionPhoto);
        // setScrollableview needs the outer ScrollView so it can stop it from taking over touches
        // inside the fields.
        scrollView = rootView.findViewById(R.id.scrollView);
        
        etBattleQuestionComment.setVerticalScrollBarEnabled(true);
        etCaptionComment.setVerticalScrollBarEnabled(true);
        etBattleQuestionPhoto.setVerticalScrollBarEnabled(true);
        etCaptionPhoto.setVerticalScrollBarEnabled(true);
        etBattleQuestionComment.setOnTouchListener(this);
        etCaptionComment.setOnTouchListener(this);
        etBattleQuestionPhoto.setOnTouchListener(this);
        etCaptionPhoto.setOnTouchListener(this);
    }

    void asyncRejectBattlezone() {
        // The progress dialog is dismissed in onFinish, which runs after a success or a failure.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
        // The current user's id is sent both as user2_id and as curr_user_id. Only the username is
        // URI-encoded.
        Utility.asyncGetData("https://www.photobattle.example/web_services1/service.php?op=save_battlezone_reject"
                + "&battle_id=" + battleZone.getBattleId()
                + "&user2_id=" + LoginJsonParser.getUser().getUserId()
                + "&username=" + Uri.encode(LoginJsonParser.getUser().getUsername())
                + "&user1_id=" + battleZone.getUser1().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // optString returns an empty string when "message" is missing, so the
                        // dialog still opens with an empty body.
                        String message =response.optString("message");
                        AlertUtil.showInfoDialog(getActivity(), "Alert", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This fragment leaves the back stack only through the dialog's
                                // click listener, not as soon as the response arrives.
                                getFragmentManager().popBackStack();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Both accept labels do the same thing. add is used rather than replace, so this fragment
        // stays under the new one and Back returns to it.
        if (v == tvAcceptComment) {
            getFragmentManager().beginTransaction().
            add(R.id.fragmentContainer, SaveBattleAcceptedFragment.getInstance(battleZone), "SaveBattleAcceptedFragment")
            .addToBackStack("SaveBattleAcceptedFragment").commit();
        }else if (v == tvAcceptPhoto) {
            getFragmentManager().beginTransaction().
            add(R.id.fragmentContainer, SaveBattleAcceptedFragment.getInstance(battleZone), "SaveBattleAcceptedFragment")
            .addToBackStack("SaveBattleAcceptedFragment").commit();
        }else if (v == tvRejectComment) {
            // Both reject labels send the same request.
            asyncRejectBattlezone();
        }else if (v == tvRejectPhoto) {
            asyncRejectBattlezone();
        }
    }

    /**
     * The order of the constants is part of the contract with setUi, which maps type 1 to the
     * first constant.
     */
    private enum Type {
        Photo,
        Comment,
        Video
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        setScrollableview(v);
        // Returning false lets the field still handle the touch itself, for cursor placement and
        // its own scrolling.
        return false;
    }
    
    ScrollView scrollView;
    // Lets the touched text field scroll itself when its content is taller than the field
    void setScrollableview(View v) {
        EditText etScrollble = (EditText)v;

        // getLineTop(lineCount) is the bottom of the last line, which is the full text height.
        // With 300 px of text in a 200 px field the difference is 100, which is above 0, so the
        // ScrollView is told not to intercept. Otherwise it is allowed to scroll the page again.
        if ((etScrollble.getLayout().getLineTop(etScrollble.getLineCount()) - etScrollble.getHeight()) > 0) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }else {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    }
}
