/*
 * Mutable JSON payload describing an instance, with Lombok accessors and both no-arg and all-field
 * constructors; the all-field constructor follows field declaration order.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.net.URI;

@JsonTypeName(IamInstanceData.IAM_INSTANCE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IamInstanceData {
    public static final String IAM_INSTANCE = "iam.instance";

    private String name;

    private String tag;

    private String version;

    private URI docsUrl;

    private String skin;

    private boolean skinFromParamAllowed;
}
