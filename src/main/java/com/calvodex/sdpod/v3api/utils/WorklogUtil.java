/*
 * Formats worklog durations for history display; the one shared instance holds no state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

/** Worklog helpers of the API layer. */
public class WorklogUtil {

    private static final WorklogUtil INSTANCE = new WorklogUtil();

    private WorklogUtil() {
    }

    public static WorklogUtil getInstance() {
        return INSTANCE;
    }

    /** A duration in milliseconds as "H hrs M mins" for history; empty for null. */
    public String getTimeSpentDisplayString(Long timeInMilliSec, Field field) {
        if (timeInMilliSec == null) {
            return "";
        }
        // Integer division drops leftover seconds: 5430000 ms is 90 whole minutes, shown as "1 hrs
        // 30 mins". The field argument is not used.
        long totalMinutes = timeInMilliSec / 60000L;
        return (totalMinutes / 60L) + " hrs " + (totalMinutes % 60L) + " mins";
    }
}
