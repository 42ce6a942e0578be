/*
 * Displays an MJPEG camera stream as a View. setSource halts any running Player, clears the last
 * frame and starts a new daemon Player thread. That thread opens the HTTP connection, cuts each
 * JPEG out of the byte stream through readJpeg and next, decodes it and hands the bitmap to
 * newFrame. setSource, stopPlayback and newFrame share the view's lock, so a frame from a replaced
 * Player is dropped by comparing it with mPlayer. onDraw runs on the UI thread and only reads the
 * volatile fields, placing the frame by display mode and overlaying the measured rate.
 */
package org.linphone.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an MJPEG (multipart JPEG over HTTP) camera stream. The stream is read on a thread of its
 * own; each JPEG between its start (FF D8) and end (FF D9) markers is decoded and drawn.
 */
public class MjpegView extends View {
	public static final int SIZE_BEST_FIT = 4;
	private static final String DEFAULT_FPS = "35";
	/**
	 * Upper bound on one buffered frame; readJpeg discards a frame that grows past this many bytes
	 * and waits for the next start marker.
	 */
	private static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;

	private Player mPlayer;
	/**
	 * Written by the Player thread through newFrame and read by onDraw without locking, hence
	 * volatile; null means nothing is drawn.
	 */
	private volatile Bitmap mFrame;
	private volatile int mMeasuredFps;
	private volatile boolean mShowFps;
	private volatile int mDisplayMode = SIZE_BEST_FIT;
	private final Paint mFpsPaint = new Paint();
	private final Rect mDst = new Rect();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFpsPaint.setColor(Color.WHITE);
		mFpsPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
		mFpsPaint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	public synchronized void setSource(String url, String user, String password, String fps) {
		// The old Player is halted before mPlayer is replaced, so any frame it still delivers
		// fails the identity check in newFrame.
		stopPlayback();
		mFrame = null;
		mMeasuredFps = 0;
		postInvalidate();
		mPlayer = new Player(url, user, password, fps);
		mPlayer.start();
	}

