/*
 * Gives device-assignee relationship metadata its own Jackson type name; it adds no fields, so
 * equality rests on inherited state, and null properties are left out of the JSON.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Metadata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@JsonTypeName(VascoAssigneeRelationshipMetadata.USER_VASCO_DEVICE_ASSIGNEE_RELATIONSHIP_META_TYPE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VascoAssigneeRelationshipMetadata extends Metadata {

	public static final String USER_VASCO_DEVICE_ASSIGNEE_RELATIONSHIP_META_TYPE = "jsonapi.metadata.vasco.device.assignee";

}
