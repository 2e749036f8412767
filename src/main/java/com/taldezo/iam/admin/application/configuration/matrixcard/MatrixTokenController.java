/*
 * Configures the matrix card credential as a TokenController, with its identifier, auto-order and
 * selection flags, the persister for token list data, an optional validity period and an optional
 * generator configuration of type MatrixCardGeneratorConfig. Two identifiers are kept apart:
 * getConfiguredId derives the authentication method id from the configurable identifier field,
 * while getTokenControllerId always returns the fixed ID constant. Optional settings are stored as
 * nullable fields and returned as Optional values.
 */
package com.taldezo.iam.admin.application.configuration.matrixcard;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

/**
 * Lombok's builder and constructors ignore the annotation defaults, so a builder-made instance
 * that leaves the selection flags unset holds false, even though the annotations declare true.
 */
@Plugin(description = "Credential controller to manage matrix cards in the admintool.")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MatrixTokenController implements TokenController {

  /**
   * Serves both as the declared default for identifier and as the fixed value from
   * getTokenControllerId.
   */
  public static final String ID = "MATRIX";

  /**
   * Configurable and therefore able to differ from ID; getConfiguredId passes this raw string on
   * as is.
   */
  @TokenControllerId
  @StringProperty(
      description = "Identifier for the credential. This is used as value in the authentication method field "
          + "in the persistence layer. "
          + "Make sure this value is the same (for the same credential) in all Airlock IAM components."
          + "<p>Make sure the identifier is unique among all configured credential controllers.</p>"
          + "<p>The identifier is also used as key to translate the display name of this credential controller. "
          + "The key is assembled as follows: <code>edituserpage.cred.XYZ.title</code> (where"
          + " XYZ is the identifier).</p>",
      optional = true, defaultValue = ID, suggestedValues = {ID, "GRIDCARD", "TAN", "TOKENLIST"})
  private String identifier;

  @BooleanProperty(
      description = "Set this flag to true to automatically order a matrix card when it is added to a user."
      , optional = true, defaultValue = "false")
  private boolean autoOrder;

  @BooleanProperty(
      description = "Set this flag to true to automatically order a matrix card if the user is created."
      , optional = true, defaultValue = "false")
  private boolean autoOrderForNewUsers;

  @BooleanProperty(
      description = "Set this flag to false to prevent this credential from being selected "
          + "as active authentication method."
      , optional = true, defaultValue = "true")
  private boolean mayBeSelectedAsAuthMethod;

  @BooleanProperty(
      description = "Set this flag to false to prevent this credential from being selected "
          + "as the next (migration) authentication method."
      , optional = true, defaultValue = "true")
  @PluginPropertyLicenseRestriction(moduleAffiliation = "TokenSelfService")
  private boolean mayBeSelectedAsNextAuthMethod;

  /**
   * Required plugin reference, handed out unchanged by getTokenListPersister.
   */
  @PluginProperty(description = "The token list persister used to read and write matrix card data from "
      + "some persistence layer (e.g. a database or directory).", optional = false)
  private TokenListPersister tokenListPersister;

  /**
   * Boxed Integer so that "not configured" is null rather than 0; getValidity maps null to an
   * empty Optional.
   */
  @IntegerProperty(
      description = "The number of days a token list is considered valid for. "
          + "This number is used to calculate the expiration date of a token list based on the token list generation date."
          + "<p>Make sure to use the same value here as in other Airlock IAM components.</p>"
          + "<p>If this property is not defined, no token list expiry date is displayed.</p>",
      optional = true, exampleValues = {180, 365}, minValue = 1)
  private Integer validityDays;

  /**
   * Null when generation from the admintool is not configured, which getMatrixCardGeneratorConfig
   * exposes as an empty Optional.
   */
  @PluginProperty(description = "If specified, matrix cards can be generated from the admintool.", optional = true)
  private MatrixCardGeneratorConfig matrixCardGenerator;

  /**
   * The null check must come before Duration.ofDays, because unboxing a null validityDays would
   * throw. For example, validityDays 180 gives a Duration of 180 days (4320 hours), while null
   * gives Optional.empty().
   */
  public Optional<Duration> getValidity() {
    return Optional.ofNullable(validityDays != null ? Duration.ofDays(validityDays) : null);
  }

  /**
   * Wraps the nullable generator config so callers branch on whether generation is available.
   */
  public Optional<MatrixCardGeneratorConfig> getMatrixCardGeneratorConfig() {
    return Optional.ofNullable(matrixCardGenerator);
  }

  @Override
  public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
    return AuthenticationMethods.AuthenticationMethodId.authMethodId(identifier);
  }

  @Override
  public String getTokenControllerId() {
    return ID;
  }

  public boolean isAutoOrder() {
    return autoOrder;
  }

  public boolean isAutoOrderForNewUsers() {
    return autoOrderForNewUsers;
  }

  /**
   * This accessor and the next have no is/get prefix; callers must use these exact names.
   */
  public boolean mayBeSelectedAsAuthMethod() {
    return mayBeSelectedAsAuthMethod;
  }

  public boolean mayBeSelectedAsNextAuthMethod() {
    return mayBeSelectedAsNextAuthMethod;
  }

  public TokenListPersister getTokenListPersister() {
    return tokenListPersister;
  }
}
