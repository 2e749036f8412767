/*
 * Binds DeviceUsageService to DeviceUsageServiceImpl and exposes it, making the implementation
 * injectable outside this private module whenever DeviceUsageProcessorConfig is in use.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.domain.service.deviveusage.DeviceUsageService;
import com.taldezo.iam.flow.shared.domain.service.deviveusage.DeviceUsageServiceImpl;
import com.google.inject.PrivateModule;

@ModuleForConfig(DeviceUsageProcessorConfig.class)
public final class DeviceUsageProcessorModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(DeviceUsageService.class).to(DeviceUsageServiceImpl.class);
        expose(DeviceUsageService.class);
    }
}
