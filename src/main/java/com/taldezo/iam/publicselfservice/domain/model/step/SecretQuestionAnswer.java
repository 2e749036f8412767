/*
 * Mutable Lombok value pairing a question id with the answer text given for it.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretQuestionAnswer {

	private String questionId;
	private String answer;

}
