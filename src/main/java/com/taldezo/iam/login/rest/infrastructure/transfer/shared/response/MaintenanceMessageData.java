/*
 * Response payload that describes a maintenance message: whether the system stays available, a
 * validity window, and an optional location, language and translated text. Lombok generates a
 * builder, accessors and both constructors, and Jackson tags the object with the type name held in
 * the constant.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response;

@lombok.Data
@lombok.Builder
@lombok.NoArgsConstructor
@lombok.AllArgsConstructor
@com.fasterxml.jackson.annotation.JsonTypeName(MaintenanceMessageData.CURRENT_MAINTENANCE_MESSAGE_TYPE)
public class MaintenanceMessageData {
  /**
   * Jackson writes this dotted name as the type id when polymorphic type information is enabled
   * for this payload.
   */
  public static final String CURRENT_MAINTENANCE_MESSAGE_TYPE = "maintenance-message.current";

  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "Whether the system is available when this message is displayed or not.")
  private boolean systemAvailable;

  @io.swagger.v3.oas.annotations.media.Schema(description = "The location (optional, depending on configuration).")
  private String location;

  /**
   * validFrom and validTo bound the period the message applies to. Both are java.util.Date, so
   * Jackson's date settings decide their JSON form.
   */
  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The validity start date of this message.")
  private java.util.Date validFrom;

  @jakarta.validation.constraints.NotNull
  @io.swagger.v3.oas.annotations.media.Schema(description = "The validity end date of this message.")
  private java.util.Date validTo;

  @io.swagger.v3.oas.annotations.media.Schema(description = "Display language (optional, if default language has no translation configured).")
  private String language;

  @io.swagger.v3.oas.annotations.media.Schema(description = "Translated message (optional, if default language has no translation configured).")
  private String text;
}
