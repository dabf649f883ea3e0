package com.sellerio.lib.model;

import com.sellerio.lib.error.UserException;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Pairs a name with a UserException held as address; both go through checkNotNull and stay fixed.
 */
public class NamedAddressRequest {
    private final String name;
    private final UserException address;

    public NamedAddressRequest(String name, UserException address) {
        this.name = Preconditions.checkNotNull(name);
        this.address = Preconditions.checkNotNull(address);
    }

    public String getName() {
        return name;
    }

    public UserException getAddress() {
        return address;
    }
}
