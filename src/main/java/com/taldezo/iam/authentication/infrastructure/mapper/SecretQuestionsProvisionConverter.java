/*
 * Orika converter that turns a secret-questions provisioning request into the domain provision,
 * creating one SecretQuestionProvision from the key and value of each entry in the request's
 * answers map.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionProvision;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvision;
import com.taldezo.iam.authentication.infrastructure.transfer.request.SecretQuestionsProvisionRequest;

import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class SecretQuestionsProvisionConverter
    extends CustomConverter<SecretQuestionsProvisionRequest, SecretQuestionsProvision> {

    @Override
    public SecretQuestionsProvision convert(SecretQuestionsProvisionRequest sourceObject,
        Type<? extends SecretQuestionsProvision> destinationType, MappingContext context) {
        // Provisions follow the answers map's iteration order, which depends on the map
        // implementation the request holds. Map keys are unique, so no question key appears twice,
        // and an empty map yields an empty provision list.
        return new SecretQuestionsProvision(
            sourceObject.getAnswers()
                .entrySet()
                .stream()
                .map(entry -> new SecretQuestionProvision(
                    entry.getKey(),
                    entry.getValue()))
                .collect(Collectors.toList()));
    }
}
