/*
 * Static factories that build progress reports from a numeric value or a text message. Both
 * reports can be passed to ProgressListener and OnProgress.
 */
package cz.dordetia.promise;

public class Progress {

    ////
    // Factory
    //

    public static ValueProgress value(double value) {
        return new ValueProgress(value);
    }

    public static MessageProgress message(String message) {
        return new MessageProgress(message);
    }

}
