/*
 * Handles user login: it checks that both fields are filled, posts the credentials on a background
 * task, and acts on the state that LoginJsonParser leaves. On success it registers the device
 * token, keeps or clears the remembered username, stores the login flag and starts HomeActivity as
 * a fresh task. Status 0 shows the server's message, and status 2 opens a dialog that can resend
 * the verification email. Forgot-password opens a fragment over the content, and Back closes that
 * fragment before it falls back to MainActivity.
 */
package com.tordenor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugsense.trace.BugSenseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements
        android.view.View.OnClickListener {

    private TextView etUserName, etPass, tvForgotPw;

    private Button btnLogin;

    private CheckBox checkbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize bugsense crash reporting
        BugSenseHandler.initAndStartSession(LoginActivity.this,
                Share.Bugsense_key);

        setContentView(R.layout.activity_login);

        initUI();
    }

    private void initUI() {

        setHeaderbar();

        findViewById();

        setViewState();

        setActionListener();

    }

    private void setHeaderbar() {
        // Hides the default icon and title so only the custom header view shows.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View headerView = getLayoutInflater().inflate(
                R.layout.headerbar, null);

        headerView.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);

        headerView.findViewById(R.id.lnrBack).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        getSupportActionBar().setCustomView(headerView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) headerView.getParent()).setContentInsetsAbsolute(0, 0);

    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns true when it closed the forgot-password fragment, and only
        // otherwise does Back go to MainActivity.
        if (getSupportFragmentManager().popBackStackImmediate()) return;
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setActionListener() {
        btnLogin.setOnClickListener(this);
        tvForgotPw.setOnClickListener(this);
    }

    private void setViewState() {
        // The box starts checked only when a saved username exists; "Password" is read with an
        // empty default, so the field stays blank when no password is stored.
        checkbox.setChecked(!TextUtils.isEmpty(TordenorApp.tordenorPrefs.getString("UserName", "")));

        if (checkbox.isChecked()) {
            etUserName.setText(TordenorApp.tordenorPrefs.getString("UserName", ""));
            etPass.setText(TordenorApp.tordenorPrefs.getString("Password", ""));
        }
    }

    private void findViewById() {
        etUserName = findViewById(R.id.etUserName);
        etPass = findViewById(R.id.etPass);
        tvForgotPw = findViewById(R.id.tvForgotPw);
        btnLogin = findViewById(R.id.btnLogin);
        checkbox = findViewById(R.id.checkbox);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any dialog or fragment appears.
        Utility.hideKeyBoard(v, LoginActivity.this);
        if (v == btnLogin) {
            if (etUserName.getText().toString().equals("")) {
                AlertUtil.showInfoDialog(LoginActivity.this, "",
                        "Please enter a Username and Password to login");
            } else if (etPass.getText().toString().equals("")) {
                AlertUtil.showInfoDialog(LoginActivity.this, "",
                        "Please enter a Username and Password to login");
            } else {
                // doInBackground ignores its params, so the argument has no effect.
                new RequestLogin().execute("");
            }
        } else if (v == tvForgotPw) {
            // The fragment is added over the whole content, not replaced, and goes on the back
            // stack so onBackPressed pops it first.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content,
                            ForgotPasswordFragment.getInstance(),
                            "ForgotPasswordFragment")
                    .addToBackStack("ForgotPasswordFragment").commit();
        }
    }

    /**
     * Builds a translucent two-button dialog: the left button only closes it, and the right one
     * closes it and asks the server to resend mail to the text in the username field.
     */
    private void showConfirmDialog(String title, String strMessage) {
        final Dialog dialog = new Dialog(LoginActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar);

        dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView tvTitle = dialog.findViewById(R.id.tvTitleText);
        tvTitle.setText("Alert!");

        TextView tvMessage = dialog
                .findViewById(R.id.tvMiddleText);
        tvMessage.setText(strMessage);

        Button btnCancel = dialog.findViewById(R.id.btnLeft);
        btnCancel.setText("OK");
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnOk = dialog.findViewById(R.id.btnRight);
        btnOk.setText("Send Email Again");
        btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                R.dimen.textSize_common_small_xx));
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uri.encode escapes characters such as "@" and "+" so the address survives as one
                // query value; the username field is used as the email, as in the login request.
                Utility.asyncGetData("https://www.photoapp.example/web_services1/service.php?op=send_mail&email="
                        + Uri.encode(etUserName.getText().toString()),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, JSONObject jsonObject) {
                                super.onSuccess(statusCode, headers, jsonObject);
                                try {
                                    // Shows the server's "message"; if that key is absent the
                                    // JSONException is printed and no dialog appears.
                                    AlertUtil.showInfoDialog(LoginActivity.this,
                                            jsonObject.getString("message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        dialog.show();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker; true
     * only means the response parsed as JSON, and the login outcome is read from LoginJsonParser's
     * static fields.
     */
    class RequestLogin extends AsyncTask<String, Void, Boolean> {

        private static final String URL = "https://www.photoapp.example/web_services1/service.php?op=login_user";
        ProgressDialog progressDialog;
        String deviceId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LoginActivity.this, "", "please wait...");

            // getDeviceId can throw, for example without phone-state permission; the catch lets
            // login go on with deviceId left null.
            try {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                deviceId = tMgr.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected Boolean doInBackground(String... params) {
            // Create Request to server and get response

            Map<String, String> loginParams = new HashMap<>();
            // The username field is sent as "email" together with "password" in the POST
            // parameters.
            loginParams.put("email", etUserName.getText().toString());
            loginParams.put("password", etPass.getText().toString());
            JSONObject jsonObject = null;
            try {
                String response = Utility.postDataWithParametersAndFiles(URL, loginParams, new String[0], null, null, 0);
                jsonObject = new JSONObject(response);
                LoginJsonParser.parseJson(jsonObject);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Returns false when the JSON or encoding step threw, which leads to the generic error
            // dialog in onPostExecute.
            return jsonObject != null;
        }

        protected void onPostExecute(Boolean result) {
            // Dismissed first so the dialog is gone whichever branch runs next.
            progressDialog.dismiss();
            if (result) {
                if (LoginJsonParser.isLogin) {

                    // Registers the stored push token for this user; the response is ignored, and
                    // an empty token is sent when no token was saved.
                    Utility.asyncGetData("https://www.photoapp.example/web_services1/service.php?op=set_device_token"
                                    + "&user_id=" + LoginJsonParser.getUser().getUserId()
                                    + "&device_type=2&device_token=" + TordenorApp.tordenorPrefs.getString("GCM_REG_ID", ""),
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                    super.onSuccess(statusCode, headers, jsonObject);
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                }
                            });

                    // Remember-me keeps only the username; the stored password is removed in both
                    // branches.
                    if (checkbox.isChecked()) {
                        TordenorApp.tordenorPrefs.edit()
                                .putString("UserName", etUserName.getText().toString())
                                .remove("Password").commit();
                    } else {
                        TordenorApp.tordenorPrefs.edit().remove("UserName").remove("Password").commit();
                    }
                    // Persists the logged-in flag, and CLEAR_TOP with NEW_TASK plus finish keeps
                    // this screen off the back stack.
                    SharedPref.saveBooleanToPref(LoginActivity.this, Share.isLogin, true);
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (LoginJsonParser.status == 0) {
                    AlertUtil.showInfoDialog(LoginActivity.this, "Alert",
                            LoginJsonParser.msg);
                } else if (LoginJsonParser.status == 2) {
                    showConfirmDialog(
                            "Alert!",
                            "You must verify your "
                                    + "account first in order to use Tordenor. Please check your email's"
                                    + " inbox and click the link to verify your account.");
                }
            } else {
                AlertUtil.showInfoDialog(LoginActivity.this,
                        "Sorry, something went wrong.!");
            }
        }
    }

}
