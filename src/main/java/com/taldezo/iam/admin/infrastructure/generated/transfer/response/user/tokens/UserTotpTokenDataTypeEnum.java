/*
 * Holds the JSON:API type for TOTP tokens; toString yields user.token.oath.totp, which both TOTP
 * documents use.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserTotpTokenDataTypeEnum 
{
  TYPE("user.token.oath.totp");
  
  private final String type;

  private UserTotpTokenDataTypeEnum(String type)
  {
    this.type = type;
  }
  
  @Override
  public String toString()
  {
    return this.type;
  }
}
