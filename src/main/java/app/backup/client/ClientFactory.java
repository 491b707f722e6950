/*
 * Creates a BackupClient for a given client id.
 */
package app.backup.client;

public interface ClientFactory {

    BackupClient createClient(String clientId);
}
