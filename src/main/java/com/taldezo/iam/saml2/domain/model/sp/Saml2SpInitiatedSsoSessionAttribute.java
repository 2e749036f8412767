package com.taldezo.iam.saml2.domain.model.sp;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Optional;

/**
 * Session attribute for SP-Initiated SAML2 SP SSO. Contains the ID of the current flow and the ID of the Authn Request.
 *
 * @param ssoId  SP Initiated SSO ID.
 * @param spEntityId ID of the SP.
 */
public record Saml2SpInitiatedSsoSessionAttribute(
		Saml2SpInitiatedSsoId ssoId,
		Saml2SpEntityId spEntityId,
		Optional<Saml2AuthnRequestId> authnRequestId
) implements UserSessionScopedFlowAttribute<Saml2SpInitiatedSsoSessionAttribute> {

	/**
	 * These keys are the stored form. Renaming one stops demapify from reading attributes that
	 * were stored earlier.
	 */
	private static final String SSO_ID_KEY = "ssoId";
	private static final String SP_ENTITY_ID_KEY = "spEntityId";
	private static final String AUTHN_REQUEST_ID_KEY = "authnRequestId";

	/**
	 * Starts without an Authn Request ID. withAuthnRequestId adds one.
	 */
	public static Saml2SpInitiatedSsoSessionAttribute spInitiatedSsoSessionAttribute(Saml2SpInitiatedSsoId ssoId, Saml2SpEntityId spEntityId) {
		return new Saml2SpInitiatedSsoSessionAttribute(ssoId, spEntityId, Optional.empty()); }

	public Saml2SpInitiatedSsoSessionAttribute withAuthnRequestId(Saml2AuthnRequestId authnRequestId) {
		return new Saml2SpInitiatedSsoSessionAttribute(ssoId, spEntityId, Optional.of(authnRequestId));
	}

	public Saml2SpInitiatedSsoSessionAttribute withoutAuthnRequestId() {
		return new Saml2SpInitiatedSsoSessionAttribute(ssoId, spEntityId, Optional.empty());
	}

	/**
	 * Nothing is combined. A new attribute without an Authn Request ID drops the one held by the
	 * old attribute.
	 */
	@Override
	public Saml2SpInitiatedSsoSessionAttribute mergeWith(Saml2SpInitiatedSsoSessionAttribute newAttribute) {
		return newAttribute; // always replaced by the new attribute
	}

	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(SSO_ID_KEY, ssoId.value())
				.put(SP_ENTITY_ID_KEY, spEntityId.value())
				.putIfPresent(AUTHN_REQUEST_ID_KEY, authnRequestId.map(Saml2AuthnRequestId::value))
				.build();
	}

	/**
	 * Blank or invalid stored values throw from the parse and factory methods instead of producing
	 * a partial attribute.
	 */
	public static Saml2SpInitiatedSsoSessionAttribute demapify(MapifiedValues values) {
		return new Saml2SpInitiatedSsoSessionAttribute(
				values.simpleValue(SSO_ID_KEY, Saml2SpInitiatedSsoId::parseSpInitiatedSsoId),
				values.simpleValue(SP_ENTITY_ID_KEY, Saml2SpEntityId::spEntityId),
				values.<String>getOptional(AUTHN_REQUEST_ID_KEY).map(Saml2AuthnRequestId::parseAuthnRequestId));
	}

	// Returns a new instance with the same values
	@Override
	public Saml2SpInitiatedSsoSessionAttribute copyAttribute() { return new Saml2SpInitiatedSsoSessionAttribute(ssoId, spEntityId, authnRequestId); }

}
