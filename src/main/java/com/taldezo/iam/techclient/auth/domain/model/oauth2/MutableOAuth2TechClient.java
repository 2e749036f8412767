/*
 * Makes an OAuth2 technical client writable by combining its read-only view with the general
 * mutable technical client contract and allowing the metadata to be replaced.
 */
package com.taldezo.iam.techclient.auth.domain.model.oauth2;

import com.taldezo.iam.techclient.api.domain.model.MutableTechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;

import lombok.NonNull;

/**
 *
 * A modifiable OAuth2 technical client.
 *
 */
public interface MutableOAuth2TechClient extends OAuth2TechClient, MutableTechnicalClient {

	void setMetadata(@NonNull final OAuth2TechnicalClientMetadata metadata);
}
