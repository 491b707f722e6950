package app.backup.client;

public class BackupException extends RuntimeException {

    /**
     * code is not kept; only message reaches the superclass.
     */
    public BackupException(short code, String message) {
        super(message);
    }

}
