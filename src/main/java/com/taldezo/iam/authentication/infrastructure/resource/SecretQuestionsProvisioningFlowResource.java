/*
 * Serves two POST endpoints under /secret-questions, and each runs the
 * SecretQuestionsProvisioningStep of the flow returned by flowProvider.getCurrentOrStartNew(). The
 * retrieve endpoint calls the step's retrieve and turns the SecretQuestionStatusList carried in
 * the result into a collection document, with one entry per status keyed by its id. The provision
 * endpoint maps the request body into a SecretQuestionsProvision, hands it to the step, and
 * returns the flow result. When that result failed with VALIDATION_FAILED, the response lists each
 * validation error with a source pointer under /answers/. The class holds only injected
 * collaborators, so requests share no mutable state here.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionStatus;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionStatusList;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvision;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvisioningStep;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.SecretQuestionStatusDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.SecretQuestionsProvisionRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.SecretQuestionStatusData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Manages which secret question has been answered (provisioned) by the current user,
 * and provides a way to provision (answer) these questions.
 */

@Path("/secret-questions")
public class SecretQuestionsProvisioningFlowResource {

   /**
    * Sample response body shown in the OpenAPI documentation for both media types of the retrieve
    * endpoint. It must stay a compile-time constant because annotation attributes accept only
    * constants. Its meta block reports how many more answers are still missing, here 1, next to
    * one status entry per configured question.
    */
   private static final String SECRET_QUESTIONS_EXAMPLE = """
         {
         	"meta": {
         	"type": "jsonapi.metadata.document",
         	"timestamp": "2020-02-07T07:37:10.529+01:00",
         	"missingSecretQuestionAnswers": 1
         	},
         	"data": [
         		{
         			"type": "authentication.secret-question.status",
         			"id": "secretquestion.pet",
         			"attributes": {
         				 "answerProvisioned": true
         			}
         		},
         		{
         			 "type": "authentication.secret-question.status",
         			 "id": "secretquestion.friend",
         			 "attributes": {
         				 "answerProvisioned": false
         			}
         		},
         		{
         			"type": "authentication.secret-question.status",
         			"id": "secretquestion.mother",
         			"attributes": {
         			"answerProvisioned": false
         			}
         		}
         	]
         }
         """;

   /**
    * Source of the flow that both endpoints execute their step against.
    */
   private final FlowProvider flowProvider;

   /**
    * Builds the HTTP Response from a FlowResult, both for plain results and for results paired
    * with detailed error data.
    */
   private final FlowResultMapper mapper;

   /**
    * Orika mapper that converts the request DTO into the domain SecretQuestionsProvision. It is
    * also handed to the collection-document mapper used by the retrieve endpoint.
    */
   private final MapperFacade mapperFacade;

   /**
    * Converts validation errors into error data; each failing provision call configures it with a
    * field-to-pointer function before use.
    */
   private final ValidationToErrorMapper errorMapper;

   @Inject
   public SecretQuestionsProvisioningFlowResource(final FlowProvider flowProvider,
                                                  final FlowResultMapper mapper,
                                                  final MapperFacade mapperFacade,
                                                  final ValidationToErrorMapper errorMapper) {

      this.flowProvider = flowProvider;
      this.mapper = mapper;
      this.mapperFacade = mapperFacade;
      this.errorMapper = errorMapper;
   }

   //
   // REST Operations
   //

