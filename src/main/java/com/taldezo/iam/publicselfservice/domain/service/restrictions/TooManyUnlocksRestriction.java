/*
 * Limits how often a user can unlock their account through public self-service by comparing the
 * stored unlock-attempt count with a configured maximum. Unlocks made in the current flow are kept
 * in a flow-scoped attribute and subtracted, so the check uses the count from when the flow
 * started. The restriction is off when no maximum is set or the user does not exist.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceSettings;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.TooManyUnlocksRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Value;

@LogicForConfig(TooManyUnlocksRestrictionConfig.class)
public final class TooManyUnlocksRestriction implements PublicSelfServiceRestriction {

	private final Provider<PublicSelfServiceSettings> settings;
	private final Provider<TooManyUnlocksRestrictionConfig> config;
	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<FlowAttributeRepository> attributes;

	@Inject
	public TooManyUnlocksRestriction(Provider<PublicSelfServiceSettings> settings,
			Provider<TooManyUnlocksRestrictionConfig> config,
			Provider<UserPrincipal> userPrincipal,
			Provider<FlowAttributeRepository> attributes) {
		this.settings = settings;
		this.config = config;
		this.userPrincipal = userPrincipal;
		this.attributes = attributes;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		if (!userPrincipal.get().exists() || settings.get().getMaxNumberUnlocks().isEmpty()) {
			return Optional.empty();
		}

		// The cast requires the principal's persistent user to be a PersistentUserWithPassword,
		// which supplies the unlock-attempt count. Any other type throws ClassCastException.
		final PersistentUserWithPassword user = (PersistentUserWithPassword) userPrincipal.get().user();
		// unlocks done in this flow do not count against the limit
		int unlocksAtFlowStart = user.getUnlockAttempts() - unlocksInCurrentFlow();

		// Example: with a maximum of 3, 4 stored attempts and 1 unlock in this flow, the count at
		// flow start is 3, which gives a violation. With 2 unlocks in this flow it is 2, which
		// passes.
		if (unlocksAtFlowStart >= settings.get().getMaxNumberUnlocks().get()) {
			return Optional.of(new RestrictionViolation(TooManyUnlocksRestrictionCode.TOO_MANY_UNLOCKS, config.get().isEnableFeedback()));
		}
		return Optional.empty();
	}

	public enum TooManyUnlocksRestrictionCode implements ViolationCode {

		TOO_MANY_UNLOCKS
	}

	private int unlocksInCurrentFlow() {
		// A missing attribute means no unlocks in this flow yet, so 0 is subtracted.
		return attributes.get().tryGetAttribute(UnlocksInCurrentFlow.class)
				.map(UnlocksInCurrentFlow::getNumUnlocks)
				.orElse(0);
	}

	@Value
	public static class UnlocksInCurrentFlow implements SingleFlowScopedFlowAttribute<UnlocksInCurrentFlow> {

		public final static String NUM_UNLOCKS_KEY = "numUnlocks";

		@Override
		public UnlocksInCurrentFlow mergeWith(UnlocksInCurrentFlow newAttribute) {
			// Adds both counts and returns a new instance, for example 1 merged with 2 gives 3.
			return new UnlocksInCurrentFlow(this.numUnlocks + newAttribute.numUnlocks);
		}

		public MapifiedValues mapify() {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(NUM_UNLOCKS_KEY, numUnlocks)
					.build();
		}

		public static UnlocksInCurrentFlow demapify(MapifiedValues mapifiedValues) {
			// Reads back the Integer that mapify stored under the same key and unboxes it into the
			// int constructor.
			return new UnlocksInCurrentFlow((Integer) mapifiedValues.get(NUM_UNLOCKS_KEY));
		}

		int numUnlocks;
	}
}
