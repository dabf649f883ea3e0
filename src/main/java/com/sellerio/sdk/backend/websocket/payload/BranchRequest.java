/*
 * Body for ApiClient.getUpdates naming the branch. The branch passes through checkNotNull before
 * it is stored.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class BranchRequest {

    @SerializedName("branch")
    public final String branch;

    public BranchRequest(String branch) {
        this.branch = Preconditions.checkNotNull(branch);
    }
}
