/*
 * Formats a second count as h:mm:ss; for example, 3725 gives 1 hour, 2 minutes and 5 seconds, so
 * "1:02:05".
 */
package org.prinerix.AudioBibleBurmese;

public class Utils {

    public static String durationInSecondsToString(int duration)
    {
        int hours = duration / (60 * 60);
        int minutes = (duration / 60) - hours * 60 ;

        duration = duration - hours * 60 * 60 - minutes * 60; // second

        return String.format( "%d:%02d:%02d", hours, minutes, duration);
    }

}
