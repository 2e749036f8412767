/*
 * Plugin config with no properties for the flow processor that gates steps behind CAPTCHA. Its
 * description requires it to be the first processor in the list. Callers can use the ready-made
 * shared instance instead of building their own.
 */
package com.taldezo.iam.flow.shared.application.configuration.captcha;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Plugin(displayName = CaptchaProcessorConfig.CAPTCHA_PROCESSOR_DISPLAY_NAME,
    description = "This processor checks if the current flow step requires CAPTCHA protection.\n"
        + "It blocks all calls to the step until a correct CAPTCHA solution is provided."
        + "<br>\n"
        + "<b>Note:</b> This processor must be the first in the list of available processors.")
public class CaptchaProcessorConfig implements FlowProcessorConfig {
  public static final String CAPTCHA_PROCESSOR_DISPLAY_NAME = "CAPTCHA Processor";

  /**
   * Built once at class load through the plugin framework's builder initializer with nothing set,
   * so one instance can be reused wherever the processor config is needed.
   */
  public static final CaptchaProcessorConfig CAPTCHA_PROCESSOR_CONFIG =
      PluginPropertyBuilderInitializer.builder(CaptchaProcessorConfigBuilder.class).build();
}
