/*
 * Sends app analytics to up to two back ends, picked by the "localytics" and "aria" names in the
 * set passed to initialize, through a lazily created singleton. Each track, log and screen call
 * first checks SessionManager's analytics flag. The call then fans out to whichever back ends are
 * enabled, through sendEventWithPropertiesAndMetrics or the screen methods. The track calls and
 * startFunnel also write to a separate funnel logger. The two logger fields are only assigned in
 * initAria, so initialize must run before any call reaches an enabled "aria" branch. TimedEvent
 * reports the time from its creation to its end as a metric on the same send path.
 */
package ols.microsoft.com.shiftr.ratings;

import android.content.Context;
import android.text.TextUtils;

import com.a.a.l;
import com.helpshift.support.Support;
import com.microsoft.a.a.c_2;
import com.microsoft.a.a.d;
import com.microsoft.a.a.f;
import com.microsoft.a.a.g;
import com.microsoft.a.a.h;
import com.microsoft.a.a.j;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ols.microsoft.com.sharedhelperutils.instrumentation.ITimedEvent;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.session.SessionManager;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * These flags make a repeated initialize leave an already set-up back end untouched.
     */
    private boolean localyticsInitialized = false;
    private boolean ariaInitialized = false;
    private static Analytics instance = null;
    private d ariaLogger;
    private d ariaFunnelLogger;
    /**
     * Empty until initialize replaces it, so before that every service branch below is skipped.
     */
    private HashSet<String> enabledServices = new HashSet<>();
    /**
     * Filled only by initLocalytics; property names missing from it are never sent on the
     * "localytics" path.
     */
    private HashMap<String, Integer> customDimensionIds = new HashMap<>();

    protected Analytics() {
    }

    /**
     * The single instance is created on the first call and reused afterwards.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void initialize(Context appContext, boolean newlyLoggedIn, HashSet<String> cEnabledServices) {
        // The caller's set is kept by reference, so later changes to it change which back ends
        // receive data.
        enabledServices = cEnabledServices;
        if (enabledServices.contains("localytics")) {
            initLocalytics(appContext);
        }
        if (enabledServices.contains("aria")) {
            initAria(appContext);
        }
    }

    private void initLocalytics(Context appContext) {
        if (!localyticsInitialized) {
            l.a(appContext);
            localyticsInitialized = true;
            // These are the only properties setUserPropertyWithPiiKind can forward on the
            // "localytics" path, at indices 0 to 2.
            customDimensionIds.put("TeamName", 0);
            customDimensionIds.put("IsManager", 1);
            customDimensionIds.put("MemberId", 2);
        }
    }

    private void initAria(Context appContext) {
        if (!ariaInitialized) {
            // The settings get fixed values and are handed to g.a together with the tenant key
            // from resources; the loggers are fetched only after that call.
            f settings = new f();
            settings.a(true);
            settings.a(512);
            settings.b(6291456);
            g.a(appContext, appContext.getString(R.string.ariaTenantKey), settings);
            ariaLogger = g.b();
            // The funnel logger is built from its own tenant key resource and the name
            // "AriaFunnel", apart from the main logger.
            ariaFunnelLogger = g.b(appContext.getString(R.string.ariaFunnelTenantKey), "AriaFunnel");
            g.a(j.REAL_TIME);
            ariaInitialized = true;
        }
    }

    public void setUserProperty(String property, String value) {
        setUserPropertyWithPiiKind(property, value, 0);
    }

    public void setUserPropertyWithPiiKind(String property, String value, int piiKind) {
        // Kind 0 goes to both back ends; any other kind goes only to the "aria" path.
        if (piiKind == 0) {
            if (enabledServices.contains("localytics")) {
                // For example, ("IsManager", "true") finds index 1 and calls l.a(1, "true"); an
                // unmapped name such as "Role" gets null and is skipped.
                Integer index = customDimensionIds.get(property);
                if (index != null && index >= 0) {
                    l.a(index, value);
                }
            }
            if (enabledServices.contains("aria")) {
                g.a(property, value);
            }
        } else {
            if (enabledServices.contains("aria")) {
                try {
                    // If h.a rejects the kind, the exception is reported through fail and the
                    // property is not set.
                    g.a(property, value, h.a(piiKind));
                } catch (Exception ex) {
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail("PiiKind parse failed", ex, 1);
                }
            }
        }
    }

    /**
     * Only the "localytics" path gets the tenant id; the "aria" path receives nothing here.
     */
    public void setCustomerId(String tenantId) {
        if (enabledServices.contains("localytics")) {
            l.b(tenantId);
        }
    }

    public void startFunnel(final String name) {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            // The assertion only reports a null name; the isEmpty check below is what stops both
            // null and "" from going further.
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Instrumentation event name cannot be null", name, 1);
            if (!TextUtils.isEmpty(name)) {
                if (enabledServices.contains("aria")) {
                    ariaFunnelLogger.a(new c_2(name));
                    Logger.logVerbose(TAG, "Funnel: " + name);
                    ariaFunnelLogger.a(name, name, new c_2(name));
                }
                // trackScreenWithEvent also calls logEvent, so a funnel step also produces a
                // screen record and an event of the same name on the main back ends.
                trackScreenWithEvent(name);
            }
        }
    }

    /**
     * Timing starts here, when the TimedEvent is constructed.
     */
    public ITimedEvent createTimedEvent(String eventName, String durationKey) {
        return new TimedEvent(eventName, durationKey);
    }

    public void logEventWithProperty(String event, String property, String value) {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(property, value);
        this.logEventWithProperties(event, hashMap);
    }

    public void trackEventWithProperty(String event, String property, String value) {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(property, value);
        this.trackEventWithProperties(event, hashMap);
    }

    public void trackEventWithProperties(String event, HashMap<String, String> properties) {
        trackEventWithPropertiesAndMetrics(event, properties, null);
    }

    public void trackEventWithPropertiesAndMetrics(final String name, HashMap<String, String> properties, HashMap<String, Double> metrics) {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Instrumentation event name cannot be null", name, 1);
            if (!TextUtils.isEmpty(name)) {

                // Null maps are replaced before the funnel logger call, so both the funnel logger
                // and the send path get non-null maps.
                if (properties == null) {
                    properties = new HashMap<>();
                }

                if (metrics == null) {
                    metrics = new HashMap<>();
                }
                if (enabledServices.contains("aria")) {
                    ariaFunnelLogger.a(new c_2(name, properties, metrics, null, null, null, null));
                    Logger.logVerbose(TAG, "Funnel: " + name);
                }
                // The send path checks the analytics flag and the name again, then writes to the
                // main back ends.
                sendEventWithPropertiesAndMetrics(name, properties, metrics);
            }
        }
    }

    public void trackEvent(String name) {
        trackEventWithPropertiesAndMetrics(name, new HashMap<String, String>(),
                new HashMap<String, Double>());
    }

    public void logEvent(String name) {
        this.logEventWithProperties(name, new HashMap<String, String>());
    }

    /**
     * The log methods go straight to the send path and never touch the funnel logger.
     */
    public void logEventWithProperties(String name, HashMap<String, String> properties) {
        sendEventWithPropertiesAndMetrics(name, properties, null);
    }

    public void sendEventWithPropertiesAndMetrics(final String name, HashMap<String, String> properties, HashMap<String, Double> metrics) {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Instrumentation event name cannot be null", name, 1);
            if (!TextUtils.isEmpty(name)) {
                if (properties == null) {
                    properties = new HashMap<>();
                }

                if (metrics == null) {
                    metrics = new HashMap<>();
                }
                // Already guaranteed non-null by the isEmpty check above.
                if (name != null) {
                    // Metrics are turned into strings and written after the properties, so they
                    // win on a shared key: properties {a="x"} and metrics {a=2.0} merge into
                    // {a="2.0"}.
                    HashMap merged = new HashMap();
                    merged.putAll(properties);
                    Iterator iterator = metrics.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Double> entry = (Map.Entry) iterator.next();
                        merged.put(entry.getKey(), entry.getValue().toString());
                    }
                    if (enabledServices.contains("localytics")) {
                        l.a(name, merged);
                    }
                    if (enabledServices.contains("aria")) {
                        // The "aria" path gets the separate, unmerged properties and metrics.
                        ariaLogger.a(new c_2(name, properties, metrics, null, null, null, null));
                    }
                    Logger.logVerbose(TAG, "Event: " + name + " with Properties: " + properties + " with Metrics: " + metrics);
                }
            }
        }
    }

    /**
     * Unlike the event methods, an empty name passes here; the Helpshift breadcrumb is left
     * whichever back ends are enabled.
     */
    public void trackScreen(final String name) {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Instrumentation screen name cannot be null", name, 1);
            if (name != null) {
                if (enabledServices.contains("localytics")) {
                    l.a(name);
                }
                Support.leaveBreadCrumb(name);
                if (enabledServices.contains("aria")) {
                    ariaLogger.a(name, name, new c_2(name));
                }
                Logger.logVerbose(TAG, "Screen: " + name);
            }
        }
    }

    public void trackScreenWithEvent(final String name) {
        if (SessionManager.getInstance().isAnalyticsEnabled()) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Instrumentation screen name cannot be null", name, 1);

            if (name != null) {
                if (enabledServices.contains("localytics")) {
                    l.a(name);
                }
                Support.leaveBreadCrumb(name);
                if (enabledServices.contains("aria")) {
                    ariaLogger.a(name, name, new c_2(name));
                }
                Logger.logVerbose(TAG, "Screen: " + name);
                // Also records the screen as a plain event, which runs through the analytics flag
                // check again.
                logEvent(name);
            }
        }
    }

    /**
     * Measures wall-clock milliseconds from construction to the first end call.
     */
    public class TimedEvent implements ITimedEvent {
        private boolean ended;
        private String eventName;
        private String durationKey;
        private long startTime;

        public TimedEvent(String cEventName, String cDurationKey) {
            ended = false;
            startTime = System.currentTimeMillis();
            eventName = cEventName;
            durationKey = cDurationKey;
        }

        public String getEventName() {
            return eventName;
        }

        @Override
        public boolean isEnded() {
            return ended;
        }

        public void end(HashMap<String, String> tags, HashMap<String, Double> dims) {
            // A second end only triggers the assertion; the event is not sent twice.
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertFalse("Trying to end an event that is already ended", ended, 2);
            if (!ended) {
                ended = true;
                // For example, created at 1000 ms and ended at 3500 ms gives a duration of 2500.
                long duration = System.currentTimeMillis() - getStartTime();
                String name = getEventName();
                if (dims == null) {
                    dims = new HashMap<>();
                }
                // The caller's dims map is changed in place, and the duration replaces any value
                // already under durationKey.
                dims.put(durationKey, new Double(duration));
                // Sent through the plain send path, so the funnel logger never sees timed events.
                getInstance().sendEventWithPropertiesAndMetrics(name, tags, dims);
            }
        }

        @Override
        public void end() {
            end(null, null);
        }

        public long getStartTime() {
            return startTime;
        }
    }
}
