/*
 * Loads a background image and a face mask from a file path, file URI or HTTP(S) URL and keeps
 * them in one process-wide instance together with mask calibration values. setFxAssets decodes
 * both sources, shrinking only the mask, and clear drops both bitmaps and resets calibration to
 * defaults. The setters are synchronized, while the getters read volatile fields without the lock.
 * A caller that reads several values may therefore get them from different setter calls.
 */
package com.tordetro.app.videofx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 用于暂存背景图与遮罩的内存配置。
 */
public final class ZiVideoFxConfigStore {

    private static final String TAG = "ZiVideoFxConfigStore";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ZiVideoFxConfigStore instance;

    /**
     * Volatile fields let unsynchronized getters see the latest value written by the synchronized
     * setters.
     */
    private volatile Bitmap backgroundBitmap; // 背景（任意分辨率）
    private volatile Bitmap maskBitmap;       // 遮罩
    private volatile float maskScale = 1.0f;
    private volatile float maskOffsetX = 0f;
    private volatile float maskOffsetY = 0f;
    private volatile float maskWidthScale = 1.0f;
    private volatile float maskHeightScale = 1.0f;

    private ZiVideoFxConfigStore() {}

    public static ZiVideoFxConfigStore getInstance() {
        if (instance == null) {
            synchronized (ZiVideoFxConfigStore.class) {
                if (instance == null) {
                    instance = new ZiVideoFxConfigStore();
                }
            }
        }
        return instance;
    }

    /**
     * A null or blank source yields null and replaces the previous bitmap. An HTTP source blocks
     * the caller and holds the lock for up to the connection timeouts, so clear and setMaskCalib
     * wait meanwhile.
     */
    public synchronized void setFxAssets(String bgSource, String maskSource) {
        Log.d(TAG, "setFxAssets called bg=" + bgSource + " mask=" + maskSource);
        // 背景不做降采样
        this.backgroundBitmap = loadBitmap(bgSource);
        // 对遮罩做防护性降采样（最大边不超过 512）
        Bitmap m = loadBitmap(maskSource);
        // Example: a 1024x768 mask gives s = 0.5 and becomes 512x384, while a 400x300 mask is kept
        // as is.
        this.maskBitmap = downscaleIfLarge(m, 512);
        Log.d(TAG, "setFxAssets result bg=" + (backgroundBitmap != null ? backgroundBitmap.getWidth()+"x"+backgroundBitmap.getHeight() : "null") +
                " mask=" + (maskBitmap != null ? maskBitmap.getWidth()+"x"+maskBitmap.getHeight() : "null"));
    }

    public synchronized void clear() {
        Log.d(TAG, "clear FX assets");
        // References are only dropped and not recycled, so callers already holding these bitmaps
        // can still draw them.
        this.backgroundBitmap = null;
        this.maskBitmap = null;
        // 重置标定参数
        this.maskScale = 1.0f;
        this.maskOffsetX = 0f;
        this.maskOffsetY = 0f;
        this.maskWidthScale = 1.0f;
        this.maskHeightScale = 1.0f;
    }

    /** 设置面部遮罩标定参数；非正的缩放值按 1.0 处理 */
    public synchronized void setMaskCalib(float scale, float offsetX, float offsetY, float wScale, float hScale) {
        // Example: a scale of 0 or -2 becomes 1.0. Offsets are stored unchanged and may be
        // negative.
        this.maskScale = (scale>0f)? scale : 1.0f;
        this.maskOffsetX = offsetX;
        this.maskOffsetY = offsetY;
        this.maskWidthScale = (wScale>0f)? wScale : 1.0f;
        this.maskHeightScale = (hScale>0f)? hScale : 1.0f;
        Log.d(TAG, "setMaskCalib scale="+maskScale+" off="+offsetX+","+offsetY+" wh="+maskWidthScale+","+maskHeightScale);
    }

    public Bitmap getBackgroundBitmap() { return backgroundBitmap; }
    public Bitmap getMaskBitmap() { return maskBitmap; }

    /** 取标定参数 */
    public float getMaskScale() { return maskScale; }
    public float getMaskOffsetX() { return maskOffsetX; }
    public float getMaskOffsetY() { return maskOffsetY; }
    public float getMaskWidthScale() { return maskWidthScale; }
    public float getMaskHeightScale() { return maskHeightScale; }

    /**
     * 将过大的 Bitmap 等比缩放至不超过 maxSize（宽高中最大边不超过 maxSize）。
     */
    private Bitmap downscaleIfLarge(Bitmap src, int maxSize) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int max = Math.max(w, h);
        if (max <= maxSize) return src; // 已足够小
        // The larger side maps exactly to maxSize and the other keeps the aspect ratio, with at
        // least 1 pixel so a very thin image still scales.
        float s = maxSize / (float) max;
        int nw = Math.max(1, Math.round(w * s));
        int nh = Math.max(1, Math.round(h * s));
        Bitmap scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
        // createScaledBitmap can hand back src itself, and recycling it then would break the
        // returned bitmap. Otherwise the large original is freed, since only this store holds it.
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    /**
     * Checks are tried in order: file URI, absolute path, HTTP(S) URL, then any other string as a
     * plain path. Every failure returns null rather than throwing.
     */
    private Bitmap loadBitmap(String src) {
        try {
            if (src == null || src.trim().isEmpty()) return null;
            String s = src.trim();
            if (s.startsWith("file://")) {
                String p = Uri.parse(s).getPath(); // getPath decodes escapes such as %20
                Bitmap bmp = BitmapFactory.decodeFile(p);
                if (bmp == null) Log.w(TAG, "decodeFile failed for file URI: " + p);
                else Log.d(TAG, "decodeFile(fileUri) ok: "+bmp.getWidth()+"x"+bmp.getHeight());
                return bmp;
            }
            if (s.startsWith("/")) {
                Bitmap bmp = BitmapFactory.decodeFile(s);
                if (bmp == null) Log.w(TAG, "decodeFile failed for absolute path: " + s);
                else Log.d(TAG, "decodeFile(absPath) ok: "+bmp.getWidth()+"x"+bmp.getHeight());
                return bmp;
            }
            if (s.startsWith("http://") || s.startsWith("https://")) {
                URL url = new URL(s);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds, 4 s to connect and 5 s per read.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(5000);
                conn.setDoInput(true);
                conn.connect();
                Log.d(TAG, "HTTP fetch " + s + " -> " + conn.getResponseCode());
                // For an error status, getInputStream throws an IOException, which the outer catch
                // turns into null after the code has been logged.
                try (InputStream in = conn.getInputStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp == null) Log.w(TAG, "decodeStream failed for URL: " + s);
                    else Log.d(TAG, "decodeStream(url) ok: "+bmp.getWidth()+"x"+bmp.getHeight());
                    return bmp;
                } finally {
                    // Runs after the stream is closed, on both success and failure.
                    conn.disconnect();
                }
            }
            // 其余情况按普通路径再尝试一次
            Bitmap bmp = BitmapFactory.decodeFile(s);
            if (bmp == null) Log.w(TAG, "decodeFile failed for normalized path: " + s);
            else Log.d(TAG, "decodeFile(normalized) ok: "+bmp.getWidth()+"x"+bmp.getHeight());
            return bmp;
        } catch (Exception e) {
            Log.e(TAG, "loadBitmap error for source=" + src, e);
            return null;
        }
    }
}
