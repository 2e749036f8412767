/*
 * Holds a random 30-character alphanumeric state for the OpenID provider's user agent, which the
 * session-state calculator mixes into every hash it produces.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@Value
@AllArgsConstructor
@ToString
public class OpenIDProviderUserAgentState {

    @NonNull
    String state;

    public static OpenIDProviderUserAgentState generateOpenIDProviderUserAgentState() {
        return new OpenIDProviderUserAgentState(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(30));
    }
}
