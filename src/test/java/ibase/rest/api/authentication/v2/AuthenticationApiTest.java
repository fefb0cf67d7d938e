/*
 * Runs the authentication service end to end over HTTP. start() writes a users file, starts a
 * GreenMail SMTP server, the UsersApi and FacebookGraphApi processes and Main in a daemon thread,
 * then waits until every port answers. The tests post forms to the service, pull tokens out of the
 * links in received mails, and read the users file back to check what was stored. All tests share
 * that file and that mail server, so changes persist from one test to the next. Carol and Dave are
 * each used by a single test, while Alice is shared by the login, renew and facebook tests.
 */
package ibase.rest.api.authentication.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ibase.common.v2.ServiceUtil;

import java.io.File;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the service, through Main, the stand-ins of stubs/ and a GreenMail SMTP server.
 */
public class AuthenticationApiTest {
  /**
   * This port matches ibase.authentication.uri set in start().
   */
  private static final String SERVICE = "http://localhost:18080/authentication";
  /**
   * start() overwrites this file, so users written by earlier runs don't carry over.
   */
  private static final Path USERS = Path.of("target", "test-users.properties");
  /**
   * Destroyed in stop().
   */
  private static final List<Process> stubs = new ArrayList<>();
  private static GreenMail smtp;

  @BeforeClass
  public static void start() throws Exception {
    Files.createDirectories(USERS.getParent());
    // Alice and Dave are seeded with hashes in the SALT:HASH form the service stores; a test later
    // replaces Dave's.
    Files.writeString(USERS, "alice@example.com.name=Alice\n" // passwords: secret and old
        + "alice@example.com.password=ffLvI6noKHCTNBF42/iJto==:/EPI7U4bEVS/JIT/qCWop6ed1+gDWRdCSPHh8yQrjA0=\n"
        + "dave@example.com.name=Dave\ndave@example.com.password=t8ACbkCJ2/F8hpEghULReX==:IE8JGugruAkGWQTooaFhwAcc5T44Semuu7KdYNMLm/A=\n");
    // Port 13025 matches mail.smtp.port below, so the service's mail lands here.
    smtp = new GreenMail(new ServerSetup(13025, "localhost", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    // Set before Main starts, in this same JVM. Ports 18080, 18081 and 18082 are the service,
    // UsersApi and FacebookGraphApi.
    System.setProperty("ibase.authentication.uri", "http://localhost:18080/");
    System.setProperty("ibase.uri", "http://localhost:18081/");
    System.setProperty("ibase.facebook.url", "http://localhost:18082/");
    System.setProperty("ibase.users.file", USERS.toString());
    System.setProperty("ibase.token.key", "a test key of at least thirty-two bytes");
    System.setProperty("ibase.support.email", "support@example.com");
    // Links must start with this base URL; newPasswordIsMailedThenReplacesTheOldOne checks that
    // another base is refused.
    System.setProperty("ibase.base.urls", "http://app.example.com/");
    System.setProperty("mail.smtp.host", "localhost");
    System.setProperty("mail.smtp.port", "13025");
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // UsersApi reads the same users file, so it sees the users the service creates or updates.
    stubs.add(new ProcessBuilder(java, "stubs/UsersApi.java", "18081", USERS.toString()).inheritIO().start());
    stubs.add(new ProcessBuilder(java, "stubs/FacebookGraphApi.java", "18082", "stubs/facebook.properties").inheritIO().start());
    // Main runs in a daemon thread so that it does not keep the JVM alive after the tests.
    Thread service = new Thread(() -> {
      try {
        Main.main(new String[0]);
      } catch (InterruptedException e) {
        // the test run ends
      }
    });
    service.setDaemon(true);
    service.start();
    // Polls each port every 100 ms until a connection succeeds. After 301 tries, about 30 s, the
    // last failure is thrown and setup fails.
    for (int port : new int[] { 18080, 18081, 18082 }) {
      for (int tries = 0;; tries++) {
        try (Socket socket = new Socket("localhost", port)) {
          break;
        } catch (Exception e) {
          if (tries == 300) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
    }
  }

  @AfterClass
  public static void stop() {
    // Main's thread is not stopped here; as a daemon it ends with the JVM.
    stubs.forEach(Process::destroy);
    smtp.stop();
  }

  private static Response post(String path, String... params) {
    Form form = new Form();
    // params alternate name and value, so an odd count fails at params[i + 1].
    for (int i = 0; i < params.length; i += 2) {
      form.param(params[i], params[i + 1]);
    }
    return ClientBuilder.newClient().target(SERVICE).path(path).request().post(Entity.form(form));
  }

  private static JsonObject json(Response response) {
    // Asserts 200 before parsing, so every call through json() also checks the status.
    assertEquals(200, response.getStatus());
    return Json.createReader(new StringReader(response.readEntity(String.class))).readObject();
  }

  private static String message(String key, Object... args) {
    // Builds expected texts from the service's own bundle in the default locale.
    return ServiceUtil.getTranslator(ResourceBundle.getBundle("language.v2.AuthenticationApi")).message(key, args);
  }

  private static String lastMailTo(String address) {
    // Recipients are matched with the full address. The last mail is taken because one address may
    // get several mails in a run.
    MimeMessage[] mails = smtp.getReceivedMessagesForDomain(address);
    assertTrue(mails.length > 0);
    return GreenMailUtil.getBody(mails[mails.length - 1]);
  }

  private static String mailedToken(String address, String route) {
    Matcher link = Pattern.compile("http://app\\.example\\.com/#!/" + route + "/(\\S+)").matcher(lastMailTo(address));
    assertTrue(link.find());
    return link.group(1);
  }

  private static Properties users() throws Exception {
    Properties users = new Properties();
    users.load(new StringReader(Files.readString(USERS)));
    return users;
  }

  private static String login(String login, String password) {
    return json(post("", "login", login, "password", password)).getString("accessToken");
  }

  private static String validAccessUser(String accessToken) {
    // Asserts the token is valid for access and returns the login it belongs to.
    JsonObject validation = json(post("token/validation", "userToken", accessToken, "validationType", "access"));
    assertTrue(validation.getBoolean("valid"));
    return validation.getJsonObject("user").getString("login");
  }

  @Test
  public void requestsWithoutValidParametersAnswer400() {
    // A malformed email and an empty token each give 400, with the translated message as a
    // plain-text body.
    Response response = post("newuser/validation", "name", "Eve", "password", "pw", "baseURL", "http://app.example.com", "email", "not-an-email");
    assertEquals(400, response.getStatus());
    assertEquals(message("authentication.newuser.validation.email.invalid", "not-an-email"), response.readEntity(String.class));
    response = post("token/validation", "userToken", "", "validationType", "access");
    assertEquals(400, response.getStatus());
    assertEquals(message("authentication.usertoken.parameter.missing.error"), response.readEntity(String.class));
  }

  @Test
  public void newUserIsMailedThenAcceptedOnceAsGuest() throws Exception {
    assertEquals(200, post("newuser/validation", "name", "Carol", "email", "carol@example.com", "password", "pw", "baseURL", "http://app.example.com").getStatus());
    String userToken = mailedToken("carol@example.com", "login");
    // The mailed token must pass new_user validation before it is accepted.
    assertTrue(json(post("token/validation", "userToken", userToken, "validationType", "new_user")).getBoolean("valid"));

    JsonObject token = json(post("newuser/accept", "userToken", userToken));
    assertEquals("Bearer ", token.getString("tokenType"));
    assertEquals("carol@example.com", token.getJsonObject("user").getString("login"));
    // The new guest is answered with role VISITOR_ROLE, and support gets the new-user notice by
    // mail.
    assertEquals("VISITOR_ROLE", token.getJsonObject("user").getJsonArray("roles").getString(0));
    assertEquals(message("authentication.new.guest.user.msg", "carol@example.com", "Carol"), lastMailTo("support@example.com").trim());
    assertEquals("carol@example.com", validAccessUser(token.getString("accessToken")));
    login("carol@example.com", "pw");
    // The stored value differs from the password, because it is kept hashed.
    assertNotEquals("pw", users().getProperty("carol@example.com.password"));

    // The same token a second time gives 401 because the user now exists, and registering the same
    // email again gives 400.
    assertEquals(401, post("newuser/accept", "userToken", userToken).getStatus());
    assertEquals(400, post("newuser/validation", "name", "Carol", "email", "carol@example.com", "password", "pw", "baseURL", "http://app.example.com").getStatus());
  }

  @Test
  public void loginNeedsTheRightPassword() {
    JsonObject token = json(post("", "login", "alice@example.com", "password", "secret"));
    assertEquals("alice@example.com", token.getJsonObject("user").getString("login"));
    assertEquals(401, post("", "login", "alice@example.com", "password", "wrong").getStatus());
    // An empty login is a 400 parameter error, unlike the 401 for a wrong password.
    assertEquals(400, post("", "login", "", "password", "secret").getStatus());
  }

  @Test
  public void renewKeepsUserAndLifetime() {
    String accessToken = login("alice@example.com", "secret");
    JsonObject renewed = json(post("renew", "token", accessToken));
    assertEquals("alice@example.com", validAccessUser(renewed.getString("accessToken")));
    // An expiration of 3651 days, given in milliseconds, is refused with 400.
    assertEquals(400, post("renew", "token", accessToken, "expiration", String.valueOf(3651L * 24 * 3600 * 1000)).getStatus());
    assertEquals(401, post("renew", "token", "not-a-token").getStatus());
  }

  @Test
  public void unparsableTokenIsNotValid() {
    JsonObject validation = json(post("token/validation", "userToken", "not-a-token", "validationType", "access"));
    assertFalse(validation.getBoolean("valid"));
    assertFalse(validation.getString("cause").isEmpty());
  }

  @Test
  public void newPasswordIsMailedThenReplacesTheOldOne() throws Exception {
    // A base URL other than ibase.base.urls is refused with the baseurl message, and no mail goes
    // to Dave.
    Response foreign = post("newpassword/validation", "email", "dave@example.com", "baseURL", "http://other.example.com/");
    assertEquals(message("authentication.baseurl.invalid", "http://other.example.com/"), foreign.readEntity(String.class));
    assertEquals(0, smtp.getReceivedMessagesForDomain("dave@example.com").length);
    assertEquals(200, post("newpassword/validation", "email", "dave@example.com", "baseURL", "http://app.example.com/").getStatus());
    // An email with no user gives 404.
    assertEquals(404, post("newpassword/validation", "email", "nobody@example.com", "baseURL", "http://app.example.com/").getStatus());
    String userToken = mailedToken("dave@example.com", "password");
    assertEquals("dave@example.com", validAccessUser(json(post("newpassword/accept", "userToken", userToken, "password", "new")).getString("accessToken")));
    // Once the new password is accepted, the old one no longer logs in.
    assertEquals(401, post("", "login", "dave@example.com", "password", "old").getStatus());
    login("dave@example.com", "new");
    assertNotEquals("new", users().getProperty("dave@example.com.password"));
  }

  @Test
  public void facebookTokenLogsInAnExistingUser() throws Exception {
    // Logging in with a token the FacebookGraphApi process knows updates Alice's stored name and
    // avatar, as the file read back below shows.
    JsonObject token = json(post("facebook", "accessToken", "alice-facebook-token"));
    assertEquals("alice@example.com", token.getJsonObject("user").getString("login"));
    assertEquals("alice@example.com", validAccessUser(token.getString("accessToken")));
    Properties users = users();
    assertEquals("Alice Liddell", users.getProperty("alice@example.com.name"));
    assertEquals("http://localhost:8082/pictures/alice.png", users.getProperty("alice@example.com.avatar"));
    // An unknown token gives 401, a token for Bob, who has no entry in the users file, gives 404,
    // and an empty token gives 400.
    assertEquals(401, post("facebook", "accessToken", "unknown-token").getStatus());
    assertEquals(404, post("facebook", "accessToken", "bob-facebook-token").getStatus());
    assertEquals(400, post("facebook", "accessToken", "").getStatus());
  }
}
