/*
 * Parses a JSON call description into a class name ("clz"), a method name ("method") and an
 * optional args object. If parsing fails or a required key is absent, the error is printed and any
 * field not yet set stays null. args is also null when "args" is absent.
 */
package cn.brivovia.gamemanager.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JsCallRequest {

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSONObject getArgs() {
        return args;
    }

    private String className;
    private String methodName;
    private JSONObject args;

    public JsCallRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            className = obj.get("clz").toString();
            methodName = obj.get("method").toString();
            if (obj.has("args")) {
                args = obj.getJSONObject("args");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
