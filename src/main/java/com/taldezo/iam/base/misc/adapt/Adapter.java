/*
 * Converts an object to a requested class by reflection. An object that already is an instance of
 * that class is returned as is. Otherwise the converter is either a static @AdaptFrom method on
 * the target class or a non-static @AdaptTo method on the object's class, one of its superclasses
 * or one of its interfaces, and that method is found and invoked. Found converters are kept in a
 * static synchronized cache, keyed by source class and target class and shared by every Adapter.
 */
package com.taldezo.iam.base.misc.adapt;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.google.common.base.Preconditions;
import com.google.common.collect.MoreCollectors;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.lang3.reflect.MethodUtils;

public final class Adapter {

    private static final Map<AdapterSpec, AdapterFunction> CACHE = Collections.synchronizedMap(new HashMap<>());

    private final Object object;

    public static Adapter adapt(final Object object) {
        return new Adapter(object);
    }

    private Adapter(final Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    public boolean isAdaptableTo(final Class<?> contractClass) {
        // This runs the same lookup as a conversion, so a wrongly declared annotated method makes
        // this check throw instead of returning false.
        return contractClass.isAssignableFrom(object.getClass()) || getAdapterFunction(contractClass).isPresent();
    }

    public <T> Optional<T> ifPossibleTo(final Class<T> contractClass) {
        if (contractClass.isAssignableFrom(object.getClass())) {
            return Optional.of(contractClass.cast(object));
        }
        return getAdapterFunction(contractClass).map(f -> contractClass.cast(f.adapt(object)));
    }

    public <T> T to(final Class<T> contractClass) {
        return ifPossibleTo(contractClass).orElseThrow(() -> new FailureException("Missing adapter from " + object.getClass() + " to " + contractClass));
    }

    @SuppressWarnings("PMD.ReplaceHashtableWithMap")
    private Optional<AdapterFunction> getAdapterFunction(final Class<?> contractClass) {
        // Tries the object's own class, its superclasses and its interfaces in the set's iteration
        // order, and uses the first one that has a converter.
        return getTypes(object.getClass())
            .stream()
            .flatMap(c -> {
                final AdapterSpec spec = new AdapterSpec(c, contractClass);
                // computeIfAbsent stores nothing when the function returns null, so a pair without
                // a converter is looked up again on every call, and Stream.ofNullable skips it.
                final AdapterFunction function = CACHE.computeIfAbsent(spec, s -> getAdapterFunction(s).orElse(null));
                return Stream.ofNullable(function);
            })
            .findFirst();
    }

    private Optional<AdapterFunction> getAdapterFunction(final AdapterSpec spec) {
        // If both an @AdaptFrom and an @AdaptTo method fit the same pair, toOptional throws
        // IllegalArgumentException; one match or none is accepted.
        return Stream.of(
            getAdaptFromMethod(spec),
            getAdaptToMethod(spec)
        )
            .flatMap(Optional::stream)
            .collect(MoreCollectors.toOptional());
    }

    private static Optional<AdapterFunction> getAdaptFromMethod(final AdapterSpec spec) {
        // Every annotated method on the target class is type-checked before filtering, so one
        // wrongly declared method breaks lookups for all source classes; two methods accepting the
        // source also fail in toOptional.
        return Stream.of(MethodUtils.getMethodsWithAnnotation(spec.to, AdaptFrom.class))
            .peek(Adapter::typeCheckAdaptFromMethod)
            .filter(m -> m.getParameterTypes()[0].isAssignableFrom(spec.from))
            .map(m -> (AdapterFunction) o -> {
                try {
                    // The receiver is null because the method is static; exceptions thrown inside
                    // the method arrive wrapped and are rewrapped in FailureException.
                    return m.invoke(null, o);
                } catch (ReflectiveOperationException e) {
                    throw new FailureException(e);
                }
            })
            .collect(MoreCollectors.toOptional());
    }

    private static void typeCheckAdaptFromMethod(final Method method) {
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new FailureException("@AdaptFrom method must be static: " + method);
        }
        if (method.getParameterCount() != 1) {
            throw new FailureException("@AdaptFrom method must accept exactly one argument: " + method);
        }
        // The return type must be the declaring class or a subtype of it, so the result can be
        // cast to the requested class.
        if (!method.getDeclaringClass().isAssignableFrom(method.getReturnType())) {
            throw new FailureException("@AdaptFrom method must return an instance of the declaring type: " + method);
        }
    }

    private static Optional<AdapterFunction> getAdaptToMethod(final AdapterSpec spec) {
        return Stream.of(MethodUtils.getMethodsWithAnnotation(spec.from, AdaptTo.class))
            .peek(Adapter::typeCheckAdaptToMethod)
            .filter(m -> spec.to.isAssignableFrom(m.getReturnType()))
            .map(m -> (AdapterFunction) o -> {
                try {
                    return m.invoke(o);
                } catch (ReflectiveOperationException e) {
                    throw new FailureException(e);
                }
            })
            .collect(MoreCollectors.toOptional());
    }

    private static void typeCheckAdaptToMethod(final Method method) {
        if (Modifier.isStatic(method.getModifiers())) {
            throw new FailureException("@AdaptTo method must not be static: " + method);
        }
        if (method.getParameterCount() != 0) {
            throw new FailureException("@AdaptTo method must not accept any arguments: " + method);
        }
    }

    /**
     * TypeToken yields the class itself together with all its superclasses and interfaces, each as
     * a raw class.
     */
    private static Set<Class<?>> getTypes(final Class<?> type) {
        return Collections.unmodifiableSet(TypeToken.of(type).getTypes().rawTypes());
    }

    @FunctionalInterface
    private interface AdapterFunction {

        Object adapt(Object object);
    }

    @Data
    private static final class AdapterSpec {

        private final Class<?> from;
        private final Class<?> to;
    }
}
