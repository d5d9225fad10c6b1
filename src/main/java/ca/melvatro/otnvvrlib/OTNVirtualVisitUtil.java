/*
 * Sends JSON POST requests over HTTPS on background AsyncTasks and keeps a single static session
 * token, which is attached as a "token" header to every request while it is non-empty. A caller
 * can subclass, override onRequestCompleted and onRequestFailed, and pass itself as the callback.
 * A caller can also pass a null callback, in which case the response is only logged. requestToken
 * clears the token and asks the conference node for a new one, and the response goes to the
 * callback. A successful refreshToken response stores the new token and, while
 * OTNVirtualVisit.peerConnection exists, schedules the next refresh on
 * OTNVirtualVisit.tokenRefreshHandler.
 */
package ca.melvatro.otnvvrlib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For internal use only
 */

class OTNVirtualVisitUtil {
    protected static String HTTP_RESPONSE_SUCCESS = "success";
    protected static String HTTP_RESPONSE_STATUS = "status";
    protected static String HTTP_RESPONSE_FAILED = "failed";
    protected static String HTTP_RESPONSE_INVALID_TOKEN = "invalid token";
    protected static boolean debugMode = true;

    private static String TAG = "debug_log";
    private static  String token = "";

    private static class RequestTask extends AsyncTask<String, Void, String> {

        String url;
        String[] paramNames;
        String[] paramValues;
        /**
         * This callback subclass receives the result. It is set to null after a failure so that
         * onPostExecute does not report the same request a second time.
         */
        OTNVirtualVisitUtil cb;
        /**
         * Only takes effect when cb is null, because a non-null cb takes the first branch in
         * onPostExecute.
         */
        boolean refreshToken = false;

        RequestTask(OTNVirtualVisitUtil cb, String url, String[] paramNames, String[] paramValues, boolean refreshToken) {
            this.url = url;
            this.paramNames = paramNames;
            this.paramValues = paramValues;
            this.cb = cb;
            this.refreshToken = refreshToken;
        }

        @Override
        protected void onPreExecute() {
            // no op
        }

