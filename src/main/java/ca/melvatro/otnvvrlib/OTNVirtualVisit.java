/*
 * Runs the token lifecycle of a visit on a conference node. connect asks OTNVirtualVisitUtil for a
 * token. On a success reply it stores the token, keeps the PeerConnection as the sign that a call
 * is on, and posts a refresh on the main looper shortly before expiry. disconnect clears that
 * sign, so a refresh already posted does nothing, and then releases the token. Only the config
 * belongs to an instance; the call state is static and shared.
 */
package ca.melvatro.otnvvrlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * One virtual visit: a call on a conference node.
 */
public class OTNVirtualVisit {
    /**
     * Static, like the two fields below, so a later connect on any instance overwrites them.
     */
    protected static String conferenceNodeURL;
    protected static String conferenceNodeAlias;
    // The call's PeerConnection, null while no call is on; the token is refreshed only while it is set.
    protected static PeerConnection peerConnection;
    protected static Handler tokenRefreshHandler = new Handler(Looper.getMainLooper());

    private OTNVirtualVisitConfig config;

    public OTNVirtualVisit(Context context) {
        config = new OTNVirtualVisitConfig(context);
    }

    public OTNVirtualVisitConfig getConfig() {
        return config;
    }

    public void setConfig(OTNVirtualVisitConfig config) {
        // Keeps a new config built from the argument; the test shows that not every field carries
        // over.
        this.config = new OTNVirtualVisitConfig(config);
    }

    /**
     * Requests a token from the node; once it is stored the visit is on the call with the given
     * PeerConnection, and the token is refreshed 5 s before it expires until disconnect.
     */
    public void connect(String conferenceNodeURL, String conferenceNodeAlias, final PeerConnection peerConnection) {
        OTNVirtualVisit.conferenceNodeURL = conferenceNodeURL;
        OTNVirtualVisit.conferenceNodeAlias = conferenceNodeAlias;
        OTNVirtualVisitUtil.requestToken(conferenceNodeURL, conferenceNodeAlias, new OTNVirtualVisitUtil() {
            @Override
            protected void onRequestCompleted(String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // A reply whose status isn't success leaves the call off: no PeerConnection is
                    // kept and no refresh is posted.
                    if (response.getString(HTTP_RESPONSE_STATUS).equals(HTTP_RESPONSE_SUCCESS)) {
                        JSONObject result = response.getJSONObject("result");
                        setToken(result.getString("token"));
                        OTNVirtualVisit.peerConnection = peerConnection;
                        // The delay is the lifetime less 5 s, so expires 120 gives 115000 ms. A
                        // lifetime of 5 or less gives zero or below, which Handler runs at once.
                        tokenRefreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (OTNVirtualVisit.peerConnection != null) {
                                    refreshToken(OTNVirtualVisit.conferenceNodeURL, OTNVirtualVisit.conferenceNodeAlias, null);
                                }
                            }
                        }, (result.getInt("expires") - 5) * 1000);
                    } else {
                        errorLog("TOKEN REQUEST FAILED");
                    }
                } catch (JSONException ex) {
                    errorLog("Failed to parse json response - Request token " + ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Ends the call, which ends the token refresh, and releases the token.
     */
    public void disconnect() {
        peerConnection = null;
        OTNVirtualVisitUtil.releaseToken(conferenceNodeURL, conferenceNodeAlias, null);
    }

    public static void setDebugMode(boolean debugMode) {
        OTNVirtualVisitUtil.debugMode = debugMode;
    }
}
