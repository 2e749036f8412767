/*
 * Terminal state of collection after a failed resource: merging more data only logs a warning and
 * returns the same instance, and building yields no resource data, so one failure discards
 * everything gathered before it.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FailedResourceDataCollector implements OAuth2ResourceDataCollector {

	private static final ELogger LOG = ELoggerFactory.getLogger(FailedResourceDataCollector.class);

	/**
	 * Returns a fresh instance on each call; it holds no state, so any two instances behave the
	 * same.
	 */
	public static OAuth2ResourceDataCollector failedResourceDataCollector() {
		return new FailedResourceDataCollector();
	}

	@Override
	public OAuth2ResourceDataCollector collectorWithMergedData(final OAuth2SingleResourceData other) {
		LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "A failed " + OAuth2ResourceDataCollector.class.getSimpleName()
				+ " must not be merged with another one!");

		return this;
	}

	@Override
	public Optional<OAuth2ResourceData> buildResourceData() {
		return Optional.empty();
	}

	@Override
	public boolean isSuccessful() {
		return false;
	}

}
