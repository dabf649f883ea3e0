/*
 * Callback passed to Directory.upload that receives completed and total amounts and answers with a
 * boolean.
 */
package com.sellerio.sdk.cloud;

public interface ProgressListener {
    boolean onProgress( long completed, long total );
}
