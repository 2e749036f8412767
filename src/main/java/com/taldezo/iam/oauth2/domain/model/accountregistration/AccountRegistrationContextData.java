/*
 * Immutable name and value pair holding one item of registration context data.
 */
package com.taldezo.iam.oauth2.domain.model.accountregistration;

import lombok.Value;

@Value
public class AccountRegistrationContextData {

  String contextDataName;
  Object contextDataValue;

}
