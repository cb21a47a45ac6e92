/*
 * Stores each setting it is given and tracks only whether the engine is set up and running:
 * startVoE counts as running only after initVoE, and dispose stops it and then clears the setup.
 * Unlike the native voice engine it imitates, it captures, sends and plays no audio on the rx and
 * tx ports.
 */
package com.welbefen.call.internal;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the native WebRTC voice engine (a device: it sends and plays the call's audio over
 * UDP). It keeps the settings it is given and whether it runs; the speaker goes through
 * AudioManager.
 */
public class MediaEngine {
	private final AudioManager audioManager;
	private boolean initialized;
	private boolean running;
	private String remoteIp;
	private boolean audio;
	private int audioCodec;
	private int audioRxPort;
	private int audioTxPort;
	private boolean debuging;
	private int localSSRC;
	private boolean ec;
	private boolean ns;
	private boolean agc;

	public MediaEngine(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void initVoE() {
		initialized = true;
	}

	public void startVoE() {
		running = initialized;
	}

	public void stopVoe() {
		running = false;
	}

	public void disposeVoe() {
		initialized = false;
	}

	public void dispose() {
		stopVoe();
		disposeVoe();
	}

	public boolean isRunning() {
		return running;
	}

	/** The stand-in's codec list starts with iSAC. */
	public int getIsacIndex() {
		return 0;
	}

	public void setSpeaker(boolean enable) {
		audioManager.setSpeakerphoneOn(enable);
	}

	public boolean speakerEnabled() {
		return audioManager.isSpeakerphoneOn();
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public void setAudioRxPort(int audioRxPort) {
		this.audioRxPort = audioRxPort;
	}

	public int getAudioRxPort() {
		return audioRxPort;
	}

	public void setAudioTxPort(int audioTxPort) {
		this.audioTxPort = audioTxPort;
	}

	public int getAudioTxPort() {
		return audioTxPort;
	}

	public void setDebuging(boolean debuging) {
		this.debuging = debuging;
	}

	public void setLocalSSRC(int localSSRC) {
		this.localSSRC = localSSRC;
	}

	public int getLocalSSRC() {
		return localSSRC;
	}

	public void setEc(boolean ec) {
		this.ec = ec;
	}

	public void setNs(boolean ns) {
		this.ns = ns;
	}

	public void setAgc(boolean agc) {
		this.agc = agc;
	}

	@Override
	public String toString() {
		return "VoE " + (running ? "running" : "stopped") + " to " + remoteIp + " rx " + audioRxPort + " tx "
				+ audioTxPort + " ssrc " + localSSRC + " codec " + audioCodec + " audio " + audio + " ec " + ec
				+ " ns " + ns + " agc " + agc + " debug " + debuging;
	}
}
