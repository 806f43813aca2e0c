package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Message dialogs with a single button.
 */
public class DialogHelper {

    /**
     * Called when the dialog's button is pressed.
     */
    public interface ClickListener {
        void onClick();
    }

    public static void showDialog(Activity activity, String title, String message, String button) {
        showDialog(activity, title, message, button, null);
    }

    /**
     * listener may be null, and then the button only closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String message, String button, final ClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        builder.show();
    }
}
