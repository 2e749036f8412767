/*
 * Static helper that creates Orika mapping contexts from one shared factory.
 */
package com.taldezo.iam.common.infrastructure.mapper;

import ma.glasnost.orika.MappingContext;

/**
 * Helpers for mappings that need their own Orika mapping context.
 */
public final class OrikaMapperUtils {

    /**
     * Created once and reused for every context handed out.
     */
    private static final MappingContext.Factory CONTEXT_FACTORY = new MappingContext.Factory();

    /**
     * A new, empty mapping context; callers put their properties into it before mapping.
     */
    public static MappingContext initMappingContext() {
        return CONTEXT_FACTORY.getContext();
    }

    private OrikaMapperUtils() {
    }
}
