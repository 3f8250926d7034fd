/*
 * Lets the user request a password reset by email. onCreateView installs a "Forgot Password"
 * header bar, keeping the previous custom view, then looks up and wires the views. Tapping the
 * button with a non-empty email sends the forgot_password request and shows the server's message
 * in a dialog. onDestroy puts the saved header view back and shows the action bar.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.KeyboardUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

	View rootView;

	public static ForgotPasswordFragment getInstance() {
		return new ForgotPasswordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_forgot_password, container,
				false);

		setHeaderbar();
		initUI();
		return rootView;
	}

	/**
	 * The email is passed through Uri.encode so characters such as + or spaces survive the query
	 * string. The message is shown whatever the response says, and onFinish dismisses the progress
	 * dialog on success or failure.
	 */
	private void wbResetPassword() {
		final ProgressDialog prgDlg = ProgressDialog.show(getActivity(), "", "please wait...");
		AsyncHttpClient client = new AsyncHttpClient();

		String url = "https://www.picture-service.example/web_services1/service.php?op=forgot_password&email=" + Uri.encode(etEmail.getText().toString());

		client.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jobj) {
				super.onSuccess(statusCode, headers, jobj);
				AlertUtil.showInfoDialog(getActivity(), jobj.optString("message"));
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				prgDlg.dismiss();
			}

		});
	}

	private void initUI() {

		findViewById();
		setViewState();
		setActionListener();
	}

	ActionBar actionbar;
	View originalActionBar;
	
	private void setHeaderbar() {
		
		AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
		actionbar = compatActivity.getSupportActionBar();
		originalActionBar = actionbar.getCustomView();
		
		compatActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

		View customView = getActivity().getLayoutInflater().inflate(
				R.layout.headerbar, null);

		((TextView) customView.findViewById(R.id.tvTitle))
				.setText("Forgot Password");
		View lnrBack = customView.findViewById(R.id.lnrBack);
		// Back hides the action bar first and pops the fragment 400 ms later.
		lnrBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionbar.hide();
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						getFragmentManager().popBackStack();
					}
				}, 400);
			}
		});
		// The custom view's parent is cast to Toolbar to zero its content insets so the header
		// spans the full width; a failure here is only logged, and the bar is still shown below.
		try {
			actionbar.setCustomView(customView);
			compatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

			Toolbar parent = (Toolbar) customView.getParent();
			parent.setContentInsetsAbsolute(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(actionbar != null) {
			actionbar.show();
		}
		
		if(originalActionBar != null)
			Log.d("dgd", "fzxf");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		actionbar.setCustomView(originalActionBar);
		actionbar.show();
	}

	private void setViewState() {
		// Returning true consumes every keyboard action on the email field, so pressing done never
		// sends a request; only the button does.
		TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				TextUtils.isEmpty(etEmail.getText().toString());

				return true;
			}
		};

		etEmail.setOnEditorActionListener(listener);
	}

	private EditText etEmail;
	Button btnResetPw;

	private void findViewById() {

		etEmail = rootView.findViewById(R.id.etEmail);
		btnResetPw = rootView.findViewById(R.id.btnResetPw);
	}

	/**
	 * An empty email does nothing; otherwise the request starts and the keyboard is hidden.
	 */
	private void setActionListener() {
		btnResetPw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!TextUtils.isEmpty(etEmail.getText().toString())) {
					wbResetPassword();
					KeyboardUtil.hideKeyBoard(getActivity());
				}
			}
		});

	}


}
