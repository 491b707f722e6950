/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here: a call
 * that the server answered with an HTTP error, such as a missing file.
 */
package com.dropbox.client2.exception;

/** The server refused the call; error is the HTTP status. */
public class DropboxServerException extends DropboxException {

    public static final int _404_NOT_FOUND = 404;

    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
