// Stand-in: Google Play in-app billing cannot be had here. Keeps the registered observer; no
// billing response ever arrives for it.
package nl.fenrira.purchase;

public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		sPurchaseObserver = null;
	}
}
