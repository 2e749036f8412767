/*
 * Immutable wrapper for a cookie path string, read through the fluent value() accessor.
 */
package com.taldezo.iam.saml2.domain.model.session;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class FlowFederationSessionCookiePath {

    String value;

}
