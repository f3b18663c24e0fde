// Stand-in: Google Play in-app billing cannot be had here. Only the constants Functionaliteit
// uses.
package nl.fenrira.purchase;

public class Consts
{
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED
	}
}
