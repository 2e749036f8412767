/*
 * Holds login credentials and options; stayLoggedIn is a boxed Boolean, so it can be null.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LoginRequest {

    private String email;
    private String password;
    private Boolean stayLoggedIn;
    private String method;

}
