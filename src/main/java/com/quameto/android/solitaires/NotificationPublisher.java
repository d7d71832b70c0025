/*
 * Schedules, shows and reschedules one reminder notification for the solitaire game, using the
 * default SharedPreferences as shared state. scheduleNotification picks a message from the saved
 * game state, builds the notification, packs it into a broadcast PendingIntent and sets an RTC
 * alarm for the stored "NotificationTime". When the alarm fires, onReceive posts the notification
 * under ID 1. Dismissing it sends a restart broadcast that moves the time forward by the stored
 * "Delay" and schedules again. After boot, a missed time becomes five seconds from now. The time
 * must be stored before scheduleNotification reads it.
 */
package com.quameto.android.solitaires;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Parallel to options: calculateContent picks an index from 0 to 7 and reads both arrays at
     * that index, and the option string goes to the startup activity. Only the message at index 4
     * is formatted with an argument, the high score.
     */
    private final int[] messages = {
            R.string.vegasOffer,
            R.string.vegasContinue,
            R.string.vegasRecoup,
            R.string.tryVegas,
            R.string.newHiScore,
            R.string.cardsOnTable,
            R.string.continueGame,
            R.string.tryMultiplay
    };

    private final String[] options = {
            "VegasOffer", "", "", "Vegas", "", "", "", "Multiplay"
    };

    private static final CharSequence NOTIFICATION_CHANNEL_NAME = "strategy";
    /**
     * Only the one-argument constructor sets this. An instance built with the no-argument
     * constructor leaves it false, so message 7 is never offered by that instance.
     */
    private boolean mMultiplayEnabled;

    public NotificationPublisher() {
    }

    public NotificationPublisher(boolean multiplayEnabled) {
        mMultiplayEnabled = multiplayEnabled;
    }

    /**
     * A negative delay leaves any stored "Delay" unchanged, so the two-argument overload updates
     * only the time. apply() writes asynchronously, but later reads through the same
     * SharedPreferences object already see the new values.
     */
    public void storeNotificationTime(SharedPreferences preferences, long time, long delay)
    {
        SharedPreferences.Editor editor = preferences.edit();
        if(delay >= 0)
            editor.putLong("Delay", delay);
        editor.putLong("NotificationTime", time).apply();
    }

    public void storeNotificationTime(SharedPreferences preferences, long time)
    {
        storeNotificationTime(preferences, time, -1);
    }

       @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        switch (action) {
            case "com.quameto.solitaire.notification":
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager == null)
                    return;
                Notification notification = intent.getParcelableExtra("notification");
                if(notification == null)
                    return;
                manager.notify(intent.getIntExtra("notification-id", 0), notification);
                break;
            case "com.quameto.restartNotification":
                // Falls back to 14 days, which is 1,209,600,000 ms. That product still fits in an
                // int before it is widened to long, so it does not overflow.
                long newTime = System.currentTimeMillis() + preferences.getLong("Delay", 14 * 24 * 60 * 60 * 1000);
                storeNotificationTime(preferences, newTime);

                // Removes any notification still showing under ID 1 before the next alarm is set
                // for the newly stored time.
                cancelCurrentNotification(context);
                scheduleNotification(context, false);

                break;
            // After an app update, only the visible notification is removed, and nothing is
            // rescheduled here. Any failure during that cancel is swallowed so the receiver does
            // not crash.
            case "android.intent.action.MY_PACKAGE_REPLACED":
                try {
                    cancelCurrentNotification(context);
                } catch (Throwable ignored){
                }

                break;
            case "android.intent.action.BOOT_COMPLETED":
                // Rescheduling after boot happens only when the "localNotificationsConfig"
                // preference is true.
                if (!preferences.getBoolean("localNotificationsConfig", false))
                    return;
                long time = preferences.getLong("NotificationTime", 0);
                newTime = System.currentTimeMillis();
                // A notification time missed while the device was off is moved to shortly after boot
                if (time < newTime && time != 0) {
                    newTime += 5 * 1000;
                    storeNotificationTime(preferences, newTime);
                }

                scheduleNotification(context, false);
                break;
        }
    }

    public void scheduleNotification(Context context, boolean cancel) {

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        // The action is set in both cases: extras don't count in the match, so the cancel intent
        // matches the scheduled one and AlarmManager.cancel removes it.
        notificationIntent.setAction("com.quameto.solitaire.notification");

        // A cancel request needs no extras, so no notification is built for it.
        if (!cancel) {
            NotificationParams params = calculateContent(context);
            notificationIntent.putExtra("notification-id", 1);
            notificationIntent.putExtra("notification", getNotification(context, params));
        }

        int flag;
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT swaps the extras in the
        // existing PendingIntent with request code 0, so one alarm intent is reused and never
        // duplicated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        else
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, flag);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null)
            return;

        if (cancel) {
            alarmManager.cancel(pendingIntent);
        } else {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // If no time was ever stored, this reads 0. An RTC alarm does not wake the device; it
            // is delivered once the device is next awake.
            long futureTime = preferences.getLong("NotificationTime", 0);

            alarmManager.set(AlarmManager.RTC,
                    futureTime, pendingIntent);
        }
    }

    public void cancelCurrentNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        try {
            manager.cancel(1);
        } catch (Exception ignored) {

        }
    }


    /**
     * Builds a list of candidate message indices from the saved game state and returns one at
     * random. Example: Klondike with Vegas on, bank 50, multiplay off and 12 moves in an
     * unfinished game gives [0, 1, 6], so each has a one-in-three chance. Outside Klondike with a
     * high score of 0, the list holds only 5 or 6. The list is never empty, because this block
     * always adds exactly one entry.
     */
    private NotificationParams calculateContent(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        ArrayList<Integer> list = new ArrayList<>(4);
        boolean klondike = preferences.getBoolean("Klondike", false);
        boolean vegas = preferences.getBoolean("Vegas", false);
        boolean finished = preferences.getBoolean("GameFinished", false);
        int hiScore = preferences.getInt("HiScore", 0);
        int bank = preferences.getInt("BankValue", 0);
        int moves = preferences.getInt("Moves", 0);

        if (klondike) {
            if (mMultiplayEnabled)
                list.add(7);
            if (vegas) {
                list.add(0);
                if (bank > 0) {
                    list.add(1);
                } else {
                    list.add(2);
                }
            } else {
                list.add(3);
            }
        } else {
            if (hiScore > 0) {
                list.add(4);
            }
        }

        // Index 5 is chosen when the game is finished or no moves were made; otherwise index 6 is
        // chosen.
        if (finished || moves == 0) {
            list.add(5);
        } else {
            list.add(6);
        }

        Random rand = new Random();

        int msg = list.get(rand.nextInt(list.size()));

        if (msg == 4) {
            // The message at index 4 takes the high score as its format argument; every other
            // message is used without arguments.
            String text = context.getString(messages[msg], hiScore);
            String opt = options[msg];
            return new NotificationParams(msg, text, opt);
        }

        String text = context.getString(messages[msg]);
        String opt = options[msg];
        return new NotificationParams(msg, text, opt);
    }


    /**
     * Carries the chosen index and option into the startup intent extras, and the text into the
     * notification body.
     */
    private static class NotificationParams {
        final String text;
        final String option;
        final int index;

        NotificationParams(int idx, String text, String opt) {
            index = idx;
            this.text = text;
            option = opt;
        }
    }

    private Notification getNotification(Context context, NotificationParams params) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null result is still put into the alarm intent. onReceive then finds no notification
        // and posts nothing.
        if (manager == null)
            return null;
        String CHANNEL_ID = "com.quameto.solitaire.notification.channel";

        // Channels exist only from Android 8. Creating a channel again with the same ID does not
        // duplicate it, so calling this on every schedule is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        Intent startupIntent = new Intent(context, StartupV2.class);
        // Starts the game with flags that bring an existing activity to the front and keep its
        // task out of the recents list.
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startupIntent.putExtra("StartFromNotification", true);
        startupIntent.putExtra("Option", params.option);
        startupIntent.putExtra("Index", params.index);
        // Explicit, so the manifest receiver gets it on Android 8+ as well.
        Intent deleteIntent = new Intent(context, NotificationPublisher.class);
        deleteIntent.setAction("com.quameto.restartNotification");
        int startupFlags, deleteFlags;
        // The play intent can fire only once. The delete intent uses FLAG_CANCEL_CURRENT, so each
        // build replaces the previous delete PendingIntent. Both use request code 0, but one is an
        // activity intent and the other a broadcast, so they never collide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startupFlags = PendingIntent.FLAG_ONE_SHOT;
            deleteFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            startupFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
            deleteFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent startupPendingIntent = PendingIntent.getActivity(context, 0,
                startupIntent, startupFlags);
        PendingIntent deleteIntentBroadcast = PendingIntent.getBroadcast(context, 0,
                deleteIntent, deleteFlags);

        notificationBuilder.setColorized(true);
        notificationBuilder.setColor(ResourcesCompat.getColor(context
                .getResources(), R.color.colorPrimary, null));
        notificationBuilder.addAction(0, context.getString(R.string.playBut), startupPendingIntent);
        // A content title is set only below Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            notificationBuilder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        notificationBuilder.setContentText(params.text);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(params.text));

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setLargeIcon(MyBitmap.decodeVectorDrawable(R.mipmap.ic_launcher, 192, 192));
        notificationBuilder.setContentIntent(startupPendingIntent);
        // Dismissing the notification sends the restart broadcast handled in onReceive, which
        // starts the next cycle.
        notificationBuilder.setDeleteIntent(deleteIntentBroadcast);
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder.build();
    }

}
