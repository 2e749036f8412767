/*
 * Declares the configuration plugin for a form item that collects a label for an mTAN number: the
 * key the client sends it under, whether it must be given, a length cap, an optional autocomplete
 * purpose and a list of string validators. Lombok generates the getters, the builder and both
 * constructors, so an instance can be built in code through the builder or created empty by the
 * no-argument constructor.
 */
package com.taldezo.iam.flow.shared.application.configuration.item.mtan;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * The plugin description is a compile-time constant built from literals and SELF_SERVICE_NOTE, so
 * editing that note changes the text shown for both the label and the number item plugins.
 */
@Plugin(
      displayName = "mTAN Label Item Definition",
      description = "<p>Item to register a label for an mTAN number. The label is saved in the flow session and later persisted " +
            "together with the (potentially verified) mTAN number. Note that the credential mTAN handler does not support labels." +
            "<p>" + MtanLabelItemDefinitionConfig.SELF_SERVICE_NOTE
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MtanLabelItemDefinitionConfig implements SelfServiceItemDefinitionConfig {
   /**
    * Package-private so the number item definition in the same package can append the same note to
    * its own description; it must stay a compile-time constant to be usable inside annotation
    * attributes.
    */
   static final String SELF_SERVICE_NOTE = "<p>In protected self-service flows, the dedicated \"mTAN Token Edit Step\" or \"mTAN Token Registration Step\"\n" +
         "are the preferred way to edit or register mTAN tokens, respectively.</p>";

   @StringProperty(
         description = "The key under which the client is expected to provide the label.",
         defaultValue = "mtanLabel",
         optional = true
   )
   private String key;
   /**
    * Holds the property name as a string equal to the field name above, so other code can refer to
    * the key property without spelling the name out.
    */
   public static final String KEY_PROPERTY = "key";

   @BooleanProperty(
         description = "Specifies whether this item is required for the step to validate successfully.\n" +
               "An optional label may be deleted.",
         defaultValue = "false",
         optional = true
   )
   private boolean required;

   /**
    * As with the other properties, the Java field starts at 0 when created by the no-argument
    * constructor; the default of 30 and the cap of 256 are declared only as annotation metadata,
    * not enforced by this class.
    */
   @IntegerProperty(
         description = "Maximum length of the label.",
         optional = true,
         defaultValue = 30,
         maxValue = 256,
         exampleValues = {30, 45, 60}
   )
   private int maximumLength;

   @StringProperty(
         description = "<p>The input purpose allows labeling data items using standardized values\n" +
               "(see <a href=\"https://www.w3.org/TR/WCAG22/#input-purposes\" target=\"_blank\">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>\n" +
               "<p>It is rendered using the HTML attribute \"autocomplete\"." +
               "\nBrowsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>" +
               "<p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\n" +
               "custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n" +
               "<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n" +
               "('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>",
         optional = true
   )
   private String inputPurpose;

   @Singular
   @PluginListProperty(
         description = "Validators for the label.",
         optional = true
   )
   private List<StringValidatorConfig> validators;

   public Optional<String> getInputPurpose() {
      return Optional.ofNullable(inputPurpose);
   }
}
