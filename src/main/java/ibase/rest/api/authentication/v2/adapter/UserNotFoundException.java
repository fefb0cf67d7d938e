/*
 * Checked exception with a message, not an UnauthorizedException, so it is caught separately.
 */
package ibase.rest.api.authentication.v2.adapter;

public class UserNotFoundException extends Exception {

	public UserNotFoundException(String message) {
		super(message);
	}
}
