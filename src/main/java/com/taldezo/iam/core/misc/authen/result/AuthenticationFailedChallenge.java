/*
 * Models failed authentication results that either carry a challenge the client must answer or
 * report that a challenge response was wrong or expired. Each nested type class is a descriptor,
 * and its shared static instances act as result kinds. Their createResult factories check and copy
 * the challenge data, then build a result tagged with that descriptor. A result holds at most one
 * of an index array, matrix coordinates or a challenge string, plus a token identifier that can be
 * set afterwards. Callers render the challenge as text either through the descriptor's
 * getChallengeAsString(result) or through the result's own getChallengeAsString(), which picks a
 * format by comparing its type with the constants.
 */
package com.taldezo.iam.core.misc.authen.result;

/**
 * A challenge-response based authentication failed (i.e. needs a response).
 */
public class AuthenticationFailedChallenge extends AuthenticationFailed {
	
	/**
	 * Adds two accessors that every challenge descriptor below must supply: the challenge rendered
	 * as text, and the token identifier of a given result.
	 */
	private abstract static class AuthenticationFailedChallengeType extends AuthenticationResultType {
		
		protected AuthenticationFailedChallengeType(String name, boolean moreStepsRequired, boolean increaseLoginFailedCount, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseLoginFailedCount, isSuitableForSelfUnlocking);
		}
		
