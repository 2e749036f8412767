/*
 * Fills a Jersey ResourceConfig in a fixed sequence and logs how long each step took at debug
 * level. It sets the application name and registers the JAX-RS component classes, then registers
 * HK2 binders, Guice, Orika mappings and Jackson. The binders returned by the HK2 step are passed
 * to both Guice and Jackson, so HK2 has to run before either of them.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.infrastructure.jackson.JacksonConfigurator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Stopwatch;

import jakarta.ws.rs.core.Configurable;

import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.server.ResourceConfig;

public class RestConfigurator {

    private static final ELogger LOG = ELoggerFactory.getLogger(RestConfigurator.class);

    private final RestApplicationConfig restConfig;
    private final ResourceConfig configurableApplication;

    public RestConfigurator(ResourceConfig configurableApplication, RestApplicationConfig restConfig) {
        this.configurableApplication = configurableApplication;
        this.restConfig = restConfig;
    }

    public void configure() {
        // One stopwatch is reset and restarted before each step, so each debug line shows only
        // that step's milliseconds and not a running total.
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.reset().start();
        configurableApplication
                .setApplicationName(restConfig.applicationName())
                .registerClasses((Class[]) restConfig.applicationComponentProvider().jaxRsComponents().toArray(Class[]::new));
        LOG.debug("JAX-RS: " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        stopwatch.reset().start();
        final HK2Configurator.HK2Binders binders = new HK2Configurator().registerHk2Binders((Configurable) configurableApplication);
        LOG.debug("HK2: " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        stopwatch.reset().start();
        final GuiceConfigurator guiceConfigurator = new GuiceConfigurator(restConfig);
        // Guice receives the configuration and the HK2 binders from the step above.
        guiceConfigurator.registerGuice((Configurable) configurableApplication, binders);
        LOG.debug("Guice: " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        stopwatch.reset().start();
        new OrikaMapperConfigurator().registerOrikaMappings((Configurable) configurableApplication, restConfig);
        LOG.debug("Orika: " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        stopwatch.reset().start();
        // Jackson runs last and reuses the same HK2 binders.
        new JacksonConfigurator().configureJackson((Configurable) configurableApplication, binders);
        LOG.debug("Jackson: " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
    }
}
