package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * One object of the server's "data" list, kept as it came.
 */
public class JsonResponse {

    public JsonObject self;

    public JsonResponse(JsonObject self) {
        this.self = self;
    }
}
