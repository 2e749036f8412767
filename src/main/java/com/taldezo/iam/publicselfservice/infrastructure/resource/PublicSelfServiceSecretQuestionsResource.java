/*
 * Exposes two POST endpoints for secret-question identity verification in the public self-service
 * flow. Both are backed by SecretQuestionsIdentityVerification, fetched through a Provider on each
 * call. The deprecated retrieve endpoint asks the service for the questions. On success it maps
 * the returned SecretQuestions with Orika into a transfer object and wraps it in a JSON:API
 * resource document itself; on failure it falls back to FlowResultMapper. The answer endpoint
 * converts the submitted answer map into SecretQuestionsAnswer values and lets FlowResultMapper
 * render the verification result.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.api.domain.model.secretquestions.SecretQuestionsAnswer;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.application.service.SecretQuestionsIdentityVerification;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStep;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceSecretQuestionsChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceSecretQuestionsChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.request.SecretQuestionsVerificationRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;

/**
 * Joined with retrieve and answer, this forms /verification/secret-questions/retrieve and
 * /verification/secret-questions/answer.
 */
@Path("/verification/secret-questions")
public class PublicSelfServiceSecretQuestionsResource {

    private final FlowResultMapper mapper;
    /**
     * The Orika facade is used only by retrieveQuestions, to copy the domain challenge into the
     * transfer data class.
     */
    private final MapperFacade mapperFacade;
    /**
     * Held as a Provider so each request resolves the service with get(); both endpoints share
     * this one field.
     */
    private final Provider<SecretQuestionsIdentityVerification> secretQuestionsCheck;

    @Inject
    public PublicSelfServiceSecretQuestionsResource(FlowResultMapper mapper,
                                                    MapperFacade mapperFacade,
                                                    Provider<SecretQuestionsIdentityVerification> mtanVerification) {
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
        this.secretQuestionsCheck = mtanVerification;
    }

    /**
     * Deprecated in favour of the question list sent with the SECRET_QUESTIONS_ANSWER_REQUIRED
     * next step, but still served; the method reads no request body.
     */
    @POST
    @Path("retrieve")
    @Deprecated
    @Operation(tags = "Secret Questions", summary = "List questions", description = """
            > [!caution]
            > This endpoint is deprecated. The list of available questions are returned as
            <a href="#additionalPublicSelfServiceAttributes">additional attributes</a> with the <tt>SECRET_QUESTIONS_ANSWER_REQUIRED</tt> next step code.
            <p>Retrieves secret questions which have to be answered.</p>
            <div class="iam-resource-return">A list of secret question resource keys.</div>"""
    )
    @ApiResponse(responseCode = "200", description = "The questions have been successfully returned.",
            content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(implementation = PublicSelfServiceSecretQuestionsChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(implementation = PublicSelfServiceSecretQuestionsChallengeDataResourceDocument.class))})
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveQuestions() {

        // A failed result goes straight to the shared mapper, so failures are rendered the same
        // way as on the answer endpoint.
        FlowResult result = secretQuestionsCheck.get().retrieveQuestions();
        if (result.isFailed()) {
            return mapper.toResponse(result);
        }

        // Reached only when the result is not failed; the explicit type witness tells data() which
        // payload type to return, and get() relies on a non-failed result carrying the
        // SecretQuestions payload.
        SecretQuestionsIdentityVerificationStep.SecretQuestions challenge = result.<SecretQuestionsIdentityVerificationStep.SecretQuestions>data().get();
        // Copies the domain value into the transfer class used as the JSON:API attributes; how
        // fields correspond is left to the Orika facade's configuration.
        PublicSelfServiceSecretQuestionsChallengeData attributes =
                mapperFacade.map(challenge, PublicSelfServiceSecretQuestionsChallengeData.class);
        // ResourceIdentifierUtils derives the resource id from the attributes, and the builder
        // then wraps the resource object in a document.
        ResourceDocument<PublicSelfServiceSecretQuestionsChallengeData> document =
                ResourceObject.builder(ResourceIdentifierUtils.getIdFor(attributes), attributes).document();

        // Success is always 200 with this document and skips FlowResultMapper, unlike every other
        // outcome in this class.
        return Response.ok(document).build();
    }

    @POST
    @Path("answer")
    @Operation(tags = "Secret Questions", summary = "Check answers", description = """
            Checks the answers to secret questions. Note that unlike approval REST calls, identity verification does not require an existing user
            and supports stealth mode.
            <div class="iam-resource-return">Whether the answers were accepted.</div>"""
    )
    @ApiResponses({
            // Documented outcomes are 200 for accepted answers, 400 ANSWER_WRONG when a retry is
            // allowed, and 403 ANSWER_WRONG when no retries remain and the flow is aborted.
            @ApiResponse(responseCode = "200", description = "Answers successfully verified.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    \t *
                    <tr>
                    <td>ANSWER_WRONG</td>
                    <td>Answers could not be validated successfully. Retry with correct answers.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>SECRET_QUESTIONS_ANSWER_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>ANSWER_WRONG</td>
                    <td>Answers could not be validated successfully and no retries are allowed.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current public self-service flow has been aborted.
                    <br>Possible next step: none.
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response verifySecretQuestions(@Parameter(description = "Contains the answers to be verified.")
                                          @NotNull @Valid SecretQuestionsVerificationRequest request) {

        // Rewraps each answer value as a SecretQuestionsAnswer under the same key, so {"q1": v}
        // becomes {"q1": new SecretQuestionsAnswer(v)}; because the source is already a map, toMap
        // cannot meet duplicate keys, and an empty map gives an empty map.
        Map<String, SecretQuestionsAnswer> answers = request.getAnswers().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new SecretQuestionsAnswer(e.getValue())));
        // The service decides acceptance and whether a retry is allowed; this resource only
        // forwards the keyed answers.
        var result = secretQuestionsCheck.get().verifyQuestions(answers);
        // The mapper decides the status for the verification result, as with the mTAN and OATH
        // endpoints.
        return mapper.toResponse(result);
    }


}
