/*
 * Parses Play purchase data JSON into its order id, SKU, developer payload and purchase token, and
 * keeps the unparsed JSON with the signature given alongside it; Inventory files each purchase
 * under the SKU read here.
 */
package com.talbetix.payments.inapppurchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase whose Play signature has been verified. */
public class Purchase {

    private final String orderId;
    private final String sku;
    private final String payload;
    private final String token;
    private final String receipt;
    private final String signature;

    Purchase(String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        // optString gives an empty string for a missing key, so absent fields come out empty
        // rather than null; only JSON that fails to parse throws.
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.payload = json.optString("developerPayload");
        this.token = json.optString("purchaseToken");
        this.receipt = purchaseJson;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPayload() {
        return payload;
    }

    /** The purchase data JSON as signed by Google Play. */
    public String getReceipt() {
        return receipt;
    }

    String getToken() {
        return token;
    }

    String getSignature() {
        return signature;
    }
}
