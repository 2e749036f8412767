/*
 * Wraps a tinyradius AccessRequest for the client to send, and lets callers walk its attributes as
 * display strings paired with a combined type id, masking the user password.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;

@VisibleForTesting
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class TinyRadiusAccessRequest implements IamRadiusAccessRequest {

    /**
     * This field is not accessible for write, only for read, as it's used for sending over the wire.
     */
    @Getter(onMethod_ = @VisibleForTesting)
    AccessRequest request;

    @Override
    public void forEachAttributeAsStringAndType(BiConsumer<String, Long> consumer) {
        ((List<RadiusAttribute>) request.getAttributes()).forEach(attribute -> {

            // An attribute whose vendor id is -1 keeps its plain type, so User-Password gives 2;
            // vendor id 9 with type 1 gives (9 << 16) | 1 = 589825.
            long type = AttributeTypeToAttributeIdAndVendorId.toAttributeLongType(
                                              attribute.getVendorId(),
                    /* id (type) for user password is 2 */ attribute.getAttributeType());

            // Only a combined type of exactly 2 is masked, so the password text is never passed to
            // the consumer; other values are read via TinyRadiusAttributeReader.
            String value = (type == TinyRadiusClient.USER_PASSWORD) ? "[NOT_SHOWN]" : TinyRadiusAttributeReader.readString(attribute);

            consumer.accept(value, type);
        });
    }

}
