/*
 * Shows one message handed over as a serialized map. Subject, sender, date and HTML content come
 * from that row, and recipients come from the local eloberichtontvangers table. When online,
 * fresher content and recipients arrive later through setData. zetGelezen, nieuwBericht and the
 * delete dialog each queue a server task or pass shared values to NieuwBericht. The read flag in
 * row drives the status icon, the menu title and the read toggle.
 */
package nl.fenrira.meta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nl.fenrira.common.BaseActivity;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DataTasks;
import nl.fenrira.common.Global;
import nl.fenrira.common.MaestroRechten;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.MediusQueue;
import nl.fenrira.database.database;

/**
 * Een bericht uit BerichtenList (de rij komt als "datarow"). Openen markeert het als gelezen.
 * Resultaat 10 (gelezen-status, shared "readValue") of 20 (verwijderd) gaat terug naar
 * BerichtenList.
 */
public class BerichtDetail extends BaseActivity {

	/**
	 * These are result codes for the calling list; a later delete replaces an earlier 10 with 20.
	 */
	private static final int GELEZEN_STATUS = 10;
	private static final int VERWIJDEREN = 20;
	private static final int DOORSTUREN = 1, MARKEREN = 2, VERWIJDER = 3;

	/**
	 * Starts empty, so a missing "datarow" extra leaves every field to be read from an empty row.
	 */
	private DataRow row = new DataRow();
	private int idelobericht;
	private int idontvanger;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		layoutID = R.layout.bericht;
		super.onCreate(savedInstanceState);

		HashMap<String, Object> temp = (HashMap<String, Object>) getIntent().getSerializableExtra("datarow");
		if (temp != null)
			row.putAll(temp);
		idelobericht = Global.DBInt(row.get("idelobericht"));
		idontvanger = Global.DBInt(row.get("ideloberichtontvanger"));

		((TextView) findViewById(R.id.berichtonderwerp)).setText(Global.DBString(row.get("onderwerp")));
		((TextView) findViewById(R.id.berichtafzender)).setText(Global.DBString(row.get("afzenderomschr")));
		if (row.get("dverzonden") instanceof Date)
			((TextView) findViewById(R.id.berichtverzonden)).setText(Global.FormatDate((Date) row.get("dverzonden"), "dd-MM-yyyy HH:mm"));

		// All recipient rows are read, and toonOntvangers keeps only those whose idelobericht
		// matches this message.
		toonOntvangers(database.OpenQuery("SELECT idelobericht, omschr, bcc FROM eloberichtontvangers"));
		toonInhoud(Global.DBString(row.get("inhoud")));
		if (!MediusCall.IsOffline)
			MediusQueue.add(this, new DataTasks.GetELOBericht(this, idelobericht));

		// Opening an unread message marks it read, which also queues the server update and sets
		// result 10; a message already read only gets its icon.
		if (!Global.DBBool(row.get("bgelezen")))
			zetGelezen(true);
		else
			toonStatus();

		Button actieButton = (Button) findViewById(R.id.actiebutton);
		// Replying is offered only with write rights on metaberichten; otherwise the button keeps
		// its layout visibility.
		if (MaestroRechten.canWrite("metaberichten")) {
			actieButton.setVisibility(View.VISIBLE);
			actieButton.setText("Beantwoorden");
			actieButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nieuwBericht(1);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The subject becomes the title only when nothing has set a title yet.
		if (Global.IsNullOrEmpty(title.getText().toString()))
			title.setText(Global.DBString(row.get("onderwerp")));
	}

