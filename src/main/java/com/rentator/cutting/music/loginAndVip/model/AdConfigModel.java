package com.rentator.cutting.music.loginAndVip.model;

/**
 * 配置查询(queryConfigByKey)和注销账号的应答：code 200 为成功；
 * value 为所查配置的值（adSwitch："1" 开启广告，"0" 关闭广告）
 */
public class AdConfigModel {
    private int code;
    private String value;

    public int getCode() { return code; }
    public String getValue() { return value; }
}
