/*
 * Sets one field's value on a Lombok builder by calling the builder's public one-argument method
 * named after the field. initializeField asks getBuilderMethod for a match, trying the field type
 * first, then its primitive or wrapper counterpart, then Collection. It throws
 * IllegalArgumentException when none fits.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.lombok;

import com.taldezo.iam.plugin.framework.application.service.builder.FieldInitializer;
import com.google.common.reflect.Invokable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ClassUtils;

public class LombokBuilderFieldInitializer implements FieldInitializer {

   @Override
   public <T> void initializeField(final T target, final Field field, final Object value) {
      final Optional<Invokable<T, Object>> builderMethod = getBuilderMethod(target, field);
      if (builderMethod.isPresent()) {
         try {
            // Exceptions thrown by the setter itself arrive wrapped in InvocationTargetException
            // and are rethrown inside an IllegalStateException.
            builderMethod.get().invoke(target, value);
            return;
         } catch (InvocationTargetException | IllegalAccessException ex) {
            throw new IllegalStateException(ex);
         }
      }

      throw new IllegalArgumentException("Could not find builder method " + target.getClass()
         .getName() + '.' + field.getName() + '(' + field.getType().getSimpleName()
                                         + ") - builders in subclasses must use the exact same names and types as in "
                                         + "their parent classes.");
   }

   private <T> Optional<Invokable<T, Object>> getBuilderMethod(final T target, final Field field) {
      // The list holds at most three candidates: the field type, one boxing counterpart, and
      // Collection.
      final List<Class<?>> possibleTypes = new ArrayList<>(3);
      possibleTypes.add(field.getType());
      if (field.getType().isPrimitive()) {
         //correspondent wrapper class
         possibleTypes.add(ClassUtils.primitiveToWrapper(field.getType()));
      } else if (ClassUtils.isPrimitiveWrapper(field.getType())) {
         //correspondent primitive class
         possibleTypes.add(ClassUtils.wrapperToPrimitive(field.getType()));
      }

      // Collection is the last resort, e.g. a List<String> field named items tries items(List) and
      // then items(Collection).
      possibleTypes.add(Collection.class);

      // Order matters because the first parameter type with a matching method wins, e.g. int
      // timeout tries timeout(int), then timeout(Integer), then timeout(Collection).
      for (final Class<?> possibleType : possibleTypes) {
         final Optional<Invokable<T, Object>> method = getBuilderMethod(target, field.getName(), possibleType);
         if (method.isPresent()) {
            return method;
         }
      }

      return Optional.empty();
   }

   private <T> Optional<Invokable<T, Object>> getBuilderMethod(final T target, final String name, final Class<?> type) {
      try {
         // getMethod searches the runtime class, including inherited public methods, and needs an
         // exact parameter type, which is why boxed and unboxed variants are tried separately.
         final Method method = target.getClass().getMethod(name, type);
         @SuppressWarnings("unchecked")
         final Invokable<T, Object> invokableMethod = (Invokable<T, Object>) Invokable.from(method);
         return Optional.of(invokableMethod);
      } catch (NoSuchMethodException ex) {
         return Optional.empty();
      }
   }

}
