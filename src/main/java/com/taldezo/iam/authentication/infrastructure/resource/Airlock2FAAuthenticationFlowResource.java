/*
 * Exposes the Airlock 2FA steps of an authentication flow as JAX-RS POST endpoints under
 * /airlock-2fa. Each endpoint turns its HTTP input into a domain value, hands it to one of four
 * injected flow services, and converts the returned flow result into a Response, mostly through
 * FlowResultMapper. The user-factor service handles passcode checks, Offline QR Code challenge and
 * OTP, switching to offline mode, device listing and One-Touch information. Polling goes to the
 * general authentication service, the mobile-only challenge to its own service, and device
 * selection to the device-selection service. The resource keeps no state of its own between calls;
 * which step may follow which is decided behind the services and reported back in the mapped
 * result. Four endpoints are marked deprecated because, per their descriptions, the same data now
 * comes as additional attributes of a next-step result.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.application.service.airlock2fa.Airlock2FAAuthentication;
import com.taldezo.iam.authentication.application.service.airlock2fa.Airlock2FAAuthenticationDeviceSelection;
import com.taldezo.iam.authentication.application.service.airlock2fa.Airlock2FAMobileOnlyAuthentication;
import com.taldezo.iam.authentication.application.service.airlock2fa.Airlock2FAUserFactorAuthentication;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.Airlock2FADeviceDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.Airlock2FAMobileOnlyChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.Airlock2FAOfflineQrCodeChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.Airlock2FAZeroTouchInformationDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.Airlock2FAOfflineQrCodeCheckRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FADeviceData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FAMobileOnlyChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FAOfflineQrCodeChallengeData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FAZeroTouchInformationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceListData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.Airlock2FAPasscodeCheckRequest;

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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * REST resource for the airlock 2FA authentication flow.
 */
@Path("/airlock-2fa")
public class Airlock2FAAuthenticationFlowResource {

  /**
   * Turns the flow results returned by the services into HTTP responses. Every endpoint ends in
   * it, either directly or, for the device list, by passing it into the collection-document
   * mapper.
   */
  private final FlowResultMapper mapper;
  /**
   * Orika mapper facade, used only when building the device-list collection document together with
   * mapper; no other endpoint touches it, so it can be ignored when changing the single-result
   * endpoints.
   */
  private final MapperFacade mapperFacade;
  /**
   * General Airlock 2FA authentication service, used only by the status poll endpoint. Like the
   * other services it is held as a Provider and resolved with get() inside each request, so the
   * resource never keeps a service instance itself; how long what get() returns lives follows the
   * container's binding scope.
   */
  private final Provider<Airlock2FAAuthentication> authentication;
  /**
   * User-factor service behind six endpoints: passcode check, Offline QR Code challenge and OTP
   * check, switch to offline, device listing and One-Touch information. Resolving it per request
   * lets flow-specific state stay in the service rather than in this resource.
   */
  private final Provider<Airlock2FAUserFactorAuthentication> userFactorAuthentication;
  /**
   * Mobile-only service, reached solely by the deprecated retrieveMobileOnlyChallenge endpoint;
   * removing that endpoint would leave this field unused.
   */
  private final Provider<Airlock2FAMobileOnlyAuthentication> mobileFactorAuthentication;
  /**
   * Device-selection service, used only by selectDevice; device listing goes through the
   * user-factor service instead, so listing and selecting are served by different collaborators.
   */
  private final Provider<Airlock2FAAuthenticationDeviceSelection> deviceSelection;

  /**
   * Creates an {@link Airlock2FAAuthenticationFlowResource}.
   */
  @Inject
  public Airlock2FAAuthenticationFlowResource(FlowResultMapper mapper,
      MapperFacade mapperFacade, Provider<Airlock2FAAuthentication> authentication,
      Provider<Airlock2FAUserFactorAuthentication> userFactorAuthentication,
      Provider<Airlock2FAMobileOnlyAuthentication> mobileFactorAuthentication,
      Provider<Airlock2FAAuthenticationDeviceSelection> deviceSelection) {
    // All fields are final and assigned once here, so one resource instance can serve concurrent
    // requests without any mutable state of its own; per-flow state lives behind the providers.
    this.mapper = mapper;
    this.mapperFacade = mapperFacade;
    // The providers themselves are stored, not the results of their get(), so the services are
    // looked up at request time rather than fixed when the resource is constructed.
    this.authentication = authentication;
    this.userFactorAuthentication = userFactorAuthentication;
    this.mobileFactorAuthentication = mobileFactorAuthentication;
    this.deviceSelection = deviceSelection;
  }

