/*
 * Connects Dart and Android over Flutter basic message channels, one per method, each named with
 * the dev.flutter.pigeon prefix, the interface name and the method. HostAPI.setup registers a
 * handler for each host method. The handler decodes the argument list, calls the implementation
 * and replies with a map holding either a result or an error. FlutterAPI goes the other way: it
 * sends an argument list to a Dart method and calls back once a reply comes. Both sides use the
 * standard message codec, so whole numbers may arrive as Integer or Long and decimals as Double.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pigeon bindings: HostAPI handles the Dart side's calls, FlutterAPI calls the Dart side. */
@SuppressWarnings({"unused", "unchecked"})
public class Pigeon {

  // Each method maps to a channel of the same name registered in setup; Nullable parameters take
  // null straight from Dart.
  public interface HostAPI {
    void setEdgeStyle(@Nullable Long style);
    void setEdgeAlpha(@Nullable Double alpha);
    void setEdgeStrokeWidth(@Nullable Double strokeWidth);
    void checkAppUpdate(@Nullable Boolean showNewerToast);
    void showForegroundNotification(@Nullable Boolean isShow);
    @NonNull String getAndroidVersion();
    void setEdgeDuration(@Nullable Long duration);
    void setEdgeScreenRadius(@Nullable Double radius);
    @Nullable Double getEdgeScreenRadius();
    @Nullable Double getEdgeAlpha();
    @Nullable Long getEdgeDuration();
    @Nullable Double getEdgeStrokeWidth();
    @NonNull Long getEdgeStyle();
    void setEdgeColor(@Nullable String color);
    @NonNull String getEdgeColor();
    void setEdgeLightingShowStatus(@Nullable Boolean isShow);
    @NonNull Boolean getEdgeLightingShowStatus();
    @NonNull Boolean getEdgeLightingFloatWindowStatus();
    @NonNull Boolean getEdgeLightingAccessibilityServiceStatus();
    @NonNull Boolean getNotificationMonitorServiceStatus();
    void startWallpaperActivity(@Nullable String title, @Nullable String desc, @Nullable String thumbUrl, @Nullable String url, @Nullable String url2, @Nullable String url3, @Nullable Long viewCount, @Nullable Long isVip);
    void requestFloatWindowPermission(@NonNull String from);
    void ignoringBatteryOptimizations();
    void requestAutoBootStartPermission();
    @NonNull Boolean checkBatteryOptimizations();
    void requestNotificationListenerServerPermission();
    void restartApp();
    void shareBySystem(@NonNull String title);
    void rateInMarket();
    void sendFeedbackEmail(@NonNull String title);

    /** The codec used by HostAPI. */
    static MessageCodec<Object> getCodec() {
      return StandardMessageCodec.INSTANCE;
    }

    /** Sets up an instance of `HostAPI` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, HostAPI api) {
      BinaryMessenger m = binaryMessenger;
      // Whole numbers may decode as Integer or Long, so toLong widens through Number instead of
      // casting to Long.
      channel(m, api, "setEdgeStyle", a -> { api.setEdgeStyle(toLong(a.get(0))); return null; });
      // Decimals arrive as Double, so a direct cast is enough; a mismatched type throws
      // ClassCastException, which the handler returns as an error.
      channel(m, api, "setEdgeAlpha", a -> { api.setEdgeAlpha((Double) a.get(0)); return null; });
      channel(m, api, "setEdgeStrokeWidth", a -> { api.setEdgeStrokeWidth((Double) a.get(0)); return null; });
      channel(m, api, "checkAppUpdate", a -> { api.checkAppUpdate((Boolean) a.get(0)); return null; });
      channel(m, api, "showForegroundNotification", a -> { api.showForegroundNotification((Boolean) a.get(0)); return null; });
      channel(m, api, "getAndroidVersion", a -> api.getAndroidVersion());
      channel(m, api, "setEdgeDuration", a -> { api.setEdgeDuration(toLong(a.get(0))); return null; });
      channel(m, api, "setEdgeScreenRadius", a -> { api.setEdgeScreenRadius((Double) a.get(0)); return null; });
      channel(m, api, "getEdgeScreenRadius", a -> api.getEdgeScreenRadius());
      channel(m, api, "getEdgeAlpha", a -> api.getEdgeAlpha());
      channel(m, api, "getEdgeDuration", a -> api.getEdgeDuration());
      channel(m, api, "getEdgeStrokeWidth", a -> api.getEdgeStrokeWidth());
      channel(m, api, "getEdgeStyle", a -> api.getEdgeStyle());
      channel(m, api, "setEdgeColor", a -> { api.setEdgeColor((String) a.get(0)); return null; });
      channel(m, api, "getEdgeColor", a -> api.getEdgeColor());
      channel(m, api, "setEdgeLightingShowStatus", a -> { api.setEdgeLightingShowStatus((Boolean) a.get(0)); return null; });
      channel(m, api, "getEdgeLightingShowStatus", a -> api.getEdgeLightingShowStatus());
      channel(m, api, "getEdgeLightingFloatWindowStatus", a -> api.getEdgeLightingFloatWindowStatus());
      channel(m, api, "getEdgeLightingAccessibilityServiceStatus", a -> api.getEdgeLightingAccessibilityServiceStatus());
      channel(m, api, "getNotificationMonitorServiceStatus", a -> api.getNotificationMonitorServiceStatus());
      // Arguments are read by position, so Dart must send all eight in this order; a shorter list
      // throws IndexOutOfBoundsException, which goes back as an error.
      channel(m, api, "startWallpaperActivity", a -> {
        api.startWallpaperActivity((String) a.get(0), (String) a.get(1), (String) a.get(2), (String) a.get(3),
            (String) a.get(4), (String) a.get(5), toLong(a.get(6)), toLong(a.get(7)));
        return null;
      });
      // nonNull throws for a missing argument, so the host method is never called and Dart gets a
      // NullPointerException error.
      channel(m, api, "requestFloatWindowPermission", a -> { api.requestFloatWindowPermission(nonNull((String) a.get(0), "from")); return null; });
      channel(m, api, "ignoringBatteryOptimizations", a -> { api.ignoringBatteryOptimizations(); return null; });
      channel(m, api, "requestAutoBootStartPermission", a -> { api.requestAutoBootStartPermission(); return null; });
      channel(m, api, "checkBatteryOptimizations", a -> api.checkBatteryOptimizations());
      channel(m, api, "requestNotificationListenerServerPermission", a -> { api.requestNotificationListenerServerPermission(); return null; });
      channel(m, api, "restartApp", a -> { api.restartApp(); return null; });
      channel(m, api, "shareBySystem", a -> { api.shareBySystem(nonNull((String) a.get(0), "title")); return null; });
      channel(m, api, "rateInMarket", a -> { api.rateInMarket(); return null; });
      channel(m, api, "sendFeedbackEmail", a -> { api.sendFeedbackEmail(nonNull((String) a.get(0), "title")); return null; });
    }

    /** Runs one host call on its decoded arguments and gives back its result. */
    interface Call {
      Object run(List<Object> args);
    }

