package com.taldezo.iam.factor.infrastructure.mapper;

/**
 * A concrete class so the interface's default methods can be instantiated.
 */
public class FactorEventMapperImpl implements FactorEventMapper {
    // trivial impl as actual methods are default on the interface
}
