/*
 * Outcome of deleting one contact: Error or Deleted, neither carrying data.
 */
package com.sellerio.sdk.backend;

public interface DeleteContactResult {

    public interface Error extends DeleteContactResult {
    }

    public interface Deleted extends DeleteContactResult {
    }

}
