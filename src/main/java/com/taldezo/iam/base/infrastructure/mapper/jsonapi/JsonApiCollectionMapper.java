/*
 * Maps a collection of source elements into a JSON:API collection document by running each element
 * through one shared JsonApiResourceMapper. The id supplier and mapping context set here are
 * forwarded to that resource mapper, so they must be set before toCollection is called. Elements
 * appear in the document in the collection's iteration order.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.base.infrastructure.mapper.entity.IdSupplier;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MappingContext;

public final class JsonApiCollectionMapper<T, R> implements JsonApiMapper<T, R> {
  private final Collection<T> multipleElements;
  private final JsonApiResourceMapper<T, R> resourceMapper;

  public JsonApiCollectionMapper(
      MapperFacade orikaMapper, Collection<T> multipleElements, Class<R> targetType) {
    // The resource mapper is built with no single element; each element is passed to it explicitly
    // in toCollection.
    this.resourceMapper = new JsonApiResourceMapper<>(orikaMapper, targetType);
    this.multipleElements = multipleElements;
  }

  @Override
  public JsonApiCollectionMapper<T, R> withIdSupplier(IdSupplier<T> idSupplier) {
    // Delegates the setting but returns this collection mapper rather than the resource mapper, so
    // a fluent chain keeps this type and can end in toCollection.
    resourceMapper.withIdSupplier(idSupplier);
    return this;
  }

  @Override
  public JsonApiCollectionMapper<T, R> withMappingContext(MappingContext mappingContext) {
    resourceMapper.withMappingContext(mappingContext);
    return this;
  }

  /**
   * Use the provided input resources to create a document.
   *
   * @return the new document containing the mapped resources
   */
  public CollectionDocument<R> toCollection() {
    // An empty collection yields an empty document. If no id supplier was set, the default one
    // throws IllegalStateException on the first element.
    List<ResourceObject<R>> resourceObjects =
        multipleElements.stream()
            .map(element -> resourceMapper.toResourceObject(element))
            .collect(Collectors.toList());

    return toCollection(resourceObjects);
  }

  /**
   * Use the provided input resources to create a document.
   *
   * @return the new document containing the mapped resources
   */
  private static <R> CollectionDocument<R> toCollection(List<ResourceObject<R>> resourceObjects) {
    CollectionDocument<R> document = new CollectionDocument<>();
    resourceObjects.forEach(document::add);
    return document;
  }
}
