/*
 * Visitor over a job's account; JobRepository implements it to build a send_unreadable row from
 * ClientCredentials.
 */
package com.sellerio.lib.task;

public interface UnreadableJobVisitor<TResult> {

  TResult visit(ClientCredentials credentials);
}
