// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: the transmit profile. Plain stand-in.
package com.microsoft.a.a;

public enum j {
    REAL_TIME
}
