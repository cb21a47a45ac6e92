/*
 * Static wrappers for the door-access HTTP calls. Each wrapper joins the host address, a path from
 * the shared ApiEndpoints and an encoded query built from the parameter map into one URL. It runs
 * that URL through HttpTask with a parser for the expected data type. In the result callback it
 * copies data, msg, code and success from the generic BaseHttpRsp into a typed response object for
 * the caller's callback. When the callback is null, the result is dropped.
 */
package com.welbefen.opendoor.data.api;

import android.net.Uri;

import com.welbefen.opendoor.data.net.ApiEndpoints;
import com.welbefen.opendoor.data.net.BleCodeParser;
import com.welbefen.opendoor.data.net.HttpTask;
import com.welbefen.opendoor.data.net.JsonParser;
import com.welbefen.opendoor.data.net.LogConfig;
import com.welbefen.opendoor.data.net.QrCodeParser;
import com.welbefen.opendoor.data.net.RecordListParser;
import com.welbefen.opendoor.data.bean.BaseHttpRsp;
import com.welbefen.opendoor.data.bean.BleCodeRsp;
import com.welbefen.opendoor.data.bean.GuestCodeData;
import com.welbefen.opendoor.data.bean.GuestCodeRsp;
import com.welbefen.opendoor.data.bean.OwnerQRcodData;
import com.welbefen.opendoor.data.bean.OwnerQrRsp;
import com.welbefen.opendoor.data.bean.RecordData;
import com.welbefen.opendoor.data.bean.RecordRsp;
import com.welbefen.opendoor.data.bean.StringRsp;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AjbInterface {
    /**
     * Singleton taken once when the class loads; each call reads its path field when it builds the
     * URL.
     */
    static ApiEndpoints endpoints = ApiEndpoints.getInstance();

    //添加参数到path
    private static String buildUrl(String path, Map<String, String> param) {
        // The map must be non-null. Keys and values are encoded with Uri.encode, each pair ends
        // with "&", and the last character is cut off. For example, "h/p" with {a="1 2"} gives
        // "h/p?a=1%202&" and then "h/p?a=1%202". An empty map gives "h/p?" and then "h/p". Pair
        // order follows the map's key iteration.
        Set<String> sets = param.keySet();
        StringBuilder urlSb = new StringBuilder();
        urlSb.append(path).append("?");
        for (String key : sets) {
            urlSb.append(Uri.encode(key)).append("=").append(Uri.encode(param.get(key))).append("&");
        }
        return urlSb.substring(0, urlSb.length() - 1).toString();
    }

    //获取业主二维码
    public static void getOwnerQRCode(String hostAddress, Map<String, String> param, final OwnerQRCallBack callBack) {
        // The typed response's status field receives BaseHttpRsp.success.
        String url = hostAddress + endpoints.ownerQrPath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new QrCodeParser(), new ResponseCallback<OwnerQRcodData>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<OwnerQRcodData> baseHttpRsp) {
                if (callBack != null) {
                    OwnerQrRsp rsp = new OwnerQrRsp();
                    rsp.data = baseHttpRsp.data;
                    rsp.msg = baseHttpRsp.msg;
                    rsp.code = baseHttpRsp.code;
                    rsp.status = baseHttpRsp.success;
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }

    //得到蓝牙码
    public static void getBleCodes(String hostAddress, Map<String, String> param, final BleCodeCallBack callBack) {
        // BleCodeParser produces the raw byte arrays that the callback passes on as List<byte[]>.
        String url = hostAddress + endpoints.bleCodesPath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new BleCodeParser(), new ResponseCallback<List<byte[]>>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<List<byte[]>> baseHttpRsp) {
                if (callBack != null) {
                    BleCodeRsp rsp = new BleCodeRsp();
                    // A null response becomes status false with msg "Network failed", so callBack
                    // still receives a BleCodeRsp with no data.
                    if (baseHttpRsp != null) {
                        rsp.data = baseHttpRsp.data;
                        rsp.msg = baseHttpRsp.msg;
                        rsp.status = baseHttpRsp.success;
                        rsp.code = baseHttpRsp.code;
                    }else {
                        rsp.status = false;
                        rsp.msg = "Network failed";
                    }
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }

    //创建访客码
    public static void getGuestCode(String hostAddress, Map<String, String> param, final GusetCodeCallBack callBack) {
        // Parsed with a generic JsonParser for GuestCodeData and returned as GuestCodeRsp.
        String url = hostAddress + endpoints.guestCodePath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new JsonParser<GuestCodeData>(), new ResponseCallback<GuestCodeData>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<GuestCodeData> baseHttpRsp) {
                if (callBack != null) {
                    GuestCodeRsp rsp = new GuestCodeRsp();
                    rsp.data = baseHttpRsp.data;
                    rsp.msg = baseHttpRsp.msg;
                    rsp.status = baseHttpRsp.success;
                    rsp.code = baseHttpRsp.code;
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }

    //日志查询
    public static void getRecordList(String hostAddress, Map<String, String> param, final RecordListCallBack callBack) {
        // RecordListParser yields a List<RecordData>, which is copied into RecordRsp.
        String url = hostAddress + endpoints.recordListPath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new RecordListParser(), new ResponseCallback<List<RecordData>>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<List<RecordData>> baseHttpRsp) {
                if (callBack != null) {
                    RecordRsp rsp = new RecordRsp();
                    rsp.data = baseHttpRsp.data;
                    rsp.msg = baseHttpRsp.msg;
                    rsp.status = baseHttpRsp.success;
                    rsp.code = baseHttpRsp.code;
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }

    //失效访客码
    public static void disableGuestCode(String hostAddress, Map<String, String> param, final BaseCallBack callBack) {
        // Same shape as deleteGuestCode: the String data comes back in a StringRsp through a
        // BaseCallBack, and only the endpoint path differs.
        String url = hostAddress + endpoints.disableGuestCodePath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new JsonParser<String>(), new ResponseCallback<String>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<String> baseHttpRsp) {
                if (callBack != null) {
                    StringRsp rsp = new StringRsp();
                    rsp.status = baseHttpRsp.success;
                    rsp.code = baseHttpRsp.code;
                    rsp.msg = baseHttpRsp.msg;
                    rsp.data = baseHttpRsp.data;
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }

    //删除访客码
    public static void deleteGuestCode(String hostAddress, Map<String, String> param, final BaseCallBack callBack) {
        // Uses deleteGuestCodePath; otherwise identical to disableGuestCode.
        String url = hostAddress + endpoints.deleteGuestCodePath;
        url = buildUrl(url, param);
        HttpTask task = new HttpTask(new JsonParser<String>(), new ResponseCallback<String>() {
            @Override
            public void onPostNetReq(BaseHttpRsp<String> baseHttpRsp) {
                if (callBack != null) {
                    StringRsp rsp = new StringRsp();
                    rsp.status = baseHttpRsp.success;
                    rsp.code = baseHttpRsp.code;
                    rsp.msg = baseHttpRsp.msg;
                    rsp.data = baseHttpRsp.data;
                    callBack.onCallBack(rsp);
                }
            }
        });
        task.execute(url);
    }


    /**
     * Passes 6 when true and 0 when false to LogConfig.setLevel; the setting is global, not per
     * request.
     */
    public static void setDebug(boolean isDebug) {
        if (isDebug) {
            LogConfig.setLevel(6);
        } else {
            LogConfig.setLevel(0);
        }
    }

}
