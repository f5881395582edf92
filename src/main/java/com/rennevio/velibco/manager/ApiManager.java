/*
 * Fetches a URL with HTTP GET and parses the body as either a JSON object or a JSON array. Both
 * public methods go through call, which builds a new client for each request with 10-second
 * connect and read timeouts. call also sends the request to the jcdecaux.url property's origin
 * when that property is set, and returns the UTF-8 body of a 200 response. Any exception from the
 * request or from parsing is printed and becomes null, so callers need only a null check.
 */
package com.rennevio.velibco.manager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the JCDecaux API. Every failure (no network, a status other than 200, bad JSON) gives null.
 * The system property jcdecaux.url, when set, replaces the API's origin.
 */
public class ApiManager
{
    /**
     * Only this exact prefix is swapped; a URL with any other origin goes out unchanged.
     */
    private static final String API_ORIGIN = "https://api.jcdecaux.com";

    public static JSONObject callAPI(final String url)
    {
        try
        {
            return new JSONObject(call(url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray callAPIJsonArray(final String url)
    {
        try
        {
            return new JSONArray(call(url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same client setup as MenuManager.downloadBitmap: 10 s timeouts, abort on error, and the
     * connections always shut down.
     */
    private static String call(final String url) throws Exception
    {
        final int timeOut = 10000;
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);

        final HttpClient client = new DefaultHttpClient(httpParams);
        final HttpRequestBase request = new HttpGet(url.replace(API_ORIGIN, System.getProperty("jcdecaux.url", API_ORIGIN)));

        try
        {
            final HttpResponse response = client.execute(request);

            // A non-200 status is turned into an exception, so the catch below aborts the request
            // and the public methods return null instead of parsing an error body.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
            }

            return EntityUtils.toString(response.getEntity(), "utf-8");
        }
        catch (Exception e)
        {
            // Aborting releases the request's connection; rethrowing lets callAPI or
            // callAPIJsonArray turn the failure into null.
            request.abort();
            throw e;
        }
        finally
        {
            // This also runs on success, but only after the body has been read into a String, so
            // the returned text no longer needs the connection.
            client.getConnectionManager().shutdown();
        }
    }
}
