// Stand-in: Google Play in-app billing cannot be had here. No billing response ever arrives, so
// there is nothing to hand a registered observer.
package nl.fenrira.purchase;

public class ResponseHandler
{
	public static void register(PurchaseObserver observer)
	{
	}

	public static void unregister(PurchaseObserver observer)
	{
	}
}
