/*
 * An UnauthorizedException, so catching that also catches parse failures.
 */
package ibase.rest.api.authentication.v2.adapter;

public class ParseException extends UnauthorizedException {

	public ParseException(String message) {
		super(message);
	}
}
