/*
 * Runs the app's server traffic end to end: deal and win reports from the stat sender, message
 * fetching at startup, review and feedback posting, cardset download, error replies and resending
 * after the network returns. Each test drives real activities. waitFor then pumps the main looper
 * until a SolitaireStat state, a preference or a record in GameServers shows the expected result.
 * GameServers is started and reset before every test, and a test uses failNext and stop to get the
 * replies it needs. Singletons such as the stat sender, CardsParameters and DrivenReviewsModel
 * carry over between tests, which is why newDeal first waits for the sender.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quameto.android.solitaire.strategy.R;

import com.quameto.standin.GameServers;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The game's server jobs, run by the app's own code against the servers stand-in (stubs/com/quameto/standin). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ServersTest {

    @Before
    public void setUp() throws Exception {
        // Starting before every test brings the servers back even after a test stopped them. reset
        // then clears what earlier tests recorded.
        GameServers.start();
        GameServers.reset();
    }

    /**
     * Up to 300 rounds of 20 ms, about 6 seconds. Unlike a bare poll, it asserts the condition at
     * the end and uses the label as the failure message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(what, condition.getAsBoolean());
    }

    private static StrategyGame startGame() {
        // The game is built from the app's own launch intent.
        return Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup().get();
    }

    /** A new deal on the game screen (which may have restored an earlier test's game), once the stat sender is idle. */
    private static String newDeal(StrategyGame game) throws InterruptedException {
        // The seed of the new deal, as text, is the key tests pass to GameServers.deal to look
        // that deal up.
        waitFor("sender idle", () -> CardGameApplication.getSolitaireStat().getState() != SolitaireStat.STATE_NEW_GAME);
        game.startNewGame(false);
        return String.valueOf(game.gameStates.getSeed());
    }

    /** All cards on the home decks, then the game's own finish check. */
    private static void win(CardGameActivity game) {
        // Every deck is emptied first so no card sits on two decks. Then card i goes to home deck
        // i mod 4; for example, card 5 goes to deck 1.
        for (SolitaireDeckRef deck : game._allDecks)
            deck._cards.clear();
        for (int i = 0; i < game.allCards.length; i++)
            game.homeDecks[i % 4]._cards.add(game.allCards[i]);
        // The finish check then sees a won game and reports the win, the same path a played win
        // takes.
        game.checkForFinishSilently(false);
    }

    /** The texts of the TextViews in the view's tree. */
    private static String texts(View view) {
        // A TextView ends the walk with its own text. Groups join their children's texts in order
        // with no separator, so a prefix such as "Tip:" can be matched at the very start.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void dealAndWinAreCountedAndTheAnswerIsShownAtTheEnd() throws Exception {
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        StrategyGame game = startGame();
        String preset = newDeal(game);
        // The deal is recorded with one attempt only once the sender reaches STATE_SERVER, that
        // is, after the deal's reply has come in.
        waitFor("deal answered", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        assertEquals(1, GameServers.deal("strategy", preset).attempted);

        win(game);
        // the end-of-game page (Flutter stand-in) takes the answer to the win
        DartExecutor.FlutterModule page = FlutterHelper.flutterHelper.getFlutterEngine().getDartExecutor().getFlutterModule();
        // The page first shows statsSectionPending as true. The wait ends when it turns false,
        // which means the win answer has been put into the page params.
        waitFor("win answer shown", () -> "EndGame".equals(page.getPage()) && Boolean.FALSE.equals(page.getPageParams().get("statsSectionPending")));
        Map<String, Object> shown = page.getPageParams();
        assertEquals(1, GameServers.deal("strategy", preset).solved);
        // Counts arrive in the page params as Long values, hence 1L.
        assertEquals(1L, shown.get("solved"));
        assertEquals(1L, shown.get("attempted"));
    }

    /**
     * Returns the latest recorded review, or null when none has arrived. This lets waitFor
     * conditions test for null without an index error.
     */
    private static JsonObject lastReview() {
        List<JsonObject> reviews = GameServers.reviews();
        return reviews.isEmpty() ? null : reviews.get(reviews.size() - 1);
    }

    @Test
    public void messagesFetchedAtStartUpAreShownInTheGameMenu() throws Exception {
        // Queues one message with an English localization for the startup fetch to pick up.
        GameServers.putMessage("{\"id\":\"tonight\",\"version\":1,\"localizations\":[{\"language\":\"eng\","
                + "\"content\":\"Double points tonight\",\"format\":\"text\"}]}");
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StartupV2.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        // Fetched messages are stored as text under notifications_queue in the raw app
        // preferences, so the wait ends once the content appears there.
        waitFor("message fetched", () -> CardGameApplication.getAppPrefs().getRawPrefs()
                .getString("notifications_queue", "").contains("Double points tonight"));

        StrategyGame game = startGame();
        // Opening the menu fills the notification frame.
        game.findViewById(R.id.menuButton).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup frame = game.findViewById(R.id.notificationFrame);
        // the bundled tip comes first; dismissing it shows the next message
        assertTrue(texts(frame), texts(frame).startsWith("Tip:"));
        game.findViewById(R.id.dismissButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Double points tonight", texts(frame));
    }

    @Test
    public void theReviewAnswerAndTheFeedbackAreSent() throws Exception {
        // The pending flag makes NewGameV3Dialog show its review group. The group becomes visible
        // only after creation, hence the wait that follows.
        CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", true).apply();
        StrategyGame game = startGame();
        Activity dialog = Robolectric.buildActivity(NewGameV3Dialog.class, new Intent(game, NewGameV3Dialog.class)).setup().get();
        waitFor("review panel shown", () -> dialog.findViewById(R.id.button_review_action) != null
                && dialog.findViewById(R.id.reviewGroup).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_review_action).performClick();
        waitFor("review answer received", () -> lastReview() != null);
        // The review action sends status 1 along with the running game's name.
        assertEquals(1, lastReview().get("status").getAsInt());
        assertEquals("strategy", lastReview().get("game").getAsString());

        // prepareIntent builds the app's own Contact us intent, so this path skips the settings
        // screen.
        Robolectric.buildActivity(ContactUsActivity.class, ContactUsActivity.prepareIntent()).setup();
        androidx.appcompat.app.AlertDialog contact = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) contact.findViewById(R.id.user_message)).setText("Please add a hint button");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog copy = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        copy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the feedback record has status_text. Waiting on that field tells it apart from the
        // earlier review answer.
        waitFor("feedback received", () -> lastReview().has("status_text"));
        assertEquals("Please add a hint button", lastReview().get("status_text").getAsString());
        assertEquals(2, lastReview().get("status").getAsInt());
    }

    /** A tall tablet: cards over 195 px, so the cardset comes as a zip of four sheets. */
    @Test
    @Config(qualifiers = "w800dp-h1200dp-port-xxhdpi")
    public void aCardsetPickedInSettingsIsDownloadedUnpackedAndUsedByTheGame() throws Exception {
        // the platform creates the manifest's providers at start-up; Robolectric only on first use
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        StrategyGame game = startGame();
        CardsParameters cp = CardsParameters.cardsParameters;
        // The sheet in use is kept, so a new sheet replacing it can be detected by reference.
        Bitmap shown = cp.getSheetByIndex(0);
        RecyclerCardsetGrid grid = Robolectric.buildActivity(RecyclerCardsetGrid.class,
                new Intent(game, RecyclerCardsetGrid.class)).setup().get();
        // Picking item 2 starts DownloadFile for a result, and the test runs that activity itself
        // from the captured intent.
        grid.onItemSelected(2);
        ShadowActivity.IntentForResult download = shadowOf(grid).getNextStartedActivityForResult();
        Activity downloading = Robolectric.buildActivity(DownloadFile.class, download.intent).setup().get();
        // DownloadFile finishes once the download and unpacking are done, and a success leaves
        // RESULT_OK.
        waitFor("cardset downloaded", downloading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(downloading).getResultCode());
        assertEquals(2, cp.getSelectedCardset());
        assertTrue(game.cardWidth > 195);
        // The saved file name depends on the sheet index and the card size, so sheet 3 is looked
        // up with the game's current width and height.
        File saved = game.getFileStreamPath(CardsParameters.getSavedSheetFileName(3, game.cardWidth, game.cardHeight));
        assertTrue(saved.getName(), saved.exists());

        // A second game activity loads the cardset from the saved files.
        Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup();
        waitFor("downloaded sheets shown", () -> cp.getSheetByIndex(0) != shown);
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        // A matching height and one matching pixel show that sheet 3 in memory came from the saved
        // file.
        assertEquals(file.getHeight(), cp.getSheetByIndex(3).getHeight());
        assertEquals(file.getPixel(5, 5), cp.getSheetByIndex(3).getPixel(5, 5));
        // a king is cut from the fourth sheet, its suit's column in the sheet's second row
        Rect king = new Rect();
        // The call fills king with the card's rect and returns the sheet index it lies on.
        assertEquals(3, cp.getSheetIndexAndRect(king, 2, 12));
        // Cells are equal in size, so the rect is the third column of the second row. With 100 by
        // 150 cells, for example, it spans 200,150 to 300,300.
        assertEquals(new Rect(2 * king.width(), king.height(), 3 * king.width(), 2 * king.height()), king);
        // Its bottom equals the file height, so the sheet holds exactly two rows.
        assertEquals(file.getHeight(), king.bottom);
    }

    @Test
    public void serverErrorsAndMalformedRepliesAreHandled() throws Exception {
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        // HTTP 400 to the deal: its placeholder answer is taken and the sender moves on
        StrategyGame game = startGame();
        // A first deal is answered normally, so the sender is at STATE_SERVER before the failure
        // is queued.
        newDeal(game);
        waitFor("deal answered", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        // failNext shapes the reply to the next request, which here is the new deal.
        GameServers.failNext(400, "application/json");
        String preset = newDeal(game);
        waitFor("deal refused", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        // The refused deal is not recorded by the servers, yet the sender still reaches
        // STATE_SERVER.
        assertNull(GameServers.deal("strategy", preset));
        // a wrong content type is tried again with a longer timeout: the win is counted once
        GameServers.failNext(200, "text/html");
        win(game);
        // STATE_DB_STAT_PENDING is reached once the win answer has been taken.
        waitFor("win answered", () -> stat.getState() == SolitaireStat.STATE_DB_STAT_PENDING);
        // A count of 1 shows the retried win was counted only once.
        assertEquals(1, GameServers.deal("strategy", preset).solved);

        // a win answer without player_rating_inc (SolitaireStat:880) is a malformed reply: the sender goes on
        newDeal(game);
        waitFor("deal answered", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        // This form of failNext also sets the reply body.
        GameServers.failNext(200, "application/json", "{\"rank\":1,\"player_rating\":1010}");
        win(game);
        waitFor("malformed win answer taken", () -> stat.getState() == SolitaireStat.STATE_DB_STAT_PENDING);
        String next = newDeal(game);
        // The next deal reaching the servers shows the sender carried on after the malformed
        // answer.
        waitFor("next deal sent", () -> GameServers.deal("strategy", next) != null);

        // HTTP 400 to a review answer: neither retried nor kept for the next start
        GameServers.failNext(400, "application/json");
        // Action 2 posts a review answer, the request that the 400 refuses.
        DrivenReviewsModel.drivenReviewsModel.reportUserAction(game, 2);
        waitFor("review refused", () -> DrivenReviewsModel.drivenReviewsModel.getPendingStatus() == null);
        assertTrue(GameServers.reviews().isEmpty());
    }

    /**
     * Sets the active network in the ConnectivityManager shadow and also broadcasts
     * CONNECTIVITY_ACTION. That way, code that queries the network and code that listens for the
     * broadcast see the same state.
     */
    private static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void pendingRequestsAreSentWhenTheNetworkComesBack() throws Exception {
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        GameServers.putMessage("{\"id\":\"back\",\"version\":1,\"localizations\":[{\"language\":\"eng\","
                + "\"content\":\"Welcome back\",\"format\":\"text\"}]}");
        StrategyGame game = startGame();
        newDeal(game);
        waitFor("deal answered", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        // Removing _lastRequest lets its reappearance show that a new request was queued.
        CardGameApplication.getAppPrefsEditor().remove("_lastRequest").apply();
        // Stopping the servers and marking the network as down makes both the stat sender and the
        // message fetch fail.
        GameServers.stop();
        setNetwork(false);
        // The message fetch is run directly while offline, so it also fails and has to wait for
        // the network.
        CommunicationTube.communicationTube.getRemoteMessagesAsync.run();
        String preset = newDeal(game);
        // the stat sender's attempts fail to connect and leave the deal queued
        waitFor("deal attempts failed", () -> CardGameApplication.getAppPrefs().contains("_lastRequest"));
        // While its deal waits in the queue, the sender stays at STATE_NEW_GAME.
        assertEquals(SolitaireStat.STATE_NEW_GAME, stat.getState());

        GameServers.start();
        // The servers are started before the connected broadcast, so the resend the broadcast
        // triggers finds them up.
        setNetwork(true);
        waitFor("deal resent", () -> stat.getState() == SolitaireStat.STATE_SERVER);
        // The deal is recorded with a single attempt, because the offline tries never reached the
        // servers.
        assertEquals(1, GameServers.deal("strategy", preset).attempted);
        // The message fetch that failed offline is run again, and its message reaches the
        // preferences.
        waitFor("messages fetched", () -> CardGameApplication.getAppPrefs().getRawPrefs()
                .getString("notifications_queue", "").contains("Welcome back"));
    }
}
