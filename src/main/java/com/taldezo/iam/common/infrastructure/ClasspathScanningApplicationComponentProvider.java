/*
 * Finds application components by scanning the classpath once, at construction. It uses the
 * configured package roots to find JAX-RS providers and resources, Guice modules, domain event
 * subscribers and bean mappers. It takes plugin logics from the scanner directly and never finds
 * initialization hooks. Bean mappers are not created during the scan. Each is wrapped in a
 * consumer that builds it by reflection when a MapperConfiguration is supplied. The getters only
 * return what the constructor collected, and a debug line reports the counts.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.common.api.infrastructure.ApplicationComponentProvider;
import com.taldezo.iam.common.api.infrastructure.ApplicationInitializationHook;
import com.taldezo.iam.common.api.infrastructure.mapper.MapperConfiguration;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Stopwatch;
import com.google.inject.Module;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.classgraph.ClassInfoList;
import io.github.classgraph.PackageInfo;
import io.github.classgraph.ScanResult;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ma.glasnost.orika.MapperFactory;

public final class ClasspathScanningApplicationComponentProvider implements ApplicationComponentProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(ClasspathScanningApplicationComponentProvider.class);

    private final Collection<Class<?>> jaxRsComponents;

    private final Collection<Class<? extends Module>> guiceModules;

    private final Collection<Class<?>> pluginLogics;

    private final Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers;

    private final Collection<Consumer<MapperConfiguration>> beanMappers;

    /**
     * This provider never contributes initialization hooks; the list stays empty.
     */
    private final Collection<Class<? extends ApplicationInitializationHook>> initializationHooks = Collections.emptyList();

    /**
     * Create a new ClasspathScanningApplicationComponentProvider.
     *
     * @param applicationName  the application name, used only for logging
     * @param packageBasePaths the application package base paths
     */
    public ClasspathScanningApplicationComponentProvider(final String applicationName, final RestApplicationPackages packageBasePaths) {
        // The scan result is fetched before the stopwatch starts, so the logged time covers only
        // filtering and loading, not the scan itself.
        final ScanResult scanResult = ApplicationComponentClasspathScanner.getScanResult();
        final Stopwatch stopwatch = Stopwatch.createStarted();

        // A class counts as a JAX-RS component if it carries either @Provider or @Path and lies
        // under one of the JAX-RS packages.
        this.jaxRsComponents = classesInPackages(scanResult, packageBasePaths.jaxRs())
                .flatMap(c -> Stream.concat(
                        ApplicationComponentClasspathScanner.classesWithAnnotation(c, Provider.class),
                        ApplicationComponentClasspathScanner.classesWithAnnotation(c, Path.class)))
                .collect(Collectors.toList());

        // Module classes are looked up under the dependency-provider packages.
        final List<ClassInfoList> dependencyProviderClasses = classesInPackages(scanResult, packageBasePaths.dependencyProviders()).toList();

        this.guiceModules = dependencyProviderClasses.stream()
                .flatMap(c -> classesImplementingInterface(c, Module.class))
                .collect(Collectors.toList());

        // Plugin logics come straight from the scanner and are not limited to the configured
        // packages.
        this.pluginLogics = ApplicationComponentClasspathScanner.getPluginLogics();

        this.domainEventSubscribers = classesInPackages(scanResult, packageBasePaths.domainEventSubscribers())
                .flatMap(c -> classesImplementingInterface(c, DomainEventSubscriber.class))
                .collect(Collectors.toList());

        // Every class under the bean-mapper packages is loaded. Only those with a one-argument
        // constructor taking a MapperFactory or a MapperConfiguration are kept, each turned into a
        // consumer that creates the mapper later.
        this.beanMappers = classesInPackages(scanResult, packageBasePaths.beanMappers())
                .map(ClassInfoList::loadClasses)
                .flatMap(Collection::stream)
                .filter(ClasspathScanningApplicationComponentProvider::hasValidMapperConstructor)
                .map(ClasspathScanningApplicationComponentProvider::toMapperConfigurationConsumer)
                .collect(Collectors.toList());

        // The elapsed time is read here, after all categories are collected.
        LOG.debug(String.format("Initial component configuration of REST application \"%s\" completed (took %s ms) - %s",
                applicationName, stopwatch.elapsed(TimeUnit.MILLISECONDS), stats()));
    }

    /**
     * Builds a summary such as "[jaxRsComponents: 3, guiceModules: 1, pluginLogics: 0,
     * domainEventSubscribers: 2, beanMappers: 4]". Initialization hooks are left out, since there
     * are never any.
     */
    private String stats() {
        String counts = String.join(", ",
                "jaxRsComponents: " + jaxRsComponents.size(),
                "guiceModules: " + guiceModules.size(),
                "pluginLogics: " + pluginLogics.size(),
                "domainEventSubscribers: " + domainEventSubscribers.size(),
                "beanMappers: " + beanMappers.size());

        return "[" + counts + "]";
    }

    /**
     * When a class offers both constructor kinds, the MapperConfiguration one wins. Otherwise the
     * mapper is built from the configuration's MapperFactory. The new instance is discarded, so
     * any effect must come from its constructor.
     */
    private static Consumer<MapperConfiguration> toMapperConfigurationConsumer(final Class<?> beanMapper) {
        return mapperConfiguration -> {
            try {
                if (acceptsMapperConfiguration(beanMapper)) {
                    createBeanMapper(beanMapper, mapperConfiguration);
                } else {
                    createBeanMapper(beanMapper, mapperConfiguration.getMapperFactory());
                }
            } catch (final ReflectiveOperationException e) {
                // Reflection failures are checked exceptions, which Consumer.accept cannot throw,
                // so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * getDeclaredConstructor needs a parameter declared exactly as MapperConfiguration.
     * setAccessible lets non-public constructors be called.
     */
    private static void createBeanMapper(Class<?> beanMapper, MapperConfiguration mapperConfiguration) throws ReflectiveOperationException {
        final Constructor<?> constructor = beanMapper.getDeclaredConstructor(MapperConfiguration.class);
        constructor.setAccessible(true);
        constructor.newInstance(mapperConfiguration);
    }

    /**
     * Same as above, but for a constructor declared with exactly a MapperFactory parameter.
     */
    private static void createBeanMapper(Class<?> beanMapper, MapperFactory mapperFactory) throws ReflectiveOperationException {
        final Constructor<?> constructor = beanMapper.getDeclaredConstructor(MapperFactory.class);
        constructor.setAccessible(true);
        constructor.newInstance(mapperFactory);
    }

    /**
     * Maps each package name to all classes under it, including subpackages. Names the scan result
     * does not know return null and are skipped, so a wrong package name yields no components
     * rather than an error.
     */
    private static Stream<ClassInfoList> classesInPackages(ScanResult scanResult, String... packages) {
        return Stream.of(packages)
                .map(scanResult::getPackageInfo)
                .filter(Objects::nonNull)
                .map(PackageInfo::getClassInfoRecursive);
    }

    /**
     * Matches by interface name, then loads each match typed as the interface.
     */
    private static <T> Stream<Class<T>> classesImplementingInterface(ClassInfoList c, Class<T> interfaceType) {
        return c.filter(it -> it.implementsInterface(interfaceType.getName()))
                .loadClasses(interfaceType).stream();
    }

    /**
     * Used as the bean-mapper filter: a class qualifies if any declared constructor, including
     * non-public ones, has one of the two accepted parameter kinds.
     */
    private static boolean hasValidMapperConstructor(final Class<?> type) {
        return acceptsMapperFactory(type) || acceptsMapperConfiguration(type);
    }

    private static boolean acceptsMapperFactory(final Class<?> type) {
        return Stream.of(type.getDeclaredConstructors())
                .anyMatch(ClasspathScanningApplicationComponentProvider::acceptsMapperFactory);
    }

    private static boolean acceptsMapperFactory(final Constructor<?> constructor) {
        return isConstructorWithArgumentOfType(constructor, MapperFactory.class);
    }

    private static boolean acceptsMapperConfiguration(final Class<?> type) {
        return Stream.of(type.getDeclaredConstructors())
                .anyMatch(ClasspathScanningApplicationComponentProvider::acceptsMapperConfiguration);
    }

    private static boolean acceptsMapperConfiguration(final Constructor<?> constructor) {
        return isConstructorWithArgumentOfType(constructor, MapperConfiguration.class);
    }

    /**
     * True only for a constructor with exactly one parameter whose declared type is the given type
     * or one of its supertypes. A (MapperFactory f) constructor matches MapperFactory; a
     * two-parameter constructor never matches.
     */
    private static boolean isConstructorWithArgumentOfType(Constructor<?> constructor, final Class<?> type) {
        return constructor.getParameters().length == 1 && constructor.getParameters()[0].getType().isAssignableFrom(type);
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<?>> jaxRsComponents() {
        // Returns the list built in the constructor; the same holds for every getter below.
        return jaxRsComponents;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends Module>> guiceModules() {
        return guiceModules;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<?>> pluginLogics() {
        return pluginLogics;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers() {
        return domainEventSubscribers;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Consumer<MapperConfiguration>> beanMappers() {
        return beanMappers;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends ApplicationInitializationHook>> initializationHooks() {
        return initializationHooks;
    }
}
