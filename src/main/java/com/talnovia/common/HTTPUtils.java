/*
 * Static helpers that build Apache HttpClient POST requests and pass them all to one private
 * execute method. That method runs the request on the calling thread and reads the body as UTF-8
 * text. Form posts, empty posts and a multipart note upload with an optional image all take that
 * path, and every failure is logged and returned as null. A separate connectivity check reports
 * only fully connected networks.
 */
package com.talnovia.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * POSTs to the web service. Each call returns the response body, or null when the request failed.
 */
public class HTTPUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** A form-encoded POST of the given fields. */
    public static String doHTTPPostRequest(String url, List<NameValuePair> params) {
        HttpPost post = new HttpPost(url);
        try {
            // UTF-8 keeps non-ASCII field values intact; an encoding exception from the
            // constructor is caught and returned as null.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            return execute(post);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A POST with no fields. */
    public static String doHTTPPostRequestURL(String url) {
        return execute(new HttpPost(url));
    }

    /**
     * A multipart POST of a product note, with the image file at imagePath when there is one.
     */
    public static String doHTTPPostIMAGE(String url, String serial, String note, String lat, String lng,
                                         String city, String state, String country, String imagePath,
                                         String isUpdate, String companyId, String date) {
        // Browser-compatible mode with an explicit UTF-8 charset writes part headers the way web
        // forms do, and the null boundary lets the entity generate its own.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
        try {
            entity.addPart("sSerial", new StringBody(serial, UTF8));
            entity.addPart("sProductNote", new StringBody(note, UTF8));
            entity.addPart("sLat", new StringBody(lat, UTF8));
            entity.addPart("sLong", new StringBody(lng, UTF8));
            // Concatenating with an empty string turns a null city, state or country into the text
            // null, where passing null directly would fail in StringBody.
            entity.addPart("sCity", new StringBody("" + city, UTF8));
            entity.addPart("sState", new StringBody("" + state, UTF8));
            entity.addPart("sCountry", new StringBody("" + country, UTF8));
            entity.addPart("IsUpdateLocation", new StringBody(isUpdate, UTF8));
            entity.addPart("nCompanyId", new StringBody(companyId, UTF8));
            entity.addPart("dDate", new StringBody(date, UTF8));
            // Without a path, the note is posted with no image part at all.
            if (imagePath != null) {
                entity.addPart("sImage", new FileBody(new File(imagePath)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post);
    }

    private static String execute(HttpPost post) {
        try {
            // A new client is built for each call, so no connection or cookie carries over between
            // requests.
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            // The body is read for any HTTP status code; only exceptions produce null.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean checkInternet(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike isOnline in BaseActivity, this treats a network that is still connecting as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }
}
