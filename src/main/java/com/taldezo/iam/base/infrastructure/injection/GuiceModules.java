package com.taldezo.iam.base.infrastructure.injection;

import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

public final class GuiceModules {

    private final Collection<Class<? extends com.google.inject.Module>> modulesFromClasspath;

    public List<com.google.inject.Module> getGuiceModules() {
        return modulesFromClasspath
                .stream()
                .filter(cls -> !cls.isAnnotationPresent(ModuleForConfig.class))
                .filter(cls -> !cls.isAnnotationPresent(SkipAutoRegistration.class))
                .filter(clazz -> !Modifier.isAbstract(clazz.getModifiers()))
                .map(ReflectionHelper::newInstance)
                .map(com.google.inject.Module.class::cast)
                .toList();
    }

    public List<Class<? extends com.google.inject.Module>> getModulesTypesForPluginConfig() {
        return modulesFromClasspath
                .stream()
                .filter(cls -> cls.isAnnotationPresent(ModuleForConfig.class))
                .toList();
    }

    @lombok.Generated
    @SuppressFBWarnings(justification = "generated code")
    public GuiceModules(Collection<Class<? extends com.google.inject.Module>> modulesFromClasspath) {
        this.modulesFromClasspath = modulesFromClasspath;
    }
}
