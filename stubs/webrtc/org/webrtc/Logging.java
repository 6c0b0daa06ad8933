/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.util.Log;

/** Log lines go to the injected Loggable from its severity up, or to android.util.Log when none is injected. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_NONE;

    static void injectLoggable(Loggable injected, Severity severity) {
        loggableSeverity = severity;
        loggable = injected;
    }

    static void deleteInjectableLogger() {
        loggable = null;
    }

    public static void d(String tag, String message) {
        Loggable injected = loggable;
        // With no loggable, lines go straight to android.util.Log, whereas WebRTC first uses its
        // native log when that is enabled.
        if (injected == null) {
            Log.d(tag, message);
        } else if (Severity.LS_INFO.ordinal() >= loggableSeverity.ordinal()) {
            injected.onLogMessage(message, Severity.LS_INFO, tag);
        }
    }
}
