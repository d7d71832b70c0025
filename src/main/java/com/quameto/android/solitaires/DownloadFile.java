/*
 * Downloads a cardset file over HTTPS in an activity started for a result, showing a progress
 * dialog while a background task streams the bytes into a temporary file. onCreate builds the
 * download URL and save name from the current card size and starts the task. The task retries with
 * growing timeouts, deletes the cached sheets for that size, then unzips or renames the temporary
 * file. A good result finishes the activity with RESULT_OK and stores the cardset as selected; a
 * failure shows an error alert whose dismissal finishes it as cancelled. A static flag marks a
 * download as running from onCreate until the task completes or is cancelled.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.adwhirl.util.SSLHelper;
import com.quameto.android.solitaire.strategy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public
class DownloadFile extends SolitaireStubActivity {

    /** Progress Dialog */
    private ProgressDialog progress;
    /**
     * -1 means the intent carried no cardset type, and onCreate then falls back to the currently
     * selected cardset.
     */
    private int cardsetType = -1;
    /**
     * Static so it spans activity instances; it is set just before the task starts and cleared in
     * onPostExecute or onCancelled.
     */
    private static boolean downloadInProgress;

    public static
    void startForResult( Activity parent, int cardsetType ) {
        // Refuses to start a second download while one is running, reporting that case as a
        // non-fatal error.
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(downloadInProgress)) return;
        Intent i = new Intent(parent, DownloadFile.class);
        i.putExtra("CARDSET_TYPE", cardsetType);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking another one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        parent.startActivityForResult(i, 15085);
    }

    @Override
    public
    void onCreate( Bundle savedInstanceState ) {
        lifecycleBlockFor("onCreate", () -> {
            super.onCreate(savedInstanceState);

            // Without a network the error alert appears at once, and dismissing it finishes the
            // activity as cancelled.
            if (!DeviceInfoUtils.isOnline()) {
                showErrorAlert(R.string.downCardsetError);
                return;
            }

            cardsetType = getIntent().getIntExtra("CARDSET_TYPE", -1);
            if (cardsetType == -1) {
                cardsetType = CardsParameters.cardsParameters.getSelectedCardset();
            }
            // A type outside the URL table leaves onCreate without starting any download.
            if (cardsetType < 0 || cardsetType >= D.cardsetURLForType.length) return;

            CardsParameters cp = CardsParameters.cardsParameters;
            // The same width/height suffix is appended to both the URL and the local name, so the
            // saved file matches the current card size.
            String width_height = cp.getCardsetSuffix(cp.getCardWidth(), cp.getCardHeight());
            String cardsetFileDownloadURL = cp.getCardsetFileURLPrefix(cardsetType) + width_height;
            String cardsetFileSaveName = cp.getCardsetFileNamePrefix() + "cardset" + width_height;

            // Set before the task runs so that a parallel startForResult call is rejected.
            downloadInProgress = true;
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.downloading));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
            new DownloadFileFromURL().execute(cardsetFileDownloadURL, cardsetFileSaveName);
        });
    }

    @Override
    protected
    void onDestroy() {
        lifecycleBlockFor("onDestroy", () -> {
            dismissProgressDialog();
            super.onDestroy();
        });
    }

    /** Background Async Task to download file */
    class DownloadFileFromURL extends AsyncTask< String, Integer, Integer > {

        @Override
        protected
        void onPreExecute() {
            super.onPreExecute();
            // Any dismissal of the dialog, including the one in onDestroy, requests cancellation
            // without interrupting the thread; the download loop polls isCancelled() instead.
            progress.setOnDismissListener(dialog -> cancel(false));
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected
        Integer doInBackground( String... params ) {
            TrafficStats.setThreadStatsTag(1252712388);
            String f_url = params[0];
            String newFileName = params[1];
            // An array so the lambda can record the outcome; the value left by the last attempt
            // decides the task's result.
            final boolean[] success = { false };

            // a returned throwable signals a failed attempt
            AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeoutMs -> {
                // Each attempt opens its own connection with the timeout given for that attempt,
                // and the finally block disconnects it whatever happens.
                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(f_url);
                    connection = (HttpsURLConnection)url.openConnection();
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    SSLContext sslContext = SSLHelper.getSSLContext();
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    connection.connect();

                    // A cancel before data arrives ends the attempt through the
                    // InterruptedException branch, which returns null so no further attempt runs
                    // and success stays false.
                    if (isCancelled()) throw new InterruptedException();

                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    // download the file
                    File cardsFile = getFileStreamPath("_tempDownload");

                    // Output stream
                    try (InputStream input = connection.getInputStream();
                            FileOutputStream output = new FileOutputStream(cardsFile)) {

                        // 16 KB chunks; progress is published after each chunk is read, with the
                        // running byte total and the reported length.
                        byte[] data = new byte[16 * 1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            if (isCancelled()) throw new InterruptedException();
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress((int)total, lengthOfFile);

                            // writing data to file
                            output.write(data, 0, count);
                        }
                    }

                    // Sheets assembled earlier at this card size are deleted so they are rebuilt
                    // from the new cardset; with n = 3 the loop deletes sheets 2, 1 and 0.
                    CardsParameters cardsParameters = CardsParameters.cardsParameters;
                    // delete assembled sheets, we'll build sheets from the downloaded cardset next time
                    int w = cardsParameters.getCardWidth(), h = cardsParameters.getCardHeight(),
                            n = CardsParameters.getSheetsCountForWidth(w);

                    while (--n >= 0) {
                        Utils.deleteSilently(CardsParameters.getSavedSheetFileName(n, w, h));
                    }

                    // The save name decides the format: a .zip name is unpacked and the temp file
                    // removed, otherwise the temp file is renamed to the save name.
                    if (newFileName.endsWith(".zip")) {
                        success[0] = unzipAndDelete(cardsFile);
                    }
                    else {
                        success[0] = cardsFile.renameTo(getFileStreamPath(newFileName));
                    }
                    // Returning null ends the retries even when the unzip or rename returned
                    // false.
                    return null;

                } catch (InterruptedException e) {
                    success[0] = false;
                    return null;
                } catch (IOException e) {
                    success[0] = false;
                    // IOExceptions are returned as a failed attempt, so another try with a longer
                    // timeout may follow.
                    return e;
                } catch (Throwable t) {
                    // Any other throwable is reported and also returned as a failed attempt.
                    AdWhirlUtil.NonFatalError.collectReport("::DownloadFile:: non-IO exception", t);
                    success[0] = false;
                    return t;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            });

            // RESULT_OK only when the last attempt completed the unzip or the rename.
            return success[0] ? RESULT_OK : RESULT_CANCELED;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected
        void onProgressUpdate( Integer... progresses ) {
            // setting progress percentage
            int progress = progresses[0], total = progresses[1];
            // The bar stays indeterminate when the total is unknown (-1); it also turns
            // indeterminate once the count reaches the total.
            DownloadFile.this.progress.setIndeterminate(total < 0 || progress == total);
            DownloadFile.this.progress.setMax(total);
            DownloadFile.this.progress.setProgress(progress);
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * *
         */
        @Override
        protected
        void onPostExecute( Integer result ) {
            // done with downloads
            downloadInProgress = false;

            // dismiss the dialog after the file was downloaded
            dismissProgressDialog();

            // On failure the alert is shown, and the activity finishes only once it is dismissed.
            if (result == RESULT_OK) {
                finishWithResult(result);
            } else {
                showErrorAlert(R.string.downCardsetError);
            }
        }

        @Override
        protected
        void onCancelled( Integer result ) {
            // onCancelled runs in place of onPostExecute after a cancel request, so the flag is
            // cleared here too; the activity finishes as cancelled without an alert.
            downloadInProgress = false;
            finishWithResult(RESULT_CANCELED);
        }

        /**
         * Unpacks the archive through Utils and deletes it whether or not unpacking worked; any
         * throwable is reported and yields false.
         */
        boolean unzipAndDelete( File file ) {
            boolean success;
            try (FileInputStream in = new FileInputStream(file)) {
                Utils.saveUnzippedFilesFromStream(in);
                success = true;
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("::DownloadFile::unzip failed", t);
                success = false;
            }
            Utils.deleteExistentFileSilently(file);
            return success;
        }

    }

    private
    void dismissProgressDialog() {
        // Covers onCreate returning before the dialog was created and a dialog already dismissed.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    private
    void showErrorAlert( int errorStringId ) {
        MyAlertDialogBuilder b = new MyAlertDialogBuilder(this, null);
        b.setMessage(errorStringId);
        b.setPositiveButton(getString(R.string.close), null);
        // Every error path ends here: the activity finishes as cancelled once the alert goes away.
        b.setOnDismissListener(dialog -> finishWithResult(RESULT_CANCELED));
        b.show();
    }

    private
    void finishWithResult( int result ) {
        setResult(result);
        // Only a successful download makes cardsetType the selected cardset; the requested index
        // is reset to -1 either way.
        if (result == RESULT_OK) { CardsParameters.cardsParameters.setSelectedCardset(cardsetType); }
        CardsetProvider.setRequestedCardsetIndex(-1);
        finish();
    }

}
