/*
 * Lets a token store and read back a secret as raw bytes.
 */
package com.taldezo.iam.core.misc.impl.token;

public interface SecretTokenBean {

    void setSecret(byte[] secret);

    byte[] getSecret();

}
