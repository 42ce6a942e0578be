/*
 * Checks the MJPEG camera view against a local HTTP server that streams solid red JPEG frames
 * behind Basic authentication. serve() runs the server on its own threads and records each
 * request's Authorization header in auths. The tests point a view at that URL and poll with
 * TestApp.await. They read the view's centre pixel through centre() and whether its playback
 * thread still lives through playing(). Native graphics mode is set so the drawn pixels can be
 * read back.
 */
package org.linphone;

import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.graphics.*;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;
import com.zaldaria.utils.SPUtil;
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.compatibility.Compatibility;
import org.linphone.mjpeg.MjpegView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegTest {
	/**
	 * Handler threads write this list and the test thread reads it, hence the synchronized
	 * wrapper.
	 */
	final List<String> auths = Collections.synchronizedList(new ArrayList<>());

	/** Serves red MJPEG frames to "u:p" for about 6 s; 401 otherwise. */
	String serve() throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Port 0 picks a free loopback port. After 8 s with no new request, the accept timeout
		// throws, which ends the loop and closes the server.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(8000);
		new Thread(() -> {
			try (ss) {
				while (true) {
					Socket s = ss.accept();
					new Thread(() -> {
						try (s) {
							BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
							String l, auth = "";
							// Reads headers up to the blank line; 15 is the length of
							// "Authorization: ", and a request without that header is recorded as
							// an empty string.
							while ((l = r.readLine()) != null && !l.isEmpty())
								if (l.startsWith("Authorization: ")) auth = l.substring(15);
							auths.add(auth);
							OutputStream o = s.getOutputStream();
							// Anything other than Basic credentials for u:p gets an empty 401, and
							// the connection closes on return.
							if (!auth.equals("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()))) {
								o.write("HTTP/1.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes());
								return;
							}
							o.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes());
							// 200 parts sent 30 ms apart keep the stream going for about 6 s; each
							// part is the same JPEG under boundary f.
							for (int i = 0; i < 200; i++) {
								o.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes());
								jpeg.writeTo(o);
								o.write("\r\n".getBytes());
								Thread.sleep(30);
							}
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/video.mjpg";
	}

	/**
	 * Renders the view into a new bitmap of its own size and returns the middle pixel; 0 means
	 * nothing was drawn there.
	 */
	static int centre(MjpegView mv) {
		Bitmap out = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(out));
		return out.getPixel(mv.getWidth() / 2, mv.getHeight() / 2);
	}

	/**
	 * The view's playback is expected on a thread named MjpegView, so a live thread of that name
	 * means a stream is still being read.
	 */
	static boolean playing() {
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("MjpegView") && t.isAlive()) return true;
		return false;
	}

	@Test
	public void doorAndAccessShowsStationCamera() throws Exception {
		SPUtil sp = new SPUtil(RuntimeEnvironment.getApplication());
		sp.setPremiumUser(true);
		sp.setPremiumDoorAndAccess(true);
		LinphoneActivity a = TestApp.start();
		String url = serve();
		a.addCamera();
		a.getFragmentManager().executePendingTransactions();
		String[] in = {"Porch", url, "u", "p", "20"};
		int[] ids = {R.id.camera_name, R.id.camera_address, R.id.camera_user, R.id.camera_password, R.id.camera_fps};
		for (int i = 0; i < 5; i++) ((EditText) a.findViewById(ids[i])).setText(in[i]);
		a.findViewById(R.id.ok).performClick();
		TestApp.idle();
		// The station is written straight through content operations and linked to the Porch
		// camera; the manager then reloads its contacts so the tab can find the station.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ContactsManager.getInstance().createNewOutsideStation(ops, "Gate");
		Compatibility.addNewInfosToOutsideStation(a, ops, "Gate", "gate@127.0.0.1", "1", "2", "", "", null);
		Compatibility.addCameraUrlToStation(a, ops, "Porch");
		a.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		ContactsManager.getInstance().prepareContactsInBackground();

		a.displayDoorAndAccessTab();
		a.getFragmentManager().executePendingTransactions();
		MjpegView mv = a.findViewById(R.id.mv);
		// Waits for a drawn frame; JPEG is lossy, so red is checked against thresholds rather than
		// matched exactly.
		TestApp.await(() -> mv.getWidth() > 0 && Color.red(centre(mv)) > 200);
		int p = centre(mv);
		assertTrue(Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60);
		assertEquals("Gate", ((TextView) a.findViewById(R.id.name_of_station)).getText().toString());
		assertEquals("Porch", ((TextView) a.findViewById(R.id.name_of_camera)).getText().toString());
		// Stopping must end the playback thread.
		mv.stopPlayback();
		TestApp.await(() -> !playing());
		assertFalse(playing());
	}

	@Test
	public void badPasswordOrClosedPortLeaveViewEmpty() throws Exception {
		MjpegView mv = new MjpegView(RuntimeEnvironment.getApplication(), null);
		mv.layout(0, 0, 80, 60);
		// The wrong password gets a 401; exactly one recorded request and no live thread show the
		// view gave up without retrying.
		mv.setSource(serve(), "u", "bad", "x");
		TestApp.await(() -> !auths.isEmpty() && !playing());
		assertEquals(1, auths.size());
		// Binding and then closing a socket leaves a port with nothing listening, so the
		// connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		mv.setSource("http://127.0.0.1:" + closed.getLocalPort() + "/", "", "", "35");
		TestApp.await(() -> !playing());
		assertFalse(playing());
		// A view that never received a frame draws nothing at its centre.
		assertEquals(0, centre(mv));
		mv.stopPlayback();
		// A second stop on an already stopped view must not throw.
		mv.stopPlayback();
	}
}
