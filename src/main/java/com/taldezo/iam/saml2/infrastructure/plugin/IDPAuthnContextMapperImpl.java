/*
 * Picks the authentication context class reference, with its attached options, that the IdP puts
 * into an assertion. The wanted refs come from the propagation attributes of the current
 * FlowFederationSession when it carries one, otherwise from the RequestedAuthnContext of the SP's
 * AuthnRequest. They are then matched against the IdP's extended-metadata entries named
 * idpAuthncontextClassrefMapping, each written as classRef|option|option. Both public mapping
 * methods first probe for a session with the request held in Saml2RequestThreadContext, and they
 * differ only in how they react when that probe fails. The session provider and the metadata
 * lookup sit behind functional fields, so a test constructor can replace them.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.taldezo.iam.saml2.domain.model.idp.Saml2AuthenticationContextClassRef;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.google.common.annotations.VisibleForTesting;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.plugin.session.SessionManager;
import com.sun.identity.plugin.session.SessionProvider;
import com.sun.identity.saml2.assertion.AssertionFactory;
import com.sun.identity.saml2.assertion.AuthnContext;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaUtils;
import com.sun.identity.saml2.plugins.IDPAuthnContextInfo;
import com.sun.identity.saml2.plugins.IDPAuthnContextMapper;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.RequestedAuthnContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Supplier;

/**
 * Implementation of the AuthnContextMapper plugin interface.
 */
public final class IDPAuthnContextMapperImpl implements IDPAuthnContextMapper {

	private static final ELogger LOG = ELoggerFactory.getLogger(IDPAuthnContextMapperImpl.class);

	/**
	 * Resolved anew on every getSessionProvider call; with the default constructor each call asks
	 * SessionManager for the provider.
	 */
	private final Supplier<SessionProvider> sessionProviderSupplier;

	/**
	 * Seam for reading the IdP's configured classref mappings: the default instance reads extended
	 * metadata, and the test constructor accepts any lambda.
	 */
	@FunctionalInterface
	interface AllowedAuthnContextRefsSupplier {
		List<String> getAllowedAuthnContextRefs(String idpEntityID, String realm) throws SAML2Exception;
	}

	/** Returns the authncontext classrefs configured in the extended metadata of the IDP */
	private final AllowedAuthnContextRefsSupplier allowedAuthnContextRefs;

	public IDPAuthnContextMapperImpl() {
		this.sessionProviderSupplier = () -> {
			try {
				return SessionManager.getProvider();
			} catch (SessionException e) {
				// Supplier.get declares no checked exception, so a missing provider surfaces as
				// this unchecked wrapper instead of as SessionException.
				throw new FailureException("No Session Provider available. " + e.getMessage(), e);
			}
		};
		this.allowedAuthnContextRefs = this::getAllowedAuthnContextRefs;
	}

	@VisibleForTesting
	IDPAuthnContextMapperImpl(SessionProvider sessionProvider, AllowedAuthnContextRefsSupplier authnContextRefsSupplier) {
		this.sessionProviderSupplier = () -> sessionProvider;
		this.allowedAuthnContextRefs = authnContextRefsSupplier;
	}

	@Override
	public IDPAuthnContextInfo getIDPAuthnContextInfo(AuthnRequest authnRequest, String idpEntityID, String realm)
			throws SAML2Exception {
		// The session is only probed here and its value is discarded; getClassRefFromAuth fetches
		// it again.
		try {
			getSessionProvider().getSession(Saml2RequestThreadContext.getRequest());
		} catch (SessionException e) {
			LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "No FlowFederationSession available yet");
			// Without a session the SP gets an info with no AuthnContext and no options instead of
			// an error, so this call can run before the flow has a session.
			return new IDPAuthnContextInfo(null, new HashSet<>(), null);
		}

