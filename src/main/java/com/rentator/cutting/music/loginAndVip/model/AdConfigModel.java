package com.rentator.cutting.music.loginAndVip.model;

/**
 * 配置查询(queryConfigByKey)和注销账号的应答：code 200 为成功；
 * value 为所查配置的值（adSwitch："1" 开启广告，"0" 关闭广告）
 */
public class AdConfigModel {
    private int code;
    private String msg;
    private String value;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
