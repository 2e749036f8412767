/*
 * User event carrying both the previous and the replacement email address.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;

public interface EmailAddressChanged extends UserEvent {

  EmailAddress oldEmailAddress();

  EmailAddress newEmailAddress();
}
