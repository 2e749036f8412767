/*
 * Fluent configuration shared by the resource and collection mappers; each setter returns the
 * mapper so calls can be chained.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import com.taldezo.iam.base.infrastructure.mapper.entity.IdSupplier;

import ma.glasnost.orika.MappingContext;

public interface JsonApiMapper<T, R> {
  JsonApiMapper<T, R> withIdSupplier(IdSupplier<T> idSupplier);

  JsonApiMapper<T, R> withMappingContext(MappingContext mappingContext);
}
