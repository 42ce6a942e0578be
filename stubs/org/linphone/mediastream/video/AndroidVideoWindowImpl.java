// Stand-in for the SIP library's video window: holds the render and preview surfaces and a listener; renders nothing.
package org.linphone.mediastream.video;

import android.view.SurfaceView;

public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private SurfaceView mRenderingSurface;
	private SurfaceView mPreviewSurface;
	private VideoWindowListener mListener;

	/**
	 * Unlike the library's window, no surface callbacks are hooked, so the listener is never
	 * called.
	 */
	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
		mRenderingSurface = renderingSurface;
		mPreviewSurface = previewSurface;
		mListener = listener;
	}

	public synchronized void release() {
		mRenderingSurface = null;
		mPreviewSurface = null;
		mListener = null;
	}
}
