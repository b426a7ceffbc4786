package com.rentator.cutting.music.ad;

/**
 * Description: 激励广告播放完毕之后的消息通知
 */

public class ADCloseEvent {
}
