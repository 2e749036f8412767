/*
 * Converts step results to and from MapifiedValues maps in two shapes and reads them back by the
 * stored class name. A plain StepResultImpl becomes a flat map. An AuthenticationStepResultImpl
 * nests that flat map under STEP_RESULT_KEY, next to its factor, optional detail, failed flag and
 * optional device usage. mapify chooses the shape by runtime type, and demapify chooses it by the
 * CLASS_KEY string. Tags and general values go to the injected mapifiers, which are fetched from
 * their providers each time a result is converted. Factors and details are stored as identifier
 * strings and matched against the Known enums when read.
 */
package com.taldezo.iam.login.infrastructure.session;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.impl.domain.model.step.AuthenticationStepResultImpl;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authentication.factor.SimpleAuthenticationFactorDetail;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.SimpleStepAction;
import com.taldezo.iam.flow.api.domain.model.step.SimpleStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.impl.domain.model.step.StepResultImpl;
import com.taldezo.iam.flow.shared.domain.model.mapification.AuthenticationDeviceUsageMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.StepResultMapifier;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Map;

/**
 * Stores step results in one of two shapes. CLASS_KEY holds the fully qualified class name and
 * selects the shape when reading back.
 */
public final class StepResultMapifierImpl implements StepResultMapifier {

	/**
	 * Only the providers are kept here. Their get() is first called during a conversion, so
	 * building this object needs no instance of either mapifier.
	 */
	@Inject
	public StepResultMapifierImpl(final Provider<TagMapifier> tagMapifier,
			final Provider<Mapifier> mapifier) {
		this.tagMapifier = tagMapifier;
		this.mapifier = mapifier;
	}

	private static final String CLASS_KEY = "class";
	private static final String TYPE_KEY = "type";
	private static final String STEP_RESULT_KEY = "stepResult";
	private static final String NEXT_ACTION_KEY = "nextAction";
	private static final String ERROR_KEY = "error";
	private static final String OBTAINED_TAGS_KEY = "obtainedTags";
	private static final String RESULT_DATA_KEY = "resultData";
	private static final String INTERNAL_RESULT_DATA_KEY = "internalResultData";
	private static final String METADATA_KEY = "metaData";
	private static final String ADDITIONAL_ATTRIBUTES_KEY = "additionalAttributes";
	/**
	 * This key is used both in the authentication result map and inside the nested detail map, and
	 * getAuthFactor reads either one.
	 */
	private static final String AUTH_FACTOR_KEY = "authFactor";
	private static final String AUTH_FACTOR_DETAIL_KEY = "details";
	private static final String AUTH_FACTOR_DETAIL_ID_KEY = "detailsId";
	private static final String IS_FAILED_FACTOR_KEY = "failedFactor";
	private static final String AUTH_DEVICE_USAGE_KEY = "authDeviceUsage";

	private final Provider<TagMapifier> tagMapifier;
	private final Provider<Mapifier> mapifier;

	@Override
	public MapifiedValues mapify(final StepResult stepResult) {
		// These are instanceof checks, but the class name written is the fixed literal. A subclass
		// of either class is therefore stored under its parent's name and reads back as the parent
		// type.
		if (stepResult instanceof AuthenticationStepResultImpl) {
			return mapifyAuthStepResult((AuthenticationStepResultImpl) stepResult);
		} else if (stepResult instanceof StepResultImpl) {
			return mapifyStepResultImpl((StepResultImpl) stepResult);
		} else {
			// A null stepResult fails both checks and then throws NullPointerException at
			// getClass() before this message is built.
			throw new RuntimeException(
					"Unknown " + LogUtil.quote(StepResult.class.getName()) + " class: "
							+
							LogUtil.quote(stepResult.getClass().getName())
			);
		}
	}

	@Override
	public StepResult demapify(final MapifiedValues mapifiedValues) {
		// The stored class name is compared with the current class names. Values written under any
		// other name are rejected.
		final String stepResultClass = mapifiedValues.get(CLASS_KEY);
		// equals is called on the constant, so a missing CLASS_KEY entry (null) fails both tests
		// and reaches the exception instead of throwing NullPointerException here.
		if (serializeClass(AuthenticationStepResultImpl.class).equals(stepResultClass)) {
			return demapifyAuthStepResult(mapifiedValues);
		} else if(serializeClass(StepResultImpl.class).equals(stepResultClass)){
			return demapifyStepResultImpl(mapifiedValues);
		} else {
			throw new RuntimeException(
					"Unknown " + LogUtil.quote(StepResult.class.getName()) + " class: "
							+
							LogUtil.quote(stepResultClass)
			);
		}
	}

