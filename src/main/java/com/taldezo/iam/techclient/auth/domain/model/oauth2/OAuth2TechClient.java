/*
 * A registerable technical client that also exposes its OAuth2 metadata.
 */
package com.taldezo.iam.techclient.auth.domain.model.oauth2;

import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.domain.model.RegisterableTechnicalClient;

/**
 *
 * Definition of an OAuth2 technical client.
 *
 */
public interface OAuth2TechClient extends RegisterableTechnicalClient {

	OAuth2TechnicalClientMetadata getMetadata();

}
