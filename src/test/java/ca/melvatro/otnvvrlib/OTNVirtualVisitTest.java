/*
 * Drives OTNVirtualVisit against the node from NodeTestBase, moving the paused main looper through
 * virtual time so that token replies and scheduled refreshes run, then checks the node's log and
 * the stored token.
 */
package ca.melvatro.otnvvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;

public class OTNVirtualVisitTest extends NodeTestBase {
    OTNVirtualVisit visit = new OTNVirtualVisit(RuntimeEnvironment.getApplication());

    @Test
    public void setConfigCopiesTheListedFields() {
        OTNVirtualVisitConfig config = new OTNVirtualVisitConfig(visit.getConfig());
        config.VIDEO_WIDTH = 640;
        config.VIDEO_MAX_BITRATE = 500;
        visit.setConfig(config);
        assertEquals(640, visit.getConfig().VIDEO_WIDTH);
        // 500 was set on the copy, yet 1920 comes back, so setConfig doesn't carry every field
        // over.
        assertEquals(1920, visit.getConfig().VIDEO_MAX_BITRATE);
    }

    @Test
    public void connectRequestsThenRefreshesTheToken() {
        visit.connect(node.url(), "meet", new PeerConnection());
        ShadowLooper.idleMainLooper();
        String token = OTNVirtualVisitUtil.getToken();
        assertTrue(lastLine().startsWith("/api/client/v2/conferences/meet/request_token token=null -> 200"));
        assertTrue(lastLine().contains("\"token\":\"" + token));
        for (int refresh = 1; refresh <= 2; refresh++) {
            // 115 s is the node's 120 s lifetime less the 5 s margin, so each step fires one
            // refresh, and that refresh's reply schedules the next.
            ShadowLooper.idleMainLooper(115, TimeUnit.SECONDS);
            assertTrue(lastLine().startsWith("/api/client/v2/conferences/meet/refresh_token token=" + token + " -> 200"));
            token = OTNVirtualVisitUtil.getToken();
        }
        // The request plus two refreshes.
        assertEquals(3, node.log.size());
    }

    @Test
    public void disconnectReleasesTheTokenAndEndsTheRefresh() {
        visit.connect(node.url(), "meet", new PeerConnection());
        ShadowLooper.idleMainLooper();
        visit.disconnect();
        // 600 s would cover five refreshes, so a log that holds only the request and the release
        // shows that the cleared call stopped them.
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertTrue(lastLine().contains("release_token token=" + OTNVirtualVisitUtil.getToken() + " -> 200"));
        assertEquals(2, node.log.size());
    }

    @Test
    public void failedConnectLeavesTheVisitOffTheCall() {
        // The node answers an empty alias with status failed, so connect keeps no PeerConnection
        // and schedules nothing.
        visit.connect(node.url(), "", new PeerConnection());
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertNull(OTNVirtualVisit.peerConnection);
        assertEquals(1, node.log.size());
    }

    @Test
    public void debugModeGatesTheLogs() {
        OTNVirtualVisit.setDebugMode(false);
        OTNVirtualVisitUtil.sendRequest("http://localhost:1/", null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("debug_log").isEmpty());
        OTNVirtualVisit.setDebugMode(true);
        // This is checked without an idle, so the entry comes from the request's own run, not from
        // a reply posted to the main looper.
        OTNVirtualVisitUtil.sendRequest("http://localhost:1/", null, null);
        assertFalse(ShadowLog.getLogsForTag("debug_log").isEmpty());
    }
}
