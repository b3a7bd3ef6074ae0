/*
 * Pure conversions between milliseconds, display text and 0-to-100 seek-bar progress, with no
 * state.
 */
package unnamed;

/**
 * Time texts and seek-bar percentages for the players. A duration of 0 or less (a video view
 * before it is prepared) gives 0 percent and position 0.
 */
public class TimeFormatter {

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour; 0 or less gives "0:00".
     */
    public String formatTime(long millis) {
        long totalSeconds = Math.max(millis, 0) / 1000;
        // Example: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
        // "1:02:05". By the same steps, 65,000 ms gives "1:05".
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The position as a percentage of the duration, 0 to 100.
     */
    public int getProgressPercentage(long currentMillis, long durationMillis) {
        if (durationMillis <= 0) {
            return 0;
        }
        return (int) (currentMillis * 100 / durationMillis);
    }

    /**
     * The position in milliseconds that a 0 to 100 seek-bar progress stands for.
     */
    public int progressToTimer(int progress, int durationMillis) {
        if (durationMillis <= 0) {
            return 0;
        }
        // Widened to long before multiplying: with progress 100 and a duration of 30,000,000 ms,
        // the product 3,000,000,000 is past the int range. Example: progress 25 of 120,000 ms
        // gives 30,000.
        return (int) ((long) progress * durationMillis / 100);
    }
}
