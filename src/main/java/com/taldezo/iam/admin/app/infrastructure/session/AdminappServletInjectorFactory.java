/*
 * Builds a Guice injector for the admin app's servlets from a factory obtained through the servlet
 * context, then hands out session, request, configuration and content security policy objects from
 * it. The constructor assembles the injector once from the listed modules plus a private module
 * that supplies the plugin repository. Each getter then asks that shared injector for an instance
 * on demand, so what comes back follows whatever scope the modules bind. The constructor must
 * finish before any getter can be used.
 */
package com.taldezo.iam.admin.app.infrastructure.session;

import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminLogMessageProcessorModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappConfigurationModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappContentSecurityPolicyServiceModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappRedisLegacyKeyHelperModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappRestConfigModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappSessionModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappSessionServiceModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappSessionTimeoutSettingsModule;
import com.taldezo.iam.admin.app.infrastructure.factory.shared.AdminappStateRepositoryModule;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.infrastructure.factory.guice.GuiceInjectorFactory;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.factory.Aes128GcmStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.AirlockControlCookieServiceModule;
import com.taldezo.iam.common.infrastructure.factory.CommonLoggingModule;
import com.taldezo.iam.common.infrastructure.factory.CommonRestInfrastructureModule;
import com.taldezo.iam.common.infrastructure.factory.ExpertModeRedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.factory.HttpRequestInformationModule;
import com.taldezo.iam.common.infrastructure.factory.MigratingStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.factory.RedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.common.infrastructure.servlet.ServletInjectorFactory;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.google.inject.Exposed;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import jakarta.inject.Singleton;
import jakarta.servlet.ServletContext;

import java.util.Set;

/**
 * Provides an injector that gives the possibility for servlet initialization.
 */
public final class AdminappServletInjectorFactory implements ServletInjectorFactory {

	/**
	 * Set once in the constructor and read by every getter; it is never replaced.
	 */
	private final Injector injector;

	/**
	 * Creates the injector for servlet initialization.
	 *
	 * @param servletContext servlet context
	 */
	public AdminappServletInjectorFactory(final ServletContext servletContext) {
		// Guice refuses to create an injector when two of these modules bind the same key, so a
		// module added to this list must not repeat a binding another one already makes.
		this.injector = GuiceInjectorFactory.factoryFromGlobalInjector(servletContext)
				.createInjector(
						new AdminLogMessageProcessorModule(),
						new AdminappConfigurationModule(),
						new AdminappContentSecurityPolicyServiceModule(),
						new AdminappRedisLegacyKeyHelperModule(),
						new AdminappRestConfigModule(),
						new AdminappSessionModule(),
						new AdminappSessionServiceModule(),
						new AdminappSessionTimeoutSettingsModule(),
						new AdminappStateRepositoryModule(),
						new AirlockControlCookieServiceModule(),
						new CommonLoggingModule(),
						new CommonRestInfrastructureModule(),
						new HttpRequestInformationModule(),
						new PluginConfigToLogicModule(),
						new PluginRepositoryModule());
	}

	public IamSessionService<AdminappSession> getSessionRepository() {
		// The anonymous Key subclass keeps the type argument AdminappSession, which a plain class
		// literal would lose to erasure, so the lookup matches only the parameterized binding.
		return injector.getInstance(new Key<IamSessionService<AdminappSession>>() {
		});
	}

	public AdminappSession getAdminappSession() {
		// Each call asks the injector again; whether the same session object comes back depends on
		// the scope its module gives the binding, not on this class.
		return injector.getInstance(AdminappSession.class);
	}

	public SessionId getSessionId() {
		return injector.getInstance(SessionId.class);
	}

	public HttpRequestInformationService getHttpRequestInformationService() {
		// A TypeLiteral of a non-generic type yields the same key as the class literal, so this
		// finds the ordinary binding of the service.
		return injector.getInstance(Key.get(new TypeLiteral<HttpRequestInformationService>() {
		}));
	}

	public Adminapp getAdminapp() {
		return injector.getInstance(Adminapp.class);
	}

	@Override
	public ContentSecurityPolicyService getContentSecurityPolicyService() {
		return injector.getInstance(ContentSecurityPolicyService.class);
	}

	/**
	 * A PrivateModule hides its bindings from the other modules; only the PluginRepository
	 * returned by the exposed provider becomes visible to the rest of the injector.
	 */
	private static class PluginRepositoryModule extends PrivateModule {
		/**
		 * With singleton scope, the classpath scan and the construction of the set run at most
		 * once per injector, on the first request for the repository.
		 */
		@Singleton
		@Provides
		@Exposed
		PluginRepository providePluginRepository() {
			// Set.of throws on duplicate or null elements, so each of these four module classes
			// may appear only once; they are passed together with the plugin logics found by the
			// scanner.
			return new PluginRepository(ApplicationComponentClasspathScanner.getPluginLogics(), Set.of(
					Aes128GcmStateEncryptionModule.class,
					ExpertModeRedisStateRepositoryModule.class,
					MigratingStateEncryptionModule.class,
					RedisStateRepositoryModule.class
			));
		}

		/**
		 * Left empty because the only binding comes from the provider method, yet Guice requires
		 * every PrivateModule to implement configure.
		 */
		@Override
		protected void configure() {
		}
	}
}
