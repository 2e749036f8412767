package com.taldezo.iam.common.api.infrastructure.mapper;

import lombok.AllArgsConstructor;
import lombok.Data;

import ma.glasnost.orika.MapperFactory;

/**
 * The type {@link MapperConfiguration} allows orika bean mapper configuration the same way
 * as in {@link com.taldezo.iam.common.core.business.infrastructure.mapper.MapperConfiguration}.
 */
@Data
@AllArgsConstructor
public final class MapperConfiguration {

	/**
	 * Final, so Lombok generates only a getter; the factory is fixed at construction.
	 */
	private final MapperFactory mapperFactory;
}
