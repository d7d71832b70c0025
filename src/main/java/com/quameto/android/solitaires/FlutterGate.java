/*
 * Connects Android Java code with a Flutter module over named BasicMessageChannels. Data classes
 * flatten themselves into positional lists with toList and rebuild from them with fromList.
 * Per-API codecs extend StandardMessageCodec by putting a type byte in front of those lists.
 * ProductInfoApi, PlatformColorsApi and EndGameDelegate are registered with setUp to answer
 * messages from Flutter, and they wrap results or thrown errors into reply lists.
 * NavigationRouteApi sends messages into Flutter and reports each outcome through a VoidResult
 * callback. An error travels as a three-element list of code, message and details in both
 * directions.
 */
package com.quameto.android.solitaires;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression"})
public class FlutterGate {
  // Turns any Throwable into the three-element error list that the setUp handlers reply with
  // instead of a one-element result list. A FlutterError supplies its own code, message and
  // details. Any other exception supplies its toString, its simple class name and a text holding
  // its cause and stack trace. For example, new IllegalStateException("busy") becomes
  // ["java.lang.IllegalStateException: busy", "IllegalStateException", "Cause: null, Stacktrace:
  // ..."].
  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // Capacity 3 matches the fixed code, message, details layout, and the receiver reads these
    // entries by position, so the order of the adds matters.
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    if (exception instanceof FlutterGate.FlutterError) {
      FlutterGate.FlutterError error = (FlutterGate.FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // For exceptions that are not FlutterError, the code slot gets toString, which is the fully
      // qualified class name followed by ": " and the message when there is one.
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      // A null cause is printed as "null" by string concatenation. Log.getStackTraceString renders
      // the exception's stack trace as text.
      errorList.add(
        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  // Builds the error that NavigationRouteApi reports when a reply is not a List, a null reply
  // included. The fixed code "channel-error" separates this case from errors that the Flutter
  // handler itself returned.
  protected static FlutterError createConnectionError(String channelName) {
    return new FlutterError("channel-error",  "Unable to establish connection on channel: " + channelName + ".", "");}

  /**
   * Error class for passing custom error details to Flutter via a thrown PlatformException.
   */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * The message goes to RuntimeException's own message field, which wrapError reads back through
     * getMessage. The code and details are kept as public final fields. Nothing here enforces the
     * NonNull annotation on code.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ProductInfo {
    /**
     * A byte[] is encoded directly by StandardMessageCodec, so the icon bytes travel without any
     * conversion.
     */
    private byte[] pngIcon;

    public void setPngIcon(byte[] setterArg) {
      this.pngIcon = setterArg;
    }

    /**
     * Stored as Double, so fromList casts the decoded value directly; StandardMessageCodec decodes
     * floating-point values as Double.
     */
    private Double pngIconSize;

    public void setPngIconSize(Double setterArg) {
      this.pngIconSize = setterArg;
    }

    private String applicationName;

    public void setApplicationName(String setterArg) {
      this.applicationName = setterArg;
    }

    private String applicationVersion;

    public void setApplicationVersion(String setterArg) {
      this.applicationVersion = setterArg;
    }

    /**
     * Produces a four-entry list in the fixed order icon, size, name, version. fromList reads the
     * same indices 0 to 3, so adding or reordering a field means changing both methods and the
     * peer that decodes the list. Null fields stay in the list as null entries, so the positions
     * never shift.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(4);
      toListResult.add(pngIcon);
      toListResult.add(pngIconSize);
      toListResult.add(applicationName);
      toListResult.add(applicationVersion);
      return toListResult;
    }

    /**
     * Rebuilds the object by position. A list with fewer than four entries throws
     * IndexOutOfBoundsException. An entry of another type throws ClassCastException, for example
     * an Integer at index 1 fails the Double cast. Null entries pass the casts and leave their
     * fields null.
     */
    static @NonNull ProductInfo fromList(@NonNull ArrayList<Object> list) {
      ProductInfo pigeonResult = new ProductInfo();
      Object pngIcon = list.get(0);
      pigeonResult.setPngIcon((byte[]) pngIcon);
      Object pngIconSize = list.get(1);
      pigeonResult.setPngIconSize((Double) pngIconSize);
      Object applicationName = list.get(2);
      pigeonResult.setApplicationName((String) applicationName);
      Object applicationVersion = list.get(3);
      pigeonResult.setApplicationVersion((String) applicationVersion);
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class PlatformColors {
    /**
     * All thirteen color fields are Long, which holds either width the codec may deliver; fromList
     * widens Integer inputs into it.
     */
    private Long dominantColor;

    public void setDominantColor(Long setterArg) {
      this.dominantColor = setterArg;
    }

    private Long colorPrimary;

    public void setColorPrimary(Long setterArg) {
      this.colorPrimary = setterArg;
    }

    private Long colorPrimaryDefault;

    public void setColorPrimaryDefault(Long setterArg) {
      this.colorPrimaryDefault = setterArg;
    }

    private Long colorPrimaryDarker;

    public void setColorPrimaryDarker(Long setterArg) {
      this.colorPrimaryDarker = setterArg;
    }

    private Long colorPrimaryLight;

    public void setColorPrimaryLight(Long setterArg) {
      this.colorPrimaryLight = setterArg;
    }

    private Long colorPrimaryDark;

    public void setColorPrimaryDark(Long setterArg) {
      this.colorPrimaryDark = setterArg;
    }

    private Long colorAccent;

    public void setColorAccent(Long setterArg) {
      this.colorAccent = setterArg;
    }

    private Long colorText;

    public void setColorText(Long setterArg) {
      this.colorText = setterArg;
    }

    private Long colorTextTitle;

    public void setColorTextTitle(Long setterArg) {
      this.colorTextTitle = setterArg;
    }

    private Long dialogPanelGradientStart;

    public void setDialogPanelGradientStart(Long setterArg) {
      this.dialogPanelGradientStart = setterArg;
    }

    private Long dialogPanelGradientEnd;

    public void setDialogPanelGradientEnd(Long setterArg) {
      this.dialogPanelGradientEnd = setterArg;
    }

    private Long menuGradientStart;

    public void setMenuGradientStart(Long setterArg) {
      this.menuGradientStart = setterArg;
    }

    private Long menuGradientEnd;

    public void setMenuGradientEnd(Long setterArg) {
      this.menuGradientEnd = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      // Thirteen entries at indices 0 to 12, in the same order as the fields are declared.
      // fromList must read them in exactly this order.
      ArrayList<Object> toListResult = new ArrayList<Object>(13);
      toListResult.add(dominantColor);
      toListResult.add(colorPrimary);
      toListResult.add(colorPrimaryDefault);
      toListResult.add(colorPrimaryDarker);
      toListResult.add(colorPrimaryLight);
      toListResult.add(colorPrimaryDark);
      toListResult.add(colorAccent);
      toListResult.add(colorText);
      toListResult.add(colorTextTitle);
      toListResult.add(dialogPanelGradientStart);
      toListResult.add(dialogPanelGradientEnd);
      toListResult.add(menuGradientStart);
      toListResult.add(menuGradientEnd);
      return toListResult;
    }

    /**
     * StandardMessageCodec decodes an integer that fits in 32 bits as Integer and a wider one as
     * Long, so each entry is tested before it is cast. A conditional expression that mixes an
     * Integer and a Long unboxes both to long. For example, Integer 42 becomes 42L and the setter
     * then boxes it as a Long, while 3000000000 already arrives as a Long and passes through
     * unchanged.
     */
    static @NonNull PlatformColors fromList(@NonNull ArrayList<Object> list) {
      PlatformColors pigeonResult = new PlatformColors();
      Object dominantColor = list.get(0);
      // The outer null test must come first. Without it, unboxing a null entry inside the numeric
      // conditional would throw NullPointerException instead of leaving the field null.
      pigeonResult.setDominantColor(
          (dominantColor == null)
              ? null
              : ((dominantColor instanceof Integer) ? (Integer) dominantColor : (Long) dominantColor));
      Object colorPrimary = list.get(1);
      pigeonResult.setColorPrimary(
          (colorPrimary == null)
              ? null
              : ((colorPrimary instanceof Integer) ? (Integer) colorPrimary : (Long) colorPrimary));
      Object colorPrimaryDefault = list.get(2);
      pigeonResult.setColorPrimaryDefault(
          (colorPrimaryDefault == null)
              ? null
              : ((colorPrimaryDefault instanceof Integer)
                  ? (Integer) colorPrimaryDefault
                  : (Long) colorPrimaryDefault));
      Object colorPrimaryDarker = list.get(3);
      pigeonResult.setColorPrimaryDarker(
          (colorPrimaryDarker == null)
              ? null
              : ((colorPrimaryDarker instanceof Integer)
                  ? (Integer) colorPrimaryDarker
                  : (Long) colorPrimaryDarker));
      Object colorPrimaryLight = list.get(4);
      pigeonResult.setColorPrimaryLight(
          (colorPrimaryLight == null)
              ? null
              : ((colorPrimaryLight instanceof Integer)
                  ? (Integer) colorPrimaryLight
                  : (Long) colorPrimaryLight));
      Object colorPrimaryDark = list.get(5);
      pigeonResult.setColorPrimaryDark(
          (colorPrimaryDark == null)
              ? null
              : ((colorPrimaryDark instanceof Integer) ? (Integer) colorPrimaryDark : (Long) colorPrimaryDark));
      Object colorAccent = list.get(6);
      pigeonResult.setColorAccent(
          (colorAccent == null)
              ? null
              : ((colorAccent instanceof Integer) ? (Integer) colorAccent : (Long) colorAccent));
      Object colorText = list.get(7);
      pigeonResult.setColorText(
          (colorText == null)
              ? null
              : ((colorText instanceof Integer) ? (Integer) colorText : (Long) colorText));
      Object colorTextTitle = list.get(8);
      pigeonResult.setColorTextTitle(
          (colorTextTitle == null)
              ? null
              : ((colorTextTitle instanceof Integer) ? (Integer) colorTextTitle : (Long) colorTextTitle));
      Object dialogPanelGradientStart = list.get(9);
      pigeonResult.setDialogPanelGradientStart(
          (dialogPanelGradientStart == null)
              ? null
              : ((dialogPanelGradientStart instanceof Integer)
                  ? (Integer) dialogPanelGradientStart
                  : (Long) dialogPanelGradientStart));
      Object dialogPanelGradientEnd = list.get(10);
      pigeonResult.setDialogPanelGradientEnd(
          (dialogPanelGradientEnd == null)
              ? null
              : ((dialogPanelGradientEnd instanceof Integer)
                  ? (Integer) dialogPanelGradientEnd
                  : (Long) dialogPanelGradientEnd));
      Object menuGradientStart = list.get(11);
      pigeonResult.setMenuGradientStart(
          (menuGradientStart == null)
              ? null
              : ((menuGradientStart instanceof Integer)
                  ? (Integer) menuGradientStart
                  : (Long) menuGradientStart));
      Object menuGradientEnd = list.get(12);
      pigeonResult.setMenuGradientEnd(
          (menuGradientEnd == null)
              ? null
              : ((menuGradientEnd instanceof Integer) ? (Integer) menuGradientEnd : (Long) menuGradientEnd));
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class EndGameParams {
    /**
     * The nine Boolean flags occupy list positions 0 to 8, ahead of every value field.
     */
    private Boolean scoresSectionEnabled;

    public void setScoresSectionEnabled(Boolean setterArg) {
      this.scoresSectionEnabled = setterArg;
    }

    private Boolean ratingsSectionEnabled;

    public void setRatingsSectionEnabled(Boolean setterArg) {
      this.ratingsSectionEnabled = setterArg;
    }

    private Boolean statsSectionEnabled;

    public void setStatsSectionEnabled(Boolean setterArg) {
      this.statsSectionEnabled = setterArg;
    }

    private Boolean vegasSectionEnabled;

    public void setVegasSectionEnabled(Boolean setterArg) {
      this.vegasSectionEnabled = setterArg;
    }

    /**
     * The pending flags sit at positions 4 to 7 in the order rating, stats, scores, vegas. The
     * enabled flags at 0 to 3 use a different order: scores, ratings, stats, vegas. Keep toList
     * and fromList aligned when editing either group.
     */
    private Boolean ratingSectionPending;

    public void setRatingSectionPending(Boolean setterArg) {
      this.ratingSectionPending = setterArg;
    }

    private Boolean statsSectionPending;

    public void setStatsSectionPending(Boolean setterArg) {
      this.statsSectionPending = setterArg;
    }

    private Boolean scoresSectionPending;

    public void setScoresSectionPending(Boolean setterArg) {
      this.scoresSectionPending = setterArg;
    }

    private Boolean vegasSectionPending;

    public void setVegasSectionPending(Boolean setterArg) {
      this.vegasSectionPending = setterArg;
    }

    private Boolean shareButtonEnabled;

    public void setShareButtonEnabled(Boolean setterArg) {
      this.shareButtonEnabled = setterArg;
    }

    /** Scores parameters */
    private Long score;

    /**
     * The score group runs from this field to moves, at positions 9 to 15.
     */
    public void setScore(Long setterArg) {
      this.score = setterArg;
    }

    private Long time;

    public void setTime(Long setterArg) {
      this.time = setterArg;
    }

    private Long timeBonus;

    public void setTimeBonus(Long setterArg) {
      this.timeBonus = setterArg;
    }

    private Long highScore;

    public void setHighScore(Long setterArg) {
      this.highScore = setterArg;
    }

    /**
     * This is the only Boolean in the score group. At index 13, fromList casts it directly while
     * its Long neighbours go through integer widening.
     */
    private Boolean isNewHighScore;

    public void setIsNewHighScore(Boolean setterArg) {
      this.isNewHighScore = setterArg;
    }

    private Long total;

    public void setTotal(Long setterArg) {
      this.total = setterArg;
    }

    private Long moves;

    public void setMoves(Long setterArg) {
      this.moves = setterArg;
    }

    /** Rating parameters */
    private Double playerRating;

    /**
     * The rating group runs from this field to seasonPrefix, at positions 16 to 26. The Double
     * members are cast directly because floating-point values are decoded as Double.
     */
    public void setPlayerRating(Double setterArg) {
      this.playerRating = setterArg;
    }

    private Double puzzleRating;

    public void setPuzzleRating(Double setterArg) {
      this.puzzleRating = setterArg;
    }

    private Double playerRatingInc;

    public void setPlayerRatingInc(Double setterArg) {
      this.playerRatingInc = setterArg;
    }

    private Double puzzleRatingInc;

    public void setPuzzleRatingInc(Double setterArg) {
      this.puzzleRatingInc = setterArg;
    }

    private Double playerRankRelative;

    public void setPlayerRankRelative(Double setterArg) {
      this.playerRankRelative = setterArg;
    }

    private Double playerSeasonRankRelative;

    public void setPlayerSeasonRankRelative(Double setterArg) {
      this.playerSeasonRankRelative = setterArg;
    }

    /**
     * The rank counts and rank increments at 22 to 25 are Long and are widened from Integer like
     * the other whole-number fields.
     */
    private Long playerRank;

    public void setPlayerRank(Long setterArg) {
      this.playerRank = setterArg;
    }

    private Long playerSeasonRank;

    public void setPlayerSeasonRank(Long setterArg) {
      this.playerSeasonRank = setterArg;
    }

    private Long playerGlobalRankInc;

    public void setPlayerGlobalRankInc(Long setterArg) {
      this.playerGlobalRankInc = setterArg;
    }

    private Long playerSeasonRankInc;

    public void setPlayerSeasonRankInc(Long setterArg) {
      this.playerSeasonRankInc = setterArg;
    }

    /**
     * This is the only String field, at index 26. A null entry stays null.
     */
    private String seasonPrefix;

    public void setSeasonPrefix(String setterArg) {
      this.seasonPrefix = setterArg;
    }

    /** Statistics parameters */
    private Long preset;

    /**
     * The statistics group runs from this field to difficultyLevel, at positions 27 to 32.
     */
    public void setPreset(Long setterArg) {
      this.preset = setterArg;
    }

    private Long attempted;

    public void setAttempted(Long setterArg) {
      this.attempted = setterArg;
    }

    private Long solved;

    public void setSolved(Long setterArg) {
      this.solved = setterArg;
    }

    private Long bestMoves;

    public void setBestMoves(Long setterArg) {
      this.bestMoves = setterArg;
    }

    private Long bestTime;

    public void setBestTime(Long setterArg) {
      this.bestTime = setterArg;
    }

    private Long difficultyLevel;

    public void setDifficultyLevel(Long setterArg) {
      this.difficultyLevel = setterArg;
    }

    /** Vegas parameters */
    private Long vegasBet;

    /**
     * The vegas group takes the last four positions, 33 to 36.
     */
    public void setVegasBet(Long setterArg) {
      this.vegasBet = setterArg;
    }

    private Long vegasGained;

    public void setVegasGained(Long setterArg) {
      this.vegasGained = setterArg;
    }

    private Long vegasEarned;

    public void setVegasEarned(Long setterArg) {
      this.vegasEarned = setterArg;
    }

    private Long vegasBankValue;

    public void setVegasBankValue(Long setterArg) {
      this.vegasBankValue = setterArg;
    }

    /**
     * Thirty-seven entries: flags 0 to 8, score group 9 to 15, rating group 16 to 26, statistics
     * 27 to 32, vegas 33 to 36. Every index here must match the one fromList reads.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(37);
      toListResult.add(scoresSectionEnabled);
      toListResult.add(ratingsSectionEnabled);
      toListResult.add(statsSectionEnabled);
      toListResult.add(vegasSectionEnabled);
      toListResult.add(ratingSectionPending);
      toListResult.add(statsSectionPending);
      toListResult.add(scoresSectionPending);
      toListResult.add(vegasSectionPending);
      toListResult.add(shareButtonEnabled);
      toListResult.add(score);
      toListResult.add(time);
      toListResult.add(timeBonus);
      toListResult.add(highScore);
      toListResult.add(isNewHighScore);
      toListResult.add(total);
      toListResult.add(moves);
      toListResult.add(playerRating);
      toListResult.add(puzzleRating);
      toListResult.add(playerRatingInc);
      toListResult.add(puzzleRatingInc);
      toListResult.add(playerRankRelative);
      toListResult.add(playerSeasonRankRelative);
      toListResult.add(playerRank);
      toListResult.add(playerSeasonRank);
      toListResult.add(playerGlobalRankInc);
      toListResult.add(playerSeasonRankInc);
      toListResult.add(seasonPrefix);
      toListResult.add(preset);
      toListResult.add(attempted);
      toListResult.add(solved);
      toListResult.add(bestMoves);
      toListResult.add(bestTime);
      toListResult.add(difficultyLevel);
      toListResult.add(vegasBet);
      toListResult.add(vegasGained);
      toListResult.add(vegasEarned);
      toListResult.add(vegasBankValue);
      return toListResult;
    }

    /**
     * Reads the same 37 positions. A shorter list throws IndexOutOfBoundsException, and a wrongly
     * typed entry throws ClassCastException. Boolean, Double and String entries are cast directly,
     * and whole-number entries are widened from Integer or taken as Long.
     */
    static @NonNull EndGameParams fromList(@NonNull ArrayList<Object> list) {
      EndGameParams pigeonResult = new EndGameParams();
      Object scoresSectionEnabled = list.get(0);
      pigeonResult.setScoresSectionEnabled((Boolean) scoresSectionEnabled);
      Object ratingsSectionEnabled = list.get(1);
      pigeonResult.setRatingsSectionEnabled((Boolean) ratingsSectionEnabled);
      Object statsSectionEnabled = list.get(2);
      pigeonResult.setStatsSectionEnabled((Boolean) statsSectionEnabled);
      Object vegasSectionEnabled = list.get(3);
      pigeonResult.setVegasSectionEnabled((Boolean) vegasSectionEnabled);
      Object ratingSectionPending = list.get(4);
      pigeonResult.setRatingSectionPending((Boolean) ratingSectionPending);
      Object statsSectionPending = list.get(5);
      pigeonResult.setStatsSectionPending((Boolean) statsSectionPending);
      Object scoresSectionPending = list.get(6);
      pigeonResult.setScoresSectionPending((Boolean) scoresSectionPending);
      Object vegasSectionPending = list.get(7);
      pigeonResult.setVegasSectionPending((Boolean) vegasSectionPending);
      Object shareButtonEnabled = list.get(8);
      pigeonResult.setShareButtonEnabled((Boolean) shareButtonEnabled);
      Object score = list.get(9);
      // Same Integer-or-Long widening as in PlatformColors.fromList. A score of 120 arrives as
      // Integer and is stored as 120L.
      pigeonResult.setScore(
          (score == null) ? null : ((score instanceof Integer) ? (Integer) score : (Long) score));
      Object time = list.get(10);
      pigeonResult.setTime(
          (time == null) ? null : ((time instanceof Integer) ? (Integer) time : (Long) time));
      Object timeBonus = list.get(11);
      pigeonResult.setTimeBonus(
          (timeBonus == null) ? null : ((timeBonus instanceof Integer) ? (Integer) timeBonus : (Long) timeBonus));
      Object highScore = list.get(12);
      pigeonResult.setHighScore(
          (highScore == null) ? null : ((highScore instanceof Integer) ? (Integer) highScore : (Long) highScore));
      Object isNewHighScore = list.get(13);
      // A direct Boolean cast. A null entry leaves the flag null rather than false.
      pigeonResult.setIsNewHighScore((Boolean) isNewHighScore);
      Object total = list.get(14);
      pigeonResult.setTotal(
          (total == null) ? null : ((total instanceof Integer) ? (Integer) total : (Long) total));
      Object moves = list.get(15);
      pigeonResult.setMoves(
          (moves == null) ? null : ((moves instanceof Integer) ? (Integer) moves : (Long) moves));
      Object playerRating = list.get(16);
      pigeonResult.setPlayerRating((Double) playerRating);
      Object puzzleRating = list.get(17);
      pigeonResult.setPuzzleRating((Double) puzzleRating);
      Object playerRatingInc = list.get(18);
      pigeonResult.setPlayerRatingInc((Double) playerRatingInc);
      Object puzzleRatingInc = list.get(19);
      pigeonResult.setPuzzleRatingInc((Double) puzzleRatingInc);
      Object playerRankRelative = list.get(20);
      pigeonResult.setPlayerRankRelative((Double) playerRankRelative);
      Object playerSeasonRankRelative = list.get(21);
      pigeonResult.setPlayerSeasonRankRelative((Double) playerSeasonRankRelative);
      Object playerRank = list.get(22);
      pigeonResult.setPlayerRank(
          (playerRank == null)
              ? null
              : ((playerRank instanceof Integer) ? (Integer) playerRank : (Long) playerRank));
      Object playerSeasonRank = list.get(23);
      pigeonResult.setPlayerSeasonRank(
          (playerSeasonRank == null)
              ? null
              : ((playerSeasonRank instanceof Integer)
                  ? (Integer) playerSeasonRank
                  : (Long) playerSeasonRank));
      Object playerGlobalRankInc = list.get(24);
      pigeonResult.setPlayerGlobalRankInc(
          (playerGlobalRankInc == null)
              ? null
              : ((playerGlobalRankInc instanceof Integer)
                  ? (Integer) playerGlobalRankInc
                  : (Long) playerGlobalRankInc));
      Object playerSeasonRankInc = list.get(25);
      pigeonResult.setPlayerSeasonRankInc(
          (playerSeasonRankInc == null)
              ? null
              : ((playerSeasonRankInc instanceof Integer)
                  ? (Integer) playerSeasonRankInc
                  : (Long) playerSeasonRankInc));
      Object seasonPrefix = list.get(26);
      // A direct String cast; there is no numeric handling at this position.
      pigeonResult.setSeasonPrefix((String) seasonPrefix);
      Object preset = list.get(27);
      pigeonResult.setPreset(
          (preset == null) ? null : ((preset instanceof Integer) ? (Integer) preset : (Long) preset));
      Object attempted = list.get(28);
      pigeonResult.setAttempted(
          (attempted == null)
              ? null
              : ((attempted instanceof Integer) ? (Integer) attempted : (Long) attempted));
      Object solved = list.get(29);
      pigeonResult.setSolved(
          (solved == null) ? null : ((solved instanceof Integer) ? (Integer) solved : (Long) solved));
      Object bestMoves = list.get(30);
      pigeonResult.setBestMoves(
          (bestMoves == null)
              ? null
              : ((bestMoves instanceof Integer) ? (Integer) bestMoves : (Long) bestMoves));
      Object bestTime = list.get(31);
      pigeonResult.setBestTime(
          (bestTime == null) ? null : ((bestTime instanceof Integer) ? (Integer) bestTime : (Long) bestTime));
      Object difficultyLevel = list.get(32);
      pigeonResult.setDifficultyLevel(
          (difficultyLevel == null)
              ? null
              : ((difficultyLevel instanceof Integer) ? (Integer) difficultyLevel : (Long) difficultyLevel));
      Object vegasBet = list.get(33);
      pigeonResult.setVegasBet(
          (vegasBet == null) ? null : ((vegasBet instanceof Integer) ? (Integer) vegasBet : (Long) vegasBet));
      Object vegasGained = list.get(34);
      pigeonResult.setVegasGained(
          (vegasGained == null)
              ? null
              : ((vegasGained instanceof Integer) ? (Integer) vegasGained : (Long) vegasGained));
      Object vegasEarned = list.get(35);
      pigeonResult.setVegasEarned(
          (vegasEarned == null)
              ? null
              : ((vegasEarned instanceof Integer) ? (Integer) vegasEarned : (Long) vegasEarned));
      Object vegasBankValue = list.get(36);
      // The last index is 36, which matches the final entry written by toList.
      pigeonResult.setVegasBankValue(
          (vegasBankValue == null)
              ? null
              : ((vegasBankValue instanceof Integer) ? (Integer) vegasBankValue : (Long) vegasBankValue));
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class NewGameDialogParams {
    private String configurationName;

    public void setConfigurationName(String setterArg) {
      this.configurationName = setterArg;
    }

    private Boolean enableRestart;

    public void setEnableRestart(Boolean setterArg) {
      this.enableRestart = setterArg;
    }

    /**
     * Two entries: configurationName at 0 and enableRestart at 1.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(configurationName);
      toListResult.add(enableRestart);
      return toListResult;
    }

    /**
     * Reads the same two positions. A missing entry throws IndexOutOfBoundsException, and a null
     * entry leaves its field null.
     */
    static @NonNull NewGameDialogParams fromList(@NonNull ArrayList<Object> list) {
      NewGameDialogParams pigeonResult = new NewGameDialogParams();
      Object configurationName = list.get(0);
      pigeonResult.setConfigurationName((String) configurationName);
      Object enableRestart = list.get(1);
      pigeonResult.setEnableRestart((Boolean) enableRestart);
      return pigeonResult;
    }
  }

  // Adds one custom type to the standard codec. writeValue emits byte 128 followed by the
  // ProductInfo field list, and readValueOfType turns 128 back into a ProductInfo through
  // fromList. Every other byte and value, including the elements inside that list, uses the
  // standard encoding.
  private static class ProductInfoApiCodec extends StandardMessageCodec {
    /**
     * The constructor is private, so getCodec always hands out this single shared instance.
     */
    public static final ProductInfoApiCodec INSTANCE = new ProductInfoApiCodec();

    private ProductInfoApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          // readValue decodes the list that the writer emitted after the tag byte. The ArrayList
          // cast matches StandardMessageCodec, which builds decoded lists as ArrayList.
          return ProductInfo.fromList((ArrayList<Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof ProductInfo) {
        stream.write(128);
        // This recursive call re-enters the override with an ArrayList, which is not a
        // ProductInfo. It therefore falls through to the standard list encoding, which writes each
        // field with its own standard tag.
        writeValue(stream, ((ProductInfo) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  // Tag 128 has meaning only inside one codec. Each channel is built with its own codec, so
  // reusing 128 here for PlatformColors does not clash with ProductInfo or EndGameParams.
  private static class PlatformColorsApiCodec extends StandardMessageCodec {
    public static final PlatformColorsApiCodec INSTANCE = new PlatformColorsApiCodec();

    private PlatformColorsApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          // Byte 128 on this codec always means PlatformColors, whose fromList expects the
          // thirteen-entry list.
          return PlatformColors.fromList((ArrayList<Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof PlatformColors) {
        stream.write(128);
        writeValue(stream, ((PlatformColors) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  // Carries two custom types: 128 for EndGameParams and 129 for NewGameDialogParams. The reader
  // and writer must use the same byte for each class.
  private static class NavigationRouteApiCodec extends StandardMessageCodec {
    public static final NavigationRouteApiCodec INSTANCE = new NavigationRouteApiCodec();

    private NavigationRouteApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return EndGameParams.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 129:
          return NewGameDialogParams.fromList((ArrayList<Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // Each class is tested in turn. Any value matching neither class, the wrapping argument list
      // included, goes to the standard encoding.
      if (value instanceof EndGameParams) {
        stream.write(128);
        writeValue(stream, ((EndGameParams) value).toList());
      } else if (value instanceof NewGameDialogParams) {
        stream.write(129);
        writeValue(stream, ((NewGameDialogParams) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /**
   * Generated interface from Pigeon that represents a handler of messages from Flutter.
   */
  public interface ProductInfoApi {
    /**
     * Called once for every message on the getProductInfo channel. The returned object becomes the
     * single element of the reply, and anything thrown is turned into an error reply by wrapError.
     */
    @NonNull
    ProductInfo getProductInfo();

    /** The codec used by ProductInfoApi. */
    static MessageCodec<Object> getCodec() {
      // Returns the shared codec, so the reply's ProductInfo is written with tag 128.
      return ProductInfoApiCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `ProductInfoApi` to handle messages through the `binaryMessenger`.
     * Pass null as the instance to remove the handler.
     */
    static void setUp(BinaryMessenger binaryMessenger, ProductInfoApi api) {
      {
        // Both the channel name and the codec must match what the Flutter side uses on this
        // channel, or its messages will not reach this handler or will not decode.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.ProductInfoApi.getProductInfo", getCodec());
        // Passing a null api unregisters the handler by setting it to null. A later message on
        // this name then finds no handler.
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                // The incoming message is ignored because the call takes no arguments. The output
                // is added at index 0 of an empty list, which gives a one-element success reply.
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  ProductInfo output = api.getProductInfo();
                  wrapped.add(0, output);
                } catch (Throwable exception) {
                  wrapped = FlutterGate.wrapError(exception);
                }
                // Both paths reach this line, so every message gets exactly one reply.
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  /**
   * Generated interface from Pigeon that represents a handler of messages from Flutter.
   */
  public interface PlatformColorsApi {
    /**
     * Serves the platformColors channel the same way getProductInfo serves its own: the returned
     * object becomes the single reply element, and a thrown exception becomes the three-element
     * error list.
     */
    @NonNull
    PlatformColors getPlatformColors();

    /** The codec used by PlatformColorsApi. */
    static MessageCodec<Object> getCodec() {
      // Returns the shared codec, so the PlatformColors reply is written with tag 128 and its
      // thirteen entries.
      return PlatformColorsApiCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `PlatformColorsApi` to handle messages through the `binaryMessenger`.
     * Pass null as the instance to remove the handler.
     */
    static void setUp(BinaryMessenger binaryMessenger, PlatformColorsApi api) {
      {
        // This channel name has to match the name used on the Flutter side, just as the codec
        // does.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.PlatformColorsApi.getPlatformColors", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  // A thrown exception skips the add, and wrapError replaces the whole reply list.
                  PlatformColors output = api.getPlatformColors();
                  wrapped.add(0, output);
                } catch (Throwable exception) {
                  wrapped = FlutterGate.wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  // The callback for NavigationRouteApi calls that return no value. Every reply path in those
  // calls invokes exactly one of its two methods.
  public interface VoidResult {
    void success();

    /**
     * Receives either a FlutterError built from Flutter's error reply or the "channel-error" from
     * createConnectionError.
     */
    void error(@NonNull Throwable error);
  }

  /**
   * Generated interface from Pigeon that represents a handler of messages from Flutter.
   */
  public interface EndGameDelegate {
    /**
     * Invoked for each message on the onContinueButtonClick channel. If it returns normally, the
     * reply is a one-element list holding null.
     */
    void onContinueButtonClick();

    void onShareButtonClick();

    void onBackButtonClick();

    /** The codec used by EndGameDelegate. */
    static MessageCodec<Object> getCodec() {
      // Builds a new plain StandardMessageCodec on every call. No custom types cross these
      // channels because all three methods take and return nothing.
      return new StandardMessageCodec();
    }

    /**
     * Sets up an instance of `EndGameDelegate` to handle messages through the `binaryMessenger`.
     * Pass null as the instance to remove the handler.
     */
    static void setUp(BinaryMessenger binaryMessenger, EndGameDelegate api) {
      {
        // Each of the three methods listens on its own channel name. setUp registers all three
        // handlers, or clears all three when api is null.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.EndGameDelegate.onContinueButtonClick", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  api.onContinueButtonClick();
                  // A null at index 0 is the success shape. It keeps the reply at one element, so
                  // it cannot be mistaken for the three-element error list.
                  wrapped.add(0, null);
                } catch (Throwable exception) {
                  wrapped = FlutterGate.wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        // Same pattern for the share button. A throw from onShareButtonClick becomes an error
        // reply on this channel only.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.EndGameDelegate.onShareButtonClick", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  api.onShareButtonClick();
                  wrapped.add(0, null);
                } catch (Throwable exception) {
                  wrapped = FlutterGate.wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        // Same pattern for the back button, on its own channel name.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.EndGameDelegate.onBackButtonClick", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  api.onBackButtonClick();
                  wrapped.add(0, null);
                } catch (Throwable exception) {
                  wrapped = FlutterGate.wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
  public static class NavigationRouteApi {
    /**
     * Every send goes through this messenger, and a new BasicMessageChannel is built over it on
     * each call.
     */
    private final @NonNull BinaryMessenger binaryMessenger;
    public NavigationRouteApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }
    static @NonNull MessageCodec<Object> getCodec() {
      return NavigationRouteApiCodec.INSTANCE;
    }

    /**
     * Sends a null payload because there are no arguments. The result is invoked later, once
     * Flutter's reply arrives.
     */
    public void navigateToCardsetsPage(VoidResult result) {
      final String channelName = "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToCardsetsPage";
      BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          null,
          channelReply -> {
            // A List with more than one element is the error shape of code, message and details. A
            // list with one element or none counts as success. Anything else, null included, is
            // reported as a connection failure.
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              if (listReply.size() > 1) {
                // Reads the error fields by position, with code at 0, message at 1 and details at
                // 2.
                result.error(new FlutterError((String) listReply.get(0), (String) listReply.get(1), (String) listReply.get(2)));
              } else {
                result.success();
              }
            } else {
              result.error(createConnectionError(channelName));
            } 
          });
    }
    /**
     * Same null payload and the same reply handling as navigateToCardsetsPage; only the channel
     * name differs.
     */
    public void navigateToCreditsPage(VoidResult result) {
      final String channelName = "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToCreditsPage";
      BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          null,
          channelReply -> {
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              if (listReply.size() > 1) {
                result.error(new FlutterError((String) listReply.get(0), (String) listReply.get(1), (String) listReply.get(2)));
              } else {
                result.success();
              }
            } else {
              result.error(createConnectionError(channelName));
            } 
          });
    }
    /**
     * The single argument is placed in an ArrayList copied from a one-element list. The codec
     * writes paramsArg inside it with tag 128 followed by its 37-entry field list.
     */
    public void navigateToEndGame(@NonNull EndGameParams paramsArg, VoidResult result) {
      final String channelName = "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToEndGame";
      BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          new ArrayList<Object>(Collections.singletonList(paramsArg)),
          channelReply -> {
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              if (listReply.size() > 1) {
                result.error(new FlutterError((String) listReply.get(0), (String) listReply.get(1), (String) listReply.get(2)));
              } else {
                result.success();
              }
            } else {
              result.error(createConnectionError(channelName));
            } 
          });
    }
    /**
     * Same payload shape and reply handling as navigateToEndGame. Only the channel name differs,
     * so the Flutter side decides what an update does differently.
     */
    public void navigateToEndGameUpdate(@NonNull EndGameParams paramsArg, VoidResult result) {
      final String channelName = "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToEndGameUpdate";
      BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          new ArrayList<Object>(Collections.singletonList(paramsArg)),
          channelReply -> {
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              // The size test keeps the same split as the other calls: more than one element is an
              // error, otherwise success is reported.
              if (listReply.size() > 1) {
                result.error(new FlutterError((String) listReply.get(0), (String) listReply.get(1), (String) listReply.get(2)));
              } else {
                result.success();
              }
            } else {
              result.error(createConnectionError(channelName));
            } 
          });
    }
  }
}
