/*
 * Sends a sequence of DTMF digits through the SIP core off the UI thread, with a progress dialog
 * shown while it runs. onPreExecute shows the dialog. doInBackground first answers any pending
 * incoming invite. It then either sends the digits on the existing call, or dials
 * DoorAndAccessFragment.ipToCall and sends them after a settling pause. onPostExecute runs on the
 * UI thread, hangs up when this task placed or answered the call, hides the dialog and shows a
 * toast if dialing failed.
 */
package org.linphone;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

public class DTMFUtil extends AsyncTask<Void, Void, Void> {

    /**
     * Holds one entry per character of the constructor's dtmf string, in order; an empty string
     * sends no digits, but the waits still run.
     */
    ArrayList<Character> dtmfs = new ArrayList<Character>();
    String message;
    String whatToOpen;
    /**
     * True when the caller already has a call up; the digits then go on that call, and the call is
     * left running afterwards.
     */
    boolean call;
    /**
     * Set only when doInBackground answers a pending invite; it forces the send-only branch and
     * the hang-up in onPostExecute.
     */
    boolean inCall;
    boolean failed;

    public DTMFUtil(String message, String whatToOpen, String dtmf, boolean call) {
        this.message = message;
        this.whatToOpen = whatToOpen;
        this.call = call;
        for (int i = 0; i < dtmf.length(); i++) {
            dtmfs.add(dtmf.charAt(i));
        }
    }


    @Override
    protected Void doInBackground(Void... voids) {
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc.isInComingInvitePending()) {
            try {
                lc.acceptCall(lc.getCurrentCall());
                inCall = true;

            } catch (LinphoneCoreException e) {
                Log.e(e, "Exception suspending DTMF thread.");
            }
        }

        if (call || inCall) {
            // doing nothing apart from send dtmf

            for (int i = 0; i < dtmfs.size(); i++) {
                lc.sendDtmf(dtmfs.get(i));
                Log.d("DTMF SENDED:", dtmfs.get(i).toString());
                try {
                    // Leaves 200 ms between tones; for "123#" the loop takes about 800 ms before
                    // the 1000 ms wait below.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(e, "Exception suspending DTMF thread.");
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(e, "Exception suspending DTMF thread.");
            }

        } else {
            // Call and send dtmfs


            try {
                LinphoneAddress lfull;
                lfull = lc.interpretUrl("sip:" + DoorAndAccessFragment.ipToCall);
                LinphoneCallParams params = lc.createCallParams(null);
                lc.inviteAddressWithParams(lfull, params);

            } catch (LinphoneCoreException e) {
                e.printStackTrace();
                // No call was placed, so no digits are sent and onPostExecute reports the failure.
                failed = true;
                return null;
            }


            try {
                // This 1500 ms wait gives the new call time to set up before the first digit.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.e(e, "Exception suspending DTMF thread.");
            }


            for (int i = 0; i < dtmfs.size(); i++) {
                lc.sendDtmf(dtmfs.get(i));
                Log.d("DTMF SENT: ", dtmfs.get(i).toString());

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(e, "Exception suspending DTMF thread.");
                }
            }

            try {
                // The 3000 ms hold keeps the dialed call open after the last tone; with four
                // digits this branch runs about 1500 + 800 + 3000 = 5300 ms.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(e, "Exception suspending DTMF thread.");
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        LinphoneCore lc = LinphoneManager.getLc();

        // Hangs up when this task dialed (call false) or answered the call (inCall true); a
        // caller-owned call with call true and no answered invite stays up.
        if (!call || inCall) {
            lc.terminateAllCalls();
        }
        LinphoneActivity.instance().stopProgressDialog();
        if (failed) {
            Toast.makeText(LinphoneActivity.instance(), R.string.station_call_failed, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPreExecute() {
        LinphoneActivity.instance().startProgressDialog(message);
    }
}
