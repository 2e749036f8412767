/*
 * Username transformer that passes the input name through unchanged.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Builder
@Plugin(description = "An username transformer that leaves the input name unchanged. "
      + "This is handy as default value, but users should rarely use this transformer.")
public class IdentityUsernameTransformer extends UsernameTransformer {

      @Override
      public UsernameTransformationResult transform(String plainUsername) {
            // Always reports success, wrapping whatever string arrives without checking or
            // altering it.
            return UsernameTransformationResult.createSuccessResult(plainUsername);
      }

}
