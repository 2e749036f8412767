/*
 * String-to-string map type, which Jackson writes as a plain JSON object.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import java.util.HashMap;

public class FormPostData extends HashMap<String, String> {

}
