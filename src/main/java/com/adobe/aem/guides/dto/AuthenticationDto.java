/*
 * Holds sign-in details for an AEM server. Each setter returns the same object for chaining, and
 * with no getters, JsonUtils writes it through its fields.
 */
package com.adobe.aem.guides.dto;

public class AuthenticationDto {
    private String aemServerEndpoint;
    private String username;
    private String password;

    public AuthenticationDto setAemServerEndpoint(String aemServerEndpoint) {
        this.aemServerEndpoint = aemServerEndpoint;
        return this;
    }

    public AuthenticationDto setUsername(String username) {
        this.username = username;
        return this;
    }

    public AuthenticationDto setPassword(String password) {
        this.password = password;
        return this;
    }
}
