package app.dialog;

import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;

/**
 * Action-mode hooks covering attach, start and detach of an ActionMode (AppCompatCallback).
 */
public interface DialogDelegate extends AppCompatCallback
{
	void onSupportActionModeStarted(ActionMode modeHandle);

	ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);

	void onSupportActionModeFinished(ActionMode modeHandle);
}
