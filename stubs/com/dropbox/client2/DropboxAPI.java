/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here. It keeps
 * the files of the signed-in session in a folder of this machine: the system property
 * "dropbox.standin.dir", or "dropbox-standin" under java.io.tmpdir. A Dropbox path "/a.bckup" is the
 * file "a.bckup" in that folder.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The Dropbox calls: metadata, upload, download and delete of a file, for a signed-in session.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    /** The metadata of a file. */
    public static class Entry {
        public String path;
        /** The file's length in bytes. */
        public long bytes;
        /** Last change, as RESTUtility.parseDate reads it. */
        public String modified;
        public boolean deleted;
    }

    /** The content of a downloaded file. */
    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The folder that holds the files. */
    public static File folder() {
        String dir = System.getProperty("dropbox.standin.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dropbox-standin");
    }

    /** The entry of an existing file; the other arguments change nothing here. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        return entry(path, existingFile(path));
    }

    /** Writes length bytes of the stream as the file, replacing any file at the path. */
    public Entry putFileOverwrite(String path, InputStream is, long length, Object progressListener)
            throws DropboxException {
        File file = file(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            long left = length;
            while (left > 0) {
                int read = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    throw new DropboxException("Stream ended before " + length + " bytes: " + path);
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return entry(path, file);
    }

    /** The content of an existing file; the caller closes it. */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        try {
            return new DropboxInputStream(new FileInputStream(existingFile(path)));
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    public void delete(String path) throws DropboxException {
        if (!existingFile(path).delete()) {
            throw new DropboxException("Cannot delete " + path);
        }
    }

    private File file(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Not signed in");
        }
        return new File(folder(), path.startsWith("/") ? path.substring(1) : path);
    }

    private File existingFile(String path) throws DropboxException {
        File file = file(path);
        if (!file.isFile()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not Found: " + path);
        }
        return file;
    }

    private static Entry entry(String path, File file) {
        Entry entry = new Entry();
        entry.path = path;
        entry.bytes = file.length();
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        return entry;
    }
}
