/*
 * Runs three network checks on a background thread and shows their progress in three UI rows: the
 * device's data link, an HTTP fetch of a fixed image, and a binary POST to the server whose
 * address Data supplies. doInBackground runs the checks in order. currentTest is advanced between
 * them and picks the row that each setResult call writes into the lines, headers and completed
 * arrays. Every setResult call publishes progress, so onProgressUpdate copies all three rows to
 * the MenuItem arrays on the UI thread. A row's status stays 0 while its check runs, then becomes
 * SUCCESS or FAIL.
 */
package nl.fenrira.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Takes the Context as its single parameter and reports progress with no values; all the progress
 * data sits in the fields below.
 */
public class CheckConnection extends AsyncTask<Context, Void, Void> {
    Context context;

    String connectie = "";
    /**
     * The status text per row, indexed by currentTest; headers holds the row titles, and the
     * checks overwrite those titles with operator, SSID or host names.
     */
    String lines[] = { "", "", "" };
    String headers[] = { "Verbinding", "Internet", "School" };
    /**
     * The state per row: BUSY (0), SUCCESS (1) or FAIL (2).
     */
    int completed[] = { 0, 0, 0 };
    /**
     * The row being tested, 0 to 2; it is advanced only in doInBackground.
     */
    int currentTest = 0;
    final int BUSY = 0;
    final int SUCCESS = 1;
    final int FAIL = 2;

    /**
     * All three equal 0, the same value as BUSY; testVerbinding passes CONNECTION as the flag and
     * tests for it as the still-running state.
     */
    final int CONNECTION = 0;
    final int INTERNET = 0;
    final int MEDIUS = 0;

    @Override
    protected void onProgressUpdate(Void... values) {
        for (int i = 0; i < lines.length; i++) {
            MenuItem.titles[i].setText(headers[i]);
            MenuItem.status[i].setText(lines[i]);
        }
        // A row still at BUSY matches no case, so its icon is left as it was.
        for (int i = 0; i < completed.length; i++) {
            switch (completed[i]) {
                case SUCCESS:
                    MenuItem.check[i].setImageResource(R.drawable.checked);
                    break;
                case FAIL:
                    MenuItem.check[i].setImageResource(R.drawable.error);
                    break;
            }

        }
        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(Context... params) {
        // The context must be stored before any check runs, because every check uses it to reach
        // system services.
        try {
            context = params[0];
            testVerbinding();
            // Advancing between calls moves the following check's results to the next row.
            currentTest++;
            testInternet();
            currentTest++;
            testMedius();
        }
        catch (Exception ex) {
            Log.Error(ex.getMessage());
        }
        return null;
    }

    /**
     * Returns false so callers can write "return fail(...)" and give a failed result in one step.
     */
    boolean fail(String message)    {
        setResult(message, FAIL);
        return false;
    }

    /**
     * A message that Global.IsNullOrEmpty rejects leaves the row's text as it was, and a flag of 0
     * or less leaves its state as it was. The UI is refreshed either way, and the result is always
     * true.
     */
    boolean setResult(String res, int flag) {
        if (!Global.IsNullOrEmpty(res)) {
            lines[currentTest] = res;
        }
        if (flag > 0) {
            completed[currentTest] = flag;
        }
        publishProgress();
        return true;
    }

    String getLine()   {
        return lines[currentTest];
    }

    boolean testVerbinding() {
        try {
            // Airplane mode is checked first, since the network checks below would give a less
            // clear message in that state.
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                return fail("Airplane mode");
            }
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeConnection = mgr.getActiveNetworkInfo();
            if (activeConnection == null) {
                // With no active network, the message lists the radio states instead; for example,
                // WiFi on and mobile data off give "Wifi:AanGSM Data:Uit ".
                String msg = "";
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    msg += "Wifi:" + (wifi.isWifiEnabled() ? "Aan" : "Uit ");
                }
                TelephonyManager gsm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (gsm != null) {
                    msg += "GSM Data:" + (gsm.getDataState() == TelephonyManager.DATA_CONNECTED ? "Aan" : "Uit ");
                }
                if (Global.IsNullOrEmpty(msg)) {
                    msg = "Geen data netwerk";
                }
                return fail(msg);
            } else {
                // Other network types keep the platform's type name; a subtype is appended in
                // brackets, e.g. "Mobiel[LTE]".
                String connection = activeConnection.getTypeName();
                switch (activeConnection.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        connection = "Mobiel";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        connection = "WiFi";
                        break;
                }
                String subtype = activeConnection.getSubtypeName();
                if (!Global.IsNullOrEmpty(subtype)) {
                    connection += "[" + subtype + "]";
                }
                // Flag 0 only sets the text, so the row stays busy while the link is polled below.
                setResult(connection, CONNECTION);
                int count = 150; // 150 x 500 ms, zodat onsucces al na 75 s weergegeven wordt
                switch (activeConnection.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        testGSM(subtype);
                        // The postfix count-- allows 150 further polls at 500 ms after the first
                        // check, and the loop ends early once testGSM sets SUCCESS or FAIL.
                        while ((completed[currentTest] == CONNECTION) && (count-- > 0)) {
                            Thread.sleep(500);  // half of a second
                            testGSM(subtype);
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        testWifi();
                        while ((completed[currentTest] == CONNECTION) && (count-- > 0)) {
                            Thread.sleep(500);  // half of a second
                            testWifi();
                        }
                        break;
                    default:
                        // This sets the state without publishing, so the FAIL icon appears only at
                        // the next setResult call, which testInternet makes right away.
                        completed[currentTest] = FAIL;
                        break;
                }
            }
        }	catch (InterruptedException e)    {
    }
        return true;
    }

