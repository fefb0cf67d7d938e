/*
 * Implements the REST authentication endpoints: password login, Facebook login, sign-up and
 * password reset confirmed by e-mail, token validation and token renewal. Every endpoint gets an
 * AuthenticationService for the request locale from ServiceAdapter and checks its parameters
 * first. Endpoints that log a user in issue an access token with createToken, then use it as a
 * Bearer credential to fetch the caller's profile from the users resource at
 * ServiceAdapter.getURI(), and return both through buildRestToken. Sign-up and reset take two
 * calls: a validation endpoint e-mails a link that carries a token, and the matching accept
 * endpoint consumes that token. Failures become HTTP responses through ServiceUtil.buildException,
 * with messages taken from a resource bundle for the locale.
 */
package ibase.rest.api.authentication.v2.impl;

import ibase.common.v2.ServiceAdapter;
import ibase.common.v2.ServiceUtil;
import ibase.rest.api.authentication.v2.AuthenticationApiService;
import ibase.rest.api.authentication.v2.NotFoundException;
import ibase.rest.api.authentication.v2.adapter.AuthenticationService;
import ibase.rest.api.authentication.v2.adapter.ParseException;
import ibase.rest.api.authentication.v2.adapter.UnauthorizedException;
import ibase.rest.api.authentication.v2.adapter.UserAlreadyExistsException;
import ibase.rest.api.authentication.v2.adapter.UserNotFoundException;
import ibase.rest.model.authentication.v2.Token;
import ibase.rest.model.authentication.v2.TokenValidation;
import ibase.rest.model.authentication.v2.User;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.validator.routines.EmailValidator;

public class AuthenticationApiServiceImpl extends AuthenticationApiService {

  /**
   * Base address of the Facebook Graph API, which the ibase.facebook.url system property can
   * override; it is read once when the class is initialised, so a later change to the property has
   * no effect.
   */
  private static final String FACEBOOK_URL = System.getProperty("ibase.facebook.url", "https://graph.facebook.com/");
  /**
   * APP_ID and APP_NAME must equal the app_id and application fields of the debug_token reply for
   * a Facebook token to be accepted.
   */
  private static final String APP_ID = "<FACEBOOK_APP_ID>";
  private static final String APP_NAME = "CSGridWeb";
  /**
   * Sent as the access_token query parameter of the debug_token call, so the Graph API inspects
   * the user token on behalf of this application.
   */
  private static final String APP_TOKEN = "<FACEBOOK_APP_TOKEN>";
  /**
   * Claim keys written into the sign-up token by buildUserValidationLink; the reset token carries
   * only the e-mail key.
   */
  public static final String ATTRIBUTE_USER_EMAIL = "userEmail";
  public static final String ATTRIBUTE_USER_NAME = "userName";
  public static final String ATTRIBUTE_USER_PASSWORD = "userPassword";
  public static final String RESOURCE_BUNDLE = "language.v2.AuthenticationApi";
  /**
   * Ends with a space so it can be put directly in front of a token in an Authorization header; it
   * is also the token type returned to clients.
   */
  public static final String BEARER = "Bearer ";

  /**
   * The token validation endpoint lower-cases the requested type before its switch, so these
   * values must stay lower case to be matched.
   */
  public static final String NEW_USER_VALIDATION       = "new_user"; 
  public static final String NEW_PASSWORD_VALIDATION   = "new_password";
  public static final String ACCESS_VALIDATION         = "access";
  
  private static final Logger logger = Logger.getLogger("AuthenticationApi");

  /**
   * Wraps an issued access token and the profile read with it into the reply object, always with
   * the Bearer type.
   */
  private Token buildRestToken(String accessToken, User user) {
    Token token = new Token();
    token.setAccessToken(accessToken);
    token.setTokenType(BEARER);
    token.setUser(user);
    return token;
  }

  /**
   * Reads the profile with a GET on users/{userId}?locale=..., sending the freshly issued token as
   * Bearer credential, so the users service sees the request as coming from that user. Any status
   * other than 200 gives null, and every caller turns that null into an error response.
   */
  private User buildRestUser(String userId, String localeString, String accessToken, SecurityContext securityContext) {
    Client client = ClientBuilder.newClient();
    WebTarget target = client.target(ServiceAdapter.getURI());
    Response response = target.path("users").path(userId).queryParam("locale", localeString).request(MediaType.APPLICATION_JSON + ";charset=UTF-8").header("Authorization",
        BEARER + accessToken).get();
    if (response.getStatus() != HttpURLConnection.HTTP_OK) {
      return null;
    }
    return response.readEntity(User.class);
  }

