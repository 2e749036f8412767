/*
 * Carries no state; DummyPollingAuthenticator hands it out and never reads it.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;

import lombok.Data;

import java.io.Serializable;

@Data
public class EmptyAuthenticationSession implements AuthenticationSession, Serializable {

}
