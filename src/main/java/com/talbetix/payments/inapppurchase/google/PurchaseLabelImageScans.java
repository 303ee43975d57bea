/*
 * Sells image-scan packs through BillingHelper and keeps the remaining scan count in default
 * SharedPreferences under "imageRecognitionCount". onCreate loads the stored count and starts
 * billing setup; a successful setup queries inventory, and the inventory listener records whether
 * the unlimited item is owned and consumes any owned five-scan item. The buy buttons launch a
 * purchase flow whose result comes back through onActivityResult into the helper and then
 * purchaseListener, which credits scans via addScans and posts the order ID and receipt to the
 * backend. A separate email form claims free scans from the backend. Leaving by back or the
 * toolbar starts a task that merges the backend count into preferences by keeping the larger
 * value, and the billing callbacks return early once iabHelper has been disposed and set to null.
 */
package com.talbetix.payments.inapppurchase.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.BaseActivity;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.io.IOException;

public class PurchaseLabelImageScans extends BaseActivity {

    /**
     * Null before onCreate and after any dispose; the listeners read null as "screen is closing"
     * and stop.
     */
    private BillingHelper iabHelper;
    /**
     * Written only by a successful inventory query, so it stays false if setup or the query fails
     * and onBuy5Clicked then lets the five-scan flow start.
     */
    private boolean unlimitedOwned = false;

    /**
     * Email-claim form, shown until the "claimedScans" preference is true.
     */
    private LinearLayout emailLayout;
    /**
     * Confirmation text, hidden in onCreate and shown only when the server answers "1" to a claim.
     */
    private TextView emailVerification;

    // Current scan count.
    private int scanCount;

    /**
     * Passed to ApiUrls to build the backend URLs for scans and free-scan claims.
     */
    private TalbeTixApplication app;

    private AppBarLayout appBar;
    private Toolbar toolbar;

    /**
     * Starts this screen with no extras; everything it needs is read from preferences in onCreate.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, PurchaseLabelImageScans.class);
        activity.startActivity(intent);
    }

    /**
     * Adds count to the in-memory scanCount and stores the sum, capped at 999, which the branches
     * treat as unlimited. Example: stored 3, addScans(5) gives 8, which is below 999, so 8 is
     * stored and reported. Only the stored value is capped; the field keeps the raw sum.
     */
    private void addScans(int count) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        scanCount += count;

        // Reached when the sum lands exactly on 999, e.g. a stored 0 plus an unlimited purchase of
        // 999.
        if (scanCount == 999) { // Unlimited
            editor.putInt("imageRecognitionCount", scanCount);
            showMessage(getResources().getString(R.string.iap_unlimited_purchase));
            AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase-scans-unlimited", "4.99");
        }
        else if (scanCount < 999) { // Limited count
            editor.putInt("imageRecognitionCount", scanCount);
            showMessage(getResources().getString(R.string.iap_5scans_1_purchase) + String.valueOf(scanCount) + getResources().getString(R.string.iap_5scans_2_purchase));
            AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase-scans-5", "0.99");
        }

        else { // Unlimited
            // Any sum above 999, e.g. 3 + 999 = 1002 or 999 + 5 = 1004, is written as 999, so the
            // stored count never exceeds the unlimited value.
            editor.putInt("imageRecognitionCount", 999);
            showMessage(getResources().getString(R.string.iap_unlimited_purchase));
            AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase-scans-unlimited", "4.99");
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later getInt calls in this process see the new count.
        editor.apply();
    }

    // User feedback.
    private void showMessage(String message) {
        // The OK button has no listener, so it only dismisses the dialog and the screen stays
        // open, unlike showErrorDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton));
        builder.setTitle(getResources().getString(R.string.iap_purchase_scans_title))
                .setMessage(message).setIcon(R.drawable.ic_hello_vino)
                .setNeutralButton(R.string.ok, null)
                .create().show();
    }

    private boolean isValidPurchase(Purchase purchase) {
        return true;
    }

