/*
 * Collects the PrivateElements of Guice private modules and streams their bindings, either all of
 * them or only those not exposed. Instances come either from an injector, by following every
 * exposed binding of it and its ancestors back to the private elements that expose it, or from
 * modules, by recording each top-level private element Guice records for them.
 * GuiceBindingsValidator consumes the streams to find servlet-scoped bindings.
 */
package com.taldezo.iam.base.infrastructure.factory.guice;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.spi.DefaultElementVisitor;
import com.google.inject.spi.Elements;
import com.google.inject.spi.ExposedBinding;
import com.google.inject.spi.PrivateElements;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class GuicePrivateElements {

    @NonNull
    private final Collection<PrivateElements> collection;

    public static GuicePrivateElements privateElements(Injector injector) {
        // Only private modules that expose at least one key are reached this way, since each is
        // found through one of its exposed bindings.
        return new GuicePrivateElements(allExposedBindingsOf(injector).stream()
                .map(ExposedBinding::getPrivateElements)
                .collect(Collectors.toUnmodifiableSet()));
    }

    public static GuicePrivateElements privateElements(Iterable<? extends Module> modules) {

        Set<PrivateElements> set = new HashSet<>();

        // The visitor ignores every element except PrivateElements, and private modules nested
        // inside another are not visited separately.
        Elements.getElements(Stage.PRODUCTION, modules)
                .forEach(element -> element.acceptVisitor(new DefaultElementVisitor<Void>() {
                    @Override
                    public Void visit(PrivateElements privateElements) {
                        set.add(privateElements);
                        return null;
                    }
                })
        );

        return new GuicePrivateElements(Collections.unmodifiableSet(set));
    }

    public static GuicePrivateElements privateElements(Module... modules) {
        return privateElements(Arrays.asList(modules));
    }

    private static Set<ExposedBinding<?>> allExposedBindingsOf(Injector injector) {
        // Returns a mutable HashSet so the ancestors' exposed bindings can be added to it.
        Set<ExposedBinding<?>> bindings = exposedBindingsOf(injector);
        Injector parent = injector.getParent();
        // Walks up to the root injector, whose getParent returns null.
        while (parent != null) {
            bindings.addAll(exposedBindingsOf(parent));
            parent = parent.getParent();
        }
        return Collections.unmodifiableSet(bindings);
    }

    private static Set<ExposedBinding<?>> exposedBindingsOf(Injector injector) {
        return injector.getAllBindings()
                .values()
                .stream()
                .filter(ExposedBinding.class::isInstance)
                .map(binding -> (ExposedBinding<?>) binding)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Bindings are streamed per private element, so the same key may appear once for each private
     * module that binds it.
     */
    Stream<Binding<?>> streamAllUnexposedBindings() {
        return collection.stream()
                .map(GuicePrivateElements::unexposedBindings)
                .flatMap(Collection::stream);
    }

    /**
     * A binding counts as unexposed when its key is not among the keys this private element
     * exposes.
     */
    private static Set<Binding<?>> unexposedBindings(PrivateElements privateElements) {
        return privateElements.getElements().stream()
                .filter(Binding.class::isInstance)
                .map(element -> (Binding<?>) element)
                .filter(binding -> isNotExposed(privateElements, binding))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Includes exposed and unexposed bindings alike.
     */
    Stream<Binding<?>> streamAllBindings() {
        return collection.stream()
                .map(PrivateElements::getElements)
                .flatMap(Collection::stream)
                .filter(Binding.class::isInstance)
                .map(element -> (Binding<?>) element);
    }

    private static boolean isNotExposed(PrivateElements privateElements, Binding<?> binding) {
        return !privateElements.getExposedKeys().contains(binding.getKey());
    }
}
