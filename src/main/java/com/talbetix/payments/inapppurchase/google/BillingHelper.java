/*
 * Wraps the Play billing service for one app. startSetup binds to it and reports through its
 * listener once isBillingSupported answers. After that, queryInventoryAsync, launchPurchaseFlow
 * with handleActivityResult, and consumeAsync each take the single asyncOperation slot, so only
 * one runs at a time, and each frees it before its listener runs. Inventory and consume calls
 * block, so they run on new threads and post their results to the main thread through mainHandler.
 * dispose unbinds; posted callbacks and late connections after it are dropped.
 */
package com.talbetix.payments.inapppurchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API v3, item type "inapp") over IInAppBillingService.
 * Every purchase is checked against the app's public key; one that does not verify is refused.
 * Async operations run on a background thread and report on the main thread.
 */
public class BillingHelper {

    // Play response codes
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // Helper codes
    public static final int ERROR_REMOTE = -1001;
    /**
     * Negative, unlike the Play codes above, so a BillingResult's code shows whether the helper or
     * Play reported the failure.
     */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;

    /**
     * Setting the package on this action makes the bind intent explicit, which bindService
     * requires on newer Android releases.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle and intent keys the Play billing service uses in its replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * The application context, so binding the service does not hold on to an Activity.
     */
    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null from startSetup until dispose; a second startSetup in between throws.
     */
    private ServiceConnection connection;
    private boolean bound;
    private boolean disposed;
    /**
     * Set when the service connects and cleared when it disconnects or on dispose; requireService
     * throws while it is null.
     */
    private IInAppBillingService service;
    /**
     * Name of the operation in progress, or null; only one may run at a time.
     */
    private String asyncOperation;

