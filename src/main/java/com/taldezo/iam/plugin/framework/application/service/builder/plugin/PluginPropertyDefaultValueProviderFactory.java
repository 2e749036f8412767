/*
 * Chooses the default-value provider for a field according to the property annotation it carries.
 * The FieldAccessor finds that annotation, and a field without one gets
 * NoPluginDefaultValueProvider. Otherwise the annotation's type is the key into a static map built
 * once, when the class is initialized. The providers in that map are therefore shared by every
 * factory instance and by every field with the same annotation type.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.plugin;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProviderFactory;
import com.taldezo.iam.plugin.framework.application.service.builder.FieldAccessor;
import com.taldezo.iam.plugin.framework.application.service.builder.PluginPropertyFieldAccessor;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.BooleanDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.DoubleDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.EnumDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.FileDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.IntegerDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.LongDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.NoPluginDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.PluginDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.RegexDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.RegexListDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.StringDefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider.StringListDefaultValueProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

public class PluginPropertyDefaultValueProviderFactory implements DefaultValueProviderFactory {

   /**
    * The map is keyed by annotation type, filled only by getAnnotationsToDefaultValues, and only
    * read afterwards.
    */
   private static final Map<Class<? extends Annotation>, DefaultValueProvider<?, ? extends Annotation>> ANNOTATION_PROPERTIES;
   static {
      ANNOTATION_PROPERTIES = getAnnotationsToDefaultValues();
   }

   /**
    * It supplies the property annotation on a field and can be replaced for tests through the
    * package-private constructor.
    */
   private final FieldAccessor annotationsUtil;

   public PluginPropertyDefaultValueProviderFactory() {
      this(new PluginPropertyFieldAccessor());
   }

   @VisibleForTesting
   PluginPropertyDefaultValueProviderFactory(final FieldAccessor annotationsUtil) {
      this.annotationsUtil = annotationsUtil;
   }

   @Override
   public <T, A extends Annotation> DefaultValueProvider<T, A> getDefaultValueProvider(final Field field) {
      final Optional<A> propertyAnnotation = annotationsUtil.getAnnotation(field);

      // Fields that are not plugin properties get the no-default provider rather than null.
      if (propertyAnnotation.isEmpty()) {
         return NoPluginDefaultValueProvider.get();
      }

      // annotationType() is used rather than getClass() because annotation instances are runtime
      // proxies whose class is not the annotation interface. An annotation type without a map
      // entry makes get return null, so a new property annotation needs a put below.
      return (DefaultValueProvider<T, A>) ANNOTATION_PROPERTIES.get(propertyAnnotation.get().annotationType());
   }

   /**
    * Runs once from the static initializer and maps each supported property annotation to its own
    * provider.
    */
   private static Map<Class<? extends Annotation>, DefaultValueProvider<?, ? extends Annotation>> getAnnotationsToDefaultValues() {
      final Map<Class<? extends Annotation>, DefaultValueProvider<?, ? extends Annotation>> map = Maps.newHashMap();

      map.put(BooleanProperty.class, new BooleanDefaultValueProvider());
      map.put(DoubleProperty.class, new DoubleDefaultValueProvider());
      // A single instance is stored here and shared by every field annotated with EnumProperty,
      // whatever its enum type.
      map.put(EnumProperty.class, new EnumDefaultValueProvider<>());
      map.put(FileProperty.class, new FileDefaultValueProvider());
      map.put(IntegerProperty.class, new IntegerDefaultValueProvider());
      map.put(LongProperty.class, new LongDefaultValueProvider());
      // List and map plugin properties use the same no-default provider as unannotated fields, so
      // they are treated as having no default value.
      map.put(PluginListProperty.class, NoPluginDefaultValueProvider.get());
      map.put(PluginMapProperty.class, NoPluginDefaultValueProvider.get());
      map.put(PluginProperty.class, new PluginDefaultValueProvider<>());
      map.put(RegexListProperty.class, new RegexListDefaultValueProvider());
      map.put(RegexProperty.class, new RegexDefaultValueProvider());
      map.put(StringListProperty.class, new StringListDefaultValueProvider());
      map.put(StringProperty.class, new StringDefaultValueProvider());

      return map;
   }

}
