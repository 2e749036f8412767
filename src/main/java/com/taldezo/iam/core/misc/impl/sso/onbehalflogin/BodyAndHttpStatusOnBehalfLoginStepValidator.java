/*
 * Picks a body/status validator for a login step response according to its HTTP status code.
 * validateStep parses each map key as an integer and hands the response to the first match in map
 * iteration order, falling back to the default validator. validateConfiguration runs at
 * configuration time and rejects keys that NumberUtils does not accept as numbers.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;

@Plugin(
   displayName = "Body And HTTP Status On Behalf Login Step Validator",
   description = "Validates the HTTP response of a login step. Based on the HTTP status of the response, " +
         "different validators can be configured. If the response contains an unmapped response code, a default " +
         "validator will be used to validate the response.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@SuppressFBWarnings(value = {"UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR"})
public class BodyAndHttpStatusOnBehalfLoginStepValidator implements OnBehalfLoginStepValidator {

   // Keys stay strings and are parsed again on every validation; with @Singular the builder can
   // add entries one at a time.
   @PluginMapProperty(
         displayName = "HTTP Status Validators",
         description = "<p>Provides a mean to have different validators depending on the HTTP status code of the " +
               "response.</p>" +
               "<p>The map defines pairs of status codes (key) and validators (value). If the HTTP status code " +
               "of the response matches to one of the following mappings, the corresponding validator gets executed. " +
               "The key has to be a valid number.</p>" +
               "<p>If the response contains a status code that is not defined here, the " +
               "\"Default Body Status On Behalf Login Step Validator\" is used for the validation.</p>",
         optional = false)
   @Singular
   private Map<String, BodyStatusOnBehalfLoginStepValidator> httpStatusValidators;
   // Must equal the field name, because the configuration reader looks up the map property by this
   // string.
   static final String HTTP_STATUS_VALIDATORS_FIELD = "httpStatusValidators";

   @PluginProperty(
         description = "Default validator that gets selected if the received HTTP status code does not have " +
               "a corresponding entry within the \"HTTP Status Validators\".",
         optional = false)
   private BodyStatusOnBehalfLoginStepValidator defaultValidator;

   @Override
   public void validateStep(ClassicHttpResponse httpResponse)
         throws OnBehalfLoginAccessDeniedException, OnBehalfLoginStepException {
      // If two keys parse to the same code, such as "200" and "0200", the one reached first in map
      // iteration order is used.
      int statusCode = httpResponse.getCode();
      for (Map.Entry<String, BodyStatusOnBehalfLoginStepValidator> entry : httpStatusValidators.entrySet()) {
         // Integer.parseInt only accepts plain decimal integers. A key such as "200.0" passes the
         // isCreatable check but throws NumberFormatException here when the loop reaches it.
         if (statusCode == Integer.parseInt(entry.getKey())) {
            entry.getValue().validateStep(httpResponse);
            return;
         }
      }
      // Reached when no key matches, including when the map is empty.
      defaultValidator.validateStep(httpResponse);
   }

   @ConfigurationValidator
   public static void validateConfiguration(PluginConfiguration config,
                                            ConfigurationEnvironment env,
                                            ConfigurationContext context,
                                            Environment validationEnvironment)
         throws ConfigurationException {
      Map<String, PluginConfiguration> httpStatusValidatorsConfig =
            PluginMapPropertyValueReader.effectivePluginMapPropertyValue(
                  config, HTTP_STATUS_VALIDATORS_FIELD, env, context);
      // Only the keys are checked here, not the validators; the first non-numeric key stops the
      // check with a constraint violation on this property.
      for (String key : httpStatusValidatorsConfig.keySet()) {
         if (!NumberUtils.isCreatable(key)) {
            throw new PropertyConstraintViolationException(HTTP_STATUS_VALIDATORS_FIELD, config, env, context,
                  "Keys have to be numeric.");
         }
      }
   }
}
