package com.taldezo.iam.core.misc.util.password.generator;

import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * This service is used to construct the personal letter used to pass on a new or reset password to a user.
 *
 */
public interface PasswordRenderer {

    /** Key for the parameter containing the current date as a string. */
    String DATE_STRING_KEY = "DateString";

    /** Key for the parameter containing the new username as a string. */
    String USERNAME_KEY = "username";

    /** Format of the generated password letter's current date. */
    FastDateFormat PASSWORD_LETTER_DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");

    /**
     * Render the password. The parameterMap may contain the following keys:
     * <ul>
     *   <li>DATE_STRING_KEY: Current date as a string (see PASSWORD_LETTER_DATE_FORMAT for format)</li>
     *   <li>USERNAME_KEY: The current (possibly new) username value</li>
     * </ul>
     *
     * For a description of any non-default keys please refer to the implementation.
     *
     * @param plainPassword The new plain text password to pass on
     * @param language Optionally the desired language of the password letter
     * @param parameterMap Data for rendering the letter, such as {@link #DATE_STRING_KEY}
     *              and {@link #USERNAME_KEY} as described above, and further data for the specific
     *              renderer implementation
     * @param os The OutputStream to write to
     * @throws PasswordRendererException if an error occurs
     */
    void renderPassword(String plainPassword, String language, Map<String, Object> parameterMap, OutputStream os) throws PasswordRendererException;

}
