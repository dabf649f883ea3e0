/*
 * Double dispatch over nine job types: a job's accept calls visit with itself, as AddContactJob
 * does. A new job type needs a method here and in every visitor, such as the one in JobRepository.
 */
package com.sellerio.lib.task;

public interface JobVisitor<TResult> {

  TResult visit(AddContactJob job);

  TResult visit(SendMessagesTask task);

  TResult visit(DeleteMessagesTask task);

  TResult visit(ChatRequestTask task);

  TResult visit(MessageDeliveryTask task);

  TResult visit(RunActionTask task);

  TResult visit(SyncCompanyInfoTask task);

  TResult visit(ServerCallTask task);

  TResult visit(UserProfileSyncTask task);
}
