/*
 * Creates Lombok builder instances by reflection and can pre-fill one from an existing object. The
 * builder class is found by Lombok's naming: the type's name, then $, then the simple name plus
 * Builder. The single public static no-argument method returning exactly that class is then
 * invoked. copyBuilderFor hands the fresh builder and a shared LombokBuilderFieldInitializer to a
 * BuilderTargetTypeWrapper, which feeds the copied values through builder setter methods; build()
 * is left to the caller.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.lombok;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.BuilderTargetTypeWrapper;
import com.taldezo.iam.plugin.framework.application.service.builder.FieldInitializer;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates new instances of Lombok builders.<br>
 * Preserves inheritance, as long as inheritance is managed by Lombok inheritance.<br>
 */
public final class LombokBuilder {

   /**
    * One instance is shared by every copy; it writes a value by calling the builder method named
    * after the field.
    */
   private static final FieldInitializer LOMBOK_FIELD_SETTER = new LombokBuilderFieldInitializer();


   private LombokBuilder() {
      // hide
   }


   /**
    * Copy the object into a new instance of the builder that created it.<br>
    * Nested classes must have builders too.<br>
    * Inheritance is supported.<br>
    *
    * @param objectToCopy the object to be copied
    * @return a new instance of the builder, with all fields set to the same value.<br> Not yet built!
    */
   public static <T> T copyBuilderFor(final Object objectToCopy) {
      // The builder comes from the runtime class, so a subclass instance gets the subclass
      // builder, not one for the declared type.
      final T builder = createLombokBuilder(objectToCopy.getClass());

      copyValues(objectToCopy, builder);

      return builder;
   }

   private static <T> void copyValues(final Object objectToCopy, final T builder) {
      final BuilderTargetTypeWrapper builderTarget;
      // Objects whose class carries @Plugin use the plugin-specific copy wrapper, and all others
      // use the plain object copy.
      if (objectToCopy.getClass().getAnnotation(Plugin.class) != null) {
         builderTarget = BuilderTargetTypeWrapper.forPluginCopy(objectToCopy);
      } else {
         builderTarget = BuilderTargetTypeWrapper.forObjectCopy(objectToCopy);
      }
      builderTarget.setDefaultValues(builder, LOMBOK_FIELD_SETTER);
   }


   public static <T> T createLombokBuilder(final Class<?> typeToBuild) {
      return createLombokBuilder(typeToBuild, getBuilderMethodName(typeToBuild));
   }

   private static Method getBuilderMethodName(final Class<?> typeToBuild) {
      final Class<?> builderClass;
      try {
         // Example: com.x.Foo gives com.x.Foo$FooBuilder, and a nested com.x.Outer$Inner gives
         // com.x.Outer$Inner$InnerBuilder.
         builderClass = Class.forName(typeToBuild.getName() + "$" + typeToBuild.getSimpleName() + "Builder");
      } catch (ClassNotFoundException ex) {
         throw new IllegalStateException("No Builder class found for type " + typeToBuild.getName());
      }

      final List<Method> builderMethods = new ArrayList<>();
      for (final Method method : typeToBuild.getMethods()) {
         // getMethods also returns inherited public static methods, but the exact return-type
         // check drops a parent's builder() that returns the parent's builder class.
         if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0 && method.getReturnType()
                  .equals(builderClass)) {
            builderMethods.add(method);
         }
      }
      if (builderMethods.size() > 1) {
         throw new IllegalStateException("Class " + typeToBuild.getName() + " has multiple builder methods: "
                                         + builderMethods);
      } else if (builderMethods.isEmpty()) {
         throw new IllegalStateException("No builder method found for type " + typeToBuild.getName());
      }
      return builderMethods.getFirst();
   }

   public static <T> T createLombokBuilder(final Class<?> typeToBuild, final Method builderMethod) {
      try {
         // This lets a public method declared on a non-public class be invoked.
         AccessibleObject.setAccessible(new AccessibleObject[] {builderMethod}, true);
         // The receiver is null because the factory method is static; the unchecked cast means a
         // wrong T only fails later, at the caller.
         return (T) builderMethod.invoke(null);
      } catch (RuntimeException | IllegalAccessException | InvocationTargetException ex) {
         throw new IllegalStateException(
               "No builder found for " + typeToBuild.getName() + "." + builderMethod.getName() + "()",
               ex);
      }
   }

}
