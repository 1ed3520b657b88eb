/*
 * Converts a JSON array of server message objects into ChatMsg instances, one per object entry.
 * Each ChatMsg is built from the constructor fields and then completed with setters read from the
 * same JSON object.
 */
package com.baidu.android.imsdk.internal;

import android.content.Context;
import android.util.Log;

import com.baidu.android.imsdk.ChatMsg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the server's messages into ChatMsg objects. A message in JSON carries the message columns
 * under their names: msgid, category, type, contacter, from_user, content, time, status, is_read
 * and cmd (-1 when absent: an ordinary message, not a notice).
 */
public class MessageParser {
    private static final String TAG = "MessageParser";

    /** Never null; entries that are not objects are skipped. */
    public static ArrayList<ChatMsg> parserMessage(Context context, JSONArray msgArray) {
        ArrayList<ChatMsg> msgs = new ArrayList<ChatMsg>();
        // The null check sits in the loop condition, so a null array yields an empty list instead
        // of throwing.
        for (int i = 0; null != msgArray && i < msgArray.length(); i++) {
            JSONObject obj = msgArray.optJSONObject(i);
            if (null == obj) {
                Log.w(TAG, "not a message: " + msgArray.opt(i));
                continue;
            }
            // The opt getters return defaults when a key is missing or can't be converted, so a
            // partial object still becomes a message.
            ChatMsg msg = new ChatMsg(obj.optInt("category"), obj.optInt("type"),
                    obj.optLong("contacter"), obj.optLong("from_user"), obj.optString("content"));
            msg.setMsgId(obj.optLong("msgid"));
            msg.setMsgTime(obj.optLong("time"));
            msg.setStatus(obj.optInt("status"));
            msg.setMsgReaded(obj.optInt("is_read"));
            // The explicit fallback of -1 keeps an absent cmd apart from a real value of 0.
            msg.setNotifyCmd(obj.optInt("cmd", -1));
            msgs.add(msg);
        }
        return msgs;
    }
}
