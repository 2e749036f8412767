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
import ma.glasnost.orika.impl.ConfigurableMapper;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class OrikaMapperConfigurator {

    public void registerOrikaMappings( Configurable<?> configurableApplication, RestApplicationConfig config ) {

        ConfigurableMapper mapper = getOrikaMapper( config );
        // The single mapper instance becomes the application's MapperFacade.
        configurableApplication.register( new MapperBinder( mapper ) );
    }

    /**
     * Each call builds a new mapper and runs every bean mapper contribution again.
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


        public BeansMapper( Collection<Consumer<MapperConfiguration>> beanMappers ) {

            // false postpones initialization. init() is called only after beanMappers is assigned,
            // because configure() reads that field.
            super( false );
            this.beanMappers = beanMappers;
            init();
        }


        @Override
        protected void configure( MapperFactory factory ) {

            factory.getConverterFactory().registerConverter( ConverterId.LOWERCASE_ENUM_CONVERTER.getId(), new LowercaseEnumConverter() );
            // Contributions share one factory, each through its own MapperConfiguration, in
            // collection iteration order.
            beanMappers.forEach( c -> c.accept( new MapperConfiguration( factory ) ) );
        }
    }

}
