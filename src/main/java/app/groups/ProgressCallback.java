/*
 * Callback reporting progress as a percentage, current count and contact name.
 */
package app.groups;

public interface ProgressCallback {

    void onProgressUpdate(float percent, int current, String contactName);
}
