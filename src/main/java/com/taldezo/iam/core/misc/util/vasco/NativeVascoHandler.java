/*
 * Runs token operations (OTP check, resync, DPX file import, secure-channel activation,
 * deactivation, message signing and decryption) through a native-library wrapper configured as a
 * plugin. Each operation gets a fresh wrapper from the supplier. Token-based operations read the
 * token's stored blob (Base64, optionally password-encrypted) and pass it to the wrapper; most
 * write it back with updateVascoBlob. Return codes are checked against a per-call set of accepted
 * codes. Activation runs in order: payload key blob, then message 1 with its challenge, then
 * message 2. Message 2 picks the secure-channel and OTP applications by 1-based index, either
 * configured or auto-detected.
 */
package com.taldezo.iam.core.misc.util.vasco;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation1Challenge;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.core.misc.util.vasco.aal2.Aal2VascoWrapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEStringCipherHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * The builder and all-args constructor let a caller supply its own wrapper supplier. The no-arg
 * constructor instead builds one that creates an Aal2VascoWrapper.
 */
@Plugin(description = "This plugin uses the native Vacman Controller library to do all the work.")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Groups(
		groupSequence = {
				"Basic Settings",
				"Advanced Settings"
		},
		openGroups = "Basic Settings")
@Builder
@AllArgsConstructor
public class NativeVascoHandler implements VascoHandler {
	private static final ELogger LOG = ELoggerFactory.getLogger(NativeVascoHandler.class);

	private static final String CRYPTO_APPL_CONFIG_HINT = "Try changing the \"Secure Channel Crypto Application Index\" in the \"Native Vasco Handler\" plugin.";
	// During import, the selected application's auth mode must equal one of these two ids, or
	// validateDigipass rejects the token.
	private static final String[] IMPORT_ALLOWED_AUTH_MODES = new String[] { VascoToken.AuthenticationMode.RESPONSE_ONLY.getVascoId(), VascoToken.AuthenticationMode.MASTER_ACTIVATION.getVascoId() };
	// Case-sensitive substring that auto-detection requires in the application name when choosing
	// the secure-channel application.
	private static final String SECURE_CHANNEL_APPL = "SC";

	// Most library calls count as successful only when they return 0.
	private static final int[] DEFAULT_SUCCESSFULL_CODES = { 0 };

	// Reading each token blob during import accepts these codes instead of 0; any other code
	// aborts the whole loop.
	private static final int[] GET_TOKEN_SUCCESSFULL_CODES = { 100, 107 };
	// When aal2GenMessageActivation2 leaves this return code, getAccountTokenUsages returns 99
	// instead of throwing.
	private static final int SEQUENCE_NUMBER_THRESHOLD_REACHED_CODE = 1292;
	// These codes pass checkAal2ReturnCode without an exception. Only 0 and 10001 to 10007 count
	// as a valid signature, so 1, -202 and -203 yield a response with valid set to false.
	private static final int[] VALID_MESSAGE_SIGNATURE_CODES = { 0, 1, -202, -203, 10001, 10002, 10003, 10004, 10005, 10006, 10007 };
	// Matches runs of non-digits so normalizeCode can strip them, e.g. " 12 34-56" becomes
	// "123456".
	private static final Pattern NON_NUMBERS_PATTERN = Pattern.compile("[^0-9]+");

