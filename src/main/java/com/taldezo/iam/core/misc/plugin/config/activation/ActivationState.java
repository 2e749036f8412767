/*
 * Holds one application's configuration activation progress (a state name plus an optional
 * message) and converts it to and from two encodings: an XML file, written by writeActivationState
 * and read back with retries by decodeActivationState, and a single-line text form read by decode.
 * XML reading goes through readXml, whose parser rejects DOCTYPE declarations. It then passes
 * through checkVersion, checkedApplicationId and checkedStateName, each of which reports bad
 * content as ParseException so that the retry loop tries again. All fields are final; equality
 * covers all three fields, while ordering uses only the state name.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.XMLBuilderParameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.xpath.XPathExpressionEngine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Describes the activation state (progress) of a Medusa configuration.
 */
public final class ActivationState implements Comparable<ActivationState> {

    /**
     * Version of the activationState.xml used for activation state files.
     */
    private static final String ACTIVATION_XML_VERSION = "1";

    /**
     * Element and attribute names shared by the writer and the reader of the XML file, so renaming
     * one makes files written earlier unreadable.
     */
    private static final String XML_MESSAGE = "message";
    private static final String XML_APPLICATION_ID = "applicationId";
    private static final String XML_STATE = "state";
    private static final String XML_VERSION = "version";
    private static final String XML_MEDUSA_CONFIG_ACTIVATION_STATE = "medusaConfigActivationState";

    /**
     * Separates the state name from the message in the transfer string.
     */
    private static final char SEPARATION_CHAR = ':';

    /** Marks the end of a message in the transfer string */
    private static final String EOF = "%%EOF%%";

    private final ActivationStateName name;
    /**
     * Stored exactly as given, so it may be null or have surrounding whitespace; only getMessage
     * trims it.
     */
    private final String message;
    private final AppId applicationId;

    /**
     * @param applicationId identifies the application.
     * @param name          the name of the Medusa configuration activation state.
     * @param message       the (optional) message for the activation state.
     */
    public ActivationState(AppId applicationId, ActivationStateName name, String message) {
        // Validate.notNull throws NullPointerException with the given text, so every instance has
        // an application id and a name; only the message may be null.
        this.applicationId = Validate.notNull(applicationId, "applicationId null");
        this.name = Validate.notNull(name, "name null");
        this.message = message;
    }

    public String getMessage() {
        // Blank and empty messages both read as null here, which is how a message written to XML
        // as an empty element comes back as null.
        return StringUtils.trimToNull(message);
    }

    public ActivationStateName getName() {
        return name;
    }

    public AppId getApplicationId() {
        return applicationId;
    }

