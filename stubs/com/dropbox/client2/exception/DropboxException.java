/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here: the
 * failure of a Dropbox call.
 */
package com.dropbox.client2.exception;

/**
 * A Dropbox call failed: the session is not signed in, the file is missing, or it could not be read
 * or written.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
