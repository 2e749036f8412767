/*
 * Response payload for a Cronto device activation. It carries a base64 PNG cryptogram, an optional
 * secure channel challenge, and a context that the client must send back when it verifies the
 * change. Lombok generates a builder, accessors and constructors, and Jackson uses the constant as
 * the type name.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

@lombok.Data
@lombok.Builder
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@com.fasterxml.jackson.annotation.JsonTypeName(MyCrontoDeviceActivationChallengeData.MY_CRONTO_DEVICE_ACTIVATION_CHALLENGE_TYPE)
public class MyCrontoDeviceActivationChallengeData {
  public static final String MY_CRONTO_DEVICE_ACTIVATION_CHALLENGE_TYPE = "my.token.cronto.device.activation-challenge";

  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
  private String challengeImage;

  /**
   * This field has no NotNull constraint, unlike the other two, so validation accepts null here,
   * for example outside app-to-app flows.
   */
  @io.swagger.v3.oas.annotations.media.Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
  private String secureChannelChallenge;

  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The context of the change to be sent when verifying the change.")
  private String context;
}
