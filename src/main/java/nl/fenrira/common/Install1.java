/*
 * First installation screen titled "Installatie" that stores itself in the static instance field.
 * It offers two buttons: one starts the activity ResourceManager maps to "Install2", the other
 * opens an instructions web page. onStart hides the logo button and the top title. Both the start
 * click and onPause set Global.isClicked.
 */
package nl.fenrira.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Install1 extends BaseWindow
{
	public static Context instance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.install1);
		title.setText("Installatie");

		Install1.instance = this;

		Button btnStart = (Button) findViewById(R.id.synchronisatie_btnStart);
		btnStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Global.isClicked = true;

				// The target class is looked up by name at click time, so Install2 must be known
				// to ResourceManager.
				startActivity(new Intent(Install1.this, ResourceManager.getClass("Install2")));
			}
		});

		Button btnInstructies = (Button) findViewById(R.id.synchronisatie_btnInstructies);
		btnInstructies.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://meta.example"));
				startActivity(browserIntent);
			}
		});
	}

	@Override
    public void onStart()
	{
		super.onStart();

		findViewById(R.id.logobutton).setVisibility(View.GONE);
		toptitle.setVisibility(View.GONE);

	}

	@Override
	protected void onPause()
	{
		// Set before super.onPause, so the flag is already raised when this screen leaves the
		// foreground for any reason.
		Global.isClicked = true;

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
