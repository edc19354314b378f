/*
 * Reads an HTTP response body as a JSON array, splits it into ordinary messages and a "last_id"
 * marker, and hands both to the owning MessageQueue. The whole read and hand-off happen while
 * holding the queue's lock. A null stream is reported to the queue as no content.
 */
package com.obrorio.android.message;

import com.obrorio.android.net.HttpClient;
import com.obrorio.android.util.ConfigValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler that reads a JSON array of messages from the response stream
 * and passes them, together with the last message id, to
 * {@link MessageQueue#handleMessages(JSONObject[], long)}.
 */
final class MessageStreamHandler implements HttpClient.ResponseHandler {
    private MessageQueue owner = null;

    MessageStreamHandler(MessageQueue owner) {
        this.owner = owner;
    }

    /**
     * @return {@code false} if the response could not be read or has no last message id,
     * {@code true} otherwise
     */
    @Override
    public final boolean onResponse(String url, InputStream stream) {
        if (stream != null) {
            try {
                // Locking the owner keeps this read and the handleMessages call from interleaving
                // with other code that synchronizes on the queue.
                synchronized (owner) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
                    StringBuffer responseStrBuilder = new StringBuffer();

                    String inputStr;
                    // Lines are joined without separators, which is harmless for JSON because its
                    // line breaks can only sit between tokens.
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }

                    streamReader.close();
                    String responseStr = responseStrBuilder.toString();
                    JSONArray jsonMessages = new JSONArray(responseStr);

                    ArrayList<JSONObject> messageList = new ArrayList<JSONObject>();
                    Long lastMessageId = null;
                    for (int i = 0; i < jsonMessages.length(); i++) {
                        JSONObject jsonObject = jsonMessages.getJSONObject(i);
                        // Marker entries are not messages, and if several appear the last one
                        // wins. Example: [{"a":1},{"last_id":7},{"b":2}] gives two messages and id
                        // 7.
                        if (jsonObject.has("last_id")) {
                            lastMessageId = jsonObject.getLong("last_id");
                            continue;
                        }
                        messageList.add(jsonObject);
                    }

                    if (lastMessageId == null) {
                        owner.log.warn("last message id is not specified");
                        // Nothing is handed to the queue in this case.
                        return false;
                    }

                    JSONObject[] messages = new JSONObject[messageList.size()];
                    messageList.toArray(messages);

                    owner.handleMessages(messages, lastMessageId);
                }
            }
            catch (IOException e) {
                owner.log.report(e);
                return false;
            }
            catch (JSONException e) {
                owner.log.report(e);
                return false;
            }
            finally {
                // Runs on every exit, including the early false returns.
                ConfigValues.closeQuietly(stream);
            }
        } else {
            // A missing body still counts as handled, so the method returns true.
            owner.onNoContent();
        }
        return true;
    }
}
