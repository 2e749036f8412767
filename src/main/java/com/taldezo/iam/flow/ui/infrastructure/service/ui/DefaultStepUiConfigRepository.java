/*
 * Maps a step config type and action to the creator of that step's default UI, using two tables
 * that subclasses supply. One table holds creators scanned from the flow type's packages; the
 * other holds custom creators from the packages of its application extensions. The static helpers
 * build these tables by classpath scan. createDefaultUiSettings searches the custom table first
 * and falls back to the default one, so a custom creator hides the default creator for the same
 * screen. Creator instances come from the injected factories, resolved per call.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.api.domain.service.CustomStepUiCreator;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.DefaultUiCreator;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import jakarta.inject.Provider;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The default UIs of the steps of one flow type: the creators found in the packages of the flow
 * type, and the custom creators of its application extensions. A custom creator wins over a default
 * one for the same screen.
 */
public abstract class DefaultStepUiConfigRepository {

    private final Provider<StepUiSettingsCreatorFactory> creatorFactory;
    private final Provider<CustomStepUiCreatorFactory> customCreatorFactory;

    protected DefaultStepUiConfigRepository(Provider<StepUiSettingsCreatorFactory> creatorFactory,
                                            Provider<CustomStepUiCreatorFactory> customCreatorFactory) {
        this.creatorFactory = creatorFactory;
        this.customCreatorFactory = customCreatorFactory;
    }

    /**
     * Queried on every call of createDefaultUiSettings. Each key's step config type and optional
     * action decide which creator class builds that screen.
     */
    protected abstract Map<ScreenConfig, Class<? extends StepUiSettingsCreator>> defaultStepUiCreators();

    protected abstract Map<ScreenConfig, Class<? extends CustomStepUiCreator>> customStepUiCreators();

    /**
     * @throws FailureException if the step has no default UI for the action
     */
    public StepUiSettings createDefaultUiSettings(FlowStepConfig stepConfig, StepAction action) {
        // ScreenConfig.lookup runs on each table separately. As a result, a custom creator
        // registered only for a superclass still beats a default creator registered for the exact
        // config class.
        var custom = ScreenConfig.lookup(customStepUiCreators(), stepConfig, action);
        if (custom.isPresent()) {
            return customCreatorFactory.get().createUiSettings(custom.get(), stepConfig, action);
        }
        // The error message names only the step config class, not the action.
        return ScreenConfig.lookup(defaultStepUiCreators(), stepConfig, action)
                .map(creatorClass -> creatorFactory.get().create(creatorClass).createUiSettings(stepConfig, action))
                .orElseThrow(() -> new FailureException("No default UI for step " + stepConfig.getClass().getName()));
    }

    /**
     * Finds the creators in the given package and its subpackages.
     */
    protected static Map<ScreenConfig, Class<? extends StepUiSettingsCreator>> scanDefaultUiCreatorClasses(String packageName) {
        return scanUiCreatorClasses(StepUiSettingsCreator.class, packageName);
    }

    /**
     * Finds the custom creators in the packages of the application extensions of the given type.
     */
    protected static Map<ScreenConfig, Class<? extends CustomStepUiCreator>> loadCustomUiCreatorClasses(
            Class<? extends ApplicationExtension> extensionType) {
        // ServiceLoader.stream lists providers without instantiating them; only the packages of
        // their classes are used, with duplicates removed. With no registered extension the array
        // is empty, and the scan returns an empty table.
        String[] packages = ServiceLoader.load(extensionType).stream()
                .map(provider -> provider.type().getPackageName())
                .distinct()
                .toArray(String[]::new);
        return scanUiCreatorClasses(CustomStepUiCreator.class, packages);
    }

    /**
     * @return the step config types that have a UI creator
     */
    protected static Set<Class<? extends FlowStepConfig>> extractStepConfigClasses(Map<ScreenConfig, ?> defaultCreators,
                                                                                   Map<ScreenConfig, ?> customCreators) {
        // Screens that share a config class, whether action-specific or for all actions and from
        // either table, contribute that class only once.
        return Stream.concat(defaultCreators.keySet().stream(), customCreators.keySet().stream())
                .map(ScreenConfig::stepConfigClass)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static <T> Map<ScreenConfig, Class<? extends T>> scanUiCreatorClasses(Class<T> creatorType, String... packages) {
        Map<ScreenConfig, Class<? extends T>> creators = new HashMap<>();
        // Without packages no scan runs, and the result is an empty immutable table.
        if (packages.length == 0) {
            return Map.of();
        }
        // try-with-resources closes the scan result after all matching classes have been loaded.
        try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages(packages).scan()) {
            for (ClassInfo classInfo : scan.getClassesWithAnnotation(DefaultUiCreator.class.getName())) {
                // Annotated classes of the other creator kind are skipped, so default and custom
                // creators can share the annotation and even a package.
                if (!classInfo.implementsInterface(creatorType.getName())) {
                    continue;
                }
                Class<? extends T> creatorClass = classInfo.loadClass(creatorType);
                for (ScreenConfig screen : creatableScreens(creatorClass)) {
                    // Listing the same class twice for one screen is accepted. Two different
                    // classes for one screen fail the whole scan with FailureException naming
                    // both.
                    Class<? extends T> previous = creators.put(screen, creatorClass);
                    if (previous != null && !previous.equals(creatorClass)) {
                        throw new FailureException("Screen " + screen + " has two UI creators: "
                                + previous.getName() + " and " + creatorClass.getName());
                    }
                }
            }
        }
        // The returned table is immutable, so the subclasses' tables cannot be changed afterwards.
        return Map.copyOf(creators);
    }

    private static Set<ScreenConfig> creatableScreens(Class<?> creatorClass) {
        Class<? extends CreatableScreenConfigsDefinition> definition = creatorClass.getAnnotation(DefaultUiCreator.class).value();
        try {
            return new HashSet<>(definition.getDeclaredConstructor().newInstance().creatableScreenConfigs());
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new FailureException("Cannot read the screens of UI creator " + creatorClass.getName() + ": " + e.getMessage());
        }
    }
}
