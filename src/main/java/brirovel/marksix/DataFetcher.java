/*
 * Downloads lottery result text over HTTP and returns the payload part of each response.
 * initUserAgent must run first: it builds the User-Agent header and loads the url_setting
 * preference and the ssl flag. getResults and getLatestResults use those to pick one of three
 * endpoints. Both getters go through fetch, which makes a blocking GET, checks the status, reads
 * the body through a shared static buffer and keeps only the text after the single '@' separator.
 * Network failures surface as ApiException, while malformed bodies come back as an empty string.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class DataFetcher {
    /**
     * Shared by every fetch call; fetch is synchronized on the class, so two downloads never fill
     * it at once.
     */
    private static byte[] buffer = new byte[512];
    public static String userAgent;
    /**
     * Set from the url_setting preference in initUserAgent and null until then, yet both getters
     * call equals on it.
     */
    private static String urlSetting;
    private static boolean sslEnabled;
    private static String androidVersion;

    private static String resultsUrlV5 = "http://legacy-server.example/marksix.php?v=5";
    private static String resultsUrlV12 = "http://legacy-server.example/marksix.php?v=12";
    public static String dataUrl = "http://app-server.example/static/data.txt";
    public static String last10Url = "http://app-server.example/static/last10.txt";
    public static String secureDataUrl = "https://secure-server.example/data/data.txt";
    public static String secureLast10Url = "https://secure-server.example/data/last10.txt";

    /**
     * Endpoint order: url_setting "1" wins over the ssl flag, then ssl selects the secure address,
     * otherwise the plain one. getResults below uses the same order for the full data set.
     */
    public static String getLatestResults() throws ApiException {
        if (urlSetting.equals("1"))
            return fetch(resultsUrlV12);
        if (sslEnabled)
            return fetch(secureLast10Url);
        return fetch(last10Url);
    }

    public static String getResults() throws ApiException {
        if (urlSetting.equals("1"))
            return fetch(resultsUrlV5);
        if (sslEnabled)
            return fetch(secureDataUrl);
        return fetch(dataUrl);
    }

    /**
     * Assigns a fixed string used in the User-Agent; initUserAgent calls it only while
     * androidVersion is null.
     */
    public static void initAndroidVersion() {
        try {
            androidVersion = "LOVE";
        } catch (Exception e) {
            androidVersion = "INVALID:0";
        }
    }

    protected synchronized static String fetch(String url) throws ApiException {
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("User-Agent", userAgent);

        try {
            HttpResponse getResponse = client.execute(getRequest);
            final StatusLine statusLine = getResponse.getStatusLine();
            // Both 200 and 302 count as success; any other status becomes an ApiException carrying
            // the status line.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode()!=HttpStatus.SC_MOVED_TEMPORARILY) {
                throw new ApiException("Invalid response from server: " + statusLine.toString());
            }

            InputStream inputStream = getResponse.getEntity().getContent();

            ByteArrayOutputStream content = new ByteArrayOutputStream();

            // Read response into a buffered stream
            int readBytes = 0;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, readBytes);
            }

            // Decoded with the platform default charset.
            String result = new String(content.toByteArray());

            // reject short responses and unmarked responses starting with "BIT"
            if (result.length() < 10) return "";
            if (!result.contains("BRIROVEL_MARKSIX") && result.charAt(0) == 'B' && result.charAt(1) == 'I' && result.charAt(2) == 'T') return "";

            // The payload is whatever follows the one '@': "HDR@1,2,3" gives "1,2,3", while a body
            // with no '@' or with two, such as "a@b@c", gives an empty string.
            String[] checkV5 = TextUtils.split(result,"@");
            if ( checkV5 == null ) return "";
            if ( checkV5.length == 2 ) {
                return checkV5[1];
            } else {
                return "";
            }
        } catch (IOException e) {
            throw new ApiException("Problem communicating with API", e);
        } finally {
            // Runs on success, on the empty-string returns and on exceptions, so each call
            // releases its own client.
            client.getConnectionManager().shutdown();
        }
    }


    /**
     * Besides returning the User-Agent, this refreshes urlSetting and sslEnabled, so it must run
     * before the getters. If the package lookup fails, both preference reads are skipped and
     * earlier values remain, and on a first call the returned agent is still null.
     */
    public static String initUserAgent(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (androidVersion==null) initAndroidVersion();

            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

            userAgent = String.format(
                    Locale.US,
                    "Mozilla/5.0 (Linux; U; %s/%s; Android %s;) AppleWebkit/534.30 (" +
                            "KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",
                    info.packageName, info.versionName, androidVersion);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            urlSetting = prefs.getString("url_setting", "0");

            SharedPreferences settings = context.getSharedPreferences("MARKSIXWIDGET_Prefs", 0);
            String gjson = settings.getString("gk", "{}");
            try {
                Gson gson = new Gson();
                M6GK mark6Settings = gson.fromJson(gjson, M6GK.class);
                // An unparsable gk value is swallowed below, leaving sslEnabled as it was.
                sslEnabled = mark6Settings.ssl;
            }
            catch (Exception e) {
                // ignore parsing exceptions
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MarkSix", "Couldn't find package information in PackageManager", e);
        }
        return userAgent;
    }

    public static class ApiException extends Exception {
        public ApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }
}
