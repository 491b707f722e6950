package util;

/**
 * Message limits of the compose screen.
 */
public final class MmsConfig {

    private MmsConfig() {
    }

    /** The largest MMS, in bytes (300 KB). */
    public static int getMaxMessageSize() {
        return 300 * 1024;
    }

    /** The most characters that the text field takes. */
    public static int getMaxTextLength() {
        return 2000;
    }

    /** The most recipients of one message; Integer.MAX_VALUE means no limit. */
    public static int getRecipientLimit() {
        return Integer.MAX_VALUE;
    }

    /** Whether a long SMS is sent as a multipart SMS. */
    public static boolean getMultipartSmsEnabled() {
        return true;
    }
}