        /**
         * Runs off the main thread. It posts the body and returns the response text, which comes
         * from the error stream when the status is not 200. On an exception it calls
         * onRequestFailed from this background thread and returns an empty string.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(this.url);

                debugLog("Request: " + this.url);

                JSONObject jsonObject = new JSONObject();
                // With no parameter names the body stays empty, as it does for the three token
                // requests.
                String query = "";

                if(paramNames != null)
                {
                    for (int i=0; i<paramNames.length; i++)
                    {

                        // Names and values are paired by index, so paramValues must be at least as
                        // long as paramNames.
                        jsonObject.put(paramNames[i], paramValues[i]);
                    }

                    query = jsonObject.toString();
                }

                debugLog("Query: "+query);

                // The cast needs an https URL. For an http URL it throws ClassCastException, and
                // the catch block reports that as a failure.
                conn = (HttpsURLConnection)url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Cache-Control", "no-cache");
                // A cleared token sends no header at all, rather than an empty one.
                if(!token.isEmpty()) {
                    debugLog("Token: [redacted]");
                    conn.setRequestProperty("token", token);
                }
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(query);
                out.flush();
                out.close();

                int responseCode = conn.getResponseCode();
                InputStream inputStream;

                // Get input stream depending on success or failure of request call.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                } else  {
                    // Something went wrong. Get the error stream. (For debugging)
                    inputStream = conn.getErrorStream();
                    debugLog("Request was not successful - " + responseCode);
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets a trailing newline, so a one-line body {"status":"success"}
                    // is returned as that text plus "\n".
                    sb.append(line).append("\n");
                }
                String response = sb.toString();

                br.close();
                conn.disconnect();

                return response;
            }
            catch(Exception e) {
                String errorMessage = "httpsurlconnection error - "+e.getLocalizedMessage();

                errorLog(errorMessage );
                if (conn != null) {
                    conn.disconnect();
                }
                if (this.cb != null) {
                    this.cb.onRequestFailed(errorMessage);
                }
                // After this, onPostExecute calls no callback, and with refreshToken false it does
                // nothing but log the empty string.
                this.cb = null;
                return "";
            }
        }

        @Override
        protected void onPostExecute(String results) {
            debugLog("Response: " + results);


            // Runs on the main thread. When a callback exists it gets the raw text, and the token
            // logic below is skipped.
            if (cb != null){
                cb.onRequestCompleted(results);
            } else if (refreshToken) {
                try {
                    JSONObject response = new JSONObject(results);
                    if (response.getString(HTTP_RESPONSE_STATUS).equals(HTTP_RESPONSE_SUCCESS))
                    {
                        JSONObject result = response.getJSONObject("result");
                        setToken(result.getString("token"));
                        // The value is taken as seconds. For expires = 120 the delay is (120 - 5)
                        // * 1000 = 115000 ms, so the refresh runs 5 s before expiry.
                        int expireTime = result.getInt("expires");

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Call again 5sec before token expires - token refresh is carried out only when on a call
                                if ( OTNVirtualVisit.peerConnection != null )
                                {
                                    // Passing a null callback keeps each refresh on the branch
                                    // that reschedules the next one, so refreshes continue in a
                                    // chain.
                                    refreshToken(OTNVirtualVisit.conferenceNodeURL,OTNVirtualVisit.conferenceNodeAlias,null);
                                }
                            }
                        };
                        // The next refresh is scheduled only after a successful status. A failed
                        // refresh or a parse error stops the chain.
                        OTNVirtualVisit.tokenRefreshHandler.postDelayed(runnable, (expireTime-5)*1000);
                    }
                    else
                    {
                        errorLog("TOKEN REFRESH FAILED");
                    }
                }
                catch (JSONException ex)
                {
                    errorLog("Faied to parse json response - Refresh token "+ex.getLocalizedMessage());
                }
            }
        }

    }


    protected OTNVirtualVisitUtil(){}
    protected OTNVirtualVisitUtil(String url, String[] paramNames, String[] paramValues){
        // Creating the subclass sends the request at once, with the new instance as its callback.
        new RequestTask(this,url, paramNames, paramValues,false).execute();
    }

    protected static void sendRequest(String url, String[] paramNames, String[] paramValues)
    {
        // With no callback the response is only written to the debug log.
        new RequestTask(null,url,paramNames,paramValues,false).execute();
    }

    protected static void sendRequest(String url, String[] paramNames, String[] paramValues, OTNVirtualVisitUtil cb){
        new RequestTask(cb,url, paramNames, paramValues,false).execute();
    }

	protected void onRequestCompleted(String responseString) {
    }

	protected void onRequestFailed(String errorResponseString) {
    }

    // Token sent with every request
    protected static void setToken(String tk)
    {
        token = tk;
    }

    protected static String getToken()
    {
        return token;
    }

    // Clears the current token and requests a new one
    protected static void requestToken(String conferenceNodeURL,String conferenceNodeAlias, OTNVirtualVisitUtil cb)
    {
        // Clearing the token first means this request goes out without the old token header.
        setToken("");
        // Create request URL
        String url = conferenceNodeURL+"/api/client/v2/conferences/"+conferenceNodeAlias+"/request_token";

        // Make request
        new RequestTask(cb,url,null,null,false).execute();
    }

    /**
     * Pass a null cb so that a successful response stores the token and schedules the next
     * refresh. A non-null cb only receives the raw response.
     */
    protected static void refreshToken(String conferenceNodeURL, String conferenceNodeAlias, OTNVirtualVisitUtil cb)
    {
        // Create request URL
        String url = conferenceNodeURL+"/api/client/v2/conferences/"+conferenceNodeAlias+"/refresh_token";

        // Make request
        new RequestTask(cb,url,null,null,true).execute();
    }


    protected static void releaseToken(String conferenceNodeURL,String conferenceNodeAlias, OTNVirtualVisitUtil cb)
    {
        // Create request URL
        String url = conferenceNodeURL+"/api/client/v2/conferences/"+conferenceNodeAlias+"/release_token";

        // Make request
        new RequestTask(cb,url,null,null,false).execute();
    }

    /*
       Log function with toggle
    */
    protected static void debugLog(String s){
        // debugMode starts as true, so both log methods write until it is set to false.
        if(OTNVirtualVisitUtil.debugMode) Log.d(OTNVirtualVisitUtil.TAG, s);
    }

    protected static void errorLog(String s){
        if(OTNVirtualVisitUtil.debugMode) Log.e(OTNVirtualVisitUtil.TAG, s);
    }
}
