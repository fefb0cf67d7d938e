/*
 * Checked exception signalling that a user with a given login already exists; both constructors
 * pass their arguments straight to Exception.
 */
package ibase.rest.api.authentication.v2.adapter;

public class UserAlreadyExistsException extends Exception {

	public UserAlreadyExistsException(String message) {
		super(message);
	}

	public UserAlreadyExistsException(String message, Throwable exception) {
		super(message, exception);
	}
}
