/*
 * User event carrying only the newly added email address.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;

public interface EmailAddressAdded extends UserEvent {
  EmailAddress newEmailAddress();
}
