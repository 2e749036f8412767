/*
 * Has no members, so every mapping it offers comes from the interface's default methods.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

public class AuthenticationEventMapperImpl implements AuthenticationEventMapper {
}
