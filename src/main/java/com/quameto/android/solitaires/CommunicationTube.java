/*
 * Keeps a queue of in-app messages merged from a bundled asset and a server response, plus the ids
 * of messages the user has already seen, and persists both as JSON in the app preferences.
 * restoreState reloads the saved queue and seen ids before it merges the asset, so seen ids filter
 * asset messages too. getRemoteMessagesAsync queues a server fetch on the online worker. Both
 * sources pass through addMessagesFromJsonArray, which drops seen or invalid messages and prunes
 * stale ones. Each access to the queue or the seen set locks on that collection, since saving runs
 * on a new thread.
 */
package com.quameto.android.solitaires;

import androidx.annotation.Keep;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public enum CommunicationTube {
    communicationTube;

    /**
     * Access-ordered (see QueueMap), so get moves an entry to the end and getFirstMessage returns
     * the entry accessed or inserted least recently.
     */
    private final QueueMap messageQueue = new QueueMap();
    private final HashSet<String> seenList = new HashSet<>();
    private final Gson gson = new Gson();

    public final Runnable getRemoteMessagesAsync = () -> {
        CardGameApplication.OnlineWorker.onlineWorker.postponeTask(this.getRemoteMessagesRunnable);
        CardGameApplication.OnlineWorker.onlineWorker.executePostponedTasksAsync();
    };

    /**
     * An IOException schedules a fresh fetch after the delay through the main-thread handler. Any
     * other failure is reported and dropped. Only a successful fetch saves the queue.
     */
    private final Runnable getRemoteMessagesRunnable = () -> {
        try {
            populateQueueFromServer();
        } catch (IOException e) {
            // retry after a minute
            DeviceInfoUtils.getMainThreadHandler().postDelayed(getRemoteMessagesAsync, 60000);
            return;
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("getRemoteMessages failed; no retry", e);
            return;
        }
        saveQueueObjects();
    };

    public void restoreState() {
        final LinkedHashMap<String, message> savedQueue = restoreSavedQueue();
        if (null != savedQueue) {
            synchronized (messageQueue) {
                messageQueue.putAll(savedQueue);
            }
        }
        final HashSet<String> savedSeenList = restoreSavedSeenList();
        if (null != savedSeenList) {
            synchronized (seenList) {
                seenList.addAll(savedSeenList);
            }
        }
        populateQueueFromAssets();
    }

    public Map.Entry<String, message> getFirstMessage() {
        synchronized (messageQueue) {
            return !messageQueue.isEmpty() ? messageQueue.entrySet().iterator().next() : null;
        }
    }

    public void removeSeenMessage(String key) {
        synchronized (seenList) {
            seenList.add(key);
        }
        synchronized (messageQueue) {
            messageQueue.remove(key);
        }
        saveChanges();
    }

    public void saveChanges() {
        new Thread(this::saveQueueObjects, "Solitaire.saveQueueObjects").start();
    }

    /**
     * Returns true to skip a message whose version is not 1 or which keeps no eng localization. As
     * a side effect it removes localizations that have no format or whose language code is not
     * exactly three characters long, so only valid entries remain in the stored message.
     */
    private boolean toSkip(message msg) {
        if (msg.version != 1)
            return true;
        boolean hasEng = false;
        Iterator<localized> it = msg.localizations.iterator();
        while (it.hasNext()) {
            final localized entry = it.next();
            if (null == entry.format) {
                AdWhirlUtil.NonFatalError.collectReport("Ignored invalid format for message (" + msg.id + "), " + "language " + entry.language);
                it.remove();
                continue;
            }
            if (null == entry.language || entry.language.length() != 3) {
                AdWhirlUtil.NonFatalError.collectReport("Ignored invalid language " + entry.language + " for message (" + msg.id + ")");
                it.remove();
            } else if (entry.language.equals("eng")) {
                hasEng = true;
            }
        }
        if (hasEng) {
            return false;
        }
        AdWhirlUtil.NonFatalError.collectReport("Message (" + msg.id + ") has no required eng entry. Skipped");
        return true;
    }

    /**
     * Works in two passes. First it marks seen or skipped messages by nulling their id. Then it
     * inserts the rest keyed by id, carrying over firstShowTime and showCounter from an entry with
     * the same id. After insertion the id lives on only as the map key, so the message's own field
     * is cleared.
     */
    private void addMessagesFromJsonArray(String json, SourceType source) {
        try {
            final messagesList received = gson.fromJson(json, messagesList.class);
            if (null == received)
                return;
            synchronized (seenList) {
                for (message msg : received.messages) {
                    if (seenList.contains(msg.id) || toSkip(msg)) {
                        msg.id = null;
                    }
                }
            }
            synchronized (messageQueue) {
                for (message msg : received.messages) {
                    if (null != msg.id) {
                        if (messageQueue.containsKey(msg.id)) {
                            message old = messageQueue.get(msg.id);
                            msg.firstShowTime = old.firstShowTime;
                            msg.showCounter = old.showCounter;
                            messageQueue.remove(msg.id);
                        }
                        messageQueue.put(msg.id, msg);
                        msg.id = null;
                        msg.renewed = true;
                        msg.source = source;
                    }
                }
                // Pruning keeps a version-1 entry only if this call just added it or it came from
                // the other source, and it clears renewed for the next merge. Example: the queue
                // holds A from assets and B from remote; a remote list with only C keeps A,
                // removes B and adds C.
                Iterator<message> it = messageQueue.values().iterator();
                while (it.hasNext()) {
                    final message msg = it.next();
                    if ((msg.renewed || msg.source != source) && msg.version == 1) {
                        msg.renewed = false;
                        continue;
                    }
                    it.remove();
                }
            }
        } catch (Throwable e) {
            // A parse or merge failure logs the raw JSON and leaves the queue as it stood at that
            // moment.
            AdWhirlUtil.NonFatalError.fabricLog("JSON", json);
            AdWhirlUtil.NonFatalError.collectReport("failed to parse JSON structure", e);
        }
    }

    private void populateQueueFromAssets() {
        // A missing or unreadable asset is ignored, leaving the queue as restored.
        try (InputStream asset = CardGameApplication.getAppContext().getAssets().open("communication_tube_entries")) {
            addMessagesFromJsonArray(AdWhirlUtil.streamToString(asset), SourceType.assets);
        } catch (IOException e) {
            // ignore
        }
    }

    private void populateQueueFromServer() throws Throwable {
        final String url = "https://cardgames.vendor.example/messages";
        final String body = gson.toJson(new request());
        final String json = AdWhirlUtil.serverPost(url, body);
        addMessagesFromJsonArray(json, SourceType.remote);
    }

    /**
     * Gson returns null when the preference is absent, and restoreState checks for that.
     */
    private HashSet<String> restoreSavedSeenList() {
        Type t = new TypeToken<HashSet<String>>() {}.getType();
        return gson.fromJson(CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", null) , t);
    }

    private LinkedHashMap<String, message> restoreSavedQueue() {
        Type t = new TypeToken<LinkedHashMap<String, message>>() {}.getType();
        return gson.fromJson(CardGameApplication.getAppPrefs().getRawPrefs().getString("notifications_queue", null) , t);
    }

    /**
     * Each collection is serialized under its own lock, then both strings are written in one
     * apply. renewed is transient and is not stored.
     */
    private void saveQueueObjects() {
        final String queueJson, seenJson;
        synchronized (messageQueue) {
            queueJson = gson.toJson(messageQueue);
        }
        synchronized (seenList) {
            seenJson = gson.toJson(seenList);
        }
        CardGameApplication.getAppPrefsEditor()
                .putString("notifications_queue", queueJson)
                .putString("notification_seen_ids", seenJson)
                .apply();
    }

    enum SourceType {assets, remote}

    public enum ContentType { text, html, spanned }

    /**
     * Serialized by Gson as the fetch body. Its constructor copies the seen ids except those
     * starting with "-". It is an inner class, so it reads this instance's seenList.
     */
    @Keep
    class request {
        final ArrayList<String> seen = new ArrayList<>();
        final String game = "strategy";
        final String platform = "android";
        final String device_id = DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
        final boolean dnt = D.DISABLE_IGC_SERVER_COMMUNICATION;
        final int code_version = 2507;
        final String language = Locale.getDefault().getISO3Language();

        private request() {
            synchronized (seenList) {
                for (String key : seenList)
                    if (!key.startsWith("-")) {
                        seen.add(key);
                    }
            }
        }
    }

    static class localized {
        String language;
        String content;
        ContentType format;
    }

    static class message {
        String id;
        int version;
        ArrayList<localized> localizations;
        String tint;
        boolean isAd = false;
        boolean closeOnAction = true;
        int showsLimit = 0;
        int durationLimit = 0;
        int showCounter = 0;
        long firstShowTime = 0L;
        String expiresOn = "";
        transient boolean renewed = false;
        SourceType source;
    }

    static class messagesList {
        ArrayList<message> messages;
    }

    /**
     * The third constructor argument, true, makes iteration follow access order rather than
     * insertion order.
     */
    static class QueueMap extends LinkedHashMap<String, message> {
        QueueMap() {
            super(4, 0.75f, true);
        }
    }
}
