/*
 * Rebuilds the IAM session from the IAM_FLOW_SESSION_TICKET cookie, but only when the settings
 * report a gateway; without one both public methods return empty. restoreSessionFromTicket
 * decrypts and deserializes the current format, falls back to two legacy formats, and then tries
 * to take the per-user exclusive lock. extractReadOnlyDataFromSessionTicket reads the current
 * format only and takes no lock. Legacy type 1 is a decrypted JSON map holding a "userId" key,
 * whose user session is demapified lazily; type 2 goes through the legacy decoder, and if that
 * also fails a fresh session is created.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.recovery;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.SingleRequestPerUserService;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.SessionTicketRestore;
import com.taldezo.iam.common.domain.service.session.SessionTicketSettings;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.shared.application.service.recovery.UserSessionFromTicket;
import com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.LazyUserSession;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.flow.shared.infrastructure.service.UserSessionMapifier;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializer;
import com.taldezo.iam.flow.shared.infrastructure.session.UserSessionMapifierImpl;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Implementation of the {@link SessionTicketRestore}.
 */
public final class SessionTicketRestoreImpl implements SessionTicketRestore<FlowBasedIamSession> {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionTicketRestoreImpl.class);

    /**
     * The old 'userId' key from the old mapified ticket. See {@link UserSessionMapifierImpl} for reference.
     */
    private static final String USER_ID_KEY = "userId";

    /**
     * Each dependency is a provider and is resolved at the moment it is used.
     */
    private final Provider<HttpServletRequest> request;
    private final Provider<SessionTicketSettings> settings;
    private final Provider<FlowBasedIamSessionSerializer> serializer;
    private final Provider<CorrelationIdService> correlationIdService;
    private final Provider<UserSessionMapifier> userSessionMapifier;
    private final Provider<SingleRequestPerUserService> singleRequestPerUser;
    private final Provider<UserSessionFromTicket> userSessionFromTicket;
    private final Provider<ReadOnlyIamSessionDataFactory> readOnlyIamSessionDataFactory;


    /**
     * Constructor used by DI.
     *
     * @param request                   {@link #request}
     * @param settings                  {@link #settings}
     * @param serializer                {@link #serializer}
     * @param correlationIdService      {@link #correlationIdService}
     * @param userSessionMapifier       {@link #userSessionMapifier}
     * @param singleRequestPerUser      {@link #singleRequestPerUser}
     * @param userSessionFromTicket     {@link #userSessionFromTicket}
     * @param readOnlyIamSessionDataFactory {@link #readOnlyIamSessionDataFactory}
     */
    @Inject
    public SessionTicketRestoreImpl(final Provider<HttpServletRequest> request,
                                    final Provider<SessionTicketSettings> settings,
                                    final Provider<FlowBasedIamSessionSerializer> serializer,
                                    final Provider<CorrelationIdService> correlationIdService,
                                    final Provider<UserSessionMapifier> userSessionMapifier,
                                    final Provider<SingleRequestPerUserService> singleRequestPerUser,
                                    final Provider<UserSessionFromTicket> userSessionFromTicket,
                                    final Provider<ReadOnlyIamSessionDataFactory> readOnlyIamSessionDataFactory) {
        this.request = request;
        this.settings = settings;
        this.serializer = serializer;
        this.correlationIdService = correlationIdService;
        this.userSessionMapifier = userSessionMapifier;
        this.singleRequestPerUser = singleRequestPerUser;
        this.userSessionFromTicket = userSessionFromTicket;
        this.readOnlyIamSessionDataFactory = readOnlyIamSessionDataFactory;
    }


    /**
     * With a gateway, a missing cookie yields empty, but any present cookie yields a session,
     * since the legacy fallback ends in a fresh session when nothing decodes. The lock is taken
     * only after the session is fully restored.
     */
    public Optional<FlowBasedIamSession> restoreSessionFromTicket() {
        if (!settings.get().gatewayPresent()) {
            return Optional.empty();
        } else {
            return ServletUtils.tryGetCookie(request.get(), "IAM_FLOW_SESSION_TICKET")
                .map(Cookie::getValue)
                .flatMap(this::restoreSessionFromCookieValue)
                .map(this::startOperatingExclusively);
        }
    }


    /**
     * No legacy fallback and no lock here; a value that cannot be decrypted or deserialized in the
     * current format yields empty.
     */
    public Optional<ReadOnlyIamSessionData> extractReadOnlyDataFromSessionTicket() {
        if (!settings.get().gatewayPresent()) {
            return Optional.empty();
        } else {
            return ServletUtils.tryGetCookie(request.get(), "IAM_FLOW_SESSION_TICKET")
                .map(Cookie::getValue)
                .flatMap(this::restoreReadOnlyData);
        }
    }


    private Optional<ReadOnlyIamSessionData> restoreReadOnlyData(final String cookieValue) {
        // Decryption failure and a deserialization result that is not present both drop out as
        // empty before the read-only data is built.
        return settings.get().cipher().decrypt(cookieValue)
            .map(json -> serializer.get().deserializeSession(Optional.empty(), json))
            .filter(Result::isPresent)
            .map(Result::get)
            .map(readOnlyIamSessionDataFactory.get()::readOnlyIamSessionData)
            .map(SessionTicketRestoreImpl::log);
    }


    /**
     * Only sessions with a user ID take the lock; others are returned as they are. A denied lock
     * does not fail the request: the session is returned marked by withLockNotAcquired. The catch
     * is reachable only from inside the if, so userId is present there.
     */
    private FlowBasedIamSession startOperatingExclusively(final FlowBasedIamSession session) {
        try {
            if (session.userId().isPresent()) {
                singleRequestPerUser.get().startOperatingExclusively(session.userId().get());
            }
            return session;
        } catch (final ExclusiveOperationDeniedException e) {
            LOG.info("Lock for user " + LogUtil.quote(session.userId().get())
                + " from session ticket could not be acquired");
            return session.withLockNotAcquired();
        }
    }


    /**
     * The current format is tried first; or runs only when decryption fails or deserialization
     * gives nothing, and the legacy paths then decrypt the same raw value again.
     */
    private Optional<FlowBasedIamSession> restoreSessionFromCookieValue(final String cookieValue) {
        return settings.get().cipher().decrypt(cookieValue)
            .map(json -> serializer.get().deserializeSession(Optional.empty(), json))
            .filter(Result::isPresent)
            .map(Result::get)
            .map(SessionTicketRestoreImpl::log)
            .or(() -> Optional.of(newRestoredSessionFromlegacyFormat(cookieValue)));
    }

    private FlowBasedIamSession newRestoredSessionFromlegacyFormat(String cookieValue) {
        // A value that cannot be decrypted gives an empty map, which sends it to the type 2 path.
        final Map<String, Object> map = this.settings.get().cipher()
            .decrypt(cookieValue)
            .map(JsonCoding::fromJson)
            .orElse(Collections.emptyMap());

        // The presence of the "userId" key alone picks type 1; any other map, including the empty
        // one, passes the raw cookie value to type 2.
        return map.containsKey(USER_ID_KEY)
            ? this.restoreFromLegacy1Ticket(map)
            : this.restoreFromLegacy2Ticket(cookieValue);
    }

    /**
     * The new session ID is determined only when the session factory calls the supplier, and each
     * call determines a new one.
     */
    private Supplier<SessionId> sessionIdSupplier() {
        return () -> this.correlationIdService.get().determineNewSessionId();
    }

    /**
     * The user ID is extracted at once, while the rest of the user session is demapified only when
     * the LazySupplier is asked for it. The restored session uses the default configuration
     * context.
     */
    private FlowBasedIamSession restoreFromLegacy1Ticket(Map<String, Object> map) {
        final MapifiedValues mapified = new MapifiedValues(map);
        LOG.debug("Restoring IAM session from legacy session ticket (type 1).");
        return FlowBasedIamSession.createRestoredFromTicket(this.sessionIdSupplier(),
            ConfigurationContext.defaultContext(),
            LazyUserSession.createLazyUserSession(
                UserSessionMapifierImpl.extractUserId(mapified),
                new LazySupplier<>(mapified,
                    (v) -> this.userSessionMapifier.get().demapifyUserSession(v)
                )
            )
        );
    }

    /**
     * When decoding gives nothing, a fresh IAM session with a newly determined session ID is
     * returned instead of a restored one.
     */
    private FlowBasedIamSession restoreFromLegacy2Ticket(String cookieValue) {
        LOG.debug("Restoring IAM session from legacy session ticket (type 2).");
        return this.decodeLegacy2Ticket(cookieValue)
            .map((session) -> FlowBasedIamSession.createRestoredFromTicket(this.sessionIdSupplier(),
                ConfigurationContext.defaultContext(), LazyUserSession.alreadySupplied(session)))
            .orElseGet(() -> FlowBasedIamSession.createFreshIamSession(this.sessionIdSupplier()));
    }


    /**
     * The raw value is decoded with the fixed legacy encoding scheme and then mapped; the mapping
     * itself may give empty. A TicketEncodingException is logged as a warning and becomes empty,
     * and other exceptions propagate.
     */
    private Optional<UserSessionImpl> decodeLegacy2Ticket(final String cookieValue) {
        try {
            return Optional.of(
                settings.get().legacyDecoder().decode(cookieValue, UserSessionRecoveryConfig.ENCODING_SCHEME))
                .flatMap(userSessionFromTicket.get()::map);
        } catch (final TicketEncodingException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Could not decode serialized session: " + e.getMessage());
            return Optional.empty();
        }
    }


    /**
     * Returns its argument so it can sit inside an Optional chain; the message names the quoted
     * user ID or says "unidentified user".
     */
    static private FlowBasedIamSession log(final FlowBasedIamSession session) {
        LOG.debug("Restored IAM session from session ticket for "
            + session.userId().map((u) -> "user " + LogUtil.quote(u)).orElse("unidentified user")
            + ".");
        return session;
    }


    /**
     * Overload for read-only data, returning its argument for use in the read-only chain.
     */
    static private ReadOnlyIamSessionData log(final ReadOnlyIamSessionData session) {
        LOG.debug("Deserialized read-only IAM session data from ticket.");
        return session;
    }

}  // class SessionTicketRestoreImpl
