package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowStateWithStep;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Stream;

import lombok.NonNull;

import org.springframework.statemachine.StateMachineContext;
import org.springframework.statemachine.support.DefaultExtendedState;
import org.springframework.statemachine.support.DefaultStateMachineContext;
import org.springframework.statemachine.support.ObservableMap;

@SuppressWarnings("SpringFacetCodeInspection")
public final class StateMachineContextSerializer {

    @Inject
    public StateMachineContextSerializer() {
    }

    /**
     * Binary serializer helper method using {@link Output} from kryo.
     *
     * @param context context to be serialized
     * @return serialized bytes
     */
    public byte[] toByteArray(@NonNull StateMachineContext<FlowState, StateMachineFlowEvent> context) {
        try (Output output = new Output(new ByteArrayOutputStream())) {
            createKryo().writeObject(output, context);
            // Kryo buffers writes inside Output. Without this flush, the byte array taken next
            // would miss the buffered tail.
            output.flush();
            return ((ByteArrayOutputStream)output.getOutputStream()).toByteArray();
        }
    }

    /**
     * Binary serializer helper method using {@link Input} from kryo.
     *
     * @param data data to be unserialized
     * @return unserialized context
     */
    public StateMachineContext<FlowState, StateMachineFlowEvent> toStateMachineContext(byte @NonNull [] data) {
        try (Input input = new Input(new ByteArrayInputStream(data))) {
            // writeObject records no class name, so the concrete type must be named here. Bytes
            // written for any other context type cannot be read back.
            return createKryo().readObject(input, DefaultStateMachineContext.class);
        }
    }

    /**
     * A new Kryo is built per call because a Kryo instance is not thread-safe. With registration
     * required, any object in the context of an unlisted type makes serialization fail, so such
     * types must be added below. Classes registered without an explicit id get ids in list order,
     * so reordering changes the ids written and breaks previously stored bytes.
     */
    private static Kryo createKryo() {
        Kryo kryo = new Kryo();
        // serialize any state machine context with the spring serializer
        kryo.addDefaultSerializer(StateMachineContext.class, new org.springframework.statemachine.kryo.StateMachineContextSerializer());
        // at this point we want to know what we're putting into kryo
        kryo.setRegistrationRequired(true);
        // these classes now need to be registered
        Stream.of(ArrayList.class,
                DefaultExtendedState.class,
                DefaultStateMachineContext.class,
                FlowStateWithStep.class,
                HashMap.class,
                ObservableMap.class
        ).forEach(kryo::register);
        return kryo;
    }
}
