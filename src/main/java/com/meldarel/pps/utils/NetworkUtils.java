/*
 * Provides the app's HTTP helpers: connectivity checks through ConnectivityManager, GET and POST
 * calls through Apache HttpClient, and HttpURLConnection downloads to a file or to a byte array.
 * Each GET or POST call does the same steps: it checks connectivity, builds a fresh client with
 * 60-second timeouts, and returns the body only for status 200. On every other outcome it returns
 * null, and it shuts the client's connection manager down in finally. The multipart POST bodies
 * are built by hand around one random boundary that is fixed for the life of the class. The file
 * download stores each URL's total size and bytes written in static maps, which callers poll or
 * follow through a registered ProgressUpdate. Small parsers split "k=v&k=v" strings into pairs or
 * pick out single values.
 */
package com.meldarel.pps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * <b>概要：</b>网络基本接口<br>
 */
public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();
    // 超时时间
    public static final int HTTP_REQUEST_TIMEOUT_MS = 60 * 1000;

    // 分割线
    private static String BOUNDARY = UUID.randomUUID().toString();
    /**
     * PREFIX, BOUNDARY and LINE_END frame every multipart part. A part opens with "--" + BOUNDARY
     * + CRLF, and the body closes with "--" + BOUNDARY + "--" + CRLF. BOUNDARY is a random UUID
     * drawn once at class load, so every multipart request in the process shares it, and so does
     * CONTENT_TYPE_HEADER, which is built from it.
     */
    private static String PREFIX = "--";
    private static String LINE_END = "\r\n";
    /**
     * Joined with BOUNDARY into CONTENT_TYPE_HEADER, for example
     * "multipart/form-data;boundary=<uuid>". The multipart methods send that header so the server
     * can find the boundary inside the body.
     */
    private static String CONTENT_TYPE = "multipart/form-data";

    /**
     * Used in three places: the "Charsert" header value, the encoding of the URL-encoded form
     * POSTs, and the charset parameter on each multipart part's Content-Type line.
     */
    private static String CHARSET = "UTF-8";
    /**
     * Header name that the multipart methods pair with CONTENT_TYPE_HEADER.
     */
    public static String CON_TYPE = "Content-Type";

    // header内容类型
    public static String CONTENT_TYPE_HEADER = CONTENT_TYPE + ";boundary=" + BOUNDARY;
    // body内容头类型
    public static String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"updata\"; filename=\"";
    // body内容项
    public static String CONTENT_TYPE_BODY = "Content-Type: application/octet-stream; charset="
            + CHARSET + LINE_END;

    // body内容头类型
    public static String CONTENT_DISPOSITION_FORMAT = "Content-Disposition: form-data; name=\"%1$s\"; filename=\"";
    // body内容项
    public static String CONTENT_TYPE_BODY_FORMAT = "Content-Type: %1$s; charset="
            + CHARSET + LINE_END;


    // connection设置
    public static String CONNECTION = "connection";

    /**
     * Value for the CONNECTION header, which every POST method here sets.
     */
    public static String KEEP_ALIVE = "keep-alive";

    // 字符集设置
    public static String CHARSERT = "Charsert";

    /**
     * JPEG MIME type, a value that suits the contentType argument of sendFileByPost.
     */
    public static String CONTENT_TYPE_IMAGE = "image/jpeg";

    /**
     * Used with GET_APPEND_INFO to form a query suffix such as "?type=1&info=abc" after a base
     * URL. The values are joined as they are, with no URL encoding.
     */
    public static final String GET_APPEND_TYPE = "?type=";
    public static final String GET_APPEND_INFO = "&info=";

    /**
     * Builds a new DefaultHttpClient for each call and applies HTTP_REQUEST_TIMEOUT_MS (60 * 1000
     * = 60000 ms) to three limits: the connect, the socket read, and the wait for a connection
     * from the manager. Callers shut the client down afterwards, so no client is reused.
     */
    private HttpClient getHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Returns isAvailable() of the active network. When there is no active network,
     * getActiveNetworkInfo gives null and the result is false. Every request method calls this
     * first and gives up with null when it is false.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null) {
            return network.isAvailable();
        }

        return false;
    }

    /**
     * Same check as isNetworkConnected, but it asks about the Wi-Fi network type whether or not
     * that network is the active one. A null NetworkInfo gives false.
     */
    public static boolean isWIFIConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }

        return false;
    }

    /**
     * Same as isWIFIConnected, but for the mobile data network type.
     */
    public static boolean isMOBILEConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }

        return false;
    }


    /**
     * Fetches getStr with a GET and returns the raw response body, or null. It returns null when
     * there is no network, the URL is null or unparsable, the status is not 200, or any exception
     * occurs while executing or reading.
     */
    public byte[] getDataByGet(Context con, String getStr) {
        byte[] responseMessage = null;
        Log.d(TAG, "get address-------" + getStr);
        if (!isNetworkConnected(con)) {
            Log.w(TAG, "no avaliable network, stop trying to send the message");
            return responseMessage;
        }
        if (getStr == null)
            return responseMessage;

        HttpGet request = null;
        HttpClient client = null;
        HttpResponse httpResponse = null;
        try {
            try {
                // HttpGet throws on a string that is not a valid URI. Catching it here returns
                // null before any client is built, so the finally block finds client still null
                // and has nothing to release.
                request = new HttpGet(getStr);
            } catch (Exception e) {
                Log.e(TAG, "failed to get the info: " + getStr);
                return responseMessage;
            }
            client = getHttpClient();
            httpResponse = client.execute(request);

            int httpCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, leaves the result null without
            // reading the body.
            if (HttpStatus.SC_OK == httpCode) {
                HttpEntity httpEntity = httpResponse.getEntity();
                responseMessage = EntityUtils.toByteArray(httpEntity);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get the info: " + getStr);
        } finally {
            // Shuts down the connection manager of the client made for this call, which releases
            // its connections. This runs on success and on failure alike.
            if (client != null) {
                try {
                    client.getConnectionManager().closeExpiredConnections();
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return responseMessage;
    }

    public byte[] sendDataByPost(Context con, String postStr, byte[] load,
                                 String funName) {
        byte[] responseMessage = null;

        if (funName == null) {
            responseMessage = sendDataByPost(con, postStr, load);
        }

        return responseMessage;
    }


    /*******************************
     *
     * send data by post to the url
     *
     * return byte[], the return value from the url
     ******************************/
    public byte[] sendDataByPost(Context con, String postStr, String postConStr) {
        byte[] responseMessage = null;

        if (!isNetworkConnected(con)) {
            Log.w(TAG, "no avaliable network, stop trying to send the message");
            return responseMessage;
        }

        if (postStr == null) {
            return responseMessage;
        }

        HttpPost request = null;
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        try {
            try {
                request = new HttpPost(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                return responseMessage;
            }
            request.setHeader(CONNECTION, KEEP_ALIVE);
            request.setHeader(CHARSERT, CHARSET);
            // postConStr is parsed as "k=v&k=v" by httpParam2NameValuePair and re-encoded as a
            // UTF-8 form body. For example, "a=1&b=" is sent as the pairs (a,1) and (b,""). Pairs
            // that the parser drops, such as those with an empty key or more than one '=', are not
            // sent.
            request.setEntity(new UrlEncodedFormEntity(httpParam2NameValuePair(postConStr), CHARSET));

            client = getHttpClient();
            httpResponse = client.execute(request);

            if (httpResponse != null) {
                int httpCode = httpResponse.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == httpCode) {
                    entity = httpResponse.getEntity();
                    responseMessage = EntityUtils.toByteArray(entity);

                    // The UTF-8 decoding only feeds the debug log. The caller receives the raw
                    // bytes unchanged.
                    String beforePost = new String(responseMessage, "UTF-8");
                    Log.d(TAG, "before post str=" + beforePost);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    ClientConnectionManager mgr = client.getConnectionManager();
                    if (mgr != null) {
                        mgr.closeExpiredConnections();
                        mgr.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }

    /*******************************
     *
     * send data by post to the url
     *
     * return byte[], the return value from the url
     ******************************/
    public byte[] sendDataByPost(Context con, String postStr, ArrayList<NameValuePair> postConStr) {
        byte[] responseMessage = null;

        if (!isNetworkConnected(con)) {
            Log.w(TAG, "no avaliable network, stop trying to send the message");
            return responseMessage;
        }

        if (postStr == null) {
            return responseMessage;
        }

        HttpPost request = null;
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        try {
            try {
                request = new HttpPost(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                return responseMessage;
            }
            request.setHeader(CONNECTION, KEEP_ALIVE);
            request.setHeader(CHARSERT, CHARSET);
            // The caller's pairs are encoded exactly as given, with none of the filtering that the
            // String overload applies through httpParam2NameValuePair.
            request.setEntity(new UrlEncodedFormEntity(postConStr, CHARSET));

            client = getHttpClient();
            httpResponse = client.execute(request);

            if (httpResponse != null) {
                int httpCode = httpResponse.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == httpCode) {
                    entity = httpResponse.getEntity();
                    responseMessage = EntityUtils.toByteArray(entity);

                    String beforePost = new String(responseMessage, "UTF-8");
                    Log.d(TAG, "before post str=" + beforePost);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    ClientConnectionManager mgr = client.getConnectionManager();
                    if (mgr != null) {
                        mgr.closeExpiredConnections();
                        mgr.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }

    /*******************************
     *
     * send data by post to the url
     *
     * return byte[], the return value from the url
     ******************************/
    public byte[] sendDataByPost(Context con, String postStr, byte[] postCon) {
        byte[] responseMessage = null;

        if (!isNetworkConnected(con)) {
            Log.w(TAG, "no avaliable network, stop trying to send the message");
            return responseMessage;
        }

        if (postStr == null) {
            return responseMessage;
        }

        // A null payload is sent as an empty part, so its filename attribute becomes "0".
        if (postCon == null) {
            postCon = new byte[0];
        }

        HttpPost request = null;
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        try {
            try {
                request = new HttpPost(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                return responseMessage;
            }

            // The boundary in this header and the one written into the body below must be the same
            // BOUNDARY value, or the server cannot split the parts.
            request.setHeader(CON_TYPE, CONTENT_TYPE_HEADER);
            request.setHeader(CONNECTION, KEEP_ALIVE);
            request.setHeader(CHARSERT, CHARSET);

            // ByteArrayBuffer grows as each piece is appended, so starting at capacity 0 only
            // costs a reallocation on the first append.
            ByteArrayBuffer cache = new ByteArrayBuffer(0);
            byte[] temp = null;

            // Writes the part header with the payload length as the filename. For a 3-byte payload
            // this is "--<boundary>\r\nContent-Disposition: form-data; name="updata";
            // filename="3"\r\nContent-Type: application/octet-stream; charset=UTF-8\r\n\r\n".
            // CONTENT_TYPE_BODY already ends in CRLF, and the extra LINE_END adds the blank line
            // that separates the part headers from the content.
            temp = (PREFIX + BOUNDARY + LINE_END + CONTENT_DISPOSITION
                    + postCon.length + "\"" + LINE_END
                    + CONTENT_TYPE_BODY + LINE_END).getBytes();
            cache.append(temp, 0, temp.length);

            // 文件内容数据
            cache.append(postCon, 0, postCon.length);
            // This CRLF ends the content. It belongs to the delimiter that follows, so without it
            // the closing boundary would run into the payload bytes.
            temp = LINE_END.getBytes();
            cache.append(temp, 0, temp.length);

            // The closing delimiter has "--" on both sides of the boundary, which marks the end of
            // the multipart body.
            temp = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            cache.append(temp, 0, temp.length);

            // The logged text includes the payload bytes decoded as UTF-8, so binary content shows
            // up garbled in the log.
            String beforePost = new String(cache.toByteArray(), "UTF-8");
            Log.d(TAG, "before post str=" + beforePost);


            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(cache.toByteArray());
            request.setEntity(byteArrayEntity);

            client = getHttpClient();
            httpResponse = client.execute(request);

            if (httpResponse != null) {
                int httpCode = httpResponse.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == httpCode) {
                    entity = httpResponse.getEntity();
                    responseMessage = EntityUtils.toByteArray(entity);

                    String resStr = new String(responseMessage, "UTF-8");
                    Log.d(TAG, "before post str=" + resStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    ClientConnectionManager mgr = client.getConnectionManager();
                    if (mgr != null) {
                        mgr.closeExpiredConnections();
                        mgr.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }

    /*******************************
     *
     * send data by post to the url
     *
     * return byte[], the return value from the url
     ******************************/
    public byte[] sendFileByPost(Context con, String postStr,
                                 String contentType, String contentName, String postName,
                                 byte[] postCon) {
        byte[] responseMessage = null;

        if (!isNetworkConnected(con)) {
            Log.w(TAG, "no avaliable network, stop trying to send the message");
            return responseMessage;
        }

        if (postStr == null) {
            return responseMessage;
        }

        // A null payload is sent as an empty part with the given field name, filename and content
        // type.
        if (postCon == null) {
            postCon = new byte[0];
        }

        HttpPost request = null;
        HttpClient client = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        try {
            try {
                request = new HttpPost(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                return responseMessage;
            }

            request.setHeader(CON_TYPE, CONTENT_TYPE_HEADER);
            request.setHeader(CONNECTION, KEEP_ALIVE);
            request.setHeader(CHARSERT, CHARSET);

            ByteArrayBuffer cache = new ByteArrayBuffer(0);
            byte[] temp = null;

            // Same framing as the byte-array overload, but the caller chooses the field name,
            // filename and content type. For example, contentName "file", postName "a.jpg" and
            // contentType "image/jpeg" give the lines 'Content-Disposition: form-data;
            // name="file"; filename="a.jpg"' and 'Content-Type: image/jpeg; charset=UTF-8',
            // followed by a blank line and then the payload.
            temp = (PREFIX + BOUNDARY
                    + LINE_END
                    + String.format(CONTENT_DISPOSITION_FORMAT, contentName)
                    + postName
                    + "\""
                    + LINE_END
                    + String.format(CONTENT_TYPE_BODY_FORMAT, contentType)
                    + LINE_END)
                    .getBytes();
            cache.append(temp, 0, temp.length);
            // 文件内容数据
            cache.append(postCon, 0, postCon.length);
            temp = LINE_END.getBytes();
            cache.append(temp, 0, temp.length);

            temp = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            cache.append(temp, 0, temp.length);

            String beforePost = new String(cache.toByteArray(), "UTF-8");

            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(cache.toByteArray());
            request.setEntity(byteArrayEntity);

            client = getHttpClient();
            httpResponse = client.execute(request);

            if (httpResponse != null) {
                int httpCode = httpResponse.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == httpCode) {
                    entity = httpResponse.getEntity();
                    responseMessage = EntityUtils.toByteArray(entity);

                    String resStr = new String(responseMessage, "UTF-8");
                    Log.d(TAG, "response str=" + resStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    ClientConnectionManager mgr = client.getConnectionManager();
                    if (mgr != null) {
                        mgr.closeExpiredConnections();
                        mgr.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }

    /**
     * Maps each URL to the Content-Length recorded by download(String, String). The entries stay
     * after the transfer ends, so finished URLs are still listed.
     */
    private static HashMap<String, Integer> sDirectDownloadMap = new HashMap<>();
    /**
     * Maps each URL to the bytes written so far. It is updated after every chunk of the file
     * download.
     */
    private static HashMap<String, Integer> sDirectDownloadProgressMap = new HashMap<>();

    /**
     * Maps each URL to the ProgressUpdate registered for it. The file download looks it up by URL
     * once, before it starts copying.
     */
    private static HashMap<String, ProgressUpdate> sDirectDownloadListeners = new HashMap<>();

    /**
     * Returns the live static map itself, so any change the caller makes alters what this class
     * reports.
     */
    public static Map<String, Integer> getDownloadMap() {
        return sDirectDownloadMap;
    }

    /**
     * Copies the keys of the size map into a new list. An empty map gives an empty list, and the
     * order follows HashMap iteration.
     */
    public static List<String> getDownloadList() {
        List<String> list = new ArrayList<>();
        if (sDirectDownloadMap.size() > 0) {
            Set<String> keyset = sDirectDownloadMap.keySet();
            Iterator<String> it = keyset.iterator();

            while (it.hasNext()) {
                list.add(it.next());
            }

            return list;
        }

        return list;
    }

    /**
     * Unboxes the entry stored by the file download. For a URL with no entry, get returns null and
     * the unboxing throws NullPointerException. That includes a URL whose file was skipped because
     * it already matched the Content-Length.
     */
    public static int getDirectDownloadSize(String url) {
        return sDirectDownloadMap.get(url).intValue();
    }

    /**
     * The progress entry appears only after the first chunk is written. Before that, this throws
     * NullPointerException too.
     */
    public static int getDirectDownloadCompleted(String url) {
        return sDirectDownloadProgressMap.get(url).intValue();
    }

    /**
     * Replaces any earlier listener for the same URL. Only download(String, String) reads this
     * map.
     */
    public static void setDirectDownloadCallback(String url, ProgressUpdate listener) {
        sDirectDownloadListeners.put(url, listener);
    }

    /**
     * Direct download path to file.
     */
    public synchronized static boolean download(String strURL, String strPath) {
        // ret starts as true and becomes false only in the catch blocks, so both a skipped
        // transfer and a completed one return true.
        boolean ret = true;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            URL myFileUrl = null;
            myFileUrl = new URL(strURL);
            File file = new File(strPath);
            // Creating the file first means a new file has length 0 in the comparison below.
            if (!file.exists()) {
                file.createNewFile();
            }
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            // Connect and read limits of 300000 ms (5 minutes), separate from the
            // HTTP_REQUEST_TIMEOUT_MS used by the HttpClient methods.
            conn.setConnectTimeout(300000);
            conn.setReadTimeout(300000);
            conn.connect();
            is = conn.getInputStream();
            int completed = 0;
            int length = conn.getContentLength();
            // Skips the transfer when the file on disk already has the reported length. For
            // example, a 1000-byte file and a Content-Length of 1000 return true without reading,
            // with no map entries and no listener calls. file.length() is never negative, so an
            // unknown length of -1 never matches here.
            if (file.length() == length) {
                is.close();
                conn.disconnect();
                ret = true;
            } else {
                // The size is stored before the first chunk, so getDirectDownloadSize works while
                // the copy runs. The stored value can be -1 when the length is unknown.
                sDirectDownloadMap.put(strURL, length);
                // Read buffer of 524288 bytes (512 KiB).
                byte[] temp = new byte[524288];
                int i = 0;
                // This FileOutputStream does not append, so a mismatched existing file is
                // truncated and rewritten from the start.
                os = new FileOutputStream(file);
                // An unknown length (-1) is copied too, to the end of the stream.
                // The listener is read once, so it must be registered through
                // setDirectDownloadCallback before the download starts.
                ProgressUpdate listener = sDirectDownloadListeners.get(strURL);
                while ((i = is.read(temp)) > 0) {
                    os.write(temp, 0, i);
                    completed += i;
                    // The progress map is updated before the listener is called, so a listener
                    // that polls getDirectDownloadCompleted sees the same count it was passed.
                    sDirectDownloadProgressMap.put(strURL, completed);
                    if (listener != null) {
                        listener.updateProgress(strURL, length, completed);
                    }
                }

                if (listener != null) {
                    listener.endDownload();
                }
                is.close();
                os.close();
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            // After a failed read or write, what is still open is closed here.
            closeQuietly(is, os, conn);
        }
        return ret;
    }

    /**
     * Direct download to byte buffer.
     */
    public synchronized static byte[] download(String strURL, ProgressUpdate progressUpdate) {
        // An unparsable URL returns null before any connection is opened or any callback is made.
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(strURL);
        } catch (MalformedURLException e2) {
            return null;
        }

        byte[] imgData = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(300000);
            conn.setReadTimeout(300000);
            conn.connect();
            is = conn.getInputStream();
            int completed = 0;
            int length = conn.getContentLength();
            // This 512-byte chunk size is the value preDownload receives as its second argument.
            // The first argument, length, is -1 when the server sends no Content-Length.
            byte[] temp = new byte[512];
            int i = 0;
            if (null != progressUpdate) {
                progressUpdate.preDownload(length, temp.length);
            }

            // An unknown length (-1) is read too, to the end of the stream.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((i = is.read(temp)) != -1) {
                output.write(temp, 0, i);
                completed += i;
                if (null != progressUpdate) {
                    progressUpdate.updateProgress(strURL, length, completed);
                }
            }
            // The whole body is held in memory in the ByteArrayOutputStream, then copied out as
            // the result.
            imgData = output.toByteArray();
            if (null != progressUpdate && null != imgData) {
                progressUpdate.endDownload();
            }
            output.close();
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
            // After any I/O failure, the partial data is dropped and the caller gets null.
            // endDownload is then not called.
            imgData = null;
        } finally {
            closeQuietly(is, null, conn);
        }

        return imgData;
    }

    /** Closes the streams (null or already closed is fine) and disconnects conn. */
    private static void closeQuietly(InputStream is, OutputStream os, HttpURLConnection conn) {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The disconnect runs even when closing a stream threw.
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Splits a "k=v&k=v" string into pairs and returns null for null input. For example,
     * "a=1&b=&=x&c=1=2&d" gives [(a,1), (b,"")]. Here "b=" splits to ["b"], since split drops
     * trailing empty strings. "=x" has an empty key, "c=1=2" splits into three parts, and "d" has
     * no '=', so all three are skipped.
     */
    public static ArrayList<NameValuePair> httpParam2NameValuePair(String str) {
        if (str == null) {
            return null;
        }
        ArrayList<NameValuePair> ret = new ArrayList<>();
        try {
            String[] arrStr = str.split("&");

            for (int i = 0; i < arrStr.length; i++) {
                // The length check drops a lone "=", which would otherwise split into an empty
                // array.
                if (arrStr[i].contains("=") && arrStr[i].length() > 1) {
                    String[] arrKeyValue = arrStr[i].split("=");
                    if (arrKeyValue.length > 0 && arrKeyValue[0].length() > 0) {
                        if (arrKeyValue.length == 1) {
                            ret.add(new BasicNameValuePair(arrKeyValue[0], ""));
                        } else if (arrKeyValue.length == 2) {
                            ret.add(new BasicNameValuePair(arrKeyValue[0], arrKeyValue[1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the value of the first pair whose key equals key, parsed with the same rules as
     * httpParam2NameValuePair. For example, ("a=1&b=2", "b") gives "2". A pair like "b=" splits
     * into one part and is never matched, so an empty value returns null, the same as a missing
     * key.
     */
    public static String getValueFormHttpParams(String httpString, String key) {
        if (httpString == null) {
            return null;
        }

        String ret = null;
        try {
            String[] arrStr = httpString.split("&");

            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].contains("=") && arrStr[i].length() > 1) {
                    String[] arrKeyValue = arrStr[i].split("=");
                    if (arrKeyValue.length > 0 && arrKeyValue[0].length() > 0) {
                        if (arrKeyValue.length == 2 && arrKeyValue[0].equals(key)) {
                            ret = arrKeyValue[1];
                            return ret;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String[] url2StringArray(String url) {
        if (url == null)
            return null;

        if (!url.contains("?")) {
            return new String[]{url};
        }

        return url.split("\\?");
    }
}
