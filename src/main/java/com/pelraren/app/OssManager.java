/*
 * Wraps one Alibaba OSS client for asynchronous image uploads, with credentials fetched from an
 * STS token server. getInstance builds it on first use and later calls reuse it. uploadFile
 * derives the object key from a local path, and getImageUrl derives the public URL from the same
 * key, so both agree for a given path.
 */
package com.pelraren.app;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;
import com.pelraren.uttils.StringUtils;

public class OssManager {

    private static OssManager ossManager;
    private Context context;
    private OSS oss;

    /**
     * Lazy creation takes the application context from BaseApplication rather than a caller's
     * Context.
     */
    public static OssManager getInstance() {
        if (ossManager == null) {
            ossManager = new OssManager(BaseApplication.getInstance());
        }
        return ossManager;
    }

    private OssManager(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // The settings "oss.sts.server" and "oss.endpoint" point the client at another OSS (e.g. a
        // stand-in on this machine); without them the Constants values hold.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(System.getProperty("oss.sts.server", Constants.OSS_STS_SERVER));
        ClientConfiguration conf = new ClientConfiguration();
        // Connect and socket timeouts are 15 s each (15 * 1000 ms); at most 5 requests run at
        // once, and a failed one is retried up to 2 times.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        oss = new OSSClient(context, System.getProperty("oss.endpoint", Constants.OSS_END_POINT), credentialProvider, conf);
    }

    public void uploadFile(String imgFilePath, OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
        String object = StringUtils.getObjectKey(imgFilePath);
        PutObjectRequest request = new PutObjectRequest(Constants.OSS_BUCKET_NAME, object, imgFilePath);
        // Returns at once; success or failure arrives later through the listener.
        oss.asyncPutObject(request, listener);
    }

    public String getImageUrl(String imgFilePath){
        return "https://file02.vendor.example/"+ StringUtils.getObjectKey(imgFilePath);
    }

    /**
     * Lets the caller choose bucket and key while sharing the same configured client.
     */
    public void uploadFile(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
        oss.asyncPutObject(request, listener);
    }
}