  /**
   * Asks the Graph debug_token endpoint about the user's token. Returns true only when the call
   * answers 200, data.is_valid is true, and both the application name and id equal the constants.
   * Any exception, such as a network error or a missing or mistyped JSON field, is caught and also
   * gives false, so the caller reports an invalid token rather than a server error.
   */
  private static boolean verifyFacebookToken(String userToken, String appToken) {
    try {
      Client client = ClientBuilder.newClient();
      WebTarget target = client.target(FACEBOOK_URL).path("debug_token").queryParam("input_token", userToken).queryParam("access_token", appToken);
      Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
      Response response = request.get();
      if (response.getStatus() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      // The JSON body is read by sending a second GET on the same target as a String, not from the
      // first response.
      StringReader stringReader = new StringReader(target.request(MediaType.APPLICATION_JSON).get(String.class));
      JsonReader jsonReader = Json.createReader(stringReader);
      JsonObject jObject = jsonReader.readObject();
      JsonObject data = jObject.getJsonObject("data");
      // getBoolean throws if is_valid is absent; the catch below turns that into false.
      boolean isValid = data.getBoolean("is_valid");
      if (!isValid) {
        return false;
      }
      String appId = data.getString("app_id");
      String appName = data.getString("application");
      return appName != null && appName.equals(APP_NAME) && appId != null && appId.equals(APP_ID);
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Fetches name, email and picture for the token owner from the Graph me endpoint and builds a
   * local user whose login is the e-mail address. A non-200 status gives null. A missing field
   * makes JsonObject.getString or getJsonObject fail, and that exception propagates to the caller.
   */
  private static ibase.common.v2.User buildFacebookUser(String userToken) throws Exception {
    Client client = ClientBuilder.newClient();
    WebTarget target = client.target(FACEBOOK_URL).path("me").queryParam("fields", "name,email,picture").queryParam("access_token", userToken);
    Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
    Response response = request.get();
    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
      StringReader stringReader = new StringReader(target.request(MediaType.APPLICATION_JSON).get(String.class));
      JsonReader jsonReader = Json.createReader(stringReader);
      JsonObject jObject = jsonReader.readObject();
      String email = jObject.getString("email");
      String name = jObject.getString("name");
      JsonObject picture = jObject.getJsonObject("picture");
      JsonObject pictureData = picture.getJsonObject("data");
      String avatarLink = pictureData.getString("url");
      String login = email;
      List<String> emails = new ArrayList<String>();
      emails.add(email);
      return new ibase.common.v2.User(login, name, emails, null, avatarLink);
    }
    return null;
  }

  /**
   * Builds the sign-up confirmation link. The token's subject is the e-mail, and its claims hold
   * e-mail, name and password, so the accept step can create the account from the token alone.
   * Example: baseURL "base" yields "base/#!/login/" followed by the token; "base/" gets no second
   * slash.
   */
  private String buildUserValidationLink(String email, String userName, String password, String baseURL, String locale) throws UnauthorizedException {
    AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put(ATTRIBUTE_USER_EMAIL, email);
    attributes.put(ATTRIBUTE_USER_NAME, userName);
    attributes.put(ATTRIBUTE_USER_PASSWORD, password);
    Instant now = Instant.now();
    // 3650 days, about ten years.
    Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));
    StringBuilder builder = new StringBuilder();
    builder.append(baseURL);
    if (!baseURL.endsWith("/")) {
      builder.append("/");
    }
    // client-side route that receives the new user token
    builder.append("#!/login/");
    // createToken may throw UnauthorizedException, which the endpoint maps to 401.
    builder.append(authenticationService.createToken(email, attributes, expirationDate));
    return builder.toString();
  }

