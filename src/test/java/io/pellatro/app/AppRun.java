/*
 * Helpers the app's Robolectric tests share. waitFor is the single polling loop, and drainApi
 * builds on it by reading the dispatcher of the shared OkHttp client from ApiRegistry. Together
 * they let a test wait both for calls running on other threads and for the answers those calls
 * post back to the main looper. viewTree turns a view hierarchy into indented text so a test can
 * compare layouts as strings.
 */
package io.pellatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.config.PellatroConfiguration;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import okhttp3.Dispatcher;
import stubserver.ApiStubServer;

/**
 * Test helpers: the API stand-in server on the port the build gives the app, waiting on the main
 * looper, and a text dump of a view tree.
 */
public final class AppRun {

    private AppRun() {
    }

    public static ApiStubServer startServer() throws Exception {
        ApiStubServer server = new ApiStubServer();
        // The port is read from the stubserver.port system property, the same value the build
        // gives the app.
        server.start(Integer.getInteger("stubserver.port"));
        return server;
    }

    /**
     * Runs the main looper, 50 ms of its clock a step, until the condition holds; network answers
     * arrive from other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of wall time. Each round advances the looper clock by 50 ms,
        // checks the condition, then sleeps 20 ms of real time so answers from other threads can
        // arrive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true on the
            // final round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until no API call is in flight and no answer is left to run on it. */
    static void drainApi() throws InterruptedException {
        Dispatcher dispatcher = ApiRegistry.getHttpClient(PellatroConfiguration.getInstance()).dispatcher();
        // Zero queued and zero running calls means no request is in flight. isIdle then confirms
        // that nothing posted to the main looper, such as a delivered answer, is still waiting to
        // run.
        waitFor(() -> dispatcher.queuedCallsCount() == 0 && dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static String viewTree(View view) {
        StringBuilder out = new StringBuilder();
        appendTree(view, 0, out);
        return out.toString();
    }

    private static void appendTree(View view, int depth, StringBuilder out) {
        // Views that are not VISIBLE, including INVISIBLE ones, are left out together with their
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        // Only ids whose top byte is 0x7f, the app's own resource package, are named. Ids from
        // other packages, generated ids and NO_ID print no name.
        if ((view.getId() >>> 24) == 0x7f) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Empty text is left out, so a blank TextView prints only its class, id and size.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // The size is the laid-out width by height, for example " [1080x200]" followed by a
        // newline.
        out.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTree(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
