/*
 * Defines the contract behind the authentication endpoints, with one abstract method per endpoint
 * taking the same parameters in the same order. Each returns a complete JAX-RS Response, so the
 * implementation chooses both status and body.
 */
package ibase.rest.api.authentication.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Concrete subclasses reach the resource through its factory; any method may throw
 * NotFoundException, which the resource lets propagate.
 */
public abstract class AuthenticationApiService {
    public abstract Response authenticationFacebookPost(String accessToken,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationNewpasswordAcceptPost(String userToken,String password,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationNewpasswordValidationPost(String email,String baseURL,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationNewuserAcceptPost(String userToken,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationNewuserValidationPost(String name,String email,String password,String baseURL,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationPost(String login,String password,String locale,SecurityContext securityContext)
    throws NotFoundException;
    /**
     * expiration may be null when the client omits it, and implementations must handle that case.
     */
    public abstract Response authenticationRenewPost(String token,Long expiration,String locale,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response authenticationTokenValidationPost(String userToken,String validationType,String locale,SecurityContext securityContext)
    throws NotFoundException;
}
