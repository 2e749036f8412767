/*
 * An empty implementation; all behavior comes from FlowEventMapper's default methods.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

public class FlowEventMapperImpl implements FlowEventMapper {

}
