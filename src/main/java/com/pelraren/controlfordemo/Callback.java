package com.pelraren.controlfordemo;

/**
 * 字符串回调: HTTP 回复, 梯形计算结果 JSON, 或关闭信号 "end_curtain_alignment"
 */
public interface Callback {
    void handle(String response);
}
