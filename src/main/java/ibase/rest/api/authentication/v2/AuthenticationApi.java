/*
 * Exposes the authentication REST endpoints under /authentication, each a POST that takes
 * URL-encoded form fields and produces JSON. Every handler does no work of its own: it passes its
 * form values, the optional locale and the injected SecurityContext unchanged to one
 * AuthenticationApiService delegate and returns that delegate's Response as is. The Swagger
 * annotations document two two-step flows, each a validation request that emails a token followed
 * by an accept call carrying that token, one for new users and one for new passwords. The
 * remaining endpoints cover password login, Facebook login, token renewal and token checking.
 */
package ibase.rest.api.authentication.v2;

import ibase.rest.api.authentication.v2.factories.AuthenticationApiServiceFactory;
import ibase.rest.model.authentication.v2.Token;
import ibase.rest.model.authentication.v2.TokenValidation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/authentication")
@Consumes({ "application/x-www-form-urlencoded" })
@Produces({ "application/json;" })
@Api(description = "the authentication API")
public class AuthenticationApi  {
  // The delegate is fetched from the factory once, when this resource object is created, and is
  // shared by every handler call on that object; which implementation answers depends only on what
  // the factory returns.
  private final AuthenticationApiService delegate = AuthenticationApiServiceFactory.getAuthenticationApi();

