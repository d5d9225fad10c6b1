/*
 * Holds the call settings for a virtual visit as public, mutable fields with defaults: video
 * enabled with hardware acceleration, 1280x720 at 30 fps, a 1920 Kbps start and maximum bitrate,
 * H264 High video and opus audio. The public copy constructor builds a new instance from another
 * one's values through setConfiguration.
 */
package ca.melvatro.otnvvrlib;

import android.content.Context;

public class OTNVirtualVisitConfig {
	/*
	 * CODEC STRINGS
	 */
	protected static final String VIDEO_CODEC_H264 = "H264";
	protected static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
	protected static final String VIDEO_CODEC_H264_HIGH = "H264 High";
	protected static final String VIDEO_CODEC_VP8 = "VP8";
	protected static final String VIDEO_CODEC_VP9 = "VP9";
	protected static final String AUDIO_CODEC_OPUS = "opus";
	protected static final String AUDIO_CODEC_ISAC = "ISAC";

	public boolean ENABLE_VIDEO_HW_ACCELERATION = true;

	/*
	 * VIDEO CONFIG
	 */
	// Disables video call
	public boolean ENABLE_VIDEO_CALL = true;

	public int VIDEO_WIDTH = 1280;
	public int VIDEO_HEIGHT = 720;
	public int VIDEO_FPS = 30;
	public int START_BITRATE = 1920; // Kbps

	/*
	 * Codec settings
	 */
	public int VIDEO_MAX_BITRATE = 1920;
	/**
	 * Holds one of the codec name strings declared above, and stays at H264 High unless a caller
	 * changes it.
	 */
	public String VIDEO_CODEC = VIDEO_CODEC_H264_HIGH;
	public String AUDIO_CODEC = AUDIO_CODEC_OPUS;

	protected int BPS_IN_KBPS = 1000;
	protected boolean DEFAULT = true;

	protected OTNVirtualVisitConfig(Context context){
		setConfiguration(this);
	}

	public OTNVirtualVisitConfig(OTNVirtualVisitConfig config){
		setConfiguration(config);
	}

	/**
	 * Copies eight settings from config into this instance. VIDEO_MAX_BITRATE, BPS_IN_KBPS and
	 * DEFAULT are not copied, so a copy keeps their initial values.
	 */
	private void setConfiguration(OTNVirtualVisitConfig config){
		this.ENABLE_VIDEO_HW_ACCELERATION = config.ENABLE_VIDEO_HW_ACCELERATION;
		this.ENABLE_VIDEO_CALL = config.ENABLE_VIDEO_CALL;
		this.VIDEO_FPS = config.VIDEO_FPS;
		this.VIDEO_WIDTH = config.VIDEO_WIDTH;
		this.VIDEO_HEIGHT = config.VIDEO_HEIGHT;
		this.VIDEO_CODEC = config.VIDEO_CODEC;
		this.AUDIO_CODEC = config.AUDIO_CODEC;
		this.START_BITRATE = config.START_BITRATE;

	}
}
