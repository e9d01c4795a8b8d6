package com.android.thinkive.framework.network;

import com.android.thinkive.framework.network.http.HttpRequestBean;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside framework's HTTP client: a POST off the main thread, with form fields,
 * or a JSON body for NetContentType.JSON, and the bean's headers. The JSON reply goes to
 * onResponse on the worker thread, any failure to onErrorResponse.
 */
public class NetWorkService {

    private static NetWorkService sInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "tk-network");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized NetWorkService getInstance() {
        if (sInstance == null) {
            sInstance = new NetWorkService();
        }
        return sInstance;
    }

    public void request(final HttpRequestBean bean, final ResponseListener<JSONObject> listener) {
        mExecutor.execute(() -> {
            JSONObject response;
            try {
                response = post(bean);
            } catch (Exception e) {
                listener.onErrorResponse(e);
                return;
            }
            listener.onResponse(response);
        });
    }

    private static JSONObject post(HttpRequestBean bean) throws Exception {
        Map<String, String> params = bean.getParam();
        String body;
        String contentType;
        if (bean.getNetContentType() == NetContentType.JSON) {
            body = params == null ? "{}" : new JSONObject(params).toString();
            contentType = "application/json; charset=UTF-8";
        } else {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            body = form.toString();
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(bean.getUrlAddress()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (bean.getHeader() != null) {
                for (Map.Entry<String, String> entry : bean.getHeader().entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new Exception("HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
