/*
 * Inspects Guice modules and private elements for bindings placed in the servlet request or
 * session scope, and for explicit bindings of given raw types. GuiceInjectorFactory uses it to
 * report @ModuleForConfig modules with servlet-scoped bindings and servlet-scoped unexposed keys
 * bound in more than one private module. Findings come back either as a set of modules or as a
 * GuiceKeySourceMap grouping binding sources by key.
 */
package com.taldezo.iam.base.infrastructure.factory.guice;

import static com.taldezo.iam.base.infrastructure.factory.guice.GuicePrivateElements.privateElements;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Binding;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.Stage;
import com.google.inject.servlet.RequestScoped;
import com.google.inject.servlet.ServletScopes;
import com.google.inject.servlet.SessionScoped;
import com.google.inject.spi.Elements;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class GuiceBindingsValidator {

    public static GuiceBindingsValidator bindingsValidator() {
        return new GuiceBindingsValidator();
    }

    /**
     * Checks both the module's own top-level bindings and the bindings inside the private modules
     * it installs; a module is kept as soon as one of them is request or session scoped.
     */
    public Collection<? extends Module> moduleForConfigUsingServletScopes(Iterable<? extends Module> elements) {
        return StreamSupport.stream(elements.spliterator(), false)
                .filter(GuiceBindingsValidator::isAnnotedWithModuleForConfig)
                .filter(module -> Stream.concat(privateElements(module).streamAllBindings(),
                                Elements.getElements(Stage.PRODUCTION, module).stream()
                                        .filter(Binding.class::isInstance)
                                        .map(element -> (Binding<?>) element))
                        .anyMatch(GuiceBindingsValidator::isServletScoped))
                .collect(Collectors.toUnmodifiableSet());
    }

    private static boolean isAnnotedWithModuleForConfig(com.google.inject.Module module) {
        return module.getClass().isAnnotationPresent(ModuleForConfig.class);
    }

    public GuiceKeySourceMap unexposedBindingsWithServletScopesCollision(GuicePrivateElements guicePrivateElements) {

        GuiceKeySourceMap offendingMappings = GuiceKeySourceMap.emptyMap();

        guicePrivateElements.streamAllUnexposedBindings()
                .filter(GuiceBindingsValidator::isServletScoped)
                .forEach(offendingMappings::add);

        // Example: a request-scoped key bound unexposed in two private modules has two sources and
        // is kept; bound in only one, it is dropped.
        return offendingMappings.removeKeysWithUniqueSource();
    }

    public GuiceKeySourceMap explicitBindingForTypesIn(GuicePrivateElements guicePrivateElements, Set<Class<?>> types) {

        GuiceKeySourceMap foundMappings = GuiceKeySourceMap.emptyMap();

        // Compares raw types, so a binding for a parameterized key matches its bare class; exposed
        // and unexposed bindings are both searched.
        guicePrivateElements.streamAllBindings()
                .filter(binding -> types.contains(binding.getKey().getTypeLiteral().getRawType()))
                .forEach(foundMappings::add);

        return foundMappings;
    }

    /**
     * Scopes.isScoped accepts either the scope instance or its annotation, so bindings scoped by
     * either means are caught.
     */
    private static boolean isServletScoped(Binding<?> binding) {
        return isSessionScoped(binding) || isRequestScoped(binding);
    }

    private static boolean isSessionScoped(Binding<?> binding) {
        return Scopes.isScoped(binding, ServletScopes.SESSION, SessionScoped.class);
    }

    private static boolean isRequestScoped(Binding<?> binding) {
        return Scopes.isScoped(binding, ServletScopes.REQUEST, RequestScoped.class);
    }
}
