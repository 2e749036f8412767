/*
 * Builds one Orika mapper from all bean-mapping contributions supplied by the application's
 * component provider and registers it with HK2 as the MapperFacade. The mapper first registers a
 * lowercase enum converter and then lets each contribution configure the factory through a
 * MapperConfiguration wrapper. It shares one MappingContext.Factory with its factory builder, so
 * contexts passed in by callers can be filled with that factory's global properties before
 * mapping.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.api.infrastructure.mapper.MapperConfiguration;
import com.taldezo.iam.common.infrastructure.mapper.ConverterId;
import com.taldezo.iam.common.infrastructure.mapper.LowercaseEnumConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.core.Configurable;

import java.util.Collection;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.impl.ConfigurableMapper;
import ma.glasnost.orika.impl.DefaultMapperFactory;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class OrikaMapperConfigurator {

    public void registerOrikaMappings( Configurable<?> configurableApplication, RestApplicationConfig config ) {

        ConfigurableMapper mapper = getOrikaMapper( config );
        configurableApplication.register( new MapperBinder( mapper ) );
    }

    /**
     * Creates a new mapper on each call; registerOrikaMappings binds the one it creates.
     */
    public ConfigurableMapper getOrikaMapper( RestApplicationConfig config ) {

        return new BeansMapper( config.applicationComponentProvider().beanMappers() );
    }

    @AllArgsConstructor( onConstructor_ = { @SuppressFBWarnings( justification = "generated code" ) } )
    private static final class MapperBinder extends AbstractBinder {

        private final ConfigurableMapper mapper;


        @Override
        protected void configure() {

            bind( mapper ).to( MapperFacade.class );
        }
    }

    private static final class BeansMapper extends ConfigurableMapper {

        private final Collection<Consumer<MapperConfiguration>> beanMappers;

        /**
         * Holds the global properties of this mapper's factory (the factory itself among them).
         */
        private final MappingContext.Factory contextFactory = new MappingContext.Factory();


        public BeansMapper( Collection<Consumer<MapperConfiguration>> beanMappers ) {

            // super(false) defers initialization because configure needs beanMappers, which is
            // still unassigned while the superclass constructor runs. init is called once the
            // field is set.
            super( false );
            this.beanMappers = beanMappers;
            init();
        }


        @Override
        protected void configureFactoryBuilder( DefaultMapperFactory.Builder builder ) {

            // Makes the factory use this context factory, which is why its global properties are
            // the ones copied into contexts in map.
            builder.mappingContextFactory( contextFactory );
        }


        /**
         * A context that the caller made (OrikaMapperUtils) gets the global properties of this
         * mapper's factory that it lacks, which Orika needs to build a mapper on first use.
         */
        @Override
        public <S, D> D map( S source, Class<D> destinationClass, MappingContext context ) {

            // Only missing keys are filled, so any property the caller already set on the context
            // is kept.
            contextFactory.getGlobalProperties().forEach( ( key, value ) -> {
                if ( context.getProperty( key ) == null ) {
                    context.setProperty( key, value );
                }
            } );
            return super.map( source, destinationClass, context );
        }


        @Override
        protected void configure( MapperFactory factory ) {

            // Registered before the contributions run, so their mappings can refer to it by its
            // converter id.
            factory.getConverterFactory().registerConverter( ConverterId.LOWERCASE_ENUM_CONVERTER.getId(), new LowercaseEnumConverter() );
            beanMappers.forEach( c -> c.accept( new MapperConfiguration( factory ) ) );
        }
    }

}
