/*
 * Stand-in for Google Play's in-app billing service interface (IInAppBillingService, the AIDL
 * interface that Google Play's billing service implements, version 3). It is not served as a
 * library (apps copy the .aidl file into their sources; NOTES.md "stubs/"). This is the Java shape
 * the AIDL compiler would make, for the v3 calls the app's IabHelper makes. Only local binders are
 * supported: there is no Google Play here, and the billing service the host binds is
 * UnpaidBillingService, in this process. A binder from another process gets an interface whose
 * calls fail with RemoteException (IabHelper's "remote exception" path), as no parcel transport is
 * written.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/** 0 if the billing API version is supported for the package and type ("inapp" or "subs"). */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * Details of the SKUs listed under "ITEM_ID_LIST" in skusBundle. Answers RESPONSE_CODE and
	 * DETAILS_LIST (JSON strings).
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	/** Answers RESPONSE_CODE and, when 0, BUY_INTENT: a PendingIntent for the purchase screen. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/**
	 * The owned items: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
	 * INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/** Consumes an owned purchase; 0 on success. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The service side: a Binder carrying the interface, found again with asInterface. */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface of a binder: the local object itself for a binder of this process. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Unreachable(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** A billing service in another process: not reachable, as no parcel transport is written. */
	final class Unreachable implements IInAppBillingService {

		private final IBinder remote;

		Unreachable(IBinder remote) {
			this.remote = remote;
		}

		private RemoteException unreachable() {
			return new RemoteException("No transport to a billing service in another process");
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
			throw unreachable();
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
				throws RemoteException {
			throw unreachable();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			throw unreachable();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
				throws RemoteException {
			throw unreachable();
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
				throws RemoteException {
			throw unreachable();
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}
	}
}
