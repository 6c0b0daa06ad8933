/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

/** A legacy statistics report: an id, a type such as "ssrc" and named values. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    /**
     * This report has no timestamp, unlike the library's.
     */
    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
