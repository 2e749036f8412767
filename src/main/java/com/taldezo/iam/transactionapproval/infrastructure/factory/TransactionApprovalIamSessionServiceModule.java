/*
 * Assembles the per-request IamSessionService for FlowBasedIamSession, backed by
 * FlowBasedIamSessionRepository, with a serializer and a family of mapifier bindings alongside it,
 * and session-ticket restore bound to NoSessionTicketRestore. The same implementation is published
 * under both the typed service key and the wildcard service key, and also wrapped in an Optional.
 * The read-only data factory and a strict SameSite policy are exposed as well, while the state
 * timeout stays internal.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.domain.service.session.NoSessionTicketRestore;
import com.taldezo.iam.common.domain.service.session.SessionTicketRestore;
import com.taldezo.iam.common.infrastructure.mapification.MapifierImpl;
import com.taldezo.iam.common.infrastructure.session.CorrelationIdServiceImpl;
import com.taldezo.iam.common.infrastructure.session.IamSessionServiceImpl;
import com.taldezo.iam.flow.shared.domain.model.session.FlowAttributeRepositoryMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionTagsMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.StepResultMapifier;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactoryImpl;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyUserSessionDataFactory;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;
import com.taldezo.iam.flow.shared.infrastructure.factory.tag.TagMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.service.UserSessionMapifier;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowAttributeRepositoryMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionRepository;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializer;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializerImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowSessionMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowSessionTagsMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.UserSessionMapifierImpl;
import com.taldezo.iam.login.infrastructure.session.MultiFlowSessionMapifierImpl;
import com.taldezo.iam.login.infrastructure.session.StepResultMapifierImpl;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.taldezo.iam.transactionapproval.domain.model.TransactionApprovalReadOnlyUserSessionDataFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class TransactionApprovalIamSessionServiceModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    Optional<IamSessionService<?>> provideOptionalIamSessionService(IamSessionService<FlowBasedIamSession> iamSessionService) {
        // Wraps the typed FlowBasedIamSession service, not the wildcard binding from configure, so
        // the Optional is never empty.
        return Optional.of(iamSessionService);
    }

    @Provides
    @RequestScoped
    StateTimeout provideDefaultStateTimeout(TransactionApprovalApp transactionApprovalApp) {
        // Combines the configured idle timeout with the session lifetime, which is always passed
        // as present. Because it is not exposed, it serves only bindings inside this module.
        return StateTimeout.timeout(
                transactionApprovalApp.getSessionIdleTimeout(),
                Optional.of(transactionApprovalApp.getSessionLifetime()));
    }

    @Override
    protected void configure() {
        // The tag, generic and step-result mapifiers and the read-only factory are exposed. The
        // remaining mapifiers, the serializer, the correlation id service, the ticket restore and
        // the session repository stay private to this module's own bindings.
        bind(TagMapifier.class).to(TagMapifierImpl.class).in(RequestScoped.class);
        expose(TagMapifier.class);
        bind(Mapifier.class).to(MapifierImpl.class).in(RequestScoped.class);
        expose(Mapifier.class);
        bind(FlowSessionTagsMapifier.class).to(FlowSessionTagsMapifierImpl.class);
        bind(FlowAttributeRepositoryMapifier.class).to(FlowAttributeRepositoryMapifierImpl.class);
        bind(StepResultMapifier.class).to(StepResultMapifierImpl.class);
        expose(StepResultMapifier.class);
        bind(UserSessionMapifier.class).to(UserSessionMapifierImpl.class);
        bind(FlowSessionMapifier.class).to(FlowSessionMapifierImpl.class);
        bind(MultiFlowSessionMapifier.class).to(MultiFlowSessionMapifierImpl.class);
        bind(FlowBasedIamSessionSerializer.class).to(FlowBasedIamSessionSerializerImpl.class);
        bind(CorrelationIdService.class).to(CorrelationIdServiceImpl.class).in(RequestScoped.class);

        // The TypeLiteral keeps the FlowBasedIamSession type argument, so the binding matches
        // injections of that exact generic type. One NoSessionTicketRestore instance serves every
        // injection.
        TypeLiteral<SessionTicketRestore<FlowBasedIamSession>> sessionTicketRestoreLiteral = new TypeLiteral<>() {
        };
        bind(sessionTicketRestoreLiteral).toInstance(new NoSessionTicketRestore());

        bind(ReadOnlyIamSessionDataFactory.class).to(ReadOnlyIamSessionDataFactoryImpl.class);
        // Kept private while ReadOnlyIamSessionDataFactory is exposed. It supplies the
        // transaction-approval user-session factory to bindings built here.
        bind(ReadOnlyUserSessionDataFactory.class).to(TransactionApprovalReadOnlyUserSessionDataFactory.class);
        expose(ReadOnlyIamSessionDataFactory.class);

        // Request-scoped and not exposed, so only bindings inside this module can inject the
        // repository.
        bind(new TypeLiteral<IamSessionRepository<FlowBasedIamSession>>() {
        }).to(FlowBasedIamSessionRepository.class).in(RequestScoped.class);

        // Both the typed key and the wildcard key link to
        // IamSessionServiceImpl<FlowBasedIamSession>, each scoped per request under its own key.
        // Consumers asking for either shape therefore get that implementation.
        bind(new TypeLiteral<IamSessionService<FlowBasedIamSession>>() {
        }).to(new TypeLiteral<IamSessionServiceImpl<FlowBasedIamSession>>() {
        }).in(RequestScoped.class);
        expose(new TypeLiteral<IamSessionService<FlowBasedIamSession>>() {
        });
        bind(new TypeLiteral<IamSessionService<?>>() {
        }).to(new TypeLiteral<IamSessionServiceImpl<FlowBasedIamSession>>() {
        }).in(RequestScoped.class);
        expose(new TypeLiteral<IamSessionService<?>>() {
        });
        // The same STRICT constant is handed to every injection in the parent injector.
        bind(IamSessionSameSitePolicy.class).toInstance(IamSessionSameSitePolicy.STRICT);
        expose(IamSessionSameSitePolicy.class);
    }
}
