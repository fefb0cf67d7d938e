/*
 * Implements the authentication service over a users properties file, HMAC-signed JWTs and SMTP
 * mail. load() parses the whole file again on each call, and store() rewrites it whole. The
 * writing methods hold USERS_LOCK across their load, change and store steps, so two writers in
 * this JVM can't overwrite each other's changes. user() turns the LOGIN.* keys back into a User
 * and returns null when LOGIN.name is missing, and that null is how the class decides whether a
 * user exists. Registration and password reset take two calls: a validate...ByEmail call mails a
 * link, and the matching accept... call reads the claims of a token with parserToken() and then
 * changes the file.
 */
package ibase.rest.api.authentication.v2.adapter;

import static ibase.rest.api.authentication.v2.impl.AuthenticationApiServiceImpl.ATTRIBUTE_USER_EMAIL;
import static ibase.rest.api.authentication.v2.impl.AuthenticationApiServiceImpl.ATTRIBUTE_USER_NAME;
import static ibase.rest.api.authentication.v2.impl.AuthenticationApiServiceImpl.ATTRIBUTE_USER_PASSWORD;
import static ibase.rest.api.authentication.v2.impl.AuthenticationApiServiceImpl.RESOURCE_BUNDLE;

import ibase.common.v2.ServiceUtil;
import ibase.common.v2.User;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

/**
 * The AuthenticationService that the program registers. Users are kept in a
 * Java properties file (setting ibase.users.file), as LOGIN.name,
 * LOGIN.password (SALT:HASH, PBKDF2 in Base64), LOGIN.emails, LOGIN.roles and
 * LOGIN.avatar; tokens are JWTs signed with the key of the setting
 * ibase.token.key; mail goes through JavaMail, set by the system properties
 * mail.smtp.host, mail.smtp.port and mail.from, and support is the address of
 * the setting ibase.support.email.
 */
public class FileAuthenticationService implements AuthenticationService {

	/**
	 * Only acceptNewUser, updateUser and acceptNewPassword take this lock; login and userExists
	 * read the file without it. Being static, it is shared by every instance in the JVM.
	 */
	private static final Object USERS_LOCK = new Object();

	@Override
	public String createToken(String user, Map<String, Object> claims, Date expirationDate) throws UnauthorizedException {
		// Uses the current time as the issue date.
		return createToken(user, claims, new Date(), expirationDate);
	}

	@Override
	public String createToken(String user, Map<String, Object> claims, Date issuedAt, Date expirationDate)
			throws UnauthorizedException {
		JwtBuilder builder = Jwts.builder();
		if (claims != null) {
			builder.addClaims(claims);
		}
		// Claims go in first, so setSubject, setIssuedAt and setExpiration override any sub, iat
		// or exp entries in the map. A null issuedAt falls back to now.
		return builder.setSubject(user).setIssuedAt(issuedAt == null ? new Date() : issuedAt)
				.setExpiration(expirationDate).signWith(key()).compact();
	}

	@Override
	public String parserToken(String token, Map<String, Object> claims) throws ParseException {
		try {
			// Checks the signature with the same key() as createToken, and by jjwt's default also
			// rejects a token past its exp.
			Claims body = Jwts.parserBuilder().setSigningKey(key()).build().parseClaimsJws(token).getBody();
			claims.putAll(body);
			// iat and exp are put again as Date objects, because putAll copied them from the body
			// as numeric seconds.
			if (body.getIssuedAt() != null) {
				claims.put(Claims.ISSUED_AT, body.getIssuedAt());
			}
			if (body.getExpiration() != null) {
				claims.put(Claims.EXPIRATION, body.getExpiration());
			}
			return body.getSubject();
		} catch (JwtException | IllegalArgumentException e) {
			// A bad signature, a malformed or expired token and a null or empty token
			// (IllegalArgumentException) all end as ParseException, with the library's message as
			// the argument.
			throw new ParseException(message(null, "authentication.token.invalid", e.getMessage()));
		}
	}

