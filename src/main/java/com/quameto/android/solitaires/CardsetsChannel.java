/*
 * Carries cardset data between Android and a Flutter module over a BinaryMessenger. CardsMetrics
 * and CardsetResult convert to and from positional lists, and a StandardMessageCodec subclass tags
 * them with type bytes 128 and 129 so they survive inside messages. CardsetGeneratorApi.setUp
 * registers handlers on two named channels: one answers requests for card metrics, the other
 * receives the finished generation result. Each reply is a list holding either the return value or
 * the error fields built by wrapError, and a null api removes both handlers.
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

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class CardsetsChannel {
  /** Error class for passing custom error details to Flutter. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public Object details;
  }

  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // Always three entries: code, message, details. For a FlutterError these come from its own
    // fields. For any other throwable they are its toString, its simple class name, and a string
    // joining the cause with the full stack trace.
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  // Encoded as [label, error]. fromList reads indexes 0 and 1, so any new field must be appended
  // in the same position in both methods.
  public static final class CardsetResult {
    private @Nullable String label;

    public void setLabel(@Nullable String setterArg) {
      this.label = setterArg;
    }

    private @Nullable String error;

    public void setError(@Nullable String setterArg) {
      this.error = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(label);
      toListResult.add(error);
      return toListResult;
    }

    static @NonNull CardsetResult fromList(@NonNull ArrayList<Object> list) {
      CardsetResult pigeonResult = new CardsetResult();
      Object label = list.get(0);
      pigeonResult.setLabel((String) label);
      Object error = list.get(1);
      pigeonResult.setError((String) error);
      return pigeonResult;
    }
  }

  /**
   * Pigeon structure to transfer cards metrics.
   *
   * <p>Generated class from Pigeon that represents data sent in messages.
   */
  public static final class CardsMetrics {
    private @Nullable Long cardWidth;

    public void setCardWidth(@Nullable Long setterArg) {
      this.cardWidth = setterArg;
    }

    private @Nullable Long borderWidth;

    public void setBorderWidth(@Nullable Long setterArg) {
      this.borderWidth = setterArg;
    }

    private @Nullable String pathPrefix;

    public void setPathPrefix(@Nullable String setterArg) {
      this.pathPrefix = setterArg;
    }

    private @Nullable Double roundingRadius;

    public void setRoundingRadius(@Nullable Double setterArg) {
      this.roundingRadius = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      // The list order (width, border, prefix, radius) is the wire format, and fromList must read
      // it at the same indexes.
      ArrayList<Object> toListResult = new ArrayList<Object>(4);
      toListResult.add(cardWidth);
      toListResult.add(borderWidth);
      toListResult.add(pathPrefix);
      toListResult.add(roundingRadius);
      return toListResult;
    }

    static @NonNull CardsMetrics fromList(@NonNull ArrayList<Object> list) {
      CardsMetrics pigeonResult = new CardsMetrics();
      Object cardWidth = list.get(0);
      // The codec can decode a small number as Integer. The conditional mixes Integer and Long, so
      // it unboxes to long and boxes back to Long. For example, Integer 120 becomes Long 120,
      // while null stays null.
      pigeonResult.setCardWidth((cardWidth == null) ? null : ((cardWidth instanceof Integer) ? (Integer) cardWidth : (Long) cardWidth));
      Object borderWidth = list.get(1);
      pigeonResult.setBorderWidth((borderWidth == null) ? null : ((borderWidth instanceof Integer) ? (Integer) borderWidth : (Long) borderWidth));
      Object pathPrefix = list.get(2);
      pigeonResult.setPathPrefix((String) pathPrefix);
      Object roundingRadius = list.get(3);
      // The radius is cast straight to Double, without the Integer or Long widening applied to the
      // two width fields.
      pigeonResult.setRoundingRadius((Double) roundingRadius);
      return pigeonResult;
    }
  }

  private static class CardsetGeneratorApiCodec extends StandardMessageCodec {
    public static final CardsetGeneratorApiCodec INSTANCE = new CardsetGeneratorApiCodec();

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // A Java byte is signed. stream.write(128) emits the low eight bits, which read back as
        // -128, so this case label is written as the cast (byte) 128 to match.
        case (byte) 128:
          return CardsMetrics.fromList((ArrayList<Object>) readValue(buffer));

        case (byte) 129:
          return CardsetResult.fromList((ArrayList<Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);

      }
    }
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof CardsMetrics) {
        stream.write(128);
        // The tag byte is followed by the object's list form, written recursively so that each
        // field uses the standard encoding.
        writeValue(stream, ((CardsMetrics) value).toList());
      } else 
      if (value instanceof CardsetResult) {
        stream.write(129);
        writeValue(stream, ((CardsetResult) value).toList());
      } else 
{
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface CardsetGeneratorApi {

    @NonNull
    CardsMetrics requestCardsMetrics();

    void notifyGenerationFinished(@NonNull CardsetResult cardset);

    /** The codec used by CardsetGeneratorApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return CardsetGeneratorApiCodec.INSTANCE;
    }
    /** Sets up an instance of `CardsetGeneratorApi` to handle messages through the `binaryMessenger`. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable CardsetGeneratorApi api) {
      {
        // The incoming message is ignored. A successful reply is a one-element list holding the
        // CardsMetrics.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.CardsetGeneratorApi.requestCardsMetrics", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  CardsMetrics output = api.requestCardsMetrics();
                  wrapped.add(0, output);
                } catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          // Passing a null handler unregisters this channel.
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.flutter_module.CardsetGeneratorApi.notifyGenerationFinished", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The codec has already turned the first argument into a CardsetResult through its
                // type-129 branch.
                CardsetResult cardsetArg = (CardsetResult) args.get(0);
                try {
                  api.notifyGenerationFinished(cardsetArg);
                  // A successful reply is a one-element list holding null, since this method
                  // returns nothing.
                  wrapped.add(0, null);
                } catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }
}