	// Supplies the kernel parameters for every new wrapper, plus the application-name and
	// token-type checks used while importing.
	@PluginProperty(
			optional = true,
			defaultValue = VascoRuntimeParameters.class,
			description = "Configuration Parameters for the VascoTokenVerifier."
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private VascoRuntimeParameters runtimeParameters;

	// When empty, encryptBlobData stores plain Base64. decryptBlobData uses it only for data
	// carrying the "[ENC:SHA1/AES]" prefix, so plain blobs stay readable after it is set and are
	// encrypted on their next write.
	@StringProperty(
			optional = true,
			isSensitive = true,
			description = "<p> Password used for the encryption and decryption of the Vasco blob.</p><p>As long as this property is not configured, the Vasco blob is not encrypted. When set to a non-null value, the Vasco blobs are encrypted on the fly when accessed the next time. Once set, do not change this value. Otherwise, decryption of existing Vasco blobs will fail.</p>"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String cipherPassword;

	// When null, the index is auto-detected from the activation response. When set, it is 1-based
	// and checked against the response before use.
	@IntegerProperty(
			optional = true,
			minValue = 1,
			exampleValues = 1,
			description = "Defines the crypto application index for the \"Secure Channel\" feature. This index is used when a new token is activated. If left empty, Airlock IAM will try to automatically detect the correct application (the first application with type \"Signature\" and the substring \"SC\" in the application name)."
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private Integer secureChannelCryptoApplicationIndex;

	// When null, auto-detection may find nothing, and activation then proceeds without an OTP
	// blob. When set, it is 1-based and verified like the secure-channel index.
	@IntegerProperty(
			optional = true,
			minValue = 1,
			exampleValues = 1,
			description = "Defines the crypto application index for the \"OTP\" feature. This index is used when a new token is activated. If left empty, Airlock IAM will try to automatically detect the correct application (the first application with type \"RESPONSE_ONLY\")."
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private Integer otpCryptoApplicationIndex;

	// Read at import, where it makes a software vector mandatory, and when choosing the vector for
	// activation message 2.
	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = "<p>If this flag is set, a different static vector is used for software devices when generating the second activation message. This static vector (called software vector in Airlock IAM) must be specified during license file import in Adminapp. It is then stored with every license that is imported and used for generating the second activation challenge, if the device has one of the following platform types: <ul><li>IOS</li><li>ROOTED_IOS</li><li>ANDROID</li><li>ROOTED_ANDROID</li><li>WINDOWS</li><li>BLACKBERRY</li></ul>For all other device platform types the static vector from the license file is used. It will be also used when there is no software vector available.</p><p>Setting this flag also requires the input of a software vector during license import in Adminapp.</p>")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private Boolean useSoftwareVectorForActivationChallenge;

	// Invoked once per operation, so no wrapper instance or its return-code and last-error state
	// is shared between calls.
	private final Supplier<VascoWrapper> vascoWrapper;

	public NativeVascoHandler() {
		// The lambda reads runtimeParameters only when invoked, so it picks up the value injected
		// after construction.
		vascoWrapper = () -> new Aal2VascoWrapper(runtimeParameters.getKernelParms());
	}

	private VascoWrapper createNewVascoWrapper() {
		return vascoWrapper.get();
	}

	// Resyncs the token using two consecutive passwords.
	@Override
	public void synchronizeToken(VascoToken token, String password1, String password2) throws VascoException {
		VascoWrapper wrapper = createNewVascoWrapper();
		byte[] vascoData = getVascoBlob(token);
		int retCode = wrapper.aal2SyncTokenAndHost(vascoData, password1, null, password2, null);
		// The blob is written back before the return code is checked, so whatever the library left
		// in the array is persisted even when the sync then throws.
		updateVascoBlob(token, vascoData);
		checkReturnCode(retCode, getLastError(wrapper), DEFAULT_SUCCESSFULL_CODES);
	}

	// Failure yields TOKEN_DENIED rather than an exception, and the blob is persisted on both
	// outcomes.
	@Override
	public TokenVerifierResponse verifyToken(VascoToken token, String inputString) {
		if (!token.isAssignedHWToken()) {
			LOG.debug("Vasco token denied, since it is not assigned a hardware token.");
			return TokenVerifierResponse.TOKEN_DENIED;
		}

		byte[] vascoData = getVascoBlob(token);
		VascoWrapper wrapper = createNewVascoWrapper();
		int retCode = wrapper.aal2VerifyPassword(vascoData, inputString, null);
		updateVascoBlob(token, vascoData);

		if (!isCodeSuccessful(retCode, DEFAULT_SUCCESSFULL_CODES)) {
			LOG.debug("Vasco Token '" + token + "' could not be verified, library returned: " + retCode);
			LOG.debug("Last error returns: " + getLastError(wrapper));
			return TokenVerifierResponse.TOKEN_DENIED;
		}

		return TokenVerifierResponse.TOKEN_ACCEPTED;
	}

	// Imports every token in the DPX file. The callback decides what to store, and the method
	// returns the serials the callback accepted.
	@Override
	public List<String> importTokensFromFile(File dpxFile, String fileKey, Optional<String> softwareVector,
											 VascoTokenCallback callback) throws VascoException {
		// Checked before any library call, so a misconfiguration fails without opening the file.
		if (useSoftwareVectorForActivationChallenge && softwareVector.isEmpty()) {
			throw new VascoException("Software vectors are enabled but no software vector was provided.");
		}

		VascoWrapper wrapper = createNewVascoWrapper();
		List<String> importedIds = new ArrayList<>();
		try {
			// For example, a key "AB CD" is passed on as "ABCD".
			if (fileKey.contains(" ")) {
				LOG.debug("Removed spaces from file key as they would lead to an exception.");
				fileKey = fileKey.replace(" ", "");
			}
			initDpxImport(wrapper, dpxFile, fileKey);
			// Each aal2DpxGetTokenBlobsEx call returns the next token, so this count bounds the
			// reads.
			int tokenCount = wrapper.getTokenCount();
			LOG.debug("DPX file contains " + tokenCount + " tokens. Starting import...");

			// These vectors apply to the whole file; they are read once and handed to the callback
			// with every token.
			String staticVector = wrapper.aal2DpxGetStaticVector();
			String messageVector = wrapper.aal2DpxGetMessageVector();

			for (int i = 0; i < tokenCount; i++) {
				VascoTokenBlob blob = wrapper.aal2DpxGetTokenBlobsEx();
				// This check sits outside the inner try. A bad code ends the whole import, though
				// the finally block still closes the file.
				checkAal2ReturnCode(wrapper, "AAL2DPXGetTokenBlobsEx", GET_TOKEN_SUCCESSFULL_CODES);
				// Validation and callback failures only skip this token; they are logged and the
				// loop continues.
				try {
					logBlobData(blob);

					int selectedAppIndex = getApplicationIndex(blob.getAuthMode());

					validateDigipass(selectedAppIndex, blob);

					// The serial is the first 10 characters of the selected application's
					// serial/application entry, which validateDigipass has checked is 22
					// characters long.
					String serialId = getSerial(blob.getSerialAppl()[selectedAppIndex]);

					boolean imported = callback.handleToken(
							serialId,
							blob.getTokenType(),
							blob.getAuthMode()[selectedAppIndex],
							blob.getDPData()[selectedAppIndex],
							blob.getActivationVector(),
							staticVector,
							messageVector,
							softwareVector);
					if (imported) {
						importedIds.add(serialId);
					}
				} catch (VascoException e) {
					LOG.error(LogTypes.SERVER_INFO_SYS, "import of token with serial \"" + Arrays.toString(blob.getSerialAppl()) + "\" failed; token is ignored, continuing with next entry", e);
				}
			}
		} finally {
			// Closing runs even after an exception. A failing close throws VascoException, which
			// replaces any exception already propagating.
			int retCode = wrapper.aal2DpxClose();
			checkReturnCode(retCode, getLastError(wrapper), DEFAULT_SUCCESSFULL_CODES);
		}
		return importedIds;
	}

	private void logBlobData(VascoTokenBlob blob) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("*** Blob Data ***");
			LOG.debug("Token type: " + blob.getTokenType());
			LOG.debug("Appl count: " + blob.getApplCount());
			LOG.debug("Serial Appl: " + ArrayUtils.toString(blob.getSerialAppl()));
			LOG.debug("Auth Mode: " + ArrayUtils.toString(blob.getAuthMode()));
			LOG.debug("String DP Data: " + ArrayUtils.toString(blob.getStringDPData()));
			LOG.debug("Seq Num Threshold: " + blob.getSeqNumThreshold());
			LOG.debug("Activation Vector: " + blob.getActivationVector());
		}
	}

	private void initDpxImport(VascoWrapper vascoWrapper, File dpxFile, String fileKey) throws VascoException {
		vascoWrapper.aal2DpxInit(dpxFile.getAbsolutePath(), fileKey);
		checkAal2ReturnCode(vascoWrapper, "AAL2DPXInit", DEFAULT_SUCCESSFULL_CODES);
	}

	// Returns the 0-based position of the first non-null auth mode whose trimmed value
	// runtimeParameters accepts. For example, if only the second entry is accepted, it returns 1.
	// An empty or null array, or no accepted entry, throws.
	private int getApplicationIndex(String[] authModes) throws VascoException {
		if (ArrayUtils.isEmpty(authModes)) {
			throw new VascoException("No authentication modes could not be read");
		}

		for (int i = 0; i < authModes.length; i++) {
			if (authModes[i] != null && runtimeParameters.isValidApplicationName(authModes[i].trim())) {
				return i;
			}
		}
		throw new VascoException("No application selected. Found " + authModes.length + " applications: " + Arrays.toString(authModes));
	}

	// Checks run in this order so that every later message can print the serial and application
	// name already proven readable. Any failure throws and the caller skips the token.
	private void validateDigipass(int appIndex, VascoTokenBlob token) throws VascoException {
		if (token == null) {
			throw new VascoException("Token for application index '" + appIndex + "' could not be read");
		}
		if (token.getSerialAppl() == null) {
			throw new VascoException("Token has no serial available");
		}

		// serial (10 characters) followed by the application name
		String serialAppl = token.getSerialAppl()[appIndex];
		// Exactly 22 characters (10 of serial, 12 of name) lets getSerial and getApplName take
		// substrings without index errors.
		if (serialAppl == null || serialAppl.length() != 22) {
			throw new VascoException("Serial/Application for token is invalid: " + serialAppl);
		}
		String serial = getSerial(serialAppl);

		if (token.getDPData() == null) {
			throw new VascoException("Token '" + serial + "' has no data available");
		}

		String appName = getApplName(serialAppl);
		// The data array may be shorter than the auth-mode array, so the selected index is
		// bounds-checked here.
		if (token.getDPData().length <= appIndex) {
			throw new VascoException("Token '" + serial + "' has no data for application '" + appName + "' (index: " + appIndex + ")" + "Data length: " + token.getDPData().length);
		}

		if (token.getDPData()[appIndex] == null) {
			throw new VascoException("Token '" + serial + "' data block of application '" + appName + "' (index: " + appIndex + ") could not be read");
		}

		if (!runtimeParameters.isTokenTypeValid(token.getTokenType())) {
			throw new VascoException("Token '" + serial + "' has invalid token model '" + token.getTokenType() + "'");
		}

		// Only the selected application's auth mode is checked, although the message prints all of
		// them.
		if (!ArrayUtils.contains(IMPORT_ALLOWED_AUTH_MODES, token.getAuthMode()[appIndex])) {
			throw new VascoException("Token '" + serial + "' has unallowed authentication mode '" + Arrays.toString(token.getAuthMode()) + "'");
		}
	}

	private static String getSerial(String serialAppl) {
		return serialAppl.substring(0, 10);
	}

	private static String getApplName(String serialAppl) {
		return serialAppl.substring(10);
	}

	// Reads the code the wrapper recorded for its last call rather than a returned value, logs it
	// with the last error, and throws unless it is in the given set.
	private void checkAal2ReturnCode(VascoWrapper vascoWrapper, String methodName, int[] successfullCodes) throws VascoException {
		int retCode = vascoWrapper.getRetCode();
		String lastError = getLastError(vascoWrapper);

		LOG.debug("AAL2Wrap." + methodName + " returned with code '" + retCode + "': " + lastError);
		checkReturnCode(retCode, lastError, successfullCodes);
	}

	// Catching every Throwable, including errors raised by the native layer, keeps error reporting
	// from hiding the original failure behind a new one.
	private String getLastError(VascoWrapper aal2) {
		try {
			return aal2.getLastError();
		} catch (Throwable e) {
			return "<last error not available>";
		}
	}

	private boolean isCodeSuccessful(int returnCode, int[] successfulCodes) {
		return ArrayUtils.contains(successfulCodes, returnCode);
	}

	private void checkReturnCode(int returnCode, String lastError, int[] successfullCodes) throws VascoException {
		if (isCodeSuccessful(returnCode, successfullCodes)) {
			return;
		}

		throw new VascoException("Vasco library call failed with code '" + returnCode + "': " + lastError);
	}

	// Decodes the token delegate's stored string back to the raw bytes the library works on.
	private byte[] getVascoBlob(Token token) {
		return decryptBlobData(token.getDelegate().getTokenData());
	}

	// Always Base64-encodes first; when a password is configured, the Base64 text is then
	// encrypted. Failure becomes an IllegalArgumentException.
	@Override
	public String encryptBlobData(byte[] data) {
		String tokenData = Base64.encodeBase64String(data);

		if (StringUtils.isNotEmpty(cipherPassword)) {
			try {
				tokenData = PBEStringCipherHelper.encrypt(tokenData, cipherPassword.toCharArray());
			} catch (EncryptionException e) {
				String errorMessage = "Vasco Blob cannot be encrypted: " + e.getMessage();
				LOG.error(LogTypes.CONFIGURATION_ERROR, errorMessage, e);
				throw new IllegalArgumentException(errorMessage, e);
			}
		}
		return tokenData;
	}

	@Override
	public byte[] decryptBlobData(String encryptedData) {
		// Data without this prefix is treated as plain Base64, which keeps blobs written before a
		// password was set readable.
		if (encryptedData.startsWith("[ENC:SHA1/AES]")) {
			try {
				encryptedData = PBEStringCipherHelper.decrypt(encryptedData, cipherPassword.toCharArray());
			} catch (DecryptionException e) {
				String errorMessage = "Vasco Blob cannot be decrypted. Probably the password is not configured or has changed. (" + e.getMessage() + ").";
				LOG.error(LogTypes.CONFIGURATION_ERROR, errorMessage, e);
				throw new IllegalArgumentException(errorMessage, e);
			}
		}
		return Base64.decodeBase64(encryptedData);
	}

	// Issues activation message 2 with the fixed device id "00000000" and derives the number of
	// prior activations from the sequence number, e.g. sequence 5 gives 4.
	@Override
	public int getAccountTokenUsages(VascoCrontoAccountToken token) throws VascoException {
		VascoWrapper wrapper = createNewVascoWrapper();
		VascoResponseMessageActivation result = wrapper.aal2GenMessageActivation2(getVascoBlob(token), token.getPayloadKeyBlob(),
				token.getStaticVector(), token.getMessageVector(), "00000000");

		// This is tested before the general check, because the code is not in the default set and
		// would otherwise throw.
		if (wrapper.getRetCode() == SEQUENCE_NUMBER_THRESHOLD_REACHED_CODE) {
			LOG.debug("Account token has reached possible device activations defined in license. This is typically (and at most) 99.");
			return 99;
		}

		checkAal2ReturnCode(wrapper, "AAL2GenMessageActivation2", DEFAULT_SUCCESSFULL_CODES);
		return result.getSeqNum() - 1;
	}


	@Override
	public void updateVascoBlob(Token token, byte[] vascoBlob) {
		token.getDelegate().setTokenData(encryptBlobData(vascoBlob));
	}

	// Generates a challenge from the blob and throws unless the call returned 0.
	private String generateActivationChallenge(VascoWrapper vascoWrapper, byte[] vascoData) throws VascoException {
		String challenge = vascoWrapper.aal2GenerateChallenge(vascoData);
		checkAal2ReturnCode(vascoWrapper, "AAL2GenerateChallenge", DEFAULT_SUCCESSFULL_CODES);
		return challenge;
	}

	// Activation, payload-key and message-request operations are allowed only for
	// master-activation tokens; any other mode throws.
	private void checkAuthModeIsMasterActivation(VascoToken token) throws VascoException {
		if (token.getAuthenticationMode() != VascoToken.AuthenticationMode.MASTER_ACTIVATION) {
			throw new VascoException("Expected Authentication Mode " + VascoToken.AuthenticationMode.MASTER_ACTIVATION.name()
					+ ", actual: " + token.getAuthenticationMode().name());
		}
	}

	// Stores the new payload key blob on the token, where activation message 2, deactivation and
	// message requests read it.
	@Override
	public void generatePayloadKeyBlob(VascoToken token) throws VascoException {
		checkAuthModeIsMasterActivation(token);

		byte[] vascoData = getVascoBlob(token);
		VascoWrapper wrapper = createNewVascoWrapper();
		String pkblob = wrapper.aal2GenPayloadKeyBlob(vascoData, token.getMessageVector());
		checkAal2ReturnCode(wrapper, "AAL2GenPayloadKeyBlob", DEFAULT_SUCCESSFULL_CODES);

		token.setPayloadKeyBlob(pkblob);
	}

	@Override
	public VascoDeactivationChallenge generateDeactivationMessage(VascoCrontoAccountToken account, VascoCrontoDeviceToken token) {
		VascoWrapper wrapper = createNewVascoWrapper();
		SecureChannelMessage msg = SecureChannelMessage.secureChannelMessage(
				wrapper.aal2GenMessageDeactivation(account.getPayloadKeyBlob(),
						account.getMessageVector(),
						token.getDeviceId().getSequenceNum().orElse(0)));
		return new VascoDeactivationChallenge(msg);
	}

	// The challenge is generated first because it goes into message 1 and is also returned with
	// it. The blob is saved after both calls have used it.
	@Override
	public VascoCrontoActivation1Challenge generateActivationMessage1(VascoToken token) throws VascoException {
		checkAuthModeIsMasterActivation(token);

		byte[] vascoData = getVascoBlob(token);
		VascoWrapper wrapper = createNewVascoWrapper();
		String challenge = generateActivationChallenge(wrapper, vascoData);
		SecureChannelMessage msg = SecureChannelMessage.secureChannelMessage(
				wrapper.aal2GenMessageActivation1(vascoData, challenge, token.getStaticVector(), token.getMessageVector(), token.getActivationVector()));
		checkAal2ReturnCode(wrapper, "AAL2GenMessageActivation1", DEFAULT_SUCCESSFULL_CODES);
		updateVascoBlob(token, vascoData);

		return new VascoCrontoActivation1Challenge(msg, challenge);
	}

	// Builds activation message 2 for the device and returns it together with the selected
	// secure-channel blob, the optional OTP blob, any reserve blobs and the sequence number.
	@Override
	public VascoActivation2Challenge generateActivationMessage2(VascoToken token,
																VascoCrontoDeviceInfo deviceInfo,
																List<Integer> additionalIndices) throws VascoException {
		checkAuthModeIsMasterActivation(token);

		byte[] vascoData = getVascoBlob(token);
		VascoWrapper wrapper = createNewVascoWrapper();
		VascoResponseMessageActivation response = wrapper.aal2GenMessageActivation2(vascoData,
				token.getPayloadKeyBlob(),
				determineStaticVectorForDevice(token, deviceInfo),
				token.getMessageVector(),
				deviceInfo.getDeviceIdDuringActivation());
		checkAal2ReturnCode(wrapper, "AAL2GenMessageActivation2", DEFAULT_SUCCESSFULL_CODES);

		updateVascoBlob(token, vascoData);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Auth Modes: " + ArrayUtils.toString(response.getAuthMode()));
			LOG.debug("Serial/Appl.: " + ArrayUtils.toString(response.getSerialAppl()));
			LOG.debug("Sequence Num.: " + response.getSeqNum());
		}

		// crypto application indices are 1-based
		int secureChannelCryptoAppIndex = determineSecureChannelCryptoAppIndex(response);
		// For example, index 2 takes element 1 of the response's data and serial/application
		// arrays.
		VascoActivation2Challenge.VascoBlob secureChannelBlob = new VascoActivation2Challenge.VascoBlob(
				response.getDPData()[secureChannelCryptoAppIndex - 1],
				response.getSerialAppl()[secureChannelCryptoAppIndex - 1],
				secureChannelCryptoAppIndex);

		Optional<Integer> otpCryptoAppIndex = determineOtpCryptoAppIndex(response);
		Optional<VascoActivation2Challenge.VascoBlob> otpBlob = Optional.empty();
		if (otpCryptoAppIndex.isPresent()) {
			otpBlob = Optional.of(new VascoActivation2Challenge.VascoBlob(
					response.getDPData()[otpCryptoAppIndex.get() - 1],
					response.getSerialAppl()[otpCryptoAppIndex.get() - 1],
					otpCryptoAppIndex.get()));
		}

		VascoActivation2Challenge challenge = new VascoActivation2Challenge(
				SecureChannelMessage.secureChannelMessage(response.getActivation2Message()),
				secureChannelBlob,
				otpBlob,
				response.getSeqNum());
		// Extra indices are 1-based too and are used without the type checks applied to the
		// configured indices; 3 reads element 2.
		for (int extraIndex : additionalIndices) {
			challenge.addReserveBlob(
					response.getDPData()[extraIndex - 1],
					response.getSerialAppl()[extraIndex - 1],
					extraIndex);
		}

		return challenge;
	}

