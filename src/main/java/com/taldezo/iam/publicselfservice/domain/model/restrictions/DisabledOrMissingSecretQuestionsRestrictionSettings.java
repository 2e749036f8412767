/*
 * Immutable value holding how many secret questions a restriction requires; Lombok supplies its
 * constructor, getter, equality and toString.
 */
package com.taldezo.iam.publicselfservice.domain.model.restrictions;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class DisabledOrMissingSecretQuestionsRestrictionSettings {

    private final int numRequiredQuestions;

}
