/*
 * Servlet filter that tries to log an administrator in from an SSO ticket in a query parameter,
 * then passes the request down the chain whether or not a login happened. When SSO ticket
 * authentication is configured, processSsoTicket builds a RequestAuthenticationService from that
 * configuration and feeds it the request. On a result it reports each factor use, authenticates
 * and saves the AdminappSession if an authentee came back, and reports the overall login outcome.
 * init must run before doFilter, because processing relies on the injector factory it creates from
 * the servlet context.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet.filter;

import static com.taldezo.iam.admin.app.infrastructure.reporting.RequestEnvironmentReportingDataProvider.requestEnvironmentReportingData;
import static com.taldezo.iam.base.infrastructure.event.factory.UnknownEventCreationDataFactory.unknownEventCreationDataFactory;
import static com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter.convertFactorUsage;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForAction;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForFactorUse;

import com.taldezo.iam.admin.app.infrastructure.session.AdminappServletInjectorFactory;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.configuration.credential.AdminSsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.domain.service.event.SilentEventPublisher;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRequestAuthentication;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationLockService;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationLockServiceImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationServiceImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationSettings;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketServiceImpl;
import com.taldezo.iam.common.domain.service.token.NopUserSessionTokenService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.domain.service.username.AcceptAllUsernameValidationService;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.taldezo.iam.common.infrastructure.credential.RequestAuthenticationUtil;
import com.taldezo.iam.common.infrastructure.event.UserEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.factory.AcceptedSsoTicketRepositoryFactory;
import com.taldezo.iam.common.infrastructure.factory.SsoTicketServiceFactory;
import com.taldezo.iam.common.infrastructure.filter.auth.HttpServletRequestToRequestAdapter;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.ReportingLogger;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Optional;

public final class SsoAuthenticationFilter implements Filter {

    /**
     * Set in init; supplies the session, session repository and request information service used
     * while processing.
     */
    private AdminappServletInjectorFactory injectorFactory;

    @Override
    public void init(FilterConfig filterConfig) {
        injectorFactory = new AdminappServletInjectorFactory(filterConfig.getServletContext());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
          throws IOException, ServletException {
        // Non-HTTP requests skip SSO processing but still continue down the chain.
        if (request instanceof HttpServletRequest servletRequest) {
            processSsoTicket(servletRequest);
        }
        // Called after processing, so a session authenticated here has already been passed to the
        // repository when later filters run.
        chain.doFilter(request, response);
    }

    private void processSsoTicket(HttpServletRequest request) {
        AdministratorsConfiguration adminsSettings = Adminapp.get().getAdministratorsConfiguration();
        // Without an SSO ticket configuration nothing is read from the request and nothing is
        // reported.
        if (adminsSettings.getSsoTicketAuthentication().isEmpty()) {
            return;
        }
        RequestAuthenticationService service = createRequestAuthenticationService(request, adminsSettings);
        // An empty Optional ends processing with no session lookup, logging or reporting.
        Optional<AuthenticationResult> authenticationResult = service.extractCredentialAndAuthenticate(adaptRequest(injectorFactory, request));
        if (authenticationResult.isEmpty()) {
            return;
        }
        IamSessionService<AdminappSession> repository = injectorFactory.getSessionRepository();
        AdminappSession session = injectorFactory.getAdminappSession();
        // Factor usages are reported before the authentee check, so usages from an attempt without
        // an authentee are reported too.
        reportFactorUsage(request, session, authenticationResult.get(), authenticationResult.get().userIdentity().providedUsername());
        // A present authentee is the success case: the log context is updated, the session is
        // authenticated and saved, and audit and user-trail entries are written.
        if (authenticationResult.get().authentee().isPresent()) {
            Authentee authentee = authenticationResult.get().authentee().get();
            RequestAuthenticationUtil.updateLogContext(authentee.userIdentity());
            session.authenticate(authentee);
            repository.updateSession(session);
            AuditLogger.log(getClass(), "Authenticated administrator \"" + authentee.userIdentity() + "\" by accepting SSO ticket.");
            // The user trail is keyed by the identity's id value, while the audit line embeds the
            // whole identity.
            UserTrailLogger.log(authentee.userIdentity().id().getValue(), "Authenticated by accepting SSO ticket.");
        }
        // The login action is SUCCESS exactly when an authentee was present; it is logged after
        // the session update, so the environment data can already use the session's admin
        // identity.
        ReportingLogger.log(authReportingData(authenticationResult.get().authentee().isPresent()),
              environmentReportingData(request, session, authenticationResult.get().userIdentity().providedUsername()));
    }

    /**
     * The logic and settings are built once per request. The lock service is built on each
     * supplier call and throws if no user store is configured.
     */
    private RequestAuthenticationService createRequestAuthenticationService(HttpServletRequest request, AdministratorsConfiguration adminsSettings) {
        // processSsoTicket calls this only after checking that the configuration is present.
        RequestAuthentication ra = createRequestAuthenticationLogic(request,
              adminsSettings.getSsoTicketAuthentication().orElseThrow());
        RequestAuthenticationSettings settings = createSettings(adminsSettings);
        // ra and settings are captured already built, so repeated supplier calls return the same
        // instances, unlike the constructor references passed alongside them.
        return new RequestAuthenticationServiceImpl(
              () -> ra,
              TentativePrincipalInfo::new,
              () -> settings,
              () -> createLockService(settings.userStore().orElseThrow()),
              RealTimeProvider::new,
              new IamSigningLogger());
    }

    /**
     * Assembles account locking: a user lock service over the given store, working on Lockable
     * views of persisted users, creating user events with unknown-origin event data published
     * through SilentEventPublisher, and using a no-op session token service.
     */
    private static RequestAuthenticationLockService createLockService(UserStore userStore) {
        PersistentUserAdapter<Lockable> adapter = PersistentUserAdapterImpl.create(LockableImpl.class);
        // One no-op token service instance is shared by every call of the supplier below.
        NopUserSessionTokenService nopService = new NopUserSessionTokenService();
        return new RequestAuthenticationLockServiceImpl(
              new UserLockServiceImpl(
                    userStore,
                    adapter,
                    new IamSigningLogger(),
                    new UserEventFactoryImpl(
                          unknownEventCreationDataFactory()::newEventCreationData,
                          SilentEventPublisher::get
                    ),
                    () -> nopService
              )
        );
    }

    private static RequestAuthenticationSettings createSettings(AdministratorsConfiguration adminsSettings) {
        // This repeats the orElseThrow from createRequestAuthenticationService and reads the same
        // config.
        AdminSsoTicketRequestAuthenticationConfig newConfig = adminsSettings.getSsoTicketAuthentication().orElseThrow();
        // Copies the user store, static roles, role block list and maximum failed attempts into
        // the settings that both the service and the lock supplier read.
        return new RequestAuthenticationSettings(newConfig.getUserStore(), newConfig.getStaticRoles(),
              newConfig.getRolesBlockList(), newConfig.getMaxFailedAttempts());
    }

    /**
     * Each collaborator is passed as a supplier, so extractor, transformer and ticket service are
     * created when the SSO logic asks for them, all bound to this request and configuration.
     */
    private SsoTicketRequestAuthentication createRequestAuthenticationLogic(HttpServletRequest request, AdminSsoTicketRequestAuthenticationConfig newConfig) {
        // The ticket service gets its own extractor instance plus an accepted-ticket service whose
        // repository is created from the configured repository settings only when that service
        // calls its supplier.
        return new SsoTicketRequestAuthentication(
              () -> new SsoQueryParamExtractor(request, newConfig),
              () -> new UsernameTransformerUsernameTransformation(newConfig.getUsernameTransformers()),
              () -> SsoTicketServiceFactory.createSsoTicketService(
                    newConfig,
                    Optional.of(new AcceptedSsoTicketServiceImpl(
                          () -> AcceptedSsoTicketRepositoryFactory.createAcceptedSsoTicketRepository(newConfig.getAcceptedSsoTicketRepository())
                    )),
                    new SsoQueryParamExtractor(request, newConfig)),
              AcceptAllUsernameValidationService::new
        );
    }

    /**
     * Logs one reporting entry per factor usage, SUCCESS or FAILURE by that usage's own flag, with
     * environment data built anew for each entry; an empty usage list logs nothing.
     */
    private void reportFactorUsage(HttpServletRequest request, AdminappSession session,
          AuthenticationResult authenticationResult, ProvidedUsername providedUsername) {
        authenticationResult.authenticationFactorUsages().forEach(usage ->
              ReportingLogger.log(dataForFactorUse(convertFactorUsage(usage),
                          usage.success() ? ActionStatus.SUCCESS : ActionStatus.FAILURE).build(),
                    environmentReportingData(request, session, providedUsername))
        );
    }

    /**
     * Wraps the servlet request as the domain Request; the mTLS client certificate is looked up
     * only when the adapter calls its supplier.
     */
    private static Request adaptRequest(AdminappServletInjectorFactory injectorFactory, HttpServletRequest request) {
        return new HttpServletRequestToRequestAdapter(
              () -> request,
              () -> injectorFactory.getHttpRequestInformationService().getMtlsClientCertificate()
        );
    }

    private static RequestEnvironmentReportingData environmentReportingData(final HttpServletRequest request, AdminappSession session, final ProvidedUsername providedUsername) {
        // Prefers the provided username of an admin already authenticated in the session and falls
        // back to the one given in this attempt; e.g. a session holding "admin1" reports "admin1"
        // even if the attempt supplied "admin2".
        String providedAuthenteeId = session.getAuthenticatedAdminIdentity()
              .map(UserIdentity::providedUsername)
              .map(ProvidedUsername::getValue)
              .orElse(providedUsername.getValue());
        return environmentReportingData(request, session, providedAuthenteeId);
    }

    private static RequestEnvironmentReportingData environmentReportingData(final HttpServletRequest request, AdminappSession session, final String providedAuthenteeId) {
        // Adds the SSO channel and the chosen provided id to the common request environment data
        // built from the request and session.
        return requestEnvironmentReportingData(request, session)
              .channel(Channel.SSO)
              .authenteeProvidedId(providedAuthenteeId)
              .build();
    }

    /**
     * Overall login outcome: AUTHN_LOGIN with SUCCESS when true, FAILURE when false.
     */
    private static ReportingData authReportingData(boolean success) {
        return dataForAction(Action.AUTHN_LOGIN)
              .status(success ? ActionStatus.SUCCESS : ActionStatus.FAILURE)
              .build();
    }

    /**
     * Ticket extractor that reads the query parameter whose name comes from the SSO configuration.
     */
    private record SsoQueryParamExtractor(HttpServletRequest request, AdminSsoTicketRequestAuthenticationConfig newConfig) implements SsoTicketExtractor {
        @Override
        public Optional<String> extract() {
            // Optional::empty stands in for the client certificate supplier, since reading a query
            // parameter needs only the request.
            return new HttpServletRequestToRequestAdapter(() -> request, Optional::empty)
                  .extractQueryParameterValue(newConfig.getQueryParameterName());
        }
    }
}
