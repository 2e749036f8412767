/*
 * Creates Lombok builders for plugin types with their property fields pre-set to defaults. The
 * type to build is the return type of the builder's build method. The static factory returning the
 * builder is looked up on that type, first as builder() and then by a name heuristic. builder()
 * returns a javassist subclass of the builder whose build() also runs the plugin's
 * AfterConfigActivation methods. builderWithoutActivation invokes the real factory, so its build()
 * does only what Lombok generated; pluginBuilder behaves exactly like builder.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.plugin;

import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.framework.application.service.builder.BuilderTargetTypeWrapper;
import com.taldezo.iam.plugin.framework.application.service.builder.FieldInitializer;
import com.taldezo.iam.plugin.framework.application.service.builder.lombok.LombokBuilder;
import com.taldezo.iam.plugin.framework.application.service.builder.lombok.LombokBuilderFieldInitializer;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.apache.commons.lang3.Strings;

/**
 * Creates new instances of Lombok builders, while also initializing plugin properties with their default values.<br>
 * Calls the methods annotated with {@link AfterConfigActivation}.<br>
 */
public final class PluginPropertyBuilderInitializer {

   private static final ELogger LOG = ELoggerFactory.getLogger(PluginPropertyBuilderInitializer.class);
   private static final FieldInitializer LOMBOK_FIELD_SETTER = new LombokBuilderFieldInitializer();


   /**
    * The handler keeps no state, so one instance serves every proxy.
    */
   private static final BuildMethodHandler BUILD_METHOD_HANDLER = new BuildMethodHandler();

   private PluginPropertyBuilderInitializer() {
      // hide
   }

   public static <T> T builder(final Class<T> builderType) {
      // E.g. a FooBuilder whose build() returns Foo makes Foo the type whose defaults are applied.
      final Class<?> classToBuild = ReflectionHelper.getFirstMethodWithName(builderType, "build").orElseThrow(() -> new IllegalArgumentException(
            "Builder type " + builderType.getName() + " doesn't have a method named 'build'")).getReturnType();
      // The factory method is looked up here only to confirm it exists and to supply the builder
      // type; the proxy is created through the builder's constructor instead.
      return builderWithProxy(classToBuild, findBuilderMethod(classToBuild, builderType));
   }

   public static <T> T pluginBuilder(final Class<T> builderType) {
      return builder(builderType);
   }

   public static <T> T builderWithoutActivation(final Class<T> builderType) {
      final Class<?> classToBuild = ReflectionHelper.getFirstMethodWithName(builderType, "build").orElseThrow(() -> new IllegalArgumentException(
            "Builder type " + builderType.getName() + " doesn't have a method named 'build'")).getReturnType();
      return builder(classToBuild, findBuilderMethod(classToBuild, builderType));
   }


   private static Method findBuilderMethod(final Class<?> type, final Class<?> builderType) {
      try {
         // getDeclaredMethod sees only methods declared on type itself, of any visibility; the
         // result is accepted only if static, parameterless and returning exactly builderType.
         final Method builderMethod = type.getDeclaredMethod("builder");
         if (Modifier.isStatic(builderMethod.getModifiers()) && builderMethod.getReturnType() == builderType && builderMethod.getParameterCount() == 0) {
            return builderMethod;
         }
      } catch (final NoSuchMethodException ignored) {
         // ok go heuristic
      }
      return findBuilderMethodHeuristically(type, builderType);
   }

   private static <T> T builder(final Class<?> typeToBuild, final Method builderMethod) {
      // This goes through the real factory, which LombokBuilder makes accessible first, so
      // non-public factories work too.
      final T builder = LombokBuilder.createLombokBuilder(typeToBuild, builderMethod);
      setDefaultValues(builder, typeToBuild);
      return builder;
   }

   private static <T> T builderWithProxy(final Class<?> typeToBuild, final Method builderMethod) {
      //noinspection unchecked
      final T builder = (T) proxy(builderMethod.getReturnType());
      setDefaultValues(builder, typeToBuild);
      return builder;
   }

   private static <T> T proxy(final Class<T> builderType) {
      final ProxyFactory factory = new ProxyFactory();
      factory.setSuperclass(builderType);
      // Only methods named build are routed to the handler, and every other builder method runs
      // unchanged.
      factory.setFilter(method -> method.getName().equals("build"));
      try {
         // The proxy is created through the builder's no-argument constructor, so the builder type
         // must be subclassable and have one.
         return (T) factory.create(new Class<?>[0], new Object[0], BUILD_METHOD_HANDLER);
      } catch (final NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                     InstantiationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static Method findBuilderMethodHeuristically(final Class<?> type, final Class<?> builderType) {
      for (Method method : type.getDeclaredMethods()) {
         // Any static, parameterless method returning builderType whose name contains builder in
         // any case qualifies, e.g. newFooBuilder. getDeclaredMethods has no fixed order, so with
         // several candidates the pick is not defined.
         if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == builderType && Strings.CI.contains(method.getName(), "builder") && method.getParameterCount() == 0) {
            return method;
         }
      }
      throw new IllegalArgumentException("Cannot find any builder method in " + type.getName() + " returning " + builderType.getName());
   }

   private static <T> void setDefaultValues(final T builder, final Class<?> typeToBuild) {
      // Defaults come from the type to build, not from an instance, unlike LombokBuilder's copy
      // path.
      final BuilderTargetTypeWrapper builderTarget = BuilderTargetTypeWrapper.forPluginInitialization(typeToBuild);
      builderTarget.setDefaultValues(builder, LOMBOK_FIELD_SETTER);
   }


   private static final class BuildMethodHandler implements MethodHandler {
      /**
       * Create the plugin and call the AfterConfigActivation methods.
       */
      @Override
      public Object invoke(final Object self, final Method thisMethod, final Method buildMethod, final Object[] args) throws Throwable {
         // buildMethod is the builder's own build, so this yields the plugin exactly as Lombok
         // builds it.
         final Object plugin = buildMethod.invoke(self, args);
         try {
            // Superclass methods come first, so a parent's activation runs before its subclass's,
            // and each is called with no arguments.
            final List<Method> methods = PluginClassCache.collectAllAnnotatedMethods(plugin.getClass(), AfterConfigActivation.class, PluginClassCache.MethodOrder.SUPERCLASS_FIRST);
            for (final Method m : methods) {
               LOG.debug("Calling AfterConfigActivation method " + plugin.getClass().getName() + "." + m.getName());
               m.invoke(plugin);
            }
            return plugin;
         } catch (final InvocationTargetException e) {
            // The exception is unwrapped so the caller of build() sees the one the activation
            // method threw.
            throw e.getTargetException();
         }
      }
   }
}
