package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed request: the HTTP status (0 when there was no answer), the server's message and the
 * body of the answer. The server answers an error with a JSON object whose "Message" is the text
 * for the user; the other keys of that object are read through getObj.
 */
public class ErrorMessage {
    private int statusCode;
    private String message;
    private String body;

    public ErrorMessage() {
        this(0, null, "");
    }

    public ErrorMessage(String message) {
        this(0, message, "");
    }

    public ErrorMessage(int statusCode, String message, String body) {
        this.statusCode = statusCode;
        this.message = message;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The server's text when it gave one, else the screen's own text.
     */
    public String getMessageOrDefault(String defaultMessage) {
        return (message == null || message.trim().isEmpty()) ? defaultMessage : message;
    }

    /**
     * The error body as a JSON object, or null when the answer was not one.
     */
    public JSONObject getObj() {
        try {
            return (body == null || body.isEmpty()) ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ErrorMessage{statusCode=" + statusCode + ", message='" + message + "', body='" + body + "'}";
    }
}