  /**
   * Builds the password reset link the same way as the sign-up link, but the token carries only
   * the e-mail claim and the route is the password page. Example: "base/" yields
   * "base/#!/password/" followed by the token.
   */
  private String buildNewPasswordValidationLink(String email, String baseURL, String locale) throws UnauthorizedException {
    AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put(ATTRIBUTE_USER_EMAIL, email);
    Instant now = Instant.now();
    Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));
    StringBuilder builder = new StringBuilder();
    builder.append(baseURL);
    if (!baseURL.endsWith("/")) {
      builder.append("/");
    }
    // client-side route that receives the new password token
    builder.append("#!/password/");
    builder.append(authenticationService.createToken(email, attributes, expirationDate));
    return builder.toString();
  }

  /**
   * Turns the locale string into a Locale through ServiceUtil and loads the message bundle with
   * this class's loader. ResourceBundle.getBundle throws MissingResourceException if no bundle,
   * including fallbacks, is found.
   */
  private ResourceBundle getBundle(String localeString) {
    Locale locale = ServiceUtil.getLocale(localeString);
    return ResourceBundle.getBundle(RESOURCE_BUNDLE, locale, getClass().getClassLoader());
  }

  @Override
  public Response authenticationPost(String login, String password, String locale, SecurityContext securityContext) throws NotFoundException {
    // The service is obtained before the parameter check, so even a rejected request goes through
    // ServiceAdapter.
    AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
    if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.login.parameter.missing.error"));
    }
    try {
      // login throws UnauthorizedException for rejected credentials, and the first catch turns
      // that into 401 with the exception's own message.
      ibase.common.v2.User user = authenticationService.login(login, password);

      /* 
       * Long-lived token (ten years)
       */
      final Instant now = Instant.now();
      Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));

      // Null attributes mean the access token carries no extra claims; its subject is the login
      // returned by the service, not necessarily the string the client sent.
      String accessToken = authenticationService.createToken(user.login, null, expirationDate);
      User restUser = buildRestUser(user.login, locale, accessToken, securityContext);
      // Credentials were accepted, but a profile that cannot be read still makes the reply 401
      // with no token.
      if (restUser == null) {
        String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", user.login);
        return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
      }
      Token token = buildRestToken(accessToken, restUser);
      return Response.ok().entity(token).build();
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e.getMessage());
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  @Override
  public Response authenticationTokenValidationPost(String userToken, String validationType, String locale, SecurityContext securityContext) throws NotFoundException {
    if (userToken == null || userToken.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.usertoken.parameter.missing.error"));
    }
    if (validationType == null || validationType.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.validationType.parameter.missing.error"));
    }
    String tokenUserId = null;
    TokenValidation validation = new TokenValidation();
    validation.valid(true);
    validation.cause("");
    
    Map<String, Object> attributes = new Hashtable<>();
    AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
    try {
      // parserToken returns the token subject and fills attributes with the claims; a
      // ParseException becomes valid=false with the parser's message rather than an error status.
      tokenUserId = authenticationService.parserToken(userToken, attributes);
    } catch (ParseException e) {
      validation.valid(false);
      validation.cause(e.getMessage());
      return Response.ok().entity(validation).build();
    }
    // Existence is checked on the token subject, which for a sign-up token is the pending e-mail
    // address.
    boolean userFound = authenticationService.userExists(tokenUserId);
    User restUser;
    switch (validationType.toLowerCase()) {
    // A sign-up token stays valid only while no account with its subject exists, so a link reused
    // after acceptance is reported invalid.
    case NEW_USER_VALIDATION:
      if (userFound) {
        validation.valid(false);
        validation.cause(ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.login.already.exists", tokenUserId));
      }      
      break;
    // Reset and access tokens both need an existing account; the token under test is then used as
    // the Bearer credential to read the profile, which is attached to the reply.
    case NEW_PASSWORD_VALIDATION: // fall through
    case ACCESS_VALIDATION:
      if (!userFound) {
        validation.valid(false);
        validation.cause(ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", tokenUserId));
      } else {
        restUser = buildRestUser(tokenUserId, locale, userToken, securityContext);
        if (restUser == null) {
          String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", tokenUserId);
          return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
        }
        validation.user(restUser);
      }
    }
    return Response.ok().entity(validation).build();
  }

  @Override
  public Response authenticationNewuserValidationPost(String name, String email, String password, String baseURL, String locale, SecurityContext securityContext)
      throws NotFoundException {
    // Logged before any check, so the message may show a null or invalid e-mail.
    logger.info(ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.post", email));
    try {
      if (email == null || email.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.email.missing"));
      }
      if (!isValidEmail(email)) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newuser.validation.email.invalid", email));
      }
      if (name == null || name.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.name.missing"));
      }
      if (password == null || password.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.password.missing"));
      }
      if (baseURL == null || baseURL.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.baseurl.missing"));
      }
      // Restricting the base URL keeps the e-mailed link pointed at a configured client address.
      if (!isAllowedBaseURL(baseURL)) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.baseurl.invalid", baseURL));
      }
      // The password goes into the link token as a claim, so it travels inside the e-mailed link
      // until acceptance.
      String link = buildUserValidationLink(email, name, password, baseURL, locale);
      AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
      authenticationService.validateNewUserByEmail(email, link, locale);
      return Response.ok().build();
    } catch (UserAlreadyExistsException e) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.validation.login.already.exists", email));
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  /**
   * Uses the commons-validator default instance, which rejects local addresses without a domain.
   */
  private boolean isValidEmail(String email) {
    return EmailValidator.getInstance().isValid(email);
  }

  /**
   * Reads the comma-separated ibase.base.urls property on every call and matches exact strings,
   * with no trimming or case folding. A URL passes if it appears as given or with a slash
   * appended. Example: property "a/,b" allows "a" (as "a/") and "b", but rejects "b/", because
   * neither "b/" nor "b//" is listed. With the property unset, every non-empty base URL is
   * rejected.
   */
  private boolean isAllowedBaseURL(String baseURL) {
    List<String> allowed = Arrays.asList(System.getProperty("ibase.base.urls", "").split(","));
    return allowed.contains(baseURL) || allowed.contains(baseURL + "/");
  }


  @Override
  public Response authenticationNewuserAcceptPost(String userToken, String locale, SecurityContext securityContext) throws NotFoundException {
    if (userToken == null || userToken.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.usertoken.parameter.missing.error"));
    }
    try {

      AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);

      /* 
       * Long-lived token (ten years)
       */
      final Instant now = Instant.now();
      Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));
      
      // The expiry above is computed before acceptance, so a slow accept call shortens the ten
      // years slightly.
      ibase.common.v2.User user = authenticationService.acceptNewUser(userToken);
      String accessToken = authenticationService.createToken(user.login, null, expirationDate);
      User restUser = buildRestUser(user.login, locale, accessToken, securityContext);
      if (restUser == null) {
        String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", user.login);
        return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
      }
      Token token = buildRestToken(accessToken, restUser);
      // The notice names both the login and the display name of the new account.
      String notification = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.new.guest.user.msg", user.login, user.name);
      authenticationService.notifySupport(notification);
      return Response.ok().entity(token).build();
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  @Override
  public Response authenticationFacebookPost(String userToken, String locale, SecurityContext securityContext) throws NotFoundException {
    if (userToken == null || userToken.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.fb.parameter.missing.error"));
    }
    try {
      AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);

      ibase.common.v2.User user;
      if (verifyFacebookToken(userToken, APP_TOKEN)) {
        user = buildFacebookUser(userToken);
        // The login is kept before updateUser replaces the user, so the 404 message can still name
        // it.
        String login = user.login;
        user = authenticationService.updateUser(user);

        if (user == null) {
          String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", login);
          return ServiceUtil.buildException(Response.Status.NOT_FOUND, logger, msg);
        }
      } else {
        // Any failed verification, including network errors swallowed by verifyFacebookToken, ends
        // here as 401 with one generic message.
        String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.facebook.error");
        return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
      }

      final Instant now = Instant.now();
      Date issuedDate = Date.from(now);
      Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));

      // This overload also records an explicit issue time, taken from the same instant as the
      // expiry.
      String accessToken = authenticationService.createToken(user.login, null, issuedDate, expirationDate);
      User restUser = buildRestUser(user.login, locale, accessToken, securityContext);
      if (restUser == null) {
        String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", user.login);
        return ServiceUtil.buildException(Response.Status.NOT_FOUND, logger, msg);
      }

      Token token = buildRestToken(accessToken, restUser);
      return Response.ok().entity(token).build();
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  @Override
  public Response authenticationNewpasswordAcceptPost(String userToken, String password, String locale, SecurityContext securityContext) throws NotFoundException {
    logger.info(ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.accept.post"));
    if (userToken == null || userToken.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.usertoken.parameter.missing.error"));
    }
    if (password == null || password.isEmpty()) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.password.missing"));
    }
    try {
      AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
      ibase.common.v2.User user = authenticationService.acceptNewPassword(userToken, password);
      final Instant now = Instant.now();
      Date issuedDate = Date.from(now);
      Date expirationDate = Date.from(now.plus(Duration.ofDays(3650)));
      String accessToken = authenticationService.createToken(user.login, null, issuedDate, expirationDate);
      User restUser = buildRestUser(user.login, locale, accessToken, securityContext);
      if (restUser == null) {
        return ServiceUtil.buildException(Response.Status.NOT_FOUND, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", user.login));
      }
      Token token = buildRestToken(accessToken, restUser);
      return Response.ok().entity(token).build();
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  @Override
  public Response authenticationNewpasswordValidationPost(String email, String baseURL, String locale, SecurityContext securityContext) throws NotFoundException {
    logger.info(ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.validation.post", email));
    try {
      if (email == null || email.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.validation.email.missing"));
      }
      if (!isValidEmail(email)) {
        // Reuses the sign-up bundle key for the invalid e-mail message.
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newuser.validation.email.invalid", email));
      }
      if (baseURL == null || baseURL.isEmpty()) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.validation.baseurl.missing"));
      }
      if (!isAllowedBaseURL(baseURL)) {
        return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.baseurl.invalid", baseURL));
      }
      String link = buildNewPasswordValidationLink(email, baseURL, locale);
      AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
      authenticationService.validateNewPasswordByEmail(email, link);
      return Response.ok().build();
    } catch (UserNotFoundException e) {
      return ServiceUtil.buildException(Response.Status.NOT_FOUND, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.newpassword.validation.user.invalid", email));
    } catch (UnauthorizedException e) {
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, e);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

  @Override
  public Response authenticationRenewPost(String token, Long expiration, String locale, SecurityContext securityContext) throws NotFoundException {
    AuthenticationService authenticationService = (AuthenticationService) ServiceAdapter.getInstance(AuthenticationService.class, locale);
    // Only null is rejected here; an empty token reaches parserToken.
    if (token == null) {
      return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.token.parameter.missing.error"));
    }
    try {
      final Instant now = Instant.now();
      Date newExpirationDate = null;
      Map<String, Object> tokenParams = new HashMap<>();
      String userId = authenticationService.parserToken(token, tokenParams);
      // The claims are expected as Date objects under the standard exp and iat names.
      Date expirationDate = (Date) tokenParams.get("exp");
      Date issueAt = (Date) tokenParams.get("iat");
      if (expirationDate != null) {
        long diference = (expirationDate.getTime() - issueAt.getTime());
        if (expiration != null) {
          if (expiration > diference) {
            return ServiceUtil.buildException(Response.Status.BAD_REQUEST, logger, ServiceUtil.getTranslator(getBundle(locale)).message("authentication.renew.invalid.expiration"));
          } else {
            newExpirationDate = Date.from(now.plus(Duration.ofMillis(expiration)));
          }
        } else {
          newExpirationDate = Date.from(now.plus(Duration.ofMillis(diference)));
        }
      } else if (expiration != null) {
        newExpirationDate = Date.from(now.plus(Duration.ofMillis(expiration)));
      }

      // The new token carries no claims from the old one except its subject.
      String accessToken = authenticationService.createToken(userId, null, newExpirationDate);
      User restUser = buildRestUser(userId, locale, accessToken, securityContext);
      if (restUser == null) {
        String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.user.not.found", userId);
        return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
      }
      Token newToken = buildRestToken(accessToken, restUser);
      return Response.ok().entity(newToken).build();
    } catch (UnauthorizedException e) {
      // Every UnauthorizedException gets the same message, so the exception text is not passed on
      // to the client.
      String msg = ServiceUtil.getTranslator(getBundle(locale)).message("authentication.token.not.autorized");
      return ServiceUtil.buildException(Response.Status.UNAUTHORIZED, logger, msg);
    } catch (Exception e) {
      return ServiceUtil.buildException(Response.Status.INTERNAL_SERVER_ERROR, logger, e);
    }
  }

}
