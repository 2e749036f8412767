/*
 * Collects an alias, password, private key and certificate chain through chained setters and turns
 * them into a KeyStore.PrivateKeyEntry; addTo builds that entry and stores it in a given KeyStore
 * under the alias, protected by the entry password. Inputs are checked only when build() runs, not
 * when they are set.
 */
package com.taldezo.iam.security.certificate;

import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Objects;

public class PrivateKeyEntryBuilder implements KeyStoreEntryBuilder<KeyStore.PrivateKeyEntry> {

    /**
     * Used by addTo in place of an empty password.
     */
    public static final String DEFAULT_ENTRY_PASSWORD = "password";

    private String alias;
    private String password;
    private PrivateKey privateKey;
    /**
     * Starts as an empty immutable list, so an unset chain passes the null check in build but
     * yields a zero-length certificate array.
     */
    private List<Certificate> chain = List.of();

    @Override
    public KeyStore.PrivateKeyEntry build() {
        Objects.requireNonNull(alias);
        Objects.requireNonNull(password);
        Objects.requireNonNull(privateKey);
        Objects.requireNonNull(chain);

        // The zero-length array only fixes the element type; toArray allocates one sized to the
        // chain, e.g. two certificates give a two-element array, and the list order becomes the
        // array order, whose first element the entry treats as the certificate for the key.
        Certificate[] certificates = chain.toArray(new Certificate[0]);
        return new KeyStore.PrivateKeyEntry(privateKey, certificates);
    }

    @Override
    public void addTo(KeyStore keyStore) throws KeyStoreException {
        // Chosen before build() runs; an empty string falls back to DEFAULT_ENTRY_PASSWORD, while
        // a null password still makes build() throw NullPointerException.
        String entryPassword = Strings.isNullOrEmpty(password) ? DEFAULT_ENTRY_PASSWORD : password;

        KeyStore.PrivateKeyEntry entry = build();
        keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(entryPassword.toCharArray()));
    }

    @SuppressFBWarnings(justification = "generated code")
    public String alias() {
        return this.alias;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String password() {
        return this.password;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PrivateKey privateKey() {
        return this.privateKey;
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<Certificate> chain() {
        return this.chain;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PrivateKeyEntryBuilder alias(String alias) {
        this.alias = alias;
        return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PrivateKeyEntryBuilder password(String password) {
        this.password = password;
        return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PrivateKeyEntryBuilder privateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PrivateKeyEntryBuilder chain(List<Certificate> chain) {
        this.chain = chain;
        return this;
    }
}