  /**
   * @return the result of the passcode check including the next step if available.
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = "Authentication successful or further steps required.",
          content = {
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "400", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>AIRLOCK_2FA_PASSCODE_WRONG</td>
          <td>Passcode could not be validated successfully. Retry with correct passcode.</td>
          </tr>
          </table>
          </div>
          <br>Possible next step: <tt>AIRLOCK_2FA_PASSCODE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "403", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>AIRLOCK_2FA_PASSCODE_WRONG</td>
          <td>The passcode could not be validated successfully and no retries are allowed.</td>
          </tr>
          <tr>
          <td>AUTH_METHOD_INACTIVE</td>
          <td>The Airlock 2FA account is locked. No retries are allowed.</td>
          </tr>
          </table>
          </div>
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Verify passcode", description = """
      Verifies the submitted Airlock 2FA passcode. The previously selected device has no impact on the passcode verification.
      Note that passcode checks are only possible if the step is in offline mode (using <tt>POST /public/authentication/airlock-2fa/offline/</tt>).
      <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
       further steps are required to successfully authenticate. If the attribute is missing, the user is
       successfully authenticated.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/passcode/check")
  @Consumes("application/json")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response checkPasscode(
      @Parameter(description = "Contains the passcode.") @NotNull @Valid Airlock2FAPasscodeCheckRequest request) {
    // With Bean Validation active in the JAX-RS runtime, @NotNull rejects a request without a body
    // before this line runs, and @Valid applies the request class's own constraints. The raw
    // passcode string is then wrapped in an Airlock2FAPasscode before reaching the service. This
    // method checks no offline mode itself and forwards directly, so the documented rule that
    // passcode checks need switchToOffline first is left entirely to the service.
    var result = userFactorAuthentication.get()
        .checkPasscode(Airlock2FAPasscode.airlock2FAPasscode(request.getPasscode()));
    return mapper.toResponse(result);
  }

  /**
   * @return the result of retrieving a challenge for Offline QR Code authentication.
   * @deprecated The challenge is returned as
   *             <a href="#additionalAuthAttributes">additional attribute</a> with the
   *             <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> or
   *             <tt>AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED</tt> next step codes. This endpoint is deprecated.
   */
  @Deprecated
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = """
          The QR code challenge has been issued.
          <br>Possible next step: <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>)
          """, content = {
          @Content(schema = @Schema(implementation = Airlock2FAOfflineQrCodeChallengeDataResourceDocument.class),
              mediaType = "application/vnd.api+json"),
          @Content(schema = @Schema(implementation = Airlock2FAOfflineQrCodeChallengeDataResourceDocument.class),
              mediaType = "application/json")}),
      @ApiResponse(responseCode = "403", description = """
          The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Get challenge", description = """
      > [!caution]
      > This endpoint is deprecated. The challenge is returned as <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt>
      or <tt>AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED</tt> next step codes.
      <p>Retrieves the challenge for an Offline QR Code Airlock 2FA authentication.</p>
      <div class="iam-resource-return">The Offline QR Code challenge.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/offline-qr-code/challenge/retrieve")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveOfflineQrCodeChallenge() {
    // No request data is passed, so the challenge depends only on the flow context the user-factor
    // service resolves for the current call. This is the challenge a client then answers through
    // the Offline QR Code OTP check endpoint.
    var result = userFactorAuthentication.get().retrieveOfflineQrCodeChallenge();
    // Unlike toResponse, toResponseWithData is given the transfer class
    // Airlock2FAOfflineQrCodeChallengeData. The body is therefore shaped as the challenge document
    // declared for the 200 response, not as the plain flow-result document the check endpoints
    // return.
    return mapper.toResponseWithData(result, Airlock2FAOfflineQrCodeChallengeData.class);
  }

  /**
   * @return the result of the Offline QR Code OTP check including the next step if available.
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = "Authentication successful or further steps required.",
          content = {
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "400", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>AIRLOCK_2FA_QR_CODE_OTP_WRONG</td>
          <td>OTP could not be validated successfully. Retry with correct OTP.</td>
          </tr>
          </table>
          </div>
          <br>Possible next step: <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>)
          <br>
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "403", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>AIRLOCK_2FA_QR_CODE_OTP_WRONG</td>
          <td>The OTP could not be validated successfully and no retries are allowed.</td>
          </tr>
          </table>
          </div>
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Verify Offline QR Code OTP", description = """
      Verifies the submitted Airlock 2FA Offline QR Code OTP (challenge response).
      Note that Offline QR Code checks are only possible if the step is in offline mode (using <tt>POST /public/authentication/airlock-2fa/offline/</tt>).
      <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
       further steps are required to successfully authenticate. If the attribute is missing, the user is
       successfully authenticated.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/offline-qr-code/otp/check")
  @Consumes("application/json")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response checkOfflineQrCodeOtp(
      @Parameter(description = "Contains the Offline QR Code OTP.") @NotNull @Valid Airlock2FAOfflineQrCodeCheckRequest request) {
    // Same pattern as checkPasscode, but the OTP string is wrapped as an Airlock2FAOtp and sent to
    // the QR-code check. Both inputs arrive as plain strings, so the wrapper type and the request
    // class are the only things keeping a passcode and a QR-code OTP apart on the way into the
    // service.
    var result = userFactorAuthentication.get().checkOfflineQrCodeOtp(Airlock2FAOtp.airlock2FAOtp(request.getOtp()));
    // Whether a wrong OTP allows a retry (documented 400) or aborts the flow (documented 403) is
    // not counted or decided here; it comes from the service result rendered by the mapper.
    return mapper.toResponse(result);
  }

  /**
   * @return the result of the retrieval of a challenge for mobile-only authentication.
   * @deprecated The challenge is returned as
   *             <a href="#additionalAuthAttributes">additional attribute</a> with the
   *             <tt><s>AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED</s></tt> or
   *             <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> next step codes. This endpoint is deprecated.
   */
  @Deprecated
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = """
          The challenge has been successfully issued.
          <br>Possible next step: <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>)
          """, content = {
          @Content(schema = @Schema(implementation = Airlock2FAMobileOnlyChallengeDataResourceDocument.class),
              mediaType = "application/vnd.api+json"),
          @Content(schema = @Schema(implementation = Airlock2FAMobileOnlyChallengeDataResourceDocument.class),
              mediaType = "application/json")}),
      @ApiResponse(responseCode = "403", description = """
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Get mobile challenge", description = """
      > [!caution]
      > This endpoint is deprecated. The mobile authentication URI is returned as <a href="#additionalAuthAttributes">additional attribute</a> with the
      <tt><s>AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED</s></tt> or <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> next step codes.
      <p>Retrieves the challenge for a mobile-only Airlock 2FA authentication.</p>
      <div class="iam-resource-return">A challenge in the form of a URI.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/mobile-only/challenge/retrieve")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveMobileOnlyChallenge() {
    // The only use of the mobile-only service. retrieveChallenge takes no arguments, so the
    // challenge reflects only flow state the service resolves itself; the documented next step
    // after it is polling through pollAuthenticationStatus.
    var result = mobileFactorAuthentication.get().retrieveChallenge();
    // Rendered with Airlock2FAMobileOnlyChallengeData so the body matches the mobile-only
    // challenge document declared for the 200 response. Per the operation description, that
    // challenge is a URI.
    return mapper.toResponseWithData(result, Airlock2FAMobileOnlyChallengeData.class);
  }

  /**
   * @return the result of switching to offline mode.
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = """
              Authentication successful or further steps required.
              <br>Possible next steps: <tt>AIRLOCK_2FA_PASSCODE_REQUIRED</tt>, <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt>, <tt>AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED</tt> (as documented <a
              href="#nextAuthStepCodes">here</a>)
              """,
          content = {
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "403", description = """
          The current authentication flow has been aborted. May happen if an unprocessed result from the
          online session is available upon calling this endpoint.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Switch to offline", description = """
      Switches to the Airlock 2FA offline mode.
      In this mode, only passcode and QR code checks can be performed.
      <div class="iam-resource-return">If the attribute <tt>nextAuthStep</tt> is present in the response,
       further steps are required to successfully authenticate. If the attribute is missing, the user is
       successfully authenticated.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/offline")
  @Consumes("application/json")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response switchToOffline() {
    // Switches the current flow to offline mode through the user-factor service and returns its
    // next step. That step is one of the passcode, QR-code OTP, or passcode-or-QR-code codes,
    // which the clients then act on through checkPasscode or checkOfflineQrCodeOtp. No request
    // data is read here.
    var result = userFactorAuthentication.get().switchToOffline();
    // The documented 403 case, an unprocessed online result being present when switching, is not
    // detected in this method; it surfaces only through the result the service returns and the
    // mapper renders.
    return mapper.toResponse(result);
  }

  /**
   * @return the result of polling the Airlock 2FA authentication status.
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = """
              Authentication successful or further steps required, such as further polling.
              <br>Possible next steps: <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt>, <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt>, <tt>AIRLOCK_2FA_USERNAMELESS_POLLING_REQUIRED</tt>
              (as documented <a href="#nextAuthStepCodes">here</a>).
              """,
          content = {
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "403", description = """
          Authentication failed.
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Poll status", description = """
      Polls the Airlock 2FA authentication status.
      <p>This endpoint is used for authentication using the Airlock 2FA factors One-Touch and Online QR Code,
      or for mobile-only authentication.</p>
      <div class="iam-resource-return">The status of the Airlock 2FA authentication.
       If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required to successfully
       authenticate. If the attribute is missing, the user is successfully authenticated.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/status/poll")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response pollAuthenticationStatus(
      @Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.") @QueryParam("queryOnly") boolean queryOnly) {
    // queryOnly is a primitive boolean, so JAX-RS supplies false when the query parameter is
    // absent. For example, POST /airlock-2fa/status/poll forwards false, while POST
    // /airlock-2fa/status/poll?queryOnly=true forwards true. The flag is passed on unchanged; what
    // it alters in the polling result is decided by the authentication service.
    var result = authentication.get().pollAuthenticationStatus(queryOnly);
    // Clients are expected to call this endpoint repeatedly while the returned next step remains
    // one of the polling codes. Each call is independent here, so any rate limiting or polling
    // state must be kept outside this resource.
    return mapper.toResponse(result);
  }

  /**
   * @return the result of retrieving the Airlock 2FA device choices.
   * @deprecated The device choices are returned as
   *             <a href="#additionalAuthAttributes">additional attribute</a> with the
   *             <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> next step code. This endpoint is deprecated.
   */
  @Deprecated
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = """
          Device list retrieved, device selection required.
          <br>Possible next steps: <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
          """, content = {
          @Content(schema = @Schema(implementation = Airlock2FADeviceDataCollectionDocument.class),
              mediaType = "application/vnd.api+json"),
          @Content(schema = @Schema(implementation = Airlock2FADeviceDataCollectionDocument.class),
              mediaType = "application/json")}),
      @ApiResponse(responseCode = "403", description = """
          Authentication failed.
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "List devices", description = """
      > [!caution]
      > This endpoint is deprecated. The device choices are returned as <a href="#additionalAuthAttributes">additional attribute</a>
      with the <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> next step code.
      <p>Retrieves Airlock 2FA devices that can be selected for authentication.</p>
      <div class="iam-resource-return">The list of selectable Airlock 2FA devices.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/devices/retrieve")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveDeviceChoices() {
    // listDevices returns a flow result whose data the next line treats as
    // Airlock2FADeviceListData. If the service ever returned a different data type for this step,
    // the mapping below is where it would fail.
    var result = userFactorAuthentication.get().listDevices();
    // The collection mapper is built per call from mapper and mapperFacade. It is then given the
    // list data class, the per-item transfer class Airlock2FADeviceData, and a lambda that turns
    // each device's ID object into its string with getId().getId(). That string is the same value
    // a client later puts in the deviceId path segment of selectDevice, so changing how the ID is
    // extracted here changes what selectDevice receives.
    return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
        .map(result, Airlock2FADeviceListData.class,
            Airlock2FADeviceData.class, device -> device.getId().getId());
  }

  /**
   * Selects the device that will be used for the Airlock 2FA authentication.
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = """
              Device selection successful. Further steps required, such as polling.
              <br>Possible next steps: <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt>, <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
              """,
          content = {
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "400", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>AIRLOCK_2FA_DEVICE_CHOICE_FAILED</td>
          <td>The device could not be selected.</td>
          </tr>
          </table>
          </div>
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "403", description = """
          Authentication failed.
          <br>The current authentication flow has been aborted.
          <br>Possible next step: none.
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Select device", description = """
      Selects the Airlock 2FA device that will be used for authentication.
      <div class="iam-resource-return">If the selection was successful.</div>""", tags = "Airlock 2FA")
  @POST
  @Path("/devices/{deviceId}/select")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response selectDevice(
      @Parameter(description = "The ID of the device to be selected.") @PathParam("deviceId") String deviceId) {
    // The path segment is wrapped as-is in an Airlock2FADeviceId, with no format, blank or
    // existence check in this method. Judging an unknown or malformed ID, and producing the
    // documented AIRLOCK_2FA_DEVICE_CHOICE_FAILED outcome, is left to the device-selection
    // service.
    var result = deviceSelection.get().selectDevice(Airlock2FADeviceId.airlock2FADeviceId(deviceId));
    // A successful selection leads to a polling next step, so the usual order is: list devices,
    // select one here, then poll through pollAuthenticationStatus.
    return mapper.toResponse(result);
  }

  /**
   * @return information whether One-Touch is enabled.
   * @deprecated The login ID is returned as
   *             <a href="#additionalAuthAttributes">additional attribute</a> with the
   *             <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> or <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt> next
   *             step codes. This endpoint is deprecated.
   */
  @Deprecated
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Information whether One-Touch is enabled.",
          content = {
              @Content(schema = @Schema(implementation = Airlock2FAZeroTouchInformationDataResourceDocument.class),
                  mediaType = "application/vnd.api+json"),
              @Content(schema = @Schema(implementation = Airlock2FAZeroTouchInformationDataResourceDocument.class),
                  mediaType = "application/json")}),
      @ApiResponse(responseCode = "400", description = """
          <div class="iam-error-code"><table>
          <tr>
          <td>UNEXPECTED_CALL</td>
          <td>If One-Touch is not enabled.</td>
          </tr>
          </table>
          </div>
          """, content = {
          @Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @Operation(summary = "Get Login-ID", description = """
      > [!caution]
      > This endpoint is deprecated. The login ID is returned as <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt>
      or <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt> next step codes.
      <p>Retrieves information (including the login ID), if One-Touch (or previously Zero-Touch) is enabled.
      Note that this endpoint returns an error and aborts the flow if One-Touch is not enabled or the
      selected device does not have the capabilities required for One-Touch.</p>
      <div class="iam-resource-return">Whether One-Touch is enabled, including the login ID.</div>""", tags = "Airlock 2FA")
  @POST
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  @Path("/zero-touch-info/retrieve")
  public Response retrieveZeroTouchInformation() {
    // Asks the user-factor service for the One-Touch information of the current flow. Whether
    // One-Touch is enabled, and the documented UNEXPECTED_CALL outcome when it is not, is decided
    // there and not checked in this method.
    var result = userFactorAuthentication.get().retrieveZeroTouchInformation();
    // Rendered with Airlock2FAZeroTouchInformationData so the body matches the information
    // document declared for the 200 response, which carries the enabled flag and login ID
    // described by the operation.
    return mapper.toResponseWithData(result, Airlock2FAZeroTouchInformationData.class);
  }
}
