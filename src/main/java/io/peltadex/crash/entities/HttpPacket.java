/*
 * Wraps one HttpTransaction, already turned into a JSON string, with a user id and timestamp;
 * toJson rebuilds the upload object with data, user_uid and created_at keys.
 */
package io.peltadex.crash.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에 업로드할 HTTP Packet 입니다.
 */
public class HttpPacket implements Serializable {
  private String httpTransaction;
  private String userUid;
  private String createdAt;

  public HttpPacket(HttpTransaction httpTransaction, String userUid, String createdAt) {
    // The transaction is serialized once here, so later changes to it are not reflected; a null
    // transaction fails at this line.
    this.httpTransaction = httpTransaction.toJson().toString();
    this.userUid = userUid;
    this.createdAt = createdAt;
  }

  public JSONObject toJson() {
    try {
      JSONObject obj = new JSONObject();
      obj.put("data", new JSONObject(httpTransaction));
      obj.put("user_uid", userUid);
      obj.put("created_at", createdAt);
      return obj;
    } catch (JSONException e) {
      // A stored string that fails to parse returns null instead of a partial object.
      return null;
    }
  }
}
