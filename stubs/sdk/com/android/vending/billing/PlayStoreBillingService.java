// Stand-in for the Play Store's billing service (Google Play in-app billing v3, not had here): nothing is
// owned and nothing can be paid (its purchase screen cancels); only a test's own ownForTest call adds an item.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    // sku -> {title, price, price in micros}
    private static final Map<String, String[]> PRICES = new LinkedHashMap<>();
    static {
        // Titles, prices and the USD currency are fixed here, and any SKU outside these three is
        // skipped, whereas the real service returns the products configured for the app.
        PRICES.put("android.talbetix.removeads", new String[] {"Remove ads", "$1.99", "1990000"});
        PRICES.put("android.talbetix.unlimitedscans", new String[] {"Unlimited scans", "$4.99", "4990000"});
        PRICES.put("android.talbetix.5scans", new String[] {"5 scans", "$0.99", "990000"});
    }

    // sku -> {purchase JSON, signature, purchase token}; only ownForTest adds to it
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();

    private final Context context;

    public PlayStoreBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** For tests only: the store reports the SKU as owned with this purchase data and signature. */
    public static void ownForTest(String sku, String purchaseJson, String signature) {
        String token;
        try {
            token = new JSONObject(purchaseJson).optString("purchaseToken");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (OWNED) {
            OWNED.put(sku, new String[] {purchaseJson, signature, token});
        }
    }

    public static void reset() {
        synchronized (OWNED) {
            OWNED.clear();
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp counts as supported here, whereas the real service also accepts subs where
        // subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                String[] price = PRICES.get(sku);
                if (price == null) continue;
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("title", price[0]).put("description", price[0]).put("price", price[1])
                            .put("price_amount_micros", Long.parseLong(price[2])).put("price_currency_code", "USD")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        synchronized (OWNED) {
            if (OWNED.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        }
        // developerPayload is dropped here, while the real service carries it into the purchase
        // data.
        Intent screen = new Intent(context, PlayStorePurchaseActivity.class).putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Type and continuationToken are ignored, so every owned item comes back in one page whatever
     * type is asked, unlike the real service, which lists only purchases of the requested type.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (OWNED) {
            for (Map.Entry<String, String[]> owned : OWNED.entrySet()) {
                skus.add(owned.getKey());
                data.add(owned.getValue()[0]);
                signatures.add(owned.getValue()[1]);
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (OWNED) {
            for (Iterator<String[]> owned = OWNED.values().iterator(); owned.hasNext(); ) {
                if (owned.next()[2].equals(purchaseToken)) {
                    owned.remove();
                    return OK;
                }
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
