/*
 * Immutable progress report holding one double value, fixed when constructed.
 */
package cz.dordetia.promise;

/**
 * Progress report carrying a number, e.g. the finished fraction of the work.
 */
public class ValueProgress extends Progress {

    public final double value;

    public ValueProgress(double value) {
        this.value = value;
    }

}