	/**
	 * Empty optional parts and empty tag sets are left out; demapifyStepResultImpl reads these
	 * keys as optional. Metadata and additional attributes are always written because they are
	 * read with simpleValue.
	 */
	private MapifiedValues mapifyStepResultImpl(final StepResultImpl stepResult) {
		// Example: a result with no next action, no error, no tags and no result data is written
		// with just four keys: class, type, metaData and additionalAttributes.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(CLASS_KEY, serializeClass(StepResultImpl.class))
				.put(TYPE_KEY, stepResult.type().name())
				.putIfPresent(NEXT_ACTION_KEY, stepResult.nextAction().map(StepAction::name))
				.putIfPresent(ERROR_KEY, stepResult.error().map(StepError::name))
				.putIfNotEmpty(
						OBTAINED_TAGS_KEY,
						MapificationUtils.mapifyCollection(stepResult.obtainedTags(),
								tagMapifier.get()::mapifyTag
						)
				)
				.putIfPresent(RESULT_DATA_KEY, stepResult.resultData().map(mapifier.get()::mapify))
				.putIfPresent(INTERNAL_RESULT_DATA_KEY,
						stepResult.internalResultData().map(mapifier.get()::mapify))
				.put(METADATA_KEY,
						MapificationUtils.mapifyMap(stepResult.metadata(), mapifier.get()::mapify)
				)
				.put(ADDITIONAL_ATTRIBUTES_KEY,
						MapificationUtils.mapifyMap(stepResult.additionalAttributes().asMap(),
								mapifier.get()::mapify
						)
				)
				.build();
	}

	/**
	 * The arguments must follow the order of the StepResultImpl constructor.
	 */
	private StepResultImpl demapifyStepResultImpl(final MapifiedValues mapifiedValues) {
		// valueOf reverses the name() written by mapifyStepResultImpl. A type name that is not a
		// constant of StepResultType throws IllegalArgumentException.
		return new StepResultImpl(
				mapifiedValues.simpleValue(TYPE_KEY,
						type -> StepResult.StepResultType.valueOf((String) type)
				),
				mapifiedValues.<String>getOptional(NEXT_ACTION_KEY).map(SimpleStepAction::new),
				mapifiedValues.<String>getOptional(ERROR_KEY).map(SimpleStepError::new),
				mapifiedValues.demapifySet(OBTAINED_TAGS_KEY,
						tagMapifier.get()::demapifyTag
				),
				mapifiedValues.demapifyOptional(RESULT_DATA_KEY,
						mapifier.get()::demapify
				),
				mapifiedValues.demapifyOptional(INTERNAL_RESULT_DATA_KEY,
						mapifier.get()::demapify
				),
				mapifiedValues.simpleValue(METADATA_KEY,
						d -> MapificationUtils.demapifyMap(d, mapifier.get()::demapify)
				),
				mapifiedValues.simpleValue(ADDITIONAL_ATTRIBUTES_KEY, this::demapifyAdditionalAttributes
				)
		);
	}

	/**
	 * The inner result must be a StepResultImpl, and any other StepResult implementation fails the
	 * cast. The nested map keeps its own class entry, but the read side ignores it because it
	 * calls demapifyStepResultImpl directly.
	 */
	private MapifiedValues mapifyAuthStepResult(final AuthenticationStepResultImpl stepResult) {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(CLASS_KEY, serializeClass(AuthenticationStepResultImpl.class))
				.put(STEP_RESULT_KEY, mapifyStepResultImpl((StepResultImpl) stepResult.getStepResult()))
				.put(AUTH_FACTOR_KEY, stepResult.getAuthenticationFactor().getIdentifier())
				.putIfPresent(AUTH_FACTOR_DETAIL_KEY,
						stepResult.getAuthenticationFactorDetail().map(StepResultMapifierImpl::mapifyAuthFactorDetail)
				)
				.put(IS_FAILED_FACTOR_KEY, stepResult.isFailedFactor())
				.putIfPresent(AUTH_DEVICE_USAGE_KEY,
						stepResult.getDeviceUsageData().map(AuthenticationDeviceUsageMapifier::mapifyAuthDeviceUsage)
				)
				.build();
	}

