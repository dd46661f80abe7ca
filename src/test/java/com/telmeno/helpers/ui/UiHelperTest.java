/*
 * Exercises UiHelper on a Robolectric activity. Alert and selection dialogs answer through an
 * ICallback, and the progress dialog follows updates and can be cancelled or hidden. The waiting
 * screen closes itself after its timeout with a toast, notifications carry a channel, popups
 * vibrate, and nothing is shown once the activity is finishing. Each step idles the main looper
 * before inspecting, so work UiHelper posted there has run.
 */
package com.telmeno.helpers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IUIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {

    /**
     * Each callback appends 'ok ' or 'no ' plus its text, so the list records both outcome and
     * order.
     */
    private final List<String> answers = new ArrayList<>();
    private final ICallback callback = new ICallback() {
        public void onSuccess(String result) {
            answers.add("ok " + result);
        }

        public void onFailure(String message) {
            answers.add("no " + message);
        }
    };
    private Activity activity;
    private IUIHelper ui;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so dialogs have a window to
        // attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new UiHelper(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsAnswerThroughTheCallback() {
        ui.showAlertDialog("Site", "Enter the site?", callback);
        idle();
        // The negative button answers onFailure with an empty message, giving 'no '.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ui.showSelectionDialog("Floor", new ArrayList<>(Arrays.asList("0", "1", "2")), callback);
        idle();
        // Item index 2 of the list 0, 1, 2 answers onSuccess with its text, giving 'ok 2'.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(Arrays.asList("no ", "ok 2"), answers);
    }

    @Test
    public void progressDialogFollowsUpdatesAndWaitingScreenTimesOutWithToast() {
        ui.showProgressBar("Sync", "Downloading", true, callback, false);
        // Updated before idling; the dialog read back still shows 40.
        ui.updateProgressBar(40);
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(40, progress.getProgress());
        // This dialog's negative button answers onSuccess with an empty result, giving 'ok '
        // rather than a failure.
        progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("ok "), answers);
        // With the flag values swapped, the dialog shown is indeterminate.
        ui.showProgressBar("Sync", "Uploading", false, callback, true);
        idle();
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(progress.isIndeterminate());
        ui.hideProgressBar();
        idle();
        assertFalse(progress.isShowing());

        // Timeout in milliseconds: idling the main looper for 500 ms runs the delayed close, which
        // dismisses the dialog and shows the 'Operation failed' toast.
        ui.showWaitingScreenWithTimeOut("Sync", 500);
        idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(waiting.isShowing());
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationGoesOnAChannelAndPopupVibrates() {
        // The shadow manager finds the notification again by id 7.
        ui.showNotification("Welcome", "You are in the lobby", 7);
        ui.showPopup("Beacon", "Near the hall");
        idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(7);
        // The channel id on the notification must already exist in the manager.
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are in the lobby", notification.extras.getString(Notification.EXTRA_TEXT));
        // The popup vibrates for 500 ms and shows a dialog.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void finishingActivityGetsNoToastPopupOrWaitingScreen() {
        // finish() marks the activity as finishing; every show call after it must return without
        // showing anything.
        activity.finish();
        ui.showToast("hello");
        ui.showPopup("Beacon", "Near the hall");
        ui.showWaitingScreen("Sync");
        idle();
        // Null means no toast and no dialog was shown at all in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
