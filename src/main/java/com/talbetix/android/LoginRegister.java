/*
 * Login screen. It prefills the email and password from the application object and posts them in
 * the background through LoginTask. A reply of exactly "1" stores the credentials, marks the app
 * logged in, sends an AppsFlyer "login" event, starts a wine sync and closes the screen. Any
 * other, empty or missing reply shows the same error dialog. The login, create-account and
 * forgot-password buttons each check network availability first and show an internet-required
 * dialog when offline.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.io.IOException;

/***
 * Login Register class, allows the user to log into talbeTix.
 */
public class LoginRegister extends BaseActivity {
    private TalbeTixApplication app;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private EditText emailField;
    private EditText passwordField;

    private CardView loginButton;
    private CardView createAccountButton;

    private CardView forgotPasswordButton;

    private TextView createAccountText;

    /**
     * Starts this screen from any activity, without extras.
     */
    public static void launch(Activity activity) {
        Intent loginRegister = new Intent(activity, LoginRegister.class);
        activity.startActivity(loginRegister);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.c.a.a_2.a("LoginRegister");
        setContentView(R.layout.login_register);

        // Keeps the soft keyboard hidden on entry, although the fields may already be prefilled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Setup UI
        app = (TalbeTixApplication) getApplication();

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The custom arrow-with-logo icon replaces the default up arrow, and the title text is
            // hidden so only that icon shows.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_with_logo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        emailField = (EditText) findViewById(R.id.email_address);
        emailField.setText(app.getEmailAddress());

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setText(app.getPassword());

        loginButton = (CardView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.isNetworkAvailable()) {
                    // Both fields must be non-empty, otherwise the error dialog is shown at once
                    // and no request is sent.
                    if (!TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText())) {
                        // Argument order matters: doInBackground reads params[0] as the email and
                        // params[1] as the password.
                        new LoginTask().execute(emailField.getText().toString(), passwordField.getText().toString());
                    } else {
                        // Show Error
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(LoginRegister.this, R.style.AlertDialogButton))
                                .setTitle(R.string.login_error)
                                .setMessage(R.string.login_error_text)
                                .setIcon(R.drawable.ic_hello_vino)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // The listener is empty, so OK only dismisses the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                } else {
                    WineSearchUtils.showInternetRequiredDialog(LoginRegister.this);
                }
            }
        });


        //create account button
        createAccountButton = (CardView) findViewById(R.id.create_account_button);

        //sets the text for the button, create account or update account if already exists
        createAccountText = (TextView) findViewById(R.id.create_account_text);
        // A non-empty registration date is taken as an existing account, so the button reads
        // "update account" instead of "create account".
        if (app.getRegisterDate()!=null && app.getRegisterDate().length() > 0) {
            createAccountText.setText(getResources().getString(R.string.update_account));
        } else {
            createAccountText.setText(getResources().getString(R.string.create_account));
        }

        // attaches the create account button to the click listener
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isNetworkAvailable()) {

                    // This screen finishes before CreateAccount starts, so Back from that screen
                    // does not return here.
                    finish();
                    CreateAccount.start(LoginRegister.this);
                } else {
                    WineSearchUtils.showInternetRequiredDialog(LoginRegister.this);
                }
            }
        });

        forgotPasswordButton = (CardView) findViewById(R.id.forgot_password);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (app.isNetworkAvailable()) {
                    // Opens the password page in the in-app web view and keeps this screen open
                    // underneath.
                    TalbeTixWebView.start(LoginRegister.this, ApiUrls.getPasswordUrl(app));
                } else {
                    WineSearchUtils.showInternetRequiredDialog(LoginRegister.this);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }


    // LoginTask - posts the email and password to the login url, "1" means success
    private class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Kept in fields so onPostExecute stores exactly the values that were sent, even if the
         * text boxes change during the request.
         */
        private String email;
        private String pw;

        @Override
        protected String doInBackground(String... params) {
            email = params[0];
            pw = params[1];

            String response = null;
            try {
                FormEncodingBuilder requestData = new FormEncodingBuilder();
                // Null values become empty strings, so every request carries all four form fields:
                // ud, geo, email and pw.
                requestData.add("ud", app.getBridgeToken() != null ? app.getBridgeToken() : "");
                requestData.add("geo", app.getLocationText() != null ? app.getLocationText() : "");
                requestData.add("email", email == null ? "" : email);
                requestData.add("pw", pw == null ? "" : pw);
                // An IOException leaves response null, and onPostExecute then shows the error
                // dialog.
                response = new HttpUtils().postRequest(ApiUrls.getLoginUrl(app), requestData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Null and empty replies both take the last branch and show the error dialog.
                if (result != null && result.length() > 0) {
                    // The match is exact, so " 1" or "1\n" counts as a failed login.
                    if (result.equals("1")) {
                        // Successfully logged in, save credentials and exit login/registration activity
                        app.setEmailAddress(email);
                        app.setPassword(pw);

                        // The credentials are saved before the state is set, so both are in place
                        // when the sync below runs.
                        app.setLogInState("loggedIn");

                        AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "login", "");

                        // The sync starts before finish() and uses this activity as its context,
                        // so it keeps running after the screen closes.
                        new SyncTask().execute();
                        finish();
                    } else {
                        // Failed log in response
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(LoginRegister.this, R.style.AlertDialogButton))
                                .setTitle(R.string.login_error)
                                .setMessage(R.string.login_error_text)
                                .setIcon(R.drawable.ic_hello_vino)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                } else {
                    // Null response
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(LoginRegister.this, R.style.AlertDialogButton))
                            .setTitle(R.string.login_error)
                            .setMessage(R.string.login_error_text)
                            .setIcon(R.drawable.ic_hello_vino)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    dialog.show();
                }
            } catch (Exception e) {
                // An exception while handling the result, such as showing a dialog, is printed and
                // ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs MyWinesDatabase.syncWines off the UI thread. Once that returns, it resets the sync flag
     * on the UI thread, so the flag is only cleared after the sync has finished.
     */
    private class SyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {

            MyWinesDatabase.syncWines(LoginRegister.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            MyWinesDatabase.resetSyncFlag(LoginRegister.this);
        }
    }
}
