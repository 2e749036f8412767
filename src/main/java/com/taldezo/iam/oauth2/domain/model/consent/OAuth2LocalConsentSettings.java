/*
 * Field-less local consent settings; the private constructor leaves the Lombok builder as the way
 * to get an instance.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2LocalConsentSettings implements OAuth2ConsentSettings {

}