	/**
	 * The nested value comes back as a raw map and is wrapped again so that the same
	 * StepResultImpl reader can be used. The unchecked cast assumes it was written by
	 * mapifyStepResultImpl.
	 */
	private AuthenticationStepResult demapifyAuthStepResult(final MapifiedValues mapifiedValues) {
		return new AuthenticationStepResultImpl(
				mapifiedValues.simpleValue(STEP_RESULT_KEY,
						map -> demapifyStepResultImpl(new MapifiedValues((Map<String, Object>) map))
				),
				getAuthFactor(mapifiedValues),
				mapifiedValues.demapifyOptional(AUTH_FACTOR_DETAIL_KEY, StepResultMapifierImpl::demapifyAuthFactorDetail),
				mapifiedValues.get(IS_FAILED_FACTOR_KEY),
				mapifiedValues.demapifyOptional(AUTH_DEVICE_USAGE_KEY, AuthenticationDeviceUsageMapifier::demapifyAuthDeviceUsage)
		);

	}

	/**
	 * Undoes the mapifyMap call that mapifyStepResultImpl applies to
	 * additionalAttributes().asMap(), converting each value back through the general mapifier.
	 */
	private AdditionalAttributes demapifyAdditionalAttributes(final Object additionalAttributes) {
		return new AdditionalAttributes(
				MapificationUtils.demapifyMap(additionalAttributes,
						mapifier.get()::demapify
				)
		);
	}

	/**
	 * Known identifiers resolve to their KnownAuthenticationFactor constant. An unknown identifier
	 * becomes a lambda returning the stored string, so it survives the round trip.
	 */
	private static AuthenticationFactor demapifyAuthFactor(final String authFactorId) {
		// Linear scan over the enum constants, and the first equal identifier wins. Example: a
		// stored "abc" with no matching constant returns a lambda whose single method yields
		// "abc", so writing it again stores "abc" unchanged.
		return
				Arrays.stream(KnownAuthenticationFactor.values())
						.filter(v -> v.getIdentifier().equals(authFactorId))
						.findFirst()
						.map(AuthenticationFactor.class::cast)
						.orElse(() -> authFactorId);
	}

	/**
	 * The factor is stored next to the detail id so that unknown details can be rebuilt with their
	 * factor.
	 */
	private static MapifiedValues mapifyAuthFactorDetail(final AuthenticationFactorDetail detail) {
		// Example: a detail with id d1 whose factor has id f1 is stored as {detailsId: d1,
		// authFactor: f1}.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(AUTH_FACTOR_DETAIL_ID_KEY, detail.getIdentifier())
				.put(AUTH_FACTOR_KEY, detail.getFactor().getIdentifier())
				.build();
	}

	/**
	 * Known details are matched by id alone. The stored factor is used only to build a
	 * SimpleAuthenticationFactorDetail for an unknown id.
	 */
	private static AuthenticationFactorDetail demapifyAuthFactorDetail(final MapifiedValues mapifiedValues) {
		// The factor is resolved before the lookup, so the AUTH_FACTOR_KEY entry is read even when
		// the detail id is a known one.
		final String detailId = mapifiedValues.get(AUTH_FACTOR_DETAIL_ID_KEY);
		final AuthenticationFactor factor = getAuthFactor(mapifiedValues);
		// orElse takes an already built value, so the SimpleAuthenticationFactorDetail is created
		// on every call and thrown away when a known detail matches.
		return
				Arrays.stream(KnownAuthenticationFactorDetail.values())
						.filter(v -> v.getIdentifier().equals(detailId))
						.findFirst()
						.map(AuthenticationFactorDetail.class::cast)
						.orElse(new SimpleAuthenticationFactorDetail(
								detailId,
								factor
						));
	}

	/**
	 * Used for both the top-level authentication map and the nested detail map, since both store
	 * the factor identifier under AUTH_FACTOR_KEY.
	 */
	private static AuthenticationFactor getAuthFactor(final MapifiedValues mapifiedValues) {
		return mapifiedValues.simpleValue(
				AUTH_FACTOR_KEY, StepResultMapifierImpl::demapifyAuthFactor
		);
	}

	/**
	 * Fully qualified name, so moving or renaming either class makes results that are already
	 * stored unreadable.
	 */
	private static String serializeClass(final Class<?> clazz) {
		// getName returns the binary name, so a nested class would appear with a '$' separator,
		// and that exact string must match in demapify.
		return clazz.getName();
	}
}
