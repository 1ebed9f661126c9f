package com.dortefen.wmdalite.datastruct.bean;

/**
 * Package-private fields, so they can only be set from within this package.
 */
public class PageView {

    String time; // 访问页面的时间戳

    long used; //  从访问起始时间到访问结束时间的时长

    String url;  // 路径
}
