/*
 * Adds one contact by its public id. execute skips the server when the contact is already known.
 * Otherwise it asks the chat manager to add the contact, then posts a ContactHolder on success or
 * a NamedAddressRequest carrying a UserException on failure. Only communication failures come back
 * as retryable; every other outcome finishes the job. contactMatcher lets JobManager pick out a
 * running job for the same contact.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.error.UserException;
import com.sellerio.lib.model.ContactHolder;
import com.sellerio.lib.model.NamedAddressRequest;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.backend.AddContactResult;
import com.sellerio.sdk.backend.ContactData;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collections;
import java.util.Set;

public class AddContactJob extends BaseJob {

  private final String contactId;

  public AddContactJob(String contactId) {
    this.contactId = Preconditions.checkNotNull(contactId);
  }

  @Override
  public <TResult> TResult accept(JobVisitor<TResult> visitor) {
    return visitor.visit(this);
  }

  public String getContactId() {
    return contactId;
  }

  @Override protected void execute() {
    CoreManager coreManager = CoreManager.getInstance();
    try {
      // An already-known contact ends the job without a retry and without posting any event.
      if (coreManager.getContactManager().hasContact(contactId)) {
        completeWithRetry(false);
        return;
      }

      // addContacts takes a set, so a one-element set is sent and the result for this same id is
      // read back.
      Set<String> publicIds = Collections.singleton(contactId);
      AddContactResult addResult =
          coreManager.getChatManager().addContacts(publicIds).getContactResult(contactId);
      if (addResult instanceof AddContactResult.Added) {
        ContactData contactData = ((AddContactResult.Added) addResult).getContactData();

        MainThread.postEvent(new ContactHolder(contactData));
        completeSafely();
      } else if (addResult instanceof AddContactResult.NotFound) {
        throw new UserException(UserException.ErrorType.USER_DOES_NOT_EXIST);
      } else {
        throw new UserException(UserException.ErrorType.GENERAL_ERROR);
      }
    } catch (RequestException | UserException e) {
      e.printStackTrace();
      // A CommunicationException is retried with backoff and posts no event. Any other
      // RequestException is posted as GENERAL_ERROR, and a UserException is posted as it stands;
      // both finish without retry.
      boolean serverError = (e instanceof CommunicationException);
      if (!serverError) {
        UserException ne = e instanceof UserException ? (UserException) e
            : new UserException(UserException.ErrorType.GENERAL_ERROR);
        MainThread.postEvent(new NamedAddressRequest(contactId, ne));
      }

      completeWithRetry(serverError);
    }
  }

  public static JobFilter contactMatcher(String contactId) {
    return new ContactIdMatcher(contactId);
  }

  private static class ContactIdMatcher implements JobFilter {

    private final String contactId;

    public ContactIdMatcher(String contactId) {
      this.contactId = contactId;
    }

    /**
     * Matches only AddContactJob instances with an equal contact id; a matcher built with a null
     * id never matches, because the job's id is non-null.
     */
    @Override public boolean matches(Job job) {
      return (job instanceof AddContactJob)
          && (((AddContactJob) job).getContactId().equals(contactId));
    }
  }
}
