/*
 * Builds a RestApplicationConfig from extension classes registered with ServiceLoader under the
 * subclass's SPI type. Packages named by RestApplicationConfiguration annotations on those classes
 * feed one classpath-scanning component provider. Any extension class that itself implements
 * ApplicationComponentProvider is instantiated reflectively. The scanning provider, if there is
 * one, comes first in the resulting list; subclasses supply the application name and the SPI type.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.api.infrastructure.ApplicationComponentProvider;
import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

import java.util.Collection;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class RestApplicationDefinition {

    public RestApplicationConfig getRestConfig() {

        final Collection<Class<?>> extensions = loadExtensions();
        final Collection<ApplicationComponentProvider> providers = flatMapToApplicationComponentsProviders( extensions );
        return new DefaultRestApplicationConfig( applicationName(), providers );
    }


    private Collection<Class<?>> loadExtensions() {

        // Provider::type yields each implementation class without creating an instance, so only
        // classes that are component providers get instantiated later.
        ServiceLoader<? extends ApplicationExtension> loader = ServiceLoader.load( applicationExtensionSpi() );
        return loader.stream()
            .map( ServiceLoader.Provider::type )
            .collect( Collectors.toList() );
    }

    private Collection<ApplicationComponentProvider> flatMapToApplicationComponentsProviders( Collection<Class<?>> extensions ) {

        return Stream.concat(
                mapToClasspathScanningApplicationComponentsProvider( extensions ).stream(),
                mapToApplicationComponentsProvider( extensions ) )
            .collect( Collectors.toList() );
    }

    private Optional<ClasspathScanningApplicationComponentProvider> mapToClasspathScanningApplicationComponentsProvider( Collection<Class<?>> extensions ) {

        Collection<RestApplicationConfiguration> annotations = extensions.stream()
            .map( c -> c.getAnnotation( RestApplicationConfiguration.class ) )
            .flatMap( Stream::ofNullable )
            .collect( Collectors.toList() );
        RestApplicationPackages packages = new RestApplicationPackages( annotations );

        // When the annotations name no packages, no scanning provider is created.
        if ( packages.all().length > 0 ) {
            return Optional.of( new ClasspathScanningApplicationComponentProvider( applicationName(), packages ) );
        }
        return Optional.empty();
    }

    private Stream<ApplicationComponentProvider> mapToApplicationComponentsProvider( Collection<Class<?>> configs ) {

        // A class that is both annotated and a provider contributes its packages and also its own
        // instance.
        return configs.stream()
            .filter( ApplicationComponentProvider.class::isAssignableFrom )
            .map( ReflectionHelper::newInstance )
            .map( ApplicationComponentProvider.class::cast );
    }

    protected abstract String applicationName();

    protected abstract Class<? extends ApplicationExtension> applicationExtensionSpi();
}
