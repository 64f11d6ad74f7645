/*
 * Drives each dialog of the app through Robolectric on a bare Activity by clicking views by id or
 * sending an outside touch. It then checks whether the dialog is still showing, which listener
 * ran, which activity was started and what was stored. setUp rebuilds the AppSettings singleton
 * against the fresh activity before each test, so dialogs that read or write settings see a new
 * instance. The shared calls list collects listener results across a test, and its size proves
 * when a listener did not run.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaperhd.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * Each listener records into this list; JUnit creates a new test instance per test, so it
     * starts empty every time.
     */
    private final List<Boolean> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the static instance first makes init build a new one for this activity instead
        // of keeping one from an earlier test.
        AppSettings.instance = null;
        AppSettings.init(activity);
    }

    /**
     * Generic so each test gets back the concrete dialog type it constructed.
     */
    private <T extends Dialog> T show(T d) {
        d.show();
        return d;
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    /**
     * An ACTION_OUTSIDE event at (0,0), the kind a dialog window gets for a touch outside it;
     * whether the dialog closes depends on its own cancel-on-touch-outside setting.
     */
    private static void touchOutside(Dialog d) {
        d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    /** The stage's text and its primary button's label. */
    private void assertStage(Dialog d, int message, int label) {
        assertEquals(activity.getString(message), ((TextView) d.findViewById(R.id.message_view)).getText().toString());
        assertEquals(activity.getString(label), ((TextView) d.findViewById(R.id.primary_button)).getText().toString());
    }

    private String storePage() {
        return "market://details?id=" + activity.getPackageName();
    }

    @Test
    public void confirmDialogsRunListenerThenCloseAndCancelClosesWithoutIt() {
        // One-element arrays let each lambda refer to its dialog before the constructor returns;
        // the listener records isShowing, so true proves the listener runs before the dialog
        // closes.
        ConfirmActionDialog[] a = new ConfirmActionDialog[1];
        a[0] = show(new ConfirmActionDialog(activity, () -> calls.add(a[0].isShowing())));
        click(a[0], R.id.positive_button);
        ConfirmDialog[] c = new ConfirmDialog[1];
        c[0] = show(new ConfirmDialog(activity, () -> calls.add(c[0].isShowing())));
        click(c[0], R.id.iamsure);
        assertEquals(List.of(true, true), calls);
        assertFalse(a[0].isShowing() || c[0].isShowing());

        // In this second round the listeners add false, so a list size still at two proves that
        // neither the negative button nor an outside touch calls them.
        a[0] = show(new ConfirmActionDialog(activity, () -> calls.add(false)));
        click(a[0], R.id.negative_button);
        c[0] = show(new ConfirmDialog(activity, () -> calls.add(false)));
        touchOutside(c[0]);
        assertFalse(a[0].isShowing() || c[0].isShowing());
        assertEquals(2, calls.size());
    }

    @Test
    public void dimAndDismissDialogsCloseOnlyOnTheirButton() {
        Dialog dim = show(new DimDialog(activity));
        Dialog dismiss = show(new DismissDialog(activity));
        // Outside touches must leave both dialogs open; only their own close buttons dismiss them.
        touchOutside(dim);
        touchOutside(dismiss);
        assertTrue(dim.isShowing() && dismiss.isShowing());
        click(dim, R.id.dim_close);
        click(dismiss, R.id.dismiss_button);
        assertFalse(dim.isShowing() || dismiss.isShowing());
    }

    @Test
    public void optionsDialogRunsHeadersListenerOrOpensFeedback() {
        OptionsDialog d = show(new OptionsDialog(activity, () -> calls.add(true)));
        click(d, R.id.option_headers);
        assertEquals(List.of(true), calls);
        assertFalse(d.isShowing());

        // The feedback option closes the options dialog and shows a FeedbackDialog without calling
        // the headers listener, so calls keeps its single entry.
        d = show(new OptionsDialog(activity, () -> calls.add(true)));
        click(d, R.id.option_feedback);
        assertFalse(d.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, calls.size());
    }

    @Test
    public void popRateDialogLeadsToStorePageOrFeedback() throws Exception {
        // The first primary click moves to the rating stage, whose own primary click starts the
        // store page for this package and closes the dialog.
        PopRateDialog d = show(new PopRateDialog(activity));
        click(d, R.id.primary_button);
        assertStage(d, R.string.rate_if_support, R.string.dlg_rate);
        click(d, R.id.primary_button);
        assertEquals(storePage(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(d.isShowing());

        d = show(new PopRateDialog(activity));
        click(d, R.id.secondary_button);
        assertStage(d, R.string.feedback_if_unsatisfied, R.string.feedback);
        click(d, R.id.primary_button);
        assertFalse(d.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The remote config flag is set by writing straight into its private values Properties;
        // the finally puts it back to false so later dialogs take the in-app feedback path again.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Properties) values.get(config)).setProperty("pop_email_feedback", "true");
        try {
            d = show(new PopRateDialog(activity));
            click(d, R.id.secondary_button);
            click(d, R.id.primary_button);
        } finally {
            ((Properties) values.get(config)).setProperty("pop_email_feedback", "false");
        }
        // With the flag on, the feedback stage starts a SENDTO mailto intent to the configured
        // feedback address instead of showing FeedbackDialog2.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + config.getString("feedback_email"), mail.getDataString());
        assertFalse(d.isShowing());
    }

    @Test
    public void rateReminderCountsOpensStoreAndStoresNeverAskOnEveryClose() {
        // Each show raises the rate pop counter by one, so after the second show it reads before
        // plus two.
        int before = AppSettings.getInstance().getRatePopTime();
        RateReminderDialog d = show(new RateReminderDialog(activity));
        assertEquals(before + 1, AppSettings.getInstance().getRatePopTime());
        click(d, R.id.rate_button);
        assertEquals(storePage(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(d.isShowing());
        // Closing through the rate button with the box unchecked leaves never_ask_rate false;
        // closing by outside touch with the box checked stores true.
        assertFalse(activity.getSharedPreferences("wall_conf", 0).getBoolean("never_ask_rate", false));

        d = show(new RateReminderDialog(activity));
        assertEquals(before + 2, AppSettings.getInstance().getRatePopTime());
        ((CheckBox) d.findViewById(R.id.never_ask_view)).setChecked(true);
        touchOutside(d);
        assertFalse(d.isShowing());
        assertTrue(activity.getSharedPreferences("wall_conf", 0).getBoolean("never_ask_rate", false));
    }

    @Test
    public void splashDialogShowsSuccessAt500msAndClosesAt1000ms() {
        SplashDialog d = show(new SplashDialog(activity));
        View done = d.findViewById(R.id.splash_done);
        // Idling 450 ms, then 50 ms more, brackets the switch to the success state at 500 ms; a
        // further 500 ms reaches 1000 ms, when the dialog has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(View.INVISIBLE, done.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.splash_progress).getVisibility());
        assertEquals(activity.getString(R.string.settings_main_success),
                ((TextView) d.findViewById(R.id.splash_text)).getText().toString());
        assertTrue(d.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(d.isShowing());
    }
}
