/*
 * Declares a client with an id that syncs a backup at a path.
 */
package app.backup.client;

public interface BackupClient {

    String getId();

    void sync(String backupPath, boolean relativePath, boolean forced);
}
