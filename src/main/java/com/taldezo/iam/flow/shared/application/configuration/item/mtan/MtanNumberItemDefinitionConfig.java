/*
 * Declares the configuration plugin for a form item that collects an mTAN phone number: the client
 * key, whether the number must be given, a cap on the raw input length, an optional autocomplete
 * purpose, validators for the normalized number and the mandatory mTAN settings. Only the key,
 * required flag, length cap and settings get Lombok getters. The validators are exposed through
 * the interface method getValidators and the input purpose through an Optional-returning accessor.
 * Lombok also generates the builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.item.mtan;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.flow.shared.api.application.configuration.ChannelVerifiableTargetDefinitionConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * Unlike the label item, no extra paragraph tag is added before SELF_SERVICE_NOTE, because the
 * preceding text already closes its paragraph and the note opens its own.
 */
@Plugin(
      displayName = "mTAN Number Item Definition",
      description = "<p>Item to edit or register an mTAN number. " +
            "By default, all numbers that can be normalized are accepted, but additional configurable validators can further restrict the number. " +
            "Once validated, the normalized number is kept in the session to be verified and persisted later in the flow.</p>" +
            MtanLabelItemDefinitionConfig.SELF_SERVICE_NOTE
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MtanNumberItemDefinitionConfig implements ChannelVerifiableTargetDefinitionConfig, SelfServiceItemDefinitionConfig {
   @Getter
   @StringProperty(
         description = "The key under which the client is expected to provide the number.",
         defaultValue = "mtanNumber",
         optional = true
   )
   private String key;
   /**
    * Holds the property name as a string equal to the field name above, so other code can refer to
    * the key property without spelling the name out.
    */
   public static final String KEY_PROPERTY = "key";

   /**
    * Declared with a default of true, the opposite of the label item, whose label is optional by
    * default.
    */
   @Getter
   @BooleanProperty(
         description = "Specifies whether this item is required for the step to validate successfully.\n" +
               "If required, the number must be registered or changed. An optional number cannot be deleted.\n" +
               "To delete an mTAN number, use a \"Delete mTAN Number Initiation Step\" or the pre-configured \"Default mTAN Deletion Flow\".",
         defaultValue = "true",
         optional = true
   )
   private boolean required;

   /**
    * Per the description, the limit applies to the number as typed, so spaces, dashes and
    * parentheses count: a 31-character input with separators is over the default of 30 even though
    * its normalized form is shorter.
    */
   @Getter
   @IntegerProperty(
         description = "Maximum length of the entered phone number, before normalization.",
         optional = true,
         defaultValue = 30,
         maxValue = 256,
         exampleValues = {30, 45, 60}
   )
   private int maximumInputLength;

   /**
    * Has no Lombok getter and is read through getInputPurpose below; the suggested values list the
    * telephone-related autocomplete tokens in the property metadata.
    */
   @StringProperty(
         description = "<p>The input purpose allows labeling data items using standardized values\n" +
               "(see <a href=\"https://www.w3.org/TR/WCAG22/#input-purposes\" target=\"_blank\">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>\n" +
               "<p>It is rendered using the HTML attribute \"autocomplete\"." +
               "\nBrowsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>" +
               "<p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\n" +
               "custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n" +
               "<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n" +
               "('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>",
         optional = true,
         suggestedValues = {"tel", "tel-national", "tel-local"}
   )
   private String inputPurpose;

   /**
    * The explicit singular name gives the builder an adder called validatorOnNormalized; the field
    * has no Lombok getter and is read through getValidators.
    */
   @Singular("validatorOnNormalized")
   @PluginListProperty(
         description = "Validators for the <em>normalized</em> mTAN number. E.g. to restrict the number to certain area codes.\n" +
               "<p>No validator can be configured for the raw input of the phone number.\n" +
               "The input is always required to be normalizable by IAM, otherwise a validation error is returned.\n" +
               "Normalization requires the number to start with \"0\" or the plus sign (\"+\") followed by digits and separation\n" +
               "characters like white-space, dashes and parentheses. Normalized numbers always start with a plus sign,\n" +
               "followed by digits only.</p>",
         optional = true
   )
   private List<StringValidatorConfig> validatorsOnNormalized;

   /**
    * The only property declared non-optional, so a configuration of this item is expected to
    * supply mTAN settings.
    */
   @Getter
   @PluginProperty(
         description = "Defines the required settings for mTAN.",
         displayName = "mTAN Settings",
         optional = false
   )
   private BasicMtanSettings mtanSettings;

   /**
    * Implements the validator accessor declared by the interfaces by returning the
    * normalized-number validators, so code asking any item for its validators gets these checks.
    */
   @Override
   public List<StringValidatorConfig> getValidators() {
      return validatorsOnNormalized;
   }

   /**
    * An unset purpose is returned as an empty Optional instead of null, matching the label item.
    */
   public Optional<String> getInputPurpose() {
      return Optional.ofNullable(inputPurpose);
   }
}
