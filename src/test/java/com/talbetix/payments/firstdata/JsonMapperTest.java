/*
 * Checks how JsonMapper writes and reads a PayeezyTransactionRequest. The payment method goes out
 * under the key method, and both it and the transaction type are lower-cased on the way out and on
 * the way back in. Fields left empty are omitted entirely. Extra input fields do not make reading
 * fail, and malformed input surfaces as Jackson's JsonParseException.
 */
package com.talbetix.payments.firstdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbetix.payments.firstdata.domain.PayeezyTransactionRequest;
import com.talbetix.payments.firstdata.json.JsonMapper;

import org.junit.Test;

public class JsonMapperTest {

    @Test
    public void requestGoesOutLowerCasedAndComesBackIgnoringUnknownFields() throws Exception {
        PayeezyTransactionRequest request = new PayeezyTransactionRequest();
        request.setPaymentMethod("CREDIT_CARD");
        request.setTransactionType("Purchase");

        String json = new JsonMapper().toJson(request);
        // The setter received CREDIT_CARD, but the JSON key is method and the value is
        // credit_card, so the mapping both renames and lower-cases.
        assertTrue(json, json.contains("\"method\":\"credit_card\""));
        assertTrue(json, json.contains("\"transaction_type\":\"purchase\""));
        // Nothing set any 3DS data, so no key containing 3DS may appear.
        assertFalse("empty 3DS left out: " + json, json.contains("3DS"));

        PayeezyTransactionRequest back = new JsonMapper().fromJson(
                "{\"method\":\"TOKEN\",\"transaction_type\":\"AUTHORIZE\",\"amount\":\"1299\"}",
                PayeezyTransactionRequest.class);
        assertEquals("token", back.getPaymentMethod());
        assertEquals("authorize", back.getTransactionType());
    }

    @Test
    public void emptyValuesAreLeftOut() throws Exception {
        PayeezyTransactionRequest request = new PayeezyTransactionRequest();
        request.setPaymentMethod("");
        // An empty string counts as absent, so the whole object serialises to {}.
        assertEquals("{}", new JsonMapper().toJson(request));
    }

    @Test(expected = com.fasterxml.jackson.core.JsonParseException.class)
    public void malformedJsonIsRethrownAsParseError() throws Exception {
        // The key is unquoted and the object unfinished, which Jackson rejects while parsing.
        new JsonMapper().fromJson("{method:", PayeezyTransactionRequest.class);
    }
}
