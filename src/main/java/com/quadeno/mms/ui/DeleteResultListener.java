/*
 * Receives progress from the deleter for a confirmed delete: at start it refreshes the affected
 * visible rows, and when done it refreshes caches, notifications and the badge, then reloads the
 * list. The fragment and ids come from the ConfirmDeleteClickListener that created it.
 */
package com.quadeno.mms.ui;

import app.model.Conversation2;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.transaction.MessagingNotification;

class DeleteResultListener implements ConversationDeleter.DeleteListener {
  final ConfirmDeleteClickListener outer;

  DeleteResultListener(ConfirmDeleteClickListener owner) {
    this.outer = owner;
  }

  @Override
  public void onStart() {
    // Null ids refresh every visible row.
    outer.fragment.refreshConversationItems(outer.conversationIds);
  }

  @Override
  public void onDone() {
    Conversation2.refresh(MmsApp.getInstance());
    MessagingNotification.updateNotificationsAsync(MmsApp.getInstance(), -2L, false);
    MessagingNotification.refreshBadgeAsync(MmsApp.getInstance());
    outer.fragment.reloadConversationsDelayed();
  }
}
