/*
 * Configures the user-identifying step of a SAML2 SP flow from its step config. The step's SP
 * entity ID drives the lookup of the flow SP config. That config in turn yields the
 * attribute-to-tag mappings and the attribute import rules. The module also exposes the
 * authentication method, a fresh SP-initiated SSO id, and the URI factory, importer and tag
 * service bindings, while the flow SP config itself stays private.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2SpAssertionStringAttributeImportConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AssertionAttributeImport;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AssertionAttributesImporter;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AssertionAttributesImporterImpl;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AttributeNameToTagMapping;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoUriFactory;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;
import com.taldezo.iam.saml2.domain.service.Saml2TagsFromAttributesService;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2TagsFromAttributesServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collection;
import java.util.List;

@ModuleForConfig(Saml2UserIdentifyingStepConfig.class)
public final class Saml2UserIdentifyingStepModule extends PrivateModule {

	@Provides
	Saml2FlowSpConfig provideSpConfig(
			Saml2FlowSpConfigService spConfigService, Saml2SpEntityId entityId
	) {
		// Fails with a FailureException when no flow SP config exists for the entity ID; the ID is
		// quoted through LogUtil before it is put into the message.
		return spConfigService.findFlowSpConfig(entityId)
				.orElseThrow(() -> new FailureException("Missing SAML 2.0 flow SP config "
						+ "for SP entity ID " + LogUtil.logSafeQuote(entityId)));
	}

	@Provides
	@Exposed
	Saml2SpEntityId provideSaml2SpEntityId(Saml2UserIdentifyingStepConfig config) {
		return config.getSaml2SpEntityId();
	}

	@Provides
	@Exposed
	List<Saml2AttributeNameToTagMapping> provideSaml2AttributeNameToTagMappings(
			Saml2FlowSpConfig spConfig, PluginConfigToLogic configToLogic
	) {
		// Each mapping config is turned into its logic object through PluginConfigToLogic and then
		// cast, so logic of another type throws ClassCastException; the resulting list is
		// unmodifiable and keeps the configured order.
		return spConfig.getAttributeNameToTagMappingConfigs()
				.stream()
				.map(configToLogic::getLogic)
				.map(Saml2AttributeNameToTagMapping.class::cast)
				.toList();
	}

	@Provides
	@Exposed
	AuthenticationMethod provideAuthenticationMetthod(Saml2UserIdentifyingStepConfig config) {
		return config.getAuthenticationMethod();
	}

	@Provides
	@Exposed
	Saml2SpInitiatedSsoId provideSaml2SpInitiatedSsoId() {
		// This binding is unscoped, so each injection point receives its own newly created id;
		// consumers that must share one id need the same injected instance.
		return Saml2SpInitiatedSsoId.newSpInitiatedSsoId();
	}

	@Provides
	@Exposed
	Collection<? extends Saml2AssertionAttributeImport> provideSaml2AssertionAttributeImports(Saml2FlowSpConfig config) {
		// Keeps the order of the configured imports; an empty configuration yields an empty,
		// unmodifiable list.
		return config.getAttributesToImport()
				.stream()
				.map(this::mapSingleAttributeImport)
				.toList();
	}

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedSsoUriFactory.class).to(Saml2SpInitiatedSsoUriFactoryImpl.class);
		expose(Saml2SpInitiatedSsoUriFactory.class);
		bind(Saml2AssertionAttributesImporter.class).to(Saml2AssertionAttributesImporterImpl.class);
		expose(Saml2AssertionAttributesImporter.class);
		bind(Saml2TagsFromAttributesService.class).to(Saml2TagsFromAttributesServiceImpl.class);
		expose(Saml2TagsFromAttributesService.class);
	}

	private Saml2AssertionAttributeImport mapSingleAttributeImport(Saml2SpAssertionStringAttributeImportConfig config) {
		// failIfEmpty selects a mandatory import and otherwise an optional one; both variants
		// carry the same attribute name and key.
		return config.isFailIfEmpty()
				? Saml2AssertionAttributeImport.mandatoryAssertionAttribute(config.getAttributeName(), config.getKey())
				: Saml2AssertionAttributeImport.optionalAssertionAttribute(config.getAttributeName(), config.getKey());
	}
}
