/*
 * Yields the session id for the current HTTP request. It reuses the id of an existing IAM session,
 * or else asks the correlation id service for a new one.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class SessionIdModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SessionId provideSessionId(Optional<ReadOnlyIamSessionData> iamSession, CorrelationIdService correlationIdService) {
        // A request with an IAM session keeps that session's id. Otherwise determineNewSessionId
        // is called, and request scope limits that to one call per request.
        return iamSession.map(s -> s.sessionId().get()).orElseGet(correlationIdService::determineNewSessionId);
    }

    @Override
    protected void configure() {
        // Not exposed, so only this module's provider can inject the caching implementation.
        bind(CorrelationIdService.class).to(CachingCorrelationIdService.class);
    }

}