	@Override
	public User login(String login, String password) throws UnauthorizedException {
		Properties users = load();
		// A login with no stored hash also fails matches(), so an unknown user and a wrong
		// password give the same UnauthorizedException.
		if (!matches(password, users.getProperty(login + ".password"))) {
			throw new UnauthorizedException(message(null, "authentication.login.invalid"));
		}
		return user(users, login);
	}

	@Override
	public User acceptNewUser(String token) throws UnauthorizedException {
		Map<String, Object> claims = new HashMap<>();
		parserToken(token, claims);
		// The email claim becomes the login, which is also the key prefix in the file; the name
		// and password claims must be present as well.
		String login = (String) claims.get(ATTRIBUTE_USER_EMAIL);
		if (login == null || claims.get(ATTRIBUTE_USER_NAME) == null || claims.get(ATTRIBUTE_USER_PASSWORD) == null) {
			throw new UnauthorizedException(message(null, "authentication.token.not.autorized"));
		}
		synchronized (USERS_LOCK) {
			// The existence check runs inside the lock on a fresh load, so of two accepts of one
			// token only the first creates the user and the second gets UnauthorizedException.
			Properties users = load();
			if (user(users, login) != null) {
				throw new UnauthorizedException(message(null, "authentication.user.validation.login.already.exists", login));
			}
			put(users, login + ".name", claims.get(ATTRIBUTE_USER_NAME));
			// Stored as SALT:HASH with a fresh random salt, never as the given text.
			put(users, login + ".password", hash((String) claims.get(ATTRIBUTE_USER_PASSWORD)));
			// A new user gets its login as its only email and GUEST_ROLE_ID as its only role.
			put(users, login + ".emails", List.of(login));
			put(users, login + ".roles", List.of(GUEST_ROLE_ID));
			store(users);
			return user(users, login);
		}
	}

	@Override
	public User updateUser(User userProfile) throws UnauthorizedException {
		synchronized (USERS_LOCK) {
			Properties users = load();
			if (user(users, userProfile.login) == null) {
				// An unknown login gives null rather than an exception.
				return null;
			}
			put(users, userProfile.login + ".name", userProfile.name);
			put(users, userProfile.login + ".emails", userProfile.emails);
			// put() removes a key whose value is null, so a profile without an avatar clears any
			// stored one.
			put(users, userProfile.login + ".avatar", userProfile.avatar);
			store(users);
			return user(users, userProfile.login);
		}
	}

	@Override
	public void validateNewUserByEmail(String email, String link, String locale)
			throws UnauthorizedException, UserAlreadyExistsException {
		// The email is checked as a login, because acceptNewUser uses the email as the login.
		if (userExists(email)) {
			throw new UserAlreadyExistsException(message(locale, "authentication.user.validation.login.already.exists", email));
		}
		// The link is passed as the argument of the localized mail text.
		send(email, message(locale, "authentication.newuser.mail.subject"), message(locale, "authentication.newuser.mail.text", link));
	}

	@Override
	public void validateNewPasswordByEmail(String email, String link) throws UnauthorizedException, UserNotFoundException {
		if (!userExists(email)) {
			throw new UserNotFoundException(message(null, "authentication.user.not.found", email));
		}
		// This method takes no locale, so subject and text come from the default one.
		send(email, message(null, "authentication.newpassword.mail.subject"), message(null, "authentication.newpassword.mail.text", link));
	}

	@Override
	public User acceptNewPassword(String token, String password) throws UnauthorizedException {
		Map<String, Object> claims = new HashMap<>();
		parserToken(token, claims);
		String login = (String) claims.get(ATTRIBUTE_USER_EMAIL);
		synchronized (USERS_LOCK) {
			Properties users = load();
			if (user(users, login) == null) {
				throw new UnauthorizedException(message(null, "authentication.user.not.found", login));
			}
			// Only LOGIN.password changes; name, emails, roles and avatar stay as stored.
			put(users, login + ".password", hash(password));
			store(users);
			return user(users, login);
		}
	}

