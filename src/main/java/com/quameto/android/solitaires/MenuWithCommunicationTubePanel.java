/*
 * Shows one queued CommunicationTube message at a time in the menu's upper panel, starting each
 * time the menu is activated. showNextNotification takes the first message into entry, lets
 * removeUnwantedMessages either dismiss it or persist its updated counters, and then updatePanel
 * picks a localization, builds a WebView or TextView, passes it to setViewWithInfo, and reveals
 * the group through showPanel. dismissMessage removes the current entry by key and starts the
 * cycle again. The view fields are set only in inflateMenu, so the panel methods need it to have
 * run first.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MenuWithCommunicationTubePanel extends QuametoMenu implements View.OnClickListener {
  /**
   * Current message, or null when the tube is empty: the key is what dismissMessage removes and
   * the value is what updatePanel renders.
   */
  private Map.Entry<String, CommunicationTube.message> entry;
  private View notificationGroup;
  ImageView notificationBackground;
  private FrameLayout notificationFrame;
  private AppCompatButton dismissButton;
  /**
   * When true, any message flagged isAd is dismissed without being shown.
   */
  private boolean adDisabled = false;

  public void setAdDisabled(boolean adDisabled) {
    this.adDisabled = adDisabled;
  }

  MenuWithCommunicationTubePanel(Context context, ViewGroup parentView, BottomSheetMenu.MenuTouchEventFilter touchEventFilter) {
    super(context, parentView, touchEventFilter);
  }

  private void showNextNotification() {
    entry = CommunicationTube.communicationTube.getFirstMessage();
    if (entry != null) {
      removeUnwantedMessages(entry.getValue());
    }
    // Rendering errors are reported as non-fatal, so a malformed message cannot break menu
    // activation.
    try {
      updatePanel();
    } catch (Exception e) {
      AdWhirlUtil.NonFatalError.collectReport("Tube Message showing exception", e);
    }
  }

  // Dismisses messages that are disabled ads, over their show or duration limits, or expired
  void removeUnwantedMessages(CommunicationTube.message msg) {
    // changed marks counter or timestamp updates that must be saved, and delete takes precedence
    // over it, because dismissing removes the message anyway.
    boolean changed = false;
    boolean delete = false;
    if (msg.isAd && adDisabled) {
      delete = true;
    } else {
      // A limit of zero or less means no limit. With limit 3, the first three calls raise the
      // counter to 1, 2 and 3, and the fourth call sees 3 >= 3 and deletes.
      if (msg.showsLimit > 0) {
        if (msg.showCounter >= msg.showsLimit) {
          delete = true;
        } else {
          msg.showCounter++;
          changed = true;
        }
      }
      if (msg.durationLimit > 0) {
        // Time is counted from the first display, in whole seconds. With limit 60, the message is
        // still kept at 60 seconds, and 61 > 60 deletes it.
        if (msg.firstShowTime == 0) {
          msg.firstShowTime = System.currentTimeMillis();
          changed = true;
        } else {
          long showDuration = (System.currentTimeMillis() - msg.firstShowTime) / 1000L;
          if (msg.durationLimit < showDuration) {
            delete = true;
          }
        }
      }
      if (!msg.expiresOn.isEmpty()) {
        // The date parses to midnight at the start of that day, so the message goes as soon as
        // that day begins. An unparseable date is ignored and the message is kept.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
          Date exp = sdf.parse(msg.expiresOn);
          if (Calendar.getInstance().getTime().after(exp)) {
            delete = true;
          }
        } catch (ParseException ignored) {
        }
      }
    }
    // Dismissing already moves on to the next message, so the counters are saved only when the
    // message stays.
    if (delete) {
      dismissMessage();
    } else if (changed) {
      CommunicationTube.communicationTube.saveChanges();
    }
  }

  private void updatePanel() {
    if (this.entry == null) {
      setViewWithInfo(null);
      return;
    }

    CommunicationTube.message msg = this.entry.getValue();
    // Matches on the default locale's three-letter language code and falls back to English.
    CommunicationTube.localized message = getMessageForLanguage(msg.localizations, Locale.getDefault().getISO3Language());
    // Guards against a message that has neither the device language nor English.
    if (AdWhirlUtil.NonFatalError.checkAndReportIf(message == null)) {
      return;
    }

    switch (message.format) {
      case html:
        // The panel stays hidden until onPageFinished calls showPanel, so a half-loaded page is
        // never shown.
        this.notificationGroup.setVisibility(View.INVISIBLE);
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showPanel();
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("actions://")) {
              Utils.urlActionExecute(context, url);
            } else {
              final Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse(url));
              Utils.safeStartActivityWrapper(() -> context.startActivity(intent));
            }
            if (msg.closeOnAction) {
              dismissMessage();
            }
            return true;
          }
        });
        setViewWithInfo(webView);
        // A null base URL, with the content loaded as inline HTML.
        webView.loadDataWithBaseURL(null, message.content, "text/html", "UTF-8", null);
        break;
      case text:
        TextView textView = new TextView(context);
        textView.setText(message.content);
        setViewWithInfo(textView);
        showPanel();
        break;
      case spanned:
        // The content is HTML markup, turned into styled text instead of being rendered in a
        // WebView.
        Spanned content = Utils.fromHtmlCompat(message.content);
        Spannable spannable = new SpannableString(content);
        TextView textViewSpanned = new TextView(context);
        textViewSpanned.setText(spannable, TextView.BufferType.SPANNABLE);
        setViewWithInfo(textViewSpanned);
        showPanel();
        break;
      // A format with no renderer is dropped, and the next message is tried.
      default:
        setViewWithInfo(null);
        dismissMessage();
        return;
    }
    // Setting a null filter clears any tint left by an earlier message. An invalid color string
    // makes parseColor throw, which is reported, and the tint stays cleared.
    PorterDuffColorFilter colorFilter = null;
    if (msg.tint != null) {
      try {
        colorFilter = new PorterDuffColorFilter(Color.parseColor(msg.tint), PorterDuff.Mode.SRC_IN);
      } catch (Throwable t) {
        AdWhirlUtil.NonFatalError.collectReport(t);
      }
    }
    notificationBackground.setColorFilter(colorFilter);
  }

  /**
   * Returns an exact language match at once. Otherwise it returns the last "eng" entry seen, or
   * null. For example, "fra" against [eng, deu] yields eng.
   */
  private CommunicationTube.localized getMessageForLanguage(ArrayList<CommunicationTube.localized> localizations, String iso3Language) {
    CommunicationTube.localized eng = null;
    for (CommunicationTube.localized l : localizations) {
      if (iso3Language.equals(l.language)) {
        return l;
      }
      if ("eng".equals(l.language)) {
        eng = l;
      }
    }
    return eng;
  }

  @Override
  public void inflateMenu(ViewStub menuStub, ViewStub menuButtonStub) {
    super.inflateMenu(menuStub, menuButtonStub);

    // These lookups need the upper panel that super.inflateMenu has just created.
    this.notificationGroup = this.upperPanel.findViewById(R.id.notificationGroup);
    this.notificationBackground = this.upperPanel.findViewById(R.id.notificationBackground);
    this.notificationFrame = this.upperPanel.findViewById(R.id.notificationFrame);
    this.dismissButton = this.upperPanel.findViewById(R.id.dismissButton);
    this.dismissButton.setOnClickListener(this);
  }

  @Override
  public void onActivated() {
    super.onActivated();
    showNextNotification();
  }

  @Override
  public void onCollapsed() {
    super.onCollapsed();
    // Hidden on collapse. The next activation evaluates the queue again, so each activation counts
    // as one more show.
    this.notificationGroup.setVisibility(View.GONE);
  }

  @Override
  void setLeftHanded(boolean value) {
    super.setLeftHanded(value);
    // The menu is null before inflation. Left-handed mode mirrors the frame and the dismiss button
    // horizontally.
    if (this.menu == null) {
      return;
    }

    float rotation = value ? 180.0f : 0;
    this.notificationFrame.setRotationY(rotation);
    this.dismissButton.setRotationY(rotation);
  }

  @Override
  public void onClick(View v) {
    if (v == dismissButton) {
      dismissMessage();
    }
  }

  private void dismissMessage() {
    // With no current entry there is nothing to remove, but the panel is still refreshed.
    if (entry != null) {
      CommunicationTube.communicationTube.removeSeenMessage(entry.getKey());
    }
    showNextNotification();
  }

  private void setViewWithInfo(View view) {
    notificationFrame.removeAllViews();
    // INVISIBLE keeps the group hidden until showPanel reveals it, while GONE collapses it when
    // there is nothing to show.
    notificationGroup.setVisibility(view == null ? View.GONE : View.INVISIBLE);
    if (view == null) {
      return;
    }
    // A WebView fills the frame directly. Other views get theme colors and are wrapped in a
    // ScrollView whose scrollbar never fades, so long text stays scrollable.
    if (view instanceof WebView) {
      notificationFrame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      if (view instanceof TextView) {
        ((TextView) view).setTextColor(RuntimeColoring.runtimeColoring.colorText);
      }
      dismissButton.setTextColor(RuntimeColoring.runtimeColoring.colorAccent);
      ScrollView scrollView = new ScrollView(context);
      scrollView.setScrollbarFadingEnabled(false);
      notificationFrame.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      scrollView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  private void showPanel() {
    // Posting defers the change to a later UI pass, after the new child has been attached, and
    // forces a fresh layout before the group appears.
    parentView.post(() -> {
      notificationGroup.requestLayout();
      notificationGroup.setVisibility(View.VISIBLE);
    });
  }
}
