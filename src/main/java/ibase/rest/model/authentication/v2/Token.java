/*
 * JSON model of an issued token, where Jackson writes accessToken, tokenType and user from the
 * private annotated fields that the setters fill.
 */
package ibase.rest.model.authentication.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Token   {
  @JsonProperty("accessToken")
  private String accessToken = null;

  @JsonProperty("tokenType")
  private String tokenType = null;

  @JsonProperty("user")
  private User user = null;

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public void setTokenType(String tokenType) {
    this.tokenType = tokenType;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