    /**
     * Each call builds a new channel object for the name; with a null api the handler is cleared,
     * so that name has no host handler.
     */
    private static void channel(BinaryMessenger binaryMessenger, HostAPI api, String method, Call call) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.HostAPI." + method, getCodec());
      if (api == null) {
        channel.setMessageHandler(null);
        return;
      }
      channel.setMessageHandler((message, reply) -> {
        Map<String, Object> wrapped = new HashMap<>();
        try {
          // A null message is read as an empty argument list; a method that reads a.get(0) then
          // fails with IndexOutOfBoundsException, which is returned as an error.
          wrapped.put("result", call.run(message == null ? new ArrayList<>() : (List<Object>) message));
        } catch (Error | RuntimeException exception) {
          wrapped.put("error", wrapError(exception));
        }
        // Exactly one reply goes out per message, carrying the result key (null for void methods)
        // or the error key.
        reply.reply(wrapped);
      });
    }

    /**
     * Number.longValue drops any fraction, so 2.7 becomes 2.
     */
    private static Long toLong(Object arg) {
      return arg == null ? null : ((Number) arg).longValue();
    }

    private static <T> T nonNull(T arg, String name) {
      if (arg == null) {
        throw new NullPointerException(name + " unexpectedly null.");
      }
      return arg;
    }
  }

  // Sends calls to Dart on the given messenger; each caller passes a Reply that is told when Dart
  // answers.
  public static class FlutterAPI {
    private final BinaryMessenger binaryMessenger;

    public FlutterAPI(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    public interface Reply<T> {
      void reply(T reply);
    }

    static MessageCodec<Object> getCodec() {
      return StandardMessageCodec.INSTANCE;
    }

    public void onRequestFloatWindowPermission(@NonNull String fromArg, @NonNull Boolean isOpenArg, Reply<Void> callback) {
      send("onRequestFloatWindowPermission", new ArrayList<>(Arrays.asList(fromArg, isOpenArg)), callback);
    }

    public void notifyPatcherRestart(@NonNull Boolean restartAppArg, Reply<Void> callback) {
      send("notifyPatcherRestart", new ArrayList<>(Arrays.asList(restartAppArg)), callback);
    }

    private void send(String method, ArrayList<Object> args, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterAPI." + method, getCodec());
      // The reply's content is ignored, and the callback gets null whatever Dart answers.
      channel.send(args, channelReply -> callback.reply(null));
    }
  }

  // For an IndexOutOfBoundsException, message is its text, code is IndexOutOfBoundsException, and
  // details holds its cause and stack trace.
  private static Map<String, Object> wrapError(Throwable exception) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", "Cause: " + exception.getCause() + ", Stacktrace: " + android.util.Log.getStackTraceString(exception));
    return errorMap;
  }
}