	// Returns the software vector only when the flag is on, the token has a software vector, the
	// platform type is known and it is one of the six listed types. Every other case returns the
	// static vector.
	private String determineStaticVectorForDevice(VascoToken token, VascoCrontoDeviceInfo deviceInfo) {
		if (!useSoftwareVectorForActivationChallenge || token.getSoftwareVector().isEmpty() || deviceInfo.getPlatformType().isEmpty()) {
			LOG.debug("using static vector for platform code '" + deviceInfo.getPlatformCode() + "'");
			return token.getStaticVector();
		}

		switch (deviceInfo.getPlatformType().get()) {
			case IOS:
			case ROOTED_IOS:
			case ANDROID:
			case ROOTED_ANDROID:
			case WINDOWS:
			case BLACKBERRY:
				LOG.debug("using software vector for platform code '" + deviceInfo.getPlatformCode() + "'");
				return token.getSoftwareVector().get();
			default:
				LOG.debug("using static vector for platform code '" + deviceInfo.getPlatformCode() + "'");
				return token.getStaticVector();
		}
	}

	// A configured index wins but must pass verification. Otherwise the first signature
	// application whose name contains "SC" is chosen, and finding none throws with a configuration
	// hint.
	private int determineSecureChannelCryptoAppIndex(VascoResponseMessageActivation response) throws VascoException {
		if (secureChannelCryptoApplicationIndex != null) {
			LOG.debug("Selecting configured Cronto Secure Channel application index (" + secureChannelCryptoApplicationIndex + ").");
			verifySecureChannelCryptoAppIndex(secureChannelCryptoApplicationIndex, response);

			return secureChannelCryptoApplicationIndex;
		}

		LOG.debug("Auto-selecting Cronto Secure Channel application index.");
		Optional<Integer> autoDetectedIndex = autoDetectCryptoAppIndex(response, VascoToken.AuthenticationMode.SIGNATURE, Optional.of(SECURE_CHANNEL_APPL));

		if (autoDetectedIndex.isEmpty()) {
			throw new VascoException("No secure channel application found. Available applications: " + ArrayUtils.toString(response.getAuthMode()) + ". " + CRYPTO_APPL_CONFIG_HINT);
		}
		return autoDetectedIndex.get();
	}

