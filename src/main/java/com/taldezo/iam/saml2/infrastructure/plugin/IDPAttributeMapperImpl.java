/*
 * Turns the attributes stored in an authenticated session into SAML assertion attributes. The
 * public getAttributes checks the entity ID and realm, gets the library's session provider, then
 * hands off to the package-visible overload. That overload validates the session, casts it to
 * FlowFederationSession and converts each of its propagation assertion attributes. Failures
 * surface as SAML2Exception, except errors while building an attribute, which become
 * IllegalArgumentException.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.google.common.annotations.VisibleForTesting;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.plugin.session.SessionManager;
import com.sun.identity.plugin.session.SessionProvider;
import com.sun.identity.saml2.assertion.Attribute;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.plugins.IDPAttributeMapper;

import java.util.List;

public class IDPAttributeMapperImpl implements IDPAttributeMapper {

  private final static ELogger LOG = ELoggerFactory.getLogger(IDPAttributeMapperImpl.class);

  /**
   * {@inheritDoc}
   *
   * Returns attributes retrieved from the session.
   *
   * @throws SAML2Exception if session is invalid or any other problems in getting provider
   */
  @Override
  public List<Attribute> getAttributes(Object session, String localEntityID, String remoteEntityID, String realm) throws SAML2Exception {
    if (localEntityID == null) {
      throw new SAML2Exception("Local entity ID empty");
    }
    if (realm == null) {
      throw new SAML2Exception("Realm empty");
    }

    final SessionProvider sessionProvider;
    try {
      // A lookup failure is logged and rethrown wrapped, so callers only see SAML2Exception.
      sessionProvider = SessionManager.getProvider();
    } catch (SessionException e) {
      LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error getting SessionManager", e);
      throw new SAML2Exception(e);
    }

    return getAttributes(session, sessionProvider);
  }

  @VisibleForTesting
  List<Attribute> getAttributes(Object session, SessionProvider sessionProvider) throws SAML2Exception {
    if (session == null) {
      throw new SAML2Exception("Session is null");
    }

    try {
      if (!sessionProvider.isValid(session)) {
        LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Invalid Session");
        throw new SAML2Exception("Invalid Session");
      }
    } catch (SessionException e) {
      LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error accessing Session", e);
      throw new SAML2Exception(e);
    }

    // Validity is checked before the cast, so an invalid session of any type fails as 'Invalid
    // Session'.
    final FlowFederationSession federationSession = FlowFederationSession.toFlowFederationSessionOrThrow(session, () -> new SAML2Exception("Session is not of correct type: " + session.getClass().getName()));
    // Missing propagation attributes are an error, while an empty attribute list yields an empty,
    // unmodifiable result.
    return federationSession.getPropagationAttributes()
        .orElseThrow(() -> new SAML2Exception("Session does not contain propagation attributes"))
        .getAssertionAttributes()
        .stream()
        .map(this::createSamlAttribute)
        .toList();
  }

  private Attribute createSamlAttribute(FlowSaml2Attribute attr) {
    try {
      final Attribute samlAttribute = SAML2Utils.getSAMLAttribute(attr.getAttributeName(), attr.getAttributeValues().toArray(String[]::new));
      samlAttribute.setNameFormat(attr.getNameFormat());
      return samlAttribute;
    } catch (SAML2Exception e) {
      // Unchecked because it is thrown from the stream's mapping function, which cannot throw
      // SAML2Exception; the first failing attribute aborts the whole result.
      throw new IllegalArgumentException("Error creating SAML2 Attribute: " + e.getMessage(), e);
    }
  }

}
