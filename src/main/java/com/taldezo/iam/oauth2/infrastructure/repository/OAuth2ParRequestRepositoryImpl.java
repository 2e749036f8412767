/*
 * Stores Pushed Authorization Requests as rows keyed by a random reference and hands clients a
 * request URI made of a fixed URN prefix plus that reference. A lookup first checks the URI
 * prefix, then, in one transaction, selects the row by reference, tenant, authorization server and
 * client. It then deletes the row by reference and returns the query only if exactly one row was
 * deleted and the entry has not expired. An expired or mismatched-count entry yields empty, and
 * database failures become FailureException.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.Tables;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParRequestRepositoryConfig;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2AuthorizationRequestQuery;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestRepository;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestUri;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Optional;

import org.apache.commons.lang3.Strings;
import org.jooq.DSLContext;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;

/**
 * Database backed implementation of {@link OAuth2ParRequestRepository}.
 * <p>
 * A stored Pushed Authorization Request can be retrieved only once: it is deleted when it is read.
 */
@LogicForConfig(OAuth2ParRequestRepositoryConfig.class)
public final class OAuth2ParRequestRepositoryImpl implements OAuth2ParRequestRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ParRequestRepositoryImpl.class);
    /**
     * Prepended to the stored reference when returning a URI and stripped off again on lookup;
     * URIs without it are rejected.
     */
    private static final String REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
    /**
     * Length of the random alphanumeric reference; only the reference is stored, not the prefixed
     * URI.
     */
    private static final int REQUEST_URI_REFERENCE_LENGTH = 30;

    private final Provider<JooqConfig> jooqConfig;
    private final Provider<TenantId> tenantId;
    /**
     * The clock is resolved at lookup time and used only to compare against validUntil.
     */
    private final Provider<TimeProvider> timeProvider;

    @Inject
    public OAuth2ParRequestRepositoryImpl(Provider<JooqConfig> jooqConfig, Provider<TenantId> tenantId, Provider<TimeProvider> timeProvider) {
        this.jooqConfig = jooqConfig;
        this.tenantId = tenantId;
        this.timeProvider = timeProvider;
    }

    private DSLContext db() {
        return jooqProvider(jooqConfig.get()).db();
    }

    @Override
    public OAuth2ParRequestUri insert(OAuth2ClientId clientId,
                                      AuthorizationServerId authorizationServerId,
                                      OAuth2AuthorizationRequestQuery query,
                                      Instant validUntil) {
        // Generated before the transaction, so the same reference is both written to the row and
        // used to build the returned URI.
        String requestUriReference = AlphanumericRandomStringGenerator.generateAlphanumericRandomString(REQUEST_URI_REFERENCE_LENGTH);

        // The row is tied to the tenant as well as the client and server; validUntil is stored as
        // nanoseconds since the epoch and read back with DbInstantConverter.
        wrapException(() -> jooqTransaction(db()).execute(db -> db.insertInto(Tables.OAUTH2_PAR_REQUEST)
                        .set(Tables.OAUTH2_PAR_REQUEST.REQUEST_URI_REFERENCE, requestUriReference)
                        .set(Tables.OAUTH2_PAR_REQUEST.CLIENT_ID, clientId.id())
                        .set(Tables.OAUTH2_PAR_REQUEST.AUTHORIZATION_SERVER_ID, authorizationServerId.id())
                        .set(Tables.OAUTH2_PAR_REQUEST.QUERY_STRING, query.queryString())
                        .set(Tables.OAUTH2_PAR_REQUEST.VALID_UNTIL, DbInstantConverter.toNanoSecondsSinceEpoch(validUntil))
                        .set(Tables.OAUTH2_PAR_REQUEST.TENANT_ID, tenantId.get().tenantId())
                        .execute()
                    ),
                      e -> new FailureException("Error inserting OAuth 2.0 Pushed Authorization Request.", e));

        // Built only after the insert succeeded; a failed insert throws FailureException and no
        // URI is returned.
        var requestUri = new OAuth2ParRequestUri(REQUEST_URI_PREFIX + requestUriReference);
        LOG.debug("Stored OAuth 2.0 Pushed Authorization Request for client " + LogUtil.quote(clientId.id()) +
                              " and authorization server " + LogUtil.quote(authorizationServerId.id()) +
                              " with request URI: " + LogUtil.logSafeQuote(requestUri.requestUri()));
        return requestUri;
    }

    @Override
    public Optional<OAuth2AuthorizationRequestQuery> getAndDelete(OAuth2ClientId clientId, AuthorizationServerId authorizationServerId, OAuth2ParRequestUri requestUri) {
        // Runs outside the transaction and the wrapper, so a wrong prefix reaches the caller as
        // ViolationException without a database call.
        if (!validateRequestUri(requestUri)) {
            throw new ViolationException(
                    String.format("Pushed Authorization Request URI does not start with %s: %s",
                                  LogUtil.quote(REQUEST_URI_PREFIX),
                                  LogUtil.logSafeQuote(requestUri.requestUri())));
        }

        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> {

                                         // All four conditions must match, so a request URI
                                         // presented by another client, server or tenant finds
                                         // nothing and the row is left in place.
                                         Optional<OAuth2ParRequest> matchingRequest = db.select(Tables.OAUTH2_PAR_REQUEST.QUERY_STRING, Tables.OAUTH2_PAR_REQUEST.VALID_UNTIL)
                                                 .from(Tables.OAUTH2_PAR_REQUEST)

                                                 .where(Tables.OAUTH2_PAR_REQUEST.REQUEST_URI_REFERENCE.eq(extractRequestUriReference(requestUri)))
                                                 .and(Tables.OAUTH2_PAR_REQUEST.TENANT_ID.eq(tenantId.get().tenantId()))
                                                 .and(Tables.OAUTH2_PAR_REQUEST.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
                                                 .and(Tables.OAUTH2_PAR_REQUEST.CLIENT_ID.eq(clientId.id()))
                                                 .fetch(OAuth2ParRequestRepositoryImpl::mapParRequest)
                                                 .stream().findFirst();
                                         // No matching row means nothing is deleted and empty is
                                         // returned.
                                         if (matchingRequest.isEmpty()) {
                                             return Optional.empty();
                                         }

                                         // The delete is keyed by reference only; a count other
                                         // than one means a concurrent lookup removed the row
                                         // between the select and this delete.
                                         int numDeletedEntries = db.deleteFrom(Tables.OAUTH2_PAR_REQUEST)
                                                 .where(Tables.OAUTH2_PAR_REQUEST.REQUEST_URI_REFERENCE.eq(extractRequestUriReference(requestUri)))
                                                 .execute();

                                         // another request consumed the entry in the meantime
                                         if (numDeletedEntries != 1) {
                                             LOG.debug(String.format("Error while getting OAuth 2.0 PAR request for request URI %s: matching request was already removed, not returning any result.",
                                                                     LogUtil.logSafeQuote(requestUri.requestUri())));
                                             return Optional.empty();
                                         }

                                         // Expiry is checked only after the delete, so an expired
                                         // entry is still removed; validUntil equal to the current
                                         // instant fails isAfter and yields empty.
                                         return matchingRequest.filter(request -> matchingRequest.get().validUntil().isAfter(timeProvider.get().getCurrentInstant()))
                                                 .map(OAuth2ParRequest::requestQuery);
                                     }
                                     ),
                      e -> new FailureException(String.format("Error finding OAuth 2.0 PAR request for request URI %s", LogUtil.logSafeQuote(requestUri.requestUri())), e));
    }

    private boolean validateRequestUri(OAuth2ParRequestUri requestUri) {
        // Case-sensitive prefix test; an empty reference after the prefix still passes.
        return requestUri.requestUri().startsWith(REQUEST_URI_PREFIX);
    }

    private String extractRequestUriReference(OAuth2ParRequestUri requestUri) {
        // Case-sensitive strip, e.g. "urn:ietf:params:oauth:request_uri:abc" gives "abc"; called
        // after the prefix check, so the prefix is always present.
        return Strings.CS.removeStart(requestUri.requestUri(), REQUEST_URI_PREFIX);
    }

    /**
     * Turns the selected query string and nanosecond timestamp back into the domain query and an
     * Instant.
     */
    private static OAuth2ParRequest mapParRequest(org.jooq.Record record) {
        return new OAuth2ParRequest(
                new OAuth2AuthorizationRequestQuery(record.get(Tables.OAUTH2_PAR_REQUEST.QUERY_STRING)),
                DbInstantConverter.toInstant(record.get(Tables.OAUTH2_PAR_REQUEST.VALID_UNTIL))
        );
    }

    /**
     * Holds the selected query together with its expiry so the expiry check can run after the
     * delete.
     */
    private record OAuth2ParRequest(OAuth2AuthorizationRequestQuery requestQuery, Instant validUntil) {
    }
}
