/*
 * Callback handed a BackupClient through its single accept method.
 */
package app.backup.client;

public interface ClientListener {

    void accept(BackupClient client);
}
