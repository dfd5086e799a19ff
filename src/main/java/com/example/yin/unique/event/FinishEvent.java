package com.example.yin.unique.event;

/**
 * 活动销毁事件
 */
public class FinishEvent {

}
