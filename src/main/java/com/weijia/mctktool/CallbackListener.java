/*
 * MCTKUtils reports every result, failures included, through onFinish only.
 */
package com.weijia.mctktool;

import com.alibaba.fastjson.JSONObject;

/**
 * 结果回调：response 含 code、data、msg
 */
public interface CallbackListener {

    void onFinish(JSONObject response);

    void onError(Exception e);
}
