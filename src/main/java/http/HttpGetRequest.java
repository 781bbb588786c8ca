/*
 * Sends an HTTPS GET request and returns its status code and UTF-8 body as an HttpResponse. The
 * constructor stores the base URL and the parameter map, and addHeader can be chained to collect
 * headers before execute is called. execute builds the final URL through appendQuery, which relies
 * on buildQuery. It then opens an HttpsURLConnection with 10-second timeouts, copies the headers
 * onto it, and reads the body through readStream. The stream and the connection are closed whether
 * execute returns normally or throws.
 */
package http;

import com.google.firebase.crashlytics.internal.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final Map headers;
    private final Map params;
    private final String url;

    /**
     * The parameter map is kept by reference, so changes made to it before execute show up in the
     * query; headers start empty.
     */
    public HttpGetRequest(String str, Map<String, String> map) {
        this.url = str;
        this.params = map;
        this.headers = new HashMap();
    }

    /**
     * Keys are appended as they are, while values are URL-encoded as UTF-8 and a null value yields
     * just "key="; for example {"q": "a b"} gives "q=a+b", and pair order follows the map's
     * iteration order.
     */
    private String buildQuery(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        // An empty map gives "", which tells appendQuery to leave the URL untouched.
        if (!it.hasNext()) {
            return "";
        }
        // The first pair is written before the loop so that "&" only ever goes between pairs,
        // never in front of the first one.
        Map.Entry<String, String> next = it.next();
        sb.append(next.getKey());
        sb.append("=");
        sb.append(next.getValue() == null ? "" : URLEncoder.encode(next.getValue(), "UTF-8"));
        while (it.hasNext()) {
            Map.Entry<String, String> next2 = it.next();
            sb.append("&");
            sb.append(next2.getKey());
            sb.append("=");
            sb.append(next2.getValue() == null ? "" : URLEncoder.encode(next2.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private String appendQuery(String str, Map<String, String> map) throws UnsupportedEncodingException {
        String buildQuery = buildQuery(map);
        if (buildQuery.isEmpty()) {
            return str;
        }
        if (!str.contains("?")) {
            return str + "?" + buildQuery;
        }
        return str + (!str.endsWith("&") ? "&" + buildQuery : buildQuery);
    }

    /**
     * Reads up to 8192 chars per call and appends only the count returned, stopping when read
     * reports -1 at end of stream; closing is left to the caller.
     */
    private String readStream(InputStream inputStream) throws IOException {
        Reader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] cArr = new char[8192];
        StringBuilder sb = new StringBuilder();
        while (true) {
            int read = inputStreamReader.read(cArr);
            if (read == -1) {
                return sb.toString();
            }
            sb.append(cArr, 0, read);
        }
    }

    public HttpResponse execute() throws IOException {
        String responseBody = null;
        InputStream inputStream = null;
        HttpsURLConnection httpsURLConnection = null;
        int responseCode;
        try {
            String appendQuery = appendQuery(this.url, this.params);
            Logger.getLogger().i("GET Request URL: " + appendQuery);
            // The cast throws ClassCastException when the URL is not https, which goes to the
            // catch block while both resources are still null.
            httpsURLConnection = (HttpsURLConnection) new URL(appendQuery).openConnection();
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setRequestMethod("GET");
            for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                httpsURLConnection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            httpsURLConnection.connect();
            responseCode = httpsURLConnection.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so those
            // responses end in the catch block and no HttpResponse is returned.
            inputStream = httpsURLConnection.getInputStream();
            if (inputStream != null) {
                responseBody = readStream(inputStream);
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            throw th;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        // The connection is non-null here, because reaching this line means the try block
        // completed.
        httpsURLConnection.disconnect();
        return new HttpResponse(responseCode, responseBody);
    }

    /**
     * Returns this so calls can be chained; a repeated name replaces the earlier value in the
     * HashMap.
     */
    public HttpGetRequest addHeader(String str, String str2) {
        this.headers.put(str, str2);
        return this;
    }
}
