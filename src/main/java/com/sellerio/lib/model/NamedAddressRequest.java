package com.sellerio.lib.model;

import com.sellerio.lib.error.UserException;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Pairs a name with a UserException held as error; both go through checkNotNull and stay fixed.
 */
public class NamedAddressRequest {
    private final String name;
    private final UserException error;

    public NamedAddressRequest(String name, UserException error) {
        this.name = Preconditions.checkNotNull(name);
        this.error = Preconditions.checkNotNull(error);
    }

    public String getName() {
        return name;
    }

    public UserException getError() {
        return error;
    }
}
