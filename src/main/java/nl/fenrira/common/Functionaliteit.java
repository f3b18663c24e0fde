/*
 * Screen that lists the app's features in an available and an unavailable section and hooks up
 * in-app billing. onCreate adds one Func_entry row per root subitem, except the last two, and
 * places each row by its Visible flag. It then registers a purchase observer and checks billing
 * support, showing a dialog when the check fails. A purchase or refund reported to the observer
 * rewrites the license token in the gebruiker table and flips Data's paid flag and
 * CreateScreen.betalingStateChanged. onDestroy unregisters the observer and unbinds the billing
 * service, pairing with the setup in onCreate.
 */
package nl.fenrira.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import nl.fenrira.database.database;
import nl.fenrira.purchase.BillingService;
import nl.fenrira.purchase.Consts;
import nl.fenrira.purchase.PurchaseObserver;
import nl.fenrira.purchase.ResponseHandler;

public class Functionaliteit extends BaseActivity
{
	private Context context;
	private LinearLayout linLayout = null; 
	
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	private Handler mHandler;

    private FunctionaliteitPurchaseObserver functionaliteitPurchaseObserver;
    private BillingService mBillingService;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		layoutID = R.layout.functionaliteit;
		
    	super.onCreate(savedInstanceState);
    	
		context = this;  

		//Maak web-links in de infotekst aanklikbaar
		TextView info = (TextView) findViewById(R.id.func_info);
		Linkify.addLinks(info, Linkify.WEB_URLS);
		
		boolean beschikbaar 	= false;
		boolean nietbeschikbaar = false;
		
