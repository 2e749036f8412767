/*
 * Response payload that hands the client a CAPTCHA image with its MIME type and a context string.
 * Lombok generates accessors and both constructors, and Jackson tags the serialized object with
 * the "captcha" type name.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response;

@lombok.Data
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@com.fasterxml.jackson.annotation.JsonTypeName(CaptchaData.CAPTCHA_TYPE)
public class CaptchaData {
  /**
   * The JsonTypeName annotation above reads this constant, so the serialized type id and the code
   * that refers to it share one value.
   */
  public static final String CAPTCHA_TYPE = "captcha";

  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The base64 encoded CAPTCHA image in the format "
      + "specified by the formatType attribute.")
  private String image;
  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The MIME type of the CAPTCHA, for example \"image/png\".")
  private String mimeType;
  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The context the CAPTCHA belongs to - The context has to be "
      + "provided by the client in the subsequent calls protected by CAPTCHAs.")
  private String context;
}
