/*
 * Holds per-user SAML federation session state for the flow: a multi-valued string store, the
 * current single logout phase, propagation attributes, the authenticated user id and a session id.
 * getValues answers a few keys itself (a forced session upgrade, a single root organization, and
 * an authentication instant taken from the propagation attributes) and reads the store for the
 * rest. A session is valid while a user is set or a logout is under way, and invalidate resets
 * both. State is persisted with mapify and rebuilt with demapify, which copyAttribute chains to
 * produce an independent instance.
 */
package com.taldezo.iam.saml2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.saml2.domain.model.idp.Saml2FederationSessionIndex;
import com.google.common.collect.MoreCollectors;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@EqualsAndHashCode
public final class FlowFederationSession implements UserSessionScopedFlowAttribute<FlowFederationSession> {

    /**
     * Package-visible key that getValues intercepts, so a value stored under this name in the
     * container is never returned by getValues.
     */
    @SuppressWarnings("java:S115")
    static final String AUTHENTICATION_INSTANT_KEY = "authInstant";

    private static final String VALUE_CONTAINER_KEY = "values";
    private static final String SINGLE_LOGOUT_IN_PROGRESS_KEY = "singleLogoutInProgress";
    private static final String BLOCK_REST_REQUESTS_KEY = "blockRestRequests";
    private static final String PROPAGATION_ATTRIBUTES_KEY = "propagationAttributes";
    private static final String AUTHENTICATED_USER_ID_KEY = "userId";
    private static final String SESSION_ID_KEY = "sessionId";

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowFederationSession.class);


    /**
     * Mutable store: setValues puts immutable list copies, invalidate clears it and
     * clearSessionIndex removes a key, so the map given to the constructor must allow changes.
     */
    private final Map<String, List<String>> valueContainer;
    /**
     * NO_SLO_IN_PROGRESS means no logout; any other value makes isSingleLogoutInProgress true and
     * therefore also isValid.
     */
    private SingleLogoutInProgress singleLogoutInProgress;
    /**
     * Whether the gateway session is cleared on successful single logout.
     */
    @Getter
    private boolean clearGatewaySessionOnSlo;
    @Getter
    @Setter
    private boolean blockRestRequests;
    @Getter
    private Optional<Saml2PropagationAttributes> propagationAttributes;
    @Getter
    private Optional<UserId> authenticatedUserId;
    /**
     * Final, so invalidate keeps it, and copyAttribute carries it through mapify and demapify
     * unchanged.
     */
    @Getter
    private final FlowFederationSessionId sessionId;

    /**
     * The caller's map is kept by reference, so later setValues or invalidate calls also change
     * that map.
     */
    public FlowFederationSession(
            Map<String, List<String>> valueContainer,
            SingleLogoutInProgress singleLogoutInProgress,
            boolean blockRestRequests,
            Optional<Saml2PropagationAttributes> propagationAttributes,
            Optional<UserId> authenticatedUserId,
            FlowFederationSessionId sessionId) {
        this.singleLogoutInProgress = singleLogoutInProgress;
        this.valueContainer = valueContainer;
        this.blockRestRequests = blockRestRequests;
        this.propagationAttributes = propagationAttributes;
        this.authenticatedUserId = authenticatedUserId;
        this.sessionId = sessionId;
        // cleared by default unless explicitly disabled
        this.clearGatewaySessionOnSlo = true;
    }

    /**
     * Returns the argument itself, so after a merge the stored session is the caller's object and
     * keeps none of this instance's state.
     */
    @Override
    public FlowFederationSession mergeWith(FlowFederationSession newAttribute) {
        // overwrite the whole session, no merge needed
        return newAttribute;
    }

    /**
     * Deep copy through a mapify and demapify round trip; because clearGatewaySessionOnSlo is not
     * mapified, the copy always has it true even if this instance disabled it.
     */
    @Override
    public FlowFederationSession copyAttribute() {
        return demapify(mapify());
    }

    private FlowFederationSession() {
        this(new HashMap<>(), SingleLogoutInProgress.NO_SLO_IN_PROGRESS, false, Optional.empty(), Optional.empty(), FlowFederationSessionId.randomFederationSessionId());
    }

    public static FlowFederationSession emptySession() {
        return new FlowFederationSession();
    }

    public Optional<List<String>> getValues(String key) {
        // Validate.notBlank throws NullPointerException for a null key and
        // IllegalArgumentException for an empty or whitespace key.
        Validate.notBlank(key);

        if ("FORCE_SESSION_UPGRADE".equals(key)) {
            return Optional.of(List.of("true")); // simply always force a session upgrade
        }

        // The library checks that the session belongs to the entity's realm; there is one realm.
        if ("Organization".equals(key)) {
            return Optional.of(List.of("/"));
        }

        // the authentication instant is derived from the propagation attributes
        if (AUTHENTICATION_INSTANT_KEY.equals(key)) {
            // Empty when no propagation attributes are set; otherwise the instant is cut to whole
            // seconds and formatted as ISO-8601 UTC, so a fraction such as .123 is dropped and the
            // text ends in Z.
            return this.propagationAttributes
                    .map(Saml2PropagationAttributes::getAuthenticationInstant)
                    .map(instant -> instant.truncatedTo(ChronoUnit.SECONDS))
                    .map(DateTimeFormatter.ISO_INSTANT::format)
                    .map(List::of);
        }

        // An absent key gives an empty Optional, while a key stored with an empty list gives a
        // present empty list.
        return Optional.ofNullable(valueContainer.get(key));
    }

    /**
     * Gets the expected single value for the given key.
     * <ul>
     *   <li>If no value is associated with the key, an empty {@code Optional} is returned.</li>
     *   <li>If exactly one not-blank value is associated with the key, a value {@code Optional} with this value is returned.</li>
     *   <li>If no not-blank value is associated with the key, a {@code NoSuchElementException} is thrown.</li>
     *   <li>If more than one not-blank value is associated with the key, an {@code IllegalArgumentException} is thrown.</li>
     * </ul>
     *
     * @param key Key to get value for.
     * @return The expected single value to return.
     */
    public Optional<String> getOnlyValue(String key) {
        // Blanks are dropped before onlyElement, so one real value mixed with blank entries still
        // yields that value.
        return getValues(key).map(values -> values.stream()
                .filter(StringUtils::isNotBlank)
                .collect(MoreCollectors.onlyElement()));
    }

    public Optional<Saml2FederationSessionIndex> getSessionIndex() {
        // Blanks are not filtered here: an absent key or empty list gives empty, one entry is
        // wrapped as a session index, and two or more make toOptional throw
        // IllegalArgumentException.
        return getValues("SAML2IDPSessionIndex")
                .stream()
                .flatMap(Collection::stream)
                .collect(MoreCollectors.toOptional())
                .map(Saml2FederationSessionIndex::saml2FederationSessionIndex);
    }

    public FlowFederationSession setPropagationAttributes(Saml2PropagationAttributes attrs) {
        this.propagationAttributes = Optional.of(attrs);
        return this;
    }

    public void resetPropagationAttributes() {
        LOG.debug("Resetting SAML2 propagation attributes for " + this);
        this.propagationAttributes = Optional.empty();
    }

    public FlowFederationSession setValues(String key, List<String> values) {
        Validate.notBlank(key);
        Objects.requireNonNull(values);
        // Overwrites any earlier list for the key; List.copyOf stores an immutable snapshot and
        // throws NullPointerException if the list holds a null element.
        this.valueContainer.put(key, List.copyOf(values));
        return this;
    }

    public FlowFederationSession setValue(String key, String value) {
        // A null value is wrapped in a one-element list, which setValues then rejects with
        // NullPointerException.
        return setValues(key, Collections.singletonList(value));
    }


    public boolean isSingleLogoutInProgress() {
        return singleLogoutInProgress != SingleLogoutInProgress.NO_SLO_IN_PROGRESS;
    }

    public boolean isIdpInitiatedSingleLogoutInProgressOnIdp() {
        return singleLogoutInProgress == SingleLogoutInProgress.IDP_INITIATED_ON_IDP;
    }

    public boolean isSpInitiatedSingleLogoutInProgressOnIdp() {
        return singleLogoutInProgress == SingleLogoutInProgress.SP_INITIATED_ON_IDP;
    }

    public boolean isSingleLogoutInProgressOnIdp() {
        return isIdpInitiatedSingleLogoutInProgressOnIdp() || isSpInitiatedSingleLogoutInProgressOnIdp();
    }

    public boolean isIdpInitiatedSingleLogoutInProgressOnSp() {
        return singleLogoutInProgress == SingleLogoutInProgress.IDP_INITIATED_ON_SP;
    }

    public boolean isSpInitiatedSingleLogoutInProgressOnSp() {
        return singleLogoutInProgress == SingleLogoutInProgress.SP_INITIATED_ON_SP;
    }

    public boolean isSingleLogoutInProgressOnSp() {
        return isIdpInitiatedSingleLogoutInProgressOnSp() || isSpInitiatedSingleLogoutInProgressOnSp();
    }

    public SingleLogoutInProgress getSingleLogoutInProgress() {
        return this.singleLogoutInProgress;
    }

    /**
     * These setters overwrite the phase unconditionally, so moving from one in-progress phase to
     * another needs no reset first.
     */
    public FlowFederationSession setIdpInitiatedSingleLogoutInProgressOnIdp() {
        this.singleLogoutInProgress = SingleLogoutInProgress.IDP_INITIATED_ON_IDP;
        return this;
    }

    public FlowFederationSession setSpInitiatedSingleLogoutInProgressOnIdp() {
        this.singleLogoutInProgress = SingleLogoutInProgress.SP_INITIATED_ON_IDP;
        return this;
    }

    public FlowFederationSession setIdpInitiatedSingleLogoutInProgressOnSp() {
        this.singleLogoutInProgress = SingleLogoutInProgress.IDP_INITIATED_ON_SP;
        return this;
    }

    public FlowFederationSession setSpInitiatedSingleLogoutInProgressOnSp() {
        this.singleLogoutInProgress = SingleLogoutInProgress.SP_INITIATED_ON_SP;
        return this;
    }

    /**
     * The only method here that changes this flag, and invalidate leaves it as is, so it stays
     * false for this instance, though copies are reset to true.
     */
    public void doNotClearGatewaySessionOnSlo() {
        this.clearGatewaySessionOnSlo = false;
    }
    public FlowFederationSession setAuthenticatedUserId(UserId id) {
        this.authenticatedUserId = Optional.of(id);
        return this;
    }

    public boolean isValid() {
        // An empty session is invalid until a user id is set or a logout phase is entered.
        return this.authenticatedUserId.isPresent() || this.isSingleLogoutInProgress();
    }

    /**
     * Invalidates the session by setting all attributes to default.
     *
     */
    public FlowFederationSession invalidate() {
        // blockRestRequests, clearGatewaySessionOnSlo and the session id are left as they are, so
        // the object keeps its identity after invalidation.
        this.authenticatedUserId = Optional.empty();
        this.propagationAttributes = Optional.empty();
        this.singleLogoutInProgress = SingleLogoutInProgress.NO_SLO_IN_PROGRESS;
        this.valueContainer.clear();

        LOG.info(LogTypes.TRACE_MESSAGE, "Federation Session invalidated.");
        return this;
    }

    public boolean hasAuthenticatedUserId(UserId userId) {
        // False when no user is set, and also for a null argument, since equals is called on the
        // stored id.
        return this.authenticatedUserId.isPresent() && this.authenticatedUserId.get().equals(userId);
    }

    @Override
    public String toString() {
        // The user part maps to null when absent and the isNotBlank filter drops it, giving for
        // example Federation Session[singleLogoutInProgress=false].
        return Stream.of(
                authenticatedUserId.map(id -> "userId=" + LogUtil.logSafeQuote(id)).orElse(null),
                "singleLogoutInProgress=" + singleLogoutInProgressHint()
        )
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(", ", "Federation Session[", "]"));
    }

    private String singleLogoutInProgressHint() {
        // Reports only the initiator, so both IdP-initiated phases print the same text, as do both
        // SP-initiated ones.
        if (this.singleLogoutInProgress == SingleLogoutInProgress.IDP_INITIATED_ON_IDP
            || this.singleLogoutInProgress == SingleLogoutInProgress.IDP_INITIATED_ON_SP) {
            return "true (IdP-initiated)";
        } else if (this.singleLogoutInProgress == SingleLogoutInProgress.SP_INITIATED_ON_IDP
            || this.singleLogoutInProgress == SingleLogoutInProgress.SP_INITIATED_ON_SP) {
            return "true (SP-initiated)";
        } else {
            return "false";
        }
    }

    public static <X extends Throwable> FlowFederationSession toFlowFederationSessionOrThrow(Object o, Supplier<? extends X> exceptionSupplier) throws X {
        // Returns the object as a FlowFederationSession when the adapter can provide one;
        // otherwise it throws the exception the supplier builds.
        return Adapter.adapt(o)
                .ifPossibleTo(FlowFederationSession.class)
                .orElseThrow(exceptionSupplier);
    }

    public void clearSessionIndex() {
        this.valueContainer.remove("SAML2IDPSessionIndex");
    }

    public MapifiedValues mapify() {
        // The logout phase is stored by enum name and the user id by its value;
        // clearGatewaySessionOnSlo is not stored at all.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(VALUE_CONTAINER_KEY, this.valueContainer)
                .put(SINGLE_LOGOUT_IN_PROGRESS_KEY, singleLogoutInProgress.name())
                .put(BLOCK_REST_REQUESTS_KEY, this.blockRestRequests)
                .putIfPresent(PROPAGATION_ATTRIBUTES_KEY, this.propagationAttributes.map(Saml2PropagationAttributes::mapify))
                .putIfPresent(AUTHENTICATED_USER_ID_KEY, this.authenticatedUserId.map(UserId::getValue))
                .put(SESSION_ID_KEY, this.sessionId.value())
                .build();
    }

    @SuppressWarnings("unchecked")
    public static FlowFederationSession demapify(MapifiedValues values) {
        // The stored container is copied into a new HashMap so that setValues and invalidate can
        // change it; a missing blockRestRequests entry counts as false, and an unknown phase name
        // makes valueOf throw IllegalArgumentException.
        return new FlowFederationSession(
                new HashMap<>((Map<String, List<String>>) values.get(VALUE_CONTAINER_KEY)),
                values.<String, SingleLogoutInProgress>simpleValue(SINGLE_LOGOUT_IN_PROGRESS_KEY, SingleLogoutInProgress::valueOf),
                (Boolean) values.getOptional(BLOCK_REST_REQUESTS_KEY).orElse(false),
                values.demapifyOptional(PROPAGATION_ATTRIBUTES_KEY, Saml2PropagationAttributes::demapify),
                values.transformOptional(AUTHENTICATED_USER_ID_KEY, UserId::userId),
                values.simpleValue(SESSION_ID_KEY, FlowFederationSessionId::federationSessionId));
    }

    /**
     * Phase names are persisted by mapify and parsed back with valueOf, so renaming or removing a
     * constant breaks demapify of sessions stored under the old name.
     */
    public enum SingleLogoutInProgress {
        NO_SLO_IN_PROGRESS, //NOSONAR
        IDP_INITIATED_ON_IDP,
        SP_INITIATED_ON_IDP,
        IDP_INITIATED_ON_SP,
        SP_INITIATED_ON_SP
    }
}
