/*
 * Builds outgoing JavaMail messages from an IamMail and, depending on configuration, S/MIME-signs
 * and then encrypts them with Bouncy Castle. buildMimeMessage is the entry point: createMessage
 * produces either a single-part text message or a multipart text-plus-attachment message, with the
 * configured sender, headers and only the whitelisted recipients. When enabled, signMessage wraps
 * that message in a signed message, and encryptMessage looks up one certificate per recipient and
 * envelopes the message for those found. For recipients without a certificate it may build a
 * separate plain error mail, and both messages are returned together in a PreparedMessages.
 * Configuration lives in fields set through the builder, but signing also changes the process-wide
 * default CommandMap.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.email.EmailCertificateProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SecurityProvider;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.activation.CommandMap;
import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.Strings;

@Builder
public class MimeMessageExtractor {
    private static final ELogger LOG = ELoggerFactory.getLogger(MimeMessageExtractor.class);

    public static final String CONTENT_TYPE_HTML = "text/html";
    public static final String CONTEXT_TYPE_PLAIN = "text/plain";

    /**
     * Used for three things that must agree: encoding the subject, turning the body text into
     * bytes, and the charset parameter of the body's Content-Type; it is dereferenced for every
     * message, so it must be set.
     */
    private final Charset contentCharset;
    private final String contentTransferEncoding;

    /**
     * The email sender address.
     */
    @NonNull private final InternetAddress fromAddressObject;

    /**
     * Element 0 signs the message and the whole array is embedded in the signature, so signing
     * needs at least one certificate, and signerPrivateKey must be the RSA key matching element 0.
     */
    private final X509Certificate[] signerCertificateChain;
    private final PrivateKey signerPrivateKey;
    /**
     * Signing runs before encryption, so with both flags on, the encrypted envelope carries the
     * already signed message.
     */
    private boolean enableSmimeSign;
    private boolean enableSmimeEncryption;
    /**
     * Only consulted when encryption is enabled; it is then called once per recipient, so it must
     * be set whenever enableSmimeEncryption is true.
     */
    private final EmailCertificateProvider emailCertificateProvider;
    /**
     * Object identifier of the symmetric content-encryption algorithm handed to the CMS encryptor
     * builder.
     */
    private final ASN1ObjectIdentifier encryptionAlgorithm;
    /**
     * When blank, recipients lacking a certificate get no error mail at all.
     */
    private final String encryptionErrorMessage;
    /**
     * An empty list lets every address through; otherwise an address must fully match at least one
     * pattern.
     */
    @NonNull private final List<Pattern> recipientWhitelist;

    /**
     * Converts an IamMail to a MimeMessage, signing and encrypting the message if configured.
     * If encryption is enabled, recipients without a certificate will get instead an error message explaining that the real message could not be sent since
     * the certificates for the recipients could not be found.
     *
     * @return a MIME message to be sent by JavaMail
     */
    public PreparedMessages buildMimeMessage(final IamMail iamMail, final Session mailSession) throws EmailServiceException {
        MimeMessage message = createMessage(iamMail, mailSession);
        if (enableSmimeSign) {
            LOG.debug("Signing message...");
            // The signed message replaces the original, so the encryption step below wraps the
            // signed form.
            message = signMessage(message, mailSession);
        }

        if (enableSmimeEncryption) {
            LOG.debug("Encrypting message...");
            // Only this path can return an error mail alongside the main message.
            return encryptMessage(iamMail, mailSession, message);
        }
        return new PreparedMessages(message);
    }

    private PreparedMessages encryptMessage(final IamMail iamMail, final Session mailSession, final MimeMessage mimeMessage)
            throws EmailServiceException
    {
        final List<InternetAddress> allRecipients = iamMail.getAllAddresses();
        // Recipients whose certificate cannot be loaded are absent from this map, and the
        // encrypted message below is readable only with the certificates it holds.
        final Map<InternetAddress, X509Certificate> certs = getCerts(allRecipients);
        // Built from the same map, so the two messages split the recipients: for example, with
        // recipients A, B and C and certificates for A and C only, A and C are encryption targets
        // and B gets the error mail.
        final Optional<MimeMessage> missingCertificateMessage = generateErrorMailForRecipientsWithoutCertificate(mailSession, allRecipients, certs);

        final MimeMessage encryptedMessage = createEncryptedMessage(mimeMessage, mailSession, certs.values());
        if (missingCertificateMessage.isPresent()) {
            return new PreparedMessages(encryptedMessage, missingCertificateMessage.get());
        }
        return new PreparedMessages(encryptedMessage);
    }

    private MimeMessage createMessage(final IamMail iamMail, final Session mailSession) throws EmailServiceException {
        MimeMessage mimeMessage;
        // The attachment decides the structure: with a file the body becomes multipart (text part,
        // then attachment), without one the text is the message's only content.
        if (iamMail.getAttachmentFile() != null) {
            LOG.debug(String.format("Building multipart mime message with subject '%s'..", iamMail.getSubject()));
            mimeMessage = createMultipartMimeMessage(iamMail, mailSession);
        } else {
            LOG.debug(String.format("Building plain mime message with subject '%s'..", iamMail.getSubject()));
            mimeMessage = createPlainMimeMessage(iamMail, mailSession);
        }

        return mimeMessage;
    }

    private MimeMessage createMultipartMimeMessage(final IamMail iamMail, final Session mailSession) throws EmailServiceException {
        try {
            final MimeMessage mimeMessage = createMessageWithoutContent(iamMail, mailSession);

            final MimeMultipart messageBody = createMessageBodyWithTextAndAttachment(iamMail.getMessageText(), getContentType(iamMail.isHtmlBody()),
                    iamMail.getAttachmentFile());
            // The multipart's own content type carries its generated boundary, which the message
            // header must repeat; saveChanges then writes the remaining MIME headers.
            mimeMessage.setContent(messageBody, messageBody.getContentType());
            mimeMessage.saveChanges();

            return mimeMessage;
        } catch (final MessagingException e) {
            throw new EmailServiceException("messaging exception", e);
        }
    }

    /**
     * Shared by the plain and multipart builders and by the error mail, so all of them get the
     * same sender, date, recipient filtering and optional transfer-encoding header.
     */
    private MimeMessage createMessageWithoutContent(final IamMail iamMail, final Session mailSession) throws MessagingException {
        final MimeMessage mimeMessage = new MimeMessage(mailSession);
        mimeMessage.setHeader("X-Mailer", "Medusa");
        mimeMessage.setSentDate(new Date());
        mimeMessage.setFrom(fromAddressObject);

        final String subject = iamMail.getSubject();
        // A blank subject leaves the Subject header unset instead of writing an empty one.
        if (StringUtils.isNotBlank(subject)) {
            mimeMessage.setSubject(subject, contentCharset.name());
        }

        addAddresses(mimeMessage, Message.RecipientType.TO, iamMail.getToAddresses());
        addAddresses(mimeMessage, Message.RecipientType.CC, iamMail.getCcAddresses());
        addAddresses(mimeMessage, Message.RecipientType.BCC, iamMail.getBccAddresses());

        // Set only when configured; otherwise JavaMail chooses the transfer encoding when the
        // message is saved.
        if (StringUtils.isNotBlank(contentTransferEncoding)) {
            mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
        return mimeMessage;
    }

    /**
     * Null entries are skipped silently; addresses rejected by the whitelist are dropped and only
     * logged at debug level, so the message can end up with fewer, or no, recipients of a type.
     */
    private void addAddresses(final MimeMessage mimeMessage, final Message.RecipientType typeTo, final List<InternetAddress> toAddresses)
            throws MessagingException
    {
        for (final InternetAddress address : toAddresses) {
            if (address == null) {
                continue;
            }

            if (addressIsWhitelisted(address)) {
                mimeMessage.addRecipient(typeTo, address);
            } else {
                final String message = String.format("Did not send email '%s' to '%s' because the email does not match the whitelist.", mimeMessage.getSubject(),
                        address.getAddress());
                LOG.debug(message);
            }
        }
    }

    private boolean addressIsWhitelisted(final InternetAddress address) {
        if (recipientWhitelist.isEmpty()) {
            return true;
        }

        // matches() requires the pattern to cover the entire address string, so a pattern written
        // only for the domain part does not match unless it also allows the local part, for
        // example with a leading ".*".
        return recipientWhitelist.stream().anyMatch(p -> p.matcher(address.getAddress()).matches());
    }

    private MimeMessage createPlainMimeMessage(final IamMail iamMail, final Session mailSession) throws EmailServiceException {
        try {
            final MimeMessage mimeMessage = createMessageWithoutContent(iamMail, mailSession);
            // Sets the text directly as the message's data handler, giving a single-part message
            // whose Content-Type comes from getContentType.
            mimeMessage.setDataHandler(getMessageTextDataHandler(iamMail.getMessageText(), getContentType(iamMail.isHtmlBody())));
            mimeMessage.saveChanges();
            return mimeMessage;
        } catch (final MessagingException e) {
            throw new EmailServiceException("messaging exception", e);
        }
    }

    private MimeMultipart createMessageBodyWithTextAndAttachment(final String messageText, final String contentType, final File attachmentFile)
            throws MessagingException
    {
        // Both checks fail fast with a NullPointerException carrying the given message, before any
        // part is built.
        Objects.requireNonNull(messageText, "message text may not be null");
        Objects.requireNonNull(attachmentFile, "attachment may not be null");

        final MimeMultipart body = new MimeMultipart();
        body.addBodyPart(createTextBodyPart(messageText, contentType));
        body.addBodyPart(createAttachmentBodyPart(attachmentFile));
        return body;
    }

    private MimeBodyPart createTextBodyPart(final String messageText, final String contentType) throws MessagingException {
        final MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setDataHandler(getMessageTextDataHandler(messageText, contentType));
        return messageBodyPart;
    }

    private MimeBodyPart createAttachmentBodyPart(final File attachmentFile) throws MessagingException {
        final MimeBodyPart attachmentBodyPart = new MimeBodyPart();
        final DataSource source = new FileDataSource(attachmentFile);
        attachmentBodyPart.setDataHandler(new DataHandler(source));
        // Only the file's name, without its directory, is exposed to the recipient as the
        // attachment name.
        attachmentBodyPart.setFileName(attachmentFile.getName());
        return attachmentBodyPart;
    }

    private DataHandler getMessageTextDataHandler(final String messageText, final String contentType) {
        // The bytes are encoded with the same charset that getContentType names, so the declared
        // and actual encodings agree.
        return new DataHandler(new ByteArrayDataSource(messageText.getBytes(this.contentCharset), contentType));
    }

    private MimeMessage signMessage(final MimeMessage body, final Session mailSession) throws EmailServiceException {
        try {
            // Runs on every signing call, re-registering the S/MIME content handlers in the global
            // command map before the signed content is generated.
            addSmimeMailcapEntries();
            final MimeMessage signedMessage = new MimeMessage(mailSession);
            // Copies every header line of the unsigned message, so sender, recipients and subject
            // stay visible on the signed wrapper; setContent and saveChanges then set the content
            // headers for the signed body.
            addHeaders(body, signedMessage);
            final SMIMESignedGenerator signer = createSigner();
            signedMessage.setContent(signer.generate(body));
            signedMessage.saveChanges();
            return signedMessage;
        } catch (final SMIMEException e) {
            throw new EmailServiceException("SMIME exception", e);
        } catch (final MessagingException e) {
            throw new EmailServiceException("messaging exception", e);
        } catch (final CertificateEncodingException e) {
            throw new EmailServiceException("certificate encoding exception", e);
        } catch (final OperatorCreationException e) {
            throw new EmailServiceException("operator creation exception", e);
        }
    }

    private MimeMessage createEncryptedMessage(final MimeMessage body, final Session mailSession, final Collection<X509Certificate> certs)
            throws EmailServiceException
    {
        try {
            // One recipient info per certificate, and a new content encryptor built from
            // encryptionAlgorithm for this message.
            final MimeBodyPart encryptedPart = createEncrypter(certs).generate(body, createOutputEncrypter());
            // The encrypted part becomes the new top-level message, and only then are the original
            // non-content headers copied onto it.
            final MimeMessage encryptedMessage = createEncryptedMimeMessage(mailSession, encryptedPart);
            addEncryptedMessageHeaders(body, encryptedMessage);

            return encryptedMessage;
        } catch (final SMIMEException e) {
            throw new EmailServiceException("SMIME exception", e);
        } catch (final IOException e) {
            throw new EmailServiceException("I/O exception", e);
        } catch (final MessagingException e) {
            throw new EmailServiceException("messaging exception", e);
        } catch (final CertificateEncodingException e) {
            throw new EmailServiceException("certificate encoding exception", e);
        } catch (final IllegalArgumentException e) {
            throw new EmailServiceException("illegal argument exception", e);
        } catch (final CMSException e) {
            throw new EmailServiceException("CMS exception", e);
        }
    }

    private SMIMEEnvelopedGenerator createEncrypter(final Collection<X509Certificate> certs) throws CertificateEncodingException {
        final SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
        for (final X509Certificate cert : certs) {
            // Each certificate adds a key-transport recipient entry, so the content key is wrapped
            // once per certificate's public key.
            encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(SecurityProvider.getProvider()));
        }
        return encrypter;
    }

    private OutputEncryptor createOutputEncrypter() throws CMSException {
        return new JceCMSContentEncryptorBuilder(encryptionAlgorithm).setProvider(SecurityProvider.getProvider()).build();
    }

    private void addEncryptedMessageHeaders(final MimeMessage body, final MimeMessage encryptedMessage) throws MessagingException {
        // The comparison is lowercase, so "Content-Type", "CONTENT-TRANSFER-ENCODING" and similar
        // lines are all skipped, while lines such as "Subject: ..." or "To: ..." are copied.
        for (final Enumeration<?> headers = body.getAllHeaderLines(); headers.hasMoreElements();) {
            final String headerLine = (String) headers.nextElement();
            // we can't transfer all headers, because we now have a new body
            if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
                encryptedMessage.addHeaderLine(headerLine);
            }
        }
    }

    /**
     * Serializing the enveloped part and parsing it back turns its own content headers into the
     * top-level headers of a full MimeMessage.
     */
    private MimeMessage createEncryptedMimeMessage(final Session mailSession, final MimeBodyPart encryptedPart) throws IOException, MessagingException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptedPart.writeTo(out);
        return new MimeMessage(mailSession, new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Generate an error email for the recipients for whom no valid certificate for encryption could be found.
     * No email is generated if all recipients have a certificate or no error message is configured.
     */
    private Optional<MimeMessage> generateErrorMailForRecipientsWithoutCertificate(
            final Session mailSession,
            final List<InternetAddress> allRecipients,
            final Map<InternetAddress, X509Certificate> certs) throws EmailServiceException
    {
        // A copy is made so the caller's list stays intact; removeAll then drops every entry equal
        // to an address that has a certificate, duplicates included.
        final List<InternetAddress> recipientsWithoutCertificate = Lists.newArrayList(allRecipients);
        recipientsWithoutCertificate.removeAll(certs.keySet());

        if (!recipientsWithoutCertificate.isEmpty() && StringUtils.isNotBlank(encryptionErrorMessage)) {
            // The error mail is plain text without attachment, goes only to the uncovered
            // recipients as To addresses, and is built through createPlainMimeMessage, so it
            // passes the same whitelist and is neither signed nor encrypted.
            final IamMail iamMail = new IamMail(
                    recipientsWithoutCertificate, List.of(), List.of(),
                    "Encryption Error", encryptionErrorMessage,
                    false,
                    null);
            final MimeMessage errorMessage = createPlainMimeMessage(iamMail, mailSession);
            return Optional.of(errorMessage);
        }
        return Optional.empty();
    }

    private String getContentType(final boolean htmlBody) {
        // Charset.toString gives the canonical name, so HTML with UTF-8 yields "text/html;
        // charset=UTF-8", and plain text yields "text/plain; charset=UTF-8".
        return (htmlBody ? CONTENT_TYPE_HTML : CONTEXT_TYPE_PLAIN) + "; charset=" + this.contentCharset;
    }

    /*
     * Create commands for the SMIME mime handling.
     */
    private void addSmimeMailcapEntries() {
        // The cast requires the default command map to be a MailcapCommandMap; any other
        // implementation makes this throw ClassCastException.
        final MailcapCommandMap defaultMailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        defaultMailcap.addMailcap("application/pkcs7-signature;;x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_signature");
        defaultMailcap.addMailcap("application/pkcs7-mime;;x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_mime");
        defaultMailcap.addMailcap("application/x-pkcs7-signature;;x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
        defaultMailcap.addMailcap("application/x-pkcs7-mime;;x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
        defaultMailcap.addMailcap("multipart/signed;;x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed");
        // Installing the map as the default makes the registered handlers available to all
        // JavaMail code in the process, not only this class.
        CommandMap.setDefaultCommandMap(defaultMailcap);
    }

    private void addHeaders(final MimeMessage body, final MimeMessage signedMessage) throws MessagingException {
        // expose the headers from the unsigned message
        for (final Enumeration<?> headers = body.getAllHeaderLines(); headers.hasMoreElements();) {
            signedMessage.addHeaderLine((String) headers.nextElement());
        }
    }

    /**
     * Signs with SHA256withRSA, which needs an RSA private key; a key of another type makes
     * building the signer fail, reported as OperatorCreationException.
     */
    private SMIMESignedGenerator createSigner() throws OperatorCreationException, CertificateEncodingException {
        final SMIMESignedGenerator signer = new SMIMESignedGenerator();
        // create the generator for creating an smime/signed message
        final SignerInfoGenerator signerInfo = new JcaSimpleSignerInfoGeneratorBuilder().setProvider(SecurityProvider.getProvider())
                .build("SHA256withRSA", signerPrivateKey, signerCertificateChain[0]);
        signer.addSignerInfoGenerator(signerInfo);

        // add the collection of certificates
        signer.addCertificates(getCertificatesFromChain());
        return signer;
    }

    private Store<?> getCertificatesFromChain() throws CertificateEncodingException {
        // The whole chain, not just the signing certificate, goes into the signature so receivers
        // can build the path to a trusted root.
        final List<X509Certificate> certList = new ArrayList<>(Arrays.asList(signerCertificateChain));
        return new JcaCertStore(certList);
    }

    /**
     * Lookup failures are logged and skipped, so the map can be partial or empty; duplicate
     * addresses collapse into one key.
     */
    private Map<InternetAddress, X509Certificate> getCerts(final List<InternetAddress> recipients) {
        final Map<InternetAddress, X509Certificate> certs = new HashMap<>();
        for (final InternetAddress recipient : recipients) {
            try {
                final X509Certificate cert = emailCertificateProvider.getCertificateForMail(recipient);
                certs.put(recipient, cert);
            } catch (final EmailCertificateProvider.CertificateLoadingException e) {
                LOG.info("Cannot load encryption certificate for recipient " + recipient + "; " + e.getMessage());
            }
        }
        return certs;
    }
}
