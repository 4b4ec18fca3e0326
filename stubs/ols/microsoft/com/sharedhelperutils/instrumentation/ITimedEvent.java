// Stands in for the maker's shared helper library (sharedhelperutils): the timed-event interface that
// the app's Analytics.TimedEvent implements.
package ols.microsoft.com.sharedhelperutils.instrumentation;

/**
 * A duration measured from creation until end() is called once.
 */
public interface ITimedEvent {

    boolean isEnded();

    void end();
}