    /**
     * OK calls finish, so every billing error shown here also closes the purchase screen.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton))
                .setTitle(getResources().getString(R.string.iap_error_title))
                .setMessage(message).setIcon(R.drawable.ic_hello_vino)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    //Lifecycle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.purchase_label_scans);

        // Set up the applicationconfiguration singleton
        app = (TalbeTixApplication) getApplication();

        // Same fade pair used on every exit, so entering and leaving look alike.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The action bar can be absent under some themes, so the up-arrow setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_with_logo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        emailVerification = (TextView) findViewById(R.id.email_verification);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean claimed = settings.getBoolean("claimedScans", false);
        // The email form stays hidden once a claim has succeeded on this device; the confirmation
        // text is hidden in both branches.
        if (claimed) {
            emailLayout.setVisibility(View.GONE);
            emailVerification.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            emailVerification.setVisibility(View.GONE);
        }

        // Loads the stored count before any purchase can finish, so addScans adds to the saved
        // value rather than to 0.
        loadScanCount();

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        Log.d("PurchaseLabelImageScans", "Creating IAB helper.");
        iabHelper = new BillingHelper(this, base64EncodedPublicKey);

        Log.d("PurchaseLabelImageScans", "Starting setup.");
        // Setup is asynchronous; purchases can only start after this listener has queried
        // inventory without error.
        iabHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("PurchaseLabelImageScans", "Setup finished.");

                // A failed setup shows the error dialog, which finishes the activity.
                if (!result.isSuccess()) {
                    showErrorDialog(getResources().getString(R.string.iap_problem));
                    return;
                }

                // Covers a dispose that happened while setup was running.
                if (iabHelper == null) return;

                Log.d("PurchaseLabelImageScans", "Setup successful. Querying inventory.");

                // Its result arrives in inventoryListener.
                iabHelper.queryInventoryAsync(inventoryListener);

            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("PurchaseLabelImageScans", "Query inventory finished.");

            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query returns quietly, leaving unlimitedOwned false.
                return;
            }

            Log.d("PurchaseLabelImageScans", "Query inventory was successful.");

            final Purchase unlimitedPurchase = inventory.getPurchase("android.talbetix.unlimitedscans");
            // Owning the unlimited item makes onBuy5Clicked show a message instead of selling five
            // scans.
            unlimitedOwned = unlimitedPurchase != null && isValidPurchase(unlimitedPurchase);
            final Purchase fiveScansPurchase = inventory.getPurchase("android.talbetix.5scans");
            // An owned five-scan item is consumed so it can be bought again; this path adds no
            // scans, because crediting happens only in purchaseListener.
            if (fiveScansPurchase != null && isValidPurchase(fiveScansPurchase)) {
                // Allow user and consume it
                iabHelper.consumeAsync(inventory.getPurchase("android.talbetix.5scans"), mConsumeFinishedListener);
                return;
            }

            Log.d("PurchaseLabelImageScans", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * super.onBackPressed finishes the activity first; the helper is then released and the backend
     * scan count is synced into preferences in the background.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }

        new RestoreScansTask().execute();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Leaves without starting RestoreScansTask, so this exit does no backend sync.
     */
    public void onNoThanksClicked(View v) {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Every menu item, including home/up, is treated as leaving: it releases billing, syncs scans
     * and returns true to consume the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        new RestoreScansTask().execute();

        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    /** Verifies the purchase with the backend **/
    private class PurchaseVerifyTask extends AsyncTask<String, Void, String> {

        /**
         * Expects params in the order URL, order ID, receipt; null IDs or receipts are sent as
         * empty strings. The task has no onPostExecute, so the server reply is not used.
         */
        protected String doInBackground(String... params) {

            String getUrl = params[0];
            String orderId = params[1];
            String receiptJson = params[2];

            String getResult = null;

            try {
                // Post.
                FormEncodingBuilder postBody = new FormEncodingBuilder();
                postBody.add("orderID", orderId == null ? "" : orderId);
                postBody.add("receipt", receiptJson == null ? "" : receiptJson);

                HttpUtils utils = new HttpUtils();
                getResult = utils.postRequest(getUrl, postBody);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return getResult;
        }
    }

    /** Asynchronous Tasks (UI Thread separation) **/
    private class ClaimEmailTask extends AsyncTask<String, Void, String> {
        /**
         * Posts the email to the free-scans URL; an IOException leaves the result null, which
         * onPostExecute handles like an empty reply.
         */
        protected String doInBackground(String... params) {

            String email = params[0];

            String getResult = null;

            try {
                // Post.
                FormEncodingBuilder postBody = new FormEncodingBuilder();
                postBody.add("email", email == null ? "" : email);

                HttpUtils utils = new HttpUtils();
                getResult = utils.postRequest(ApiUrls.getFreeScansUrl(app), postBody);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return getResult;
        }

        /**
         * Maps the server reply: "0" and an empty or null reply show the email error, "1" marks
         * the claim done, and "2" reports an earlier claim. Any other non-empty reply changes
         * nothing.
         */
        protected void onPostExecute(String response) {
            try {
                if ((response != null) && (response.length() > 0)) {

                    if (response.equals("0")) { // Error in request

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseLabelImageScans.this, R.style.AlertDialogButton));

                        // Set the alert dialog title
                        builder.setTitle(R.string.email_error)
                                .setMessage(R.string.email_error_text)
                                .setIcon(R.drawable.ic_hello_vino)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        builder.create().show();
                        return;
                    } else if (response.equals("1")) { // Successfully verified email

                        // The form is hidden and the confirmation shown; no scans are added
                        // locally here.
                        emailLayout.setVisibility(View.GONE);
                        emailVerification.setVisibility(View.VISIBLE);

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PurchaseLabelImageScans.this);
                        SharedPreferences.Editor editor = settings.edit();
                        // Persisting the flag makes onCreate hide the form on later visits.
                        editor.putBoolean("claimedScans", true);
                        editor.apply();

                    } else if (response.equals("2")) { // Already claimed email
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseLabelImageScans.this, R.style.AlertDialogButton));

                        builder.setTitle(R.string.email_error)
                                .setMessage(R.string.email_scans_claimed).setIcon(R.drawable.ic_hello_vino)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();
                        return;

                    }
                } else { // Empty response

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseLabelImageScans.this, R.style.AlertDialogButton));
                    builder.setTitle(R.string.email_error)
                            .setMessage(R.string.email_error_text).setIcon(R.drawable.ic_hello_vino)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only that the field is non-empty; an empty entry gets the same error dialog as a
     * server "0".
     */
    public void onSendEmailClicked(View v) {
        EditText editText = (EditText) findViewById(R.id.email_address);
        String email = editText.getText().toString();

        if ((email != null) && (email.length() > 0)){
            new ClaimEmailTask().execute(email);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton));