		// The bound stops two short of the end, so with 5 subitems only indexes 0 to 2 get a row;
		// with fewer than 3 subitems the loop does nothing.
		for (int i = 0; i < Global.root.Subitems.size()-2; i++)
		{
			// Both halves of the condition test only Visible, so every visible item, first or not,
			// lands in the available section.
			if((i == 0 && Global.root.Subitems.get(i).Visible) || (i != 0 && Global.root.Subitems.get(i).Visible)) 
			{
				//Item is beschikbaar
				CreateEntry(Global.root.Subitems.get(i).Name, true);
				beschikbaar = true;
			}
			else 
			{
				//Item is niet beschikbaar
				CreateEntry(Global.root.Subitems.get(i).Name, false);
				nietbeschikbaar = true;
			}
		}
		// CreateEntry already reveals a section when it adds a row, so these checks matter mainly
		// for hiding a section that received none.
		if(!beschikbaar)
		{
			findViewById(R.id.llbeschikbaar).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.llbeschikbaar).setVisibility(View.VISIBLE);
		}
		if(!nietbeschikbaar)
		{
			findViewById(R.id.llnietbeschikbaar).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.llnietbeschikbaar).setVisibility(View.VISIBLE);
		}
		
        mHandler = new Handler();
        functionaliteitPurchaseObserver = new FunctionaliteitPurchaseObserver(mHandler);
		mBillingService = new BillingService();
    	mBillingService.setContext(this);

    	 // Check if billing is supported.
    	ResponseHandler.register(functionaliteitPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) 
        {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
	}
	
	/**
	 * Picks the section container for the flag, makes it visible and appends a new row with the
	 * matching image and caption; linLayout only holds the last container used.
	 */
	private void CreateEntry(String caption, boolean beschikbaar)
	{
		
		if(beschikbaar)
		{
			linLayout = (LinearLayout) findViewById(R.id.llbeschikbaar);
		}
		else
		{
			linLayout = (LinearLayout) findViewById(R.id.llnietbeschikbaar);
		}
		// Make it visible
		linLayout.setVisibility(View.VISIBLE);
		
		Func_entry fe = new Func_entry(this);
		fe.SetImage(beschikbaar);
		fe.SetText(caption);
		linLayout.addView(fe);
	}
	
	@Override
    public void onStart()
	{
		super.onStart();
		
		// Any counter above -2 other than 0 closes this screen, and a positive counter is first
		// decremented, e.g. 2 becomes 1; -1 closes without changing it, and the rest of onStart
		// still runs after finish.
		if (Global.GoBackCounter > -2 && Global.GoBackCounter != 0)
		{
			if (Global.GoBackCounter > 0)Global.GoBackCounter--;
			finish();
		}
		
		// Title icons come from the menu item: an empty entry hides the icon at the same index,
		// and a name starting with "@" is resolved through Global.resolveString before the image
		// lookup, so icons needs at least as many slots as TitleIcon has entries.
		if (this.menuitem != null)
		{
			toptitle.setVisibility(android.view.View.GONE);
			
			String[] TitleIcon = menuitem.getActiveTitleIcon();
			
			int counter = -1;
			for(String icon : TitleIcon)
			{
				counter++;
				if(Global.IsNullOrEmpty(icon))
				{
					icons[counter].setVisibility(android.view.View.GONE);
				}
				else
				{
					icons[counter].setVisibility(android.view.View.VISIBLE);
					icons[counter].setImageResource(Global.getImageId(Global.resolveString(icon,null,icon.startsWith("@")),this));
				}
			}
			
			title.setText("Extra");

			logoBadge = (ImageView) findViewById(R.id.logoBadge);
			// The badge shows the "disconnected" image while MediusCall.IsOffline is set and
			// "empty" otherwise.
			logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected":"empty",this));
		}
	}

	@Override
	protected void onDestroy()
	{
		 super.onDestroy();
		 ResponseHandler.unregister(functionaliteitPurchaseObserver);
		 mBillingService.unbind();
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
        // Unknown ids fall through and yield a null dialog.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog("Kan niet verbinden",
                        "Deze app is niet in staat om verbinding te maken met Google Play. Het zou kunnen dat jouw versie van Google Play zou moeten worden geupdatet.");
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog("Aankopen zijn niet mogelijk",
                        "In app aankopen zijn op dit moment (tijdelijk) niet mogelijk met Google Play. Je kunt deze app blijven gebruiken, maar je kunt geen aankopen doen.");
                break;
            default:
                break;
        }
        return dialog;
    }

    private Dialog createDialog(String title, String textBody)
    {
		// The placeholders become the lowercased default locale, e.g. language "nl" and country
		// "NL" give hl=nl and dl=nl.
		String helpUrl = replaceLanguageAndRegion("http://market.android.com/support/bin/answer.py?answer=1050566&amp;hl=%lang%&amp;dl=%region%");
        final Uri helpUri = Uri.parse(helpUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it closes only through OK or "Meer info", which opens
        // the help address in a viewing activity.
        builder.setTitle(title)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(textBody)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton("Meer info", new DialogInterface.OnClickListener()
				{
					@Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }
    
    private String replaceLanguageAndRegion(String str)
    {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%"))
        {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private class FunctionaliteitPurchaseObserver extends PurchaseObserver
	{
        public FunctionaliteitPurchaseObserver(Handler handler)
		{
			super(Functionaliteit.this, handler);
		}

        @Override
        public void onBillingSupported(boolean supported)
		{
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,int quantity, long purchaseTime, String developerPayload)
		{
            // Only PURCHASED and REFUNDED change the paid state; CANCELED and any other state
            // leave it as it is.
            if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
                makeAppPaid();
            }
            else if (purchaseState == Consts.PurchaseState.CANCELED)
            {
            }
            else if (purchaseState == Consts.PurchaseState.REFUNDED)
            {
                undoAppPaid();
            }
        }

        @Override
        public void onRequestPurchaseResponse( BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                // purchase was successfully sent to server
            }
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
            }
            else 
			{
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,Consts.ResponseCode responseCode)
		{
           // Only a failed restore is reported, with the cannot-connect dialog.
           if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
            }
            else
            {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
        }

		private void makeAppPaid()
		{
			// The UPDATE has no WHERE clause, so every gebruiker row gets the token derived from
			// the app name, after which the paid flag is set and CreateScreen.betalingStateChanged
			// is raised.
			database.OpenQuery("UPDATE gebruiker SET licentietoken = '" + Global.getBetalingToken(Data.GetAppName()) + "'");
			Data.SetBetaald(true);
			CreateScreen.betalingStateChanged=true;
		}
		
		private void undoAppPaid()
		{
			// Writes the quoted text 'null' into licentietoken for every row, not an SQL NULL,
			// then clears the paid flag and raises the same change flag.
			database.OpenQuery("UPDATE gebruiker SET licentietoken = 'null'");
			Data.SetBetaald(false);
			CreateScreen.betalingStateChanged=true;
		}
    }
}
