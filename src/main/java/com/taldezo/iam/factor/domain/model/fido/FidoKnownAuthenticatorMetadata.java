/*
 * Publishes a fixed catalogue of authenticator models, each pairing an AAGUID string with a
 * human-readable description, as one list of FidoAuthenticatorMetadata. The nested enum holds the
 * raw data. Each constant's constructor wraps its two strings into a FidoAuthenticatorMetadata
 * once, when the enum is initialized. The outer class then streams the enum values in declaration
 * order, takes each constant's prebuilt metadata, and stores the result in a static list. Callers
 * use only knownAuthenticatorMetadata, which returns that same list on every call. Nothing is
 * computed per request, and no state changes after class initialization.
 */
package com.taldezo.iam.factor.domain.model.fido;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.stream.Stream;

/**
 * Static holder only: all state lives in the KNOWN_AUTHENTICATORS field, and the nested enum is
 * package-private, so code outside this package reaches the catalogue only through
 * knownAuthenticatorMetadata.
 */
public final class FidoKnownAuthenticatorMetadata {

	/**
	 * @return an immutable list of known FIDO authenticator models.
	 */
	public static List<FidoAuthenticatorMetadata> knownAuthenticatorMetadata() {
		// Returns the one list built at class initialization rather than a copy, so repeated calls
		// give the identical instance. Because Stream.toList produced it, add, remove or set calls
		// on it throw UnsupportedOperationException instead of altering the shared catalogue.
		return KNOWN_AUTHENTICATORS;
	}

	/**
	 * Although declared after the accessor, this static field is assigned during class
	 * initialization, before any call to knownAuthenticatorMetadata can read it. Element i of the
	 * list is the metadata of the i-th enum constant, because values() keeps declaration order.
	 * The list size therefore equals the number of constants, and reordering the constants
	 * reorders the list. If either factory throws for some constant's strings, enum initialization
	 * fails, and loading this class fails with it.
	 */
	private static final List<FidoAuthenticatorMetadata> KNOWN_AUTHENTICATORS =
		Stream.of(FidoKnownAuthenticators.values())
			.map(FidoKnownAuthenticators::getAuthenticator)
			.toList();

	/**
	 * Blocks instantiation of this holder.
	 */
	private FidoKnownAuthenticatorMetadata() {
		// Throwing here, rather than leaving an empty body, also stops instances created through
		// reflection, since the private modifier alone does not prevent that.
		throw new AssertionError("utility class");
	}

	/*
	 * Known FIDO authenticators, each given by its AAGUID and a description of the model.
	 */
	enum FidoKnownAuthenticators {

		/**
		 * The first constant becomes the first element of the published list. For example, index 0
		 * carries the AAGUID "50a45b0c-80e7-f944-bf29-f552bfa2e048", and index 1 carries the one
		 * on the next constant.
		 */
		ACS_FIDO_AUTHENTICATOR(
			"50a45b0c-80e7-f944-bf29-f552bfa2e048",
			"ACS FIDO Authenticator"
		),

		ACS_FIDO_AUTHENTICATOR_CARD(
			"973446ca-e21c-9a9b-99f5-9b985a67af0f",
			"ACS FIDO Authenticator Card"
		),

		ALLTHENTICATOR_APP(
			"5ca1ab1e-1337-fa57-f1d0-a117e71ca702",
			"Allthenticator App: roaming BLE FIDO2 Allthenticator for Windows, Mac, Linux, and Allthenticate door readers"
		),

		ANDROID_AUTHENTICATOR_WITH_SAFETYNET_ATTESTATION(
			"b93fd961-f2e6-462f-b122-82002247de78",
			"Android Authenticator with SafetyNet Attestation"
		),

		ARCULUS_FIDO_2_1_KEY_CARD(
			"3f59672f-20aa-4afe-b6f4-7e5e916b6d98",
			"Arculus FIDO 2.1 Key Card [P71]"
		),

		ARCULUS_FIDO2_U2F_KEY_CARD(
			"9d3df6ba-282f-11ed-a261-0242ac120002",
			"Arculus FIDO2/U2F Key Card"
		),

		ATKEY_CARD_CTAP_2_0(
			"d41f5a69-b817-4144-a13c-9ebd6d9254d6",
			"ATKey.Card CTAP2.0"
		),

		ATKEY_CARD_NFC(
			"da1fa263-8b25-42b6-a820-c0036f21ba7f",
			"ATKey.Card NFC"
		),

		ATKEY_PRO_CTAP_2_1(
			"e416201b-afeb-41ca-a03d-2281c28322aa",
			"ATKey.Pro CTAP2.1"
		),

		ATKEY_PRO_S(
			"ba76a271-6eb6-4171-874d-b6428dbe3437",
			"ATKey.ProS"
		),

		ATOS_CARDOS_FIDO2(
			"1c086528-58d5-f211-823c-356786e36140",
			"Atos CardOS FIDO2"
		),

		AUTHENTON1_CTAP_2_1(
			"b267239b-954f-4041-a01b-ee4f33c145b6",
			"authenton1 - CTAP2.1"
		),

