/*
 * Lookup contract over SAML 2.0 metadata. It translates between entity IDs and meta aliases, lists
 * the hosted SPs of a realm, reads an IdP's SSO descriptor and answers whether an SP trusts an
 * IdP. Lookups that can find nothing return Optional, while idpMetaAlias and spMetaAlias return a
 * value directly.
 */
package com.taldezo.iam.saml2.domain.model;

import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorType;

import java.util.List;
import java.util.Optional;

/**
 * Reads the SAML 2.0 metadata and entity configuration of the hosted and remote entities.
 */
public interface Saml2MetaManager {

    Saml2IdpMetaAlias idpMetaAlias(Saml2IdpEntityId idpEntityId);

    List<Saml2SpEntityId> getAllHostedServiceProviderEntities(String realm);

    List<Saml2SpMetaAlias> getAllHostedServiceProviderMetaAliases(String realm);

    Optional<Saml2SpEntityId> getEntityByMetaAlias(Saml2SpMetaAlias spMetaAlias);

    Optional<IDPSSODescriptorType> getIDPSSODescriptor(String realm, Saml2IdpEntityId idpEntityId);

    /**
     * The realm is passed explicitly, so the answer holds only for that realm's configuration.
     */
    boolean isTrustedProvider(String realm, Saml2SpEntityId spEntityId, Saml2IdpEntityId idpEntityId);

    Saml2SpMetaAlias spMetaAlias(Saml2SpEntityId hostEntityId);
}
