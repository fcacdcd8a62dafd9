/*
 * Immutable progress report holding one text message, fixed when constructed.
 */
package cz.dordetia.promise;

/**
 * Progress report carrying a text message.
 */
public class MessageProgress extends Progress {

    public final String message;

    public MessageProgress(String message) {
        this.message = message;
    }

}