	/**
	 * Ontvangers: bcc 0 = aan, 1 = cc.
	 */
	private void toonOntvangers(DataTable dt) {
		String aan = "", cc = "";
		if (dt != null)
			for (DataRow r : dt) {
				if (Global.DBInt(r.get("idelobericht")) != idelobericht)
					continue;
				// Names are joined with "; ". For example, rows A (bcc 0), B (bcc 0) and C (bcc 1)
				// give aan "A; B" and cc "C"; an empty cc hides both its label and its field.
				if (Global.DBBool(r.get("bcc")))
					cc += (cc.length() > 0 ? "; " : "") + Global.DBString(r.get("omschr"));
				else
					aan += (aan.length() > 0 ? "; " : "") + Global.DBString(r.get("omschr"));
			}
		((TextView) findViewById(R.id.berichtaan)).setText(aan);
		((TextView) findViewById(R.id.berichtcc)).setText(cc);
		findViewById(R.id.berichtcclabel).setVisibility(cc.length() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.berichtcc).setVisibility(cc.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Resultaat van GetELOBericht: een tabel met de rij van het bericht en een met zijn ontvangers,
	 * of de tekst. Alleen de lijst van een map met een pagina (en Verzonden items) bewaart de
	 * ontvangers zelf.
	 */
	@Override
	public void setData(Object data) {
		// The recipients table is taken before data is replaced by the first table; a one-table
		// array leaves the shown recipients as they were.
		if (data instanceof DataTable[] && ((DataTable[]) data).length > 1)
			toonOntvangers(((DataTable[]) data)[1]);
		if (data instanceof DataTable[] && ((DataTable[]) data).length > 0)
			data = ((DataTable[]) data)[0];
		if (data instanceof DataTable && ((DataTable) data).size() > 0)
			data = ((DataTable) data).get(0).get("inhoud");
		// Only non-empty text replaces the content, and it is kept in row so that reply and
		// forward quote the server's version. An empty table leaves data as a table, and nothing
		// changes.
		if (data instanceof String && ((String) data).length() > 0) {
			row.put("inhoud", data);
			toonInhoud((String) data);
		}
	}

	private void toonInhoud(String inhoud) {
		((TextView) findViewById(R.id.berichtview)).setText(Html.fromHtml(inhoud));
	}

	private void toonStatus() {
		((ImageView) findViewById(R.id.berichtstatus)).setImageResource(
				Global.getImageId(Global.DBBool(row.get("bgelezen")) ? "berichten" : "bericht", this));
	}

	private void zetGelezen(boolean gelezen) {
		row.put("bgelezen", gelezen);
		// The server task gets this message's id and its receiver id as one-element arrays.
		MediusQueue.add(this, new DataTasks.SetBerichtGelezenStatus(null, new int[] { idelobericht }, new int[] { idontvanger }, gelezen));
		Global.SetSharedValue("readValue", gelezen);
		setResult(GELEZEN_STATUS);
		toonStatus();
	}

	/**
	 * Beantwoorden (1) of doorsturen (2) via NieuwBericht.
	 */
	private void nieuwBericht(int historytype) {
		// Sending needs a connection, so when offline only an alert is shown and no screen opens.
		if (MediusCall.IsOffline) {
			Global.showAlert(this, "waarschuwing", "Er kunnen geen berichten verstuurd worden zonder internetverbinding.", "Ok", false);
			return;
		}
		Global.SetSharedValue("bericht.onderwerp", (historytype == 1 ? "RE: " : "FW: ") + Global.DBString(row.get("onderwerp")));
		// The quoted content is the HTML turned into plain text and trimmed.
		Global.SetSharedValue("bericht.inhoud", Html.fromHtml(Global.DBString(row.get("inhoud"))).toString().trim());
		Global.SetSharedValue("bericht.idorg", idelobericht);
		Global.SetSharedValue("bericht.idontvangerorg", idontvanger);
		Global.SetSharedValue("bericht.historytype", historytype);
		Global.SetSharedValue("bericht.toptitle", title.getText());
		ArrayList<Integer> afzenders = new ArrayList<Integer>();
		afzenders.add(Global.DBInt(row.get("afzenderid")));
		// Only a reply (1) passes the original sender's id in bericht.afzenders; a forward (2)
		// passes null, and bericht.ontvangers is always null.
		Global.SetSharedValue("bericht.afzenders", historytype == 1 ? afzenders : null);
		Global.SetSharedValue("bericht.ontvangers", null);
		Intent intent = new Intent(this, NieuwBericht.class);
		Global.isClicked = true;
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (MaestroRechten.canWrite("metaberichten"))
			menu.add(0, DOORSTUREN, 0, "Doorsturen");
		menu.add(0, MARKEREN, 0, "Markeer als ongelezen");
		menu.add(0, VERWIJDER, 0, "Verwijderen");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu opens, so the toggle's title follows the current read flag.
		menu.findItem(MARKEREN).setTitle(Global.DBBool(row.get("bgelezen")) ? "Markeer als ongelezen" : "Markeer als gelezen");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case DOORSTUREN:
				nieuwBericht(2);
				return true;
			case MARKEREN:
				zetGelezen(!Global.DBBool(row.get("bgelezen")));
				return true;
			case VERWIJDER:
				// The dialog can't be dismissed without a choice; only "Ja" queues the delete,
				// sets result 20 and closes the screen.
				new AlertDialog.Builder(this).setMessage("Weet je zeker dat je dit bericht wilt verwijderen?")
						.setTitle("Waarschuwing").setCancelable(false)
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								MediusQueue.add(BerichtDetail.this, new DataTasks.DeleteBericht(null, new int[] { idelobericht }, new int[] { idontvanger }));
								setResult(VERWIJDEREN);
								Global.isClicked = true;
								finish();
							}
						}).setNegativeButton("Nee", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
