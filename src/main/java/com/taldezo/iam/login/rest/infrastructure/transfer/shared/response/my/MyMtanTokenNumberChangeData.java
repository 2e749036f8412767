/*
 * Response payload carrying the context string the client must send back when verifying an mTAN
 * number change.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonTypeName(MyMtanTokenNumberChangeData.MY_MTAN_TOKEN_NUMBER_CHANGE)
public class MyMtanTokenNumberChangeData {

	public static final String MY_MTAN_TOKEN_NUMBER_CHANGE = "my.token.mtan.number-change";

	@Schema(description = "The context of the change to be sent when verifying the change.")
	private String context;
}
