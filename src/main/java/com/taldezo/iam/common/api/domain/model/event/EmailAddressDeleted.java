/*
 * User event carrying the email address that was removed.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;

public interface EmailAddressDeleted extends UserEvent {

  EmailAddress oldEmailAddress();
}
