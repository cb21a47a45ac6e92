/*
 * Fetches one URL on a background thread, reads the whole body as UTF-8 and lets the given parser
 * build the result. The constructor ties the parser and the callback to the same type argument;
 * after that the raw fields carry them untyped.
 */
package com.welbefen.opendoor.data.net;

import android.os.AsyncTask;

import com.welbefen.opendoor.data.api.ResponseCallback;
import com.welbefen.opendoor.data.bean.BaseHttpRsp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request off the main thread: the answer is parsed into a BaseHttpRsp whose data type is
 * the callback's type argument, and handed to the callback on the main thread; null when the
 * request or the parsing fails.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class HttpTask extends AsyncTask<String, Void, BaseHttpRsp> {
    private static final String TAG = "HttpTask";
    private final JsonParser parser;
    private final ResponseCallback callback;

    public <T> HttpTask(JsonParser<T> parser, ResponseCallback<T> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    protected BaseHttpRsp doInBackground(String... urls) {
        // Only the first URL is fetched.
        LogConfig.d(TAG, "GET " + urls[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            String body = out.toString("UTF-8");
            LogConfig.d(TAG, "answer " + body);
            // Takes T from the callback class's first generic interface: for new
            // ResponseCallback<List<String>>() {...} this gives List<String>. A lambda, or a class
            // that lists another interface first, yields no such type, and the failed cast ends as
            // a null result.
            Type dataType = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
            return parser.parse(body, dataType);
        } catch (Exception e) {
            LogConfig.e(TAG, urls[0] + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(BaseHttpRsp rsp) {
        // Runs on the main thread after doInBackground, so the callback can touch views but must
        // handle null.
        callback.onPostNetReq(rsp);
    }
}
