/*
 * Starts SP-initiated single sign-on by sending a SAML AuthnRequest from a hosted SP to the IdP
 * named in the flow's SP configuration. createAuthnRequest first matches the incoming SSO ID
 * against the one stored in the user session. It then resolves the SP entity, its meta alias and
 * the IdP from configuration and metadata. The binding is the configured one if set, otherwise the
 * first SingleSignOnService binding in the IdP metadata. Every failed check throws before the
 * request ID is generated. That ID is stored in the user session attribute before the library
 * sends the request.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.sun.identity.saml2.jaxb.metadata.EndpointType;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorType;
import com.sun.identity.saml2.jaxb.metadata.SingleSignOnServiceElement;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2AuthnRequestId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoSessionAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;
import com.sun.identity.saml2.meta.SAML2MetaUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class Saml2SpInitiatedSsoServiceImpl implements Saml2SpInitiatedSsoService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpInitiatedSsoServiceImpl.class);

    private final Provider<Saml2SpFederationLibrary> library;
    private final Provider<UserSession> userSession;
    private final Provider<Saml2FlowSpConfigService> spConfigService;
    private final Provider<Saml2MetaManager> metaManager;

    @Inject
    public Saml2SpInitiatedSsoServiceImpl(Provider<Saml2SpFederationLibrary> library,
            Provider<UserSession> userSession,
            Provider<Saml2FlowSpConfigService> spConfigService,
            Provider<Saml2MetaManager> metaManager) {
        this.library = library;
        this.userSession = userSession;
        this.spConfigService = spConfigService;
        this.metaManager = metaManager;
    }

    /**
     * Process <code>AuthnRequest</code> for SP-initiated SSO.<br>
     * <br>
     * An <code>AuthnRequest</code> is a Saml request to start a SAML login flow.<br>
     * The <code>authnRequestBinding</code>
     * configuration (see {@link Saml2FlowSpConfig}) is checked. This
     * configuration contains the binding for sending the <code>AuthnRequest</code>.
     * If not set, the first binding from the IdP's standard metadata
     * is selected to send the <code>AuthnRequest</code>.<br>
     * The request is sent to the IdP.
     */

    @Override
    public void createAuthnRequest(Saml2SpInitiatedSsoId ssoIdFromInitRequest) {

        // A missing session attribute and a mismatched ID both throw ViolationException, so an
        // init request can only continue an SSO the user session already holds.
        var attribute = userSession.get().findUserSessionAttribute(Saml2SpInitiatedSsoSessionAttribute.class)
                .orElseThrow(() -> new ViolationException("SSO-ID not present in user session. " +
                        "SP-initiated SSO must be started by the 'SAML 2.0 User Identifying Step' in an Authentication Flow."));

        if (!attribute.ssoId().equals(ssoIdFromInitRequest)) {
            throw new ViolationException("SSO-ID from init request does not match SSO-ID from user session.");
        }

        Saml2FlowSpConfig flowSpConfig = spConfigService.get()
                .findFlowSpConfig(attribute.spEntityId())
                .orElseThrow(() -> new FailureException("SP entity ID %s not found in configuration".formatted(LogUtil.logSafeQuote(attribute.spEntityId()))));

        SpIdpInfo info = getSpAndIdpSettingsForHostedSp(flowSpConfig);

        Optional<Saml2Binding> configuredRequestBinding = flowSpConfig.getAuthnRequestBinding().binding();
        // The realm comes from the hosted SP's meta alias and is used for the IdP binding lookup
        // and the library call. The checks in getSpAndIdpSettingsForHostedSp use the root realm
        // "/" instead.
        String realmName = SAML2MetaUtils.getRealmByMetaAlias(info.spMetaAlias().value());

        List<Saml2Binding> availableBindings = getAllIdpBindings(info, realmName);
        if (availableBindings.isEmpty()) {
            throw new FailureException("No SingleSignOnService configured in standard metadata of IDP " + LogUtil.logSafeQuote(info.idpEntityId()));
        }

        // A configured binding must appear among the IdP's bindings; for example, configured
        // HTTP-POST with an IdP listing only HTTP-Redirect throws FailureException. With no
        // configured binding, the first listed one is used, so [HTTP-Redirect, HTTP-POST] gives
        // HTTP-Redirect. getFirst cannot fail here because the empty case was rejected just above.
        var selectedBinding = configuredRequestBinding
                .map(configuredBinding -> availableBindings.stream()
                        .filter(availableBinding -> availableBinding.equals(configuredBinding))
                        .findFirst()
                        .orElseThrow(() -> new FailureException("No SingleSignOnService for binding " + LogUtil.logSafeQuote(configuredRequestBinding.get()) +
                                " configured in standard metadata of IDP " + LogUtil.logSafeQuote(info.idpEntityId()) +
                                " (or wrong \"Authn Request Binding\" configured in the \"SAML 2.0 Flow SP\").")))
                .orElse(availableBindings.getFirst());

        LOG.info("SP-initiated SSO: Initiating SP-SSO with IDP " + info.idpEntityId() + " using binding " + selectedBinding);

        // The generated ID is added to the user session, inside a copy of the attribute, before
        // the library is asked to send the request. If the library call throws, the new attribute
        // is already stored.
        Saml2AuthnRequestId requestId = library.get().generateNewSpInitiatedSsoRequestId();
        userSession.get().addUserSessionAttribute(attribute.withAuthnRequestId(requestId));
        library.get().initiateAuthnRequest(info.spEntityId(), info.idpEntityId(), realmName, requestId, selectedBinding);

        LOG.debug("SP-initiated SSO: sending AuthnRequest to IDP %s".formatted(LogUtil.logSafeQuote(info.idpEntityId())));
    }

    /**
     * Get SP and IdP for the given SP configuration
     */
    private SpIdpInfo getSpAndIdpSettingsForHostedSp(Saml2FlowSpConfig spConfig) {
        // The checks run in this order: the SP must be among the hosted SP entities in the root
        // realm, it must have a meta alias, the IdP must have an IDP SSO descriptor, and the SP
        // must trust the IdP. Each failure throws FailureException naming the entity.
        Saml2SpEntityId spEntityId = Saml2SpEntityId.spEntityId(spConfig.getSpEntityConfig().getEntityId());

        List<Saml2SpEntityId> allEntityids = metaManager.get().getAllHostedServiceProviderEntities("/");

        if (!allEntityids.contains(spEntityId)) {
            throw new FailureException("Hosted SP metadata not found for SP entity ID \"" + spEntityId + "\"");
        }

        Saml2SpMetaAlias spMetaAlias = getMetaAliasForSpEntityId(spEntityId);

        Saml2IdpEntityId idpEntityId = Saml2IdpEntityId.idpEntityId(spConfig.getRemoteIdpEntitySettings().getEntityId());
        if (metaManager.get().getIDPSSODescriptor("/", idpEntityId).isEmpty()) {
            throw new FailureException("IdP metadata not found for IdP entity ID \"" + idpEntityId + "\"");
        }
        if (!metaManager.get().isTrustedProvider("/", spEntityId, idpEntityId)) {
            throw new FailureException("Not a trusted relationship between SP entity \"" + spEntityId + " and IdP entity \"" + idpEntityId + "\"");
        }
        // The guard skips building the concatenated message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("SP-IdP settings: SP entity ID = '" + spEntityId + "', meta alias = '" + spMetaAlias + "',  IdP entity ID = '"
                    + idpEntityId + "'");
        }

        return new SpIdpInfo(spEntityId, spMetaAlias, idpEntityId);
    }

    /**
     * @return All bindings for the IdP from its metadata
     */
    private List<Saml2Binding> getAllIdpBindings(SpIdpInfo info, String realmName) {
        // orElseThrow without an argument throws NoSuchElementException when this realm has no IDP
        // SSO descriptor for the IdP.
        IDPSSODescriptorType idpsso = metaManager.get().getIDPSSODescriptor(realmName, info.idpEntityId()).orElseThrow();

        List<SingleSignOnServiceElement> ssoServiceList = idpsso.getSingleSignOnService();
        if (ssoServiceList.isEmpty()) {
            return Collections.emptyList();
        }
        // Get bindings from metadata
        return ssoServiceList.stream()
                .filter(Objects::nonNull)
                .map(EndpointType::getBinding)
                .filter(Objects::nonNull)
                .map(Saml2Binding::forValue)
                .collect(Collectors.toList());
    }

    /**
     * Find the meta alias used in the metadata for the hosted SP with the given entity ID
     */
    private Saml2SpMetaAlias getMetaAliasForSpEntityId(Saml2SpEntityId spEntityId) {
        // Scans the hosted SP meta aliases of the root realm and returns the first alias whose
        // entity equals the given SP ID; aliases with no entity are skipped. An empty alias list
        // throws, and so does a full scan without a match.
        List<Saml2SpMetaAlias> spMetaAliases = metaManager.get().getAllHostedServiceProviderMetaAliases("/");
        if (spMetaAliases.isEmpty()) {
            throw new FailureException("No meta aliases found for hosted SPs");
        }

        for (Saml2SpMetaAlias alias : spMetaAliases) {
            Optional<Saml2SpEntityId> entityForAlias = metaManager.get().getEntityByMetaAlias(alias);
            if (entityForAlias.map(entity -> entity.equals(spEntityId)).orElse(false)) {
                return alias;
            }
        }

        throw new FailureException("Meta alias not found for SP entity ID '" + spEntityId + "'");
    }

    /**
     * Named container for SP-IdP info
     */
    private record SpIdpInfo(Saml2SpEntityId spEntityId, Saml2SpMetaAlias spMetaAlias, Saml2IdpEntityId idpEntityId) {
    }
}
