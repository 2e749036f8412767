package com.taldezo.iam.common.infrastructure.plugin;

import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;
import static com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.inject.Module;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This repository manages plugin-relevant entities. Namely, logic & module types.
 * It also provides convenience methods to e.g. look up logic types and related modules for config objects.
 */
public final class PluginRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(PluginRepository.class);

    /**
     * Each config class maps to exactly one logic class. This is built once in the constructor.
     */
    private final Map<Class<?>, Class<?>> configToLogic;
    /**
     * Module instances are created once here and shared by every injector built for a matching
     * config.
     */
    private final Map<Class<?>, Set<Module>> configToModule;

    /**
     * Instantiates a new plugin repository based on the given types.
     */
    public PluginRepository(
            Collection<Class<?>> logicTypes, Collection<Class<? extends Module>> moduleTypes) {
        this.configToLogic = indexLogicTypes(logicTypes);
        this.configToModule = indexModuleTypes(moduleTypes);
    }

    public Optional<Class<?>> findLogicTypeForConfigType(Class<?> configType) {
        var logicType = configToLogic.get(configType);
        // The lookup order is: the exact class, then the superclass chain (including the
        // superclasses' interfaces), and then this class's own interfaces. Superinterfaces of an
        // interface are not searched, because interfaces have no superclass.
        if (logicType == null && configType.getSuperclass() != null) {
            // if there is a superclass, try to find the logic for that, before trying to find it by interfaces
            return findLogicTypeForConfigType(configType.getSuperclass()).or(() -> findLogicTypeWithConfigInterfaces(
                    configType));
        }
        return Optional.ofNullable(logicType);
    }

    private Optional<? extends Class<?>> findLogicTypeWithConfigInterfaces(Class<?> configType) {
        // as we don't know the "priority" of interfaces, throw an error if we find various matches.
        List<? extends Class<?>> interfaceLogics = Arrays.stream(configType.getInterfaces())
                .map(this::findLogicTypeForConfigType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        // Two or more interface matches throw, because there is no rule for choosing between them.
        if (interfaceLogics.size() > 1) {
            throw new FailureException(String.format(
                    "There are multiple plugin logics referring to the same plugin config type %s (via interface): found %s",
                    configType.getName(),
                    interfaceLogics.stream().map(Class::getName).collect(Collectors.joining(", "))));
        }
        return interfaceLogics.isEmpty() ? Optional.empty() : Optional.of(interfaceLogics.getFirst());
    }

    /**
     * Gets a logic class type based on plugin configuration, empty if no such logic exists.
     */
    public Optional<Class<?>> findLogicTypeForPluginConfig(Object config) {
        return findLogicTypeForConfigType(config.getClass());
    }

    /**
     * Gets a logic class type based on plugin configuration, or fails if no such logic exists.
     */
    public Class<?> getLogicTypeForPluginConfig(Object config) {
        var logicType = findLogicTypeForPluginConfig(config);
        return logicType.orElseThrow(() -> new FailureException(
                String.format("No plugin logic found for plugin config type %s", config.getClass().getName())));
    }

    /**
     * Gets a set of related modules for a specific config object, empty if no such module exists.
     * This method walks up the inheritance hierarchy of the config class and collects all modules.
     */
    public Set<Module> getModulesForPluginConfig(Object config) {
        var modules = new HashSet<Module>();

        Class<?> configType = config.getClass();
        while (configType != null) {
            // Collects modules from the whole superclass chain. Unlike the logic lookup,
            // interfaces are not considered.
            if (configToModule.containsKey(configType)) {
                modules.addAll(configToModule.get(configType));
            }
            configType = configType.getSuperclass();
        }

        return modules;
    }

    private Map<Class<?>, Class<?>> indexLogicTypes(Collection<Class<?>> logicTypes) {
        Map<Class<?>, Class<?>> index = new HashMap<>();
        for (Class<?> logicType : logicTypes) {
            Class<?>[] configTypes = configTypesOfLogic(logicType);
            for (Class<?> configType : configTypes) {
                // putIfAbsent returns the existing logic for this config type. A non-null result
                // means two logics claim it, and construction fails.
                boolean conflict = index.putIfAbsent(configType, logicType) != null;
                if (conflict) {
                    String error = String.format(
                            "There are multiple plugin logics referring to the same plugin config type %s: found %s",
                            configType.getName(), List.of(logicType, index.get(configType)));
                    LOG.error(CONFIGURATION_ERROR, error);
                    throw new FailureException(error);
                }
            }
        }
        return index;
    }

    private Class<?>[] configTypesOfLogic(Class<?> logicType) {
        // Only reads an annotation declared directly on the class. A logic type without one fails
        // in the generic catch below, where it is logged and rethrown.
        try {
            //noinspection DataFlowIssue
            return logicType.getDeclaredAnnotation(LogicForConfig.class).value();
        } catch (TypeNotPresentException e) {
            LOG.info(
                    GENERIC_LOG_TYPE,
                    "Logic type " + logicType.getName()
                            + " could not be indexed, because a dependent class could not be loaded: " + e.getMessage());
            return new Class[0];
        } catch (Exception e) {
            LOG.error(
                    CONFIGURATION_ERROR,
                    String.format(
                            "Cannot load configuration type for plugin logic %s: %s",
                            logicType.getName(), e.getMessage()));
            throw e;
        }
    }

    private Map<Class<?>, Set<Module>> indexModuleTypes(Collection<Class<? extends Module>> moduleTypes) {
        Map<Class<?>, Set<Module>> index = new HashMap<>();
        for (Class<?> moduleType : moduleTypes) {
            Class<?> configType = configTypeOfModule(moduleType);
            // getOrDefault followed by put groups several modules for the same config type into
            // one set.
            Set<Module> modules = index.getOrDefault(configType, new HashSet<>());
            //noinspection DataFlowIssue
            modules.add((Module) ReflectionHelper.newInstance(moduleType));
            index.put(configType, modules);
        }
        return index;
    }

    /**
     * Determines which config type belongs to a module class annotated with {@link ModuleForConfig}.
     */
    private Class<?> configTypeOfModule(Class<?> moduleType) {
        //noinspection DataFlowIssue
        return moduleType.getDeclaredAnnotation(ModuleForConfig.class).value();
    }
}
