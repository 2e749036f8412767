/*
 * Guice private module that binds StateMachineSerializer to its implementation and supplies a
 * Spring state machine persister built on FlowStateMachinePersist. Only the serializer is exposed,
 * so the persister stays inside this module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.infrastructure.serialization.FlowStateMachinePersist;
import com.taldezo.iam.flow.infrastructure.serialization.SerializedStateMachineContext;
import com.taldezo.iam.flow.infrastructure.serialization.StateMachineSerializer;
import com.taldezo.iam.flow.infrastructure.serialization.StateMachineSerializerImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import org.springframework.statemachine.persist.DefaultStateMachinePersister;
import org.springframework.statemachine.persist.StateMachinePersister;

/**
 * Guice module that declares bean for interface {@link
 * StateMachineSerializer}.
 *
 */
public final class StateMachineSerializationModule extends PrivateModule {

  /**
   * Not exposed, so this persister can only be injected by bindings made in this module, such as
   * StateMachineSerializerImpl. One instance is built per request.
   */
  @Provides
  @RequestScoped
  StateMachinePersister<FlowState, StateMachineFlowEvent, SerializedStateMachineContext> provideStateMachinePersister(
      FlowStateMachinePersist persist) {

    // Spring's DefaultStateMachinePersister delegates reading and writing of the context to the
    // injected FlowStateMachinePersist.
    return new DefaultStateMachinePersister<>(persist);
  }

  @Override
  protected void configure() {
    bind(StateMachineSerializer.class).to(StateMachineSerializerImpl.class).in(RequestScoped.class);
    expose(StateMachineSerializer.class);
  }
}
