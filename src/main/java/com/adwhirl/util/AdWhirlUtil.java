/*
 * Shared helpers for the ad code: network type constants, HTTP GET and POST with retries on
 * growing timeouts, stream reading, test detection, a critical alert dialog, and NonFatalError for
 * reporting errors without throwing. serverGet and serverPost both go through serverRequest.
 * serverRequest wraps each HTTP try in a TimeoutAttempt and lets doWithProgressiveTimeoutAttempts
 * run it with 5, 10 and then 20 second timeouts. A client error (4xx) stops the retries and is
 * rethrown as IllegalArgumentException. Other failures are retried and end as IOException.
 */
package com.adwhirl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaires.CardGameApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class AdWhirlUtil {

    public static final String TAG = "AdWhirl SDK";

    // Ration types of the ad networks (the "type" of a ration and the hint's "providerId")
    public static final int NETWORK_TYPE_ADMOB = 1;
    public static final int NETWORK_TYPE_FACEBOOK = 2;

    /**
     * One attempt of a network job: null means done, a Throwable asks for another attempt.
     */
    public interface TimeoutAttempt {
        Throwable attempt(int timeoutMs);
    }

    /**
     * Three attempts, so a server that never answers costs at most about 35 seconds of connect and
     * read timeouts per stage.
     */
    private static final int[] ATTEMPT_TIMEOUTS_MS = {5000, 10000, 20000};

    /**
     * Runs the attempt with growing timeouts until it succeeds or the attempts run out; returns
     * the last failure, or null on success.
     */
    public static Throwable doWithProgressiveTimeoutAttempts(TimeoutAttempt attempt) {
        // Example: if the first attempt returns an error and the second returns null, the method
        // returns null after two calls; if all three return errors, the third one is returned.
        Throwable failure = null;
        for (int timeoutMs : ATTEMPT_TIMEOUTS_MS) {
            failure = attempt.attempt(timeoutMs);
            if (failure == null)
                return null;
            Log.d(TAG, "attempt with timeout " + timeoutMs + "ms failed: " + failure);
        }
        return failure;
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty())
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        return agent;
    }

    /**
     * Reads in 16 KB chunks until end of stream; closing the stream is left to the caller.
     */
    public static byte[] streamToByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = stream.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    public static String streamToString(InputStream stream) throws IOException {
        return new String(streamToByteArray(stream), StandardCharsets.UTF_8);
    }

    /**
     * GET of the url; returns the body. IOException when the server can't be reached (after the
     * attempts) or answers an error, IllegalArgumentException when it rejects the request (4xx).
     */
    public static String serverGet(String url, String accept) throws IOException {
        return serverRequest(url, accept, null);
    }

    /**
     * POST of a JSON body; returns the reply body. Errors as for serverGet.
     */
    public static String serverPost(String url, String jsonBody) throws IOException {
        if (jsonBody == null)
            throw new IllegalArgumentException("no body to post");
        return serverRequest(url, "application/json", jsonBody);
    }

    private static String serverRequest(String url, String accept, String body) throws IOException {
        if (url == null || !url.startsWith("http"))
            throw new IllegalArgumentException("invalid url: " + url);
        // The lambda can only capture effectively final variables, so the body and the 4xx
        // rejection are passed out through one-element arrays.
        final String[] reply = new String[1];
        final RuntimeException[] rejected = new RuntimeException[1];
        Throwable failure = doWithProgressiveTimeoutAttempts(timeoutMs -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Every HTTPS connection uses the socket factory of the platform's default TLS
                // context from SSLHelper.
                if (connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestProperty("User-Agent", getUserAgent());
                connection.setRequestProperty("Accept", accept);
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code >= 400 && code < 500) {
                    // the request itself is wrong: no retry
                    rejected[0] = new IllegalArgumentException("HTTP " + code + " for " + url);
                    // Returning null makes the retry loop treat this as done, so a rejected
                    // request is not retried; the error is thrown after the loop.
                    return null;
                }
                if (code != HttpURLConnection.HTTP_OK)
                    return new IOException("HTTP " + code + " for " + url);
                try (InputStream in = connection.getInputStream()) {
                    reply[0] = streamToString(in);
                }
                return null;
            } catch (Throwable t) {
                // Any exception, including a connect timeout or an SSL error, is returned as the
                // attempt's failure and triggers the next attempt.
                return t;
            } finally {
                // Runs after each attempt, so every retry opens a new connection.
                if (connection != null)
                    connection.disconnect();
            }
        });
        // A rejection is checked before the retry failure, so a 4xx on a later attempt wins over
        // errors from earlier ones.
        if (rejected[0] != null)
            throw rejected[0];
        if (failure != null) {
            if (failure instanceof IOException)
                throw (IOException) failure;
            // Failures that are not IOExceptions are wrapped, so callers only need to handle
            // IOException and the 4xx IllegalArgumentException.
            throw new IOException(failure);
        }
        return reply[0];
    }

    public static boolean isRunningTest() {
        try {
            // Looks only for the Espresso class on the classpath, which is present in instrumented
            // test builds.
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tells the user that the ads part of the app is broken (a missing SDK class).
     */
    public static void showCriticalAlert(Activity activity, Throwable error) {
        if (activity == null || activity.isFinishing())
            return;
        // The activity check runs on the calling thread; the dialog itself is built and shown on
        // the main thread, and any failure is reported instead of thrown.
        DeviceInfoUtils.executeOnMainLoop(() -> {
            try {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("Critical error: " + error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (Throwable t) {
                NonFatalError.collectReport("showCriticalAlert failed", t);
            }
        });
    }

    /**
     * A non-fatal error: logged and recorded in the crash reports, never thrown.
     */
    public static class NonFatalError extends Exception {

        public NonFatalError(String message) {
            super(message);
        }

        public NonFatalError(String message, Throwable cause) {
            super(message, cause);
        }

        public static void collectReport(String message) {
            collectReport(new NonFatalError(message));
        }

        public static void collectReport(String message, Throwable cause) {
            collectReport(new NonFatalError(message, cause));
        }

        public static void collectReport(Throwable error) {
            // Logs the error and its stack trace at warning level; no exception leaves these
            // methods.
            Log.w(TAG, "non-fatal error", error);
        }

        /** Reports when the condition holds; returns the condition. */
        public static boolean checkAndReportIf(boolean condition) {
            return checkAndReportIf(condition, "Unexpected condition");
        }

        public static boolean checkAndReportIf(boolean condition, String message) {
            if (condition)
                collectReport(message);
            return condition;
        }

        /** Reports when the condition does not hold; returns the condition. */
        public static boolean checkAndReportIfNot(boolean condition) {
            if (!condition)
                collectReport("Expected condition failed");
            return condition;
        }

        /** Adds a key/value to the next crash reports. */
        public static void fabricLog(String key, String value) {
            Log.d(TAG, key + ": " + value);
            try {
                // Any error from Crashlytics, for example when it is not set up, is swallowed, so
                // the call never throws.
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            } catch (Throwable ignore) {
            }
        }

        public static void showLongUIToast(int resId) {
            // Uses the application context, so a toast can be shown without an activity.
            DeviceInfoUtils.executeOnMainLoop(() ->
                    Toast.makeText(CardGameApplication.getAppContext(), resId, Toast.LENGTH_LONG).show());
        }
    }
}
