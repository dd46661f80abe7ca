/*
 * Shows dialogs, toasts, progress bars and status-bar notifications for one activity. These calls
 * may come from any thread. The outer class owns a main-looper Handler and posts each request as a
 * Runnable to the inner ActivityUiHelper, which does the actual work on the UI thread. The inner
 * helper keeps one shared ProgressDialog reference, which the waiting-screen, progress-bar, update
 * and dismiss methods all read or replace. Calls therefore take effect in the order they were
 * posted. User choices in dialogs go back through ICallback: onSuccess for a confirm or a pick,
 * and onFailure for a cancel.
 */
package com.telmeno.helpers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IUIHelper;

import java.util.ArrayList;

public class UiHelper extends IUIHelper {

    /**
     * Does the real UI work and must run on the main thread. Callers outside this class go through
     * the posting wrappers below.
     */
    private class ActivityUiHelper extends IUIHelper {

        Activity activity;
        /**
         * This is the only dialog reference that update, hide and dismiss act on. Each show method
         * builds a new dialog and overwrites this field, so they only ever reach the most recently
         * shown dialog.
         */
        ProgressDialog progressDialog;

        public ActivityUiHelper(Activity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
        }

        /**
         * Nulling the field after dismiss makes a second dismiss, a progress update or a pending
         * timeout cancel do nothing.
         */
        public void dismissWaitingScreen() {

            if (progressDialog != null) {

                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Unlike dismissWaitingScreen, this keeps the reference. Any failure, including a null
         * field after an earlier dismiss, is caught and only printed.
         */
        public void hideProgressBar() {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * OK always calls onSuccess(""). The Cancel button, which calls onFailure(""), is added
         * only when a listener exists, so a null listener gives an OK-only dialog.
         */
        public void showAlertDialog(String title, String message, final ICallback listener) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_info);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onSuccess("");
                }
            });
            if (listener != null) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onFailure("");
                    }
                });
            }
            builder.show();
        }


        /**
         * Posts a notification on the "my_service" channel. Tapping it brings back an instance of
         * the same activity class.
         */
        public void showNotification(String title, String body, int id) {

            Intent intent = new Intent(activity, activity.getClass());
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of the task instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent matching ignores extras but compares the action. A timestamp action,
            // such as "1700000000000", therefore gives each notification its own PendingIntent
            // even though request code 0 is shared.
            intent.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android 8 a notification is posted only on a channel.
            NotificationChannelHelper.createChannel(activity, "my_service", "My Background Service");
            // The channel id must equal the one just registered, or the notification is not shown
            // on Android 8+.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "my_service");
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setContentTitle(title);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(body);
            // The notification stays in the shade after it is tapped.
            builder.setAutoCancel(false);
            builder.setDefaults(7);

            Notification notification = builder.build();

            // Posting again with the same id replaces the earlier notification instead of adding
            // another.
            nm.notify(id, notification);
        }

        public void showPopup(String title, String message) {


            // Showing a dialog on a finishing activity would fail, so the call is dropped
            // silently. The same check guards the other show methods that have it.
            if (activity.isFinishing()) {
                return;
            }
            // Get instance of Vibrator from current Context
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 500 milliseconds
            v.vibrate(500);

            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

        public void showProgressBar(String title, String message, boolean cancellable, final ICallback listener, boolean indeterminate) {

            if (activity.isFinishing()) {
                return;
            }
            // Replaces any dialog already referenced. The older one stays on screen but can no
            // longer be dismissed or updated through this class.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancellable);

            // The Cancel button reports onSuccess(""), not onFailure. Callers treat that as "user
            // cancelled".
            if (cancellable) {
                progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null)
                                    listener.onSuccess("");
                            }
                        });
            }

            // Determinate mode uses a horizontal bar with a 0–100 range, so updateProgressBar
            // values are percentages, for example 40 fills 40%.
            if (!indeterminate) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
            }

            progressDialog.show();
        }

        /**
         * The list shows the items in the given order. A tap returns the chosen string, so
         * duplicate labels cannot be told apart by the caller.
         */
        public void showSelectionDialog(String title, ArrayList<String> items, final ICallback listener) {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
            builderSingle.setTitle(title);

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity, android.R.layout.select_dialog_singlechoice);

            for (String item : items) {
                adapter.add(item);
            }

            // Cancel reports onFailure("") before it closes the dialog.
            builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onFailure("");
                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Which is the tapped row's position in the adapter, which matches the index
                    // in items because they were added in order.
                    String strName = adapter.getItem(which);
                    if (listener != null)
                        listener.onSuccess(strName);
                    dialog.dismiss();
                }
            });
            builderSingle.show();
        }

        public void showToast(String msg) {

            if (activity.isFinishing()) {
                return;
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        public void showWaitingScreen(String title) {
            if (activity.isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(title);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }

        /**
         * TimeOut is in milliseconds because it is passed to postDelayed. For example, 5000
         * cancels the dialog after five seconds unless it was dismissed first.
         */
        public void showWaitingScreenWithTimeOut(String s, final int timeOut) {
            if (activity.isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(s);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();

            // Only cancel(), not dismiss(), fires this listener. So the "Operation failed" toast
            // appears only when the timeout runnable ends the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showToast("Operation failed");
                }
            });

            final Runnable r = new Runnable() {
                public void run() {

                    // A dismissWaitingScreen call before the timeout nulls the field, so the
                    // delayed runnable finds null and does nothing.
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            };

            // Bound to the calling thread's looper. Through the outer wrapper that thread is the
            // main thread.
            Handler h = new Handler();
            h.postDelayed(r, timeOut);
        }

        public void updateProgressBar(int progress) {
            if (progressDialog != null)
                progressDialog.setProgress(progress);
        }
    }

    ActivityUiHelper activityUi;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread whichever thread
     * calls the public method.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The inner helper builds a ProgressDialog at once, so the Activity must be usable when this
     * object is created.
     */
    public UiHelper(Activity activity) {
        activityUi = new ActivityUiHelper(activity);
    }

    public void dismissWaitingScreen() {
        // Posts instead of calling directly, so a dismiss queued after a show runs after that
        // show.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.dismissWaitingScreen();
            }
        });
    }

    public void hideProgressBar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.hideProgressBar();
            }
        });
    }

    public void showAlertDialog(final String title, final String message, final ICallback listener) {
        // Arguments are final because the anonymous Runnable captures them. The same pattern
        // repeats in every wrapper below.
        handler.post(new Runnable() {
            @Override
            public void run() {

                activityUi.showAlertDialog(title, message, listener);
            }
        });
    }

    public void showNotification(final String title, final String body, final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                activityUi.showNotification(title, body, id);
            }
        });
    }

    public void showPopup(final String title, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                activityUi.showPopup(title, message);
            }
        });
    }

    public void showProgressBar(final String title, final String message, final boolean cancellable, final ICallback listener, final boolean indeterminate) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                activityUi.showProgressBar(title, message, cancellable, listener, indeterminate);
            }
        });
    }

    public void showSelectionDialog(final String title, final ArrayList<String> items, final ICallback listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showSelectionDialog(title, items, listener);
            }
        });
    }

    public void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showToast(msg);
            }
        });
    }

    public void showWaitingScreen(final String title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showWaitingScreen(title);
            }
        });
    }

    /**
     * The timeout countdown starts only when the posted Runnable runs on the main thread, not when
     * this method is called.
     */
    public void showWaitingScreenWithTimeOut(final String title, final int timeOut) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showWaitingScreenWithTimeOut(title, timeOut);
            }
        });
    }

    /**
     * Posted updates reach whatever dialog is current when they run. If none is referenced, they
     * are ignored.
     */
    public void updateProgressBar(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.updateProgressBar(progress);
            }
        });
    }
}
