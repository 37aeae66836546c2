/*
 * Carries one crash report for upload, with every part stored as a JSON string. The constructor
 * snapshots network, client and device info at that moment and serializes the parts passed in.
 * toJson parses the strings back into the upload shape. The Builder gathers the optional parts,
 * taking the cached geolocation when the builder is created, and build passes them all to the
 * constructor.
 */
package io.peltadex.crash.entities;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidUserInfo;
import io.peltadex.crash.actionlog.ActionLog;
import io.peltadex.crash.environments.ActivityStackInfo;
import io.peltadex.crash.environments.ClientInfo;
import io.peltadex.crash.environments.DeviceInfo;
import io.peltadex.crash.environments.ExceptionInfo;
import io.peltadex.crash.environments.GeolocationInfo;
import io.peltadex.crash.environments.NetworkInfo;
import io.peltadex.crash.utils.JsonUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에 업로드할 Crash 포맷 클래스입니다.
 */
public class CrashReport implements Serializable {
  /**
   * A fresh random id per instance, sent as data.uuid.
   */
  private String uuid = UUID.randomUUID().toString();
  private String identifier;
  private String network;
  private String client;
  private String environment;
  private String user;
  private String geolocation;
  private String activityStack;
  private String userCustomData;
  private String exceptionInfo;
  private String actionLogs;
  private String createdAt;

  public CrashReport(
      SolidClient client,
      String identifier,
      GeolocationInfo geolocationInfo,
      SolidUserInfo userInfo,
      ExceptionInfo exceptionInfo,
      ActivityStackInfo activityStackInfo,
      List<ActionLog> actionLogs,
      JSONObject userCustomData) {
    this.identifier = identifier;

    // Network, client and device state are read here, at build time, not when the Builder was
    // created.
    this.network = robustToString(NetworkInfo.create(client).toJSONObject());
    this.client = robustToString(ClientInfo.create(client).toJSONObject());
    this.environment = robustToString(DeviceInfo.create(client).toJSONObject());
    this.geolocation = robustToString(geolocationInfo != null ? geolocationInfo.toJSONObject() : null);
    this.user = robustToString(userInfo != null ? userInfo.toJSONObject() : null);
    // Absent parts stay null; robustToString also turns any failure while serializing into null.
    this.exceptionInfo = robustToString(exceptionInfo != null ? exceptionInfo.toJSONArray() : null);
    this.activityStack = robustToString(activityStackInfo != null ? activityStackInfo.toJSONArray() : null);
    this.userCustomData = (userCustomData != null ? userCustomData.toString() : null);

    JSONArray array = new JSONArray();
    if (actionLogs != null) {
      for (ActionLog actionLog : actionLogs) {
        array.put(actionLog.toJSONObject());
      }
    }
    // Always a JSON array string, "[]" when no logs were given.
    this.actionLogs = array.toString();

    GregorianCalendar calendar = new GregorianCalendar();
    SimpleDateFormat sdf = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
    // createdAt is formatted in UTC whatever the device's time zone.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    this.createdAt = sdf.format(calendar.getTimeInMillis());
  }

  public String getUuid() {
    return uuid;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  /**
   * Produces {"data": {...}, "user_uid", "created_at"}. A null part becomes JSON null, except
   * activity_stack, which becomes an empty array. Any string that fails to parse makes the whole
   * method return null.
   */
  public JSONObject toJson() {
    try {
      JSONObject data = new JSONObject();
      data.put("client", client != null ? new JSONObject(client) : JSONObject.NULL);
      data.put("network", network != null ? new JSONObject(network) : JSONObject.NULL);
      data.put("environment", environment != null ? new JSONObject(environment) : JSONObject.NULL);
      data.put("user", user != null ? new JSONObject(user) : JSONObject.NULL);
      data.put("geolocation", geolocation != null ? new JSONObject(geolocation) : JSONObject.NULL);
      data.put("activity_stack", activityStack != null ? new JSONArray(activityStack) : new JSONArray());
      data.put("user_custom_data", userCustomData != null ? new JSONObject(userCustomData) : JSONObject.NULL);
      data.put("error", exceptionInfo != null ? new JSONArray(exceptionInfo) : JSONObject.NULL);
      data.put("action_logs", actionLogs != null ? new JSONArray(actionLogs) : JSONObject.NULL);
      data.put("uuid", JsonUtils.wrapNull(uuid));

      JSONObject result = new JSONObject();
      result.put("data", data);
      result.put("user_uid", JsonUtils.wrapNull(identifier));
      result.put("created_at", JsonUtils.wrapNull(createdAt));

      return result;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A null argument throws inside the try and is caught, so null in gives null out, as does any
   * exception thrown by toString.
   */
  private static String robustToString(Object obj) {
    try {
      return obj.toString();
    } catch (Throwable t) {
    }
    return null;
  }


  public static class Builder {
    SolidClient client;
    String identifier;
    GeolocationInfo geolocationInfo;
    SolidUserInfo userInfo;
    ExceptionInfo exceptionInfo;
    ActivityStackInfo activityStackInfo;
    JSONObject userCustomData;
    List<ActionLog> actionLogs;

    public Builder(SolidClient client, String identifier) {
      this.client = client;
      this.identifier = identifier;
      this.actionLogs = new ArrayList<>();
      // Geolocation is fixed when the builder is made, not when build runs.
      this.geolocationInfo = GeolocationInfo.getCachedInstance();
    }

    /**
     * Each call replaces any exception set before.
     */
    public Builder setException(Thread thread, Throwable e) {
      this.exceptionInfo = ExceptionInfo.create(client, thread, e);
      return this;
    }

    public Builder appendUser(SolidUserInfo user) {
      this.userInfo = user;
      return this;
    }

    public Builder appendActivityStackInfo(ActivityStackInfo info) {
      this.activityStackInfo = info;
      return this;
    }

    public Builder appendUserCustomData(JSONObject data) {
      // An empty object counts as no data, so user_custom_data is sent as JSON null.
      if (data != null && data.length() > 0) {
        this.userCustomData = data;
      } else {
        this.userCustomData = null;
      }
      return this;
    }


    /**
     * Calls accumulate in order; a null list is ignored.
     */
    public Builder appendActionLogs(List<ActionLog> actionLogs) {
      if (actionLogs != null) {
        this.actionLogs.addAll(actionLogs);
      }
      return this;
    }

    public CrashReport build() {
      return new CrashReport(
          client,
          identifier,
          geolocationInfo,
          userInfo,
          exceptionInfo,
          activityStackInfo,
          actionLogs,
          userCustomData);
    }
  }
}
