/*
 * Declares the plugin configuration for a string value provider that supplies the mTAN number held
 * in the flow session for registration. Lombok generates the getter, the builder and both
 * constructors, and the one flag decides whether a missing number counts as an error.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Provider to provide the mTAN number which was stored in the flow session to be registered.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "mTAN Registration Number Provider",
      description = "Provides the mTAN number stored in the flow session for mTAN number registration.")
public class MtanRegistrationNumberProviderConfig implements StringValueProviderConfig {

   /**
    * Lombok's builder and no-argument constructor leave this primitive at false, because the true
    * default is declared only in the annotation.
    */
   @BooleanProperty(optional = true, defaultValue = "true", description =
         "<p>If enabled, the value provided is not allowed to be null.</p>\n" +
         "<p>If this option is enabled and the value is null (e.g. if the there is no mTAN number in the flow session),\n" +
         "an exception will be thrown at runtime.</p>")
   private boolean mandatory;

}
