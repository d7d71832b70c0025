// Stand-in for Facebook Audience Network: SDK setup, reported done on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    static boolean initialized;

    public interface InitResult {
        boolean isSuccess();
        String getMessage();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Always reports success on the next main-looper turn, unlike the real SDK, whose
         * InitResult can report a failed setup.
         */
        public void initialize() {
            new Handler(Looper.getMainLooper()).post(() -> {
                initialized = true;
                if (listener != null)
                    listener.onInitialized(new InitResult() {
                        @Override public boolean isSuccess() { return true; }
                        @Override public String getMessage() { return "initialized"; }
                    });
            });
        }
    }
}
