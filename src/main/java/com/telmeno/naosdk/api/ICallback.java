/*
 * Success or failure result of a UI dialog.
 */
package com.telmeno.naosdk.api;

/**
 * Answer of a UI dialog.
 */
public interface ICallback {
    void onSuccess(String result);

    void onFailure(String message);
}
