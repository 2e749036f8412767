/*
 * Exposes two experimental POST polling endpoints under /ssi: one checks whether a proof
 * presentation has been received and verified, the other whether a credential offer has been
 * accepted. Each endpoint gets the Ssi service from an injected Provider at call time, passes the
 * queryOnly flag straight through, and converts the returned FlowResult into a response with
 * FlowResultMapper. The class keeps no state besides these two collaborators and adds no error
 * handling of its own, so every outcome, including failures, is rendered by the mapper.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.ssi.application.service.Ssi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * <strong>EXPERIMENTAL</strong>: This endpoint is under active development and subject to change. Avoid using it in production clients.
 */
@Path("/ssi")
public final class SsiAuthResource {

   /**
    * Renders every FlowResult returned by the Ssi service into the HTTP response, so status codes
    * come from this mapping and not from this class.
    */
   private final FlowResultMapper mapper;
   /**
    * Injected as a Provider and resolved with get() on each request rather than once at
    * construction. Which instance each call receives is therefore decided by the injector's scope
    * for Ssi.
    */
   private final Provider<Ssi> ssi;

   /**
    * Constructor injection of both collaborators; neither one is used until a request arrives.
    */
   @Inject
   public SsiAuthResource(FlowResultMapper mapper,
                          Provider<Ssi> ssi) {
      this.mapper = mapper;
      this.ssi = ssi;
   }

   /**
    * Polls proof verification. The documented 200 and 403 outcomes are not chosen in this method:
    * it only returns whatever response the mapper builds from the service's result.
    */
   @ApiResponses({
      @ApiResponse(
         responseCode = "200",
         description = """
            Verification not yet completed (retry later), authentication successful or further steps required.
            <br>Possible next step: <tt>SSI_PROOF_VERIFICATION_REQUIRED</tt>.
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json",
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
            @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))

         }),
      @ApiResponse(
         responseCode = "403",
         description = """
            <div class="iam-error-code"><table>
            <tr>
            <td>SSI_VERIFICATION_FAILED</td>
            <td>The SSI verification has failed.</td>
            </tr>
            </table>
            </div>
            <br>The current authentication flow has been aborted.
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
         }
      )
   })
   @Operation(
      tags = "SSI",
      summary = "Poll presentation",
      description = """
         > [!warning]
         > <strong>EXPERIMENTAL</strong>: This endpoint is under active development and subject to change. Avoid using it in production clients.
         <p>Allows polling whether the presentation has been received and verified.</p>
         <div class="iam-resource-return">The status of the connection.
          The attribute <tt>nextAuthStep</tt> defines the next flow step (can be the current step, if further polling is required).</div>""",
      extensions = {
         @Extension(properties = {
            @ExtensionProperty(name = "x-scalar-stability", value = "experimental")
         })}
   )
   @POST
   @Path("/verification/poll")
   @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
   public Response pollProofVerification(
      @Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
      @QueryParam("queryOnly") final boolean queryOnly) {

      // queryOnly is a primitive boolean, so under JAX-RS a request without the parameter yields
      // false. The value is forwarded unchanged to the Ssi service.
      FlowResult result = ssi.get().pollProofVerification(queryOnly);
      // Success, pending and failed results all take this single path; no failure is inspected or
      // translated here.
      return mapper.toResponse(result);
   }

   /**
    * Polls credential-offer acceptance, mirroring the verification poll with a different service
    * call and different documented next step and error code.
    */
   @ApiResponses({
      @ApiResponse(
         responseCode = "200",
         description = """
            Issuance not yet completed (retry later), authentication successful or further steps required.
            <br>Possible next step: <tt>SSI_CREDENTIAL_ACCEPTANCE_REQUIRED</tt>.
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json",
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
            @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))

         }),
      @ApiResponse(
         responseCode = "403",
         description = """
            <div class="iam-error-code"><table>
            <tr>
            <td>SSI_ISSUANCE_FAILED</td>
            <td>Credential issuance has failed.</td>
            </tr>
            </table>
            </div>
            <br>The current authentication flow has been aborted.
            """,
         content = {
            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
         }
      )
   })
   @Operation(
      tags = "SSI",
      summary = "Poll credential offer",
      description = """
         > [!warning]
         > <strong>EXPERIMENTAL</strong>: This endpoint is under active development and subject to change. Avoid using it in production clients.
         <p>Allows polling whether the credential offer has been accepted.</p>
         <div class="iam-resource-return">The status of the issuance.
          The attribute <tt>nextAuthStep</tt> defines the next flow step (can be the current step, if further polling is required).</div>""",
      extensions = {
         @Extension(properties = {
            @ExtensionProperty(name = "x-scalar-stability", value = "experimental")
         })}
   )
   @POST
   @Path("/issuance/poll")
   @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
   public Response pollOfferAcceptance(
      @Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
      @QueryParam("queryOnly") final boolean queryOnly) {

      // Resolves Ssi again through the Provider for this request and forwards queryOnly, which is
      // false when the parameter is absent.
      FlowResult result = ssi.get().pollOfferAcceptance(queryOnly);
      // As with the verification poll, the mapper alone turns the result, whether finished,
      // pending or failed, into the HTTP response.
      return mapper.toResponse(result);
   }
}
