/*
 * Single no-argument callback run when the user cancels a prompt.
 */
package app.storage;

public interface CancelListener {
    void onCancel();
}