		AUTHENTREND_ATKEY_PRO_FIDO2_AUTHENTICATOR(
			"e1a96183-5016-4f24-b55b-e3ae23614cc6",
			"ATKey.Pro CTAP2.0"
		),

		CHUNGHWA_TELECOM_FIDO2_SMART_CARD_AUTHENTICATOR(
			"175cd298-83d2-4a26-b637-313c07a6434e",
			"Chunghwa Telecom FIDO2 Smart Card Authenticator"
		),

		CRAYONIC_KEYVAULT_K1_FIDO2_AUTHENTICATOR(
			"be727034-574a-f799-5c76-0929e0430973",
			"Crayonic KeyVault K1 (USB-NFC-BLE FIDO2 Authenticator)"
		),

		CRYPTNOX_FIDO2(
			"9c835346-796b-4c27-8898-d6032f515cc5",
			"Cryptnox FIDO2"
		),

		DAPPLE_AUTHENTICATOR(
			"6dae43be-af9c-417b-8b9f-1b611168ec60",
			"Dapple Authenticator from Dapple Security Inc."
		),

		EGOMET_FIDO2_AUTHENTICATOR_FOR_ANDROID(
			"1105e4ed-af1d-02ff-ffff-ffffffffffff",
			"Egomet FIDO2 Authenticator for Android"
		),

		ELLIPTICSECURE_MIRKEY_USB_AUTHENTICATOR(
			"eb3b131e-59dc-536a-d176-cb7306da10f5",
			"ellipticSecure MIRkey USB Authenticator"
		),

		/**
		 * This constant and the next one have AAGUIDs that differ only in their final hex digit.
		 * Nothing merges or compares them, so they are two separate entries in the list.
		 */
		ENSURITY_AUTH_BIOPRO(
			"454e5346-4944-4ffd-6c93-8e9267193e9b",
			"Ensurity AUTH BioPro"
		),

		ENSURITY_THINC(
			"454e5346-4944-4ffd-6c93-8e9267193e9a",
			"Ensurity ThinC"
		),

		ESS_SMART_CARD_AUTHENTICATOR(
			"5343502d-5343-5343-6172-644649444f32",
			"ESS Smart Card Inc. Authenticator"
		),

		EWBM_EFA310_FIDO2_AUTHENTICATOR(
			"95442b2e-f15e-4def-b270-efb106facb4e",
			"eWBM eFA310 FIDO2 Authenticator"
		),

		EWBM_EFA320_FIDO2_AUTHENTICATOR(
			"87dbc5a1-4c94-4dc8-8a47-97d800fd1f3c",
			"eWBM eFA320 FIDO2 Authenticator"
		),

		EWBM_EFA500_FIDO2_AUTHENTICATOR(
			"361a3082-0278-4583-a16f-72a527f973e4",
			"eWBM eFA500 FIDO2 Authenticator"
		),

		EWBM_EFPA_FIDO2_AUTHENTICATOR(
			"61250591-b2bc-4456-b719-0b17be90bb30",
			"eWBM eFPA FIDO2 Authenticator"
		),

		EXCELSECU_ESECU_FIDO2_FINGERPRINT_KEY(
			"6002f033-3c07-ce3e-d0f7-0ffe5ed42543",
			"Excelsecu eSecu FIDO2 Fingerprint Key"
		),

		/**
		 * A numeric suffix marks constants that share a description but carry different AAGUIDs.
		 * Both entries reach the list, so a lookup by description can match more than one element,
		 * while a lookup by AAGUID still tells them apart.
		 */
		EXCELSECU_ESECU_FIDO2_FINGERPRINT_SECURITY_KEY_1(
			"20f0be98-9af9-986a-4b42-8eca4acb28e4",
			"Excelsecu eSecu FIDO2 Fingerprint Security Key"
		),

		EXCELSECU_ESECU_FIDO2_FINGERPRINT_SECURITY_KEY_2(
			"d384db22-4d50-ebde-2eac-5765cf1e2a44",
			"Excelsecu eSecu FIDO2 Fingerprint Security Key"
		),

		EXCELSECU_ESECU_FIDO2_NFC_SECURITY_KEY_1(
			"fbefdf68-fe86-0106-213e-4d5fa24cbe2e",
			"Excelsecu eSecu FIDO2 NFC Security Key"
		),

		EXCELSECU_ESECU_FIDO2_NFC_SECURITY_KEY_2(
			"a3975549-b191-fd67-b8fb-017e2917fdb3",
			"Excelsecu eSecu FIDO2 NFC Security Key"
		),

		EXCELSECU_ESECU_FIDO2_PRO_SECURITY_KEY_1(
			"bbf4b6a7-679d-f6fc-c4f2-8ac0ddf9015a",
			"Excelsecu eSecu FIDO2 PRO Security Key"
		),

		EXCELSECU_ESECU_FIDO2_PRO_SECURITY_KEY_2(
			"0d9b2e56-566b-c393-2940-f821b7f15d6d",
			"Excelsecu eSecu FIDO2 Pro Security Key"
		),

