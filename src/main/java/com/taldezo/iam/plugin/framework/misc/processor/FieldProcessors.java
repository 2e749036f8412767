package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Registry of every known processor, with the per-Field lookup result cached so reflection
 * scanning runs at most once per field.
 */
public final class FieldProcessors {

    private static final List<PropertyProcessor<?>> PROPERTY_PROCESSORS = List.of(
            new StringPropertyProcessor(),
            new RegexPropertyProcessor(),
            new IntegerPropertyProcessor(),
            new LongPropertyProcessor(),
            new DoublePropertyProcessor(),
            new BooleanPropertyProcessor(),
            new PluginPropertyProcessor(),
            new PluginListPropertyProcessor(),
            new PluginMapPropertyProcessor(),
            new StringListPropertyProcessor(),
            new RegexListPropertyProcessor(),
            new EnumPropertyProcessor(),
            new FilePropertyProcessor(),
            new PasswordPropertyProcessor()
    );

    private static final List<? extends FieldProcessor> FIELD_PROCESSORS = List.of(
            new ConfigurationContextFieldProcessor()
    );

    /**
     * Property processors come first and field processors after. A field matched by one of each is
     * reported as ambiguous, just like two property annotations.
     */
    private static final List<FieldProcessor> ALL_PROCESSORS = Stream.concat(
            PROPERTY_PROCESSORS.stream(),
            FIELD_PROCESSORS.stream()
    ).toList();

    /**
     * The two caches stay separate because the same field can get a different answer depending on
     * which processor list was searched. Failures are cached too, so a field with two annotations
     * throws the same exception instance on every lookup.
     */
    private static final Map<Field, Result<Optional<FieldProcessor>, PropertyAnnotationException>> FIELD_PROCESSORS_CACHE = new ConcurrentHashMap<>();
    private static final Map<Field, Result<Optional<FieldProcessor>, PropertyAnnotationException>> PROPERTY_PROCESSORS_CACHE = new ConcurrentHashMap<>();

    private FieldProcessors() {
        // helper class for static utility methods
    }

    /**
     * Checks if the concrete field has an @FooProperty annotation and any {@linkplain PropertyProcessor property
     * processor} handled by this class can process it.
     *
     * @param field concrete field to be checked for property annotations
     *
     * @return the {@link PropertyProcessor} for this field, or {@code null} if the field is no plugin property field.
     *
     * @throws PropertyAnnotationException if several property annotations are present on the field
     */
    public static PropertyProcessor<?> getPropertyProcessorForField(@NonNull final Field field)
            throws PropertyAnnotationException {
        // The cast holds because this cache is only ever filled from PROPERTY_PROCESSORS.
        // orElseThrow rethrows the cached failure as is, and "no match" becomes null.
        return (PropertyProcessor<?>) PROPERTY_PROCESSORS_CACHE
                .computeIfAbsent(field, f -> findPropertyProcessorForField(f, PROPERTY_PROCESSORS))
                .orElseThrow(Function.identity())
                .orElse(null);
    }

    /**
     * Checks if the concrete field is annotated with any annotation that one of the {@linkplain FieldProcessor field
     * processors} handled by this class can process. Note that this might not be a property annotation - e.g. the
     * {@linkplain ConfigurationContextFieldProcessor#isCapableOfHandling(Field)} only checks if the field is of type
     * {@link ConfigurationContext} without looking at any annotation (as this field should not have {@code @*Property}
     * annotations, because the value is handled automatically by the validation and app.configuration logic).
     *
     * @param field concrete field to be checked for annotations
     *
     * @return the {@link FieldProcessor} for this field, or {@code null} if the field is not handeled by any
     *         {@linkplain FieldProcessor}.
     *
     * @throws PropertyAnnotationException if several handled annotations which are not all processed by the same {@link
     *                                     FieldProcessor} are present on the field
     */
    public static FieldProcessor getFieldProcessorForField(@NonNull final Field field)
            throws PropertyAnnotationException {
        return FIELD_PROCESSORS_CACHE
                .computeIfAbsent(field, f -> findPropertyProcessorForField(f, ALL_PROCESSORS))
                .orElseThrow(Function.identity())
                .orElse(null);
    }

    /**
     * Scans the whole list instead of stopping at the first match, so a second capable processor
     * is detected. No match gives an empty Optional. List order decides which two class names
     * appear in the error.
     */
    private static Result<Optional<FieldProcessor>, PropertyAnnotationException> findPropertyProcessorForField(Field field, List<? extends FieldProcessor> processorList) {
        FieldProcessor singleResult = null;
        for (FieldProcessor pp : processorList) {
            if (pp.isCapableOfHandling(field)) {
                if (singleResult == null) {
                    singleResult = pp;
                } else {
                    return Result.failure(new PropertyAnnotationException("The field " + field.getDeclaringClass().getName() + "." + field.getName()
                            + " has more than one property annotation. "
                            + "It is not allowed to have more than one property annotations at one plugin property field. "
                            + "Annotations: " + singleResult.getClass().getSimpleName() + " + " + pp.getClass().getSimpleName()));
                }
            }
        }
        return Result.result(Optional.ofNullable(singleResult));
    }

}
