/* Stand-in for AEM Guides (com.adobe.dxml): an API error, written as JSON. */
package com.adobe.dxml.common.dto.error;

import com.google.gson.JsonObject;

public class DxmlApiError {
    private final DxmlErrorCodes code;
    private final String message;

    public DxmlApiError(DxmlErrorCodes code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code.name());
        json.addProperty("message", message);
        return json.toString();
    }
}
