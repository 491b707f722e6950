package app.dialog;

import app.view.ActionModeHandle;

/**
 * Action-mode hooks covering attach, start and detach of an ActionModeHandle.
 */
public interface DialogDelegate
{
	void onAttach(ActionModeHandle modeHandle);

	ActionModeHandle startAction(ActionModeHandle.Callback callback);

	void onDetach(ActionModeHandle modeHandle);
}
