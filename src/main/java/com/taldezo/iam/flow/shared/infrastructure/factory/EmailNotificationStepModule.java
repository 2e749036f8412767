/*
 * Guice private module for the email notification step. Plugin configurations from
 * EmailNotificationStepConfig are turned into an email sender, a recipient-address provider and a
 * list of value-map providers, using PluginConfigToLogic. The current locale is also exposed as a
 * plain Locale.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.email.EmailSenderService;
import com.taldezo.iam.common.domain.service.email.EmailSenderServiceImpl;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.step.email.EmailNotificationStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Locale;

@ModuleForConfig(EmailNotificationStepConfig.class)
public class EmailNotificationStepModule extends PrivateModule {

	@Exposed
	@Provides
	EmailSenderService provideEmailSenderService(
			final EmailNotificationStepConfig config,
			final StringResourceProvider stringResourceProvider) {
		// Resource keys, the email service, and the HTML and escaping flags come from the config.
		// Texts are resolved through the injected StringResourceProvider.
		return EmailSenderServiceImpl.builder()
				.bodyResourceKey(config.getBodyResourceKey())
				.subjectResourceKey(config.getSubjectResourceKey())
				.emailService(config.getEmailService())
				.sendAsHtml(config.isSendAsHtml())
				.htmlEscapingEnabled(config.isEscapeHtmlValues())
				.stringResourceProvider(stringResourceProvider)
				.build();
	}

	@Exposed
	@Provides
	Locale provideLocale(final CurrentLocale currentLocale) {
		return currentLocale.get();
	}

	@Exposed
	@Provides
	ValueProvider<String> provideRecipientAddressValueProvider(
			final EmailNotificationStepConfig config,
			final PluginConfigToLogic toLogic) {
		// The cast to ValueProvider<String> is unchecked. The configured recipient-address plugin
		// must really yield strings, otherwise the failure shows up later, when a value is read.
		return (ValueProvider<String>) toLogic.getLogic(config.getRecipientAddressProvider());
	}

	@Provides
	@Exposed
	List<ValueMapProvider> provideValueMapProviderList(
			final EmailNotificationStepConfig config,
			final PluginConfigToLogic toLogic) {
		// Each value-map provider config is converted in config order. Stream.toList() returns an
		// unmodifiable list, and an empty config gives an empty list.
		return config.getValueMapProviders()
				.stream()
				.map(valueMapProviderConfig -> (ValueMapProvider) toLogic.getLogic(valueMapProviderConfig))
				.toList();
	}

	protected void configure() {
	}
}
