/*
 * Supplies builder defaults by reading fields reflectively from one source object, so that a
 * builder starts as a copy of it. The annotation argument is ignored, and every read goes to the
 * object given at construction.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.lombok;

import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Optional;

/**
 * Provides as default value of a field the value that the field has in a given object, so that a
 * builder can be filled with a copy of that object.
 */
public class LombokDefaultValueProvider<T, A extends Annotation> extends DefaultValueProvider<T, A> {

   private final Object object;

   public LombokDefaultValueProvider(final Object object) {
      this.object = object;
   }

   /**
    * The field's value in the object, annotated or not; empty if it is null.
    */
   @Override
   @SuppressWarnings("unchecked")
   public Optional<T> getDefaultValue(final Field field, final Optional<A> annotation) {
      try {
         // Any failure here, including access refused for a private field, is rethrown as an
         // IllegalStateException naming the field and the class.
         field.setAccessible(true);
         return Optional.ofNullable((T) field.get(object));
      } catch (IllegalAccessException | RuntimeException e) {
         throw new IllegalStateException("Cannot read field " + field.getName() + " of " + object.getClass().getName(), e);
      }
   }
}
