package com.welbefen.ffmpeg;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the OpenGL YUV renderer (a renderer is not rebuilt here): it keeps the picture size
 * and the last frame's planes it is given and asks the surface to draw.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
	private final GLSurfaceView surface;
	private int frameWidth;
	private int frameHeight;
	private byte[] y;
	private byte[] u;
	private byte[] v;
	private int frames;

	/** The listener is not used by the stand-in. */
	public GLFrameRenderer(Object listener, GLSurfaceView surface, int screenWidth, int screenHeight) {
		this.surface = surface;
	}

	public void update(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	public void update(byte[] y, byte[] u, byte[] v, int width, int height) {
		this.y = y;
		this.u = u;
		this.v = v;
		frameWidth = width;
		frameHeight = height;
		frames++;
		surface.requestRender();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getFrames() {
		return frames;
	}

	public byte[][] getPlanes() {
		return new byte[][] { y, u, v };
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// the stand-in draws nothing
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// the stand-in draws nothing
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// the stand-in draws nothing
	}
}
