package ca.melvatro.otnvvrlib;

import android.os.Handler;
import android.os.Looper;

import org.webrtc.PeerConnection;

/**
 * One virtual visit: a call on a conference node.
 */
public class OTNVirtualVisit {
    protected static String conferenceNodeURL;
    protected static String conferenceNodeAlias;
    // The call's PeerConnection, null while no call is on; the token is refreshed only while it is set.
    protected static PeerConnection peerConnection;
    protected static Handler tokenRefreshHandler = new Handler(Looper.getMainLooper());
}
