/*
 * JSON model of a token check result, where each setter returns this so calls chain, e.g. new
 * TokenValidation().valid(false).cause(message).
 */
package ibase.rest.model.authentication.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenValidation   {
  @JsonProperty("valid")
  private Boolean valid = null;

  @JsonProperty("cause")
  private String cause = null;

  @JsonProperty("user")
  private User user = null;

  public TokenValidation valid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  public TokenValidation cause(String cause) {
    this.cause = cause;
    return this;
  }

  public TokenValidation user(User user) {
    this.user = user;
    return this;
  }
}
