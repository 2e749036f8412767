/*
 * Signs SAML2 XML documents with an enveloped XML signature and verifies such signatures against
 * candidate certificates. Signing parses the string, builds a Reference to the given ID, places
 * the Signature after any Issuer child of the root, and returns the new Signature element.
 * Verification checks that the first Signature's Reference points at both its parent's ID and the
 * expected ID. It then tries each sender certificate in turn. Each attempt goes through a key
 * selector that enforces a configured algorithm allow-list and a matching key type. Digest,
 * canonicalization, transform and signature algorithms come from system properties, with
 * fallbacks.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2SDKUtils;
import com.taldezo.iam.openfedlib.saml2.common.SignatureAlgorithm;
import com.sun.identity.saml2.xmlsig.SigProvider;
import com.sun.identity.shared.configuration.ISystemProperties;
import com.sun.identity.shared.configuration.SystemPropertiesManager;
import com.sun.identity.shared.xml.XMLUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SigProvider that signs SAML2 XML documents and verifies their signatures.
 */
@SuppressWarnings({
    "java:S2092" // Suppress "Secure cookies"
})
public final class SamlSignatureProvider implements SigProvider {

  private static final ELogger LOG = ELoggerFactory.getLogger(SamlSignatureProvider.class);

  public static final String DIGEST_METHOD_KEY = "digestMethod";

  static {
    Init.init(); // initialize Apache XML Security eagerly
  }

  // Captured once per instance; when the manager returns null, every lookup yields null and each
  // caller falls back to its default.
  private final Optional<ISystemProperties> systemProperties =
      Optional.ofNullable(SystemPropertiesManager.getSystemProperties());

  private String getSystemProperty(String property) {
    return systemProperties.map(p -> p.get(property)).orElse(null);
  }

  // A blank value counts as unset, so a property set to spaces still yields the default.
  private String getSystemProperty(String property, String defaultValue) {
    String value = getSystemProperty(property);
    return StringUtils.isNotBlank(value) ? value : defaultValue;
  }

  // Re-read on every call, so each verification sees the current configuration. Under the default
  // list only RSA signatures pass the key selector, because no DSA algorithm is in it.
  private List<SignatureAlgorithm> getAllowedSignatureAlgorithms() {
    var algos = systemProperties
        .map(p -> SignatureAlgorithm.convertAllowedAlgosStringToList(p.get("allowedXmlAlgorithms")))
        .orElse(Collections.emptyList());
    if (algos.isEmpty()) {
      return List.of(SignatureAlgorithm.RSA_SHA512, SignatureAlgorithm.RSA_SHA384,
          SignatureAlgorithm.RSA_SHA256); // default configuration
    } else {
      return algos;
    }
  }

  // Reads the digest and signature algorithms per call; the signature algorithm may be null and is
  // then chosen from the key type by the overload.
  @Override
  public Element sign(String xmlString, String idValue, PrivateKey pk, X509Certificate cert) throws SAML2Exception {
    String digestMethod = getSystemProperty(DIGEST_METHOD_KEY, DigestMethod.SHA256);
    String sigAlg = getSystemProperty("com.sun.identity.saml.xmlsig.xmlSigAlgorithm");
    return sign(xmlString, idValue, pk, cert, sigAlg, digestMethod);
  }

  // Steps run in a fixed order: validate inputs, parse, build the Reference and SignedInfo, choose
  // the insertion point, sign into the DOM, then locate the produced Signature element. Any parse,
  // algorithm or signing failure is turned into a SAML2Exception.
  public Element sign(String xmlString, String idValue, PrivateKey pk, X509Certificate cert,
      @Nullable String signatureAlgorithm, String digestMethod) throws SAML2Exception {
    final String c14nMethod = getSystemProperty("com.sun.identity.saml.xmlsig.c14nMethod",
        CanonicalizationMethod.EXCLUSIVE);
    final String transformAlg =
        getSystemProperty("com.sun.identity.saml.xmlsig.transformAlg",
            CanonicalizationMethod.EXCLUSIVE);

    final String classMethod = "SamlSignatureProvider.sign: ";

    // Empty or null xml, ID or key fail fast with the same nullInput message; only the debug log
    // tells them apart.
    if ((xmlString == null) || xmlString.isEmpty()) {
      SAML2SDKUtils.debug.error(classMethod + "Input xml string is empty.");
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullInput"));
    }
    if ((idValue == null) || idValue.isEmpty()) {
      SAML2SDKUtils.debug.error(classMethod + "Id value is empty.");
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullInput"));
    }
    if (pk == null) {
      SAML2SDKUtils.debug.error(classMethod + "Private key is null (keystore not configured correctly).");
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullInput"));
    }

    // A null document means the string could not be parsed into DOM.
    Document doc = XMLUtils.toDOMDocument(xmlString, SAML2SDKUtils.debug);
    if (doc == null) {
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("errorObtainingElement"));
    }

