/*
 * Starts or queues sessions for an associate id and reports whether a client is attached.
 */
package app.backup.client;

public interface SyncService {

    void startSession(String associateId, ClientListener bulkCopyListener, boolean relativePath);

    void queueRequest(String associateId, ClientListener bulkCopyListener, boolean relativePath);

    boolean isAttached(BackupClient client);
}
