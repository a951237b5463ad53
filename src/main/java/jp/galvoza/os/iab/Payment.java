/*
 * Parses a purchase data JSON string into its product identifier and purchase token. The
 * constructor throws JSONException for text that isn't a JSON object or has no productId, while a
 * missing purchaseToken gives an empty string.
 */
package jp.galvoza.os.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play's purchase data JSON describes it. StoreManager checks the signature.
 */
public class Payment {

	private String mProductIdentifier;
	private String mPurchaseToken;

	public Payment(String purchaseData, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mProductIdentifier = o.getString("productId");
		mPurchaseToken = o.optString("purchaseToken");
	}

	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}
