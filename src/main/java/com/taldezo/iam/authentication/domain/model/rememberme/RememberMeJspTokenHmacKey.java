/*
 * Wraps the bytes of the key that signs the JSP token in a ByteSequence, created only through the
 * static factory, and masks them in toString.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import lombok.NonNull;
import lombok.Value;

/**
 * The key, used for signing the JSP token.
 */
@Value
public class RememberMeJspTokenHmacKey {

     ByteSequence key;

     private RememberMeJspTokenHmacKey(@NonNull ByteSequence key) {
          this.key = key;
     }

     public static RememberMeJspTokenHmacKey rememberMeHmacKey(byte[] key) {
          return new RememberMeJspTokenHmacKey(ByteSequence.byteSequence(key));
     }

     public byte[] bytes() {
          return key.bytes();
     }

     @Override
     public String toString() {
          // The fixed mask keeps key material out of logs.
          return "*****";
     }

}