    Element root = doc.getDocumentElement();

    XMLSignatureFactory signFactory = XMLSignatureFactory.getInstance("DOM");

    Reference ref;
    try {
      // The enveloped transform comes first so the Signature element itself is left out of the
      // digest; the configured transform (exclusive c14n by default) follows.
      List<Transform> transforms = new ArrayList<>(2);
      transforms.add(signFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
      transforms.add(signFactory.newTransform(transformAlg, (TransformParameterSpec) null));
      // The reference is a same-document fragment, e.g. idValue "abc" gives URI "#abc", resolved
      // through the ID attribute registered further down.
      ref = signFactory.newReference("#" + idValue, signFactory.newDigestMethod(digestMethod, null), transforms, null,
          null);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new SAML2Exception(e);
    }

    SignedInfo signedInfo;
    // Only DSA and RSA keys receive a default, and that default uses SHA-1; for other key types
    // the blank value is passed on unchanged.
    if (StringUtils.isBlank(signatureAlgorithm)) {
      if (pk.getAlgorithm().equalsIgnoreCase("DSA")) {
        signatureAlgorithm = SignatureMethod.DSA_SHA1;
      } else if (pk.getAlgorithm().equalsIgnoreCase("RSA")) {
        signatureAlgorithm = SignatureMethod.RSA_SHA1;
      }
    }

    try {
      signedInfo = signFactory.newSignedInfo(
          signFactory.newCanonicalizationMethod(c14nMethod, (C14NMethodParameterSpec) null),
          signFactory.newSignatureMethod(signatureAlgorithm, null),
          Collections.singletonList(ref));
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new SAML2Exception(e);
    }

    // The signature's parent is the document root; without a next sibling, DOMSignContext appends
    // the Signature as the root's last child.
    DOMSignContext domSignContext = new DOMSignContext(pk, doc.getDocumentElement());

    // According to saml-core-2.0-os.pdf the Signature Element
    // must follow the Issuer element, if it exists. Otherwise,
    // it is prepended as the first child element. The following code
    // is to make sure the Signature Element follows the
    // Issuer Element, if it exists.

    Node n = root.getFirstChild();
    // Scans only direct children of the root, matching the local name so any namespace prefix on
    // Issuer works.
    while (n != null) {
      if ((n.getLocalName() != null) && n.getLocalName().equals("Issuer")) {
        break;
      }
      n = n.getNextSibling();
    }
    Node nextNode = null;
    // When Issuer is the last child, or is absent, no next sibling is set, so the Signature is
    // appended at the end.
    if (n != null) {
      nextNode = n.getNextSibling();
    }
    if (nextNode != null) {
      domSignContext.setNextSibling(nextNode);
    }

    // register the ID attribute so that the reference URI can be resolved
    domSignContext.setIdAttributeNS(root, null, "ID");

    // Makes the generated signature elements use the ds: prefix.
    domSignContext.setDefaultNamespacePrefix("ds");

    // KeyInfo carries exactly the one certificate when given; with a null cert the signature has
    // no KeyInfo at all.
    KeyInfo keyInfo = null;
    if (cert != null) {
      KeyInfoFactory keyInfoFactory = signFactory.getKeyInfoFactory();
      List<Object> x509Content = Collections.singletonList(cert);
      X509Data x509Data = keyInfoFactory.newX509Data(x509Content);
      keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
    }

    XMLSignature signature = signFactory.newXMLSignature(signedInfo, keyInfo);

    try {
      signature.sign(domSignContext);
    } catch (MarshalException | XMLSignatureException e) {
      throw new SAML2Exception(e);
    }

    // return the signature element
    Node sNode = null;
    // Returns the first direct child of the root with local name Signature; signing adds it as a
    // child of the root.
    n = root.getFirstChild();
    while (n != null) {
      if ((n.getLocalName() != null) && n.getLocalName().equals("Signature")) {
        sNode = n;
        break;
      }
      n = n.getNextSibling();
    }
    if (sNode == null) {
      throw new SAML2Exception("no element with name \"Signature\" in result.");
    }

    return (Element) sNode;
  }

