/*
 * Predicate over jobs; JobManager uses it to decide whether a queue's running job should be
 * stopped.
 */
package com.sellerio.lib.task;

public interface JobFilter {

  boolean matches(Job job);
}
