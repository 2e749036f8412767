package com.taldezo.iam.core.misc.token;

/**
 * Known types of tokens.
 */
public enum KnownTokenTypes
{

    /**
     * Vasco Token.
     */
    VASCO("Vasco Vacman"),

    /**
     * Vasco Reserve Blob.
     */
    VASCO_RESERVE("Vasco reserve blob"),

    /**
     * X.509 Certificate Token.
     */
    CERTIFICATE("X.509 certificate"),

    /**
     * Iak Token.
     */
    IAK("Iak"),

    /**
     * Cronto Token.
     */
    CRONTO("Cronto"),

    /**
     * Cronto Challenge Token.
     */
    CRONTOCHALLENGE("Cronto Engine Challenge"),

    /**
     * OAuth2 Token.
     */
    OAUTH2("OAuth 2.0"),

    /**
     * MTan Token.
     */
    MTAN("MTAN"),

    /**
     * Matrix Token.
     */
    MATRIX("Matrixcard"),

    /**
     * Vasco DIGIPASS CRONTO Token.
     */
    VASCOCRONTO("Vasco Cronto"),

    /**
     * Secret Question Answer Token. Used for storing Secret Question Answer
     */
    SECRETQUESTION("Secret Question Answer"),

    /**
     * Vasco Cronto Challenge Token.
     */
    VASCOCRONTOCHALLENGE("Vasco Cronto Challenge");

    /**
     * This is display text only; matching and storage use getId.
     */
    private final String description;

    private KnownTokenTypes(final String description)
    {
        this.description = description;
    }

    /**
     * @return the description of a token type
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * @return the id of this token type
     */
    public String getId()
    {
        // The id is the constant name, which AbstractToken compares case-sensitively with the
        // stored bean type. Renaming a constant makes existing tokens of that type fail that
        // check.
        return name();
    }

}
