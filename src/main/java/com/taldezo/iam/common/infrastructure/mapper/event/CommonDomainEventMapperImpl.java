/*
 * Concrete mapper class; all behavior comes from the interface's methods.
 */
package com.taldezo.iam.common.infrastructure.mapper.event;

public class CommonDomainEventMapperImpl implements CommonDomainEventMapper {}
