/*
 * Exposes one user-data edit step of an authentication flow as four POST endpoints under the data
 * path: one lists the editable items, one applies edits, one validates the step, and one validates
 * and moves the flow on. Every handler resolves a UserDataEdit from its Provider at call time and
 * passes the whole job to it, so this class holds no request state of its own. The info endpoint
 * turns its FlowResult into a JSON:API collection document through FlowResultMapper and the Orika
 * MapperFacade. The other three endpoints send their FlowResult through ValidationResultMapper,
 * which yields the success response or a list of validation failures. The API descriptions set the
 * call order: edit or validate until the step reports USER_DATA_EDIT_POSSIBLE, then call continue
 * to advance the flow.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.UserDataEditItemInfoAuthResponseAttributesDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.UserDataEditAuthRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.UserDataEditItemInfoAuthResponseAttributesData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.application.service.data.UserDataEdit;
import com.taldezo.iam.flow.shared.domain.model.item.UserDataItemsInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Method paths are relative to this one, so the handlers answer at data/info/retrieve, data/edit,
 * data/validate and data/continue, below whatever base path the application mounts this resource
 * on.
 */
@Path("/data")
public class UserDataEditAuthFlowResource {

    /**
     * Used only by retrieveInfo, together with mapperFacade, to build the collection document. The
     * three validation endpoints use stepErrorResultMapper instead.
     */
    private final FlowResultMapper mapper;
    /**
     * Orika facade that converts each domain item-info object into the response attribute type
     * during collection mapping.
     */
    private final MapperFacade mapperFacade;
    /**
     * Held as a Provider and resolved with get() inside each handler rather than in the
     * constructor. The edit service is therefore looked up per request and is not fixed when the
     * resource is built.
     */
    private final Provider<UserDataEdit> edit;
    /**
     * Shared by editData, validate and validateAndContinue to turn a FlowResult into either the
     * success document or the error document listing validation failures.
     */
    private final Provider<ValidationResultMapper> stepErrorResultMapper;

    /**
     * Only stores the collaborators. No provider is resolved here, so building the resource does
     * not require a current flow or request context.
     */
    @Inject
    public UserDataEditAuthFlowResource(FlowResultMapper mapper,
                                        MapperFacade mapperFacade,
                                        Provider<UserDataEdit> edit,
                                        Provider<ValidationResultMapper> stepErrorResultMapper) {
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
        this.edit = edit;
        this.stepErrorResultMapper = stepErrorResultMapper;
    }

