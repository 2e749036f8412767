/*
 * Adapts the SAML2MetaManager metadata library to domain ID types. Each method converts raw
 * strings into entity ID and meta-alias value types, and turns SAML2MetaException into
 * FailureException. One library instance is created at construction and reused by most methods,
 * but idpMetaAlias creates a fresh one per call. idpMetaAlias and spMetaAlias always query the "/"
 * realm, while the other methods take the realm as a parameter.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorType;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Saml2MetaManagerImpl implements Saml2MetaManager {

	private final SAML2MetaManager metaManager;

	/**
	 * If the library cannot be created, the wrapped exception makes injection of this class fail.
	 */
	@Inject
	Saml2MetaManagerImpl() {
		try {
			metaManager = new SAML2MetaManager();
		} catch (SAML2MetaException e) {
			throw new FailureException( e);
		}
	}

	@Override
	public Saml2IdpMetaAlias idpMetaAlias(Saml2IdpEntityId idpEntityId) {
		try {
			// A missing IdP config and a blank meta alias both end in the same FailureException.
			// For example, an alias of "  " is filtered out by isNotBlank and then triggers
			// orElseThrow.
			return Optional.ofNullable(new SAML2MetaManager().getIDPSSOConfig("/", idpEntityId.value()))
					.map(BaseConfigType::getMetaAlias)
					.filter(StringUtils::isNotBlank)
					.map(Saml2IdpMetaAlias::idpMetaAlias).orElseThrow(() ->
					new FailureException("IDP MetaAlias must not be blank for IDP " + idpEntityId));
		} catch (SAML2MetaException e) {
			throw new FailureException("Error accessing SAML2 metadata for IDP " + idpEntityId, e);
		}
	}

	@Override
	public List<Saml2SpEntityId> getAllHostedServiceProviderEntities(String realm) {
		try {
			// The library returns an untyped List, which is cast to List<String>. Each entry is
			// wrapped in list order.
			return ((List<String>) metaManager.getAllHostedServiceProviderEntities(realm)).stream().map(Saml2SpEntityId::spEntityId).collect(Collectors.toList());
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}

	@Override
	public List<Saml2SpMetaAlias> getAllHostedServiceProviderMetaAliases(String realm) {
		try {
			return ((List<String>) metaManager.getAllHostedServiceProviderMetaAliases(realm)).stream().map(Saml2SpMetaAlias::spMetaAlias).collect(Collectors.toList());
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}

	@Override
	public Optional<Saml2SpEntityId> getEntityByMetaAlias(Saml2SpMetaAlias spMetaAlias) {
		try {
			// A null entity from the library becomes an empty Optional rather than an exception.
			return Optional.ofNullable(metaManager.getEntityByMetaAlias(spMetaAlias.value())).map(Saml2SpEntityId::spEntityId);
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}

	@Override
	public Optional<IDPSSODescriptorType> getIDPSSODescriptor(String realm, Saml2IdpEntityId idpEntityId) {
		try {
			return Optional.ofNullable(metaManager.getIDPSSODescriptor(realm, idpEntityId.value()));
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}

	@Override
	public boolean isTrustedProvider(String realm, Saml2SpEntityId spEntityId, Saml2IdpEntityId idpEntityId) {
		try {
			return metaManager.isTrustedProvider(realm, spEntityId.value(), idpEntityId.value());
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}


	@Override
	public Saml2SpMetaAlias spMetaAlias(Saml2SpEntityId hostEntityId) {
		try {
			// A missing SP config throws a FailureException. It passes through unchanged, because
			// the catch below only handles SAML2MetaException.
			BaseConfigType spConfig = metaManager.getSPSSOConfig("/", hostEntityId.value());
			if (spConfig == null) {
				throw new FailureException("SP's entity config not found for entity ID %s.".formatted(hostEntityId));
			}
			return Saml2SpMetaAlias.spMetaAlias(spConfig.getMetaAlias());
		} catch (SAML2MetaException e) {
			throw new FailureException(e);
		}
	}
}
