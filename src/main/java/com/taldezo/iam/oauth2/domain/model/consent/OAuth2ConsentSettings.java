/*
 * Marker type for consent settings, declaring no methods at all.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

public interface OAuth2ConsentSettings {

}
