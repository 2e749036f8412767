/*
 * Wires SAML 2.0 identity propagation toward one service provider. The SP entity ID named in the
 * propagator config is looked up in the flow IdP config to build both the SP settings and the list
 * of attribute providers. The other providers supply the IdP entity ID, a continuation-ID
 * generator, a URI propagation strategy and an optional completion target resolver. Four
 * implementations are bound and exposed in configure(), as are the SP and IdP entity IDs. Every
 * non-exposed provider stays private, so it only feeds the implementations built inside this
 * module.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.authentication.application.configuration.idpropagation.Saml2IdentityPropagatorConfig;
import com.taldezo.iam.authentication.domain.model.idpropagation.CurrentTargetApplication;
import com.taldezo.iam.authentication.domain.model.idpropagation.Saml2SsoContinueUriPropagation;
import com.taldezo.iam.authentication.infrastructure.idpropagation.Saml2SsoContinueUriPropagationImpl;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;
import com.taldezo.iam.login.infrastructure.location.propagate.HeaderURIPropagation;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.domain.model.Saml2IdpInitiatedRelayStateProvider;
import com.taldezo.iam.saml2.domain.model.Saml2IdpInitiatedRelayStateProviderImpl;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AttributeProvider;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributesFactory;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSettings;
import com.taldezo.iam.saml2.infrastructure.service.Saml2MetaManagerImpl;
import com.taldezo.iam.saml2.infrastructure.session.Saml2PropagationAttributesFactoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

@ModuleForConfig(Saml2IdentityPropagatorConfig.class)
public final class Saml2IdentityPropagatorModule extends PrivateModule {

	/**
	 * Not exposed, so only the implementations bound in this module receive these SP settings.
	 */
	@Provides
	Saml2SpSettings provideDefaultSpSettings(final Saml2FlowIdpConfig idpConfig,
			final Saml2IdentityPropagatorConfig propagatorConfig, final PluginConfigToLogic configToLogic) {
		final String defaultSpEntityId = propagatorConfig.getServiceProviderId().getSpEntityId();
		// If the propagator config names, say, "sp-a" and the IdP config has no SP with that ID, a
		// FailureException reporting that the default SP with ID sp-a was not found is thrown. An
		// absent relay-state URI leaves the resolver empty.
		return idpConfig.getServiceProvider(defaultSpEntityId)
				.map(spConfig -> Saml2SpSettings.builder()
						.spEntityId(Saml2SpEntityId.spEntityId(defaultSpEntityId))
						.idpInitiatedRelayStateResolver(spConfig.getIdpInitiatedRelayStateUri()
								.map(configToLogic::getLogic))
						.build())
				.orElseThrow(() -> new FailureException(String.format(
						"The default SAML 2.0 service provider with ID %s was not found",
						defaultSpEntityId)));
	}

	/**
	 * Returning a method reference means each get() on the supplier calls newSsoContinuationId, so
	 * each caller can obtain a fresh ID.
	 */
	@Provides
	Supplier<Saml2IdpSsoContinuationId> provideSaml2IdentityPropagationIdGenerator() {
		return Saml2IdpSsoContinuationId::newSsoContinuationId;
	}

	/**
	 * Reads the same config value as the SP settings and attribute providers, so all three always
	 * refer to one SP.
	 */
	@Provides
	@Exposed
	Saml2SpEntityId provideConfiguredSaml2SpEntityId(final Saml2IdentityPropagatorConfig config) {
		return Saml2SpEntityId.spEntityId(config.getServiceProviderId().getSpEntityId());
	}

	@Provides
	@Exposed
	Saml2IdpEntityId provideSaml2IdpEntityId(final Saml2FlowIdpConfig config) {
		return Saml2IdpEntityId.idpEntityId(config.getIdpEntitySettings().getEntityId());
	}

	/**
	 * Uses the configured header propagation logic when present. Otherwise it falls back to the
	 * default header propagation on the injected response, which requires a servlet response to be
	 * in scope.
	 */
	@Provides
	URIPropagation provideURIPropagation(final Saml2IdentityPropagatorConfig config,
			final PluginConfigToLogic toLogic, final HttpServletResponse response) {
		return config.getHeaderURIPropagationConfig()
				.map(toLogic::<URIPropagation>getLogic)
				.orElseGet(() -> HeaderURIPropagation.defaultHeaderURIPropagation(response));
	}

	/**
	 * Passes the target application's Optional through unchanged, so it is empty when the
	 * application has no completion target.
	 */
	@Provides
	Optional<TargetURIResolver> provideOnFlowCompletionTargetUriResolver(final CurrentTargetApplication app) {
		return app.getTargetOnFlowCompletion();
	}

	/**
	 * Performs its own lookup of the SP, separate from the settings provider, and fails with a
	 * FailureException if it is missing. Attribute configs are converted to logic in their
	 * configured order.
	 */
	@Provides
	List<Saml2AttributeProvider> provideSaml2AttributeProviders(final Saml2FlowIdpConfig idpConfig,
			final Saml2IdentityPropagatorConfig propagatorConfig, final PluginConfigToLogic toLogic) {
		final String spEntityId = propagatorConfig.getServiceProviderId().getSpEntityId();
		return idpConfig.getServiceProvider(spEntityId)
				.orElseThrow(() -> new FailureException(String.format(
						"The SAML 2.0 service provider with ID %s was not found", spEntityId)))
				.getAttributes().stream()
				.map(toLogic::<Saml2AttributeProvider>getLogic)
				.toList();
	}

	/**
	 * Each of the four interface bindings is exposed right after it is bound; the private
	 * providers above stay internal.
	 */
	@Override
	protected void configure() {
		bind(Saml2PropagationAttributesFactory.class).to(Saml2PropagationAttributesFactoryImpl.class);
		expose(Saml2PropagationAttributesFactory.class);
		bind(Saml2SsoContinueUriPropagation.class).to(Saml2SsoContinueUriPropagationImpl.class);
		expose(Saml2SsoContinueUriPropagation.class);
		bind(Saml2IdpInitiatedRelayStateProvider.class).to(Saml2IdpInitiatedRelayStateProviderImpl.class);
		expose(Saml2IdpInitiatedRelayStateProvider.class);
		bind(Saml2MetaManager.class).to(Saml2MetaManagerImpl.class);
		expose(Saml2MetaManager.class);
	}

}
