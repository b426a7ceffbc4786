package com.rentator.cutting.music.ad;

/**
 * Description: 插屏广告播放完毕之后的消息通知
 */
public class ADDialogCloseEvent {
}