    // Maps POST /authentication/facebook. The status codes in @ApiResponses are documentation
    // only; the code actually sent is whatever the delegate puts into its Response.
    @POST
    @Path("/facebook")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Generate an access token for facebook user access", notes = "", response = Token.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        @ApiResponse(code = 400, message = "If the facebook access token was not provided (or is empty).", response = Token.class),
        @ApiResponse(code = 401, message = "Invalid facebook user token.", response = Token.class) })
    public Response authenticationFacebookPost(@ApiParam(value = "the facebook user's token" ,required=true) @FormParam("accessToken")  String accessToken
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // accessToken and locale arrive as null when the form omits them, since no default value
        // is declared; required=true in @ApiParam only feeds the generated docs and does not
        // reject the request here.
        return delegate.authenticationFacebookPost(accessToken,locale,securityContext);
    }
    // Second step of the password reset flow: takes the token from the emailed link plus the new
    // password and, per the docs, answers with a fresh access Token.
    @POST
    @Path("/newpassword/accept")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Replace the current password for a new one.", notes = "", response = Token.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        @ApiResponse(code = 400, message = "If the user token was not provided (or is empty) or if there is no user with login provided", response = Token.class),
        @ApiResponse(code = 401, message = "Invalid user token.", response = Token.class) })
    public Response authenticationNewpasswordAcceptPost(@ApiParam(value = "the user's token sent by the validation process." ,required=true) @FormParam("userToken")  String userToken
,@ApiParam(value = "The new password to be replaced." ,required=true) @FormParam("password")  String password
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // The token and the plain password reach the delegate unchecked, so the documented 400 for
        // a missing or empty token has to be produced there.
        return delegate.authenticationNewpasswordAcceptPost(userToken,password,locale,securityContext);
    }
    // First step of the password reset flow; the documented 200 response has no body, and baseURL
    // is the prefix from which the delegate builds the emailed link.
    @POST
    @Path("/newpassword/validation")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "A token is created and sent by email, embedded in the url link used to validate the new password.", notes = "", response = void.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A token is created and sent by the email provided", response = void.class),
        @ApiResponse(code = 400, message = "If there is no user with login equals the email provided", response = void.class) })
    public Response authenticationNewpasswordValidationPost(@ApiParam(value = "The email of the user (used also as the user login)." ,required=true) @FormParam("email")  String email
,@ApiParam(value = "The base URL to be used for build the link sent by email for the validation process" ,required=true) @FormParam("baseURL")  String baseURL
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // The email doubles as the login to look up and is forwarded exactly as received, with no
        // trimming or case change here.
        return delegate.authenticationNewpasswordValidationPost(email,baseURL,locale,securityContext);
    }
    // Second step of sign-up: the token from the emailed link is meant to carry everything needed
    // for the new guest user, so name, email and password are not sent again.
    @POST
    @Path("/newuser/accept")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Generate an access token for new user access. The new user is also added to the system, as a guest.", notes = "", response = Token.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        @ApiResponse(code = 400, message = "If the access token was not provided (or is empty) or if there is already an user with login provided", response = Token.class),
        @ApiResponse(code = 401, message = "Invalid user token.", response = Token.class) })
    public Response authenticationNewuserAcceptPost(@ApiParam(value = "the user's token wich embeds the required information to create a new guest user." ,required=true) @FormParam("userToken")  String userToken
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // A duplicate login, documented as a 400, can only be detected by the delegate; this
        // method never inspects the token.
        return delegate.authenticationNewuserAcceptPost(userToken,locale,securityContext);
    }
    // First step of sign-up: collects name, email, password and the link base, and the delegate
    // emails a validation token; this class stores nothing.
    @POST
    @Path("/newuser/validation")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Create a token to be used to validate the email provided by the user. The token is sent by email, embedded in the url link used to validate the access.", notes = "", response = void.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A token is created and sent to the provided email.", response = void.class),
        @ApiResponse(code = 400, message = "If an user already exists with a login equal to the provided email.", response = void.class) })
    public Response authenticationNewuserValidationPost(@ApiParam(value = "The name of the user." ,required=true) @FormParam("name")  String name
,@ApiParam(value = "The email of the user. The email is used as the user login." ,required=true) @FormParam("email")  String email
,@ApiParam(value = "The password of the user." ,required=true) @FormParam("password")  String password
,@ApiParam(value = "The base URL to be used for building the link sent by email for the validation process." ,required=true) @FormParam("baseURL")  String baseURL
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // The argument order name, email, password, baseURL, locale must match the abstract
        // signature exactly; all five are Strings, so a swap would still compile and silently mix
        // up the fields.
        return delegate.authenticationNewuserValidationPost(name,email,password,baseURL,locale,securityContext);
    }
    // Having no @Path, this method answers POST on /authentication itself and exchanges a login
    // and password for a Token.
    @POST
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Generate an access token for login and password", notes = "", response = Token.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        @ApiResponse(code = 400, message = "If login or password are not provided (or are empty values).", response = Token.class),
        @ApiResponse(code = 401, message = "Invalid login/password", response = Token.class) })
    public Response authenticationPost(@ApiParam(value = "the user's login" ,required=true) @FormParam("login")  String login
,@ApiParam(value = "the user's password" ,required=true) @FormParam("password")  String password
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // Credentials reach the delegate as received; the empty-value checks behind the documented
        // 400 happen there.
        return delegate.authenticationPost(login,password,locale,securityContext);
    }
    // POST /authentication/renew issues a new token from an old one; expiration is a Long, so an
    // omitted field arrives as null, which per the docs means keeping the original token's
    // expiration.
    @POST
    @Path("/renew")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Generate a new access token based on an old", notes = "", response = Token.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        @ApiResponse(code = 400, message = "if expiration time is greater than original token", response = Token.class),
        @ApiResponse(code = 401, message = "Invalid or Unauthorized token", response = Token.class) })
    public Response authenticationRenewPost(@ApiParam(value = "Old token" ,required=true) @FormParam("token")  String token
,@ApiParam(value = "Expiration time in milliseconds. If empty, the expiration time will be the same as the original token") @FormParam("expiration")  Long expiration
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // A non-null expiration is in milliseconds; per the docs, a value beyond the original
        // token's limit should give a 400, a check left entirely to the delegate.
        return delegate.authenticationRenewPost(token,expiration,locale,securityContext);
    }
    // POST /authentication/token/validation reports whether a token is still usable; per the docs
    // an invalid token still gets a 200 with a TokenValidation body, and only missing inputs give
    // a 400.
    @POST
    @Path("/token/validation")
    @Consumes({ "application/x-www-form-urlencoded" })
    @Produces({ "application/json;" })
    @ApiOperation(value = "Check if a token is valid. If the token type is \"new_user\" and the user already exists, the token is invalid. If the token type is \"new_password\" or \"access\" and the user was not found or if the token was issued after the last update of the user data, the token is invalid.", notes = "", response = TokenValidation.class, tags={ "Authentication", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "The result of token validation.", response = TokenValidation.class),
        @ApiResponse(code = 400, message = "If the token type or the user token was not provided (or is empty)", response = TokenValidation.class) })
    public Response authenticationTokenValidationPost(@ApiParam(value = "the user's token to be validate." ,required=true) @FormParam("userToken")  String userToken
,@ApiParam(value = "" , allowableValues="new_user, new_password, access") @FormParam("validationType")  String validationType
,@ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses.") @FormParam("locale")  String locale
,@Context SecurityContext securityContext)
    throws NotFoundException {
        // allowableValues lists new_user, new_password and access, but that list only documents
        // the field; any string, or null, is forwarded to the delegate.
        return delegate.authenticationTokenValidationPost(userToken,validationType,locale,securityContext);
    }
}
