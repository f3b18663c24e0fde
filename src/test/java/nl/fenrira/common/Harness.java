/*
 * Static helpers that drive the app under Robolectric the way Android would. reset clears the
 * app's static state before each test. idle feeds started MediusService intents to one service
 * instance and runs the main looper, and waitFor and next poll on top of idle. The school server
 * starts lazily on first use and is shared by every test in the run. install and login chain the
 * splash screen, Install1-Install4 and the home screen, with each step waiting for the activity
 * that the last one started.
 */
package nl.fenrira.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import nl.fenrira.database.database;

/**
 * Plays the host for the tests: starts the stand-in server once, runs the started MediusService
 * like Android would, follows the activities each screen starts and walks the install wizard.
 */
public final class Harness
{
	/**
	 * Started once on any free port and kept for the whole run, so tests that change its tables
	 * must restore them.
	 */
	private static nl.fenrira.stubs.SchoolServer server;
	/**
	 * This is the one instance that idle hands intents to; it is null until the first
	 * MediusService intent, and again after reset or stopService.
	 */
	private static MediusService service;

	public static String serverAddress()
	{
		try
		{
			if (server == null)
				server = nl.fenrira.stubs.SchoolServer.start(0);
		}
		catch (java.io.IOException e)
		{
			// A failed start fails the test that asked for the address.
			throw new AssertionError(e);
		}
		return "127.0.0.1:" + server.port();
	}