	private void verifySecureChannelCryptoAppIndex(int index, VascoResponseMessageActivation response) throws VascoException {
		verifyCryptoAppIndex(VascoToken.AuthenticationMode.SIGNATURE, index, response);
	}

	// Requires non-empty data at the 1-based index and an auth mode equal to the expected one; the
	// application name is only logged.
	private void verifyCryptoAppIndex(VascoToken.AuthenticationMode authMode, int index, VascoResponseMessageActivation response) throws VascoException {
		if (ArrayUtils.isEmpty(response.getDPData()[index - 1])) {
			throw new VascoException("Invalid or no DP data for index " + index);
		}

		String authModeInResponse = response.getAuthMode()[index - 1];
		if (!authMode.getVascoId().equals(authModeInResponse)) {
			throw new VascoException("Selected crypto application (" + index + ") is of wrong Type. Expected: " + authMode.getVascoId() + ", actual: " + authModeInResponse + ". " + CRYPTO_APPL_CONFIG_HINT);
		}

		String applName = getApplName(response.getSerialAppl()[index - 1]);
		LOG.debug("Verified crypto application \"" + applName + "\" (index " + index + ").");
	}

	// Scans entries in order, skipping empty ones, and returns the first whose auth mode matches
	// and whose name contains the filter (when one is given), as a 1-based index. A match at array
	// position 0 returns 1.
	private Optional<Integer> autoDetectCryptoAppIndex(VascoResponseMessageActivation response, VascoToken.AuthenticationMode authMode, Optional<String> applicationName) {
		String[] serialAppl = response.getSerialAppl();
		for (int i = 0; i < serialAppl.length; i++) {
			if (!StringUtils.isEmpty(serialAppl[i])) {
				String authModeInResponse = response.getAuthMode()[i];
				String appl = getApplName(serialAppl[i]);
				if (authMode.getVascoId().equals(authModeInResponse) &&
						(applicationName.isEmpty() || Strings.CS.contains(appl, applicationName.get()))) {
					return Optional.of(i + 1);
				}
			}
		}
		return Optional.empty();
	}