		List<String> requestedClassRefs = new ArrayList<>();
		// A class ref from the authentication wins outright: the SP's requested refs are then
		// ignored, and only this one ref is matched.
		Optional<String> classRefFromAuth = getClassRefFromAuth();
		if (classRefFromAuth.isPresent()) {
			LOG.debug("Using requested authn classRef from authentication: " + classRefFromAuth.get());
			requestedClassRefs.add(classRefFromAuth.get());
		} else if (authnRequest != null) {
			LOG.debug("Analyzing AuthnRequest from SP for requested authn classrefs");
			RequestedAuthnContext requestedAuthnContext = authnRequest.getRequestedAuthnContext();
			if (requestedAuthnContext != null) {
				List<String> requestedRefs = requestedAuthnContext.getAuthnContextClassRef();
				if (requestedRefs != null && !requestedRefs.isEmpty()) {
					requestedClassRefs.addAll(requestedRefs);
					LOG.debug("Requested authn classrefs by the SP: " + requestedClassRefs);
				}
			}
		}
		return getAuthnContextInfo(requestedClassRefs, idpEntityID, realm);
	}

	@Override
	public AuthnContext getAuthnContextFromAuthLevel(String authLevel, String realm, String idpEntityID)
			throws SAML2Exception {

		try {
			// Unlike getIDPAuthnContextInfo, a missing session is an error here, because an
			// AuthnContext must be returned.
			getSessionProvider().getSession(Saml2RequestThreadContext.getRequest());
		} catch (SessionException e) {
			LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "No FlowFederationSession available yet");
			throw new SAML2Exception("User has no FlowFederationSession yet");
		}
		List<String> requestedClassRefs = new ArrayList<>();
		getClassRefFromAuth().ifPresent(classRef -> {
			LOG.debug("Using configured authn classref from authentication: " + classRef);
			requestedClassRefs.add(classRef);
		});

		// With no class ref from the authentication the list stays empty, so the first usable
		// metadata entry is chosen.
		IDPAuthnContextInfo res = getAuthnContextInfo(requestedClassRefs, idpEntityID, realm);
		return res.getAuthnContext();
	}

	private Optional<String> getClassRefFromAuth() {
		FlowFederationSession ses;
		try {
			// A session of another type raises IllegalStateException, which is not caught here and
			// reaches the caller; only SessionException maps to empty.
			ses = FlowFederationSession.toFlowFederationSessionOrThrow(
					getSessionProvider().getSession(Saml2RequestThreadContext.getRequest()),
					() -> new IllegalStateException("Invalid session type"));
		} catch (SessionException e) {
			return Optional.empty();
		}
		// Empty when the session has no propagation attributes or when they carry no
		// authentication context.
		return ses.getPropagationAttributes()
				.flatMap(Saml2PropagationAttributes::getAuthenticationContext)
				.map(Saml2AuthenticationContextClassRef::value);
	}

	private SessionProvider getSessionProvider() {
		return this.sessionProviderSupplier.get();
	}

	/**
	 * Walks the configured entries in order and picks, among those whose class ref is in
	 * requestedClassRefs, the one whose ref appears earliest in that list; a requested index of 0
	 * ends the search at once. With no requested refs the first parsable entry wins, and with
	 * requested refs but no match the first parsable entry is the fallback. Example: requested [A,
	 * B] and config [X|k=1, B|m=2, A|n=3]. X misses and becomes the fallback, B matches at index
	 * 1, then A matches at index 0 and breaks, giving A with options {n=3}.
	 */
	private IDPAuthnContextInfo getAuthnContextInfo(List<String> requestedClassRefs, String idpEntityID, String realm)
			throws SAML2Exception {
		List<String> idpAuthnContextRefs = allowedAuthnContextRefs.getAllowedAuthnContextRefs(idpEntityID, realm);
		// A missing attribute yields null from the metadata map, which is treated like an empty
		// list.
		if (idpAuthnContextRefs == null || idpAuthnContextRefs.isEmpty()) {
			LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
					"IDP does not specify the attribute 'idpAuthncontextClassrefMapping' in its extended metadata.");
			throw new SAML2Exception(
					"IDP does not specify the attribute 'idpAuthncontextClassrefMapping' in its extended metadata.");
		}

		String firstClassRef = null;
		Set<String> firstAuthTypeAndValues = new HashSet<>();

		String classRef = null;
		Set<String> authTypeAndValues = new HashSet<>();
		int chosenRequestedClassRefIndex = Integer.MAX_VALUE;

		for (String value : idpAuthnContextRefs) {
			value = value.trim();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Considering configured IDP authn classref: '" + value + "'");
			}
			StringTokenizer st = new StringTokenizer(value, "|");
			// An entry made only of separators, such as "||", or an empty entry gives no tokens
			// and is skipped without becoming the fallback.
			if (!st.hasMoreTokens()) {
				continue;
			}
			String currentRef = st.nextToken().trim();
			Set<String> currentOptions = new HashSet<>();
			// Empty segments between separators are dropped, so "A||n=3" gives options {n=3};
			// duplicate options collapse in the set.
			while (st.hasMoreTokens()) {
				String authTypeAndValue = st.nextToken().trim();
				if (!authTypeAndValue.isEmpty()) {
					currentOptions.add(authTypeAndValue);
				}
			}
			if (requestedClassRefs.isEmpty()) {
				// take the first classref from IDP, if there are no requested authn classRefs
				classRef = currentRef;
				authTypeAndValues = currentOptions;
				break;
			} else {
				int index = requestedClassRefs.indexOf(currentRef);
				// The strict < keeps the earlier config entry when two entries name the same
				// requested ref.
				if (index >= 0 && index < chosenRequestedClassRefIndex) {
					classRef = currentRef;
					authTypeAndValues = currentOptions;
					if (index == 0) {
						break;
					}
					// if multiple configured matches, take the one that matches
					// the requested with the highest priority (first in list)
					chosenRequestedClassRefIndex = index;
				}
				// Records the first parsed entry whether or not it matched, for use when nothing
				// matched.
				if (firstClassRef == null) {
					firstClassRef = currentRef;
					firstAuthTypeAndValues = currentOptions;
				}
			}
		}
		if (classRef == null) {
			LOG.info("None of the requested authn classrefs found, using IDP default: " + firstClassRef);
			classRef = firstClassRef;
			authTypeAndValues = firstAuthTypeAndValues;
		}

		AuthnContext authnContext = AssertionFactory.getInstance().createAuthnContext();
		authnContext.setAuthnContextClassRef(classRef);
		IDPAuthnContextInfo info = new IDPAuthnContextInfo(authnContext, authTypeAndValues, null);
		if (LOG.isDebugEnabled()) {
			LOG.debug("requested AuthnContextClassRef(s)=" + requestedClassRefs + ", returned AuthnContextClassRef="
					+ classRef + ", authTypeAndValues=" + authTypeAndValues);
		}
		return info;
	}

	private List<String> getAllowedAuthnContextRefs(String idpEntityID, String realm) throws SAML2Exception {
		Map<String, List<String>> idpAttrs;
		try {
			BaseConfigType config = SAML2Utils.getSAML2MetaManager().getIDPSSOConfig(realm, idpEntityID);
			idpAttrs = SAML2MetaUtils.getAttributes(config);

		} catch (SAML2MetaException sme) {
			LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "get IDPSSOConfig failed for entity " + idpEntityID, sme);
			throw new SAML2Exception(sme);
		}
		return idpAttrs.get("idpAuthncontextClassrefMapping");
	}

	@Override
	public boolean isAuthnContextMatching(List requestedACClassRefs, String acClassRef, String comparison, String realm,
			String idpEntityID) {

		// Always throws, so any AuthnQuery comparison through this mapper fails.
		throw new UnsupportedOperationException("AuthnQuery not implemented.");
	}

}