    /**
     * Request code and listener of the purchase awaiting handleActivityResult; a null listener
     * means none is pending.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /** Binds to the Play billing service and checks that "inapp" billing is supported. */
    public void startSetup(final OnSetupFinishedListener listener) {
        if (connection != null) throw new IllegalStateException("Billing helper is already set up.");

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after dispose is ignored, so the listener is not called on
                // a disposed helper.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                // The support check is a blocking service call made right in this connection
                // callback, which runs on the main thread.
                listener.onSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the service reconnects, every operation fails in requireService with
                // IllegalStateException.
                service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(PLAY_STORE_PACKAGE);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // A failed bind is reported through a post rather than inline, so the listener still
            // runs after startSetup returns, as it does on success.
            mainHandler.post(() -> {
                if (!disposed) listener.onSetupFinished(billingUnavailable());
            });
        }
    }

    private BillingResult checkBillingSupported() {
        if (service == null) return billingUnavailable();
        try {
            // A code of 0 gives the success message; any other code is kept as the result code.
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            return new BillingResult(response, response == RESPONSE_OK
                    ? "Setup successful." : "In-app billing v3 is not supported.");
        } catch (RemoteException e) {
            return new BillingResult(ERROR_REMOTE, "Remote exception while setting up in-app billing.");
        }
    }

    private static BillingResult billingUnavailable() {
        return new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    /** Loads the owned "inapp" purchases; only those whose signature verifies are in the inventory. */
    public void queryInventoryAsync(final InventoryListener listener) {
        // Checked before the slot is taken, so a helper that is not set up throws without leaving
        // an operation marked as running.
        final IInAppBillingService billing = requireService();
        startAsyncOperation("queryInventory");
        // getPurchases is a blocking service call, so the paging loop runs off the calling thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            BillingResult result;
            try {
                loadPurchases(billing, inventory);
                result = new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
            } catch (PurchaseResultException e) {
                result = e.getResult();
                // On failure the listener gets null, not a partial inventory from earlier pages.
                inventory = null;
            }
            final BillingResult finalResult = result;
            final Inventory finalInventory = inventory;
            finishAsyncOperation(() -> listener.onQueryInventoryFinished(finalResult, finalInventory));
        }).start();
    }

    private void loadPurchases(IInAppBillingService billing, Inventory inventory) throws PurchaseResultException {
        String continuationToken = null;
        // Pages until the service returns no continuation token: with a token on the first reply
        // and none on the second, getPurchases is called twice and both pages are added.
        do {
            Bundle owned;
            try {
                owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            } catch (RemoteException e) {
                throw new PurchaseResultException(ERROR_REMOTE, "Remote exception while refreshing inventory.", e);
            }
            // A reply without RESPONSE_CODE counts as OK; see responseCode.
            int response = responseCode(owned);
            if (response != RESPONSE_OK) {
                throw new PurchaseResultException(response, "Error refreshing inventory.");
            }
            ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are paired by index, so lists of different lengths cannot be
            // matched and fail the whole query.
            if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                throw new PurchaseResultException(ERROR_BAD_RESPONSE, "Bad purchase list from the billing service.");
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
                if (purchase != null) {
                    inventory.addPurchase(purchase);
                } else {
                    // An unverified purchase is only left out; the rest of the page still loads.
                    Log.w(TAG, "Owned purchase refused: its signature does not verify.");
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /** Opens Play's purchase screen; the result comes through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload) {
        IInAppBillingService billing = requireService();
        startAsyncOperation("launchPurchaseFlow");
        BillingResult failure;
        try {
            // This service call runs on the caller's thread; the slot stays taken until
            // handleActivityResult or the failure path below frees it.
            Bundle buy = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = responseCode(buy);
            if (response == RESPONSE_OK) {
                PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
                // Saved so handleActivityResult can match the reply and reach the listener.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new BillingResult(response, "Unable to buy item.");
        } catch (RemoteException e) {
            failure = new BillingResult(ERROR_REMOTE, "Remote exception while starting purchase flow.");
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        }
        // On failure the slot is freed and the listener is called with no purchase before
        // returning.
        purchaseListener = null;
        endAsyncOperation();
        listener.onPurchaseFinished(failure, null);
    }

    /** Handles the purchase screen's result; true when it was the pending purchase's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or any result when no purchase is pending, are left for
        // the caller to handle.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;

        // The pending state is cleared before the listener runs, so the listener may start another
        // operation.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsyncOperation();

        Purchase purchase = null;
        BillingResult result;
        // Missing data counts as a bad response.
        int response = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras());
        // Cancellation wins over the response code. Otherwise a non-OK result or code fails:
        // RESULT_OK with code 7 gives code 7, while a non-OK result with code 0 gives
        // ERROR_BAD_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(RESPONSE_USER_CANCELED, "Purchase canceled by the user.");
        } else if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            result = new BillingResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response, "Purchase failed.");
        } else {
            // Only a reply that passes the signature check yields a Purchase.
            purchase = verifiedPurchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
            result = purchase != null
                    ? new BillingResult(RESPONSE_OK, "Purchase successful.")
                    : new BillingResult(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed.");
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes an owned (consumable) purchase so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService billing = requireService();
        startAsyncOperation("consume");
        // consumePurchase blocks, so it runs on a new thread and the result is posted back to the
        // main thread.
        new Thread(() -> {
            final BillingResult result = consume(billing, purchase);
            finishAsyncOperation(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    private BillingResult consume(IInAppBillingService billing, Purchase purchase) {
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new BillingResult(response, response == RESPONSE_OK
                    ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
        } catch (RemoteException e) {
            return new BillingResult(ERROR_REMOTE, "Remote exception while consuming " + purchase.getSku() + ".");
        }
    }

    /**
     * Frees the operation slot; the purchase paths and finishAsyncOperation call it, and it is
     * public so a caller can clear the slot too.
     */
    public void endAsyncOperation() {
        asyncOperation = null;
    }

    public void dispose() {
        // Set first, so any callback already posted or a connection still arriving sees it and
        // does nothing.
        disposed = true;
        // Unbinds only when bindService succeeded.
        if (bound) context.unbindService(connection);
        bound = false;
        connection = null;
        service = null;
        purchaseListener = null;
    }

    private IInAppBillingService requireService() {
        if (disposed || service == null) throw new IllegalStateException("Billing helper is not set up.");
        return service;
    }

    /**
     * For example, consumeAsync during a running inventory query throws "Cannot start consume
     * while queryInventory is in progress."
     */
    private void startAsyncOperation(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Cannot start " + operation + " while " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void finishAsyncOperation(final Runnable callback) {
        // Runs on the main thread; if dispose came first, neither the slot release nor the
        // callback happens.
        mainHandler.post(() -> {
            if (disposed) return;
            endAsyncOperation();
            callback.run();
        });
    }

    private static int responseCode(Bundle bundle) {
        // A missing bundle is a bad response and a bundle without the key counts as OK; a numeric
        // code is read as an int, and any other type is a bad response.
        if (bundle == null) return ERROR_BAD_RESPONSE;
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) return RESPONSE_OK;
        return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }

    /** The purchase, when its data is signed with the app's key; otherwise null. */
    private Purchase verifiedPurchase(String purchaseJson, String signature) {
        // Verification comes first, so unsigned JSON is never parsed; JSON that verifies but does
        // not parse also gives null.
        if (!verifySignature(base64PublicKey, purchaseJson, signature)) return null;
        try {
            return new Purchase(purchaseJson, signature);
        } catch (JSONException e) {
            return null;
        }
    }

    /** SHA1withRSA check of the data with a base64 X.509 RSA public key; an unusable key fails. */
    static boolean verifySignature(String base64PublicKey, String data, String signature) {
        // An empty or null key, data or signature fails at once instead of reaching the crypto
        // code.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Bad base64 throws IllegalArgumentException and an invalid key throws a
            // GeneralSecurityException; both are caught and give false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON text exactly as the service sent
            // it.
            verifier.update(data.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
