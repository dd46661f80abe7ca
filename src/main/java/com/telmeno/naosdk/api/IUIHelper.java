package com.telmeno.naosdk.api;

/**
 * Base of the SDK's UI helpers.
 */
public abstract class IUIHelper {
}
