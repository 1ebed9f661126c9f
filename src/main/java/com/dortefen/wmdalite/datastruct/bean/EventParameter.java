/*
 * Describes one tracked event as an id, a type flag, a timestamp string and a list of key-value
 * pairs. The flag takes one of the EVNET_ constants. All string constants except ERROR_STACK end
 * in a -string or -long suffix.
 */
package com.dortefen.wmdalite.datastruct.bean;

import java.util.ArrayList;

public class EventParameter {
    /**
     * The values 0 to 3 match the flag meanings listed for FullHeader.Event.flag: automatic,
     * manual API call, page and error.
     */
    public static final int EVNET_AUTO = 0;

    public static final int EVNET_MANU = 1;

    public static final int EVNET_PAGE = 2;

    public static final int EVNET_ERROR = 3;

    public static final String PAGE_URL = "url-string";

    public static final String PAGE_USED = "used-long";

    public static final String ERROR_CONTEXT = "context-string";

    public static final String ERROR_DESC = "desc-string";

    public static final String ERROR_STACK = "stack";

    public String id;  //事件id;

    public int flag;  //事件类型

    public String time;  // 时间戳

    public ArrayList<FullHeader.KeyValue> kv;

    public EventParameter() {
        super();
    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * kv is stored by reference, so later changes to the caller's list are visible through this
     * object.
     */
    public EventParameter(String id, int flag, String time, ArrayList<FullHeader.KeyValue> kv) {
        super();
        this.id = id;
        this.flag = flag;
        this.time = time;
        this.kv = kv;
    }
}