	public synchronized void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.halt();
			mPlayer = null;
		}
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
		postInvalidate();
	}

	public void showFps(boolean show) {
		mShowFps = show;
		postInvalidate();
	}

	private synchronized void newFrame(Player player, Bitmap frame, int fps) {
		// Frames from a Player that setSource or stopPlayback has already replaced or cleared are
		// ignored here, under the same lock those methods hold.
		if (player == mPlayer) {
			mFrame = frame;
			mMeasuredFps = fps;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Read once into a local, because the Player thread may swap mFrame during drawing.
		Bitmap frame = mFrame;
		if (frame == null) {
			return;
		}
		int w = getWidth(), h = getHeight();
		if (mDisplayMode == SIZE_BEST_FIT) {
			// Scaled to fit the view, keeping the frame's aspect, centred
			float scale = Math.min((float) w / frame.getWidth(), (float) h / frame.getHeight());
			int fw = Math.round(frame.getWidth() * scale), fh = Math.round(frame.getHeight() * scale);
			// Example: a 1000x500 view and a 640x480 frame give scale min(1.5625, 1.0417) =
			// 1.0417, so fw 667 and fh 500, and mDst becomes (166, 0, 833, 500).
			mDst.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
		} else { // other modes: natural size, centred
			mDst.set((w - frame.getWidth()) / 2, (h - frame.getHeight()) / 2,
					(w + frame.getWidth()) / 2, (h + frame.getHeight()) / 2);
		}
		canvas.drawBitmap(frame, null, mDst, null);
		if (mShowFps) {
			// ascent() is negative, so subtracting it puts the text's top about 8 px below the
			// frame's top edge rather than its baseline.
			canvas.drawText(mMeasuredFps + " fps", mDst.left + 8, mDst.top + 8 - mFpsPaint.ascent(), mFpsPaint);
		}
	}

	private class Player extends Thread {
		private final String mUrl, mUser, mPassword;
		/**
		 * Minimum spacing between frames in milliseconds, derived from the requested rate.
		 */
		private final long mFrameInterval;
		private volatile boolean mRunning = true;
		private volatile HttpURLConnection mConnection;
		private final byte[] mBuffer = new byte[16384];
		private int mPos, mLength;

		Player(String url, String user, String password, String fps) {
			super("MjpegView");
			setDaemon(true);
			mUrl = url;
			mUser = user;
			mPassword = password;
			double rate;
			try {
				// A null fps throws NullPointerException from trim(), which is caught like a
				// malformed number and falls back to the default.
				rate = Double.parseDouble(fps.trim());
			} catch (RuntimeException e) {
				rate = 0;
			}
			// Also catches NaN, zero and negative rates, since !(rate > 0) is true for all of
			// them.
			if (!(rate > 0) || Double.isInfinite(rate)) {
				rate = Double.parseDouble(DEFAULT_FPS);
			}
			// Example: "10" gives 100 ms; a bad value uses 35 fps, giving 1000 / 35 = 28.57,
			// truncated to 28 ms.
			mFrameInterval = (long) (1000 / rate);
		}

		void halt() {
			mRunning = false;
			// interrupt() ends a pending Thread.sleep, and disconnecting the connection unblocks a
			// read in progress.
			interrupt();
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				mConnection = connection;
				// The connection is published before this check, so a halt() racing with
				// openConnection either sees the connection and disconnects it or is caught by
				// this flag.
				if (!mRunning) {
					return;
				}
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				if (mUser != null && mUser.length() > 0) {
					String credentials = mUser + ":" + (mPassword == null ? "" : mPassword);
					// NO_WRAP keeps the encoded credentials on a single header line.
					connection.setRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				long last = 0, second = System.currentTimeMillis();
				int frames = 0, fps = 0;
				while (mRunning && readJpeg(in, jpeg)) {
					Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
					if (frame == null) {
						continue;
					}
					long now = System.currentTimeMillis();
					frames++;
					// The rate is recomputed only once at least a second has passed; e.g. 30
					// frames in 1020 ms gives round(29.41) = 29.
					if (now - second >= 1000) {
						fps = (int) Math.round(frames * 1000.0 / (now - second));
						frames = 0;
						second = now;
					}
					newFrame(this, frame, fps);
					// Paces display to mFrameInterval; on the first frame last is 0, so wait is
					// negative and nothing sleeps.
					long wait = last + mFrameInterval - now;
					if (wait > 0) {
						Thread.sleep(wait);
					}
					last = System.currentTimeMillis();
				}
			} catch (IOException | InterruptedException | RuntimeException e) {
				// refused, unauthorised, closed or stopped: the thread ends, the view keeps its frame
			} finally {
				HttpURLConnection connection = mConnection;
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** Reads the next JPEG (FF D8 ... FF D9) of the stream into out; false at the stream's end. */
		private boolean readJpeg(InputStream in, ByteArrayOutputStream out) throws IOException {
			out.reset();
			int prev = -1, b;
			while ((b = next(in)) >= 0) {
				// A non-empty buffer means a start marker was seen, so every byte is kept until
				// the end marker.
				if (out.size() > 0) {
					out.write(b);
					if (prev == 0xFF && b == 0xD9) {
						return true;
					}
					if (out.size() > MAX_FRAME_BYTES) {
						// After an overflow the buffer is empty again, so the else branch resumes
						// looking for a fresh FF D8.
						out.reset();
					}
				} else if (prev == 0xFF && b == 0xD8) {
					out.write(0xFF);
					out.write(0xD8);
				}
				// prev is updated for every byte, including those skipped between frames, so a
				// marker split across two reads is still found.
				prev = b;
			}
			return false;
		}

		private int next(InputStream in) throws IOException {
			if (mPos == mLength) {
				mPos = 0;
				// A read of -1 at the stream's end becomes 0, and both cases end the scan by
				// returning -1.
				mLength = Math.max(in.read(mBuffer), 0);
				if (mLength == 0) {
					return -1;
				}
			}
			// Masking turns the signed byte into 0..255, keeping it apart from the -1 end value.
			return mBuffer[mPos++] & 0xFF;
		}
	}
}