            // Set the alert dialog title
            builder.setTitle(R.string.email_error)
                    .setMessage(R.string.email_error_text)
                    .setIcon(R.drawable.ic_hello_vino)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            builder.create().show();
        }
    }

    private void loadScanCount() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no purchase or sync has ever stored a count.
        scanCount = settings.getInt("imageRecognitionCount", 0);
    }

    /** Asynchronous Tasks (UI Thread separation) **/

    private class RestoreScansTask extends AsyncTask<String, Void, String> {

        /** Asynchronous call to load the scan count from the backend. */
        protected String doInBackground(String... params) {

            String scanCount = null;

            HttpUtils utils = new HttpUtils();
            // Runs off the UI thread; the string reply is parsed in applyScanCount.
            scanCount = utils.postForString(ApiUrls.getScansUrl(app));

            return scanCount;
        }

        protected void onPostExecute(String response) {
            applyScanCount(response);
        }

        /**
         * Keeps the larger of the stored and server counts. Example: device 8, server 5 keeps 8;
         * device 8, server 12 stores 12. A non-numeric reply throws NumberFormatException, which
         * is swallowed, leaving preferences unchanged; a null or empty reply is skipped. The
         * scanCount field is not updated.
         */
        protected void applyScanCount(String response) {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PurchaseLabelImageScans.this);

                if ((response != null) && (response.length() > 0)) {

                    int payloadScans = Integer.parseInt(response);
                    int deviceScans = settings.getInt("imageRecognitionCount", 0);

                    // Ensure that we choose the greater amount.
                    int remainingScans;
                    if (deviceScans > payloadScans) {
                        remainingScans = deviceScans;
                    } else {
                        remainingScans = payloadScans;
                    }

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("imageRecognitionCount", remainingScans);
                    editor.apply();
                }
            } catch (Exception e) {

            }
        }
    }


    /** Buy Scans: Initiates a purchase flow / transaction for the desired scan count **/
    public void onBuy5Clicked(View view) {
        // With unlimited owned the user only gets a message; with a disposed helper the tap does
        // nothing.
        if (unlimitedOwned) {
            showMessage(getResources().getString(R.string.iap_unlimited_no_need));
        } else {
            if (iabHelper != null) {
                try {
                    iabHelper.launchPurchaseFlow(PurchaseLabelImageScans.this, "android.talbetix.5scans",
                            10001, purchaseListener, "");
                } catch (IllegalStateException iae){
                    // Clears the helper's busy state after the failed launch, then the error
                    // dialog closes the screen.
                    iabHelper.endAsyncOperation();
                    showErrorDialog(getResources().getString(R.string.iap_problem));
                }
            }
        }
    }

    /**
     * Has no unlimitedOwned check; an owned item comes back as a failure with code 7 in
     * purchaseListener.
     */
    public void onBuyUnlimitedClicked(View view) {
        // launch the purchase flow
        Log.d("PurchaseLabelImageScans", "Upgrade button clicked; launching purchase flow for upgrade.");
        if(iabHelper != null){
            try {
                iabHelper.launchPurchaseFlow(PurchaseLabelImageScans.this, "android.talbetix.unlimitedscans",
                        10001, purchaseListener, "");
            } catch (IllegalStateException e) {
                iabHelper.endAsyncOperation();
                showErrorDialog(getResources().getString(R.string.iap_problem));
            }
        }
    }

    // Callback for when a purchase is finished
    final private BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (!result.isFailure()) {
                switch (purchase.getSku()) {
                    case "android.talbetix.5scans":
                        addScans(5);
                        break;
                    case "android.talbetix.unlimitedscans":
                        addScans(999);
                        break;
                    default:
                        addScans(0);
                }
                // Runs after the local credit, so scans are granted even if the backend post
                // fails.
                new PurchaseVerifyTask().execute(ApiUrls.getScansUrl(app), purchase.getOrderId(), purchase.getReceipt());
            } else {
                if (result.getResponse() == 7) { // Item already owned
                    showMessage(getResources().getString(R.string.iap_unlimited_no_need));
                } else {
                    // Other failures show the error dialog, which closes the screen.
                    showErrorDialog(getResources().getString(R.string.iap_error));
                }
            }
        }
    };

    // Called when consumption is complete
    final private BillingHelper.OnConsumeFinishedListener mConsumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
        // Only logs success; a failed consume shows the error dialog and closes the screen.
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isSuccess()) {
                Log.d("PurchaseLabelImageScans", "Consumption successful. Provisioning.");
            }
            else {
                showErrorDialog(getResources().getString(R.string.iap_error));
            }


            Log.d("PurchaseLabelImageScans", "End consumption flow.");
        }
    };

    /**
     * Disposing here means callbacks arriving after destruction see null and return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PurchaseLabelImageScans", "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * When the helper is already null, the result is dropped and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper != null){
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app billing...
                super.onActivityResult(requestCode, resultCode, data);
        } else {
                Log.d("PurchaseLabelImageScans", "onActivityResult handled by IABUtil.");
            }
        }
    }
}
