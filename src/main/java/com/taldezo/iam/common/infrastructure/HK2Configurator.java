/*
 * Collects HK2 binders behind one aggregating binder, which is registered with a JAX-RS
 * Configurable before any binder is added to it. Binders added later through the returned
 * HK2Binders handle still take effect, because the aggregate walks its list only when HK2 calls
 * bind. Factory binders use reflection on the Factory type argument and on the provide method's
 * annotations to choose the contract, scope, name and rank. A factory binder for
 * HelpdeskLoggerFactory is always added first.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.infrastructure.factory.HelpdeskLoggerFactory;

import jakarta.inject.Named;
import jakarta.inject.Scope;
import jakarta.ws.rs.core.Configurable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.Rank;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

public class HK2Configurator {

    /**
     * Registers the aggregate before returning the handle. Callers must add their binders before
     * the application's injection manager binds the aggregate, since bind reads the list only at
     * that moment.
     */
    public HK2Binders registerHk2Binders( Configurable<?> configurableApplication ) {

        Hk2BindersImpl binders = new Hk2BindersImpl();
        configurableApplication.register( binders.aggregatingBinder );
        binders.addFactoryBinderFor( HelpdeskLoggerFactory.class );

        return binders;
    }


    /**
     * Handle through which application code adds bindings to the single registered aggregate.
     */
    public interface HK2Binders {

        <T> void addSingletonBinderFor( T instance );

        void addBinder( Binder binder );

        <F extends Factory<T>, T> void addFactoryBinderFor( Class<F> factoryClass );

    }

    private static final class Hk2BindersImpl implements HK2Binders {

        private final AggregatingBinder aggregatingBinder = new AggregatingBinder();


        @Override
        public void addBinder( Binder binder ) {

            this.aggregatingBinder.add( binder );
        }

        @Override
        public <F extends Factory<T>, T> void addFactoryBinderFor( Class<F> factoryClass ) {

            addBinder( new FactoryBinder<>( factoryClass ) );
        }

        @Override
        public <T> void addSingletonBinderFor( T instance ) {

            addBinder( new SingletonBinder<>( instance ) );
        }
    }

    /**
     * Keeps binders in insertion order and applies each of them to the same DynamicConfiguration
     * that this binder receives.
     */
    private static final class AggregatingBinder extends AbstractBinder {

        private final List<Binder> binders = new ArrayList<>();


        @Override
        public void bind( DynamicConfiguration configuration ) {

            // super.bind handles this binder's own configure, which is empty, before the collected
            // binders write into the same configuration.
            super.bind( configuration );
            for ( Binder binder : binders ) {
                binder.bind( configuration );
            }
        }

        @Override
        protected void configure() {

        }

        public void add( Binder binder ) {

            binders.add( binder );
        }
    }

    /**
     * Binds one pre-built instance, so every injection of it receives that same object.
     */
    private static final class SingletonBinder<T> extends AbstractBinder {

        private final T singleton;


        public SingletonBinder( T singleton ) {

            this.singleton = singleton;
        }

        @Override
        protected void configure() {

            bind( singleton );
        }
    }

    /**
     * Binds a Factory class so that the result of its provide method is injected under the
     * Factory's type argument.
     */
    private static final class FactoryBinder<F extends Factory<T>, T> extends AbstractBinder {

        private final Class<F> factoryClass;


        public FactoryBinder( Class<F> factoryClass ) {

            this.factoryClass = factoryClass;
        }

        @Override
        protected void configure() {

            // Example: for a class implementing Factory<Foo> whose provide method carries
            // @RequestScoped and @Named("x"), this binds the factory to Foo in request scope under
            // name x, with rank 0 because there is no @Rank.
            Type type = extractFactoryTypeParameter( factoryClass );
            Method method = getProvideMethod( factoryClass );
            Named named = method.getAnnotation( Named.class );
            Rank rank = method.getAnnotation( Rank.class );
            Class<? extends Annotation> scope = getScopeAnnotation( method );

            // The scope of the produced objects comes from provide, while a scope annotation on
            // the factory class itself governs the factory instance.
            Class<? extends Annotation> factoryScope = getScopeAnnotation( factoryClass );

            bindFactory( factoryClass, factoryScope ).to( type )
                .in( scope )
                .named( named != null ? named.value() : null )
                .ranked( rank != null ? rank.value() : 0 );
        }

        /**
         * Only interfaces declared directly on the class are inspected. A factory that gets
         * Factory<T> through a superclass or a sub-interface finds no match and fails with
         * IllegalStateException.
         */
        private static Type extractFactoryTypeParameter( Class<?> factoryClass ) {

            Type[] genericTypes = factoryClass.getGenericInterfaces();
            for ( Type genericType : genericTypes ) {
                if ( genericType instanceof ParameterizedType &&
                    Factory.class.equals( ( (ParameterizedType) genericType ).getRawType() ) ) {
                    return ( (ParameterizedType) genericType ).getActualTypeArguments()[0];
                }
            }
            throw new IllegalStateException( "No generic type found for " + factoryClass.getName() );
        }

        /**
         * Looks up the public no-argument provide method so its annotations can be read, and turns
         * its absence into an IllegalStateException.
         */
        private static Method getProvideMethod( Class<?> factoryType ) {

            try {
                return factoryType.getMethod( "provide" );
            } catch ( NoSuchMethodException e ) {
                throw new IllegalStateException( "No method with name 'provide' found in " + factoryType.getName() );
            }
        }

        /**
         * Returns the first annotation whose type is itself annotated with jakarta.inject.Scope,
         * or null when there is none.
         */
        private static Class<? extends Annotation> getScopeAnnotation( Annotation[] annotations ) {

            for ( Annotation annotation : annotations ) {
                if ( annotation.annotationType().isAnnotationPresent( Scope.class ) ) {
                    return annotation.annotationType();
                }
            }
            return null;
        }

        private static Class<? extends Annotation> getScopeAnnotation( Method method ) {

            // RequestScoped on provide takes precedence over any other scope annotation found
            // there.
            if ( method.isAnnotationPresent( RequestScoped.class ) ) {
                return RequestScoped.class;
            }
            return getScopeAnnotation( method.getAnnotations() );
        }

        private static Class<? extends Annotation> getScopeAnnotation( Class<?> cls ) {

            return getScopeAnnotation( cls.getAnnotations() );
        }
    }
}
