// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: the log configuration. Plain stand-in: nothing is cached or sent, so the
// settings have no effect.
package com.microsoft.a.a;

public class f {

    public f() {
    }

    public void a(boolean enabled) {
    }

    public void a(int value) {
    }

    public void b(int value) {
    }
}
