/*
 * Turns millisecond positions into minute and second labels.
 */
package net.mivorio.dev715649.app1007750;

/**
 * Formats player positions for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss". Example: 75000 gives "1:15". Negative values count as 0.
     */
    static String format(int milliseconds) {
        // Integer division drops the remainder: 999 gives "0:00", 3000 gives "0:03", and 3723000
        // gives "62:03", since there is no hour field.
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        return (totalSeconds / 60) + ":" + String.format("%02d", totalSeconds % 60);
    }
}
