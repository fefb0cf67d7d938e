/*
 * Creates one AuthenticationApiServiceImpl when the class loads and hands that same instance to
 * every caller.
 */
package ibase.rest.api.authentication.v2.factories;

import ibase.rest.api.authentication.v2.AuthenticationApiService;
import ibase.rest.api.authentication.v2.impl.AuthenticationApiServiceImpl;

public class AuthenticationApiServiceFactory {
    private final static AuthenticationApiService service = new AuthenticationApiServiceImpl();

    public static AuthenticationApiService getAuthenticationApi() {
        return service;
    }
}
