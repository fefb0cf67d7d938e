package ibase.rest.api.authentication.v2.adapter;

import ibase.common.v2.ServiceAdapter;
import ibase.common.v2.User;

import java.util.Date;
import java.util.Map;

/**
 * This interface provides an abstraction for adapters that provides the user
 * accounts from external datasources.
 */
public interface AuthenticationService extends ServiceAdapter {

	/**
	 * This field is used in token payload to represent the user ID.
	 */
	static final String USER_ID = "USER_ID";
	/**
	 * This field is used in token payload to represent the user name.
	 */
	static final String USER_NAME = "USER_NAME";
	/**
	 * This field is used in token payload to represent the user login.
	 */
	static final String USER_LOGIN = "USER_LOGIN";
	/**
	 * This field is used in token payload to represent the user emails.
	 */
	static final String USER_EMAILS = "USER_EMAILS";
	/**
	 * This field is used in token payload to represent the user roles.
	 */
	static final String USER_ROLES = "USER_ROLES";
	/**
	 * This field is used in token payload to represent a guest user.
	 */
	static final String GUEST_ROLE_ID = "VISITOR_ROLE";

	/**
	 * Create a new user authentication token. The new token will be issued in the
	 * current system date and will expires in the exact date provided.
	 *
	 * @param user
	 * @param claims
	 * @param expirationDate
	 * @return
	 * @throws UnauthorizedException
	 */
	String createToken(String user, Map<String, Object> claims, Date expirationDate) throws UnauthorizedException;

	/**
	 * Create a new user authentication token.
	 *
	 * @param user
	 * @param claims
	 * @param issuedAt
	 * @param expirationDate
	 * @return
	 * @throws UnauthorizedException
	 */
	String createToken(String user, Map<String, Object> claims, Date issuedAt, Date expirationDate)
			throws UnauthorizedException;

	/**
	 * Parser authentication token returning the token claims.
	 *
	 * @param token
	 * @param claims
	 * @return
	 * @throws ParseException
	 */
	String parserToken(String token, Map<String, Object> claims) throws ParseException;

	/**
	 * Authenticate a user given a login and a password. In case of a successful
	 * authentication, a user object is returned, otherwise, the use case should
	 * launch a UnauthorizedException.
	 *
	 * @param login
	 * @param password
	 * @return
	 * @throws UnauthorizedException
	 */
	User login(String login, String password) throws UnauthorizedException;

	/**
	 * Add a new user given a user creation token. In case of a successful user
	 * creation, the corresponding user object is returned, otherwise, the use case
	 * should launch a UnauthorizedException.
	 *
	 * @param token
	 * @return
	 * @throws UnauthorizedException
	 */
	User acceptNewUser(String token) throws UnauthorizedException;

	/**
	 * Updates the public parameters of the user. In case of a successful user
	 * update, the corresponding user object is returned, otherwise the use case
	 * should launch a UnauthorizedException
	 *
	 * @param userProfile
	 * @return
	 * @throws UnauthorizedException
	 */
	User updateUser(User userProfile) throws UnauthorizedException;

	/**
	 * Trigger the email validation process.
	 *
	 * @param email
	 * @param link
	 * @param locale
	 * @throws UnauthorizedException
	 * @throws UserAlreadyExistsException
	 */
	void validateNewUserByEmail(String email, String link, String locale)
			throws UnauthorizedException, UserAlreadyExistsException;

	/**
	 * Trigger the email validation process.
	 *
	 * @param email
	 * @param link
	 * @throws UnauthorizedException
	 * @throws UserNotFoundException
	 */
	void validateNewPasswordByEmail(String email, String link) throws UnauthorizedException, UserNotFoundException;

	/**
	 * Accept a new password.
	 *
	 * @param token
	 * @param password
	 * @return
	 * @throws UnauthorizedException
	 */
	User acceptNewPassword(String token, String password) throws UnauthorizedException;

	/**
	 * Send a message to the support.
	 *
	 * @param message
	 */
	void notifySupport(String message);

	/**
	 * Check if a user already exists given the login.
	 *
	 * @param login
	 * @return
	 */
	boolean userExists(String login);
}
