/*
 * Binds a plugin config object, the logic class meant for it, and logic instances for the config's
 * plugin-property fields into a private module built over a given injector. configure binds and
 * exposes the logic type and the config, under its concrete class and under the matching config
 * classes listed in the logic's LogicForConfig annotation. It then walks the fields annotated
 * PluginProperty and PluginListProperty. For each field whose config type has a logic type in the
 * PluginRepository, it binds a provider that turns the field's config value into logic through the
 * PluginLogicFinder when provided. When several fields map to the same logic type, none of them is
 * bound.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
import com.taldezo.iam.common.infrastructure.plugin.PluginLogicFinder;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.inject.Injector;
import com.google.inject.PrivateModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * This module binds a plugin config and its plugin properties to logic instances.
 */

@SkipAutoRegistration
@RequiredArgsConstructor
public class PluginConfigToLogicInlineModule extends PrivateModule {

   private static final ELogger LOG = ELoggerFactory.getLogger(PluginConfigToLogicInlineModule.class);

   /**
    * Config instance whose annotated fields are read reflectively; it is bound as an instance
    * under its concrete class and matching super classes.
    */
   @NonNull
   private final Object config;

   @NonNull
   private final Class<?> logicType;

   /**
    * Used during configure to fetch the PluginRepository, and passed to the logic finder each time
    * a property provider runs.
    */
   @NonNull
   private final Injector injector;

   @NonNull
   private final PluginLogicFinder logicFinder;

   /**
    * We bind the logic class and the config class (and its annotated super classes).<br>
    * We also bind {@link PluginProperty} fields to logic instances, where the logic class is determined by the type of the
    * plugin config of a property.<br>
    * For properties of type {@link PluginListProperty} we bind a list of logic instances.<br>
    */
   @Override
   protected void configure() {
      // Untargeted binding, so Guice builds the logic type itself and can inject the config and
      // property bindings made in this private module.
      bind(logicType);
      expose(logicType);

      final var configType = config.getClass();
      // Raw cast lets toInstance accept the config even though its class is only known as
      // Class<?>.
      bind((Class<Object>) configType).toInstance(config);
      expose(configType);

      bindAnnotatedSuperClasses(configType);

      try {
         // Property and list property bindings are made here; the checked
         // PluginClassLoadingException is rethrown unchecked because configure cannot declare it.
         configurePluginProperties();
         configurePluginListProperties();
      } catch (final PluginClassLoadingException e) {
         throw new IllegalStateException(e);
      }

   }

   private void bindAnnotatedSuperClasses(final Class<?> configType) {
      // The concrete config type was bound above and is skipped; of the other listed config
      // classes, only those the config extends or implements are bound to the same instance.
      final LogicForConfig annotation = logicType.getAnnotation(LogicForConfig.class);
      Arrays.stream(annotation.value()).
            filter(configClass -> !configClass.equals(configType)).
            forEach(configClass -> {
               if (configClass.isAssignableFrom(configType)) {
                  bind((Class<Object>) configClass).toInstance(config);
                  expose(configClass);
               }
            });
   }

   private void configurePluginProperties() throws PluginClassLoadingException {
      final PluginRepository repository = injector.getInstance(PluginRepository.class);
      for (var fieldToType : findFieldsWithBindableTypes(repository, PluginProperty.class, Field::getType).entrySet()) {
         final Field field = fieldToType.getKey();
         final Class<?> bindToType = fieldToType.getValue();
         // A null result means the field is unset or could not be read; either way it counts as
         // unconfigured.
         final Object value = getValue(field);
         if (value == null) {
            bindUnconfiguredValueToType(field, bindToType);
         } else {
            // The lookup uses the runtime class of the value, which can differ from the declared
            // field type; when that class has no logic type the property is left unbound and only
            // logged.
            final Optional<Class<?>> valueLogicType = repository.findLogicTypeForConfigType(value.getClass());
            if (valueLogicType.isPresent()) {
               bindValueToType(field, bindToType, value);
            } else {
               LOG.debug("No logic instance found for config of property " + propertyName(field) + " of type " + value.getClass());
            }
         }
      }
   }

   /**
    * @param repository the repository used to look up logic types for config types
    * @param annotationClass PluginProperty or PluginListProperty
    * @param determineConfigType function which returns the config type from a field.
    * @return the mapping of the class-bindable properties to their logic type.
    * @throws PluginClassLoadingException if the annotated fields or logic types cannot be loaded
    */
   private Map<Field, Class<?>> findFieldsWithBindableTypes(final PluginRepository repository,
         final Class<? extends Annotation> annotationClass, final Function<Field, Class<?>> determineConfigType)
         throws PluginClassLoadingException {
      final Map<Field, Class<?>> fieldToTypeMapping = new HashMap<>();

      // Maps each logic type to the first field that claimed it, so a later field with the same
      // logic type can find and drop that earlier entry.
      final Map<Class, Field> seenTypes = new HashMap<>(); // tracks duplicate types
      for (final Field field : PluginClassCache.collectAllAnnotatedFields(config.getClass(), annotationClass)) {
         final Class<?> configType = determineConfigType.apply(field);
         final Optional<Class<?>> bindToType = repository.findLogicTypeForConfigType(configType);
         if (bindToType.isPresent()) {
            // Example: fields a and b both map to logic L. a is stored; at b, a's entry is removed
            // and b is not added, so L gets no binding. A third field c finds L still in seenTypes
            // and is skipped too.
            if (seenTypes.containsKey(bindToType.get())) {
               final String configPropertyType = annotationClass.equals(PluginListProperty.class) ? "List<%s>".formatted(configType)
                     : configType.toString();
               LOG.debug("There are multiple properties of type " + configPropertyType
                     + ", not binding any of them a logic instance to avoid conflicts.");
               fieldToTypeMapping.remove(seenTypes.get(bindToType.get())); // remove previous entry in result
            } else {
               fieldToTypeMapping.put(field, bindToType.get());
               seenTypes.put(bindToType.get(), field);
            }
         }
      }
      return fieldToTypeMapping;
   }
   
