/*
 * Links Guice into a Jersey application whose dependency injection runs on HK2. registerGuice
 * binds the component provider's modules, event subscribers, plugin repository and initialization
 * hooks as HK2 singletons, then registers a Jersey listener. When Jersey finishes initializing,
 * that listener builds a Guice injector from the modules plus a Jersey module. It bridges that
 * injector into HK2, then creates and runs every initialization hook through the injector. So
 * registerGuice must run during configuration, before Jersey initialization ends, or the
 * listener's constructor arguments will not be bound.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.infrastructure.factory.guice.GuiceInjectorFactory;
import com.taldezo.iam.base.infrastructure.injection.GuiceModules;
import com.taldezo.iam.common.api.infrastructure.ApplicationInitializationHook;
import com.taldezo.iam.common.infrastructure.event.EventSubscribers;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.google.inject.Injector;
import com.google.inject.Module;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.core.Configurable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;

public class GuiceConfigurator {

    private final RestApplicationConfig config;
    /**
     * Built once in the constructor and shared by two users: the plugin repository gets its module
     * types for plugin configuration, and the listener gets it through the HK2 binding.
     */
    private final GuiceModules guiceModules;

    /**
     * Creates a new instance of GuiceConfigurator with the given REST application config.
     *
     * @param config The REST application config.
     */
    public GuiceConfigurator(final RestApplicationConfig config) {
        this.config = config;
        this.guiceModules = new GuiceModules(config.applicationComponentProvider().guiceModules());
    }

    /**
     * Registers Guice components with a Configurable and HK2Binders using the given REST application config.
     *
     * @param configurableApplication The Configurable to register the components with.
     * @param binders                 The HK2Binders to register the components with.
     */
    public void registerGuice(final Configurable<?> configurableApplication, final HK2Configurator.HK2Binders binders) {
        final EventSubscribers eventSubscribers = collectEventSubscribers();
        final PluginRepository pluginRepository = createPluginRepository();

        // The hook classes are wrapped in a private record so they can be bound and injected under
        // their own type.
        binders.addSingletonBinderFor(new InitializationHooks(config.applicationComponentProvider().initializationHooks()));
        binders.addSingletonBinderFor(guiceModules);
        binders.addSingletonBinderFor(eventSubscribers);
        binders.addSingletonBinderFor(pluginRepository);
        // Registered as a class, so Jersey creates the listener and injects the singletons bound
        // above into its constructor.
        configurableApplication.register(JerseyEventListener.class);
    }

    private EventSubscribers collectEventSubscribers() {
        return new EventSubscribers(config.applicationComponentProvider().domainEventSubscribers());
    }

    private PluginRepository createPluginRepository() {
        final Collection<Class<?>> pluginLogicTypes = config.applicationComponentProvider().pluginLogics();
        final List<Class<? extends Module>> moduleTypes = guiceModules.getModulesTypesForPluginConfig();
        return new PluginRepository(pluginLogicTypes, moduleTypes);
    }

    /**
     * Wraps the hook classes so they have a distinct injectable type; forEach visits them in the
     * provider's order.
     */
    private record InitializationHooks(Collection<Class<? extends ApplicationInitializationHook>> hooks) {

        public void forEach(Consumer<Class<? extends ApplicationInitializationHook>> consumer) {
            hooks.forEach(consumer);
        }
    }

    /**
     * Builds the Guice injector and runs the initialization hooks once the Jersey application has
     * finished initializing.
     */
    private static final class JerseyEventListener implements ApplicationEventListener {

        private final InjectionManager injectionManager;
        private final ServiceLocator serviceLocator;
        private final GuiceModules guiceModules;
        private final ServletContext servletContext;
        private final InitializationHooks initializationHooks;

        /**
         * Constructs a new instance of JerseyEventListener with the given injection manager, service locator, Guice modules,
         * servlet context, and initialization hooks.
         */
        @Inject
        public JerseyEventListener(
                final InjectionManager injectionManager,
                final ServiceLocator serviceLocator,
                final GuiceModules guiceModules,
                final ServletContext servletContext,
                final InitializationHooks initializationHooks) {
            this.injectionManager = injectionManager;
            this.serviceLocator = serviceLocator;
            this.guiceModules = guiceModules;
            this.servletContext = servletContext;
            this.initializationHooks = initializationHooks;
        }

        @Override
        public void onEvent(final ApplicationEvent event) {
            // Every other application event is ignored, so the injector is built only at this
            // point.
            if (event.getType() == ApplicationEvent.Type.INITIALIZATION_APP_FINISHED) {
                // The modules are copied into a new list, so adding the Jersey module leaves the
                // shared GuiceModules unchanged.
                List<Module> modules = new ArrayList<>(guiceModules.getGuiceModules());
                modules.add(new JerseyModule(injectionManager));
                // The injector is created from a factory obtained for this servlet context, with
                // the application modules plus the Jersey module.
                final Injector injector = GuiceInjectorFactory.factoryFromGlobalInjector(servletContext).createInjector(modules);

                GuiceBridge bridge = GuiceBridge.getGuiceBridge();
                // The HK2 service locator must be initialized for the Guice bridge before the
                // GuiceIntoHK2Bridge service can be looked up from it.
                bridge.initializeGuiceBridge(serviceLocator);
                final GuiceIntoHK2Bridge guiceBridge = serviceLocator.getService(GuiceIntoHK2Bridge.class);
                // After this call, HK2 can resolve services from the new Guice injector.
                guiceBridge.bridgeGuiceInjector(injector);

                // Each hook is created by the Guice injector, so it can use Guice bindings, and it
                // runs only after the bridge is in place.
                initializationHooks.forEach(initializer -> injector.getInstance(initializer).onAppInitializationFinished());
            }
        }

        @Override
        public RequestEventListener onRequest(RequestEvent requestEvent) {
            // Returning null means this listener does not follow individual requests.
            return null;
        }
    }
}