    /**
     * Documents a single 200 outcome in both JSON:API and plain JSON. No error responses are
     * declared for this endpoint.
     */
    @ApiResponse(responseCode = "200",
            description = "The information has successfully been returned.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(
                                    implementation = UserDataEditItemInfoAuthResponseAttributesDataCollectionDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(
                                    implementation = UserDataEditItemInfoAuthResponseAttributesDataCollectionDocument.class))
            })
    @Operation(
            summary = "Get info",
            tags = "User Context Data",
            description =
                    """
                    Retrieves information about context data items to be edited.
                    <div class="iam-resource-return">A list containing information for each context-data item that can be edited in the current step.</div>""")
    @POST
    @Path("info/retrieve")
    @Produces({
            "application/vnd.api+json",
            "application/json;qs=0.9"
    })
    public Response retrieveInfo() {
        // The service returns a FlowResult whose data the mapping below reads as
        // UserDataItemsInfo. The endpoint takes no body, so the result depends only on the flow's
        // current step.
        var result = edit.get().retrieveEditInfo();
        // A mapper is built from mapper and mapperFacade on every call. map extracts the
        // UserDataItemsInfo data, converts each item to
        // UserDataEditItemInfoAuthResponseAttributesData, and uses the lambda to choose each
        // resource id. The lambda casts every item to UserDataItemInfo, so each item must be of
        // that type, and its name becomes the id: an item named email is returned as a resource
        // with id email.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(
                result,
                UserDataItemsInfo.class,
                UserDataEditItemInfoAuthResponseAttributesData.class,
                item -> ((UserDataItemInfo)item).getName());
    }

    /**
     * The declared outcomes are 200 with a nextStep, 400 VALIDATION_FAILED, and 403 when the flow
     * has been aborted. Per the description, valid items are still applied when the same request
     * also contains invalid ones.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Data items successfully set. The <tt>nextStep</tt> informs about the step's data validity.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description =
                            """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VALIDATION_FAILED</td>
                            <td>The supplied attributes could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next steps: <tt>USER_DATA_EDIT_REQUIRED</tt> or <tt>USER_DATA_EDIT_POSSIBLE</tt> (as documented
                            <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(
            summary = "Edit items",
            tags = "User Context Data",
            description =
                    """
                    Edit context-data items for a user.
                    <p>This endpoint updates only items sent with the request. Omitted items remain unchanged.
                    Context-data items with a value of <tt>null</tt> are deleted. </p>
                    <div class="iam-resource-return">Whether the data items were accepted and set. If a request contains both valid and invalid items, the valid items will be processed.
                     This endpoint returns a <tt>nextStep</tt> with
                     value <tt>USER_DATA_EDIT_REQUIRED</tt> if the step's data is not yet valid. It returns a <tt>nextStep</tt> with
                     value <tt>USER_DATA_EDIT_POSSIBLE</tt> if the step's data is valid and a follow-up call to the <tt>continue</tt> endpoint
                     will advance the flow.
                     <p>
                     On error, this endpoint returns a detailed list of validation failures.
                     </p></div>""")
    @POST
    @Path("edit")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response editData(
            @NotNull @Valid
            @RequestBody(description =
                            """
                            <div class="iam-docu">
                            Contains the data items to be edited. The format of an individual data item's value depends on its configured type:
                            <table>
                            <tr><th>Item Type</th><th>Format</th></tr>
                            <tr><td><i>Boolean</i></td><td>One of the literals <tt>true</tt> or <tt>false</tt></td></tr>
                            <tr><td><i>String</i></td><td>A double-quoted string</td></tr>
                            <tr><td><i>Date</i></td><td>The format <tt>full-date</tt> as defined in <a href="#dateAndTimeFormat">Date and time format</a> (e.g. <tt>2018-02-06</tt>).</td></tr>
                            <tr><td><i>Date And Time</i></td><td>The format <tt>date-time</tt> as defined in <a href="#dateAndTimeFormat">Date and time format</a> (e.g. <tt>2018-02-06T15:58:53.661Z</tt>)</td></tr>
                            </table>
                            </div>""",
                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                            examples = { @ExampleObject(name = "Set username", value = "{\"username\":\"alice\"}"),
                                                         @ExampleObject(name = "Remove email",
                                                                        value = "{\"email\":null}") }))
            UserDataEditAuthRequest request) {
        // @NotNull and @Valid make JAX-RS bean validation reject a missing or invalid body before
        // this line runs, so request is not null here. Only the keys present in getData() are
        // edited. Following the API description, a key sent with a null value, as in the email
        // example, deletes that item rather than leaving it unchanged.
        var result = edit.get().editData(request.getData());
        // The same mapper is used as in validate and validateAndContinue, so all three endpoints
        // return the same response shape for success and for validation failures.
        return stepErrorResultMapper.get().toValidationResponse(result);
    }

    /**
     * Documents the same 400 and 403 outcomes as edit. On success the step reports
     * USER_DATA_EDIT_POSSIBLE, and a following call to continue can advance the flow.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "All data successfully set. A call to the <tt>continue</tt> endpoint will advance the flow.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VALIDATION_FAILED</td>
                            <td>The supplied attributes could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next steps: <tt>USER_DATA_EDIT_REQUIRED</tt> or <tt>USER_DATA_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(
            summary = "Validate data",
            tags = "User Context Data",
            description =
                    """
                    Validate all data on the current context-data edit step.
                    <div class="iam-resource-return">Whether the data validated successfully. On success, this endpoint returns a <tt>nextStep</tt> with
                     value <tt>USER_DATA_EDIT_POSSIBLE</tt>.
                     <p>
                     On error, this endpoint returns a detailed list of validation failures.
                     </p></div>""")
    @POST
    @Path("validate")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response validate() {
        // Takes no body and validates every item in the current step, not just those sent in
        // earlier edits. Per the description it checks the data without advancing the flow.
        var result = edit.get().validate();
        // A failed validation comes back as the error document with detail codes instead of a
        // nextStep result.
        return stepErrorResultMapper.get().toValidationResponse(result);
    }

    /**
     * Per the description, a 200 response without nextStep means the authentication flow is
     * complete, and one with nextStep means further steps remain.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "All data successfully received and authentication flow completed if no further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VALIDATION_FAILED</td>
                            <td>The supplied attributes could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next steps: <tt>USER_DATA_EDIT_REQUIRED</tt> or <tt>USER_DATA_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(
            summary = "Validate and continue",
            tags = "User Context Data",
            description =
                    """
                    Validate all data on the current context-data edit step and continue to the next step if possible.
                    <div class="iam-resource-return">If the attribute <tt>nextStep</tt> is
                     present in the response, further steps are required to successfully edit the context-data. If the attribute is missing, the
                     user has successfully completed the authentication flow.
                     <p>
                     On error, this endpoint returns a detailed list of validation failures.
                     </p></div>""")
    @POST
    @Path("continue")
    @Produces({
            "application/vnd.api+json",
            "application/json;qs=0.9"
    })
    public Response validateAndContinue() {
        // Validates the step first and advances the flow only if that validation passes. Otherwise
        // the result carries the failures and the flow stays on this step.
        var result = edit.get().validateAndContinue();
        // Uses the same mapping as editData and validate, so a failure here looks the same as a
        // failure from the validate endpoint.
        return stepErrorResultMapper.get().toValidationResponse(result);
    }
}
