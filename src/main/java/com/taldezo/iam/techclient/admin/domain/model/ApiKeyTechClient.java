/*
 * Immutable view of one technical client together with all of its API keys.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.util.Set;

import lombok.Value;

/**
 * A technical client seen through its API keys.
 */
@Value
public class ApiKeyTechClient {

	Identity<TechnicalClient> id;
	/**
	 * Keys compare by all fields, so changing one while it sits in this set breaks lookups in it.
	 */
	Set<ApiKey> apiKeys;
}
