package com.taldezo.iam.base.infrastructure.mapper.entity;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiCollectionMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiResourceMapper;

import jakarta.inject.Inject;

import java.util.Collection;

import ma.glasnost.orika.MapperFacade;

/**
 * Creates JSON:API mappers and does plain Orika mapping through the injected MapperFacade.
 */
public class RestMapper {

    private final MapperFacade orikaMapper;

    @Inject
    public RestMapper(MapperFacade orikaMapper) {
        this.orikaMapper = orikaMapper;
    }

    /**
     * Build a mapper for the given entity (instance of {@link Entity}). The mapping from entity id to json api id is done via
     * {@link EntityIdSupplier}.
     */
    public <T extends Entity<T>, R> JsonApiResourceMapper<T, R> forEntity(T entity, Class<R> target) {
        // Entity variants preset EntityIdSupplier; the element variants leave the id supplier to
        // the caller.
        return new JsonApiResourceMapper<>(orikaMapper, entity, target).withIdSupplier(new EntityIdSupplier<>());
    }

    /**
     * Build a mapper for the given entities (instance of {@link Entity}). The mapping from entity id to json api id is done via
     * {@link EntityIdSupplier}.
     */
    public <T extends Entity<T>, R> JsonApiCollectionMapper<T, R> forEntities(Collection<T> entities, Class<R> target) {
        return new JsonApiCollectionMapper<>(orikaMapper, entities, target).withIdSupplier(new EntityIdSupplier<>());
    }

    /**
     * Build a mapper for the given element (object that is not an {@link Entity}; or an {@link Entity} itself). The mapping from
     * entity id to json api id has to be specified by the using code via {@code withIdSupplier(IdSupplier)}.
     */
    public <T, R> JsonApiResourceMapper<T, R> forElement(T element, Class<R> target) {
        // No id supplier is set; callers must add one through withIdSupplier.
        return new JsonApiResourceMapper<>(orikaMapper, element, target);
    }

    /**
     * Build a mapper for the given elements (objects that are either not an {@link Entity} or an {@link Entity} itself). The
     * mapping from entity id to json api id has to be specified by the using code via
     * {@code withIdSupplier(IdSupplier)}.
     */
    public <T, R> JsonApiCollectionMapper<T, R> forElements(Collection<T> elements, Class<R> target) {
        return new JsonApiCollectionMapper<>(orikaMapper, elements, target);
    }

    /**
     * Maps the given source to a new instance of the target class.
     */
    public <T, R> R map(T source, Class<R> target) {
        // Creates a new target instance; nothing existing is filled in.
        return orikaMapper.map(source, target);
    }

    /**
     * Converts an object to the provided class.
     */
    public <R> R convert(Object source, Class<R> target) {
        // Unlike map, this goes through Orika's converter lookup instead of mapping field by
        // field.
        return orikaMapper.convert(source, target, null, null);
    }
}
