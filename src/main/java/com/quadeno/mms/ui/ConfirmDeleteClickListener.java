/*
 * Handles the OK button of the delete confirmation dialog. It ends any open selection action mode,
 * dismisses the dialog, starts an asynchronous delete of the given conversation ids, and logs an
 * action code chosen by the fragment's list type and the checkbox state. The checkbox decides
 * whether locked messages are deleted too. A DeleteResultListener built from this instance reads
 * its fragment and conversationIds fields to refresh rows and reload the list.
 */
package com.quadeno.mms.ui;

import android.view.View;
import android.widget.CheckBox;

import app.logging.ActionLogger;
import com.quadeno.mms.view.MmsDialog;

import java.util.Collection;

class ConfirmDeleteClickListener implements View.OnClickListener {
    final ConversationListFragment fragment;
    final SelectionCallback selectionCallback;
    final MmsDialog dialog;
    final CheckBox checkBox;
    /**
     * The ids to delete; null is the case the dialog words as deleting all conversations, and it
     * is passed through unchanged to the deleter and the row refresh.
     */
    final Collection conversationIds;

    ConfirmDeleteClickListener(ConversationListFragment fragment,
                               SelectionCallback selectionCallback,
                               MmsDialog dialog, CheckBox checkBox,
                               Collection conversationIds) {
        this.fragment = fragment;
        this.selectionCallback = selectionCallback;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.conversationIds = conversationIds;
    }

    @Override
    public void onClick(View v) {
        // The callback may be null, and finishing only happens while an action mode is open, so
        // selection mode ends once the delete is confirmed.
        if (selectionCallback != null && selectionCallback.isReady()) {
            selectionCallback.onCancel();
        }
        dialog.dismiss();
        boolean deleteLocked = checkBox.isChecked();
        ConversationDeleter.start(
                fragment.getActivity(),
                conversationIds,
                deleteLocked,
                new DeleteResultListener(this));
        // List types other than 0, 1 and 2 log nothing; the checked case and the unchecked case
        // each have their own code per list.
        switch (fragment.getListType()){
            case 0:
                ActionLogger.log(fragment.getActivity(), deleteLocked ? "1020801" : "1020802");
                break;
            case 2:
                ActionLogger.log(fragment.getActivity(), deleteLocked ? "1080701" : "1080702");
                break;
            case 1:
                ActionLogger.log(fragment.getActivity(), deleteLocked ? "1071101" : "1071102");
                break;
        }
    }
}
