/*
 * Plain holder of an account's public fields, where the constructor keeps the given lists as
 * passed, so later changes to them show here.
 */
package ibase.common.v2;

import java.util.List;

/**
 * The public data of a user account.
 */
public class User {

	public String login;
	public String name;
	public List<String> emails;
	public List<String> roles;
	public String avatar;

	public User(String login, String name, List<String> emails, List<String> roles, String avatar) {
		this.login = login;
		this.name = name;
		this.emails = emails;
		this.roles = roles;
		this.avatar = avatar;
	}
}
