/*
 * Single constant TYPE, whose toString returns jsonapi.metadata.vasco.device.assignee; its ordinal
 * is 0 and name() stays TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoAssigneeRelationshipMetadataTypeEnum {
    TYPE("jsonapi.metadata.vasco.device.assignee");

    private final String type;

    VascoAssigneeRelationshipMetadataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
