/*
 * Reads the SKU from the productId field of the purchase JSON; malformed JSON throws, while a
 * missing field falls back to optString's default instead of throwing.
 */
package com.ralrarex.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    final String sku;

    public Purchase(String purchaseData) throws JSONException {
        sku = new JSONObject(purchaseData).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