	// Unlike the secure-channel case, no name filter is applied, and an empty result is allowed.
	private Optional<Integer> determineOtpCryptoAppIndex(VascoResponseMessageActivation response) throws VascoException {
		if (otpCryptoApplicationIndex != null) {
			LOG.debug("Selecting configured Cronto OTP application index (" + otpCryptoApplicationIndex + ").");
			verifyOtpCryptoAppIndex(otpCryptoApplicationIndex, response);

			return Optional.of(otpCryptoApplicationIndex);
		}

		LOG.debug("Auto-selecting Cronto OTP application index.");
		return autoDetectCryptoAppIndex(response, VascoToken.AuthenticationMode.RESPONSE_ONLY, Optional.empty());
	}

	private void verifyOtpCryptoAppIndex(int index, VascoResponseMessageActivation response) throws VascoException {
		verifyCryptoAppIndex(VascoToken.AuthenticationMode.RESPONSE_ONLY, index, response);
	}

	// Persists the blob after verification, because the library may update it on each check.
	@Override
	public VascoResponse verifyMessageSignature(VascoCrontoDeviceToken token,
												String enteredCode,
												SecureChannelMessage message) throws VascoException {
		byte[] vascoData = getVascoBlob(token);
		VascoResponse response = verifyMessageInternal(vascoData, enteredCode, message);
		updateVascoBlob(token, vascoData);

		return response;
	}

