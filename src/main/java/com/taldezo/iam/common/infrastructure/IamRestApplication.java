/*
 * Base Jersey ResourceConfig whose constructor does the whole setup. It sets two server
 * properties, applies the REST configuration obtained from the application definition, registers
 * the user and identity parameter converter providers, and then calls the overridable configure
 * hook so subclasses add their components last. The time taken is logged, and the shared classpath
 * scan result is cleared once all Jersey applications are initialized.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.application.UserParamConverterProvider;
import com.taldezo.iam.common.application.identity.IdentityParamConverterProvider;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.base.Stopwatch;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.core.Configurable;

import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.server.ResourceConfig;

public abstract class IamRestApplication extends ResourceConfig {

    public static final ELogger LOGGER = ELoggerFactory.getLogger( IamRestApplication.class );


    @SuppressWarnings( "checkstyle:OverloadMethodsDeclarationOrder" )
    @SuppressFBWarnings( value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", justification = "\"configure()\" is an API extension point" )
    public IamRestApplication( RestApplicationDefinition restConfigProvider ) {

        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info( LogTypes.SERVER_INFO_SYS, String.format( "Initializing REST application \"%s\"...", restConfigProvider.applicationName() ) );
        property( "jersey.config.server.response.setStatusOverSendError", true );
        property( "jersey.config.server.wadl.disableWadl", true );
        final RestApplicationConfig restConfig = restConfigProvider.getRestConfig();
        new RestConfigurator( this, restConfig ).configure();
        register( UserParamConverterProvider.class );
        register( IdentityParamConverterProvider.class );

        // This runs inside the constructor, so a subclass override executes before that subclass's
        // own fields are initialized.
        configure( this );
        LOGGER.info( LogTypes.SERVER_INFO_SYS, String.format( "REST application \"%s\" initialized (took %s ms)", restConfigProvider.applicationName(), stopwatch.elapsed(
            TimeUnit.MILLISECONDS ) ) );

        // the classpath scan result is only needed while the applications are initialized
        ApplicationComponentClasspathScanner.clearScanResultIfAllJerseyAppsInitialized();
    }

    /**
     * Extension point that does nothing by default; it receives this application as the
     * Configurable.
     */
    public void configure( Configurable<?> configurableApplication ) {

    }

}
