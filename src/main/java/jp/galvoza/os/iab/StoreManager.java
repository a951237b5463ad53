/*
 * Wraps the in-app billing service at API version 3 for one app. activate binds to the service,
 * and the connection callback checks whether billing is supported. After that, fetchProducts,
 * restore, purchase and consume each make their remote calls on a new background thread and report
 * through a Listener callback on that thread. Operations return nothing: each one resets
 * mLastError and fills one of the shared product or payment lists, which the listener reads
 * through the getters. A purchase takes two steps: purchase launches the buy screen with a request
 * code, and the hosting activity must pass the result to handleActivityResult, which checks the
 * RSA signature against the constructor's public key before recording the payment.
 */
package jp.galvoza.os.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * An In App Purchase Manager that handles handling and restoring transaction in iab.
 *
 */
public class StoreManager {

	// Debug tag
	private static final String TAG = "PaymentManager";

	// InAppBilling result codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2; // The network connection is down
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

	// Keys for the responses from InAppBillingService
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Bundle and extra keys used in service replies. The response code may be absent;
	 * getResponseCodeFromObject treats a missing code as OK.
	 */
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// Billing response codes
	public static final int IAB_ERROR_BASE = -1000;
	public static final int IAB_REMOTE_EXCEPTION = -1001;
	public static final int IAB_BAD_RESPONSE = -1002;
	public static final int IAB_VERIFICATION_FAILED = -1003;
	public static final int IAB_SEND_INTENT_FAILED = -1004;
	public static final int IAB_USER_CANCELLED = -1005;
	public static final int IAB_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IAB_MISSING_TOKEN = -1007;
	public static final int IAB_UNKNOWN_ERROR = -1008;
	public static final int IAB_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IAB_INVALID_CONSUMPTION = -1010;
	public static final int IAB_SERVICE_NOT_CONNECTED = -2001;

	// Item types
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Every service call passes this version and the app's package name. Only the inapp item type
	 * is ever queried.
	 */
	private static final int API_VERSION = 3;

	/**
	 * verify checks SHA1withRSA signatures over the raw purchase JSON, using an X.509-encoded RSA
	 * public key built with this key factory.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Key under which fetchProducts puts the requested product ids in the getSkuDetails query
	 * bundle.
	 */
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Callbacks for the asynchronous operations. The two connection callbacks arrive on the main
	 * thread. The others are invoked on the worker thread that ran the operation, so any UI work
	 * must be posted to the main thread.
	 */
	public interface Listener {
		public void onServiceConnected(boolean canMakePayments);
		public void onServiceDisconnected();
		public void onStoreFetchProductsRequest();
		public void onStoreRestore();
		public void onStorePurchase();
		public void onStoreConsume(String productId);
	}

	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect. restore is the only
	 * operation that checks it before use.
	 */
	private IInAppBillingService mService;
	private Listener mListener;
	private Context mContext;
	private ServiceConnection mServiceConn;
	/**
	 * Base64 text of the X.509 public key. verifyPurchase rejects an empty key, so without a key
	 * every purchase fails verification rather than throwing.
	 */
	private String mSignatureBase64 = null;

	/**
	 * Set only by the connection callback, from the isBillingSupported reply, and cleared on
	 * disconnect. If that call throws, the flag is left unchanged.
	 */
	private boolean mCanMakePayments = false;

	/**
	 * Filled by fetchProducts, handleActivityResult and restore respectively. fetchProducts and
	 * restore clear their list first. consume replaces both payment lists with filtered copies, so
	 * a caller holding an earlier reference keeps seeing the removed entries.
	 */
	private ArrayList<Product> mAvailableProducts = new ArrayList<Product>();
	private ArrayList<Payment> mProductsPurchased = new ArrayList<Payment>();
	private ArrayList<Payment> mProductsRestored = new ArrayList<Payment>();
	
	/**
	 * Outcome of the most recent operation: 0 for success, a positive service response code, or a
	 * negative IAB_ code. Listeners read it in their callback.
	 */
	private int mLastError;
	/**
	 * Request code of the last launched buy screen. handleActivityResult ignores results carrying
	 * any other code. It is 0 until purchase sets it.
	 */
	private int mRequestCode;
	// This is just one that was purchased or restored
	private String mPurchasedID;

