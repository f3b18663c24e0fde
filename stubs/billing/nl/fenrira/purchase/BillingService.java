// Stand-in: Google Play in-app billing (the Market billing service and its AIDL) cannot be had
// here. This class only has the members Functionaliteit uses and always answers "billing not
// supported": no purchase or restore ever happens.
package nl.fenrira.purchase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service
{
	/** Type of a purchase request (only named in PurchaseObserver callbacks). */
	public static class RequestPurchase
	{
	}

	/** Type of a restore-transactions request (only named in PurchaseObserver callbacks). */
	public static class RestoreTransactions
	{
	}

	public void setContext(Context context)
	{
		attachBaseContext(context);
	}

	/**
	 * False: there is no billing service to talk to, so the caller shows "Kan niet verbinden".
	 */
	public boolean checkBillingSupported()
	{
		return false;
	}

	/** Nothing was bound. */
	public void unbind()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
