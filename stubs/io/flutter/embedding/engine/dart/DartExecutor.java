// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor; its nested FlutterModule stands in for the app's Dart code.
package io.flutter.embedding.engine.dart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Runs a Dart entry point and carries messages between Java and Dart. Messages both ways are
 * delivered later on the main looper, as the engine does. The Dart side is {@link FlutterModule}.
 */
public class DartExecutor implements BinaryMessenger {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private FlutterModule module;

    public DartExecutor(Context context) {
        this.context = context;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (module != null) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.");
            return;
        }
        module = new FlutterModule(this);
        // The bundle path is ignored here. Only the entry points main and mainSecondary register
        // handlers, while Flutter runs whatever entry point the bundle holds.
        module.run(dartEntrypoint.dartEntrypointFunctionName);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The running Dart code, or null before an entry point has run. */
    public FlutterModule getFlutterModule() {
        // Flutter's DartExecutor has no such accessor. Here it reaches the Java code that plays
        // the Dart side.
        return module;
    }

    // ------------------------- Java -> Dart -------------------------
    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        synchronized (platformHandlers) {
            if (handler == null) {
                platformHandlers.remove(channel);
            } else {
                platformHandlers.put(channel, handler);
            }
        }
    }

    // ------------------------- Dart -> Java -------------------------
    void sendFromDart(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(platformHandlers, channel, message, callback);
    }

    void setDartHandler(String channel, BinaryMessageHandler handler) {
        synchronized (dartHandlers) {
            dartHandlers.put(channel, handler);
        }
    }

    /**
     * An unhandled message is answered with null (no handler on the other side). An encoded
     * message's length is its buffer's position; the receiver gets a fresh buffer from 0.
     */
    private void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message, BinaryReply callback) {
        final ByteBuffer data = copy(message);
        mainHandler.post(() -> {
            BinaryMessageHandler handler;
            synchronized (handlers) {
                handler = handlers.get(channel);
            }
            if (handler == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            handler.onMessage(data, reply -> {
                final ByteBuffer replyData = copy(reply);
                if (callback != null) mainHandler.post(() -> callback.reply(replyData));
            });
        });
    }

    private static ByteBuffer copy(ByteBuffer message) {
        if (message == null) return null;
        // A buffer still at position 0 sends its whole limit here. The engine takes the position
        // as the length, so it would deliver such a message empty.
        int length = message.position() > 0 ? message.position() : message.limit();
        ByteBuffer copy = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
        ByteBuffer source = message.duplicate();
        source.position(0);
        source.limit(length);
        copy.put(source);
        copy.position(0);
        return copy;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    /**
     * Stands in for the app's Dart module (Pigeon "flutter_module"): it handles the navigation
     * messages (Cardsets, Credits, EndGame and its live update), answers them with an encoded
     * success reply, and, as the pages would when they build, asks Java for the platform colours
     * (and, on the Credits page, the product info), keeping what it received. The EndGame page's
     * buttons call Java's EndGameDelegate.
     */
    public static class FlutterModule {
        private static final String PREFIX = "dev.flutter.pigeon.flutter_module.";
        static final String[] PRODUCT_INFO = {"pngIcon", "pngIconSize", "applicationName", "applicationVersion"};
        static final String[] PLATFORM_COLORS = {"dominantColor", "colorPrimary", "colorPrimaryDefault",
            "colorPrimaryDarker", "colorPrimaryLight", "colorPrimaryDark", "colorAccent", "colorText",
            "colorTextTitle", "dialogPanelGradientStart", "dialogPanelGradientEnd", "menuGradientStart",
            "menuGradientEnd"};
        static final String[] END_GAME_PARAMS = {"scoresSectionEnabled", "ratingsSectionEnabled",
            "statsSectionEnabled", "vegasSectionEnabled", "ratingSectionPending", "statsSectionPending",
            "scoresSectionPending", "vegasSectionPending", "shareButtonEnabled", "score", "time", "timeBonus",
            "highScore", "isNewHighScore", "total", "moves", "playerRating", "puzzleRating", "playerRatingInc",
            "puzzleRatingInc", "playerRankRelative", "playerSeasonRankRelative", "playerRank", "playerSeasonRank",
            "playerGlobalRankInc", "playerSeasonRankInc", "seasonPrefix", "preset", "attempted", "solved",
            "bestMoves", "bestTime", "difficultyLevel", "vegasBet", "vegasGained", "vegasEarned", "vegasBankValue"};
        static final String[] NEW_GAME_DIALOG_PARAMS = {"configurationName", "enableRestart"};

        private final DartExecutor executor;
        private final PigeonCodec navigationCodec = new PigeonCodec(END_GAME_PARAMS, NEW_GAME_DIALOG_PARAMS);
        private final PigeonCodec colorsCodec = new PigeonCodec(PLATFORM_COLORS);
        private final PigeonCodec productInfoCodec = new PigeonCodec(PRODUCT_INFO);
        private final List<Runnable> pageListeners = new CopyOnWriteArrayList<>();
        private final List<String> errors = new CopyOnWriteArrayList<>();
        private volatile String page;
        private volatile Map<String, Object> pageParams;
        private volatile Map<String, Object> platformColors;
        private volatile Map<String, Object> productInfo;

        FlutterModule(DartExecutor executor) {
            this.executor = executor;
        }

        void run(String entrypoint) {
            if (!"mainSecondary".equals(entrypoint) && !"main".equals(entrypoint)) {
                Log.e("FlutterModule", "No Dart entry point named " + entrypoint);
                return;
            }
            onNavigation("navigateToCardsetsPage", params -> showPage("Cardsets", null));
            onNavigation("navigateToCreditsPage", params -> showPage("Credits", null));
            onNavigation("navigateToEndGame", params -> showPage("EndGame", params));
            onNavigation("navigateToEndGameUpdate", params -> {
                if ("EndGame".equals(page)) {
                    pageParams = params;
                    notifyPageListeners();
                }
            });
        }

        private void onNavigation(String method, Consumer<Map<String, Object>> action) {
            executor.setDartHandler(PREFIX + "NavigationRouteApi." + method, (message, reply) -> {
                Object args = navigationCodec.decodeMessage(message);
                Map<String, Object> params = null;
                if (args instanceof List && !((List<?>) args).isEmpty() && ((List<?>) args).get(0) instanceof Map) {
                    params = (Map<String, Object>) ((List<?>) args).get(0);
                }
                action.accept(params);
                reply.reply(navigationCodec.encodeMessage(new ArrayList<>(Collections.singletonList(null))));
            });
        }

        private void showPage(String name, Map<String, Object> params) {
            page = name;
            pageParams = params;
            notifyPageListeners();
            callPlatform("PlatformColorsApi.getPlatformColors", colorsCodec, result -> {
                platformColors = result;
                notifyPageListeners();
            });
            if ("Credits".equals(name)) {
                callPlatform("ProductInfoApi.getProductInfo", productInfoCodec, result -> {
                    productInfo = result;
                    notifyPageListeners();
                });
            }
        }

        /** A Pigeon host call without arguments: a reply [result] is success, [code, message, details] an error. */
        private void callPlatform(String method, PigeonCodec codec, Consumer<Map<String, Object>> onResult) {
            final String channel = PREFIX + method;
            executor.sendFromDart(channel, codec.encodeMessage(null), reply -> {
                Object decoded = codec.decodeMessage(reply);
                if (!(decoded instanceof List)) {
                    errors.add("channel-error: Unable to establish connection on channel: " + channel + ".");
                } else if (((List<?>) decoded).size() > 1) {
                    errors.add(((List<?>) decoded).get(0) + ": " + ((List<?>) decoded).get(1));
                } else {
                    Object result = ((List<?>) decoded).isEmpty() ? null : ((List<?>) decoded).get(0);
                    onResult.accept(result instanceof Map ? (Map<String, Object>) result : null);
                }
            });
        }

        /** The EndGame page's Continue, Share or Back button: the page tells Java through its EndGameDelegate. */
        public void pressEndGameButton(String button) {
            callPlatform("EndGameDelegate.on" + button + "ButtonClick", new PigeonCodec(), result -> { });
        }

        private void notifyPageListeners() {
            for (Runnable listener : pageListeners) listener.run();
        }

        public void addPageListener(Runnable listener) {
            pageListeners.add(listener);
        }

        public void removePageListener(Runnable listener) {
            pageListeners.remove(listener);
        }

        /** The page shown: Cardsets, Credits or EndGame; null before any navigation. */
        public String getPage() {
            return page;
        }

        /** The parameters the page was sent, by field name; null for pages without parameters. */
        public Map<String, Object> getPageParams() {
            return pageParams;
        }

        public Map<String, Object> getPlatformColors() {
            return platformColors;
        }

        public Map<String, Object> getProductInfo() {
            return productInfo;
        }

        /** Errors the Dart side got back from its calls to Java. */
        public List<String> getErrors() {
            return errors;
        }

        /** The page as text: its name, then one "name: value" line for each parameter that was set. */
        public String describePage() {
            StringBuilder text = new StringBuilder(page == null ? "" : page);
            Map<String, Object> params = pageParams;
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
                    }
                }
            }
            Map<String, Object> info = productInfo;
            if (info != null) {
                text.append('\n').append(info.get("applicationName")).append(' ').append(info.get("applicationVersion"));
            }
            return text.toString();
        }
    }

    /** The Dart side's Pigeon codec: custom values (tags 128, 129, ...) are read as field maps. */
    static class PigeonCodec extends StandardMessageCodec {
        private final String[][] classes;

        PigeonCodec(String[]... classes) {
            this.classes = classes;
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            int index = (type & 0xff) - 128;
            if (index >= 0 && index < classes.length) {
                List<?> fields = (List<?>) readValue(buffer);
                Map<String, Object> object = new LinkedHashMap<>();
                for (int i = 0; i < classes[index].length; i++) {
                    object.put(classes[index][i], i < fields.size() ? fields.get(i) : null);
                }
                return object;
            }
            return super.readValueOfType(type, buffer);
        }
    }
}
