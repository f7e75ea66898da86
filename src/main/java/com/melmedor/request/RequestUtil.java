/*
 * Blocking HTTP client over HttpURLConnection; the thread classes call it from worker threads.
 * Every public method builds a URL and an optional body, then goes through request, which attaches
 * the stored user token, sends the body and reads the success or error stream as UTF-8 text. A
 * null return means no response was obtained (an IOException). A server error status still returns
 * its body, so callers can parse the error message.
 */
package com.melmedor.request;

import com.melmedor.model.KeyValue;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

/**
 * 网络请求。返回服务器回答的内容（错误状态码的回答也返回），没有回答时返回null。
 * 用户登录后，每个请求都带上 Authorization: Bearer <token>
 */
public class RequestUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // GET url?k=v&...，kvs 可为null
    public static String getWithQueryParameter(String url, List<KeyValue> kvs) {
        // A null or empty list gives an empty query, and then no '?' is appended; e.g.
        // [(a,1),(b,"x y")] gives url?a=1&b=x+y.
        String query = encodeParameters(kvs);
        return request("GET", query.equals("") ? url : url + "?" + query, null, null);
    }

    // POST 表单
    public static String postWithParameters(String url, List<KeyValue> kvs) {
        // The form body is the same encoded query string sent as UTF-8 bytes; an empty list posts
        // an empty form.
        return request("POST", url, "application/x-www-form-urlencoded", encodeParameters(kvs).getBytes(UTF_8));
    }

    // GET url/v1/v2...
    public static String getWithUrlData(String url, List<String> values) {
        return request("GET", url + encodePath(values), null, null);
    }

    // POST url/v1/v2...
    public static String postWithUrlData(String url, List<String> values) {
        // An empty byte array, rather than null, still makes request open an output stream, so the
        // POST goes out with an empty body and no Content-Type.
        return request("POST", url + encodePath(values), null, new byte[0]);
    }

    // DELETE url/v1/v2...
    public static String deleteWithUrlData(String url, List<String> values) {
        return request("DELETE", url + encodePath(values), null, null);
    }

    // multipart/form-data 上传图片，每个文件一个名为 file 的部分
    public static String uploadImages(String url, File[] files) {
        // The boundary is made unique per call from the current time in milliseconds.
        String boundary = "----melmedor" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The whole multipart body is built in memory before connecting; every part is
            // labelled image/jpeg whatever the file holds.
            for (File file : files) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n";
                body.write(head.getBytes(UTF_8));
                body.write(readAll(new FileInputStream(file)));
                body.write("\r\n".getBytes(UTF_8));
            }
            // The closing delimiter is the boundary followed by two dashes, marking the end of all
            // parts.
            body.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return request("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static String request(String method, String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // The token is read from the user singleton on every call, so requests made after
            // logOut carry no Authorization header.
            String token = MelmedorUser.getInstance().userToken;
            if (!StringUtil.isEmpty(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // GET and DELETE pass a null body, so no output stream is opened for them.
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // getInputStream throws on 4xx and 5xx codes, so those bodies come from the error
            // stream; if that stream is null the result is an empty string, not null.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? "" : new String(readAll(in), UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 4 KB chunks until end of stream, then closes the input.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String encodeParameters(List<KeyValue> kvs) {
        StringBuilder sb = new StringBuilder();
        if (kvs != null) {
            for (KeyValue kv : kvs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(kv.key)).append('=').append(encode(kv.value));
            }
        }
        return sb.toString();
    }

    private static String encodePath(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append('/').append(encode(value));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this raw fallback is not expected to run.
            return s;
        }
    }
}
