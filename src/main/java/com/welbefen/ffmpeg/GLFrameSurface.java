/*
 * Adds nothing to GLSurfaceView but a constructor for use from code, so a renderer must be set on
 * it before use.
 */
package com.welbefen.ffmpeg;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the call and monitor video is drawn on by a GLFrameRenderer.
 */
public class GLFrameSurface extends GLSurfaceView {

	public GLFrameSurface(Context context) {
		super(context);
	}
}
