/*
 * Tests OTNVirtualVisitUtil's request helpers directly against the node. Recorder is a subclass
 * whose URL constructor sends a request, and it captures what reaches onRequestCompleted or
 * onRequestFailed. issueToken fetches a fresh token without storing it. Each test sets the static
 * token and call state by hand, then advances the main looper and reads which requests the node
 * logged.
 */
package ca.melvatro.otnvvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;

public class OTNVirtualVisitUtilTest extends NodeTestBase {
    /**
     * Keeps the last reply of each kind; a field stays null if that callback never ran.
     */
    static class Recorder extends OTNVirtualVisitUtil {
        String completed;
        String failed;

        Recorder() {
        }

        Recorder(String url, String[] paramNames, String[] paramValues) {
            super(url, paramNames, paramValues);
        }

        @Override
        protected void onRequestCompleted(String responseString) {
            completed = responseString;
        }

        @Override
        protected void onRequestFailed(String errorResponseString) {
            failed = errorResponseString;
        }
    }

    /**
     * Returns the token from the reply without storing it, so each test decides whether to call
     * setToken.
     */
    String issueToken() throws Exception {
        Recorder recorder = new Recorder();
        OTNVirtualVisitUtil.requestToken(node.url(), "meet", recorder);
        ShadowLooper.idleMainLooper();
        return new JSONObject(recorder.completed).getJSONObject("result").getString("token");
    }

    @Test
    public void requestSendsParamsAndTokenAndHandsOnEveryReply() throws Exception {
        String conference = node.url() + "/api/client/v2/conferences/meet/";
        OTNVirtualVisitUtil.setToken(issueToken());
        // The node echoes display_name from the body into its reply, which is how the sent
        // parameter becomes visible.
        Recorder recorder = new Recorder(conference + "refresh_token", new String[]{"display_name"}, new String[]{"Ann"});
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", new JSONObject(recorder.completed).getJSONObject("result").getString("display_name"));

        // The token was dropped by the refresh: 403, and its body still reaches onRequestCompleted.
        recorder = new Recorder(conference + "refresh_token", null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"status\":\"failed\",\"result\":\"invalid token\"}\n", recorder.completed);

        // An empty alias between the slashes gets 404 with status failed, and that reply too goes
        // to onRequestCompleted, not onRequestFailed.
        recorder = new Recorder(node.url() + "/api/client/v2/conferences//request_token", null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("failed", new JSONObject(recorder.completed).getString("status"));
        assertNull(recorder.failed);
    }

    @Test
    public void plainHttpFails() {
        Recorder recorder = new Recorder("http://localhost:1/", null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.failed.startsWith("httpsurlconnection error"));
        assertNull(recorder.completed);
    }

    @Test
    public void requestTokenSendsNoToken() throws Exception {
        // The stale stored token isn't sent: the node logs token=null, and afterwards the stored
        // token is empty rather than still stale.
        OTNVirtualVisitUtil.setToken("stale");
        String token = issueToken();
        assertTrue(lastLine().startsWith("/api/client/v2/conferences/meet/request_token token=null -> 200"));
        assertEquals("", OTNVirtualVisitUtil.getToken());
        // 32 characters, because the node hex-encodes 16 random bytes.
        assertEquals(32, token.length());
    }

    @Test
    public void refreshChainRunsWhileOnCall() throws Exception {
        OTNVirtualVisitUtil.setToken(issueToken());
        // Any non-null PeerConnection marks the call as on, which is all the refresh chain checks.
        OTNVirtualVisit.peerConnection = new PeerConnection();
        OTNVirtualVisitUtil.refreshToken(node.url(), "meet", null);
        ShadowLooper.idleMainLooper();
        String first = OTNVirtualVisitUtil.getToken();
        assertTrue(lastLine().contains("200 {\"status\":\"success\",\"result\":{\"token\":\"" + first));

        // At 114 s the follow-up hasn't fired and the log holds only the request and the first
        // refresh. One more second reaches the 115 s delay.
        ShadowLooper.idleMainLooper(114, TimeUnit.SECONDS);
        assertEquals(2, node.log.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lastLine().contains("refresh_token token=" + first + " -> 200"));
        assertNotEquals(first, OTNVirtualVisitUtil.getToken());

        // Ending the call stops the chain: 600 s later no fourth request has been made.
        OTNVirtualVisit.peerConnection = null;
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertEquals(3, node.log.size());
    }

    @Test
    public void failedRefreshStoresAndSchedulesNothing() {
        // A token the node never issued gets 403, so even with the call on, no new token is stored
        // and no refresh is scheduled.
        OTNVirtualVisitUtil.setToken("unknown");
        OTNVirtualVisit.peerConnection = new PeerConnection();
        OTNVirtualVisitUtil.refreshToken(node.url(), "meet", null);
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertEquals(1, node.log.size());
        assertEquals("unknown", OTNVirtualVisitUtil.getToken());
    }

    @Test
    public void releaseTokenDropsIt() throws Exception {
        String token = issueToken();
        OTNVirtualVisitUtil.setToken(token);
        Recorder recorder = new Recorder();
        OTNVirtualVisitUtil.releaseToken(node.url(), "meet", recorder);
        ShadowLooper.idleMainLooper();
        assertTrue(new JSONObject(recorder.completed).getBoolean("result"));
        assertTrue(lastLine().contains("release_token token=" + token + " -> 200"));

        // Reusing the released token now gets 403 invalid token, still delivered to
        // onRequestCompleted.
        OTNVirtualVisitUtil.refreshToken(node.url(), "meet", recorder);
        ShadowLooper.idleMainLooper();
        assertEquals("invalid token", new JSONObject(recorder.completed).getString("result"));
    }
}
