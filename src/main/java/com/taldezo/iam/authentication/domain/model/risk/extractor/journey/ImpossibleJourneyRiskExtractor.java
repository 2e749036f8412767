/*
 * Detects an impossible journey by comparing the current login with the first entry of the login
 * history. It takes the coordinates of both logins' geolocations, computes the distance between
 * them and the time elapsed since the earlier login, and derives a speed. The login is tagged as
 * impossible only when that speed exceeds the configured maximum and the distance exceeds the
 * configured minimum; otherwise the plausible tags are returned. If the user is unknown or any
 * coordinate or timestamp is missing, it returns an empty tag set and logs why.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.journey;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.journey.ImpossibleJourneyRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.geolocation.Coordinates;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistory;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

@LogicForConfig(ImpossibleJourneyRiskExtractorConfig.class)
public final class ImpossibleJourneyRiskExtractor implements RiskExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(ImpossibleJourneyRiskExtractor.class);

    /**
     * Each provider's get() is called only when its value is needed, not at construction, so
     * thresholds and tags are fetched from the provider on every extraction.
     */
    private final Provider<Speed> maximumTravelSpeed;
    private final Provider<Distance> minimalTravelDistance;
    private final Provider<MatchingRiskTags> impossibleJourneyRiskTags;
    private final Provider<MismatchingRiskTags> plausibleJourneyRiskTags;
    private final TimeProvider timeProvider;
    private final RiskTagLogger logger;

    @Inject
    ImpossibleJourneyRiskExtractor(final Provider<Speed> maximumTravelSpeed,
            final Provider<Distance> minimalTravelDistance, final Provider<MatchingRiskTags> impossibleJourneyRiskTags,
            final Provider<MismatchingRiskTags> plausibleJourneyRiskTags, final TimeProvider timeProvider,
            final SigningLogger signingLogger) {
        this(maximumTravelSpeed, minimalTravelDistance, impossibleJourneyRiskTags, plausibleJourneyRiskTags,
                timeProvider, RiskTagLogger.of(LOG, signingLogger));
    }

    /**
     * Accepts a ready RiskTagLogger; the injected constructor delegates here after building one
     * from the class logger and signing logger.
     */
    @VisibleForTesting
    ImpossibleJourneyRiskExtractor(final Provider<Speed> maximumTravelSpeed,
            final Provider<Distance> minimalTravelDistance, final Provider<MatchingRiskTags> impossibleJourneyRiskTags,
            final Provider<MismatchingRiskTags> plausibleJourneyRiskTags, final TimeProvider timeProvider,
            final RiskTagLogger logger) {
        this.maximumTravelSpeed = maximumTravelSpeed;
        this.minimalTravelDistance = minimalTravelDistance;
        this.impossibleJourneyRiskTags = impossibleJourneyRiskTags;
        this.plausibleJourneyRiskTags = plausibleJourneyRiskTags;
        this.timeProvider = timeProvider;
        this.logger = logger;
    }

    @Override
    public Set<RiskTag> extractRiskTags(final RiskExtractorContext context) {
        // Each early exit returns an empty set, meaning neither impossible nor plausible tags,
        // rather than guessing an outcome.
        if (context.userId().isEmpty()) {
            logger.logRiskTags(Collections.emptySet(), "Cannot load login history for unknown user ID");
            return Collections.emptySet();
        }

        // The current time, not a timestamp carried by the request, is used as the moment of the
        // current login.
        final Instant currentLoginTimestamp = timeProvider.getCurrentInstant();

        final Optional<Coordinates> currentCoordinates = getCoordinates(context.requestAttributes());

        if (currentCoordinates.isEmpty()) {
            logger.logRiskTags(Collections.emptySet(), "Cannot determine coordinates for current login");
            return Collections.emptySet();
        }

        final Optional<Instant> previousLoginTimestamp = getPreviousLoginTimestamp(context.loginHistory());
        if (previousLoginTimestamp.isEmpty()) {
            logger.logRiskTags(Collections.emptySet(), "Cannot load login timestamp for previous login");
            return Collections.emptySet();
        }

        // A previous login that has a timestamp but no geolocation coordinates still ends the
        // check here with an empty set.
        final Optional<Coordinates> previousCoordinates = getPreviousCoordinates(context.loginHistory());
        if (previousCoordinates.isEmpty()) {
            logger.logRiskTags(Collections.emptySet(), "Cannot load coordinates for previous login");
            return Collections.emptySet();
        }

        final Distance travelDistance = Distance.between(previousCoordinates.get(), currentCoordinates.get());

        // When the previous timestamp is later than now the duration is negative, and so is the
        // speed for any positive distance, which then never exceeds the maximum.
        final Duration travelTime = Duration.between(previousLoginTimestamp.get(), currentLoginTimestamp);

        final Speed speed = Speed.from(travelDistance, travelTime);

        // Both thresholds are strict and must hold together: 500 km in 30 minutes is 1000 km/h,
        // impossible against a 900 km/h maximum and a 100 km minimum, while a 5 km hop in 10
        // seconds (1800 km/h) stays plausible because it is under the minimum distance.
        if (isImpossibleJourney(travelDistance, speed)) {
            logger.logRiskTags(impossibleJourneyRiskTags.get().values(),
                    "Impossible journey detected for travel speed %.1f km/h and travel distance %.1f km."
                            .formatted(speed.getKilometersPerHour(), travelDistance.getKilometers()));
            return impossibleJourneyRiskTags.get().values();
        }

        logger.logRiskTags(plausibleJourneyRiskTags.get().values(),
                "Plausible journey for travel speed %.1f km/h and travel distance %.1f km."
                        .formatted(speed.getKilometersPerHour(), travelDistance.getKilometers()));
        return plausibleJourneyRiskTags.get().values();
    }

    private static Optional<Coordinates> getCoordinates(final RequestAttributes attributes) {
        return attributes.getGeolocation().flatMap(Geolocation::getCoordinates);
    }

    private static Optional<Instant> getPreviousLoginTimestamp(final LoginHistory history) {
        // Only the first historical entry is read, consistent with getMaxLoginHistoryEntries
        // returning 1; an empty history gives empty.
        return history.getHistoricalLogins().stream().findFirst()
                .map(entry -> entry.getLoginTimestamp().toInstant());
    }

    private static Optional<Coordinates> getPreviousCoordinates(final LoginHistory history) {
        return history.getHistoricalLogins().stream().findFirst()
                .flatMap(entry -> getCoordinates(entry.getRequestAttributes()));
    }

    private boolean isImpossibleJourney(Distance travelDistance, Speed speed) {
        return speed.isGreaterThan(maximumTravelSpeed.get())
                && travelDistance.isGreaterThan(minimalTravelDistance.get());
    }

    @Override
    public int getMaxLoginHistoryEntries() {
        // One entry, since only the first historical login is compared.
        return 1;
    }
}
