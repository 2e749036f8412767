/*
 * Supplies an optional default application ID for a given OAuth2 client; an empty result lets
 * callers fall back to another value.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;

public interface ApplicationIdProvider {

    Optional<ApplicationId> provideDefaultApplicationId(OAuth2ClientId clientId);

}