		public abstract String getChallengeAsString(AuthenticationFailedChallenge result);
		public abstract String getTokenIdentifier(AuthenticationFailedChallenge result);
	}
	
	public static class AuthenticationFailedStringChallengeType extends AuthenticationFailedChallengeType {
		
		protected AuthenticationFailedStringChallengeType(String name, boolean moreStepsRequired,
				boolean isSuitableForSelfUnlocking) {
			// Without an explicit flag, the failed-login count follows the opposite of
			// moreStepsRequired: a kind needing more steps (true) does not raise it, while a final
			// kind (false) does.
			this(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		protected AuthenticationFailedStringChallengeType(String name, boolean moreStepsRequired,
				boolean increaseLoginFailedCount, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseLoginFailedCount, isSuitableForSelfUnlocking);
		}
		
		public String getStringChallenge(AuthenticationFailedChallenge result) {
			return result.getStringChallenge();
		}
		
		/**
		 * Builds a result tagged with this descriptor; the constructor rejects a null or empty
		 * challenge string with IllegalArgumentException.
		 */
		public AuthenticationFailedChallenge createResult(String challengeString) {
			return new AuthenticationFailedChallenge(challengeString, this);
		}
		
		@Override
		public String getChallengeAsString(AuthenticationFailedChallenge result) {
			return getStringChallenge(result);
		}
		
		@Override
		public String getTokenIdentifier(AuthenticationFailedChallenge result) {
			// Null until setTokenIdentifier has been called on the result.
			return result.getTokenIdentifier();
		}
	}
	
	public static class AuthenticationFailedKeyfileChallengeType extends AuthenticationFailedStringChallengeType {
		
		protected AuthenticationFailedKeyfileChallengeType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		@Override
		public AuthenticationFailedChallenge createResult(String challengeString) {
			// Tags the result with the shared KEYFILE_CHALLENGE constant rather than this, so
			// identity checks against that constant hold for every keyfile result.
			return new AuthenticationFailedChallenge(challengeString, KEYFILE_CHALLENGE);
		}
	}
	
	public static class AuthenticationFailedSignatureChallengeType extends AuthenticationFailedStringChallengeType {
		
		protected AuthenticationFailedSignatureChallengeType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		@Override
		public AuthenticationFailedChallenge createResult(String challengeString) {
			// Tags the result with the shared SIGNATURE_CHALLENGE constant rather than this, as
			// the keyfile descriptor does with its constant.
			return new AuthenticationFailedChallenge(challengeString, SIGNATURE_CHALLENGE);
		}
	}
	
	/**
	 * Descriptor for a 2FA step whose results carry no challenge data; it extends
	 * AuthenticationFailedType, so its results are not AuthenticationFailedChallenge instances and
	 * have no token identifier.
	 */
	public static class AuthenticationFailedAirlock2FAType extends AuthenticationFailedType {
		
		protected AuthenticationFailedAirlock2FAType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			this(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		protected AuthenticationFailedAirlock2FAType(String name, boolean moreStepsRequired,
				boolean increaseLoginFailedCount, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseLoginFailedCount, isSuitableForSelfUnlocking);
		}
		
		@Override
		public AuthenticationFailed createResult(){
			return new AuthenticationFailedAirlock2FA(this);
		}
	}
	
	/**
	 * The constructor is package-private, so results of this class are created in this package,
	 * for example by the descriptor's createResult.
	 */
	public static class AuthenticationFailedAirlock2FA extends AuthenticationFailed {
		AuthenticationFailedAirlock2FA(AuthenticationFailedAirlock2FAType type){
			super(type);
		}
	}
	
	public static class AuthenticationFailedIndexChallengeType extends AuthenticationFailedChallengeType {
		
		protected AuthenticationFailedIndexChallengeType(String name, boolean moreStepsRequired,
				boolean isSuitableForSelfUnlocking) {
			this(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		protected AuthenticationFailedIndexChallengeType(String name, boolean moreStepsRequired,
				boolean increaseLoginFailedCount, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseLoginFailedCount, isSuitableForSelfUnlocking);
		}
		
		public int[] getIndices(AuthenticationFailedChallenge result) {
			return result.getIndices();
		}
		
		/**
		 * Null is rejected here; an empty array passes this check but is then rejected by the
		 * constructor.
		 */
		public AuthenticationFailedChallenge createResult(int[] indices) {
			if (indices == null) {
				throw new IllegalArgumentException("indices null");
			}
			// Copies the caller's array so later changes to it do not alter the result.
			int[] is = new int[indices.length];
			System.arraycopy(indices, 0, is, 0, is.length);
			return new AuthenticationFailedChallenge(is, this);
		}
		
		@Override
		public String getChallengeAsString(AuthenticationFailedChallenge result) {
			// Joins the indices with single spaces and no trailing space: indices {3, 7, 12} give
			// "3 7 12", because the space is added only while i + 1 < length.
			StringBuilder res = new StringBuilder();
			int[] ch = getIndices(result);
			for (int i = 0; i < ch.length; ++i) {
				res.append(ch[i]);
				if (i + 1 < ch.length) {
					res.append(' ');
				}
			}
			return res.toString();
			
		}
		
		@Override
		public String getTokenIdentifier(AuthenticationFailedChallenge result) {
			return result.getTokenIdentifier();
		}
	}
	
	public static class AuthenticationFailedMatrixChallengeType extends AuthenticationFailedChallengeType {
		
		protected AuthenticationFailedMatrixChallengeType(String name, boolean moreStepsRequired,
				boolean isSuitableForSelfUnlocking) {
			this(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		protected AuthenticationFailedMatrixChallengeType(String name, boolean moreStepsRequired, boolean increaseLoginFailedCount,
				boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseLoginFailedCount, isSuitableForSelfUnlocking);
		}
		
		public MatrixChallengeCoordinate[] getCoordinates(AuthenticationFailedChallenge result) {
			return result.getCoordinates();
		}
		
		public AuthenticationFailedChallenge createResult(MatrixChallengeCoordinate[] coordinates) {
			if (coordinates == null) {
				throw new IllegalArgumentException("challenge coordinates null");
			}
			MatrixChallengeCoordinate[] cc = new MatrixChallengeCoordinate[coordinates.length];
			for (int i = 0; i < cc.length; ++i) {
				// Builds a new coordinate from each input's row and column identifiers, so the
				// result owns its coordinate objects; a null element in the array throws
				// NullPointerException here.
				cc[i] = new MatrixChallengeCoordinate(coordinates[i].getRowIdentifier(), coordinates[i].getColumnIdentifier());
			}
			return new AuthenticationFailedChallenge(cc, this);
		}
		
		@Override
		public String getChallengeAsString(AuthenticationFailedChallenge result) {
			// Joins each coordinate's toString with single spaces and no trailing space, as the
			// index descriptor does with numbers.
			StringBuilder res = new StringBuilder();
			MatrixChallengeCoordinate[] ch = getCoordinates(result);
			for (int i = 0; i < ch.length; ++i) {
				res.append(ch[i].toString());
				if (i + 1 < ch.length) {
					res.append(' ');
				}
			}
			return res.toString();
		}
		
		@Override
		public String getTokenIdentifier(AuthenticationFailedChallenge result) {
			return result.getTokenIdentifier();
		}
	}
	
	/**
	 * An index challenge was issued.
	 */
	final public static AuthenticationFailedIndexChallengeType INDEX_CHALLENGE = new AuthenticationFailedIndexChallengeType("index challenge", true, true);
	
	/**
	 * A challenge consisting of multiple matrix coordinates was issued.
	 * 
	 * @see MatrixChallengeCoordinate
	 */
	final public static AuthenticationFailedMatrixChallengeType MATRIX_CHALLENGE = new AuthenticationFailedMatrixChallengeType("matrix challenge", true, true);
	
	/**
	 * A challenge was issued.
	 */
	final public static AuthenticationFailedStringChallengeType STRING_CHALLENGE = new AuthenticationFailedStringChallengeType("string challenge", true, true);
	
	/**
	 * A challenge for a keyfile was issued.
	 */
	final public static AuthenticationFailedKeyfileChallengeType KEYFILE_CHALLENGE = new AuthenticationFailedKeyfileChallengeType("keyfile challenge", true, true);
	
	/**
	 * A challenge for 2fa was issued.
	 */
	final public static AuthenticationFailedAirlock2FAType AIRLOCK_2FA_CHALLENGE = new AuthenticationFailedAirlock2FAType("Airlock 2FA challenge", true, true);
	
	
	/**
	 * A signature challenge was issued.
	 */
	final public static AuthenticationFailedSignatureChallengeType SIGNATURE_CHALLENGE = new AuthenticationFailedSignatureChallengeType("signature challenge", true, true);
	
	/**
	 * Authentication failed because of a wrong response.
	 */
	final public static AuthenticationFailedChallengeResponseType RESPONSE_WRONG = new AuthenticationFailedChallengeResponseType("response wrong", false, true);
	
	/**
	 * @see #INDEX_CHALLENGE
	 */
	final public static AuthenticationFailedIndexChallengeType RESPONSE_WRONG_INDEX_CHALLENGE = new AuthenticationFailedIndexChallengeType("try new index challenge", 
																																		  true, 
																																		  true, 
																																		  true);
	/**
	 * @see #MATRIX_CHALLENGE
	 */
	final public static AuthenticationFailedMatrixChallengeType RESPONSE_WRONG_MATRIX_CHALLENGE = new AuthenticationFailedMatrixChallengeType("try new matrix challenge", 
																																		 true, 
																																		 true, 
																																		 true);
	/**
	 * @see #STRING_CHALLENGE
	 */
	final public static AuthenticationFailedStringChallengeType RESPONSE_WRONG_STRING_CHALLENGE = new AuthenticationFailedStringChallengeType("try new string challenge",
																																			  true, 
																																			  true, 
																																			  true);
	/**
	 * @see #AIRLOCK_2FA_CHALLENGE
	 */
	final public static AuthenticationFailedAirlock2FAType RESPONSE_WRONG_AIRLOCK_2FA_CHALLENGE = new AuthenticationFailedAirlock2FAType("Airlock 2FA challenge retry",
																																		  true, 
																																		  true, 
																																		  true);
	
	/**
	 * Authentication failed because of an expired response.
	 */
	final public static AuthenticationFailedChallengeResponseType RESPONSE_EXPIRED = new AuthenticationFailedChallengeResponseType("response expired", false, true);
	
	/**
	 * Descriptor for final outcomes of a submitted response, such as RESPONSE_WRONG and
	 * RESPONSE_EXPIRED; both pass moreStepsRequired false and so raise the failed-login count.
	 */
	public static class AuthenticationFailedChallengeResponseType extends AuthenticationFailedType {
		protected AuthenticationFailedChallengeResponseType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			// No constructor sets the failed-login flag separately: it is always the opposite of
			// moreStepsRequired.
			super(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		@Override
		public AuthenticationFailedChallenge createResult() { // no challenge data
			return new AuthenticationFailedChallenge(this);
		}
	}
	
	/**
	 * The constructors fill at most one of the three challenge fields and leave the others null.
	 */
	private int[] indexChallenge;
	
	private MatrixChallengeCoordinate[] matrixChallenge;
	
	private String stringChallenge;
	/**
	 * Kept apart from the challenge data, so any result kind here can carry it; it stays null
	 * unless set.
	 */
	private String tokenIdentifier;
	
	protected AuthenticationFailedChallenge(final int[] indices, final AuthenticationResultType authResultType) {
		super(authResultType);
		if (indices == null) {
			throw new IllegalArgumentException("index challenge null");
		}
		if (indices.length == 0) {
			throw new IllegalArgumentException("index challenge contains no index (empty array)");
		}
		// Stores a clone, so the result never shares the caller's array.
		this.indexChallenge = indices.clone();
	}
	
	protected AuthenticationFailedChallenge(final MatrixChallengeCoordinate[] coordinates, final AuthenticationResultType authResultType) {
		super(authResultType);
		if (coordinates == null) {
			throw new IllegalArgumentException("coordinate challenge null");
		}
		if (coordinates.length == 0) {
			throw new IllegalArgumentException("coordinate challenge contains no coordinate (empty array)");
		}
		// The clone copies only the array, not the coordinate objects, which is why the matrix
		// factory builds fresh coordinates first.
		this.matrixChallenge = coordinates.clone();
	}
	
	
	protected AuthenticationFailedChallenge(final String stringChallenge) {
		// This constructor always tags the result with STRING_CHALLENGE; keyfile, signature and
		// retry string kinds go through the private constructor below via their descriptor's
		// createResult.
		super(AuthenticationFailedChallenge.STRING_CHALLENGE);
		if (stringChallenge == null) {
			throw new IllegalArgumentException("stringChallenge null");
		}
		if (stringChallenge.isEmpty()) {
			throw new IllegalArgumentException("stringChallenge has length 0");
		}
		this.stringChallenge = stringChallenge;
	}
	
	// used by the string challenge types, including keyfile and signature
	private AuthenticationFailedChallenge(final String stringChallenge, final AuthenticationFailedStringChallengeType type) {
		super(type);
		if (stringChallenge == null) {
			throw new IllegalArgumentException("stringChallenge null");
		}
		if (stringChallenge.isEmpty()) {
			throw new IllegalArgumentException("stringChallenge has length 0");
		}
		this.stringChallenge = stringChallenge;
	}
	
	/**
	 * Builds a result with no challenge data, as the response types do; getIndices, getCoordinates
	 * and getStringChallenge then return null.
	 */
	protected AuthenticationFailedChallenge(final AuthenticationResultType authResultType) {
		super(authResultType);
	}
	
	/**
	 * Returns the stored array itself, which is null unless the index constructor built this
	 * result; the descriptor's getIndices(result) is the public way to reach it.
	 */
	protected int[] getIndices() {
		return this.indexChallenge;
	}
	
	protected MatrixChallengeCoordinate[] getCoordinates() {
		return this.matrixChallenge;
	}
	
	/**
	 * @return non-null, non-empty string
	 */
	protected String getStringChallenge() {
		return this.stringChallenge;
	}
	
	/**
	 * Picks the format by comparing the type with the constants by identity. Matrix and index
	 * kinds are space-joined as in their descriptors, and string kinds return the stored string.
	 * RESPONSE_WRONG gives "session unknown", and every other type, including KEYFILE_CHALLENGE,
	 * SIGNATURE_CHALLENGE and RESPONSE_EXPIRED, falls through to the final fallback text.
	 */
	public String getChallengeAsString() {
		if (getType() == MATRIX_CHALLENGE || getType() == RESPONSE_WRONG_MATRIX_CHALLENGE) {
			StringBuilder res = new StringBuilder();
			for (int i = 0; i < matrixChallenge.length; ++i) {
				res.append(matrixChallenge[i].toString());
				if (i + 1 < matrixChallenge.length) {
					res.append(' ');
				}
			}
			return res.toString();
		}else if (getType() == INDEX_CHALLENGE || getType() == RESPONSE_WRONG_INDEX_CHALLENGE) {
			StringBuilder res = new StringBuilder();
			for (int i = 0; i < indexChallenge.length; ++i) {
				res.append(indexChallenge[i]);
				if (i + 1 < indexChallenge.length) {
					res.append(' ');
				}
			}
			return res.toString();
		}else if (getType() == STRING_CHALLENGE || getType() == RESPONSE_WRONG_STRING_CHALLENGE) {
			return stringChallenge;
		}else if(getType() == RESPONSE_WRONG){
			return "session unknown";
		}
		
		return "unknown challenge response";
	}
	
	public String getTokenIdentifier() {
		return tokenIdentifier;
	}
	
	/**
	 * Returns this, so the identifier can be chained right after createResult; a null argument is
	 * stored as is and clears any earlier value.
	 */
	public AuthenticationFailedChallenge setTokenIdentifier(String tokenIdentifier) {
		this.tokenIdentifier = tokenIdentifier;
		return this;
	}
}
