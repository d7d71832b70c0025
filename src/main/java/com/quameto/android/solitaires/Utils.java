/*
 * Static helpers that reach the application context through ctx, so they need no activity. They
 * cover analytics events, device and install checks, and deletion of files in the app's files dir,
 * where failures are reported rather than thrown. They also cover unzipping card sheets, gzip with
 * Base64 and form encoding, and starting activities and external links. When no activity is found
 * to handle a start, the helpers report it and show a toast instead of throwing. urlActionExecute
 * maps in-app links to screens.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.strategy.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers: app events, files, store and external links, clipboard, html and encodings.
 */
public final class Utils {
    private Utils() {
    }

    private static Context ctx() {
        return CardGameApplication.getAppContext();
    }

    // ---- app events

    public static void logAppEvent(String event) {
        FirebaseAnalytics.getInstance(ctx()).logEvent(event, null);
    }

    public static void logAppEvent(String event, String value) {
        Bundle params = new Bundle();
        // The value is sent under the single key "value", while the one-argument form sends the
        // event with no parameters.
        params.putString("value", value);
        FirebaseAnalytics.getInstance(ctx()).logEvent(event, params);
    }

    public static void logAppItemSelected(String what, String item) {
        Bundle params = new Bundle();
        // Sent as Firebase's standard select_content event. For example, the background picker
        // logs a colour as item_id #0D47A1 with content_type "Background selected".
        params.putString("content_type", what);
        params.putString("item_id", item);
        FirebaseAnalytics.getInstance(ctx()).logEvent("select_content", params);
    }

    // ---- device

