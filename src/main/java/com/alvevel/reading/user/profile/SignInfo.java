/*
 * Serializable holder for a user's sign-in counts, filled from JSON by parse; a null object leaves
 * all three values unchanged, and missing fields read as 0.
 */
package com.alvevel.reading.user.profile;

import java.io.Serializable;

import org.json.JSONObject;

public class SignInfo implements Serializable {

  private long userId;
  private long totalSignCount;
  private long continuousSignCount;

  public void parse(JSONObject jsonObject) {
    if (jsonObject == null) {
      return;
    }
    this.userId = jsonObject.optLong("uid");
    this.totalSignCount = jsonObject.optLong("totalsigncount");
    this.continuousSignCount = jsonObject.optLong("continuoussigncount");
  }

}
