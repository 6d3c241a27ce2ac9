/*
 * Static event hooks for the full player and for show reminders. Each one only writes a debug line
 * beginning with "Analytics:" through Logger.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

// Analytics events; each one is recorded in the app log
public class AnalyticsHelper {

    public static void fullPlayerActionClick(String action) {
        Logger.logD("Analytics: full player action " + action);
    }

    public static void fullPlayerSpeedChanged(String speed) {
        Logger.logD("Analytics: full player speed " + speed);
    }

    public static void fullPlayerBottomSheetOpened() {
        Logger.logD("Analytics: full player bottom sheet opened");
    }

    /**
     * The flag picks the verb: true logs "reminder added for <showName>" and false logs "reminder
     * removed for <showName>".
     */
    public static void reminderStateAction(String showName, boolean added) {
        Logger.logD("Analytics: reminder " + (added ? "added" : "removed") + " for " + showName);
    }
}