    /** True on Firebase Test Lab (pre-launch report) devices. */
    public static boolean isPrelaunchTest() {
        try {
            // Only the exact string "true" counts as a test device; an absent setting or any
            // failure while reading it returns false.
            return "true".equals(Settings.System.getString(ctx().getContentResolver(), "firebase.test.lab"));
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isDeviceHasTouch() {
        return ctx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, so 3 dp at density 2.75 gives 8.25 and returns 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The store the app was installed from, as a build suffix: ".amzn", ".huaw", ".smng" or ".gplay". */
    public static String getStoreName() {
        String installer = null;
        try {
            installer = ctx().getPackageManager().getInstallerPackageName(ctx().getPackageName());
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
        }
        // A null installer, as with a sideloaded install or a failed lookup, counts as the default
        // store.
        if (installer == null) return ".gplay";
        switch (installer) {
            case "com.amazon.venezia":
                return ".amzn";
            case "com.huawei.appmarket":
                return ".huaw";
            case "com.sec.android.app.samsungapps":
                return ".smng";
            default:
                return ".gplay";
        }
    }

    // ---- files

    public static void deleteSilently(File[] files) {
        if (files == null) return;
        // A null array, which listFiles returns when the directory cannot be read, does nothing.
        for (File f : files) deleteExistentFileSilently(f);
    }

    /** Deletes a file of the app's files dir by name. */
    public static void deleteSilently(String fileName) {
        if (fileName == null) return;
        deleteExistentFileSilently(new File(ctx().getFilesDir(), fileName));
    }

    public static void deleteExistentFileSilently(File file) {
        try {
            // A missing file is not an error. Only a delete that returns false, or a thrown error,
            // is reported, and nothing is passed on to the caller.
            if (file != null && file.exists() && !file.delete())
                NonFatalError.collectReport("Unable to delete " + file.getName());
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
        }
    }

    /** Deletes the files of the app's files dir whose names match the regular expression. */
    public static void deleteFilesByMatch(String regex) {
        final Pattern pattern = Pattern.compile(regex);
        // matches() needs the whole name to match, so "card.*" deletes cards.png but not
        // mycards.png.
        deleteSilently(ctx().getFilesDir().listFiles(f -> pattern.matcher(f.getName()).matches()));
    }

    /**
     * Unzips every file entry of the stream into the app's files dir, under its plain name behind
     * the orientation's cardset prefix ("V" in portrait), as CardsParameters.getSavedSheetFileName reads them.
     */
    public static void saveUnzippedFilesFromStream(InputStream in) throws IOException {
        File dir = ctx().getFilesDir();
        byte[] buffer = new byte[16384];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped, and only the last path segment of each name is
                // kept. Files from subfolders therefore land flat in the files dir, and a later
                // entry with the same name overwrites an earlier one.
                if (entry.isDirectory()) continue;
                File out = new File(dir, CardsParameters.cardsParameters.getCardsetFileNamePrefix() + new File(entry.getName()).getName());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) os.write(buffer, 0, n);
                }
            }
        }
    }

    // ---- encodings

    public static String gzipThenEncodeBase64(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream is closed before toByteArray so its trailer gets written into bytes.
        // NO_WRAP keeps the Base64 text on one line with no newlines.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static byte[] decodeBase64ThenUngzip(String encoded) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Expects output of gzipThenEncodeBase64. Text that is not valid Base64 throws
        // IllegalArgumentException, and data without a gzip header throws IOException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gzip.read(buffer)) > 0) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Form-encodes the pairs: "k1=v1&k2=v2". */
    public static String pairsToString(List<Pair<String, String>> pairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> p : pairs) {
            // Keys and values are encoded as UTF-8 with spaces as '+', and a null value becomes
            // empty. For example, (a, "x y") and (b, null) give "a=x+y&b=".
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p.first, "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.second == null ? "" : p.second, "UTF-8"));
        }
        return sb.toString();
    }

    public static Spanned fromHtmlCompat(String html) {
        // A null input gives an empty Spanned rather than failing.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static void jsonErrorToast() {
        NonFatalError.showLongUIToast(R.string.jsonError);
    }

    // ---- clipboard, links and actions

    public static void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the app's name; only the text is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(ctx().getString(R.string.app_name), text));
    }

    /** Runs an activity start; a missing handler only shows the error toast. */
    public static void safeStartActivityWrapper(Runnable start) {
        try {
            start.run();
        } catch (ActivityNotFoundException e) {
            NonFatalError.collectReport(e);
            NonFatalError.showLongUIToast(R.string.externalIntentError);
        }
    }

    /** Opens the url outside the app; with showError a failure is told to the user. */
    public static void startExternalIntentByUrl(Activity activity, String url, boolean showError) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            NonFatalError.collectReport(e);
            // The failure is always reported, but the toast appears only when showError is true.
            if (showError) Toast.makeText(activity, R.string.externalIntentError, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the store url; without a store app, the fallback (web) url. */
    public static void openMarketWithAlternativeUrl(Activity activity, String url, String fallbackUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // The fallback runs with showError on, so if it fails too the user sees the error
            // toast.
            startExternalIntentByUrl(activity, fallbackUrl, true);
        }
    }

    /**
     * Runs an "actions://" link of the help pages and messages: actions://game, actions://help,
     * actions://contact, actions://review and actions://options[?header=..&scrollTo=..].
     */
    public static void urlActionExecute(Context context, String url) {
        Uri uri = Uri.parse(url.substring(url.indexOf("actions://")));
        // A link with no host maps to the empty action, which reaches the default case and is only
        // reported.
        String action = uri.getHost() == null ? "" : uri.getHost();
        logAppEvent("Url_action", action);
        Intent intent;
        switch (action) {
            case "game":
            case "new_game":
                intent = CardGameActivity.getLaunchIntent();
                break;
            case "options":
                intent = new Intent(context, SettingsActivityV2.class);
                // Only these two query keys are copied, as string extras; keys that are absent are
                // left out rather than stored as null.
                for (String key : new String[]{"header", "scrollTo"})
                    if (uri.getQueryParameter(key) != null) intent.putExtra(key, uri.getQueryParameter(key));
                break;
            case "help":
                // Help and review need an Activity and return right away. From any other context
                // they do nothing beyond the event already logged.
                if (context instanceof Activity) Browser.showHelp((Activity) context);
                return;
            case "contact":
                intent = ContactUsActivity.prepareIntent();
                break;
            case "review":
                if (context instanceof Activity) DrivenReviewsModel.drivenReviewsModel.launchReviewAction((Activity) context);
                return;
            default:
                NonFatalError.collectReport("Unknown url action " + url);
                return;
        }
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent start = intent;
        safeStartActivityWrapper(() -> context.startActivity(start));
    }

    /** The colours follow the new background or adaptive-colour setting. */
    public static void applyNewColorTheme() {
        RuntimeColoring.runtimeColoring.initColors();
    }
}
