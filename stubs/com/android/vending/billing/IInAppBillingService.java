// Stand-in for Google Play's in-app billing service interface (IInAppBillingService.aidl,
// com.android.vending.billing) for runs here: nothing on this machine serves billing, so every
// purchase answers unpaid unless a test sets another response code.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service as the app sees it after binding.
 */
public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/**
	 * Sets the RESPONSE_CODE that getBuyIntent answers from now on (1, user cancelled, until a
	 * test changes it; e.g. 7, item already owned).
	 */
	public static void setResponseCode(int code) {
		LocalService.responseCode = code;
	}

	public static abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * Whatever the binder, the answer is the stand-in's own service.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			return LocalService.INSTANCE;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/**
	 * The stand-in's service: it answers every buy request with the set response code and no
	 * buy intent.
	 */
	final class LocalService extends Stub {
		static final LocalService INSTANCE = new LocalService();
		static volatile int responseCode = 1;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", responseCode);
			return bundle;
		}
	}
}
