/*
 * Hands an authenticated administrator over to the service container. The base servlet checks
 * authentication first, then calls isAuthorized, which asks the access controller whether the
 * accessServiceContainer action is allowed. createSsoToken builds a ticket from the session id,
 * admin name and roles, valid for ten seconds, and encrypts it with the shared secret.
 * performRedirect places the encrypted ticket and a language in the query of the service container
 * URL. All session data comes from the injector factory that the base class creates in init.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.codec.AES256EncryptionTicketEncoder;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Servlet to redirect to the service container application.
 * The service container is supplied with an encrypted SSO ticket, which must only contain information that identifies
 * the current logged-in user, that is the GSID, user name, and roles.
 */
public class ServiceContainerServlet extends SsoRedirectServlet {

    /**
     * Lifetime of the SSO ticket.
     */
    private static final Duration EXPIRING_DURATION = Duration.ofSeconds(10);

    @Override
    protected void performRedirect(HttpServletRequest request, HttpServletResponse response, String ssoTicket) {
        // The service container path must be configured; otherwise orElseThrow raises
        // NoSuchElementException and no redirect is sent.
        String contextPath = IamSystemProperties.getServiceContainerUrlPath().orElseThrow();
        // Uses the request's "lang" parameter, or the Adminapp's default language when that
        // parameter is missing.
        String lang = ServletUtils.getRequestParameter(request,
                "lang", Adminapp.get().getLanguageSettings().getDefaultLanguage());
        // Both values are URL-encoded so their characters cannot end or split the query. For
        // example, path "/sc", ticket "T" and lang "de" give "/sc/serviceContainer?sso=T&lang=de".
        String serviceContainerSsoPath = String.format("%s/serviceContainer?sso=%s&lang=%s",
                contextPath, UrlUtils.urlEncodeUrlParameter(ssoTicket), UrlUtils.urlEncodeUrlParameter(lang));

        ServletUtils.sendPlainRedirect(response, serviceContainerSsoPath);
    }

    @Override
    protected String createSsoToken(HttpServletRequest request) throws ServletException {
        AdminappSession session = getAdminappServletInjectorFactory().getAdminappSession();
        // Called only after the base class has confirmed authentication; orElseThrow raises
        // NoSuchElementException if the session still has no authentee.
        Authentee authentee = session.getAuthentee().orElseThrow();
        Set<Role> roles = authentee.roles();
        // The ticket identifies the session by its id, the admin by name and the granted roles.
        Ticket ssoTicket = createSsoTicket(
                getAdminappServletInjectorFactory().getSessionId(), session.getAuthenticatedAdminName(), roles);
        return encryptSsoTicket(ssoTicket, Adminapp.get().getServiceContainerSharedSecret());
    }

    @Override
    protected boolean isAuthorized() throws AccessControllerException {
        AdminappSession session = getAdminappSession();
        AccessController accessController = Adminapp.get().getAccessControl().getAccessController();
        // The decision is made by action name for the session's authentee. An
        // AccessControllerException propagates to doGet, which then sends no redirect.
        return accessController.isActionAllowedFor(Actions.accessServiceContainer.name(),
                session.getAuthentee().orElseThrow());
    }

    @Override
    protected String getTargetApplicationName() {
        return "Service Container";
    }

    private static String encryptSsoTicket(Ticket ssoTicket, String sharedSecret) throws ServletException {
        try {
            // A null, empty or whitespace-only secret fails with ServletException before any
            // encoder is built.
            if (StringUtils.isBlank(sharedSecret)) {
                throw new ServletException("Could not load shared secret to encrypt SSO ticket.");
            }

            // A new encoder is built on every call through the plugin builder, with the shared
            // secret as its password.
            AES256EncryptionTicketEncoder encoder = PluginPropertyBuilderInitializer
                    .pluginBuilder(AES256EncryptionTicketEncoder.AES256EncryptionTicketEncoderBuilder.class)
                    .password(sharedSecret)
                    .build();

            return encoder.encode(ssoTicket, StandardCharsets.UTF_8.name());
        } catch (TicketEncodingException e) {
            // Encoding failures are wrapped so that callers only deal with ServletException.
            throw new ServletException("Could not encrypt SSO ticket.", e);
        }
    }

    private static Ticket createSsoTicket(SessionId sessionId, String username, Set<Role> authRoles) {
        // The expiry is fixed at creation: a ticket made at time t expires at t plus
        // EXPIRING_DURATION, which is ten seconds.
        Ticket ticket = new Ticket(Instant.now().plus(EXPIRING_DURATION));

        ticket.addKeyMultiValue(new KeyMultiValue("username", username));
        // Roles are flattened into a string array so that they form one multi-valued key.
        ticket.addKeyMultiValue(new KeyMultiValue(
                "roles", RolesUtil.rolesToStringArray(authRoles)));
        ticket.addKeyMultiValue(new KeyMultiValue("GSID", sessionId.id()));

        // Called after all values are added, so the ticket carries its unique id alongside them.
        ticket.generateUniqueId();
        return ticket;
    }
}