		EXCELSECU_ESECU_FIDO2_SECURITY_KEY(
			"cdbdaea2-c415-5073-50f7-c04e968640b6",
			"Excelsecu eSecu FIDO2 Security Key"
		),

		FEITIAN_ALLINONE_FIDO2_AUTHENTICATOR(
			"12ded745-4bed-47d4-abaa-e713f51d6393",
			"Feitian AllinOne FIDO2 Authenticator"
		),

		FEITIAN_BIOPASS_FIDO2_AUTHENTICATOR(
			"77010bd7-212a-4fc9-b236-d2ca5e9d4084",
			"Feitian BioPass FIDO2 Authenticator"
		),

		FEITIAN_BIOPASS_FIDO2_PLUS_AUTHENTICATOR(
			"b6ede29c-3772-412c-8a78-539c1f4c62d2",
			"Feitian BioPass FIDO2 Plus Authenticator"
		),

		FEITIAN_BIOPASS_FIDO2_PRO_AUTHENTICATOR(
			"4c0cf95d-2f40-43b5-ba42-4c83a11c04ba",
			"Feitian BioPass FIDO2 Pro Authenticator"
		),

		FEITIAN_EPASS_FIDO2_AUTHENTICATOR(
			"833b721a-ff5f-4d00-bb2e-bdda3ec01e29",
			"Feitian ePass FIDO2 Authenticator"
		),

		FEITIAN_EPASS_FIDO2_NFC_AUTHENTICATOR(
			"ee041bce-25e5-4cdb-8f86-897fd6418464",
			"Feitian ePass FIDO2-NFC Authenticator"
		),

		FEITIAN_EPASS_FIDO2_NFC_SERIES(
			"234cd403-35a2-4cc2-8015-77ea280c77f5",
			"Feitian ePass FIDO2-NFC Series (CTAP2.1, CTAP2.0, U2F)"
		),

		FEITIAN_FIDO_SMART_CARD(
			"2c0df832-92de-4be1-8412-88a8f074df4a",
			"Feitian FIDO Smart Card"
		),

		FEITIAN_IEPASS_FIDO_AUTHENTICATOR(
			"3e22415d-7fdf-4ea4-8a0c-dd60c4249b9d",
			"Feitian iePass FIDO Authenticator"
		),

		FIDO_ALLIANCE_TRUU_SAMPLE_FIDO(
			"ca87cb70-4c1b-4579-a8e8-4efdd7c007e0",
			"FIDO Alliance TruU Sample FIDO2 Authenticator"
		),

		FIDO_KEYPASS_S3(
			"f4c63eff-d26c-4248-801c-3736c7eaa93a",
			"FIDO KeyPass S3"
		),

		FT_JCOS_FIDO_FINGERPRINT_CARD(
			"8c97a730-3f7b-41a6-87d6-1e9b62bda6f0",
			"FT-JCOS FIDO Fingerprint Card"
		),

		GOOGLE_TITAN_SECURITY_KEY_V2(
			"42b4fb4a-2866-43b2-9bf7-6c6669c2e5d3",
			"Google Titan Security Key v2"
		),

		GOTRUST_IDEM_CARD(
			"9f0d8150-baa5-4c00-9299-ad62c8bb4e87",
			"GoTrust Idem Card FIDO2 Authenticator"
		),

		GOTRUST_IDEM_KEY(
			"3b1adb99-0dfe-46fd-90b8-7f7614a4de2a",
			"GoTrust Idem Key FIDO2 Authenticator"
		),

		HID_CRESCENDO_C2300(
			"aeb6569c-f8fb-4950-ac60-24ca2bbe2e52",
			"HID Crescendo C2300"
		),

		HID_CRESCENDO_C3000(
			"c80dbd9a-533f-4a17-b941-1a2f1c7cedff",
			"HID Crescendo C3000"
		),

		HID_CRESCENDO_ENABLED(
			"54d9fee8-e621-4291-8b18-7157b99c5bec",
			"HID Crescendo Enabled"
		),

		HID_CRESCENDO_KEY(
			"692db549-7ae5-44d5-a1e5-dd20a493b723",
			"HID Crescendo Key"
		),

		HID_CRESCENDO_V2(
			"2d3bec26-15ee-4f5d-88b2-53622490270b",
			"HID Crescendo Key V2"
		),

		HIDEEZ_KEY_3_FIDO2(
			"3e078ffd-4c54-4586-8baa-a77da113aec5",
			"Hideez Key 3 FIDO2"
		),

		HIDEEZ_KEY_4_FIDO2_SDK(
			"4e768f2c-5fab-48b3-b300-220eb487752b",
			"Hideez Key 4 FIDO2 SDK"
		),

		HYPER_FIDO_BIO_SECURITY_KEY(
			"d821a7d4-e97c-4cb6-bd82-4237731fd4be",
			"Hyper FIDO Bio Security Key"
		),

		HYPER_FIDO_PRO(
			"9f77e279-a6e2-4d58-b700-31e5943c6a98",
			"Hyper FIDO Pro"
		),

		HYPR_FIDO2_AUTHENTICATOR(
			"0076631b-d4a0-427f-5773-0ec71c9e0279",
			"HYPR FIDO2 Authenticator"
		),

