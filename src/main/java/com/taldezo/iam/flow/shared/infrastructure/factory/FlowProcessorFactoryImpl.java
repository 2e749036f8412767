/*
 * Turns a list of processor configurations into runtime FlowProcessor objects by passing each
 * config to the plugin config-to-logic mapping.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorFactory;

import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@RequiredArgsConstructor
public final class FlowProcessorFactoryImpl implements FlowProcessorFactory {

  private final PluginConfigToLogic toLogic;

  @Override
  public List<FlowProcessor> getProcessorsForConfig(List<FlowProcessorConfig> configs) {
    // An empty config list gives an empty list. Otherwise the result has one processor per config,
    // in the same order.
    return configs.stream().map(this::getProcessorForConfig).collect(Collectors.toList());
  }

  private FlowProcessor getProcessorForConfig(FlowProcessorConfig config) {
    return toLogic.getLogic(config);
  }

}
