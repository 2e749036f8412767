/*
 * Maps Bean Validation constraint annotations (the standard jakarta ones and this package's
 * optional-value variants) to violation ids, and pulls their attributes out as error parameters.
 * getForAnnotation picks the type for an annotation, and getParameters on that type then runs its
 * ParameterResolver on the same annotation. Types whose annotations have no attributes to report
 * use the empty resolver.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public enum ConstraintViolationType implements ValidationResultType {
    /**
     * NotNull maps to REQUIRED, while NotNullOptionalValue maps to the separate NOT_NULL id.
     */
    REQUIRED("REQUIRED", Arrays.asList(NotNull.class), ParameterResolver.NO_PARAMETER_RESOLVER),
    NOT_NULL("NOT_NULL", Arrays.asList(NotNullOptionalValue.class), ParameterResolver.NO_PARAMETER_RESOLVER),
    MIN("MIN", Arrays.asList(Min.class, MinOptionalValue.class), annotation -> {
        Map<String, Object> theObjects = new HashMap<>();
        if (annotation instanceof Min min) {
            theObjects.put("min", min.value());
        } else if (annotation instanceof MinOptionalValue minOptionalValue) {
            theObjects.put("min", minOptionalValue.value());
        } else {
            // Reached only when getParameters receives an annotation outside this type's list.
            throw new FailureException("Unexpected annotation: " + annotation);
        }

        return theObjects;
    }),
    MAX("MAX", Arrays.asList(Max.class), annotation -> {
        // Plain cast: any annotation other than Max throws ClassCastException here, not
        // FailureException.
        Max max = (Max) annotation;
        Map<String, Object> map = new HashMap<>();
        map.put("max", max.value());
        return map;
    }),
    SIZE("SIZE", Arrays.asList(Size.class, SizeOptionalString.class), annotation -> {
        Map<String, Object> map = new HashMap<>();
        if (annotation instanceof Size size) {
            map.put("min", size.min());
            map.put("max", size.max());
        } else if (annotation instanceof SizeOptionalString sizeOptionalString) {
            map.put("min", sizeOptionalString.min());
            map.put("max", sizeOptionalString.max());
        } else {
            throw new FailureException("Unexpected annotation: " + annotation);
        }

        return map;
    }),
    WRONG_FORMAT("WRONG_FORMAT", Arrays.asList(Pattern.class, PatternOptionalString.class), ParameterResolver.NO_PARAMETER_RESOLVER),
    INVALID_VALUE("INVALID_VALUE", Arrays.asList(NotBlank.class), ParameterResolver.NO_PARAMETER_RESOLVER);

    private final String id;
    /**
     * Each annotation class appears in exactly one type's list, so getForAnnotation's result does
     * not depend on declaration order.
     */
    private final List<Class<? extends Annotation>> annotationClasses;
    private final ParameterResolver resolver;

    ConstraintViolationType(String id, List<Class<? extends Annotation>> annotationClasses, ParameterResolver resolver) {
        this.id = id;
        this.annotationClasses = annotationClasses;
        this.resolver = resolver;
    }

    @Override
    public String getId() {
        return id;
    }

    public List<Class<? extends Annotation>> getAnnotationClasses() {
        return annotationClasses;
    }

    public static Optional<ConstraintViolationType> getForAnnotation(Annotation annotation) {
        for (ConstraintViolationType type : values()) {
            // Uses annotationType(), the annotation interface, because getClass() on an annotation
            // instance returns a runtime proxy class.
            if (type.getAnnotationClasses().contains(annotation.annotationType())) {
                return Optional.of(type);
            }
        }

        // An annotation found in no type's list gives an empty result, not an error.
        return Optional.empty();
    }

    /**
     * Pass the annotation that getForAnnotation matched to this type; other annotations reach the
     * resolvers' error branches.
     */
    public Map<String, Object> getParameters(Annotation dataModelAnnotation) {
        return resolver.getParameters(dataModelAnnotation);
    }

}
