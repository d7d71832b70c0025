/*
 * Robolectric tests for the Flutter-hosted pages and for the inactivity reminder. The page tests
 * go through the app's real entry points, a settings header and a win, and take the
 * FlutterActivityIntegrated intent that gets started. They build that activity and inspect the
 * Dart side through the FlutterModule reached from FlutterHelper's engine: its page, page params,
 * platform colours and errors. The reminder tests leave a StrategyGame and read the scheduled
 * alarm from the shadow AlarmManager. They then feed the saved intents back into
 * NotificationPublisher.onReceive to play out firing, dismissal, boot and package replacement.
 * GameServers starts once per class and is reset before each test, together with the shared stat
 * state and the notification config.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.solitaire.strategy.R;
import com.quameto.standin.GameServers;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MessageCodec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The Flutter pages on the stand-in engine, and the inactivity reminder armed when the game is left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlutterNotificationTest {
    /**
     * One day in milliseconds; the reminder is expected seven of these after the game is left.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class; each test only resets it.
        GameServers.start();
    }

    @Before
    public void reset() {
        GameServers.reset();
        // The stat and the notification config are process-wide singletons, so a won game or
        // disabled reminders from an earlier test would otherwise carry into this one.
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        CardGameApplication.getAppConfig().getLocalNotificationsConfig().loadDefaults();
    }

    private FlutterActivityIntegrated startedFlutterPage() {
        // Takes the next started intent, asserts it targets FlutterActivityIntegrated, then builds
        // and sets up that activity and idles so the page's first messages are handled.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlutterActivityIntegrated.class.getName(), page.getComponent().getClassName());
        FlutterActivityIntegrated activity = Robolectric.buildActivity(FlutterActivityIntegrated.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static TextView pageView(FlutterActivityIntegrated activity) {
        // The page's content view holds a ScrollView whose first child is the TextView that shows
        // the page; these casts fail if that layout changes.
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) scroll.getChildAt(0);
    }

    private static DartExecutor.FlutterModule dart() {
        // Every check of the Dart side goes through the engine FlutterHelper holds, so it reflects
        // the page started last.
        return FlutterHelper.flutterHelper.getFlutterEngine().getDartExecutor().getFlutterModule();
    }

    @Test
    public void licencesHeaderOpensTheFlutterCreditsPage() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        ListView headers = settings.getListView();
        Intent licences = null;
        // Scans the headers until the open source licences header is found, clicks it and keeps
        // the intent that click starts; the loop stops at the first match.
        for (int i = 0; i < headers.getCount() && licences == null; i++) {
            if (((PreferenceActivity.Header) headers.getItemAtPosition(i)).id == R.id.header_open_source_licences) {
                shadowOf(headers).performItemClick(i);
                licences = shadowOf(settings).getNextStartedActivity();
            }
        }
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, licences).setup().get();
        // ContactUsActivity only hands on: it must finish at once, and the Flutter page it starts
        // is picked up after the looper runs.
        assertTrue(contact.isFinishing());
        ShadowLooper.idleMainLooper();
        FlutterActivityIntegrated page = startedFlutterPage();
        String text = pageView(page).getText().toString();
        assertTrue(text, text.startsWith("Credits"));
        String label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        assertTrue(text, text.contains(label));
        // Colours reach Dart as longs, so the int colorText is widened before it is compared with
        // the map entry.
        assertEquals((long) RuntimeColoring.runtimeColoring.colorText, dart().getPlatformColors().get("colorText"));
        assertEquals(Collections.emptyList(), dart().getErrors());
    }

    private SolitaireStatParams win() {
        // A fixed win of 57 moves and 310 points that also equal the high score, flagged as a new
        // high score; the end-page test compares the shown moves and total with these numbers.
        SolitaireStatParams params = new SolitaireStatParams();
        params.preset = 4242;
        params.gamePrefix = "strategy";
        params.dealBy = 1;
        params.scoringOn = true;
        params.moves = 57;
        params.score = params.gameScores = 310;
        params.highScore = 310;
        params.isNewHighScore = true;
        params.timeToWin = 180;
        return params;
    }

    @Test
    public void endGamePageShowsTheWinAndTakesTheServersFiguresLive() throws Exception {
        StrategyGame game = Robolectric.buildActivity(StrategyGame.class).setup().get();
        // The seed as a string is the key under which GameServers holds this deal's solved and
        // attempted figures.
        String preset = String.valueOf(game.gameStates.getSeed());
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        // the deal's answer is in before the win, as in a played game
        for (int i = 0; i < 200 && stat.getState() == SolitaireStat.STATE_NEW_GAME; i++) Thread.sleep(25);
        // what the game does on a win
        SolitaireStatParams won = win();
        // Replaces the fixed preset 4242 with the seed actually dealt, so the page's figures can
        // be matched with the server's record for this deal.
        won.preset = game.gameStates.getSeed();
        stat.setStateGameSolved(won);
        FlutterHelper.flutterHelper.showEndGamePage(game, stat.getEndGameParams());
        ShadowLooper.idleMainLooper();
        FlutterActivityIntegrated page = startedFlutterPage();
        assertEquals("EndGame", dart().getPage());
        // Waits until statsSectionPending is explicitly FALSE; a missing key or true both keep it
        // waiting, because the page first shows without the server's figures and updates them
        // afterwards.
        for (int i = 0; i < 200 && !Boolean.FALSE.equals(dart().getPageParams().get("statsSectionPending")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Map<String, Object> shown = dart().getPageParams();
        assertEquals(false, shown.get("statsSectionPending"));
        // Whole numbers come out of the page params as Long, hence 57L and 310L.
        assertEquals(57L, shown.get("moves"));
        assertEquals(310L, shown.get("total"));
        assertEquals(true, shown.get("isNewHighScore"));
        assertEquals((long) GameServers.deal("strategy", preset).solved, shown.get("solved"));
        assertEquals((long) GameServers.deal("strategy", preset).attempted, shown.get("attempted"));
        // Checking the rendered text as well shows that the update reached the view and not just
        // the params map.
        assertTrue(pageView(page).getText().toString().contains("statsSectionPending: false"));
    }

    private static void press(ActivityController<FlutterActivityIntegrated> page, String button) {
        // Buttons are found by view tag; idling afterwards lets the click's posted work run before
        // the caller checks started intents.
        page.get().getWindow().getDecorView().findViewWithTag(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void endPageButtonsShareTheResultAndLeadBackToTheGame() throws Exception {
        StrategyGame game = Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup().get();
        game.startNewGame(false);   // the screen may have restored an earlier test's game
        // Waits, idling and sleeping up to about 5 seconds, for STATE_SERVER, so the win below is
        // recorded against a deal the server already knows.
        for (int i = 0; i < 200 && CardGameApplication.getSolitaireStat().getState() != SolitaireStat.STATE_SERVER; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // Empties every pile, then sends card i to home deck i % 4 so that all cards sit on the
        // four home decks; checkForFinishSilently must then treat the game as won and start the
        // end page.
        for (SolitaireDeckRef deck : game._allDecks)
            deck._cards.clear();
        for (int i = 0; i < game.allCards.length; i++)
            game.homeDecks[i % 4]._cards.add(game.allCards[i]);
        game.checkForFinishSilently(false);
        ShadowLooper.idleMainLooper();
        ActivityController<FlutterActivityIntegrated> page =
            Robolectric.buildActivity(FlutterActivityIntegrated.class, shadowOf(game).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("EndGame", dart().getPage());
        assertTrue(page.get().getWindow().getDecorView().findViewWithTag("Share").isShown());

        // Share: a chooser for the result text, reported to the ads
        CardGameApplication.getAppConfig().getInterstitialAdsConfig().onShareResultPeriod = 2;
        press(page, "Share");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with the greeting string, wrapped in an ACTION_SEND inside a
        // chooser.
        assertTrue(text, text.startsWith(context.getString(R.string.greeting)));
        assertEquals(1, AdWhirlManager.getPrefs().getInt("adEventCount.on_share_result", 0));

        // Back: the game comes to the front; Continue: so does it, with the new-game dialog over it
        press(page, "Back");
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(StrategyGame.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        press(page, "Continue");
        ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(NewGameV3Dialog.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals(CardGameActivity.NEW_GAME_REQUEST, dialog.requestCode);
        // getNextStartedActivityForResult takes only from its own list, so the dialog's intent is
        // still in the plain started list and comes out ahead of the earlier Back intent.
        assertTrue(dialog.intent.filterEquals(shadowOf(game).getNextStartedActivity()));   // the latest first
        assertTrue(back.filterEquals(shadowOf(game).getNextStartedActivity()));
        assertEquals(Collections.emptyList(), dart().getErrors());

        // the page, left behind, closes
        page.pause().stop();
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void endGameParamsSurviveTheCodecRoundTrip() {
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        stat.setStateInitialized(win());
        stat.setStateGameSolved(win());
        FlutterGate.EndGameParams params = stat.getEndGameParams();
        MessageCodec<Object> codec = FlutterGate.NavigationRouteApi.getCodec();
        // encodeMessage leaves the buffer positioned at its end, so it must be flipped before
        // decoding. The decoded object must give the same list form, and 37 pins the field count,
        // so adding or removing a field means updating it.
        ByteBuffer wire = codec.encodeMessage(Collections.singletonList(params));
        wire.flip();
        FlutterGate.EndGameParams back = (FlutterGate.EndGameParams) ((List<?>) codec.decodeMessage(wire)).get(0);
        assertEquals(params.toList(), back.toList());
        assertEquals(37, back.toList().size());
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the real AlarmManager service, which records scheduled alarms instead of
        // firing them.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent savedIntent(PendingIntent pending) {
        // The intent a PendingIntent was created with, so a test can deliver it by hand.
        return shadowOf(pending).getSavedIntent();
    }

    private ActivityController<StrategyGame> playAndLeave() {
        // Building, idling, then pausing and stopping the game is what leaving it means here; that
        // leave arms or cancels the reminder.
        ActivityController<StrategyGame> game = Robolectric.buildActivity(StrategyGame.class).setup();
        ShadowLooper.idleMainLooper();
        game.pause().stop();
        return game;
    }

    @Test
    public void leavingTheGameArmsTheReminderWhichPostsRearmsAndIsCancelled() {
        // Taken before the game is left, so the trigger time can be bounded between before + 7
        // days and now + 7 days, whenever the arming read the clock.
        long before = System.currentTimeMillis();
        playAndLeave();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime >= before + 7 * DAY && alarm.triggerAtTime <= System.currentTimeMillis() + 7 * DAY);

        // the alarm posts the reminder
        Intent fired = savedIntent(alarm.operation);
        // Delivering the alarm's saved intent to a new publisher plays out the alarm firing; the
        // reminder is expected under notification id 1.
        new NotificationPublisher().onReceive(context, fired);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertNotNull(shown);
        Intent play = savedIntent(shown.contentIntent);
        assertEquals(StartupV2.class.getName(), play.getComponent().getClassName());
        // Tapping the reminder opens StartupV2 with StartFromNotification set to true.
        assertTrue(play.getBooleanExtra("StartFromNotification", false));

        // dismissing it re-arms it, Delay later
        Intent dismissed = savedIntent(shown.deleteIntent);
        assertEquals(NotificationPublisher.class.getName(), dismissed.getComponent().getClassName());
        // Clearing the recorded alarms makes the next scheduled alarm the one the dismissal sets,
        // not the one armed on leaving.
        alarms().getScheduledAlarms().clear();
        long dismissedAt = System.currentTimeMillis();
        new NotificationPublisher().onReceive(context, dismissed);
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime >= dismissedAt + 7 * DAY);
        assertNull(shadowOf(manager).getNotification(1));

        // boot re-arms a missed reminder right away
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NotificationTime", before - DAY).apply();
        alarms().getScheduledAlarms().clear();
        new NotificationPublisher().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 5000);

        // a package update takes the shown reminder away
        new NotificationPublisher().onReceive(context, fired);
        new NotificationPublisher().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void leavingTheGameWithRemindersOffCancelsTheArmedAlarm() {
        playAndLeave();
        assertNotNull(alarms().getNextScheduledAlarm());
        // With reminders turned off, leaving again must cancel the armed alarm and store
        // localNotificationsConfig as false, and boot must not arm a new one.
        CardGameApplication.getAppConfig().getLocalNotificationsConfig().enabled = false;
        playAndLeave();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("localNotificationsConfig", true));
        new NotificationPublisher().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
