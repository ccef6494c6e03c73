package com.pelraren.gmsdk.bean.reply;

/**
 * 所有回复包的基类; action 字段由各子类声明
 */
public class Packet {
}
