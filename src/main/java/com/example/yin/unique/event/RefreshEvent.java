package com.example.yin.unique.event;

/**
 * 刷新事件
 * 
 */
public class RefreshEvent {

}
