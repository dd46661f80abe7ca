/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.telmeno.naosdk.api.external;

/**
 * Thrown by NAOServicesConfig when no NaoContext exists yet.
 */
public class NAOException extends Exception {
    public NAOException(String message) {
        super(message);
    }
}
