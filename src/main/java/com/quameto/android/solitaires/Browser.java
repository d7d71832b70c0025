/*
 * Shows help pages or downloaded HTML in a WebView. onCreate sets up the layout, the title and the
 * toolbar from the launching intent. Each onResume then configures the WebView and loads the
 * intent's "url" extra. http(s) addresses are fetched by a background task into a cached field and
 * rendered as a string, while other addresses are loaded directly. showHelp builds that intent for
 * the bundled help index of the current locale, falling back to the ENG asset folder.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import java.util.Arrays;

public class Browser extends SolitaireStubActivity
{
	private WebView web;
	private Intent intent;
	/**
	 * Holds the downloaded HTML. While it is empty, onResume starts a download. Once it is filled,
	 * later resumes render it again without a new request.
	 */
	private String message = "";
	/**
	 * Collects exception text from the background download; a non-empty value marks the attempt as
	 * failed.
	 */
	private String errorMessage = "";
	private ProgressBar pDialog;
	/**
	 * Kept so that a later successful download can dismiss an error dialog that is still showing.
	 */
	private AlertDialog errorAlert;

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		WebView w = findViewById(R.id.view);
		w.setWebViewClient(new WebViewClient());
		// Back first walks the WebView's own history; the activity only closes when there is
		// nothing left to go back to.
		if (w.canGoBack()) {
			w.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
			lifecycleBlockFor("onCreate", () -> {
				super.onCreate(savedInstanceState);
				supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.help);
				intent = getIntent();

				Log.d("Browser", "onCreate");

				// The extra is a string resource id; when it is missing it reads as 0 and the
				// layout's default title stays.
				int titleId = intent.getIntExtra("title", 0);
				if (titleId != 0)
					setTitle(getString(titleId));

				setSupportActionBar((Toolbar) findViewById(R.id.solitaireToolbar));
				final ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowHomeEnabled(true);
					if (AdWhirlUtil.isRunningTest())
						actionBar.hide();
				}
				pDialog = findViewById(R.id.startProgress);

		});
	} // onCreate

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onResume() {
			lifecycleBlockFor("onResume", () -> {
				super.onResume();
				web = findViewById(R.id.view);
				WebSettings set = web.getSettings();
				set.setJavaScriptEnabled(true);
				WebView.setWebContentsDebuggingEnabled(true);

				web.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						dismissProgressDialog();
						// During a test run, each finished page is scrolled to the element with id
						// statsPerDealHeader.
						if (AdWhirlUtil.isRunningTest()) {
							view.loadUrl(
									"javascript:document.getElementById('statsPerDealHeader').scrollIntoView(true)");
						}
					}

					@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.contains("actions://")) {
							Utils.urlActionExecute(Browser.this, url);
							return true;
						} else if (url.contains("file:")) {
							// local pages stay in the WebView
							Utils.logAppEvent("Help");
							return false;
						} else {
							// Any other scheme is handed to an external app through ACTION_VIEW
							// instead of being shown here.
							Intent u = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							u.addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP
							);
							Utils.safeStartActivityWrapper(() -> startActivity(u));
							return true;
						}
				}

				@SuppressLint("WebViewClientOnReceivedSslError")
				@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
						builder.setMessage(R.string.error);
						builder.setPositiveButton("continue", (dialog, which) -> handler.proceed());
						builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
						Dialog dialog = builder.create();
						if (dialog.hashCode() == builder.hashCode()) {
							dialog.show();
						}

                        // Every branch ends in rejectSslError, so the handler is cancelled and the
                        // load stops for any certificate error.
                        if (error.hasError(200)) {
                            rejectSslError("200", handler);
                        } else if (error.getPrimaryError() == 10) {
                            rejectSslError("10", handler);
                        } else {
                            rejectSslError("UNKNOWN", handler);
                        }
					}

				private void rejectSslError(String errorCode, SslErrorHandler handler)
				{
					// certificate errors are never accepted
					handler.cancel();
				}
				});

				String url = intent.getStringExtra("url");
				// A missing or empty address closes the activity, and the return skips the rest of
				// the WebView setup.
				if (url == null || url.isEmpty()) {
					finish();
					return;
				}
				else if (url.startsWith("http")) {
					// A failed download leaves message empty, so the next resume tries again.
					if (message.isEmpty()) {
						new DownloadStatProgress().execute(url);
					} else {
						showDownloadedContent();
					}
				}
				else {
                    web.loadUrl(url);
                }

				// transparent background
				web.setBackgroundColor(0);
				web.getSettings().setLightTouchEnabled(true);

				if (!web.hasFocus()) {
					web.requestFocus();
				}
		});
	} // onResume

	private void showErrorAlert(String message) {
		if (!isResumed)
			return; // do not show dialog if activity is inactive
		// The only button finishes the activity, so closing the error also leaves the browser.
		MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this, null);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.close), (dialog, id) -> finish());
		errorAlert = builder.show();
	}
	//------------------------------------- progress -----------------------------------

	private void dismissProgressDialog() {
		// hide it
		pDialog.setVisibility(View.GONE);
	}
	//------------------------------------- download -----------------------------------
	private void showDownloadedContent() {
		// Renders the cached string, so showing it again needs no network access.
		web.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
	}

	/**
	 * The task reports through the message and errorMessage fields rather than its return value.
	 * doInBackground runs off the main thread, and onPostExecute runs back on it.
	 */
	class DownloadStatProgress extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			// Both fields are cleared first, so nothing from an earlier attempt is mixed into this
			// one.
			message = "";
			errorMessage = "";
			try {
				message = AdWhirlUtil.serverGet(param[0], "*/*");
			} catch(Exception ex){
				errorMessage+= ex.getLocalizedMessage();
			} catch(Throwable ignored){
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is hidden whether the download succeeded or failed.
			dismissProgressDialog();
			if (!errorMessage.isEmpty()) {
				showErrorAlert(errorMessage + "\n" + getString(R.string.helpAtConnectionError));
			} else {
				if (errorAlert != null) {
					// The dialog is dismissed only while the activity is still alive, but the
					// reference is cleared in either case.
					if (!isFinishing())
						errorAlert.dismiss();
					errorAlert = null;
				}
				showDownloadedContent();
			}
		}
	}

	public static void showHelp(Activity context) {
        // During a prelaunch test run, no help screen is opened.
        if (Utils.isPrelaunchTest()){
            return;
        }
		String folder = context.getString(R.string.ISOLocaleName);
		String defaultFolder = "ENG";
		try {
			// Falls back to ENG when the locale's asset folder has no index.htm. Any failure while
			// listing the folder also falls back.
			if (!Arrays.asList(context.getAssets().list(folder)).contains("index.htm")) {
				folder = defaultFolder;
			}
		} catch (Throwable ignore) {
			folder = defaultFolder;
		}
		Intent intent=new Intent(context, Browser.class);
		intent.putExtra("title", R.string.helpBut);
		// resources are embedded to assets, let's try file:///android_asset/...
		intent.putExtra("url", "file:///android_asset/" + folder + "/index.htm");
		// Opens the browser for a result, using 65261 as the request code.
		context.startActivityForResult(intent, 65261);
	}
}
