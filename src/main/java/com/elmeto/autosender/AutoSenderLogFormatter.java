/*
 * Collapses consecutive log records that have the same message text and level into one timestamped
 * line, followed by a repeat count once a different record arrives. The last message, level and
 * count are static, so they are shared by every formatter instance.
 */
package com.elmeto.autosender;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AutoSenderLogFormatter extends Formatter {

    static String lastMessage = null;
    static Level lastLevel = null;
    static long repeatCount = 0;

    @Override
    public String format(LogRecord record) {
        StringBuffer retVal = new StringBuffer();

        String message = record.getMessage();
        Level level = record.getLevel();

        // A repeat returns an empty string, so nothing is written for it. For example, A, A, A, B
        // prints A, then "(Repeated 2 times)" just before B. A final run of repeats is reported
        // only when a different record arrives.
        if (lastMessage != null && lastMessage.equals(message) && lastLevel != null && lastLevel.equals(level)) {
            repeatCount++;
        } else {

            // The counter starts at 0 for the first line and counts the repeats that followed it.
            if (repeatCount > 0) {
                retVal.append("  (Repeated " + String.valueOf(repeatCount) + " times)\r\n");
            }
            retVal.append(now() + "\t" + level + "\t" + message + "\r\n");

            lastMessage = message;
            lastLevel = level;
            repeatCount = 0;
        }

        return retVal.toString();
    }

    private static String now() {
        return DateFormat.getDateTimeInstance().format(new Date());
    }
}
