/*
 * Report header that adds a user id and a DeviceInfo to the version, app id and app key passed to
 * BaseHeader. It also groups the nested value types used alongside it: events, error messages,
 * usage totals, key-value pairs and per-network traffic.
 */
package com.dortefen.wmdalite.datastruct.bean;

import java.util.ArrayList;

public class FullHeader extends BaseHeader {
    public String userid;

    public DeviceInfo info;

    public FullHeader(int version, String appid, String appkey, String uid, DeviceInfo info) {
        super(version, appid, appkey);
        this.userid = uid;
        this.info = info;
    }

    @Override
    public String toString() {
        // The device text is appended straight after the user id with no separator, and it is left
        // out when info is null.
        String result = "userid:" + userid;
        if (info != null) {
            result = result + info.toString();
        }

        return result;
    }

    public static class Event {
        public String id; // 事件id


        public int flag; //  事件类型,表示事件触发类型，值0代表自动注册的 事件，1代表手动调用API的事件，2代表页面事件，3代表错误事件

        public ArrayList<KeyValue> keyValues;
    }

    public static class ErrorMessage {
        public String time;

        public String context;

        public String stack;  // 堆栈信息

        public String desc;  //错误信息描述
    }

    /**
     * Has no setters, so the counts are fixed at construction; the no-argument constructor leaves
     * all three at zero.
     */
    public static class AppUsedInfo {
        private int otimes;

        private long used;

        private long pv;

        public AppUsedInfo() {
        }

        public AppUsedInfo(int otimes, long used, long pv) {
            this.otimes = otimes;
            this.used = used;
            this.pv = pv;
        }

        public int getOtimes() {
            return otimes;
        }

        public long getUsed() {
            return used;
        }

        public long getPv() {
            return pv;
        }
    }

    /**
     * Mutable string pair, used as the kv entries of EventParameter and the keyValues of Event.
     */
    public static class KeyValue {
        public String k;  // 参数name

        public String v;  // 参数value

        public KeyValue(String k, String v) {
            super();
            this.k = k;
            this.v = v;
        }

        public String getK() {
            return k;
        }

        public String getV() {
            return v;
        }

        public void setK(String k) {
            this.k = k;
        }

        public void setV(String v) {
            this.v = v;
        }

        public KeyValue() {
        }
    }

    /**
     * Instances reach DataStructManager.getReportInfo as the packageInfo list.
     */
    public static class NetStat {
        public String type;  // 网络类型

        public long used;  // 流量

        public NetStat(String type, long used) {
            this.type = type;
            this.used = used;
        }

    }
}
