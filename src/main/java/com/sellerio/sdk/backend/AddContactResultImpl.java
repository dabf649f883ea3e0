/*
 * Concrete holders for the three add outcomes; Error and NotFound carry nothing, and Added keeps
 * the ContactData it was given.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

public class AddContactResultImpl {

    public static class Error implements AddContactResult.Error {
    }

    public static class Added implements AddContactResult.Added {

        private final ContactData mContactData;

        public Added(ContactData contactData) {
            // The contact data is checked with Preconditions.checkNotNull when the result is
            // built.
            this.mContactData = Preconditions.checkNotNull(contactData);
        }


        @Override
        public ContactData getContactData() {
            return mContactData;
        }
    }

    public static class NotFound implements AddContactResult.NotFound {
    }
}