	/**
	 * Only prepares the connection callbacks and stores the key. Nothing is bound until activate
	 * is called.
	 */
	public StoreManager(Context context, String base64EncodedPublicKey) {
		mContext = context;

		// The platform calls these on the main thread. onServiceDisconnected runs when the bound
		// service goes away, not when this class unbinds.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, "onServiceDisconnected");
				mService = null;
				mCanMakePayments = false;

				if (mListener != null) {
					mListener.onServiceDisconnected();
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, "onServiceConnected");
				mService = IInAppBillingService.Stub.asInterface(service);

				int response;
				try {
					// Support is tested for the inapp type only. Whether this call succeeds or
					// throws, the listener is still notified with the current flag.
					response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);

					mCanMakePayments = (response == BILLING_RESPONSE_RESULT_OK);

					Log.i(TAG, "supported = " + mCanMakePayments + "(responseCode = " + response + ")");
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if(mListener != null) {
					mListener.onServiceConnected(mCanMakePayments);
				}
			}
		};

		// Public key used to verify purchase signatures
		mSignatureBase64 = base64EncodedPublicKey;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean canMakePayments() {
		return mCanMakePayments;
	}

	public void activate() {
		Log.i(TAG, "bindService");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package turns this into an explicit service intent, which newer Android
		// versions require for bindService, and limits the bind to the store's billing service.
		intent.setPackage("com.android.vending");
		// Binding is asynchronous, so mService is usable only after onServiceConnected has run.
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void deactivate() {
		Log.i(TAG, "unbindService");
		if (mServiceConn != null) {
			// Unbinding does not trigger onServiceDisconnected, so mService and mCanMakePayments
			// keep their last values.
			mContext.unbindService(mServiceConn);
		}
	}
	
	/**
	 * Returns the live list, not a copy. fetchProducts clears and refills it on a worker thread.
	 */
	public ArrayList<Product> getAvailableProducts() {
		return mAvailableProducts;
	}
	
	public ArrayList<Payment> getProductsPurchased() {
        return mProductsPurchased;
    }

	public ArrayList<Payment> getProductsRestored() {
        return mProductsRestored;
    }
	
	public int getLastError() {
		return mLastError;
	}
	
	public String getPurchasedID() {
	    return mPurchasedID;
	}

	/**
	 * Copies the ids, then resets mLastError and clears the product list on the calling thread.
	 * getSkuDetails runs in the background, and onStoreFetchProductsRequest is always called at
	 * the end, on success or failure.
	 */
	public void fetchProducts(final String[] productIds) {
		final ArrayList<String> skus = new ArrayList<String>(Arrays.asList(productIds));

		mLastError = BILLING_RESPONSE_RESULT_OK;
		mAvailableProducts.clear();

		Runnable r = new Runnable() {
			@Override
			public void run() {
			  	try {
					// Delays each request by 250 ms before calling the service. An interrupt only
					// cuts the wait short.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
					Bundle skuDetails = mService.getSkuDetails(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
					// A reply without the details list is an error. A non-OK code is kept as is,
					// while an OK or missing code becomes IAB_BAD_RESPONSE. Example: a reply
					// holding only RESPONSE_CODE 3 sets mLastError to 3.
					if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
						int responseCode = getResponseCodeFromBundle(skuDetails);
						if (responseCode != BILLING_RESPONSE_RESULT_OK) {
							Log.e(TAG, "getSkuDetails() failed: code = " + responseCode);
							mLastError = responseCode;
						}
						else {
							Log.e(TAG, "getSkuDetails() returned a bundle with " +
									"neither an error nor a detail list.");
							mLastError = IAB_BAD_RESPONSE;
						}
					} else {
						ArrayList<String> responseList = skuDetails.getStringArrayList(
								RESPONSE_GET_SKU_DETAILS_LIST);

						if (responseList != null) {
							// Each entry is one product's JSON. A JSONException from Product stops
							// the loop: products parsed so far stay in the list, and mLastError
							// becomes IAB_UNKNOWN_ERROR.
							for (String thisResponse : responseList) {
								Product product = new Product(thisResponse);
								Log.i(TAG, "Got sku details: " + product);
								mAvailableProducts.add(product);
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					mLastError = IAB_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					e.printStackTrace();
					mLastError = IAB_UNKNOWN_ERROR;
				}

				mListener.onStoreFetchProductsRequest();
			}
		};

		new Thread(r).start();
	}

	/**
	 * Pages through getPurchases, adds every purchase whose signature verifies to
	 * mProductsRestored, and always ends with onStoreRestore on the worker thread.
	 */
	public void restore() {
		mLastError = BILLING_RESPONSE_RESULT_OK;
		mProductsRestored.clear();

		Runnable r = new Runnable() {
			@Override
			public void run() {
			  	try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

                // Checked after the delay, so a connection that finishes during the wait still
                // counts.
                if (mService == null) {
                    mLastError = IAB_SERVICE_NOT_CONNECTED;
                    if (mListener != null) {
    					mListener.onStoreRestore();
    				}
                    return;
                }

                String continueToken = null;
                // Set when at least one purchase failed signature verification
                boolean vectorOk = false;

                // The first call passes a null token. The loop continues while the reply carries a
                // non-empty continuation token. Any error breaks out and keeps the purchases
                // already added from earlier pages.
                do {
                    try {
                    	Log.i(TAG, "Calling getPurchases with continuation token: " + continueToken);
                    	Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    			ITEM_TYPE_INAPP, continueToken);

                    	int response = getResponseCodeFromBundle(ownedItems);
                    	Log.i(TAG, "Owned items response: " + String.valueOf(response));
                    	if (response != BILLING_RESPONSE_RESULT_OK) {
                    		Log.e(TAG, "getPurchases() failed: " + response);
                    		mLastError = response;
                    		break;
                    	}
                    	if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
                    			!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
                    			!ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    		Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                    		mLastError = IAB_BAD_RESPONSE;
                    		break;
                    	}

                    	ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
                    			RESPONSE_INAPP_ITEM_LIST);
                    	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
                    			RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    	ArrayList<String> signatureList = ownedItems.getStringArrayList(
                    			RESPONSE_INAPP_SIGNATURE_LIST);

                    	if (ownedSkus == null || purchaseDataList == null || signatureList == null) {
                    		mLastError = IAB_UNKNOWN_ERROR;
                    		break;
                    	}

                    	// The three lists are parallel: index i of each describes the same
                    	// purchase. The size of the data list drives the loop.
                    	for (int i = 0; i < purchaseDataList.size(); i++) {
                    		String purchaseData = purchaseDataList.get(i);
                    		String signature = signatureList.get(i);
                    		String sku = ownedSkus.get(i);

                    		// Only verified purchases are recorded. A failed one is logged and
                    		// skipped, and the remaining items and pages are still read.
                    		if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    			Log.i(TAG, "Sku is owned: " + sku);
                    			Payment purchase = new Payment(purchaseData, signature);

                    			if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                    				Log.w(TAG, "BUG: empty/null token!");
                    				Log.i(TAG, "Purchase data: " + purchaseData);
                    			}

                    			// After the loop, this holds the product id of the last verified
                    			// purchase on the last page read.
                    			mPurchasedID = purchase.getProductIdentifier();

                    			// Record ownership and token
                    			mProductsRestored.add(purchase);
                    		} else {
                    			Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item.");
                    			Log.i(TAG, "   Purchase data: " + purchaseData);
                    			Log.i(TAG, "   Signature: " + signature);
                    			vectorOk = true;
                    		}
                    	}

                    	continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
                    	Log.i(TAG, "Continuation token: " + continueToken);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        mLastError = IAB_REMOTE_EXCEPTION;
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLastError = IAB_UNKNOWN_ERROR;
                        break;
                    }
                } while (!TextUtils.isEmpty(continueToken));

                // A verification failure replaces any earlier error code. The purchases that did
                // verify stay in the list.
                if (vectorOk) {
                    mLastError = IAB_VERIFICATION_FAILED;
                }

                mListener.onStoreRestore();
            }
        };

        new Thread(r).start();
    }

	/**
	 * Requests a buy intent in the background and launches it from the given activity. The outcome
	 * arrives later through handleActivityResult.
	 */
	public void purchase(final Activity activity, final Product product, final int requestCode,
			final String developerPayload) {
		mLastError = BILLING_RESPONSE_RESULT_OK;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "Constructing buy intent for " + product.getProductIdentifier());
					Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION,
							mContext.getPackageName(), product.getProductIdentifier(), ITEM_TYPE_INAPP,
							developerPayload);

					int response = getResponseCodeFromBundle(buyIntentBundle);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						// An already owned item is reported as a successful purchase of that
						// product. mPurchasedID is set, but no Payment is added to
						// mProductsPurchased.
						if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
							mPurchasedID = product.getProductIdentifier();
							mLastError = BILLING_RESPONSE_RESULT_OK;
							mListener.onStorePurchase();
							return;
						}

						Log.e(TAG, "Unable to buy item, Error response: " + response);
						mLastError = response;
						return;
					}

					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					if (pendingIntent == null) {
						mLastError = IAB_UNKNOWN_ERROR;
						return;
					}

					Log.i(TAG, "Launching buy intent for " + product.getProductIdentifier() +
							". Request code: " + requestCode);
					// Stored before launching so that handleActivityResult can match the result to
					// this flow. A later purchase overwrites it.
					mRequestCode = requestCode;

					// The empty fill-in Intent and zero flags leave the sender's intent unchanged.
					// The result comes back to the activity's onActivityResult with requestCode.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							requestCode, new Intent(),
							0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "SendIntentException while launching purchase flow for sku " +
							product.getProductIdentifier());
					e.printStackTrace();
					mLastError = IAB_SEND_INTENT_FAILED;
				} catch (RemoteException e) {
					Log.e(TAG, "RemoteException while launching purchase flow for sku " +
							product.getProductIdentifier());
					e.printStackTrace();
					mLastError = IAB_REMOTE_EXCEPTION;
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Drops every payment with this product id from both local lists on the calling thread, then
	 * asks the service to consume the token in the background. The lists are not refilled if that
	 * call fails.
	 */
	public void consume(final Payment payment) {
		final String productIdentifier = payment.getProductIdentifier();

		// Remove consumed product
		if (!mProductsPurchased.isEmpty()) {
			ArrayList<Payment> tempArray = new ArrayList<Payment>();

			for (Payment purchased : mProductsPurchased) {
				if (!purchased.getProductIdentifier().equals(productIdentifier)) {
					tempArray.add(purchased);
				}
			}

			mProductsPurchased = tempArray;
		}
		if (!mProductsRestored.isEmpty()) {
			ArrayList<Payment> tempArray = new ArrayList<Payment>();

			for (Payment restored : mProductsRestored) {
				if (!restored.getProductIdentifier().equals(productIdentifier)) {
					tempArray.add(restored);
				}
			}

			mProductsRestored = tempArray;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					final String token = payment.getPurchaseToken();
					final String productId = payment.getProductIdentifier();

					// Without a token nothing is sent, yet onStoreConsume is still called with the
					// product id. The service's response is only logged; consume never writes
					// mLastError.
					if (token == null || token.equals("")) {
						Log.e(TAG, "Can't consume " + productId + ". No token.");
					} else {
						Log.i(TAG, "Consuming sku: " + productId + ", token: " + token);
						int response = mService.consumePurchase(API_VERSION,
								mContext.getPackageName(), token);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							Log.i(TAG, "Successfully consumed sku: " + productId);
						} else {
							Log.e(TAG, "Error consuming consuming sku " + productId + ". " + response);
						}
					}

					mListener.onStoreConsume(productId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		new Thread(r).start();
	}

	/**
	  * Result handling.
	  */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Not handled
		if (requestCode != mRequestCode) {
			// false means the result belongs to another request. Every other path returns true
			// after calling onStorePurchase exactly once.
			return false;
		}
		
		if (data == null) {
			Log.e(TAG, "Null data in IAB activity result.");
			mLastError = IAB_BAD_RESPONSE;

			mListener.onStorePurchase();
			return true;
		}

		// The service's code travels in the result extras, and a missing code counts as OK.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Success needs both codes to be OK. RESULT_OK with a non-zero response code is reported
		// as that response code. RESULT_CANCELED becomes IAB_USER_CANCELLED whatever the response
		// code is.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Log.i(TAG, "Successful resultcode from purchase activity.");
			Log.i(TAG, "Purchase data: " + purchaseData);
			Log.i(TAG, "Data signature: " + dataSignature);
			Log.i(TAG, "Extras: " + data.getExtras());

			if (purchaseData == null || dataSignature == null) {
				Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
				Log.i(TAG, "Extras: " + data.getExtras().toString());
				Log.e(TAG, "IAB returned null purchaseData or dataSignature");
				mLastError = IAB_UNKNOWN_ERROR;

				mListener.onStorePurchase();
				return true;
			}

			Payment payment;
			try {
				// Parsed before verification so a failure can log the product id. The payment is
				// added to mProductsPurchased only after the signature verifies.
				payment = new Payment(purchaseData, dataSignature);

				if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					Log.e(TAG, "Purchase signature verification FAILED for sku " + payment.getProductIdentifier());
					Log.e(TAG, "Signature verification failed for sku " + payment.getProductIdentifier());
					mLastError = IAB_VERIFICATION_FAILED;

					mListener.onStorePurchase();
					return true;
				}
				
				Log.i(TAG, "Purchase signature successfully verified.");
                mProductsPurchased.add(payment);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data.");
				e.printStackTrace();
				Log.e(TAG, "Failed to parse purchase data.");
				mLastError = IAB_BAD_RESPONSE;

				mListener.onStorePurchase();
				return true;
			}
			
			mPurchasedID = payment.getProductIdentifier();

			mListener.onStorePurchase();
		} else if (resultCode == Activity.RESULT_OK) {
			// Result code was OK but resposne code was not OK.
			Log.i(TAG, "Result code was OK but in-app billing response was not OK: " + responseCode);
			Log.i(TAG, "Problem purchashing item.");
			mLastError = responseCode;

			mListener.onStorePurchase();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.i(TAG, "Purchase canceled - Response: " + responseCode);
			Log.i(TAG, "User canceled.");
			mLastError = IAB_USER_CANCELLED;

			mListener.onStorePurchase();
		} else {
			Log.e(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + responseCode);
			Log.e(TAG, "Unknown purchase response.");
			mLastError = IAB_UNKNOWN_PURCHASE_RESPONSE;

			mListener.onStorePurchase();
		}

		return true;
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	private int getResponseCodeFromBundle(Bundle bundle) {
		Object responseObj = bundle.get(RESPONSE_CODE);
		return getResponseCodeFromObject(responseObj);
	}

	private int getResponseCodeFromIntent(Intent intent) {
		Object responseObj = intent.getExtras().get(RESPONSE_CODE);
		return getResponseCodeFromObject(responseObj);
	}

	/**
	 * Maps a missing code to OK, narrows a Long to int, and throws for any other type. That
	 * exception is unchecked, so it escapes the callers' RemoteException and JSONException
	 * handlers.
	 */
	private int getResponseCodeFromObject(Object responseObj) {
		if (responseObj == null) {
			Log.i(TAG, "Bundle/Intent with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseObj instanceof Integer) {
			return ((Integer) responseObj).intValue();
		} else if (responseObj instanceof Long) {
			return (int) ((Long) responseObj).longValue();
		} else {
			Log.i(TAG, "Unexpected type for bundle/intent response code.");
			Log.i(TAG, responseObj.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle/intent response code: " + responseObj.getClass().getName());
		}
	}

	/**
	 * Returns false for empty data, key or signature instead of throwing. A malformed key still
	 * makes generatePublicKey throw IllegalArgumentException to the caller.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) ||
				TextUtils.isEmpty(base64PublicKey) ||
				TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		// The key is decoded again for every purchase checked.
		PublicKey key = generatePublicKey(base64PublicKey);
		return verify(key, signedData, signature);
	}

	/**
	 * Decodes the Base64 text into X.509 SubjectPublicKeyInfo bytes and builds an RSA key from
	 * them. A missing RSA provider is rethrown as a RuntimeException, and bad key bytes or Base64
	 * as IllegalArgumentException.
	 */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Hashes the data's bytes, in the platform default charset, with SHA-1 and checks them against
	 * the decoded signature. Every failure, including bad Base64 in the signature, is logged and
	 * returned as false instead of thrown.
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		try {
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());

			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}

			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Base64 decoding failed.");
		}

		return false;
	}
}
