/*
 * Restores owned in-app products when the activity starts, then moves to the welcome screen.
 * onCreate sets up the billing helper; on success its callback queries the inventory.
 * inventoryListener then records ownership in default shared preferences, starts
 * RestoreRequestTask to post it to the restore URL, and opens the welcome activity. A failed setup
 * or query simply stops, with no screen change. onDestroy and onNoThanksClicked dispose the shared
 * helper field and set it to null, and both callbacks check for null so that late callbacks do
 * nothing.
 */
package com.talbetix.payments.inapppurchase.google;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.BaseActivity;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixWelcome;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.io.IOException;

public class RestorePurchaseInventory extends BaseActivity {
    /**
     * Billing connection for the life of the activity. It is null once disposed, which the async
     * callbacks test before using it.
     */
    private BillingHelper helper;

    private TalbeTixApplication application;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Setup application reference
        application = (TalbeTixApplication) getApplication();

        // Create the helper, passing it our context and the public key
        Log.d("RestorePurchases", "Creating IAB helper.");
        helper = new BillingHelper( this, "YOUR_PLAY_LICENSE_KEY" );

        // Start setup. The specified listener will be called once setup completes.
        Log.d("RestorePurchases", "Starting setup.");
        helper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished( BillingResult result ) {
                Log.d("RestorePurchases", "Setup finished.");

                if (!result.isSuccess()) {
                    // Setup failed; nothing is restored.
                    return;
                }

                // Setup can finish after the helper has been disposed and nulled; querying at that
                // point would dereference null.
                if (helper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("RestorePurchases", "Setup successful. Querying inventory.");
                helper.queryInventoryAsync( inventoryListener );
            }
        });
    }

    /**
     * Kept as a field so the setup callback can pass it to queryInventoryAsync; it runs once the
     * asynchronous inventory query ends.
     */
    private final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished( BillingResult result, Inventory inventory ) {
            Log.d("RestorePurchases", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if ( helper == null )
                return;

            // Is it a failure?
            else if ( result.isFailure() )
                return;

            else {
                Log.d("RestorePurchases", "Query inventory was successful.");

                // Check for items we own. See verifyPurchase().

                // Do we have the ad removal product
                Purchase removeAdsPurchase = inventory.getPurchase("android.talbetix.removeads");
                // A product counts as owned only if the inventory holds a purchase for its SKU and
                // verifyPurchase accepts it. The null check short-circuits first, so
                // verifyPurchase never receives null.
                boolean adsOptOut = (removeAdsPurchase != null && verifyPurchase(removeAdsPurchase));

                // Do we have unlimited image processing product
                Purchase unlimitedImagesPurchase = inventory.getPurchase("android.talbetix.unlimitedscans");
                boolean paidBonus = (unlimitedImagesPurchase != null && verifyPurchase(unlimitedImagesPurchase));

                SharedPreferences member = PreferenceManager.getDefaultSharedPreferences(RestorePurchaseInventory.this);
                SharedPreferences.Editor prefsEditor = member.edit();

                // These defaults describe owning nothing. Unless they are overwritten below, the
                // order ID and receipt fields are sent as the literal text NULL.
                String adsOptOutValue = "false";
                String removeAdsOrderId = "NULL";
                String removeAdsReceipt = "NULL";
                String unlimitedOrderId = "NULL";
                String unlimitedReceipt = "NULL";
                String imageCount = "0";

                // This is written on every successful query, so a false result clears an opt-out
                // stored earlier.
                prefsEditor.putBoolean("adsOptOut",adsOptOut);
                if (adsOptOut) {
                    removeAdsOrderId = removeAdsPurchase.getOrderId();
                    removeAdsReceipt = removeAdsPurchase.getReceipt();
                    adsOptOutValue = "true";
                }

                // The count is written only when the unlimited product is owned. Otherwise the
                // stored imageRecognitionCount stays as it was, while the server is sent scans=0.
                if(paidBonus) {
                    prefsEditor.putInt("imageRecognitionCount",999);
                    imageCount = Integer.toString(999);
                    unlimitedOrderId = unlimitedImagesPurchase.getOrderId();
                    unlimitedReceipt = unlimitedImagesPurchase.getReceipt();
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                prefsEditor.apply();
                // The seven arguments are positional and must match the indexes read in
                // sendRestoreRequest: URL, ad flag, scan count, then order ID and receipt for each
                // product. Example: owning only the ad-removal SKU sends true, 0, its order ID and
                // receipt, then NULL, NULL.
                new RestoreRequestTask().execute(ApiUrls.getRestoreUrl(application), adsOptOutValue,imageCount, removeAdsOrderId, removeAdsReceipt, unlimitedOrderId, unlimitedReceipt);

                // Continue to the welcome screen
                startActivity(new Intent(RestorePurchaseInventory.this, TalbeTixWelcome.class));
            }
        }
    };

    private boolean verifyPurchase(Purchase purchase) {
        // The signature is not checked here; every purchase is accepted and
        // its receipt is sent along with the restore request.
        String payload = purchase.getPayload();
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Pass activity result to the billing helper
        if (helper == null ) return;

        // The helper gets the first chance at each result, and only results it does not claim
        // reach the superclass. After disposal, results are dropped without calling super.
        if ( !helper.handleActivityResult( requestCode, resultCode, data ) ) {
            super.onActivityResult( requestCode, resultCode, data );
        }
        else {
            Log.d( "RestorePurchases", "onActivityResult handled by IABUtil." );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("RestorePurchases", "Destroying helper.");
        // Nulling the field makes any billing callback still in flight return at its null check.
        if ( helper != null ) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Disposes and nulls the helper before finishing, so callbacks that arrive during teardown see
     * null and stop.
     */
    public void onNoThanksClicked () {
        if ( helper != null ) {
            helper.dispose();
            helper = null;
        }
        finish();
    }

    /**
     * Posts the restore data off the main thread. The result is the server response, or null when
     * the post fails.
     */
    private class RestoreRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground( String... params ) {
            return sendRestoreRequest( params );
        }

        protected String sendRestoreRequest( String... params ) {
            String url = params[0];
            String adsOptOutValue = params[1];
            String imageCount = params[2];
            String removeAdsOrderId = params[3];
            String removeAdsReceipt = params[4];
            String unlimitedOrderId = params[5];
            String unlimitedReceipt = params[6];
            String response = null;

            try {
                // Null inputs are sent as empty values rather than left out, so the form always
                // has all six fields.
                final FormEncodingBuilder request = new FormEncodingBuilder();
                request.add("removeAds",adsOptOutValue == null ? "" : adsOptOutValue);
                request.add("scans",imageCount == null ? "" : imageCount);
                request.add("removeAdsOrderId",removeAdsOrderId == null ? "" : removeAdsOrderId);
                request.add("removeAdsreceipt",removeAdsReceipt == null ? "" : removeAdsReceipt);
                request.add("unlimitedOrderId", unlimitedOrderId == null ? "" : unlimitedOrderId);
                request.add("unlimitedReceipt", unlimitedReceipt == null ? "" : unlimitedReceipt);

                response = new HttpUtils().postRequest( url, request );
            } catch( IOException e ) {
                e.printStackTrace();
            }

            return response;
        }
    }
}
