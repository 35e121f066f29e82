/*
 * Installs its renderer at construction; later setRenderer calls swap it, and the GL thread reruns
 * onSurfaceCreated on the new one.
 */
package com.welletor.dmd_lib;

import android.content.Context;

/**
 * The GL view that shows and stitches panoramas. One instance is shared through Globals and
 * handed from screen to screen with setRenderer.
 */
public class ViewerGLView extends GLSurfaceView2 {

	public ViewerGLView(Context context, GLSurfaceView2.Renderer renderer) {
		super(context);
		setRenderer(renderer);
	}
}
