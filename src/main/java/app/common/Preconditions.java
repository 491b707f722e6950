package app.common;

/**
 * Argument checks that fail early with a message.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** Returns reference, or throws NullPointerException with the message if it is null. */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
