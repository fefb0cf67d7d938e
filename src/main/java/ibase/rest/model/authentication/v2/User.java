package ibase.rest.model.authentication.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The user that the ibase users API answers at users/{id}.
 */
public class User   {
  @JsonProperty("login")
  private String login = null;

  @JsonProperty("name")
  private String name = null;

  @JsonProperty("emails")
  private List<String> emails = null;

  @JsonProperty("roles")
  private List<String> roles = null;

  @JsonProperty("avatar")
  private String avatar = null;
}