	@Override
	public void notifySupport(String message) {
		// The body is the caller's text as given; only the subject is translated.
		send(System.getProperty("ibase.support.email"), message(null, "authentication.support.mail.subject"), message);
	}

	@Override
	public boolean userExists(String login) {
		// Reads the file again on each call.
		return user(load(), login) != null;
	}

	private static java.security.Key key() {
		// Builds the key from the UTF-8 bytes of ibase.token.key on each call. Keys.hmacShaKeyFor
		// refuses fewer than 32 bytes, and the key length picks HS256, HS384 or HS512.
		return Keys.hmacShaKeyFor(System.getProperty("ibase.token.key").getBytes(StandardCharsets.UTF_8));
	}

	private static String hash(String password) {
		byte[] salt = new byte[16];
		// A 16-byte random salt per hash, so storing one password twice gives two different
		// strings.
		new SecureRandom().nextBytes(salt);
		return hash(password, salt);
	}

	private static String hash(String password, byte[] salt) {
		try {
			// PBKDF2-HMAC-SHA256 with 600000 iterations and 256-bit output, so every hash and
			// every check costs noticeable CPU time.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// The format is Base64(salt):Base64(hash). matches() splits at ':' to get the salt
			// back, and standard Base64 never contains ':'.
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean matches(String password, String stored) {
		// Hashes the candidate again with the stored salt and compares the two whole SALT:HASH
		// strings in constant time with MessageDigest.isEqual. A null stored value is a mismatch
		// without any hashing.
		return stored != null && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
				hash(password, Base64.getDecoder().decode(stored.split(":")[0])).getBytes(StandardCharsets.UTF_8));
	}

	private static String message(String locale, String key, Object... args) {
		// Every caller except validateNewUserByEmail passes a null locale and leaves the choice to
		// ServiceUtil.getLocale.
		ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, ServiceUtil.getLocale(locale));
		return ServiceUtil.getTranslator(bundle).message(key, args);
	}

	private static void send(String to, String subject, String text) {
		try {
			// The session takes all system properties, so mail.smtp.host and mail.smtp.port choose
			// the server, and setFrom() with no argument takes the sender from mail.from.
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject, "UTF-8");
			message.setText(text, "UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			// Mail failures reach callers as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	private static File file() {
		// The path is read again on each call; the default is relative to the working directory.
		return new File(System.getProperty("ibase.users.file", "users.properties"));
	}

	private static Properties load() {
		Properties users = new Properties();
		// A missing file counts as no users; the first store() creates it.
		if (file().exists()) {
			try (Reader reader = new FileReader(file(), StandardCharsets.UTF_8)) {
				users.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return users;
	}

	private static void store(Properties users) {
		// FileWriter truncates the file and Properties.store writes every key again, with a date
		// comment line at the top.
		try (Writer writer = new FileWriter(file(), StandardCharsets.UTF_8)) {
			users.store(writer, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void put(Properties users, String key, Object value) {
		// A null value removes the key; a List is joined with commas and any other value is cast
		// to String.
		if (value == null) {
			users.remove(key);
		} else {
			users.setProperty(key, value instanceof List ? String.join(",", (List<String>) value) : (String) value);
		}
	}

	private static User user(Properties users, String login) {
		String name = users.getProperty(login + ".name");
		if (name == null) {
			return null;
		}
		// Emails and roles are stored comma-joined and split again by list().
		return new User(login, name, list(users.getProperty(login + ".emails")), list(users.getProperty(login + ".roles")),
				users.getProperty(login + ".avatar"));
	}

	private static List<String> list(String value) {
		// A missing or empty value gives an empty ArrayList; otherwise "a@x,b@y" gives the
		// fixed-size list [a@x, b@y].
		return value == null || value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
	}
}