	// Works on the caller's array and stores nothing, so saving any change to the blob is up to
	// the caller.
	@Override
	public VascoResponse verifyActivation2Response(byte[] vascoData,
												   String enteredCode,
												   SecureChannelMessage message) throws VascoException {
		return verifyMessageInternal(vascoData, enteredCode, message);
	}

	private VascoResponse verifyMessageInternal(byte[] vascoData,
												String signature,
												SecureChannelMessage message) throws VascoException {

		VascoWrapper wrapper = createNewVascoWrapper();
		int retCode = wrapper.aal2VerifyMessageSignature(vascoData, 0,
				normalizeCode(signature), message.getMessage(), 0);
		checkAal2ReturnCode(wrapper, "AAL2VerifyMessageSignature", VALID_MESSAGE_SIGNATURE_CODES);

		// An accepted but invalid code such as 1 produces a response with valid false instead of
		// an exception.
		boolean valid = retCode == 0 || (retCode >= 10001 && retCode <= 10007);
		return new VascoResponse(valid, wrapper.getRetCode(), wrapper.getLastError());
	}

	// Persists the blob before looking at the result. Failure is reported in the response rather
	// than thrown, and only a success carries the device id and type.
	@Override
	public VascoDeviceInfoResponse verifyDeviceCode(VascoToken account, String code, String challenge) {
		byte[] vascoData = getVascoBlob(account);

		LOG.debug("Verify device code: " + code);
		VascoWrapper wrapper = createNewVascoWrapper();
		VascoResponseDeviceCode resp = wrapper.aal2VerifyDeviceCode(vascoData, challenge, normalizeCode(code));
		LOG.debug("AAL2VerifyDeviceCode returned with code " + wrapper.getRetCode() + " (" + wrapper.getLastError() + ")");

		updateVascoBlob(account, vascoData);
		if (!resp.isSuccess()) {
			return new VascoDeviceInfoResponse(false, wrapper.getRetCode(), wrapper.getLastError());
		}

		return new VascoDeviceInfoResponse(true, wrapper.getRetCode(), wrapper.getLastError(),
				resp.getDeviceID(), resp.getDeviceType());
	}

