/*
 * Stand-in for the store's billing service interface (not rebuilt): the in-app billing version 3
 * AIDL interface com.android.vending.billing.IInAppBillingService, with only the calls that
 * GenInAppPurchaseManager makes. The binder that answers it is standin.StoreService; the tests and
 * README's start route the app's BIND intent to it. Only a binder in this process is served (no
 * parcel proxy).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the billing API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and "DETAILS_LIST" (one
     * JSON string per product: productId, type, price, title, description).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "RESPONSE_CODE" and, when it is 0, the "BUY_INTENT" PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" (one
     * JSON string per purchase), "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
