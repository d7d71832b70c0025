/*
 * Acts as a single-instance bridge between the native app and a Flutter engine running the
 * mainSecondary Dart entry point. The engine is created on first demand and shared through
 * FlutterEngineCache under one fixed key, and FlutterActivityIntegrated is launched with the same
 * key. Page requests go through a lazily built NavigationRouteApi, and once Dart acknowledges a
 * navigation the helper opens the activity on that engine. Two nested enum providers answer Dart's
 * queries for theme colors and app details; each registers itself on the messenger when its class
 * is first initialised.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.util.Consumer;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterMain;

import java.io.ByteArrayOutputStream;

public enum FlutterHelper {
    flutterHelper;

    FlutterEngine getFlutterEngine() {
        return getFlutterEngine(CardGameApplication.getAppContext());
    }

    /**
     * Null until getNavigationRouteApi first runs; later calls reuse the same instance.
     */
    FlutterGate.NavigationRouteApi navigationRouteApi;

    FlutterEngine getFlutterEngine(Context context) {
        FlutterEngine flutterEngine;
        // A cached engine is returned as is, so the Dart entry point is started only once while
        // the engine stays in the cache.
        flutterEngine = FlutterEngineCache.getInstance().get("com.quameto.android.solitaire.strategy");
        if (flutterEngine != null) {
            return flutterEngine;
        }
        flutterEngine =
            new FlutterEngine(context);
            // The entry point is started before the engine is cached, so any later user of the
            // cache gets an engine that is already running mainSecondary.
            flutterEngine.getDartExecutor()
                .executeDartEntrypoint(
                    new DartExecutor.DartEntrypoint(
                        FlutterMain.findAppBundlePath(),
                        "mainSecondary"));
        FlutterEngineCache.getInstance().put("com.quameto.android.solitaire.strategy", flutterEngine);
        return flutterEngine;
    }

    /**
     * Creates and caches the engine as a side effect if none exists yet.
     */
    BinaryMessenger getBinaryMessenger() {
        return getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Built lazily on first use, which also registers the colors and product info providers with
     * the same messenger.
     */
    FlutterGate.NavigationRouteApi getNavigationRouteApi() {
        if (navigationRouteApi == null) {
            navigationRouteApi = new FlutterGate.NavigationRouteApi(getBinaryMessenger());
            // touching the enums registers the colors and product info providers with the engine
            PlatformColorsProvider.platformColorsProvider.ordinal();
            ProductInfoProvider.productInfoProvider.ordinal();
        }
        return navigationRouteApi;
    }

    void startFlutterActivity(Context context) {
        // Puts the engine in the cache before the intent refers to it by id. The opaque background
        // mode requests a non-transparent window for the Flutter view.
        getFlutterEngine(context);
        context.startActivity(
            new FlutterActivity
                .CachedEngineIntentBuilder(
                FlutterActivityIntegrated.class,
                "com.quameto.android.solitaire.strategy")
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                .build(context));
    }

    void showCardsetsPage(final Context context) {
        // The activity is started only from the success callback, after the Dart side has switched
        // to the cardsets route. An error reaches an empty handler, so nothing opens.
        getNavigationRouteApi().navigateToCardsetsPage(
            ResultAndError.handle(
                () -> {
                    Log.d("flutter", "showCardsetsPage returned");
                    Utils.logAppEvent("FlutterShowCardsetsPage");
                    startFlutterActivity(context);
                },
                err -> {
                }));
    }

    void showCreditsPage(final Context context) {
        getNavigationRouteApi().navigateToCreditsPage(
            ResultAndError.handle(
                () -> {
                    Log.d("flutter", "showCreditsPage returned");
                    startFlutterActivity(context);
                },
                err -> {
                }));
    }

    void showEndGamePage(final Context context, FlutterGate.EndGameParams params) {
        getNavigationRouteApi().navigateToEndGame(params,
            ResultAndError.handle(
                () -> {
                    Log.d("flutter", "showEndGamePage returned");
                    startFlutterActivity(context);
                },
                err -> {
                }));
    }

    void updateEndGamePage(final Context context, FlutterGate.EndGameParams params) {
        // Unlike showEndGamePage, this does not start the activity; it only sends new params to
        // the Dart end-game route.
        getNavigationRouteApi().navigateToEndGameUpdate(params,
            ResultAndError.handle(
                () -> {
                    Log.d("flutter", "showEndGamePage updated");
                },
                err -> {
                }));
    }

    enum PlatformColorsProvider implements FlutterGate.PlatformColorsApi {
        platformColorsProvider;

        /**
         * Enum constructors run once, when the class is initialised, so this registration happens
         * on the first touch of the enum, such as the ordinal() call in getNavigationRouteApi.
         */
        PlatformColorsProvider() {
            FlutterGate.PlatformColorsApi.setUp(flutterHelper.getBinaryMessenger(), this);
        }

        @Override
        public FlutterGate.PlatformColors getPlatformColors() {
            try {
                FlutterGate.PlatformColors platformColors = new FlutterGate.PlatformColors();
                // The dominant color is sent only when the preference enables background color
                // extraction and a stored base color exists. The preference defaults to a resource
                // value. Otherwise the field stays unset.
                if (CardGameApplication.getAppPrefs().getBoolean(
                    "extractColorsFromBackground",
                    CardGameApplication.getAppContext().getResources().getBoolean(R.bool.default_adaptive_colors))) {
                    if (CardGameApplication.getAppPrefs().contains("adaptiveColorBase")) {
                        // Widening an ARGB int to long keeps its sign, so an opaque color such as
                        // 0xFF336699 arrives as a negative number, not as its unsigned value.
                        platformColors.setDominantColor((long) CardGameApplication.getAppPrefs().getInt("adaptiveColorBase", 0));
                    }
                }
                RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
                platformColors.setColorPrimaryDefault((long) runtimeColoring.colorPrimaryDefault);
                platformColors.setColorPrimary((long) runtimeColoring.colorPrimary);
                platformColors.setColorPrimaryDark((long) runtimeColoring.colorPrimaryDark);
                platformColors.setColorPrimaryDarker((long) runtimeColoring.colorPrimaryDarker);
                platformColors.setColorPrimaryLight((long) runtimeColoring.colorPrimaryLight);
                platformColors.setColorAccent((long) runtimeColoring.colorAccent);
                platformColors.setColorText((long) runtimeColoring.colorText);
                platformColors.setColorTextTitle((long) runtimeColoring.colorTextTitle);
                platformColors.setDialogPanelGradientStart((long) runtimeColoring.dialogPanelGradientStart);
                platformColors.setDialogPanelGradientEnd((long) runtimeColoring.dialogPanelGradientEnd);
                platformColors.setMenuGradientStart((long) runtimeColoring.menuGradientStart);
                platformColors.setMenuGradientEnd((long) runtimeColoring.menuGradientEnd);
                return platformColors;
            } catch (Throwable oops) {
                AdWhirlUtil.NonFatalError.collectReport(oops);
                // On any failure Dart receives an object with no fields set rather than an error.
                return new FlutterGate.PlatformColors();
            }
        }
    }

    /**
     * Adapts a plain success action and an error consumer to FlutterGate's VoidResult callback
     * interface.
     */
    static public class ResultAndError {
        public static FlutterGate.VoidResult handle(Runnable action, Consumer<Throwable> errorHandler) {
            return new FlutterGate.VoidResult() {
                @Override
                public void success() {
                    action.run();
                }

                @Override
                public void error(Throwable error) {
                    errorHandler.accept(error);
                }
            };
        }
    }

    enum ProductInfoProvider implements FlutterGate.ProductInfoApi {
        productInfoProvider;

        ProductInfoProvider() {
            FlutterGate.ProductInfoApi.setUp(flutterHelper.getBinaryMessenger(), this);
        }

        @Override
        public FlutterGate.ProductInfo getProductInfo() {
            PackageManager pacman = CardGameApplication.getAppContext().getPackageManager();
            FlutterGate.ProductInfo productInfo = new FlutterGate.ProductInfo();
            try {
                PackageInfo info = pacman.getPackageInfo(CardGameApplication.getAppContext().getPackageName(), 0);
                productInfo.setApplicationName(info.applicationInfo.loadLabel(pacman).toString());
                productInfo.setApplicationVersion(info.versionName);
                Drawable drawable = info.applicationInfo.loadIcon(pacman);
                // The icon is drawn into a square bitmap that uses the intrinsic width for both
                // sides. A drawable without an intrinsic size reports -1, which createBitmap
                // rejects, and the catch then leaves the icon fields unset.
                int widthPixels = drawable.getIntrinsicWidth();
                Bitmap bmp = Bitmap.createBitmap(widthPixels, widthPixels, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, widthPixels, widthPixels);
                drawable.draw(canvas);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument does not change the bytes.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                productInfo.setPngIcon(stream.toByteArray());
                // Converts pixels to density-independent units; for example, a 192 px icon at
                // density 3.0 gives 64.0.
                productInfo.setPngIconSize((double) (widthPixels / Resources.getSystem().getDisplayMetrics().density));
            } catch (Throwable oops) {
                // The error is reported and the partly filled object is still returned, keeping
                // any name or version set before the failure.
                AdWhirlUtil.NonFatalError.collectReport(oops);
            }
            return productInfo;
        }
    }

}
