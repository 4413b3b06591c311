/*
 * Stand-in for the store's billing service (not rebuilt): the binder that answers
 * com.android.vending.billing.IInAppBillingService for GenInAppPurchaseManager. It lists the
 * products of store_listing.json beside this file (productId, title, description, price) and takes
 * no payment: getBuyIntent never completes a purchase and getPurchases lists nothing, unless a
 * test's own call to setOwned has marked an item owned; then buying it answers "already owned" and
 * getPurchases lists it. The tests and README's start route the app's BIND intent to it
 * (host.StandIns).
 */
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreService extends IInAppBillingService.Stub {
    private static final File LISTING = new File("stubs/standin/store_listing.json");

    // the billing API's response codes
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Map<String, JSONObject> listing = new LinkedHashMap<>();
    private final Set<String> owned = new LinkedHashSet<>();

    public StoreService() throws IOException, JSONException {
        JSONArray items = new JSONArray(new String(Files.readAllBytes(LISTING.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            listing.put(item.getString("productId"), item);
        }
    }

    /** A test's own call: the item counts as bought from now on. */
    public synchronized void setOwned(String productId) {
        owned.add(productId);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = listing.get(productId);
            if (item == null) {
                continue;
            }
            try {
                JSONObject detail = new JSONObject();
                detail.put("productId", productId);
                detail.put("type", "inapp");
                detail.put("price", item.getString("price"));
                detail.put("title", item.getString("title"));
                detail.put("description", item.getString("description"));
                details.add(detail.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** No payment is taken here: an item not owned ends as a purchase the user did not complete. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!listing.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owned.contains(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String productId : owned) {
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "standin." + productId);
                purchase.put("packageName", packageName);
                purchase.put("productId", productId);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", "");
                purchase.put("purchaseToken", "standin-token." + productId);
                items.add(productId);
                data.add(purchase.toString());
                signatures.add("");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