		IDCORE_3121_FIDO(
			"e86addcd-7711-47e5-b42a-c18257b0bf61",
			"IDCore 3121 Fido"
		),

		IDEMIA_ID_ONE_CARD(
			"8d1b1fcb-3c76-49a9-9129-5515b346aa02",
			"IDEMIA ID-ONE Card"
		),

		IDMELON_ANDROID_AUTHENTICATOR(
			"39a5647e-1853-446c-a1f6-a79bae9f5bc7",
			"IDmelon Android Authenticator"
		),

		IDMELON_IOS_AUTHENTICATOR(
			"820d89ed-d65a-409e-85cb-f73f0578f82a",
			"IDmelon iOS Authenticator"
		),

		IDPRIME_3930_FIDO(
			"ca4cff1b-5a81-4404-8194-59aabcf1660b",
			"IDPrime 3930 FIDO"
		),

		IDPRIME_3940_FIDO(
			"b50d5e0a-7f81-4959-9b12-f45407407503",
			"IDPrime 3940 FIDO"
		),

		IDPRIME_931_FIDO(
			"2194b428-9397-4046-8f39-007a1605a482",
			"IDPrime 931 Fido"
		),

		IDPRIME_941_FIDO(
			"2ffd6452-01da-471f-821b-ea4bf6c8676a",
			"IDPrime 941 Fido"
		),

		IMPROVE_ID_AUTHENTICATOR(
			"4c50ff10-1057-4fc6-b8ed-43a529530c3c",
			"ImproveID Authenticator"
		),

		KEY_ID_FIDO2_AUTHENTICATOR(
			"d91c5288-0ef0-49b7-b8ae-21ca0aa6b3f3",
			"KEY-ID FIDO2 Authenticator"
		),

