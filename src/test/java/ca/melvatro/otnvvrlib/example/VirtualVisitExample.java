/*
 * Runs one visit outside the test suite. It sets a 640x360 config, connects with a bare
 * PeerConnection, lets virtual time pass for the refreshes, then disconnects, printing the
 * library's logs to standard output.
 */
package ca.melvatro.otnvvrlib.example;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.webrtc.PeerConnection;

import ca.melvatro.otnvvrlib.OTNVirtualVisit;
import ca.melvatro.otnvvrlib.OTNVirtualVisitConfig;

/**
 * One visit on the node that the system properties node.url and node.alias give, under Robolectric:
 * mvn -q test -Dtest=VirtualVisitExample -Dnode.url=https://localhost:8443 -Dnode.alias=meet
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualVisitExample {
    @Test
    public void visit() {
        ShadowLog.stream = System.out;
        // Requests run at once, so that virtual time can pass for the token's refreshes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        OTNVirtualVisit visit = new OTNVirtualVisit(RuntimeEnvironment.getApplication());
        OTNVirtualVisitConfig config = new OTNVirtualVisitConfig(visit.getConfig());
        config.VIDEO_WIDTH = 640;
        config.VIDEO_HEIGHT = 360;
        visit.setConfig(config);

        visit.connect(System.getProperty("node.url"), System.getProperty("node.alias"), new PeerConnection());
        // Against a node with 120 s tokens, 400 s of virtual time covers refreshes at 115, 230 and
        // 345 s.
        ShadowLooper.idleMainLooper(400, TimeUnit.SECONDS);
        visit.disconnect();
        // Lets the release reply be handled before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
