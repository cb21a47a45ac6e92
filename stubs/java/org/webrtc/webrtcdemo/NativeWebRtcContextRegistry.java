package org.webrtc.webrtcdemo;

/**
 * Stand-in for the native WebRTC library's context registry; TalkClient only declares a field of
 * this type.
 */
public class NativeWebRtcContextRegistry {
}
