/*
 * Fetches one CRL for a configured issuer from an LDAP directory, using the JDK's "LDAP" CertStore
 * type. fetchLatestCrl builds connection parameters from host and port, obtains the store, and
 * restricts the query to the issuer DN with a selector. It then returns the first X509CRL in the
 * result. Every failure, from store creation through an empty or non-X509 result, is raised as a
 * CrlFetcherException that names the host, the port and, where relevant, the issuer. Nothing is
 * cached, so each call creates a new store and queries again.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.crl.CrlFetcher;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * CRL fetcher that fetches the latest CRL using LDAP.
 */
@Plugin(displayName = "LDAP CRL Fetcher",
        description = "CRL (certificate revocation list) fetcher that obtains the latest CRL using an LDAP query.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LdapCrlFetcher implements CrlFetcher
{
    /**
     * These bounds are used only by the port property annotation, which limits the port to 1
     * through 65535 and defaults it to 389, the standard LDAP port.
     */
    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;
    private static final int DEFAULT_LDAP_PORT = 389;
    @StringProperty(description = "The host name (or IP) of the LDAP directory.", optional = false,
            exampleValues = {"localhost", "ad", "pkiServer"})
    private String ldapHost;
    @IntegerProperty(description = "The port of the LDAP directory.", optional = true, minValue = MIN_PORT, maxValue = MAX_PORT,
            defaultValue = DEFAULT_LDAP_PORT, exampleValues = {DEFAULT_LDAP_PORT, 390})
    private int ldapPort;
    @StringProperty(description = "The DN (distinguished name) of the issuer of the CRL.",
            exampleValues = "CN=myca,OU=myou,O=My Crypto Company,C=CH", optional = false)
    private String issuerName;

    @Override
    public X509CRL fetchLatestCrl() throws CrlFetcherException
    {
        // The host and port are not checked here; an invalid combination shows up when the store
        // is created on the next step.
        LDAPCertStoreParameters params = new LDAPCertStoreParameters(ldapHost, ldapPort);
        CertStore ldapStore;
        try
        {
            // NoSuchAlgorithmException means the runtime has no provider for the "LDAP" store
            // type; a parameter problem surfaces as InvalidAlgorithmParameterException.
            ldapStore = CertStore.getInstance("LDAP", params);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new CrlFetcherException("Ldap host and/or port (" + ldapHost + ":" + ldapPort + ") are not considered to be valid (" + e.getMessage() + ")", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CrlFetcherException("\"LDAP\" cannot be found as algorithm for getting a CertStore. Wrong JDK or VM? (" + e.getMessage() + ")", e);
        }
        X509CRLSelector selector = new X509CRLSelector();
        try
        {
            // The string is parsed as a DN, and a malformed name gives an IOException; since only
            // one name is added, the selector matches only CRLs issued by this DN.
            selector.addIssuerName(issuerName);
        }
        catch (IOException e)
        {
            throw new CrlFetcherException("Error adding issuer name to selector to read CRL from LDAP: " + e.getMessage() + " (" + ldapHost + ":"
                    + ldapPort + ", issuer name: " + issuerName + ")", e);
        }
        Collection<? extends CRL> crls;
        try
        {
            crls = ldapStore.getCRLs(selector);
        }
        catch (CertStoreException e)
        {
            throw new CrlFetcherException("Error reading CRL from LDAP: " + e.getMessage() + " (" + ldapHost + ":"
                    + ldapPort + ", issuer name: " + issuerName + ")", e);
        }
        // A null or empty result becomes an exception, so callers never receive null.
        if (crls == null || crls.isEmpty())
        {
            throw new CrlFetcherException("no CRLs returned from LDAP (" + ldapHost + ":"
                    + ldapPort + ", issuer name: " + issuerName + ")");
        }

        // No update dates are compared; the first X509CRL in the collection's iteration order is
        // returned, and any entries of other CRL types are skipped.
        for (Object crlCandidate : crls)
        {
            if (crlCandidate instanceof X509CRL)
            {
                return (X509CRL) crlCandidate;
            }
        }

        // Reached only when the query returned entries but none of them was an X509CRL.
        throw new CrlFetcherException("no CRLs found in response from LDAP (" + ldapHost + ":"
                + ldapPort + ", issuer name: " + issuerName + ")");
    }
}
