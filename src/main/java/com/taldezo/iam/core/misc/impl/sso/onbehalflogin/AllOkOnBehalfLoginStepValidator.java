package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.hc.core5.http.ClassicHttpResponse;

/**
 * Simple validator implementation that validates a login step successfully regardless of the result
 * (access denied or not) of the login step. As long as the login step does not encounter technical errors, the validator
 * "validates" the step successfully.
 */
@Plugin(description = "Validates a login step successfully regardless of the result (access denied or not) of the " +
        "login step as long as the login step does not encounter technical errors.")
@Builder
@NoArgsConstructor
public class AllOkOnBehalfLoginStepValidator implements OnBehalfLoginStepValidator {

   private static final ELogger LOG = ELoggerFactory.getLogger(AllOkOnBehalfLoginStepValidator.class);

   /**
    * Never throws, so this validator never fails a step; only errors raised elsewhere in the step,
    * such as transport failures, can.
    */
   @Override
   public void validateStep(ClassicHttpResponse httpResponse) {
      LOG.debug("Successfully validated step response " + httpResponse);
   }
}
