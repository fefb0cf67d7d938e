/*
 * Checked exception whose message tells why authentication was refused.
 */
package ibase.rest.api.authentication.v2.adapter;

public class UnauthorizedException extends Exception {

	public UnauthorizedException(String message) {
		super(message);
	}
}
