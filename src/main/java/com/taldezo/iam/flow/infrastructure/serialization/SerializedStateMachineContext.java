/*
 * Mutable holder for a serialized state machine context: the persist adapter fills or reads its
 * raw bytes, and the two encoding methods convert those bytes to and from a Base64 string.
 */
package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.util.Base64Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings("ClassCanBeRecord")
public final class SerializedStateMachineContext {

    /**
     *  Storage data.
     */
    @SuppressFBWarnings(justification = "generated code")
    @Getter
    @Setter
    private byte[] data;

    public String getEncoded() {
        // Encoding a holder that was never written is treated as a failure instead of yielding an
        // empty string.
        if (data == null) {
            throw new FailureException("no data set");
        }
        return Base64Util.encodeToString(data);
    }

    public static SerializedStateMachineContext fromEncoded(String encoded) {
        SerializedStateMachineContext context = new SerializedStateMachineContext();
        context.setData(Base64Util.decode(encoded));
        return context;
    }
}
