/*
 * Maps one source element through Orika into a JSON:API resource object or single-resource
 * document. Each element is mapped twice: once to the target type for the attributes, and once to
 * ResourceObjectMetaData for self link, relationships and meta. If the metadata mapping fails,
 * empty metadata is used instead. The id comes from the IdSupplier, whose default throws, so
 * withIdSupplier must be called before any conversion. An optional MappingContext, when set, is
 * passed to both Orika calls.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.base.infrastructure.mapper.entity.IdSupplier;

import java.util.Optional;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.MappingException;

public final class JsonApiResourceMapper<T, R> implements JsonApiMapper<T, R> {
  private Optional<MappingContext> mappingContext = Optional.empty();
  private final MapperFacade orikaMapper;
  private IdSupplier<T> idSupplier =
      (element) -> {
        throw new IllegalStateException("An ID supplier is required");
      };
  private T singleElement;
  private Class<R> targetType;

  /**
   * Package-private constructor used by JsonApiCollectionMapper; singleElement stays null, so only
   * toResourceObject(T) is meant to be used on such an instance.
   */
  JsonApiResourceMapper(MapperFacade orikaMapper, Class<R> targetType) {
    this(orikaMapper, null, targetType);
  }

  public JsonApiResourceMapper(
      MapperFacade orikaMapper, T singleElement, Class<R> targetType) {
    this.orikaMapper = orikaMapper;
    this.singleElement = singleElement;
    this.targetType = targetType;
  }

  @Override
  public JsonApiResourceMapper<T, R> withIdSupplier(IdSupplier<T> idSupplier) {
    this.idSupplier = idSupplier;

    return this;
  }

  @Override
  public JsonApiResourceMapper<T, R> withMappingContext(MappingContext mappingContext) {
    this.mappingContext = Optional.of(mappingContext);

    return this;
  }

  /**
   * Use the provided input resource to create a resource object.
   *
   * @return the new resource object containing the mapped resource
   */
  public ResourceObject<R> toResourceObject() {
    return toResourceObject(singleElement);
  }

  /**
   * Use the provided input resource to create a resource object.
   *
   * @return the new resource object containing the mapped resource
   */
  public ResourceObject<R> toResourceObject(T element) {
    ResourceObjectMetaData metaData = metaDataOf(element);
    ResourceObject<R> resourceObject = toResourceObject(element, metaData).build();
    // The self link and relationships were applied to the builder in the private overload, but
    // meta can only be set on the built object, so both applyTo overloads are needed in this
    // order.
    metaData.applyTo(resourceObject);

    return resourceObject;
  }

  private ResourceObject.Builder<R> toResourceObject(T element, ResourceObjectMetaData metaData) {
    R mapped = map(element);
    ResourceObject.Builder<R> builder = ResourceObject.builder(idSupplier.getId(element), mapped);
    metaData.applyTo(builder);

    return builder;
  }

  @SuppressWarnings("unchecked")
  private <T, R> R map(T element) {
    return mappingContext.isPresent()
        ? (R) orikaMapper.map(element, targetType, mappingContext.get())
        : (R) orikaMapper.map(element, targetType);
  }

  private ResourceObjectMetaData metaDataOf(T element) {
    ResourceObjectMetaData metaData;
    try {
      metaData =
          mappingContext.isPresent()
              ? orikaMapper.map(element, ResourceObjectMetaData.class, mappingContext.get())
              : orikaMapper.map(element, ResourceObjectMetaData.class);
    } catch (MappingException e) {
      metaData = new ResourceObjectMetaData();
    }
    return metaData;
  }

  /**
   * Use the provided input resource to create a document.
   *
   * @return the new document containing the mapped resource
   */
  public ResourceDocument<R> toResourceDocument() {
    ResourceObjectMetaData metaData = metaDataOf(singleElement);

    // Builds the document straight from the builder, using the single element given at
    // construction.
    return toResourceObject(singleElement, metaData).document();
  }
}
