/*
 * Declares the publishing of email address events for a user: a change carrying the old and new
 * address, an addition, and a deletion.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface EmailAddressChangesEventFactory {

    void publishEmailAddressChangedEvent (UserId userId, EmailAddress oldEmailAddress, EmailAddress newEmailAddress);

    void publishEmailAddressAddedEvent (UserId userId, EmailAddress emailAddress);

    void publishEmailAddressDeletedEvent (UserId userId, EmailAddress oldEmailAddress);
}
