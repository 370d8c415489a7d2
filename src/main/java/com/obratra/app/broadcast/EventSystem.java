/*
 * Serializable event payloads for session, running-state, messaging and refresh notifications.
 * Four of the five JSON-built events read their fields from a msg sub-object. ReceiveMsg instead
 * reads count from the top level. The others carry plain values from the caller or no data at all,
 * acting as signals by their type alone.
 */
package com.obratra.app.broadcast;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class EventSystem {

  /**
   * 强制登出
   */
  public static class ForceSignout implements Serializable {
  }


  /**
   * 运行状态变化
   */
  public static class RunningStatusChange implements Serializable {
    public boolean isBackgroundRunning;

    public RunningStatusChange(boolean isBackgroundRunning) {
      this.isBackgroundRunning = isBackgroundRunning;
    }
  }

  /**
   * 会话状态更新
   */
  public static class SessionUpdate implements Serializable {
    public boolean valid;

    public SessionUpdate(boolean valid) {
      this.valid = valid;
    }
  }


  /**
   * 登陆失效
   */
  public static class SessionTimeout implements Serializable {
  }


  /**
   * 加好友请求
   */
  public static class FriendInvite implements Serializable {

    /**
     * 审核信息
     */
    public String checkInfo;

    /**
     * 邀请人姓名
     */
    public String inviterName;

    /**
     * Requires a msg object in the payload; fields missing inside it become null.
     */
    public FriendInvite(JSONObject obj) {
      JSONObject msg = obj.getJSONObject("msg");
      checkInfo = msg.getString("checkInfo");
      inviterName = msg.getString("inviterName");
    }
  }


  /**
   * 接收消息
   */
  public static class ReceiveMsg implements Serializable {
    public long msgId;
    public int count;

    /**
     * Unlike the other JSON events, count is read from the top level of obj rather than msg and is
     * 0 when absent; the id comes from the caller.
     */
    public ReceiveMsg(long msgId, JSONObject obj) {
      this.msgId = msgId;
      this.count = obj.getIntValue("count");
    }
  }


  /**
   * 撤回消息
   */
  public static class RecallMsg implements Serializable {
    public String msgid;

    public RecallMsg(String msgid) {
      this.msgid = msgid;
    }
  }


  /**
   * 接收工作组消息
   */
  public static class ReceiveAppMsg implements Serializable {
    public String appName;
    public long orgId;
    public String orgName;
    public String orgType;
    public String title;
    public String content;
    public JSONObject param;
    public int count;

    /**
     * Fields are copied from msg; orgId and count become 0 and the strings null when missing.
     */
    public ReceiveAppMsg(JSONObject obj) {
      JSONObject msg = obj.getJSONObject("msg");
      appName = msg.getString("appName");
      orgId = msg.getLongValue("orgId");
      orgName = msg.getString("orgName");
      orgType = msg.getString("orgType");
      title = msg.getString("title");
      content = msg.getString("content");
      // param is kept as the raw JSON object, or null when absent.
      param = msg.getJSONObject("param");
      count = msg.getIntValue("count");
    }
  }


  /**
   * 接收工作组反馈消息
   */
  public static class ReceiveAppFeedback implements Serializable {
    public long orgId;
    public String title;
    public String content;
    public int count;

    /**
     * Uses the same msg layout as ReceiveAppMsg but keeps only orgId, title, content and count.
     */
    public ReceiveAppFeedback(JSONObject obj) {
      JSONObject msg = obj.getJSONObject("msg");
      orgId = msg.getLongValue("orgId");
      title = msg.getString("title");
      content = msg.getString("content");
      count = msg.getIntValue("count");
    }
  }


  /**
   * 接收强推消息
   */
  public static class Notify implements Serializable {
    public String title;
    public String content;

    /**
     * Only title and content are read from msg; both are null when absent.
     */
    public Notify(JSONObject obj) {
      JSONObject msg = obj.getJSONObject("msg");
      title = msg.getString("title");
      content = msg.getString("content");
    }
  }


  /**
   * 列表刷新
   */
  public static class ListRefresh implements Serializable {
  }

  /**
   * 用户信息刷新
   */
  public static class UserRefresh implements Serializable {
  }
}
