/*
 * Runs one HTTP call to the configured endpoint on an AsyncTask and reports the outcome to an
 * onResultListener on the main thread. onPreExecute logs the call and stamps the start time.
 * doInBackground builds the request, reads the body as UTF-8 and wraps it in a CallResult.
 * onPostExecute logs the elapsed time and calls onFailure with the whole result or onSuccess with
 * only the reply's "data" member. Each request carries the device language, the stored user's
 * credentials when a user is saved, and the caller's arguments.
 */
package com.lorlelio.futbolpedia24.callers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlelio.futbolpedia24.data.User;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Caller extends AsyncTask<Void, Integer, CallResult> {

    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final int HTTP_DELETE = 2;

    private static final String LOG_TAG = "CALL_LOG";

    /**
     * Set in onPreExecute and read in onPostExecute, so the logged time also covers any wait in
     * the task queue before doInBackground runs.
     */
    private long start_timestamp;

    public interface onResultListener {
        void onSuccess(Object data);
        void onFailure(CallResult result);
    }

    /**
     * Read once when the class loads, so changing the system property later has no effect on this
     * process.
     */
    private static final String endpoint = System.getProperty("futbolpedia.endpoint", "https://app.api-host.example");

    private int method;
    private Context context;
    private String path;
    private HashMap<String, String> arguments;
    private onResultListener listener;

    public Caller(Context context, int method, String path, HashMap<String, String> arguments, onResultListener listener) {
        this.method = method;
        this.context = context;
        this.path = path;
        this.arguments = arguments;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(LOG_TAG, MessageFormat.format("Executing {0} of {1}", getMethodString(), path));
        start_timestamp = System.currentTimeMillis();
    }

    @Override
    protected CallResult doInBackground(Void... params) {
        CallResult result = new CallResult();
        // A new client is created for every call and shut down in the finally block, so no
        // connections are kept between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpRequestBase request = buildRequest();
            HttpResponse response = httpClient.execute(request);
            String responseString = EntityUtils.toString(response.getEntity(), "utf-8");

            // Replaces the empty result, so a reply with a nonzero "errorcode" is reported as a
            // failure even when the HTTP exchange itself worked.
            result = new CallResult(responseString);

        } catch (Exception e) {
            // Network, request-building and body-reading failures all become ERROR_GENERIC, and
            // the message comes from the exception.
            result.errorcode = CallResult.ERROR_GENERIC;
            result.message = e.getLocalizedMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    @Override
    protected void onPostExecute(CallResult result) {
        // Measured before the listener runs, so the logged time leaves out the time spent in the
        // callbacks.
        long execution_time = System.currentTimeMillis() - start_timestamp;
        super.onPostExecute(result);
        if (result.isError()) {
            listener.onFailure(result);
            Log.d(LOG_TAG, MessageFormat.format("Executed {0} of {1} failed in {2} millis", getMethodString(), path, execution_time));
        } else {
            Log.d(LOG_TAG, MessageFormat.format("Executed {0} of {1} succeded in {2} millis", getMethodString(), path, execution_time));
            // Passes only the "data" member of the reply root, which is null when the server omits
            // it.
            listener.onSuccess(result.data.opt("data"));
        }
    }

    /**
     * GET and DELETE put the encoded values in the query string, while POST sends them as a form
     * body. For path "teams" with language "en" and no user, GET builds endpoint +
     * "/teams/?lang=en". Any other method value leaves the request null.
     */
    private HttpRequestBase buildRequest() {
        HttpRequestBase request = null;

        ArrayList<NameValuePair> requestValues = getRequestValues();

        switch (method) {
            case HTTP_GET:
                String get_url = endpoint + "/" + path + "/?" + URLEncodedUtils.format(requestValues, "utf-8");
                request = new HttpGet(get_url);
                break;

            case HTTP_POST:
                String post_url = endpoint + "/" + path + "/";
                request = new HttpPost(post_url);
                try {
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(requestValues, "utf-8"));
                } catch (UnsupportedEncodingException ignored) {}
                break;

            case HTTP_DELETE:
                String delete_url = endpoint + "/" + path + "/?" + URLEncodedUtils.format(requestValues, "utf-8");
                request = new HttpDelete(delete_url);
                break;

        }

        return request;
    }

    private ArrayList<NameValuePair> getRequestValues() {
        ArrayList<NameValuePair> requestValues = new ArrayList<>();

        // "lang" is always the first pair, whatever the arguments hold.
        requestValues.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

        // The credentials come from SharedPreferences on every call, so logging in or out affects
        // the next call without rebuilding the Caller. auth_token can be null when the stored user
        // has no access_token.
        User currentUser = User.getUser(context);
        if (currentUser != null) {
            requestValues.add(new BasicNameValuePair("auth_id", String.valueOf(currentUser.getId())));
            requestValues.add(new BasicNameValuePair("auth_token", currentUser.getAccessToken()));
        }

        // HashMap iteration order is unspecified, so the argument pairs can appear in any order. A
        // key that repeats "lang" or an auth field is sent as a second pair rather than replacing
        // the first.
        if (arguments != null) {
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                requestValues.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }

        return requestValues;
    }

    public int getMethod() {
        return method;
    }

    public String getMethodString() {
        // Any method value other than the three constants gives an empty string, which then shows
        // up as a blank in the log lines.
        String methodString = "";
        switch (method) {
            case HTTP_GET:
                methodString = "GET";
                break;
            case HTTP_POST:
                methodString = "POST";
                break;
            case HTTP_DELETE:
                methodString = "DELETE";
                break;
        }
        return methodString;
    }

    public void setMethod(int method) {
        this.method = method;
    }
}
