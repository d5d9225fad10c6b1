/*
 * Stand-in for WebRTC's org.webrtc.PeerConnection, whose media engine runs only on a device. The
 * library calls no member of it: it only tells whether a call is on.
 */
package org.webrtc;

/**
 * Created here with a bare constructor, unlike WebRTC, where a PeerConnection is obtained from
 * PeerConnectionFactory.createPeerConnection.
 */
public class PeerConnection {
}
