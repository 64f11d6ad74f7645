/*
 * Starts a BackendServer that is given a log file in a temporary folder, submits text through the
 * two feedback dialogs and polls that log until the expected fields appear. For FeedbackDialog,
 * empty input and a disconnected network keep the dialog open, while a successful submit closes it
 * with a toast. FeedbackDialog2 is checked for toggling options by tapping their rows, posting to
 * the feedback URL from remote config and mailing the configured address. Each test stops its
 * server in tearDown.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaperhd.R;

import backend.BackendServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built at field initialisation, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private BackendServer server;
    private File log;

    private void startBackend(int port) throws Exception {
        log = new File(tmp.getRoot(), "feedback.log");
        // The properties path is resolved against the working directory of the test run.
        server = BackendServer.start(port, new File("stubs/backend/release.properties"), log);
    }

    @After
    public void tearDown() {
        // The server is null when a test failed before startBackend ran.
        if (server != null) server.stop();
    }

    /**
     * Posted work may need the main looper, so each pass idles it before reading the log. Returns
     * the log text once every part is present, and checks every 50 ms until about 10 seconds have
     * passed, then fails; a log file that does not exist yet counts as empty text.
     */
    private String awaitLog(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
            boolean all = true;
            for (String p : parts) all &= text.contains(p);
            if (all) return text;
            if (System.currentTimeMillis() > end) fail("not in feedback log: " + text);
            Thread.sleep(50);
        }
    }

    /**
     * Calls show every time, so a dialog that is already open can be filled and submitted again.
     */
    private Dialog submit(Dialog d, int input, String text, int button) {
        d.show();
        ((EditText) d.findViewById(input)).setText(text);
        d.findViewById(button).performClick();
        return d;
    }

    @Test
    public void feedbackDialogPostsTextWithDeviceInfoAndStaysOpenWhenEmptyOrOffline() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that was free at that moment, which
        // the backend then takes.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        startBackend(port);
        // The backend.url property gives FeedbackDialog this server's address; the finally clears
        // it so other tests do not see it.
        System.setProperty("backend.url", "http://127.0.0.1:" + port);
        try {
            // With empty text the dialog stays open and no toast is shown.
            Dialog d = submit(new FeedbackDialog(activity), R.id.feedback_edittext, "", R.id.submit_feedback);
            assertTrue(d.isShowing());
            assertEquals(0, ShadowToast.shownToastCount());

            ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
            // Saved so the online network info can be restored after the offline attempt.
            NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // Offline, the dialog stays open and shows the error toast.
            submit(d, R.id.feedback_edittext, "too dark", R.id.submit_feedback);
            assertTrue(d.isShowing());
            assertEquals(activity.getString(R.string.errorhappened), ShadowToast.getTextOfLatestToast());

            shadowOf(cm).setActiveNetworkInfo(online);
            d.findViewById(R.id.submit_feedback).performClick();
            assertFalse(d.isShowing());
            assertEquals(activity.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
            // The logged post carries the text along with device fields such as phone model and
            // app version.
            awaitLog("feedback_content: too dark", "PhoneModel=", "AppVersion=1.0.0");
        } finally {
            System.clearProperty("backend.url");
        }
    }

    @Test
    public void feedbackDialog2PostsOptionsOrTextToFeedbackUrlAndMailsFeedbackEmail() throws Exception {
        // FeedbackDialog2 takes its endpoint from remote config, so the backend must listen on
        // port 8004, the port that URL names.
        assertEquals("http://127.0.0.1:8004/feedback.php", FirebaseRemoteConfig.getInstance().getString("feedback_url"));
        startBackend(8004);
        Dialog d = new FeedbackDialog2(activity);
        CheckBox box1 = d.findViewById(R.id.option1_checkbox), box3 = d.findViewById(R.id.option3_checkbox);
        // Tapping the option row toggles its checkbox, and a second tap clears it.
        d.findViewById(R.id.option3).performClick();
        assertTrue(box3.isChecked());
        d.findViewById(R.id.option3).performClick();
        assertFalse(box3.isChecked());
        // With no option checked and no text, submit leaves the dialog open.
        submit(d, R.id.feedback, "", R.id.submit);
        assertTrue(d.isShowing());

        d.findViewById(R.id.option1).performClick();
        assertTrue(box1.isChecked());
        d.findViewById(R.id.submit).performClick();
        assertFalse(d.isShowing());
        assertEquals(activity.getString(R.string.feature_feedback_thanks), ShadowToast.getTextOfLatestToast());
        // A checked option is posted as "#1 " plus the option text, along with device info.
        awaitLog("#1 " + activity.getString(R.string.feature_feedback_option1), "PhoneModel=");

        // Text alone, with no option checked, is enough to submit and close.
        d = submit(new FeedbackDialog2(activity), R.id.feedback, "crashes on start", R.id.submit);
        assertFalse(d.isShowing());
        awaitLog("feedback_content: crashes on start");

        d = new FeedbackDialog2(activity);
        d.show();
        // The email button starts a SENDTO mailto intent to feedback_email and closes the dialog.
        d.findViewById(R.id.submit_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + FirebaseRemoteConfig.getInstance().getString("feedback_email"), mail.getDataString());
        assertFalse(d.isShowing());
    }
}
