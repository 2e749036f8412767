/*
 * Supplies a new LombokDefaultValueProvider wrapping the object given at construction, the same
 * kind of provider for every field.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.lombok;

import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProviderFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class LombokDefaultValueProviderFactory implements DefaultValueProviderFactory {

   private final Object object;

   public LombokDefaultValueProviderFactory(final Object object) {
      this.object = object;
   }

   @Override
   public <T, A extends Annotation> DefaultValueProvider<T, A> getDefaultValueProvider(final Field field) {
      // The field argument is ignored, and a fresh provider is made on each call.
      return new LombokDefaultValueProvider<>(object);
   }

}
