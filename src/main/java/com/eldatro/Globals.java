/*
 * Integer message codes for network error, timeout, exception, success and failure, numbered
 * upward from 1000.
 */
package com.eldatro;

public class Globals {

    public final static int MSG_NETWORK_ERROR = 1000; //网络错误
    public final static int MSG_TIME_OUT = 1001; //超时
    public final static int MSG_EXCPTION = 1002; //程序出错
    public final static int MSG_SUCCESS = 1003; // 成功返回码
    public final static int MSG_FAILURE = 1004; // 失败返回码
}
