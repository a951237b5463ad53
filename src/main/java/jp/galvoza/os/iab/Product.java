/*
 * Parses a SKU details JSON string and keeps only its productId, throwing JSONException when the
 * text isn't an object or has no productId.
 */
package jp.galvoza.os.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play's SKU details JSON describes it.
 */
public class Product {

	private String mProductIdentifier;

	public Product(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mProductIdentifier = o.getString("productId");
	}

	public String getProductIdentifier() {
		return mProductIdentifier;
	}
}