   /**
    * @deprecated this endpoint is deprecated in favor of providing this
    * information as additional attributes of the {@code SECRET_QUESTIONS_PROVISIONING_REQUIRED}
    * next step.
    */
   @Deprecated
   @POST
   @ApiResponse(responseCode = "200",
      description = "Available questions with their provisioning state retrieved.",
      content = {
         @Content(mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = SecretQuestionStatusDataCollectionDocument.class),
            examples = @ExampleObject(name = "Secret questions",
               value = SECRET_QUESTIONS_EXAMPLE)),
         @Content(mediaType = MediaType.APPLICATION_JSON,
            schema = @Schema(implementation = SecretQuestionStatusDataCollectionDocument.class),
            examples = @ExampleObject(name = "Secret questions",
               value = SECRET_QUESTIONS_EXAMPLE))
      })
   @Operation(
      tags = "Secret Questions",
      summary = "Get state",
      description = """
         > [!caution]
         > This endpoint is deprecated. The secret question provisioning status is returned as
         <a href="#additionalAuthAttributes">additional attributes</a> with the <tt>SECRET_QUESTIONS_PROVISIONING_REQUIRED</tt> next step code.
         <p>Retrieves the provisioning state of secret questions for the current user.</p>
         <div class="iam-resource-return">All secret questions that are currently configured.
         For each question, it is stated whether the current user has already provisioned an answer.
         Additionally, the response tells the client how many additional answers must be provisioned (at least) before this step can be finished successfully.
         See examples for more details.
         </div>"""
   )
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
   @Path("/status/retrieve")
   public Response retrieveSecretQuestions() {

      // Runs the step's retrieve on the flow; the class argument tells execute which step type the
      // method reference targets.
      FlowResult result = flowProvider.getCurrentOrStartNew()
         .execute(SecretQuestionsProvisioningStep::retrieve, SecretQuestionsProvisioningStep.class);

      // Reads the SecretQuestionStatusList out of the result, maps each SecretQuestionStatus to
      // SecretQuestionStatusData, and uses getId as each resource id. A status with id
      // secretquestion.pet therefore appears with "id": "secretquestion.pet", as in the example
      // above.
      return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
         .map(result, SecretQuestionStatusList.class, SecretQuestionStatusData.class, SecretQuestionStatus::getId);
   }

   /**
    * Provisions answers through the same step. On failure, only validation errors are expanded
    * into per-answer details; every other outcome goes through the mapper unchanged.
    */
   @POST
   @ApiResponses({
      @ApiResponse(responseCode = "200",
         description = """
            Provisioning of all requested secret questions was successful.
            <br>Possible next steps: <tt>SECRET_QUESTIONS_PROVISIONING_REQUIRED</tt>.
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json",
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
            @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))

         }),
      @ApiResponse(responseCode = "400",
         description = """
            <div class="iam-error-code"><table>
            <tr>
            <td>VALIDATION_FAILED</td>
            <td>If one or more answers could not be accepted all answers will be discarded.
            Every invalid answer comes with a detailed validation failure. In addition to the generic <a href="#validationFailures">validation failures</a>, the following validation failures may also
            occur:
            \t<ul>
            \t    <li><tt>NOT_FOUND</tt>: if the provided secret question resource key does not exist;</li>
            \t    <li><tt>CONFLICT</tt>: if the provided answer duplicates an existing answer and the configuration of secret questions forbids duplicates.</li>
            \t</ul>
            \t</td>
            </tr>
            <tr>
            </table>
            </div>
            <br>Next step: <tt>SECRET_QUESTIONS_PROVISIONING_REQUIRED</tt>
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
   })
   @Operation(
      tags = "Secret Questions",
      summary = "Provision answers",
      description = """
         Provisions answers to secret questions.
         <div class="iam-resource-return">Whether the provisioning of secret questions was accepted and set.
          This endpoint returns a <tt>nextAuthStep</tt> with
          value <tt>SECRET_QUESTIONS_PROVISIONING_REQUIRED</tt> if the user must answer additional secret questions.
          <p>
          On error, this endpoints returns a detailed list of validation failures.
          </p></div>"""
   )
   @Consumes({MediaType.APPLICATION_JSON})
   @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
   @Path("/provision")
   public Response provisionSecretQuestions(
      @Parameter(description = "Contains the secret questions to be updated/answered.")
      @NotNull @Valid SecretQuestionsProvisionRequest request) {

      // The request is mapped to the domain type inside the lambda, so the Orika conversion runs
      // only when execute actually invokes the step. @NotNull and @Valid on the parameter apply
      // bean validation to the body before this method body runs.
      FlowResult result = flowProvider.getCurrentOrStartNew()
         .execute(step -> step.provision(mapperFacade.map(request, SecretQuestionsProvision.class)), SecretQuestionsProvisioningStep.class);

      // Successful results skip error handling entirely; only failed results may need their
      // validation details attached.
      if (result.isFailed()) {
         // The failed result is still turned into a response here. handleValidationErrors decides
         // only whether detailed error data is attached.
         return handleValidationErrors(result);
      }
      return mapper.toResponse(result);
   }

   /**
    * Attaches field-level errors only when the failure is VALIDATION_FAILED and the carried
    * ValidationResult is invalid. Any other error, or an unexpectedly valid result, falls through
    * to the plain mapping at the end.
    */
   private Response handleValidationErrors(FlowResult result) {

      if (validationFailed(result)) {
         // This throws if a VALIDATION_FAILED result carries no ValidationStepResultData, so the
         // step must always attach that data with this error.
         ValidationResult validationResult = provisioningValidationResult(result);
         // A ValidationResult that reports itself valid has no errors to list, so the generic
         // response is used instead.
         if (!validationResult.isValid()) {
            // Each error field is prefixed to form a pointer into the request body: an error on
            // field pet gets the source pointer /answers/pet.
            return mapper.toResponse(result, errorMapper
               .withFieldToSourcePointerMapper((field -> "/answers/" + field))
               .toErrorData(validationResult.getErrors()));
         }
      }
      return mapper.toResponse(result);
   }

   /**
    * Returns false when the result has no error at all, and also when it has any error other than
    * GenericStepError.VALIDATION_FAILED.
    */
   private static boolean validationFailed(FlowResult result) {
      return result.error()
         .filter(e -> e.equals(GenericStepError.VALIDATION_FAILED))
         .isPresent();
   }

   /**
    * Pulls the ValidationResult out of the step's result data. A missing ValidationStepResultData
    * is treated as an internal inconsistency and raises FailureException rather than producing a
    * response.
    */
   private static ValidationResult provisioningValidationResult(FlowResult provisioningStepResult) {
      return provisioningStepResult.data(ValidationStepResultData.class)
         .map(ValidationStepResultData::result)
         .orElseThrow(() -> new FailureException("Validation failed step result without validation errors."));
   }
}