	// Encrypts the message for the device with the token's payload key blob and message vector and
	// tags it as a transaction.
	@Override
	public VascoChallenge generateMessageRequest(VascoToken token, SecureChannelMessage message) throws VascoException {
		checkAuthModeIsMasterActivation(token);
		SecureChannelMessage messageRequest = aal2GenMessageRequest(token.getPayloadKeyBlob(), token.getMessageVector(), message);
		return new VascoChallenge(messageRequest, VascoChallenge.VascoChallengeType.TRANSACTION);
	}

	@Override
	public String generateTransactionId() {
		return CrontoUtils.generateRandomHexString(16);
	}

	private SecureChannelMessage aal2GenMessageRequest(String pkBlob,
													   String messageVector,
													   SecureChannelMessage message) throws VascoException {
		VascoWrapper wrapper = createNewVascoWrapper();
		SecureChannelMessage messageRequest = SecureChannelMessage.secureChannelMessage(
				wrapper.aal2GenMessageRequest(pkBlob, messageVector, message.getMessage()));
		checkAal2ReturnCode(wrapper, "AAL2GenMessageRequest", DEFAULT_SUCCESSFULL_CODES);
		return messageRequest;
	}

	@Override
	public String decryptMessage(String payloadKeyBlob, String ciphertext) throws VascoException {
		VascoWrapper wrapper = createNewVascoWrapper();
		String message = wrapper.aal2ProcMessageInformation(payloadKeyBlob, ciphertext);
		// A null result marks failure; the exception reports the wrapper's return code.
		if (message == null) {
			throw new VascoException("Decryption of ciphertext '" + ciphertext + "' failed with return value '" + wrapper.getRetCode() + "'.");
		}
		return message;
	}

	@Override
	public boolean isSoftwareVectorUsageEnabled() {
		return useSoftwareVectorForActivationChallenge;
	}

	// A null code becomes empty, and all non-digits are removed before the code reaches the
	// library.
	private String normalizeCode(String code) {
		String trimmed = StringUtils.trimToEmpty(code);
		return NON_NUMBERS_PATTERN.matcher(trimmed).replaceAll("");
	}
}
