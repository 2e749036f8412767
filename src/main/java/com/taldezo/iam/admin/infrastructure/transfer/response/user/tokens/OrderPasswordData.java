/*
 * Response payload reporting whether a password order exists, when it was placed and by whom. It
 * has only a no-arg constructor, so callers fill it through the Lombok setters; ordered defaults
 * to false and the other two fields to null.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@JsonTypeName(OrderPasswordData.ORDER_PASSWORD_TYPE)
@NoArgsConstructor
public class OrderPasswordData {

    public static final String ORDER_PASSWORD_TYPE = "user.password.order";

    @Schema(description = "Indicates whether a password has been ordered.")
    private boolean ordered;

    @Schema(description = "Date and time when the password was ordered.")
    private Date orderDate;

    @Schema(description = "User who issued the password order.")
    private String issuer;
}
