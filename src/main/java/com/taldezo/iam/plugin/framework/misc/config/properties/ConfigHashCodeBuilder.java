package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.event.ConfigurationActivationNotifier;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.misc.processor.EnumPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PluginListPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PluginMapPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PluginPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.RegexListPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.RegexPropertyProcessor;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Similar to the lang3 HashCodeBuilder, but uses reflection to build the hash of a plugin configuration.
 * Allows to build a hash for objects with a proprietary hash function.
 *
 * @see org.apache.commons.lang3.builder.HashCodeBuilder
 */
public final class ConfigHashCodeBuilder {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigHashCodeBuilder.class);

    /**
     * Guava weak keys compare by identity (==), not equals(), so only the same configuration
     * object gets a hit, and entries go away once their key is garbage collected.
     */
    private static final Map<Object, Integer> CACHE = new MapMaker().weakKeys().makeMap();


    static {
        // Cached hashes are dropped on every configuration activation, so objects from an older
        // configuration do not keep stale values.
        ConfigurationActivationNotifier.registerCallback(ConfigHashCodeBuilder::clearCache);
    }


    private ConfigHashCodeBuilder() {}


    public static void clearCache() {
        LOG.debug("Clearing config hash code cache.");
        CACHE.clear();
    }


    /**
     * Calculate a hash code using reflection. Results are cached until the cache is cleared.
     *
     * @see org.apache.commons.lang3.builder.HashCodeBuilder#reflectionHashCode(Object)
     * @param object an object to calculate the hash code of.
     * @return the hash code for the given object.
     * @throws NullPointerException if the object is null.
     * @throws IllegalArgumentException if an error occurs calculating the hashCode.
     */
    public static int reflectionHashCode(Object object) throws IllegalArgumentException {
        Objects.requireNonNull(object, "object cannot be null");
        // Only the top-level object is cached; compute() calls itself directly for nested plugins,
        // so the map is never changed during computeIfAbsent.
        return CACHE.computeIfAbsent(object, ConfigHashCodeBuilder::compute);
    }


    /**
     * Same as {@link #reflectionHashCode(Object)}, but doesn't use the cache.
     *
     * @see #reflectionHashCode(Object)
     * @param object the non-null object.
     * @return the hash code.
     * @throws IllegalArgumentException in case of invalid plugin configuration.
     */
    public static int reflectionHashCodeUncached(Object object) throws IllegalArgumentException {
        Objects.requireNonNull(object, "object cannot be null");
        return compute(object);
    }


    private static int compute(Object object) {
        HashCodeBuilder hashcodeBuilder = new HashCodeBuilder();
        // The class name is hashed first, so two plugin classes with identical field values still
        // give different hashes.
        hashcodeBuilder.append(object.getClass().getName());

        Collection<Field> fields;
        try {
            fields = PluginClassCache.collectAllFields(object.getClass());
        } catch (PluginClassLoadingException e) {
            throw new IllegalArgumentException("Unable to collect fields from plugin class " + object.getClass().getName(), e);
        }

        try {
            for (Field field : fields) {
                FieldProcessor fieldProcessor = FieldProcessors.getFieldProcessorForField(field);

                if (fieldProcessor instanceof PluginPropertyProcessor) {
                    // plugin configuration -> descend
                    Object value = FieldUtils.readField(field, object, true);
                    if (value != null) {
                        // A null nested plugin adds nothing, which hashes the same as a field that
                        // has no processor.
                        hashcodeBuilder.append(compute(value));
                    }
                } else if (fieldProcessor instanceof PluginListPropertyProcessor) {
                    // plugin configuration list -> descend
                    List<?> values = (List<?>) FieldUtils.readField(field, object, true);
                    if (values != null) {
                        // The marker separates an empty list, which adds 1, from a null list,
                        // which adds nothing.
                        hashcodeBuilder.append(1); // indicate list (otherwise without plugin items)
                        for (Object value : values) {
                            hashcodeBuilder.append(compute(value));
                        }
                    }
                } else if (fieldProcessor instanceof PluginMapPropertyProcessor) {
                    // plugin configuration map -> descend
                    Map<String, ?> values = (Map<String, ?>) FieldUtils.readField(field, object, true);
                    if (values != null) {
                        hashcodeBuilder.append(1); // indicate map (otherwise without plugin values)
                        // Entries are hashed in the map's iteration order, so the same entries in
                        // another order can give another hash.
                        for (Map.Entry<String, ?> entrySet : values.entrySet()) {
                            hashcodeBuilder.append(entrySet.getKey());
                            hashcodeBuilder.append(compute(entrySet.getValue()));
                        }
                    }
                } else if (fieldProcessor instanceof RegexPropertyProcessor) {
                    Pattern value = (Pattern) FieldUtils.readField(field, object, true);
                    if (value != null) {
                        // Pattern does not override hashCode, so the source string is hashed
                        // instead of the object.
                        hashcodeBuilder.append(value.pattern());
                    }
                } else if (fieldProcessor instanceof RegexListPropertyProcessor) {
                    List<Pattern> values = (List<Pattern>) FieldUtils.readField(field, object, true);
                    if (values != null) {
                        hashcodeBuilder.append(1); // indicate list (otherwise without pattern items)
                        for (Pattern pattern : values) {
                            hashcodeBuilder.append(pattern.pattern());
                        }
                    }
                } else if (fieldProcessor instanceof EnumPropertyProcessor) {
                    Enum<?> value = (Enum<?>) FieldUtils.readField(field, object, true);
                    if (value != null) {
                        // Enum.hashCode is identity-based and can change between JVM runs, so the
                        // class name and constant name are hashed instead.
                        hashcodeBuilder.append(value.getClass().getName());
                        hashcodeBuilder.append(value.name());
                    }
                } else if (fieldProcessor != null) {
                    // Fields with a null processor are skipped; all other values use their own
                    // hashCode through HashCodeBuilder.
                    hashcodeBuilder.append(FieldUtils.readField(field, object, true));
                }
            }
        } catch (PropertyAnnotationException e) {
            throw new IllegalArgumentException("Invalid class: " + object.getClass().getName() + ": " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Error reading field of class: " + object.getClass().getName() + ": " + e.getMessage(), e);
        }
        return hashcodeBuilder.toHashCode();
    }
}
