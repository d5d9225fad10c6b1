/*
 * Each test gets a fresh HTTPS node on a free port (port 0) that issues 120 s tokens and is
 * stopped afterwards. The visit's static URL, alias and call are reset to match, so nothing leaks
 * from an earlier test.
 */
package ca.melvatro.otnvvrlib;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import conference.ConferenceNode;

/**
 * Starts the stand-in conference node for each test, on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NodeTestBase {
    ConferenceNode node;

    @Before
    public void startNode() throws Exception {
        node = new ConferenceNode(0, 120);
        // Each request runs at once; its onPostExecute waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OTNVirtualVisit.conferenceNodeURL = node.url();
        OTNVirtualVisit.conferenceNodeAlias = "meet";
        OTNVirtualVisit.peerConnection = null;
    }

    @After
    public void stopNode() {
        node.stop();
    }

    String lastLine() {
        // The newest log entry; this throws if the node has logged nothing yet.
        return node.log.get(node.log.size() - 1);
    }
}
