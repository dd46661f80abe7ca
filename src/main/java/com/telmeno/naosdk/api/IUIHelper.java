/*
 * Abstract UI operations the SDK calls without knowing the UI. They cover waiting screens (one
 * with a timeout), progress bars that are shown, updated and hidden, alert and selection dialogs,
 * popups, toasts, and notifications identified by an int id. Calls that need an answer take an
 * ICallback.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Base of the SDK's UI helpers: dialogs, toasts and notifications; answers come through ICallback.
 */
public abstract class IUIHelper {
    public abstract void dismissWaitingScreen();

    public abstract void hideProgressBar();

    public abstract void showAlertDialog(String title, String message, ICallback listener);

    public abstract void showNotification(String title, String body, int id);

    public abstract void showPopup(String title, String message);

    public abstract void showProgressBar(String title, String message, boolean cancellable, ICallback listener,
                                         boolean indeterminate);

    public abstract void showSelectionDialog(String title, ArrayList<String> items, ICallback listener);

    public abstract void showToast(String msg);

    public abstract void showWaitingScreen(String title);

    public abstract void showWaitingScreenWithTimeOut(String title, int timeOut);

    public abstract void updateProgressBar(int progress);
}
