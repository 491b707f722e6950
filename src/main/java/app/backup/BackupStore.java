package app.backup;

import java.util.List;

import app.backup.client.BackupException;

/**
 * Abstraction for storing and retrieving backup data.
 */
public interface BackupStore {

    /**
     * List all available backup items in this store.
     *
     * @return list of backup items
     * @throws BackupException if backups cannot be listed
     */
    List<BackupItem> list() throws BackupException;

    /**
     * Read a specific backup item and return its bundle.
     *
     * @param item the backup item to read
     * @return the backup bundle
     * @throws BackupException if the item cannot be read
     */
    BackupBundle read(BackupItem item) throws BackupException;

    /**
     * Create a new backup item from the given bundle.
     *
     * @param bundle the data to back up
     * @return the newly created backup item
     * @throws BackupException if the backup cannot be created
     */
    BackupItem create(BackupBundle bundle) throws BackupException;

    /**
     * Delete one or more backup items.
     *
     * @param items the items to delete
     * @throws BackupException if any item cannot be deleted
     */
    void delete(BackupItem... items) throws BackupException;
}
