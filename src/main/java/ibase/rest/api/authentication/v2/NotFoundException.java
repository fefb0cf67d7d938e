/*
 * Checked exception with no message, for a requested item that does not exist.
 */
package ibase.rest.api.authentication.v2;

public class NotFoundException extends Exception {
}
