/*
 * Starts the remove-ads purchase as soon as billing is ready; no layout is set. onCreate sets up
 * BillingHelper, the inventory listener then launches the purchase flow for the remove-ads item,
 * and the result comes back through onActivityResult into purchaseListener. A success stores
 * adsOptOut true in default SharedPreferences, sends a tracking event, shows a message and posts
 * the order ID and receipt to the backend; an already-owned reply stores the same flag. Both
 * dialogs call finish on OK, so each outcome that shows one closes the screen.
 */
package com.talbetix.payments.inapppurchase.google;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.BaseActivity;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.io.IOException;

public class PurchaseRemoveAds extends BaseActivity {

    /**
     * Null once disposed; the listeners return early on null.
     */
    private BillingHelper iabHelper;

    /**
     * Used only to build the backend URL for the verification post.
     */
    private TalbeTixApplication app;

    //Lifecycle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the applicationconfiguration singleton
        app = (TalbeTixApplication) getApplication();

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        Log.d("PurchaseRemoveAds", "Creating IAB helper.");
        iabHelper = new BillingHelper(this, base64EncodedPublicKey);

        Log.d("PurchaseRemoveAds", "Starting setup.");
        iabHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("PurchaseRemoveAds", "Setup finished.");

                // A failed setup shows the error dialog, which closes the screen.
                if (!result.isSuccess()) {
                        showErrorDialog(getResources().getString(R.string.iap_problem));
                        return;
                }

                // Covers a dispose that happened during setup.
                if (iabHelper == null) return;

                Log.d("PurchaseRemoveAds", "Setup successful. Querying inventory.");

                iabHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("PurchaseRemoveAds", "Query inventory finished.");

            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                    showErrorDialog(getResources().getString(R.string.iap_error));
            } else {
                Log.d("PurchaseRemoveAds", "Query inventory was successful.");
                inventory.getPurchase("android.talbetix.removeads");
                Log.d("PurchaseRemoveAds", "Upgrade button clicked; launching purchase flow for upgrade.");
                // The helper may have been disposed between the query and this point.
                if(iabHelper != null){
                    try {
                        iabHelper.launchPurchaseFlow(PurchaseRemoveAds.this, "android.talbetix.removeads",
                                10001, purchaseListener, "");
                    } catch (IllegalStateException e) {
                        // Clears the helper's busy state before the dialog closes the screen.
                        iabHelper.endAsyncOperation();
                        showErrorDialog(getResources().getString(R.string.iap_problem));
                    }
                }
            }
        }
    };

    private boolean isValidPurchase(Purchase purchase) {
        return true;
    }

    // User feedback.
    private void showMessage(String message) {
        // OK calls finish, so the success and already-owned messages also end the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton));
        builder.setTitle(getResources().getString(R.string.iap_remove_ads_title))
                .setMessage(message).setIcon(R.drawable.ic_hello_vino)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }

    private void showErrorDialog(String message) {
        // OK calls finish, so any billing failure returns the user to the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton));
        builder.setTitle(getResources().getString(R.string.iap_error_title));
        builder.setMessage(message).setIcon(R.drawable.ic_hello_vino)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }

    // Stores the ad opt-out, tracks the purchase and informs the user
    private void recordAdsRemoval() {
        // apply makes the opt-out visible to later preference reads in this process at once.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("adsOptOut", true);
        editor.apply();

        AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase-removeads", "1.99");
        showMessage(getResources().getString(R.string.iap_no_more_ads));
    }

    /** Asynchronous Tasks (UI Thread separation) **/

    /** Verifies the purchase with the backend **/
    private class RemoveAdsVerifyTask extends AsyncTask<String, Void, String> {

        /**
         * Params are URL, order ID, receipt in that order; nulls are sent as empty strings and the
         * reply is not used.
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

    /**
     * Releases billing before closing so no callback runs after finish.
     */
    public void onNoThanksClicked() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        finish();
    }

    // Callback for when a purchase is finished
    final private BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            // Code 7 still stores the opt-out, so a user who already owns the item gets ads
            // removed without paying again.
            if (result.isFailure()) {
                if (result.getResponse() == 7) { // Item already owned
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PurchaseRemoveAds.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("adsOptOut", true);
                    editor.apply();
                    showMessage(getResources().getString(R.string.iap_remove_ads_no_need));
                } else {
                    showErrorDialog(getResources().getString(R.string.iap_error));
                }
                return;
            }

            if (!isValidPurchase(purchase)) {
                showErrorDialog(getResources().getString(R.string.iap_error));
            } else {
                // The local opt-out and message come before the backend post, so ads are removed
                // even if that post fails.
                recordAdsRemoval();
                new RemoveAdsVerifyTask().execute(ApiUrls.getScansUrl(app), purchase.getOrderId(), purchase.getReceipt());
            }
        }
    };

    /**
     * Disposing here makes later billing callbacks return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PurchaseRemoveAds", "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * With a null helper the result is dropped and super is not called.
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
                Log.d("PurchaseRemoveAds", "onActivityResult handled by IABUtil.");
            }
        }
    }
}
