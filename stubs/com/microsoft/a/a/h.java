// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: the kind of personal data a property holds, by number. Plain stand-in.
package com.microsoft.a.a;

public class h {

    private final int kind;

    private h(int kind) {
        this.kind = kind;
    }

    public static h a(int kind) {
        return new h(kind);
    }

    @Override
    public String toString() {
        return "piiKind " + kind;
    }
}
