// Play Billing v3 (in-app billing) service interface, written from the public API description.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    /** Whether the given billing API version and item type ("inapp"/"subs") are supported; 0 = yes. */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** Details (JSON strings in DETAILS_LIST) for the SKUs in skusBundle's ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** RESPONSE_CODE and, when 0, a BUY_INTENT PendingIntent that starts the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** Owned items: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST,
        INAPP_CONTINUATION_TOKEN. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    /** Consumes the purchase with the given token; 0 = consumed, 8 = not owned. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
