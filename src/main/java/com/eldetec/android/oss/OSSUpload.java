/*
 * Uploads local files to an Alibaba Cloud OSS bucket in the background, and reports progress, the
 * stored key or a failure through an OnOSSUploadCallback. The shared instance from getUpload needs
 * init once to build the client. That client uses either the fixed key pair or, when a URL is
 * given, temporary tokens fetched from it; request throws until init has run. Each request builds
 * an object key from the catalog, today's date and a random UUID name that keeps the file's
 * extension. It then gives the client two inner adapters that forward its events to the caller's
 * callback.
 */
package com.eldetec.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alranex.android.geek.utils.JSONUtil;
import com.alranex.android.geek.utils.PrintUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class OSSUpload {
    private static final String ACCESSKEY_ID = "";//AccessKeyId 阿里云OSS账号密钥
    private static final String ACCESS_KEYSECRET = "";//AccessKeySecret 阿里云OSS账号密钥
    private static final String ENDPOINT = "https://oss-cn-hangzhou.aliyuncs.com";
    /**
     * Every upload goes into this one bucket; only the object key varies.
     */
    private static final String BUCKET_NAME = "cengcengoss";//Bucket

    /**
     * Stays null until init builds it, which request checks before each upload.
     */
    private OSS oss;

    private static OSSUpload ossUpload;

    /**
     * The outer test skips the lock once the instance exists, and the inner test stops two threads
     * that both saw null from each making an instance.
     */
    public static OSSUpload getUpload() {
        if (ossUpload == null) {
            synchronized (OSSUpload.class) {
                if (ossUpload == null) {
                    ossUpload = new OSSUpload();
                }
            }
        }
        return ossUpload;
    }

    public void init(Context context) {
        // A null token URL selects the fixed key pair credentials.
        init(context, null);
    }

    /**
     * 初始化
     * 无获取秘钥地址时使用明文AK/SK，否则从该地址获取STS token
     *
     * @param ossTokenUrl 获取秘钥地址
     */
    public void init(Context context, final String ossTokenUrl) {
        // Once the client exists, later calls do nothing, even with a different context or URL.
        if (oss == null) {
            OSSCredentialProvider credentialProvider;
            //使用自己的获取STSToken的类
            if (ossTokenUrl == null) {
                credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESSKEY_ID, ACCESS_KEYSECRET);
            } else {
                // The OSS SDK asks this provider for temporary credentials; the reply must be JSON
                // whose data object has accessKeyId, accessKeySecret, securityToken and
                // expiration.
                credentialProvider = new OSSFederationCredentialProvider() {
                    @Override
                    public OSSFederationToken getFederationToken() {
                        // 实现获取token的场景。
                        OSSFederationToken token = null;
                        try {
                            URL stsUrl = new URL(ossTokenUrl);
                            HttpURLConnection conn = (HttpURLConnection) stsUrl.openConnection();
                            String jsonText = IOUtils.readStreamAsString(conn.getInputStream(), "utf-8");
                            PrintUtil.log("oss:response received");
                            JSONObject jsonObjs = new JSONObject(jsonText).getJSONObject("data");

                            String ak = jsonObjs.getString("accessKeyId");
                            String sk = jsonObjs.getString("accessKeySecret");
                            String token1 = jsonObjs.getString("securityToken");
                            String expiration = jsonObjs.getString("expiration");
                            token = new OSSFederationToken(ak, sk, token1, expiration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return token;
                    }
                };
            }
            ClientConfiguration conf = new ClientConfiguration();
            // Both timeouts are in milliseconds: 15 * 1000 is 15 seconds.
            conf.setConnectionTimeout(15 * 1000); // 设置全局网络连接超时时间
            conf.setSocketTimeout(15 * 1000); // 设置全局socket超时时间
            conf.setMaxConcurrentRequest(3); // 设置最大并发请求数
            conf.setMaxErrorRetry(3);

            oss = new OSSClient(context, ENDPOINT, credentialProvider, conf);
        }
    }

    /**
     * 以异步方式上传本地文件到Bucket
     *
     * @param catalog  服务器分区目录
     * @param filePath 上传文件的绝对路径
     */
    public OSSAsyncTask request(String catalog, String filePath, OnOSSUploadCallback onOSSUploadCallback) {
        // request must follow init; without it the call fails at once with an unchecked exception.
        if (oss == null) {
            throw new RuntimeException("OSS No initialization");
        }
        // The extension is the text after the last '.' of the file name, e.g. "/sdcard/a.jpg" gives
        // "jpg". With no dot in the name, lastIndexOf is -1, so the whole name becomes the
        // extension; a dot in a folder name never counts.
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        String type = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        StringBuilder objectKeyBuf = new StringBuilder(catalog + "/");
        String imgName = UUID.randomUUID().toString() + "." + type;
        // The key reads catalog/yyyy/MM/dd/uuid.ext, with the date in the device's default time
        // zone, e.g. img/yyyy/MM/dd/<uuid>.jpg for catalog "img". The random UUID gives two
        // uploads of the same file different keys.
        objectKeyBuf.append(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/");
        objectKeyBuf.append(imgName);
        MyProgressCallback progressCallback = new MyProgressCallback(onOSSUploadCallback);
        MyCompletedCallback completedCallback = new MyCompletedCallback(onOSSUploadCallback);

        // The data still comes from the given path; only the stored name differs from the local
        // file name.
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, objectKeyBuf.toString(), filePath);
        put.setProgressCallback(progressCallback);
        // Returns without waiting for the upload; results arrive later through the two adapters.
        return oss.asyncPutObject(put, completedCallback);
    }

    private class MyProgressCallback implements OSSProgressCallback<PutObjectRequest> {

        /**
         * May be null; events are then dropped instead of forwarded.
         */
        private OnOSSUploadCallback onOSSUploadCallback;

        public MyProgressCallback(OnOSSUploadCallback onOSSUploadCallback) {
            this.onOSSUploadCallback = onOSSUploadCallback;
        }

        @Override
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            if (onOSSUploadCallback != null) {
                // The ratio is taken in double and cut down by the int cast, e.g. 512 of 2048
                // bytes gives 25, and 2047 of 2048 gives 99. With totalSize 0, 0/0 is NaN, which
                // casts to 0.
                onOSSUploadCallback.onProgress(currentSize, totalSize, (int) (Double.valueOf(currentSize) / Double.valueOf(totalSize) * 100));
            }
        }
    }

    private class MyCompletedCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

        private OnOSSUploadCallback onOSSUploadCallback;

        public MyCompletedCallback(OnOSSUploadCallback onOSSUploadCallback) {
            this.onOSSUploadCallback = onOSSUploadCallback;
        }

        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            if (onOSSUploadCallback != null) {
                // Passes back the generated key, the caller's only way to learn where the file was
                // stored.
                onOSSUploadCallback.onSuccess(request.getObjectKey());
            }
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
            // Either exception may be null, since the SDK fills clientException for local or
            // network errors and serviceException for errors returned by the service.
            PrintUtil.log("request:" + JSONUtil.toString(request) + "\n" + "clientException:" + JSONUtil.toString(clientException) + "\n" + "ServiceException:" + JSONUtil.toString(serviceException));
            if (onOSSUploadCallback != null) {
                // The caller gets no details; they exist only in the log line above.
                onOSSUploadCallback.onFailure();
            }
        }
    }

    /**
     * Callers implement this for request: objectKey is the full key it built, and progress is a
     * whole percent.
     */
    public interface OnOSSUploadCallback {
        void onSuccess(String objectKey);

        void onProgress(long currentSize, long totalSize, int progress);

        void onFailure();
    }
}
