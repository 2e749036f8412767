/*
 * Applies the OATH OTP check bindings of CommonOathOtpCheckModule to steps configured with
 * PublicSelfServiceOathOtpApprovalStepConfig, adding no bindings of its own.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonOathOtpCheckModule;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceOathOtpApprovalStepConfig;

@ModuleForConfig(PublicSelfServiceOathOtpApprovalStepConfig.class)
public class PublicSelfServiceOathOtpApprovalStepModule extends CommonOathOtpCheckModule {}