		KEYVAULT_FIDO2_CTAP2_AUTHENTICATOR(
			"d61d3b87-3e7c-4aea-9c50-441c371903ad",
			"KeyVault Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		/**
		 * Another pair with the same description and distinct AAGUIDs. The enum enforces
		 * uniqueness only for constant names, never for the strings passed to the constructor.
		 */
		KEYXENTIC_FIDO2_CTAP2_AUTHENTICATOR_1(
			"4b3f8944-d4f2-4d21-bb19-764a986ec160",
			"KeyXentic FIDO2 Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		KEYXENTIC_FIDO2_CTAP2_AUTHENTICATOR_2(
			"ec31b4cc-2acc-4b8e-9c01-bade00ccbe26",
			"KeyXentic FIDO2 Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		KONAI_SECP256R1_FIDO2_CONFORMANCE_TESTING_CTAP2_AUTHENTICATOR(
			"f7c558a0-f465-11e8-b568-0800200c9a66",
			"KONAI Secp256R1 FIDO2 Conformance Testing CTAP2 Authenticator"
		),

		KX701_SMART_TOKEN_FIDO(
			"fec067a1-f1d0-4c5e-b4c0-cc3237475461",
			"KX701 SmartToken FIDO"
		),

		LEDGER_NANO_S_FIDO2_AUTHENTICATOR(
			"341e4da9-3c2e-8103-5a9f-aad887135200",
			"Ledger Nano S FIDO2 Authenticator"
		),

		LEDGER_NANO_S_PLUS_FIDO2_AUTHENTICATOR(
			"58b44d0b-0a7c-f33a-fd48-f7153c871352",
			"Ledger Nano S Plus FIDO2 Authenticator"
		),

		LEDGER_NANO_X_FIDO2_AUTHENTICATOR(
			"fcb1bcb4-f370-078c-6993-bc24d0ae3fbe",
			"Ledger Nano X FIDO2 Authenticator"
		),

		NEOWAVE_BADGEO_FIDO2(
			"c5703116-972b-4851-a3e7-ae1259843399",
			"NEOWAVE Badgeo FIDO2"
		),

		NEOWAVE_WINKEO_FIDO2(
			"3789da91-f943-46bc-95c3-50ea2012f03a",
			"NEOWAVE Winkeo FIDO2"
		),

		NXP_SEMICONDUCTROS_FIDO2_CONFORMANCE_TESTING_CTAP2_AUTHENTICATOR(
			"07a9f89c-6407-4594-9d56-621d5f1e358b",
			"NXP Semiconductros FIDO2 Conformance Testing CTAP2 Authenticator"
		),

		NYMI_FIDO2_AUTHENTICATOR(
			"0acf3011-bc60-f375-fb53-6f05f43154e0",
			"Nymi FIDO2 Authenticator"
		),

		OCTATO_EZFINGER2_FIDO2_AUTHENTICATOR(
			"a1f52be5-dfab-4364-b51c-2bd496b14a56",
			"OCTATCO EzFinger2 FIDO2 AUTHENTICATOR"
		),

		OCTATO_EZQUANT_FIDO2_AUTHENTICATOR(
			"bc2fe499-0d8e-4ffe-96f3-94a82840cf8c",
			"OCTATCO EzQuant FIDO2 AUTHENTICATOR"
		),

		ONESPAN_DIGIPASS_FX1_BIO(
			"30b5035e-d297-4ff1-b00b-addc96ba6a98",
			"OneSpan DIGIPASS FX1 BIO"
		),

		/**
		 * This constant's AAGUID shares most of its characters with the previous one but is a
		 * distinct string, so each model keeps its own entry.
		 */
		ONESPAN_FIDO_TOUCH(
			"30b5035e-d297-4fc1-b00b-addc96ba6a97",
			"OneSpan FIDO Touch"
		),

		ONLYKEY_SECP256R1_FIDO2_CTAP2_AUTHENTICATOR(
			"998f358b-2dd2-4cbe-a43a-e8107438dfb3",
			"OnlyKey Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		OPENSK_AUTHENTICATOR(
			"664d9f67-84a2-412a-9ff7-b4f7d8ee6d05",
			"OpenSK authenticator"
		),

		/**
		 * These two constants have identical descriptions and unrelated AAGUIDs. Only the AAGUID
		 * separates them in the resulting metadata.
		 */
		PONE_BIOMETRICS_OFFPAD_AUTHENTICATOR_1(
			"69700f79-d1fb-472e-bd9b-a3a3b9a9eda0",
			"Pone Biometrics OFFPAD Authenticator"
		),

		PONE_BIOMETRICS_OFFPAD_AUTHENTICATOR_2(
			"09591fc6-9811-48f7-8f57-b9f23df6413f",
			"Pone Biometrics OFFPAD Authenticator"
		),

		PRECISION_INNAIT_KEY_FIDO2(
			"88bbd2f0-342a-42e7-9729-dd158be5407a",
			"Precision InnaIT Key FIDO 2 Level 2 certified"
		),

		RSA_DS100(
			"7e3f3d30-3557-4442-bdae-139312178b39",
			"RSA DS100"
		),

		SAFENET_ETOKEN_FIDO(
			"efb96b10-a9ee-4b6c-a4a9-d32125ccd4a4",
			"Safenet eToken FIDO"
		),

		SAFENET_ETOKEN_FUSION(
			"74820b05-a6c9-40f9-8fb0-9f86aca93998",
			"SafeNet eToken Fusion"
		),

		SAFENET_ETOKEN_FUSION_CC(
			"23786452-f02d-4344-87ed-aaf703726881",
			"SafeNet eToken Fusion CC"
		),

		SAMSUNG_PASS(
			"53414d53-554e-4700-0000-000000000000",
			"Samsung Pass"
		),

		/**
		 * Several constants from here on repeat a description under a suffixed name. Each becomes
		 * its own metadata object, so the list holds one element per AAGUID even when descriptions
		 * coincide.
		 */
		SECURITY_KEY_BY_YUBICO_1(
			"b92c3f9a-c014-4056-887f-140a2501163b",
			"Security Key by Yubico"
		),

		SECURITY_KEY_BY_YUBICO_2(
			"f8a011f3-8c0a-4d15-8006-17111f9edc7d",
			"Security Key by Yubico"
		),

		SECURITY_KEY_BY_YUBICO_WITH_NFC_1(
			"149a2021-8ef6-4133-96b8-81f8d5b7f1f5",
			"Security Key by Yubico with NFC"
		),

		SECURITY_KEY_BY_YUBICO_WITH_NFC_2(
			"6d44ba9b-f6ec-2e49-b930-0c8fe920cb73",
			"Security Key by Yubico with NFC"
		),

		SECURITY_KEY_NFC_BY_YUBICO_1(
			"a4e9fc6d-4cbe-4758-b8ba-37598bb5bbaa",
			"Security Key NFC by Yubico"
		),

		SECURITY_KEY_NFC_BY_YUBICO_2(
			"e77e3c64-05e3-428b-8824-0cbeb04b829d",
			"Security Key NFC by Yubico"
		),

		SECURITY_KEY_NFC_BY_YUBICO_ENTERPRISE_1(
			"47ab2fb4-66ac-4184-9ae1-86be814012d5",
			"Security Key NFC by Yubico - Enterprise Edition"
		),

		SECURITY_KEY_NFC_BY_YUBICO_ENTERPRISE_2(
			"0bb43545-fd2c-4185-87dd-feb0b2916ace",
			"Security Key NFC by Yubico - Enterprise Edition"
		),

		SECURITY_KEY_NFC_BY_YUBICO_ENTERPRISE_PREVIEW(
			"2772ce93-eb4b-4090-8b73-330f48477d73",
			"Security Key NFC by Yubico - Enterprise Edition Preview"
		),

		SECURITY_KEY_NFC_BY_YUBICO_PREVIEW(
			"760eda36-00aa-4d29-855b-4012a182cdeb",
			"Security Key NFC by Yubico Preview"
		),

		SENTRY_ENTERPRISES_CTAP2_AUTHENTICATOR(
			"89b19028-256b-4025-8872-255358d950e4",
			"Sentry Enterprises CTAP2 Authenticator"
		),

		SMARTDISPLAYER_BOBEEPASS_FIDO2_AUTHENTICATOR(
			"516d3969-5a57-5651-5958-4e7a49434167",
			"SmartDisplayer BobeePass FIDO2 Authenticator"
		),

		SOLO_SECP256R1_FIDO2_CTAP2_AUTHENTICATOR(
			"8876631b-d4a0-427f-5773-0ec71c9e0279",
			"Solo Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		SOLO_TAP_SECP256R1_FIDO2_CTAP2_AUTHENTICATOR(
			"8976631b-d4a0-427f-5773-0ec71c9e0279",
			"Solo Tap Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		SOMU_SECP256R1_FIDO2_CTAP2_AUTHENTICATOR(
			"9876631b-d4a0-427f-5773-0ec71c9e0279",
			"Somu Secp256R1 FIDO2 CTAP2 Authenticator"
		),

		SWISSBIT_ISHIELD_KEY_FIDO2(
			"931327dd-c89b-406c-a81e-ed7058ef36c6",
			"Swissbit iShield Key FIDO2"
		),

		SWISSBIT_ISHIELD_KEY_PRO(
			"5d629218-d3a5-11ed-afa1-0242ac120002",
			"Swissbit iShield Key Pro"
		),

		TAGLIO_CTAP_2_1_CS(
			"092277e5-8437-46b5-b911-ea64b294acb7",
			"Taglio CTAP2.1 CS"
		),

		TAGLIO_CTAP_2_1_EP(
			"7d2afadd-bf6b-44a2-a66b-e831fceb8eff",
			"Taglio CTAP2.1 EP"
		),

		/**
		 * This entry goes through the same constructor as every other constant, and nothing
		 * filters by description, so it appears in the published list like any model.
		 */
		TEST_DUMMY_RECORD(
			"ab32f0c6-2239-afbb-c470-d2ef4e254db6",
			"TEST (DUMMY RECORD)"
		),

		THALES_IDPRIME_FIDO_BIO(
			"4d41190c-7beb-4a84-8018-adf265a6352d",
			"Thales IDPrime FIDO Bio"
		),

		TOKEN_RING_FIDO2_AUTHENTICATOR(
			"91ad6b93-264b-4987-8737-3a690cad6917",
			"Token Ring FIDO2 Authenticator"
		),

		/**
		 * Its AAGUID differs from the previous constant's only in the last digit. Both are kept,
		 * so a consumer that matches AAGUIDs must compare the full string.
		 */
		TOKEN2_FIDO2_SECURITY_KEY(
			"ab32f0c6-2239-afbb-c470-d2ef4e254db7",
			"TOKEN2 FIDO2 Security Key"
		),

		TOKEN2_PIN_PLUS_SECURITY_KEY_SERIES(
			"eabb46cc-e241-80bf-ae9e-96fa6d2975cf",
			"TOKEN2 PIN Plus Security Key Series"
		),

		/**
		 * A pair of suffixed constants that share one description. Removing either one shrinks the
		 * list by one and shifts the indices of every later element.
		 */
		TRUU_WINDOWS_AUTHENTICATOR_1(
			"95e4d58c-056e-4a65-866d-f5a69659e880",
			"TruU Windows Authenticator"
		),

		TRUU_WINDOWS_AUTHENTICATOR_2(
			"ba86dc56-635f-4141-aef6-00227b1b9af6",
			"TruU Windows Authenticator"
		),

		USB_NFC_PASSCODE_AUTHENTICATOR(
			"cfcb13a2-244f-4b36-9077-82b79d6a7de7",
			"USB/NFC Passcode Authenticator"
		),

		UTRUST_FIDO2_SECURITY_KEY(
			"73402251-f2a8-4f03-873e-3cb6db604b03",
			"uTrust FIDO2 Security Key"
		),

		VALMIDO_PRO_FIDO(
			"5626bed4-e756-430b-a7ff-ca78c8b12738",
			"VALMIDO PRO FIDO"
		),

		VERIMARK_GUARD_FINGERPRINT_KEY(
			"d94a29d9-52dd-4247-9c2d-8b818b610389",
			"VeriMark Guard Fingerprint Key"
		),

		VINCSS_FIDO2_AUTHENTICATOR(
			"5fdb81b8-53f0-4967-a881-f5ec26fe4d18",
			"VinCSS FIDO2 Authenticator"
		),

		VIVOKEY_APEX_FIDO2(
			"d7a423ad-3e19-4492-9200-78137dccc136",
			"VivoKey Apex FIDO2"
		),

		WINDOWS_HELLO_HARDWARE_AUTHENTICATOR(
			"08987058-cadc-4b81-b6e1-30de50dcbe96",
			"Windows Hello Hardware Authenticator"
		),

		WINDOWS_HELLO_SOFTWARE_AUTHENTICATOR(
			"6028b017-b1d4-4c02-b4b3-afcdafc96bb2",
			"Windows Hello Software Authenticator"
		),

		WINDOWS_HELLO_VBS_HARDWARE_AUTHENTICATOR(
			"9ddd1817-af5a-4672-a2b9-3e3dd95000a9",
			"Windows Hello VBS Hardware Authenticator"
		),

		WINMAGIC_FIDO_EAZY_PHONE(
			"f56f58b3-d711-4afc-ba7d-6ac05f88cb19",
			"WinMagic FIDO Eazy - Phone"
		),

		WINMAGIC_FIDO_EAZY_SOFTWARE(
			"31c3f7ff-bf15-4327-83ec-9336abcbcd34",
			"WinMagic FIDO Eazy - Software"
		),

		WINMAGIC_FIDO_EAZY_TPM(
			"970c8d9c-19d2-46af-aa32-3f448db49e35",
			"WinMagic FIDO Eazy - TPM"
		),

		WISECURE_AUTHTRON_USB_FIDO2_AUTHENTICATOR(
			"504d7149-4e4c-3841-4555-55445a677357",
			"WiSECURE AuthTron USB FIDO2 Authenticator"
		),

		YUBIKEY_5_FIPS_SERIES(
			"73bb0cd4-e502-49b8-9c6f-b59445bf720b",
			"YubiKey 5 FIPS Series"
		),

		YUBIKEY_5_FIPS_SERIES_LIGHTNING(
			"85203421-48f9-4355-9bc8-8a53846e5083",
			"YubiKey 5 FIPS Series with Lightning"
		),

		YUBIKEY_5_FIPS_SERIES_LIGHTNING_PREVIEW(
			"5b0e46ba-db02-44ac-b979-ca9b84f5e335",
			"YubiKey 5 FIPS Series with Lightning Preview"
		),

		YUBIKEY_5_FIPS_SERIES_NFC(
			"c1f9a0bc-1dd2-404a-b27f-8e29047a43fd",
			"YubiKey 5 FIPS Series with NFC"
		),

		YUBIKEY_5_FIPS_SERIES_NFC_PREVIEW(
			"62e54e98-c209-4df3-b692-de71bb6a8528",
			"YubiKey 5 FIPS Series with NFC Preview"
		),

		YUBIKEY_5_SERIES(
			"19083c3d-8383-4b18-bc03-8f1c9ab2fd1b",
			"YubiKey 5 Series"
		),

		YUBIKEY_5_SERIES_LIGHTNING(
			"a02167b9-ae71-4ac7-9a07-06432ebb6f1c",
			"YubiKey 5 Series with Lightning"
		),

		YUBIKEY_5_SERIES_LIGHTNING_PREVIEW(
			"3124e301-f14e-4e38-876d-fbeeb090e7bf",
			"YubiKey 5 Series with Lightning Preview"
		),

		YUBIKEY_5_SERIES_NFC(
			"a25342c0-3cdc-4414-8e46-f4807fca511c",
			"YubiKey 5 Series with NFC"
		),

		YUBIKEY_BIO_SERIES(
			"d8522d9f-575b-4866-88a9-ba99fa02f35b",
			"YubiKey Bio Series"
		),

		YUBIKEY_BIO_SERIES_MULTI_PROTOCOL_EDITION(
			"7d1351a6-e097-4852-b8bf-c9ac5c9ce4a3",
			"YubiKey Bio Series - Multi-protocol Edition"
		),

		YUBIKEY_BIO_SERIES_ENTERPRISE(
			"83c47309-aabb-4108-8470-8be838b573cb",
			"YubiKey Bio Series (Enterprise Profile)"
		),

		/**
		 * The constant name and the description need not agree. Only the description string
		 * becomes the FidoAuthenticatorModel, so renaming a constant changes nothing a consumer of
		 * the list can see.
		 */
		YUBIKEY_SERIES_5_1(
			"cb69481e-8ff7-4039-93ec-0a2729a154a8",
			"YubiKey 5 Series"
		),

		YUBIKEY_SERIES_5_2(
			"ee882879-721c-4913-9775-3dfcce97072a",
			"YubiKey 5 Series"
		),

		/**
		 * The name here says nothing about the description it carries. As with every constant, the
		 * metadata holds only the AAGUID and description passed in, never the constant name.
		 */
		YUBIKEY_SERIES_5CI(
			"c5ef55ff-ad9a-4b9f-b580-adebafe026d0",
			"YubiKey 5 Series with Lightning"
		),

		YUBIKEY_SERIES_5_CTAP2_1_PREVIEW_1_(
			"34f5766d-1536-4a24-9033-0e294e510fb0",
			"YubiKey 5 Series with NFC Preview"
		),

		YUBIKEY_SERIES_5_WITH_NFC_1(
			"2fc0579f-8113-47ea-b116-bb5a8db9202a",
			"YubiKey 5 Series with NFC"
		),

		YUBIKEY_SERIES_5_WITH_NFC_2(
			"fa2b99dc-9e39-4257-8f92-4a30d23c4118",
			"YubiKey 5 Series with NFC"
		),

		/**
		 * Constants below the section comment use exactly the same constructor and metadata shape.
		 * The only distinction between the two groups is the name prefix, which never reaches the
		 * list.
		 */
		ZTPASS_CARD(
			"99bf4610-ec26-4252-b31f-7380ccd59db5",
			"ZTPass Card"
		),

		/*
		 * Passkey providers.
		 */

		PASSKEY_GOOGLE_PASSWORD_MANAGER(
			"ea9b8d66-4d01-1d21-3ce4-b6b48cb575d4",
			"Google Password Manager"
		),

		/**
		 * These provider entries are built and listed exactly like the hardware ones above. They
		 * come after all of those, so in the published list they occupy the highest indices.
		 */
		PASSKEY_CHROME_ON_MAC(
			"adce0002-35bc-c60a-648b-0b25f1f05503",
			"Chrome on Mac"
		),

		PASSKEY_ICLOUD_KEYCHAIN_MANAGED(
			"dd4ec289-e01d-41c9-bb89-70fa845d4bf2",
			"iCloud Keychain (Managed)"
		),

		PASSKEY_DASHLANE(
			"531126d6-e717-415c-9320-3d9aa6981239",
			"Dashlane"
		),

		PASSKEY_1PASSWORD(
			"bada5566-a7aa-401f-bd96-45619a55120d",
			"1Password"
		),

		PASSKEY_NORDPASS(
			"b84e4048-15dc-4dd0-8640-f4f60813c8af",
			"NordPass"
		),

		PASSKEY_KEEPER(
			"0ea242b4-43c4-4a1b-8b17-dd6d0b6baec6",
			"Keeper"
		),

		PASSKEY_SESAME(
			"891494da-2c90-4d31-a9cd-4eab0aed1309",
			"Sesame"
		),

		PASSKEY_ENPASS(
			"f3809540-7f14-49c1-a8b3-8f813b225541",
			"Enpass"
		),

		PASSKEY_CHROMIUM_BROWSER(
			"b5397666-4885-aa6b-cebf-e52262a439a2",
			"Chromium Browser"
		),

		PASSKEY_EDGE_ON_MAC(
			"771b48fd-d3d4-4f74-9232-fc157ab0507a",
			"Edge on Mac"
		),

		PASSKEY_BITWARDEN(
			"d548826e-79b4-db40-a3d8-11116f7e8349",
			"Bitwarden"
		),

		PASSKEY_ICLOUD_KEYCHAIN(
			"fbfc3007-154e-4ecc-8c0b-6e020557d7bd",
			"iCloud Keychain"
		),

		PASSKEY_THALES_BIO_IOS_SDK(
			"66a0ccb3-bd6a-191f-ee06-e375c50b9846",
			"Thales Bio iOS SDK"
		),

		PASSKEY_THALES_BIO_ANDROID_SDK(
			"8836336a-f590-0921-301d-46427531eee6",
			"Thales Bio Android SDK"
		),

		PASSKEY_THALES_PIN_ANDROID_SDK(
			"cd69adb5-3c7a-deb9-3177-6800ea6cb72a",
			"Thales PIN Android SDK"
		),

		PASSKEY_PIN_IOS_SDK(
			"17290f1e-c212-34d0-1423-365d729f09d9",
			"Thales PIN iOS SDK"
		),

		/**
		 * Handled like every other constant: the AAGUID string is passed unchanged to
		 * authenticatorAaguid, and the description to authenticatorModel.
		 */
		PASSKEY_PROTON_PASS(
			"50726f74-6f6e-5061-7373-50726f746f6e",
			"Proton Pass"
		),

		PASSKEY_KEEPASS_XC(
			"fdb141b2-5d84-443e-8a35-4698c205a502",
			"KeePassXC"
		),

		/**
		 * The semicolon ends the constant list. A new entry must go before it, given as an AAGUID
		 * string followed by a description, and it will join the published list at the position
		 * matching its place here.
		 */
		PASSKEY_TOOTHPIC(
			"cc45f64e-52a2-451b-831a-4edd8022a202",
			"ToothPic Passkey Provider"
		);

		/**
		 * Built once per constant in the constructor and never reassigned, so every caller of
		 * getAuthenticator on a given constant receives the same object.
		 */
		private final FidoAuthenticatorMetadata authenticator;

		/**
		 * Runs once for each constant during enum initialization, in declaration order. It turns
		 * the two raw strings into typed values and keeps none of the strings themselves.
		 */
		FidoKnownAuthenticators(final String aaguid, final String description) {

			// The AAGUID string goes to FidoAuthenticatorModelId.authenticatorAaguid and the
			// description to FidoAuthenticatorModel.authenticatorModel. The two results are
			// combined by FidoAuthenticatorMetadata.authenticatorMetadata. Because this happens at
			// enum initialization, a string that either factory rejects stops the whole enum from
			// loading, not just its own entry.
			authenticator =
				FidoAuthenticatorMetadata.authenticatorMetadata(
					FidoAuthenticatorModelId.authenticatorAaguid(aaguid),
					FidoAuthenticatorModel.authenticatorModel(description)
				);
		}

		/**
		 * This accessor is the method reference that the outer class maps over values() to
		 * assemble KNOWN_AUTHENTICATORS.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public FidoAuthenticatorMetadata getAuthenticator() {

			// Hands out the stored reference itself rather than a new object, so the list and any
			// direct caller share the instance held by this constant.
			return authenticator;
		}
	}

}
