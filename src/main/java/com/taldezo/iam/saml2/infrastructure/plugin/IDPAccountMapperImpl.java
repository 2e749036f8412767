package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes;
import com.sun.identity.saml2.assertion.AssertionFactory;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.plugins.IDPAccountMapper;
import com.sun.identity.saml2.protocol.ManageNameIDRequest;

/**
 * Builds the SAML NameID from the propagation username held in the flow federation session.
 */
public final class IDPAccountMapperImpl implements IDPAccountMapper {
  private static final ELogger LOG = ELoggerFactory.getLogger(IDPAccountMapperImpl.class);

  /**
   * Gets authenticated user's ID according to the Airlock IAM session.
   *
   * <p>The session is expected to be a {@link FlowFederationSession}.
   *
   * @param session        FlowFederationSession
   * @param hostedEntityID Identity Provider ID
   * @param remoteEntityID The other entity's ID (in this case the Service Provider)
   * @param realm          Target realm
   * @param nameIDFormat   Requested name id format
   * @return Name of the user for this session
   * @throws SAML2Exception If session is invalid or if a different error occurs
   */
  @Override
  public NameID getNameID(Object session, String hostedEntityID, String remoteEntityID, String realm, String nameIDFormat) throws SAML2Exception {
    // Logged before the session checks, so it appears even when the mapping fails.
    LOG.debug("Chosen NameIDFormat for SP \"" + remoteEntityID + "\": " + nameIDFormat);

    // Any other session type is rejected with a SAML2Exception rather than a ClassCastException.
    final FlowFederationSession federationSession = FlowFederationSession.toFlowFederationSessionOrThrow(session, () -> new SAML2Exception("Session is not of type FlowFederationSession"));
    // If propagation attributes or their username are missing, this throws SAML2Exception and no
    // NameID is created.
    final UsernameToPropagate userID = federationSession.getPropagationAttributes()
        .map(Saml2PropagationAttributes::getUsernameToPropagate)
        .orElseThrow(() -> new SAML2Exception("No username to propagate available "
            + "(invalid username transformation or wrong configuration of 'Use Different Username'?)"));

    final NameID nameID = AssertionFactory.getInstance().createNameID();
    // The requested format is set as given and is not checked against the username's form.
    nameID.setValue(userID.value());
    nameID.setFormat(nameIDFormat);
    // The qualifiers name both parties: this IdP and the requesting SP.
    nameID.setNameQualifier(hostedEntityID);
    nameID.setSPNameQualifier(remoteEntityID);
    // The SPProvidedID is explicitly left unset.
    nameID.setSPProvidedID(null);

    return nameID;
  }

  /**
   * The NameID value is the propagated username, see {@link #getNameID}.
   */
  @Override
  public String getIdentity(NameID nameID, String hostEntityID, String remoteEntityID, String realm) {
    return nameID.getValue();
  }

  @Override
  public String getIdentity(ManageNameIDRequest manageNameIDRequest, String hostEntityID, String realm)
      throws SAML2Exception {
    throw new SAML2Exception("ManageNameID requests are not supported");
  }

  /**
   * Name identifiers are never stored in the user store.
   */
  @Override
  public boolean shouldPersistNameIDFormat(String realm, String hostEntityID, String remoteEntityID, String nameIDFormat) {
    return false;
  }
}
