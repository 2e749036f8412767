/*
 * Returns a new random version 4 UUID string on each call, 36 characters in hex groups of
 * 8-4-4-4-12. The annotation ties it to UuidIdentityGeneratorConfig, and the empty injectable
 * constructor lets the container create it.
 */
package com.taldezo.iam.common.application.service.identity;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.identity.IdentityGenerator;
import com.taldezo.iam.common.application.configuration.UuidIdentityGeneratorConfig;

import jakarta.inject.Inject;

import java.util.UUID;

/**
 * Generates identities based on UUID v4.
 */
@LogicForConfig(UuidIdentityGeneratorConfig.class)
public class UuidIdentityGenerator implements IdentityGenerator {

	@Inject
	public UuidIdentityGenerator() {
	}

	@Override
	public String generateIdentity() {
		return UUID.randomUUID().toString();
	}
}
