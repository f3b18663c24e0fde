/*
 * First installation screen: it reads a licence and a server address and checks that both are
 * filled. On success it stores them in Data, passes the licence to MediusCall and opens Install3.
 * Errors are shown inside container2 on this same screen, and Process hides that container again
 * at the start of every attempt.
 */
package nl.fenrira.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stap 1 van 3: licentie en serveradres van de school invullen.
 */
public class Install2 extends BaseWindow {

	/**
	 * Set in onCreate; Install4.onDestroy finishes this screen through it when there was no error.
	 */
	public static Context instance;
	private EditText etLicentie;
	private EditText etMediusUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install2);
		// Also used as the context for the error image lookup in showAlert.
		Install2.instance = this;

		title.setText("Stap 1 van 3");

		etLicentie = (EditText) findViewById(R.id.schoollicentie);
		etMediusUrl = (EditText) findViewById(R.id.schoolmediusurl);

		Button volgende = (Button) findViewById(R.id.synchronisatie_install2volgende);
		volgende.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Process();
			}
		});

		Button vorige = (Button) findViewById(R.id.synchronisatie_install2vorige);
		vorige.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.isClicked = true;
				finish();
			}
		});
	}

	/**
	 * Herladen toolbar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		findViewById(R.id.logobutton).setVisibility(View.GONE);
		toptitle.setText("Installatie");
	}

	/**
	 * Licentie en server vastleggen en naar stap 2 (inloggen).
	 */
	public void Process() {
		// Hides the previous error first, so a successful retry leaves no stale message behind.
		findViewById(R.id.container2).setVisibility(View.GONE);

		String licentie = etLicentie.getText().toString().trim();
		String adres = etMediusUrl.getText().toString().trim();

		if (Global.IsNullOrEmpty(licentie)) {
			showAlert("Er is geen geldige licentie ingevuld.");
		}
		else if (Global.IsNullOrEmpty(adres)) {
			showAlert("Er is geen geldig serveradres ingevuld.");
		}
		else {
			Data.SetLicentie(licentie);
			Data.SetMediusURL(Data.buildMediusUrl(adres));
			// Sets MediusCall.crypto from this licence before the next step opens.
			MediusCall.setLicense(licentie);
			Global.synchAction = false;

			// Global.isClicked is set before every way of leaving this screen: the two buttons and
			// onPause.
			Global.isClicked = true;
			startActivity(new Intent(Install2.this, Install3.class));
		}
	}

	/**
	 * Foutmelding tonen zoals in Install3 (container2 met message en foutstatusimage).
	 */
	public void showAlert(String foutMelding) {
		View v = findViewById(R.id.container2);
		v.setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.message)).setText(foutMelding);
		((ImageView) v.findViewById(R.id.foutstatusimage)).setImageResource(Global.getImageId("error", instance));
	}

	@Override
	protected void onPause() {
		Global.isClicked = true;
		super.onPause();
	}
}