	/** Clears what the app keeps in static fields, as a fresh process would have it. */
	public static void reset()
	{
		// A service thread of the previous test may still run a task: let it end before this test begins.
		MediusQueue.getQueue().clear();
		// Only threads in the RUNNABLE state are waited for, so a MediusService thread that is
		// blocked or waiting does not hold the test up.
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t.getName().equals("MediusService") && t.getState() == Thread.State.RUNNABLE)
				try { Thread.sleep(20); } catch (InterruptedException e) { }
		if (database.Connected()) database.Close();
		Global.root = null;
		Global.profiles = null;
		Global.highestDBNR = 0;
		Global.GoBackCounter = -2;
		Global.synchAction = false;
		try
		{
			// Private static fields are reset by name, so a renamed field makes every test fail
			// here with an AssertionError.
			java.lang.reflect.Field shared = Global.class.getDeclaredField("sharedDictionary");
			shared.setAccessible(true);
			shared.set(null, new java.util.HashMap<String, Object>());
			java.lang.reflect.Field agenda = AgendaController.class.getDeclaredField("_current");
			agenda.setAccessible(true);
			agenda.set(null, null);
			java.lang.reflect.Field profile = Data.class.getDeclaredField("values");
			profile.setAccessible(true);
			((java.util.Map<?, ?>) profile.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		AanwezigheidController.getSingleton().Clear();
		CijferController.getSingleton().Clear();
		MediusCall.IsOffline = false;
		MediusCall.error = null;
		MediusCall.foutmelding = null;
		Install4.error = false;
		Data.Clear();
		service = null;
		// The queue is cleared again in case a task that finished during the wait queued more
		// work.
		MediusQueue.getQueue().clear();
	}

	/** Runs what the main looper has, and hands started MediusService intents to one service. */
	public static void idle()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		// Every started service intent is consumed; intents for other services are dropped without
		// running.
		while ((started = shadowOf(app).getNextStartedService()) != null)
		{
			if (started.getComponent() != null && started.getComponent().getClassName().equals(MediusService.class.getName()))
			{
				if (service == null) service = Robolectric.buildService(MediusService.class, started).create().get();
				service.onStartCommand(started, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds; fails after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			idle();
			// The condition is checked before the deadline, so a condition that holds on the last
			// round still passes. The 20 ms sleep between rounds lets service threads make
			// progress.
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/** Waits for the activity that `from` starts next and brings it up. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected)
	{
		final Intent[] intent = new Intent[1];
		// The intent is kept in a one-element array because the lambda can only capture
		// effectively final variables; each check also consumes the intent it reads.
		waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!intent[0].getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getName() + " but got " + intent[0].getComponent());
		// setup takes the activity through create, start and resume with the same intent that the
		// app sent.
		T activity = Robolectric.buildActivity(expected, intent[0]).setup().get();
		idle();
		return activity;
	}

	public static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id)
	{
		View v = a.findViewById(id);
		v.performClick();
		idle();
	}

	/** Starts the app as the launcher does. */
	public static Activity start()
	{
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		final Intent[] intent = new Intent[1];
		waitFor("the splash screen to move on", () -> (intent[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// The short class name is stripped up to its last dot, so ".Install1" becomes "Install1",
		// and ResourceManager.getClass maps that name to the class to build.
		Activity next = Robolectric.buildActivity(ResourceManager.getClass(intent[0].getComponent().getShortClassName().replaceAll(".*\\.", "")).asSubclass(Activity.class), intent[0]).setup().get();
		idle();
		return next;
	}

	/** Walks the install wizard from a fresh start with the pupil's account; ends on the home screen. */
	public static CreateScreen install()
	{
		return install("jan.jansen", "welkom01");
	}

	public static CreateScreen install(String user, String password)
	{
		// login ends on Install3; its click starts Install4, which in turn starts CreateScreen.
		Install4 install4 = next(login(user, password), Install4.class);
		return next(install4, CreateScreen.class);
	}

	/** The same for an account that asks for a verification token after the password. */
	public static CreateScreen install(String user, String password, String token)
	{
		Install3 install3 = login(user, password);
		// The token is typed only after the container that holds its field becomes visible.
		waitFor("the token field", () -> install3.findViewById(R.id.container).getVisibility() == View.VISIBLE);
		type(install3, R.id.synchronisatie_token, token);
		click(install3, R.id.actiebutton);
		return next(next(install3, Install4.class), CreateScreen.class);
	}

	/** Walks the wizard up to the login step and sends user and password. */
	public static Install3 login(String user, String password)
	{
		// The cast holds only when the splash screen moves on to Install1, as it does after reset.
		Install1 install1 = (Install1) start();
		click(install1, R.id.synchronisatie_btnStart);
		Install2 install2 = next(install1, Install2.class);
		type(install2, R.id.schoollicentie, "TEST-4711");
		type(install2, R.id.schoolmediusurl, serverAddress());
		click(install2, R.id.synchronisatie_install2volgende);
		Install3 install3 = next(install2, Install3.class);
		type(install3, R.id.synchronisatie_gebruikersnaam, user);
		type(install3, R.id.synchronisatie_wachtwoord, password);
		click(install3, R.id.actiebutton);
		return install3;
	}

	/** Stops the MediusService as Android does once its stopSelf has run. */
	public static void stopService()
	{
		if (service != null) service.onDestroy();
		service = null;
	}
	/** Clicks the home screen button that carries the named menu item and lets its flip run. */
	public static void home(CreateScreen home, String name)
	{
		for (int id : new int[] { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5, R.id.imageButton6, R.id.imageButton7, R.id.imageButton8 })
		{
			BaseButton b = (BaseButton) home.findViewById(id);
			// Every button whose menu item has that name is clicked. The looper's clock is then
			// moved on one second so that delayed work such as the flip runs.
			if (b.getMenuItem() != null && name.equals(b.getMenuItem().Name)) b.performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Lays out the rows of a list screen and clicks row `position`, as a tap would. */
	public static void clickRow(Activity a, int position)
	{
		android.widget.ListView list = (android.widget.ListView) a.findViewById(android.R.id.list);
		// The rows are laid out first, and then the click is sent with a fresh view of the row and
		// its adapter id.
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Returns from `child` to `from` as Android does: `from` pauses, restarts, gets the child's result and resumes. */
	public static void back(Activity from, int requestCode, Activity child)
	{
		android.app.Instrumentation host = new android.app.Instrumentation();
		// The calls follow Android's order, with the result delivered after onStart and before
		// onResume, so code in either hook sees the state it would see on a device.
		host.callActivityOnPause(from);
		host.callActivityOnStop(from);
		host.callActivityOnRestart(from);
		host.callActivityOnStart(from);
		shadowOf(from).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		host.callActivityOnResume(from);
		idle();
	}

	/** The stand-in server, for a test to look at what the app wrote. */
	public static nl.fenrira.stubs.SchoolServer server()
	{
		// Starts the server if no test has started it yet.
		serverAddress();
		return server;
	}
}
