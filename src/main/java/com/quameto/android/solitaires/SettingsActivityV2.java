/*
 * Shows the settings header list loaded from the preferences_headers resource, drops or rewires
 * some headers depending on Play Store availability and prelaunch test mode, and enables the up
 * button. If the launching intent names a header through the "header" extra, it opens that header
 * and passes an optional "scrollTo" key to its fragment. isValidFragment reloads the same resource
 * so that only fragments listed there may be opened.
 */
package com.quameto.android.solitaires;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsActivityV2 extends AppCompatPreferenceActivity {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> headers) {
        loadHeadersFromResource(R.xml.preferences_headers, headers);

        // Uses an explicit iterator so headers can be removed during the loop without a
        // ConcurrentModificationException.
        for (Iterator<PreferenceActivity.Header> iterator = headers.iterator(); iterator.hasNext(); ) {
            PreferenceActivity.Header header = iterator.next();
            // Rate-us is dropped when the Play Store is unavailable or during a prelaunch test.
            if ((!DeviceEnvironment.deviceEnvironment.isGooglePlayStoreAvailable() || Utils.isPrelaunchTest()) && (header.id == R.id.header_rate_us)) {
                iterator.remove();
            }
            if (header.id == R.id.header_contact_us) {
                if (Utils.isPrelaunchTest()) {
                    iterator.remove();
                } else {
                    header.intent = ContactUsActivity.prepareIntent();
                }
            }
            if (header.id == R.id.header_open_source_licences) {
                header.intent = ContactUsActivity.prepareLicensesIntent();
            }
        }

        // Any failure here, such as a missing action bar, is ignored so the headers still show.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String headerName = intent.getStringExtra("header");
        String settingToScrollTo = intent.getStringExtra("scrollTo");
        if (headerName != null) {
            // The extra is cleared so that rebuilding the headers from the same intent does not
            // switch again.
            getIntent().removeExtra("header");
            PreferenceActivity.Header header = findHeaderByExtraString(headers, headerName);
            if (header != null) {
                if (settingToScrollTo != null)
                    header.fragmentArguments.putString("scrollTo", settingToScrollTo);
                switchToHeader(header);
            }
        }
    }

    private PreferenceActivity.Header findHeaderByExtraString(List<PreferenceActivity.Header> headers, String headerExtra) {
        if (headers != null) {
            for (PreferenceActivity.Header header : headers) {
                // Matching ignores case, since "Sound" becomes "sound", and a header with no
                // "settings" argument never matches.
                if (headerExtra.toLowerCase(Locale.ROOT).equals(header.fragmentArguments.get("settings"))) {
                    return header;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, and if that throws, the item falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
                return true;
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Rejects null, and accepts only fragment class names listed in the header resource, which
        // is read again on every call.
        if (fragmentName == null) {
            return false;
        }
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        loadHeadersFromResource(R.xml.preferences_headers, headers);
        for (PreferenceActivity.Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }
}