    /**
     * Writes this activation state as XML to the provided <code>os</code>.
     *
     * @throws FailureException if writing fails.
     */
    public void writeActivationState(OutputStream os) {
        XMLConfiguration config = new XMLConfiguration();

        config.setRootElementName(XML_MEDUSA_CONFIG_ACTIVATION_STATE);
        // Puts the version attribute on the root element; checkVersion accepts exactly this value
        // when reading.
        config.addProperty(".[@" + XML_VERSION + "]", ACTIVATION_XML_VERSION);
        config.addProperty(XML_STATE, name.name());
        config.addProperty(XML_APPLICATION_ID, applicationId);
        // A null message is written as an empty element rather than omitted.
        config.addProperty(XML_MESSAGE, StringUtils.trimToEmpty(message));

        // Closing the writer when the try ends also closes the caller's os. The output is UTF-8,
        // which matches the encoding readXml sets.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
            config.write(outputStreamWriter);
        } catch (ConfigurationException | IOException e) {
            // Both configuration write errors and I/O errors surface as the unchecked
            // FailureException.
            throw new FailureException(e);
        }
    }

    @Override
    public int compareTo(ActivationState other) {
        // Orders by the text of the enum constant's name rather than its declaration order, so
        // FAILED < IN_PROGRESS < SUCCESS. Application id and message are ignored, so states that
        // are not equal can still compare as 0.
        return name.name().compareTo(other.name.name());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ActivationState other) {
            // Compares the stored message, not the trimmed getMessage value, so messages "x" and
            // "x " make two states unequal; hashCode uses the same three fields.
            return Objects.equals(name, other.name) && Objects.equals(applicationId, other.applicationId)
                    && Objects.equals(message, other.message);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, applicationId, message);
    }

    @Override
    public String toString() {
        return applicationId + ": " + name.getDescription()
                + (StringUtils.isEmpty(message) ? "" : " (" + message + ")");
    }

    /**
     * Decodes the given activation state file.
     */
    public static ActivationState decodeActivationState(Path activationFile) throws IOException {
        // Stays an empty configuration until a read succeeds; a read followed by a failed check
        // leaves the parsed content here for the fallback below.
        XMLConfiguration config = new XMLConfiguration();
        // Up to 15 attempts. After failure number i the thread sleeps 100*i ms, so fifteen
        // failures wait 100+200+...+1500 = 12000 ms in total before the FAILED result is returned.
        for (long i = 1; i <= 15; i++) {
            try {
                config = readXml(activationFile);
                checkVersion(config);
                // Checks run in this order: version, then application id, then state name; the
                // message is optional and may come back null.
                return new ActivationState(checkedApplicationId(config), checkedStateName(config),
                        config.getString(XML_MESSAGE));
            } catch (ParseException e) {
                // Reading the XML file failed. We wait a bit, then try again.
                ThreadUtils.sleepInterruptibly(100 * i, TimeUnit.MILLISECONDS);
            }
        }
        // All attempts failed. Report FAILED with additional info, for the application id of the
        // last file content that could be read.
        return new ActivationState(AppId.appId(config.getString(XML_APPLICATION_ID)), ActivationStateName.FAILED,
                "Parsing of activation state XML file failed.");
    }

    /**
     * A missing or blank state element, or a name that is not an exact, case-sensitive enum
     * constant, becomes ParseException, which decodeActivationState treats as a reason to retry.
     */
    private static ActivationStateName checkedStateName(XMLConfiguration config) throws ParseException {
        String stateName = config.getString(XML_STATE);
        if (StringUtils.isBlank(stateName)) {
            throw new ParseException("Application state name missing in activation state XML.", 0);
        }
        try {
            return ActivationStateName.valueOf(stateName);
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid Activation State: " + LogUtil.logSafeQuote(stateName), 0);
        }
    }

    private static AppId checkedApplicationId(XMLConfiguration config) throws ParseException {
        String applicationId = config.getString(XML_APPLICATION_ID);
        if (StringUtils.isBlank(applicationId)) {
            throw new ParseException("Application ID missing in activation state XML.", 0);
        }
        return AppId.appId(applicationId);
    }

    private static void checkVersion(XMLConfiguration config) throws ParseException {
        String version = config.getString(" @" + XML_VERSION); // root-elem @version
        // A missing attribute yields null, which also fails because equals is called on the
        // constant.
        if (!ACTIVATION_XML_VERSION.equals(version)) {
            throw new ParseException(
                    "Unsupported ConfigActivationState version \"" + version + "\".", 0);
        }
    }

    @VisibleForTesting
    static XMLConfiguration readXml(Path activationFile) throws ParseException {
        Parameters params = new Parameters();
        File file = activationFile.toFile();
        // setThrowExceptionOnMissing(false) makes getString return null for absent keys instead of
        // throwing, which the blank checks rely on. The XPath engine is what lets checkVersion
        // address the root attribute.
        XMLBuilderParameters xmlParams = params.xml()
                .setFile(file)
                .setThrowExceptionOnMissing(false)
                .setValidating(false)
                .setEncoding(StandardCharsets.UTF_8.name())
                .setFileName(file.getName())
                .setExpressionEngine(new XPathExpressionEngine())
                .setDocumentBuilder(secureDocumentBuilder());

        FileBasedConfigurationBuilder<XMLConfiguration> builder = new FileBasedConfigurationBuilder<>(
                XMLConfiguration.class)
                .configure(xmlParams);

        try {
            return builder.getConfiguration();
        } catch (ConfigurationException e) {
            // Any configuration failure, such as a missing, empty or partly written file, becomes
            // ParseException so the caller retries instead of failing at once.
            throw new ParseException("Incomplete or invalid XML.", 0);
        }
    }

    /**
     * Creates a document builder that rejects DTDs and external entities.
     */
    private static DocumentBuilder secureDocumentBuilder() throws ParseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document that contains a DOCTYPE declaration fails to parse; XInclude processing
            // and entity reference expansion are turned off as well.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A factory that cannot apply these settings is reported the same way as unreadable
            // XML.
            throw new ParseException("Incomplete or invalid XML.", 0);
        }
    }

    /**
     * Decodes the activation state of the given <code>applicationId</code> from the given lines.
     *
     * @param lines the lines that contain the activation state status.
     * @return the decoded activation status.
     * @throws ParseException if the lines cannot be parsed.
     */
    public static ActivationState decode(AppId applicationId, List<String> lines) throws ParseException {
        // Only the first line is examined; any further lines are ignored.
        if (lines == null || lines.isEmpty()) {
            throw new ParseException("No lines provided", 0);
        }

        String firstLine = lines.getFirst();

        // The expected form is the state name, a colon, an optional message and then the end
        // marker.
        if (!firstLine.endsWith(EOF)) {
            throw new ParseException("Unexpected end. No end-of-message tag \"" + EOF
                    + "\"  found at end of message.", firstLine.length() - 1);
        }

        // indexOf finds the first colon, so the state name cannot contain one but the message can.
        int sepPos = firstLine.indexOf(SEPARATION_CHAR);
        if (sepPos == -1) {
            throw new ParseException("Separation character ':' not found in first line.",
                    firstLine.length() - 1);
        }

        String name = firstLine.substring(0, sepPos);

        try {
            // valueOf is exact and case-sensitive; an empty or unknown name throws
            // IllegalArgumentException, which is turned into ParseException below.
            ActivationStateName stateName = ActivationStateName.valueOf(name);

            String message;
            // The message is null exactly when the colon sits right before the marker. For
            // "SUCCESS:%%EOF%%" the length is 15 and 15 - 7 - 1 = 7 equals sepPos 7, so the
            // message is null. For "FAILED:boom%%EOF%%" sepPos is 6 and 18 - 7 - 1 = 10, so
            // substring(7, 11) yields "boom".
            if ((firstLine.length() - EOF.length() - 1) == sepPos) {
                message = null;
            } else {
                message = firstLine.substring(sepPos + 1, firstLine.length() - EOF.length());
            }
            return new ActivationState(applicationId, stateName, message);
        } catch (IllegalArgumentException e) {
            throw new ParseException(
                    "Invalid activation state name \"" + name + "\" in first line.", 0);
        }
    }

    /**
     * Returns true if this instance represents a final state, that is state "success" or "failed".
     */
    public boolean isFinalState() {
        // IN_PROGRESS is the only state that is not final.
        return ActivationStateName.SUCCESS == getName() || ActivationStateName.FAILED == getName();
    }
}