    void analyzeGSM()   {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = mgr.getDataState();
        int type = mgr.getPhoneType();
    }

    boolean testGSM(String subType)   {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Replaces the row title with the operator name and the network subtype.
        headers[currentTest] = String.format("%s (%s)", mgr.getNetworkOperatorName(), subType);
        // Connecting, suspended and unknown states leave the flag at 0, so the polling loop in
        // testVerbinding keeps going; only connected or disconnected ends it.
        int iFlag = 0;
        String message = "Onbekend";
        switch (mgr.getDataState()) {
            case TelephonyManager.DATA_CONNECTING:
                message = "Verbinden";
                break;
            case TelephonyManager.DATA_CONNECTED:
                message ="Verbonden";
                iFlag = SUCCESS;
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                message = "Offline";
                iFlag = FAIL;
                break;
            case TelephonyManager.DATA_SUSPENDED:
                message = "Wacht op data verbinding";
                break;
        }
        return setResult(message, iFlag);
    }

    boolean testWifi() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiMgr.getConnectionInfo();
        // Replaces the row title with the network's SSID.
        headers[currentTest] = String.format("%s (Wifi)", wifi.getSSID());
        int iFlag = 0;
        String Message = "Onbekend";
        switch (wifi.getSupplicantState()) {
            // Only UNINITIALIZED and INVALID fail at once. The offline, connecting and authorising
            // states keep the flag at 0, so the poll retries until COMPLETED.
            case UNINITIALIZED:
                Message = "Geen toegang";
                iFlag = FAIL;
                break;
            case INVALID:
                Message = "Onbekend";
                iFlag = FAIL;
                break;
            case DISCONNECTED:
            case DORMANT:
            case INACTIVE:
                Message ="Offline";
                break;
            case SCANNING:
            case ASSOCIATING:
                Message = "Verbinden";
                break;
            case GROUP_HANDSHAKE:
            case FOUR_WAY_HANDSHAKE:
            case ASSOCIATED:
                Message = "Autoriseren";
                break;
            case COMPLETED:
                Message = "Verbonden";
                iFlag = SUCCESS;
                break;
        }
        // Maps the signal to 0 to 10, and the format adds a "0" to that digit to show it as a
        // percentage; level 7 gives "[70%] Verbonden" and level 10 gives "[100%]".
        int level = WifiManager.calculateSignalLevel(wifi.getRssi(),11);
        return setResult(String.format("[%d0%%] %s", level, Message), iFlag);
    }

    boolean testInternet() {
        boolean bResult = true;
        try {
            // BUSY is 0, so only the row text changes here.
            setResult("Site opvragen", BUSY);
            URL url = new URL("http://www.lesnet.example/favicon.ico");
            // Content type and length are taken from this URLConnection, while the HttpClient
            // request below fetches the body.
            URLConnection connection = url.openConnection();

            HttpGet req = new HttpGet(url.toURI());
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(req);

            final HttpEntity entity = response.getEntity();
            // Buffers the whole response body in memory; the stream from it is closed in the
            // finally block.
            final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            final InputStream stream = bufHttpEntity.getContent();
            try {
                String ct = connection.getContentType();
                int cl = connection.getContentLength();

                // valid picture retrieved?
                if ((-1 == cl || cl > 400) && (ct.indexOf("image") == 0)) {
                    bResult = setResult("Lesnet bereikbaar", SUCCESS);
                }
                else {
                    bResult = fail("Geblokkeerd (firewall/proxy)");
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            bResult = fail("Lesnet onbereikbaar");
        }
        return bResult;
    }

    boolean testMedius()    {
        // Without a configured URL the check fails without any network traffic.
        if (Global.IsNullOrEmpty(Data.GetMediusURL())) {
            return fail("Geen medius opgegeven.");
        }
        else {
            try {
                HttpPost post = new HttpPost(Data.GetMediusURL());
                // The row title becomes the host part of the configured URL.
                headers[currentTest] = post.getURI().getHost();
                setResult("Verbinden", BUSY);
                // A fixed binary request body, sent unchanged on every call; the reply is checked
                // by Serializer below.
                ByteArrayEntity payload = new ByteArrayEntity(new byte[] {
                        (byte) 'R', (byte) 'O', (byte) '1', (byte) '0', (byte) '7', // magic header
                        0, 0, 0, 0, 0, 0, 0,
                        95, -38, -109, 13, -14, 92, 7, 86, -77, -23, 9, 22, 71, -53, -81, 45,
                        5, 0, 0, 0, 76, 111, 103, 105, 110,  // interface: Login
                        13, 0, 0, 0,
                        71, 101, 116, 83, 99, 104, 111, 111, 108, 78, 97, 109, 101  // methode: GetSchoolName
                });
                post.setEntity(payload);

                byte[] readbuffer = new byte[1024];
                HttpClient httpclient = new DefaultHttpClient();

                HttpResponse httpResponse = httpclient.execute(post);
                HttpEntity rawResponse = httpResponse.getEntity();

                if (rawResponse != null) {
                    // The default buffer size, so a reply without a content length (-1) is read too.
                    BufferedInputStream bis = new BufferedInputStream(rawResponse.getContent());
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // Read response into a buffered stream
                    int readBytes = 0;

                    // Reads the full reply in chunks of up to 1024 bytes before parsing, since
                    // Serializer takes a complete byte array.
                    while((readBytes = bis.read(readbuffer)) != -1){
                        content.write(readbuffer, 0, readBytes);
                    }
                    Serializer serializer = new Serializer(content.toByteArray());
                    try {
                        // Passes only if the reply header names the expected login/getschoolname
                        // call; the string after it becomes the row text.
                        if (serializer.readROHeader(null, "login", "getschoolname"))    {
                            return setResult(serializer.readString(), SUCCESS);
                        }
                        return fail("Geblokkeerd door webserver");
                    }
                    catch (ROException ro) {
                        // An ROException that starts with the wrong-interface text is shown as a
                        // generic server error; any other one shows its own message.
                        if (!ro.getMessage().startsWith("Wrong interface responded:")) {
                            return fail(ro.getMessage());
                        }
                        else    {
                            return fail("Medius serverfout");
                        }
                    }
                }
                else {
                    return fail("Timeout");
                }
            } catch (Exception e) {
                return fail("Licentie niet gevonden");
            }
        }
    }
}
