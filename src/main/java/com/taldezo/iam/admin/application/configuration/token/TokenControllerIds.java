/*
 * Finds duplicate token controller ids among plugin configurations. getFirstConflictingId walks
 * the list in order and, for each entry, resolves its plugin class and the single field annotated
 * with TokenControllerId. It then reads the id either as the value of a static field or as the
 * configured string property named after the field, and compares ids case-insensitively. Entries
 * whose class has no such field and is not a TokenController are skipped. A ConfigurationException
 * is raised for an unloadable class, for a TokenController without an id field, and for a class
 * with more than one id field.
 */
package com.taldezo.iam.admin.application.configuration.token;

import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static java.lang.String.format;

/**
 * Retrieves IDs of the plugin configurations of {@link TokenController}s.
 */
public final class TokenControllerIds {

    private TokenControllerIds() {
    }

    /**
     * Returns a new instance on each call, which works because the class keeps no state between
     * calls.
     */
    public static TokenControllerIds getInstance() {
        return new TokenControllerIds();
    }

    /**
     * Returns the later of two clashing ids in its own spelling: for ids "Sms", "OTP", "sms" it
     * returns "sms" at the third entry. The result is empty when all ids are distinct or the list
     * is empty.
     */
    public Optional<String> getFirstConflictingId(List<PluginConfiguration> tokenControllers, ConfigurationEnvironment env,
        ConfigurationContext context) throws ConfigurationException {
        Set<String> ids = new HashSet<>();
        for (PluginConfiguration tokenController : tokenControllers) {
            Optional<String> id = getId(tokenController, env, context);
            if (id.isPresent()) {
                // Lowercasing with the same user-string locale for both the check and the insert
                // makes "OTP" and "otp" collide.
                if (!ids.contains(id.get().toLowerCase(LocaleUtil.getForUserStrings()))) {
                    ids.add(id.get().toLowerCase(LocaleUtil.getForUserStrings()));
                } else {
                    return id;
                }
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("squid:S3776")
    private Optional<String> getId(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
        throws ConfigurationException {
        Class<?> controllerType = getPluginClass(config, env, context);
        Optional<Field> idField = getIdField(controllerType, config, env, context);
        // Other plugin types in the list are ignored here, but a class that is a TokenController
        // must declare an id field.
        if (idField.isEmpty()) {
            if (!isTokenController(controllerType)) {
                return Optional.empty();
            } else {
                throw new ConfigurationException(config, env, context,
                    format("No field annotated with @%s found for token controller %s",
                        TokenController.TokenControllerId.class.getSimpleName(), controllerType.getName()));
            }
        }
        // If no value is resolved and the result is null, it becomes empty, and the entry then
        // takes no part in the conflict check.
        String id = getId(config, idField.get(), env, context);
        return Optional.ofNullable(id);
    }

    private Class<?> getPluginClass(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
        throws ConfigurationException {
        try {
            return config.getPluginClass();
        } catch (InitializeException e) {
            // Turns the load failure into a ConfigurationException naming the class, so callers
            // handle a single exception type.
            throw new ConfigurationException(config, env, context, format("Failed to load class %s", config.getPluginClassName()));
        }
    }

    private boolean isTokenController(Class<?> cls) {
        return TokenController.class.isAssignableFrom(cls);
    }

    private Optional<Field> getIdField(Class<?> cls, PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context) throws ConfigurationException {
        Set<Field> fields = ReflectionHelper.getAllFieldsWithAnnotations(List.of(TokenController.TokenControllerId.class), cls);
        // Two annotated fields would make the id ambiguous, giving for example "Found 2 fields
        // annotated with @TokenControllerId".
        if (fields.size() > 1) {
            throw new ConfigurationException(config, env, context,
                format("Found %d fields annotated with @%s instead of one in token controller %s", fields.size(),
                    TokenController.TokenControllerId.class.getSimpleName(), cls.getName()));
        } else if (fields.size() == 1) {
            // there is an id field
            return Optional.of(fields.iterator().next());
        }
        return Optional.empty();
    }

    private String getId(PluginConfiguration config, Field field, ConfigurationEnvironment env, ConfigurationContext context)
        throws PropertyTypeMismatchException {
        // A static field, like SecretQuestionsTokenController.ID, is read without an instance,
        // hence the null target. A non-static field is resolved from the plugin configuration
        // under the field's name for the given environment and context.
        if (isStatic(field)) {
            return ReflectionHelper.getStringValue(field, null, null);
        }
        return StringPropertyValueReader.effectiveStringConfigValue(config, field.getName(), env, context);
    }

    private boolean isStatic(Field field) {
        return Modifier.isStatic(field.getModifiers());
    }

}