  // Returns true as soon as any certificate validates the signature. An empty certificate set
  // returns false. If no certificate succeeds, the last exception thrown by any attempt is
  // rethrown, even when other attempts merely returned false.
  public boolean verify(String xmlString, String idValue, Set<X509Certificate> senderCerts) throws SAML2Exception {

    final String classMethod = "SamlSignatureProvider.verify: ";

    if (xmlString == null || xmlString.isEmpty() || idValue == null || idValue.isEmpty()) {
      SAML2SDKUtils.debug.error(classMethod + "Either input xmlString or idValue is null.");
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullInput"));
    }

    XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");

    Document doc = XMLUtils.toDOMDocument(xmlString, SAML2SDKUtils.debug);
    if (doc == null) {
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("errorObtainingElement"));
    }

    XPath xpath = getXPath();
    Node sigElement;
    try {
      // Takes the first ds:Signature anywhere in the document, in document order, not only under
      // the root.
      sigElement = (Node) xpath.evaluate("//ds:Signature[1]", doc, XPathConstants.NODE);
    } catch (XPathExpressionException ex) {
      throw new SAML2Exception(ex);
    }
    Element refElement;
    try {
      // Likewise the first ds:Reference in the whole document, which is expected to belong to the
      // Signature found above.
      refElement = (Element) xpath.evaluate("//ds:Reference[1]", doc, XPathConstants.NODE);
    } catch (XPathExpressionException ex) {
      throw new SAML2Exception(ex);
    }
    // For URI "#abc", substring(1) gives "abc"; it must equal both the ID of the Signature's
    // parent and the caller's idValue, so a signature over a different element is rejected.
    String refUri = refElement.getAttribute("URI");
    String signedId = ((Element) sigElement.getParentNode()).getAttribute("ID");
    if (!refUri.substring(1).equals(signedId)) {
      SAML2SDKUtils.debug.error(classMethod + "Signature reference ID does not match with element ID");
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("signVerifyError"));
    }
    if (!refUri.substring(1).equals(idValue)) {
      SAML2SDKUtils.debug.error(classMethod + "Signature reference ID: " + refUri
          + " does not match with given ID value: " + idValue);
      throw new SAML2Exception(SAML2SDKUtils.bundle.getString("signVerifyError"));
    }
    SAML2Exception latestException = null;
    // Each certificate gets a fresh context and key selector, so one attempt's state cannot leak
    // into the next.
    for (X509Certificate cert : senderCerts) {
      try {
        boolean success = verifyWithOneCertificate(cert, sigElement, doc, signatureFactory, classMethod);
        if (success) {
          return true;
        }
      } catch (SAML2Exception e) {
        // Only exceptions are kept; a plain false result leaves the stored exception untouched.
        latestException = e; // store this
      }
    }
    // we did not find a working certificate, throw last stored exception, if any
    if (latestException != null) {
      throw latestException;
    }
    return false;
  }

  /**
   * Verification with one candidate certificate
   *
   * @param senderCert
   *     A single candidate certificate to use for validation
   * @param sigElement
   *     signature of the token
   * @param doc
   *     document of token
   * @param signatureFactory
   *     XML signature factory
   * @param classMethod
   *     calling class method
   * @return whether the signature is verified.
   * @throws SAML2Exception
   *     if the signature cannot be unmarshalled
   */
  private boolean verifyWithOneCertificate(X509Certificate senderCert, Node sigElement, Document doc,
      XMLSignatureFactory signatureFactory, String classMethod)
      throws SAML2Exception {
    // The allow-list is fetched again for each certificate attempt, and the selector bound here
    // only accepts this certificate.
    DOMValidateContext valContext = createSecureDomValidateContext(getAllowedSignatureAlgorithms(), senderCert,
        sigElement);
    // Maps the XMLDSig namespace to the ds prefix, matching the prefix used when signing.
    valContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
    // Registers ID only on the document root, so the Reference resolves only when the signed
    // element is the root.
    valContext.setIdAttributeNS(doc.getDocumentElement(), null, "ID");
    XMLSignature signature;
    try {
      // Unmarshal failures propagate as exceptions that verify stores, whereas validation failures
      // below just return false.
      signature = signatureFactory.unmarshalXMLSignature(valContext);
    } catch (MarshalException e) {
      throw new SAML2Exception(e);
    }
    boolean result;
    try {
      // Key selection, including the selector's rejections, runs inside validate, so those
      // rejections also end in false here.
      result = signature.validate(valContext);
    } catch (XMLSignatureException e) {
      SAML2SDKUtils.debug.error(classMethod + "Signature verification failed: " + e.getMessage());
      return false;
    }

    if (!result) {
      SAML2SDKUtils.debug.error(classMethod + "Signature verification failed.");
      return false;
    } else {
      if (SAML2SDKUtils.debug.messageEnabled()) {
        SAML2SDKUtils.debug.message(classMethod + "Signature verification successful.");
      }
      return true;
    }
  }

  // Built fresh per call; the ds prefix is bound to the XMLDSig namespace used by the expressions
  // in verify.
  private XPath getXPath() {
    NamespaceContext namespaceContext = new SimpleNamespaceContext(
        Collections.singletonMap("ds", "http://www.w3.org/2000/09/xmldsig#"));
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    xpath.setNamespaceContext(namespaceContext);
    return xpath;
  }

  @Nonnull
  private static DOMValidateContext createSecureDomValidateContext(List<SignatureAlgorithm> signatureAlgorithmList,
      X509Certificate senderCert, Node sigElement) {
    DOMValidateContext context =
        new DOMValidateContext(new SamlKeySelector(senderCert, signatureAlgorithmList), sigElement);
    // Turns on the JDK XML Signature implementation's secure-validation mode, which adds extra
    // limits during validation.
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
    return context;
  }

  // Holds one expected certificate and the allowed algorithm list; one instance is created per
  // verification attempt.
  @RequiredArgsConstructor
  private static class SamlKeySelector extends KeySelector {

    private final X509Certificate cert;
    private final List<SignatureAlgorithm> allowedAlgorithms;

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod algorithmMethod,
        XMLCryptoContext context)
        throws KeySelectorException {

      // Only the first X509Certificate inside any X509Data counts; any later certificates are not
      // examined.
      X509Certificate certificateToUseForValidation = null;
      if (keyInfo != null) {
        // only the first certificate found in the KeyInfo is considered
        contentLoop:
        for (Iterator<XMLStructure> ki = keyInfo.getContent().iterator(); ki.hasNext(); ) {
          XMLStructure info = ki.next();
          if (info instanceof X509Data x509Data) {
            for (Object o : x509Data.getContent()) {
              if (o instanceof X509Certificate) {
                certificateToUseForValidation = (X509Certificate) o;
                // An embedded certificate must equal the expected one, otherwise key selection
                // fails instead of trusting the document's own certificate.
                if (!this.cert.equals(certificateToUseForValidation)) {
                  throw new KeySelectorException("certificate in assertion differs from given certificate.");
                }
                break contentLoop;
              }
            }
          }
        }
      }
      if (certificateToUseForValidation == null) {
        // no certificate in KeyInfo (Response is signed), just take given one
        certificateToUseForValidation = this.cert;
      }

      PublicKey key = certificateToUseForValidation.getPublicKey();
      // Both the signature algorithm URI and the key's algorithm name are checked before the key
      // is handed back.
      if (isSignatureAlgorithmValid(algorithmMethod.getAlgorithm(), key.getAlgorithm())) {
        // The result returns the same public key each time it is asked.
        return () -> key;
      } else {
        throw new KeySelectorException("certificate public key algorithm does not match signing algorithm!");
      }
    }

    /**
     * Two checks run in order. First the URI must exactly equal one in the allow-list. Then the
     * key type must match the URI family, case-insensitively. For example, an RSA key with a URI
     * ending "#rsa-sha256" passes, while a DSA key with that URI fails. Any other key type, such
     * as EC, always fails the second check.
     */
    private boolean isSignatureAlgorithmValid(String algURI, String keyAlgName) {
      if (allowedAlgorithms.stream().noneMatch(a -> a.getUri().equals(algURI))) {
        LOG.warn(LogTypes.CONFIGURATION_ERROR, "Algorithm \"" + LogUtil.quote(algURI)
            + " is not allowed by configuration. Allowed algorithms are: "
            + allowedAlgorithms.stream().map(SignatureAlgorithm::getUri).toList());
        return false;
      }

      if (keyAlgName.equalsIgnoreCase("DSA") && Strings.CI.contains(algURI, "#dsa-")) {
        // supported combination
      } else if (keyAlgName.equalsIgnoreCase("RSA") && Strings.CI.contains(algURI, "#rsa-")) {
        // supported combination
      } else {
        LOG.warn(LogTypes.CONFIGURATION_ERROR,
            "Unsupported combination of algorithm name \"" + keyAlgName + "\" and algorithm URI \"" + algURI + "\"");
        return false;
      }
      return true;
    }

  }

}
