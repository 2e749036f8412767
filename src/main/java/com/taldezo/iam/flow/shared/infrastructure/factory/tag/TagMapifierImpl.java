/*
 * Converts tags to and from MapifiedValues. mapifyTag writes the name, the issue instant and an
 * optional timeout, and demapifyTag reads the same keys back into a TagImpl. The timeout is kept
 * as a nested map whose "type" entry selects a fixed lifetime ("simple") or a WAF timeout ("waf"),
 * so mapifyTimeout and demapifyTimeout must agree on every key string. The class's only state is
 * the two injected providers, which go into each TagWafTimeout rebuilt here.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.tag;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagImpl;
import com.taldezo.iam.flow.domain.model.tag.TagLifetime;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.flow.domain.model.tag.TagWafTimeout;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutExpiry;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutStarter;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Optional;

/**
 * A tag mapper mapification service.
 * 
 *
 */
public final class TagMapifierImpl implements TagMapifier {

	/**
	 * Renaming any of these package-visible strings means demapifyTag can no longer read maps
	 * written under the old names.
	 */
	static final String NAME_KEY = "name";
	static final String ISSUED_KEY = "issued";

	static final String TIMEOUT_KEY = "timeout";
	static final String TIMEOUT_TYPE_KEY = "type";
	static final String SIMPLE_TIMEOUT = "simple";
	static final String WAF_TIMEOUT = "waf";

	static final String LIFETIME_KEY = "lifetime";
	static final String IDLE_KEY = "idle";

	/**
	 * These are kept as providers, not instances, and are passed unresolved into every demapified
	 * TagWafTimeout.
	 */
	private final Provider<WafTagTimeoutStarter> timeoutStarter;
	private final Provider<WafTagTimeoutExpiry> timeoutExpiry;

	/**
	 * Constructor.
	 * 
	 * @param timeoutStarter Provides the used starter strategy
	 * @param timeoutExpiry  Provides the used expiry strategy
	 */
	@Inject
	public TagMapifierImpl(Provider<WafTagTimeoutStarter> timeoutStarter,
			Provider<WafTagTimeoutExpiry> timeoutExpiry) {

		this.timeoutStarter = timeoutStarter;
		this.timeoutExpiry = timeoutExpiry;
	}

	@Override
	public MapifiedValues mapifyTag(Tag tagIf) {

		// Assumes every Tag handed in is a TagImpl; any other implementation throws
		// ClassCastException here.
		final TagImpl tag = (TagImpl) tagIf;

		// When the tag has no timeout, the timeout key is left out entirely, so the result holds
		// only name and issued.
		return MapifiedValuesBuilder.mapifiedValues().put(NAME_KEY, tag.name().name())
				.put(ISSUED_KEY, MapificationUtils.mapifyInstant(tag.getIssuedAt()))
				.putIfPresent(TIMEOUT_KEY, tag.getTagTimeout().map(TagMapifierImpl::mapifyTimeout))
				.build();
	}

	@Override
	public Tag demapifyTag(MapifiedValues values) {
		final TagName name = values.simpleValue(NAME_KEY, TagName::new);
		final Instant issuedAt = MapificationUtils.demapifyInstant(values.getValues(ISSUED_KEY));
		// Reads the timeout through demapifyOptional with demapifyTimeout as the converter,
		// mirroring the putIfPresent in mapifyTag.
		final Optional<TagTimeout> timeout = values.demapifyOptional(TIMEOUT_KEY, this::demapifyTimeout);

		return new TagImpl(name, issuedAt, timeout);
	}

	// Specific mapprovider for each type of timeout. Switching between type is
	// based on "type" attribute.
	private TagTimeout demapifyTimeout(MapifiedValues values) {

		// Any type other than the two constants, including null, falls through to the
		// FailureException branch.
		final String type = (String) values.get(TIMEOUT_TYPE_KEY);

		if (SIMPLE_TIMEOUT.equals(type)) {
			return demapifyTagLifetime(values);

		} else if (WAF_TIMEOUT.equals(type)) {
			return demapifyTagWaftimeout(values);

		} else {
			throw new FailureException("Unknown timeout type: "+type);
		}
	}

	private static TagLifetime demapifyTagLifetime(MapifiedValues values) {

		// A simple lifetime always needs the lifetime key, unlike the optional lifetime of the WAF
		// branch.
		return new TagLifetime(TagLifetimeLength.tagLifetimeLength(
				MapificationUtils.demapifyDuration(values.getValues(LIFETIME_KEY))));
	}

	// waf timeout
	private TagWafTimeout demapifyTagWaftimeout(MapifiedValues values) {

		// Both lengths are optional, so a "waf" map holding only the type key still yields a WAF
		// timeout with both lengths empty.
		final Optional<TagLifetimeLength> lifetime = values.demapifyOptional(LIFETIME_KEY,
				v -> TagLifetimeLength.tagLifetimeLength(MapificationUtils.demapifyDuration(v)));

		final Optional<TagIdleTimeoutLength> idle = values.demapifyOptional(IDLE_KEY,
				v -> TagIdleTimeoutLength.tagIdleTimeoutLength(MapificationUtils.demapifyDuration(v)));

		return new TagWafTimeout(lifetime, idle, timeoutStarter, timeoutExpiry);
	}

	private static MapifiedValues mapifyTimeout(TagTimeout timeout) {

		// TagLifetime is checked first. Any other TagTimeout subtype that is not a TagWafTimeout
		// throws FailureException naming its class.
		if (timeout instanceof TagLifetime) {

			final TagLifetime simpleTag = (TagLifetime) timeout;

			return MapifiedValuesBuilder.mapifiedValues().put(TIMEOUT_TYPE_KEY, SIMPLE_TIMEOUT)
					.put(LIFETIME_KEY, MapificationUtils.mapifyDuration(simpleTag.getLifetime().duration())).build();

		} else if (timeout instanceof TagWafTimeout) {
			final TagWafTimeout wafTimout = (TagWafTimeout) timeout;

			// An empty lifetime or idle length is simply omitted, which matches the optional reads
			// in demapifyTagWaftimeout.
			return MapifiedValuesBuilder.mapifiedValues().put(TIMEOUT_TYPE_KEY, WAF_TIMEOUT)
					.putIfPresent(LIFETIME_KEY,
							wafTimout.lifetime().map(TagLifetimeLength::duration)
									.map(MapificationUtils::mapifyDuration))
					.putIfPresent(IDLE_KEY,
							wafTimout.idleTimeout().map(TagIdleTimeoutLength::duration)
									.map(MapificationUtils::mapifyDuration))
					.build();

		} else {
			throw new FailureException("Unknown timeout type: "+timeout.getClass().getName());
		}
	}
}
