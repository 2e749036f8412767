/*
 * Exposes two matrix-card endpoints that both delegate to MatrixCheck, which is obtained from its
 * Provider on each call. retrieveChallenge asks for the current challenge and renders the
 * FlowResult together with MatrixChallengeData. checkChallengeResponse turns the submitted
 * key/value map into MatrixChallengeResponse objects, passes them to MatrixCheck and renders the
 * resulting FlowResult without a data type. This class sets no HTTP status itself;
 * FlowResultMapper builds the whole Response from the FlowResult in both cases.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.MatrixChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.MatrixChallengeData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.matrix.MatrixCheck;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixChallengeResponse;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.MatrixChallengeCheckRequest;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All paths below are relative to /matrix, giving /matrix/challenge/retrieve and /matrix/check.
 */
@Path("/matrix")
public class MatrixAuthenticationFlowResource {

    /**
     * Turns every FlowResult into the final JAX-RS Response for both endpoints.
     */
    private final FlowResultMapper resultMapper;
    /**
     * Looked up with get() inside each request method; this class keeps no MatrixCheck instance
     * between calls.
     */
    private final Provider<MatrixCheck> matrixAuthentication;


    @Inject
    public MatrixAuthenticationFlowResource(
            FlowResultMapper resultMapper,
            Provider<MatrixCheck> matrixAuthentication) {
        this.resultMapper = resultMapper;
        this.matrixAuthentication = matrixAuthentication;
    }


    /**
     * Retrieve challenge.
     */
    @ApiResponse(responseCode = "200", description = "The challenge has been returned.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = MatrixChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = MatrixChallengeDataResourceDocument.class))
            })
    @Operation(summary = "Get challenges", tags = "Matrix Cards",
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The challenges are returned as
                    <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>MATRIX_RESPONSE_REQUIRED</tt> next step code.
                    <p>Returns one or more challenges for matrix/index list authentication.</p>
                    <div class="iam-resource-return">A list of one or more matrix coordinates or index list indexes.</div>""")
    @Deprecated
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/challenge/retrieve")
    public Response retrieveChallenge() {

        // Deprecated path: the annotations point clients to the challenge sent as an additional
        // attribute with the MATRIX_RESPONSE_REQUIRED next step, but this endpoint still asks
        // MatrixCheck for the current challenge directly.
        FlowResult result = matrixAuthentication.get().getCurrentChallenge();
        // Unlike the check endpoint, this call passes a data class, so the result's payload is
        // rendered as MatrixChallengeData and matches the documented
        // MatrixChallengeDataResourceDocument schema.
        return resultMapper.toResponseWithData(result, MatrixChallengeData.class);
    }


    /**
     * Check the challenge response.
     */
    @ApiResponses({
            // The 400 and 403 cases below describe the same MATRIX_RESPONSE_WRONG code. The
            // documentation tells them apart by whether the flow continues with
            // MATRIX_RESPONSE_REQUIRED or is aborted.
            @ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MATRIX_RESPONSE_WRONG</td>
                    <td>One or more responses could not be validated successfully. Retry again.<br>
                    Since challenge coordinates may change after failed attempts (depending on configuration),
                    the new ones might have to be requested again.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MATRIX_RESPONSE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MATRIX_RESPONSE_WRONG</td>
                    <td>One or more responses could not be validated successfully.</td>
                    </tr>
                    <tr>
                    <td>TOO_MANY_UNANSWERED_CHALLENGES</td>
                    <td>Too many challenges were requested but not answered. Try again later.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current authentication flow has been aborted.
                    <br>Possible next step: none.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Verify response", tags = "Matrix Cards",
            description = """
                    Verifies the submitted challenge response.
                    <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                     further steps are required to successfully authenticate. If the attribute is missing, the user is
                     successfully authenticated.</div>""")
    @POST
    @Path("/check")
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkChallengeResponse(
            @Parameter(description = "Contains the challenge response(s).")
            @NotNull @Valid MatrixChallengeCheckRequest request) {

        // Each map entry becomes one MatrixChallengeResponse, with the key as the first and the
        // value as the second constructor argument. For example {"A1":"7","C3":"2"} yields two
        // responses in the map's iteration order. Because the keys come from a map, no challenge
        // key can appear twice.
        List<MatrixChallengeResponse> challengeResponses = new ArrayList<>();
        // An empty map produces an empty list that is still passed on to MatrixCheck; nothing here
        // enforces a minimum number of answers.
        for (Map.Entry<String, String> entry : request.getChallengeResponse().entrySet()) {
            challengeResponses.add(new MatrixChallengeResponse(entry.getKey(), entry.getValue()));
        }

        // The whole list goes to MatrixCheck in a single call rather than one answer at a time.
        FlowResult result = matrixAuthentication.get().checkChallengeResponse(challengeResponses);

        // The plain toResponse variant is used because the check yields a flow outcome rather than
        // a data payload, as the documented AuthenticationFlowResultDataResourceDocument schema
        // reflects.
        return resultMapper.toResponse(result);
    }

}
