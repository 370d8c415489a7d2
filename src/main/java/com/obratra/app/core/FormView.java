/*
 * Contract for views that write their state into a draft JSON object and directory, then restore
 * it.
 */
package com.obratra.app.core;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public interface FormView {

    void saveDraft(JSONObject temp, File dir);

    void restore(JSONObject temp, File dir);
}