   private void bindUnconfiguredValueToType(final Field field, final Class type) {
      // An unset optional field gets Optional<type> bound to empty; an unset mandatory field fails
      // the whole configure call.
      if (PluginPropertyValueReader.isOptional(field)) {
         // Raw Provider cast makes the lambda fit the raw TypeLiteral returned by optionalType.
         bind(optionalType(type)).toProvider((Provider) Optional::empty);
         LOG.debug("Binding Optional<" + type.getSimpleName() + "> to Optional.empty() for unconfigured plugin property "
               + propertyName(field) + ".");
      } else {
         throw new IllegalStateException("Mandatory property " + propertyName(field) + " is not configured");
      }
   }

   @SuppressWarnings("unchecked") // exact types are known at runtime
   private void bindValueToType(final Field field, final Class type, final Object configValue) {
      // Fields that may hold null are exposed as Optional<type>, others as type itself. The
      // providers are unscoped, so Guice runs the logic finder again on each provision.
      if (PluginPropertyValueReader.canHaveNullValue(field)) {
         bind(optionalType(type)).toProvider((Provider) () -> Optional.of(createPropertyLogic(configValue)));
         logBinding("Optional<" + type.getSimpleName() + ">", "optional plugin property " + propertyName(field));
      } else {
         bind(type).toProvider((Provider) () -> createPropertyLogic(configValue));
         logBinding(type.getSimpleName(), "mandatory plugin property " + propertyName(field));
      }
   }

   private String propertyName(final Field field) {
      // Example: field userStore of MyConfig gives "MyConfig.userStore".
      return config.getClass().getSimpleName() + "." + field.getName();
   }

   private TypeLiteral optionalType(final Class type) {
      // Example: type Foo gives the key Optional<Foo>.
      return TypeLiteral.get(Types.newParameterizedType(Optional.class, type));
   }

   private void configurePluginListProperties() throws PluginClassLoadingException {
      final PluginRepository repository = injector.getInstance(PluginRepository.class);
      // Takes the first type argument of the declared generic type, for example FooConfig from
      // List<FooConfig>.
      final Function<Field, Class<?>> determineConfigTypeOfListField = f -> (Class<?>)((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0];
      for (var fieldToType : findFieldsWithBindableTypes(repository, PluginListProperty.class, determineConfigTypeOfListField).entrySet()) {
         final Field field = fieldToType.getKey();
         final Class<?> logicElementType = fieldToType.getValue();
         // May be null when the list is unset; createLogicList then yields an empty list.
         final List<?> value = (List<?>)getValue(field);

         final jakarta.inject.Provider<List<?>> logicListProvider = () -> createLogicList(value);
         // Key is List<logic type>; for example, elements with logic FooLogic are bound as
         // List<FooLogic>.
         final TypeLiteral<Object> listTypeLiteral = (TypeLiteral)TypeLiteral.get(Types.listOf(logicElementType));
         bind(listTypeLiteral).toProvider(logicListProvider);
         logBinding("List<" + logicElementType.getSimpleName() + ">", "list property " + propertyName(field));
      }
   }

   private static void logBinding(final String bindingType, final String propertyDesc) {
      LOG.debug("Binding " + bindingType + " to logic instance for " + propertyDesc + ".");
   }

   private Object createPropertyLogic(final Object propertyConfig) {
      return logicFinder.findPluginLogic(propertyConfig, injector);
   }

   @SuppressWarnings("unchecked")// we don't know the superclass, which will vary
   private <EEL> List<?> createLogicList(final List<EEL> configList) {
      // A null or empty config list yields an immutable empty list rather than an error.
      if (configList == null || configList.isEmpty()) {
         return Collections.emptyList();
      }
      // Each element is resolved separately through the logic finder; toList returns an
      // unmodifiable list.
      return configList.stream().map(this::createPropertyLogic).toList();
   }

   private Object getValue(final Field field) {
      try {
         // Required to read private config fields; access failures return null, which callers
         // treat as an unconfigured value.
         field.setAccessible(true);
         return field.get(config);
      } catch (IllegalArgumentException | IllegalAccessException e) {
         return null;
      }
   }

}
