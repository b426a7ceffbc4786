/*
 * Filled from the reply JSON by field name; it has only getters, so it is read-only here.
 */
package com.rentator.cutting.music.loginAndVip.model;

/**
 * 登录、注册、修改密码的应答：code 200 为成功，obj 为用户
 */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public User getObj() { return obj; }
}
