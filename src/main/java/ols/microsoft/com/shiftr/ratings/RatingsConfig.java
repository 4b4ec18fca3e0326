package ols.microsoft.com.shiftr.ratings;

import java.util.Locale;

/**
 * Thresholds that decide when the ratings prompt is due.
 */
public class RatingsConfig {
    /**
     * Screens viewed since the last prompt.
     */
    public int minScreens;
    /**
     * Distinct days the app was opened since the last prompt.
     */
    public int minDaysOfUse;
    /**
     * Days that must pass between two prompts.
     */
    public int minDaysBetweenPrompts;

    public RatingsConfig() {
    }

    public RatingsConfig(int minScreens, int minDaysOfUse, int minDaysBetweenPrompts) {
        this.minScreens = minScreens;
        this.minDaysOfUse = minDaysOfUse;
        this.minDaysBetweenPrompts = minDaysBetweenPrompts;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "minScreens: %1$d, minDaysOfUse: %2$d, minDaysBetweenPrompts: %3$d",
                minScreens, minDaysOfUse, minDaysBetweenPrompts);
    }
}
