package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's login (see login.LoginManager): a Graph answer.
 */
public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + jsonObject + "}";
    }
}
