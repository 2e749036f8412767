/*
 * Active for DeviceUsageProcessorConfig; the private module keeps the implementation binding
 * internal and makes only the interface visible to the rest of the injector.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.domain.service.deviveusage.DeviceUsageService;
import com.taldezo.iam.flow.shared.domain.service.deviveusage.DeviceUsageServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Binds {@link DeviceUsageService} to {@link DeviceUsageServiceImpl} when using the
 * {@link DeviceUsageProcessorConfig}.
 */
@ModuleForConfig(DeviceUsageProcessorConfig.class)
public final class DeviceUsageProcessorModule extends PrivateModule {


    @Override
    protected void configure() {
        bind(DeviceUsageService.class).to(DeviceUsageServiceImpl.class);
        // Without this expose, the binding would be usable only inside this private module.
        expose(DeviceUsageService.class);
    }


}
