/*
 * Replaces the background of each WebRTC camera frame and draws an image over the most recently
 * detected face, returning a new upright I420 frame. process reads the background and mask bitmaps
 * from the shared config store and converts the frame to a rotated, mutable ARGB bitmap. It then
 * runs applyBackgroundReplacement, triggerFaceDetectionIfNeeded and applyFaceMaskFromCache in that
 * order, and converts the result back to I420. Segmentation runs synchronously on some frames and
 * is smoothed across frames. Face detection runs asynchronously, so its listener writes a face
 * rectangle that later frames read. On any failure the original frame is retained and returned
 * unchanged.
 */
package com.tordetro.app.videofx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public class ZiVideoFrameProcessor implements VideoFrameProcessor {

  private static final String TAG = "ZiVideoFrameProcessor";
  /**
   * Detection reruns only when processedFrameCount is a multiple of this. When no face rectangle
   * is cached, it is attempted on every frame.
   */
  private static final int FACE_EVERY_N_FRAMES = 4;
  /**
   * Frames wider than this are scaled down to exactly this width for detection, and the resulting
   * box is scaled back up.
   */
  private static final int FACE_MAX_INFERENCE_WIDTH = 320;
  private static final int SEGMENT_EVERY_N_FRAMES = 4;
  /**
   * This caps the longest side of the segmenter input. For example, a 640x480 frame becomes
   * 256x192.
   */
  private static final int SEGMENT_MAX_INFERENCE_SIZE = 256;
  /**
   * Confidence below this shows background only. Because smoothStep starts at 0.30, a ratio of
   * exactly 0.35 already gives the camera pixel a weight of about 0.04, not zero.
   */
  private static final float SEGMENT_THRESHOLD = 0.35f;
  private static final float SEGMENT_BLEND_START = 0.30f;
  /**
   * At or above this confidence the camera pixel is left untouched.
   */
  private static final float SEGMENT_BLEND_END = 0.72f;
  /**
   * A face rectangle older than this is discarded, so the overlay disappears when detections stop
   * arriving.
   */
  private static final long FACE_RECT_STALE_MS = 900L;
  private static final boolean MOBILE_SAFE_DISABLE_MASK = false;

  /**
   * The config is read on every frame, so a changed background or mask takes effect on the next
   * frame.
   */
  private static final ZiVideoFxConfigStore configStore = ZiVideoFxConfigStore.getInstance();

  private final FaceDetector faceDetector;
  private final Segmenter segmenter;

  /**
   * Both this field and cachedCroppedBackground end up pointing at the same scaled bitmap. The
   * cache is keyed by the source bitmap, output size plus source width and height.
   */
  private Bitmap cachedScaledBackground;
  private Bitmap cachedBgSource;
  private int cachedBgWidth = -1;
  private int cachedBgHeight = -1;
  private int cachedBgSourceW = -1;
  private int cachedBgSourceH = -1;
  private Bitmap cachedCroppedBackground;

  private long lastDebugLogMs = 0L;
  private long processedFrameCount = 0L;
  /**
   * This holds the raw mask from the latest segmentation. While it is null, segmentation runs on
   * every frame.
   */
  private float[] lastSegmentationValues;
  /**
   * This is an exponential moving average of the masks, laid out on a grid of
   * lastSegmentationWidth by lastSegmentationHeight.
   */
  private float[] smoothedSegmentationValues;
  private int lastSegmentationWidth = -1;
  private int lastSegmentationHeight = -1;

  /**
   * It is written by the face-detector success callback and read on the processing thread. It is
   * volatile so each frame sees the latest assigned rectangle.
   */
  private volatile RectF lastFaceRect = null;
  private volatile long lastFaceRectMs = 0L;
  /**
   * This guarantees at most one outstanding detection task. It is claimed in
   * triggerFaceDetectionIfNeeded and cleared when the task completes.
   */
  private final AtomicBoolean faceDetectionInFlight = new AtomicBoolean(false);

  public ZiVideoFrameProcessor() {
    // Fast mode with tracking keeps per-frame detection cheap.
    FaceDetectorOptions faceOptions = new FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .enableTracking()
      .build();
    faceDetector = FaceDetection.getClient(faceOptions);

    // Stream mode suits consecutive video frames rather than independent stills.
    SelfieSegmenterOptions segmenterOptions = new SelfieSegmenterOptions.Builder()
      .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
      .build();
    segmenter = Segmentation.getClient(segmenterOptions);
  }

  @Override
  public VideoFrame process(VideoFrame frame, SurfaceTextureHelper textureHelper) {
    Bitmap backgroundBitmap = configStore.getBackgroundBitmap();
    Bitmap maskBitmap = configStore.getMaskBitmap();

    if (backgroundBitmap == null && maskBitmap == null) {
      // The input frame itself becomes the output, so an extra reference is taken for whoever
      // consumes the returned frame.
      frame.retain();
      return frame;
    }

    long now = System.currentTimeMillis();
    // Debug logging is throttled to at most once every two seconds.
    if (now - lastDebugLogMs > 2000L) {
      Log.d(TAG,
        "process frame=" + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() +
        " bg=" + (backgroundBitmap != null ? backgroundBitmap.getWidth() + "x" + backgroundBitmap.getHeight() : "null") +
        " mask=" + (maskBitmap != null ? maskBitmap.getWidth() + "x" + maskBitmap.getHeight() : "null"));
      lastDebugLogMs = now;
    }

    try {
      // i420ToBitmap releases this converted buffer, so i420 must not be used after that call.
      VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
      Bitmap sourceBitmap = i420ToBitmap(i420);
      if (sourceBitmap == null) {
        Log.w(TAG, "i420ToBitmap returned null");
        frame.retain();
        return frame;
      }

      int rotation = normalizeRotation(frame.getRotation());
      Bitmap workingBitmap = rotateBitmapIfNeeded(sourceBitmap, rotation);
      // setPixels and Canvas need a mutable ARGB_8888 bitmap, and the bitmap from createBitmap may
      // not be mutable.
      workingBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
      if (workingBitmap == null) {
        Log.w(TAG, "copy(Bitmap.Config.ARGB_8888, true) returned null");
        frame.retain();
        return frame;
      }

      // The counter only advances for frames that reach the effects, and it drives the every-N
      // schedules. The first such frame sees the value 1.
      processedFrameCount += 1L;

      // The background runs before the face mask, so the mask is drawn over the replaced
      // background.
      if (backgroundBitmap != null) {
        applyBackgroundReplacement(workingBitmap, backgroundBitmap);
      }

      if (maskBitmap != null) {
        // Results from this call arrive asynchronously, so the next line usually draws a rectangle
        // from an earlier frame.
        triggerFaceDetectionIfNeeded(workingBitmap);
        applyFaceMaskFromCache(workingBitmap, maskBitmap);
      }

      // The bitmap is already upright, so the output frame carries no rotation.
      JavaI420Buffer outBuffer = bitmapToI420(workingBitmap);
      // The returned frame owns outBuffer and keeps the original timestamp.
      return new VideoFrame(outBuffer, 0, frame.getTimestampNs());
    } catch (Throwable t) {
      Log.e(TAG, "process failed", t);
      frame.retain();
      return frame;
    }
  }

  private void applyBackgroundReplacement(Bitmap workingBitmap, Bitmap background) {
    try {
      // Segmentation runs on the first call and on every fourth processed frame. Other frames
      // reuse the smoothed mask.
      boolean runSegmentation =
        lastSegmentationValues == null || processedFrameCount % SEGMENT_EVERY_N_FRAMES == 0L;

      Bitmap scaledBackground = getScaledBackground(
        background,
        workingBitmap.getWidth(),
        workingBitmap.getHeight()
      );

      if (scaledBackground == null) {
        return;
      }

      int width = workingBitmap.getWidth();
      int height = workingBitmap.getHeight();
      // Both pixel arrays can share this size because getScaledBackground returns a bitmap of
      // exactly the frame's dimensions.
      int total = width * height;

      int[] frameArgb = new int[total];
      int[] backgroundArgb = new int[total];

      workingBitmap.getPixels(frameArgb, 0, width, 0, 0, width, height);
      scaledBackground.getPixels(backgroundArgb, 0, width, 0, 0, width, height);

      if (runSegmentation) {
        Bitmap segmentationBitmap = scaleForSegmentation(workingBitmap);
        InputImage inputImage = InputImage.fromBitmap(segmentationBitmap, 0);

        Task<SegmentationMask> task = segmenter.process(inputImage);
        // This blocks the processing thread for up to 35 ms. On timeout the frame is replaced
        // with the last smoothed mask, if one exists.
        SegmentationMask mask = null;
        try {
          mask = Tasks.await(task, 35, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          Log.w(TAG, "segmentation timed out; reusing the last mask");
        }

        if (mask != null) {
          int maskW = mask.getWidth();
          int maskH = mask.getHeight();
          // The buffer holds one float foreground confidence per mask pixel, row by row.
          FloatBuffer buffer = mask.getBuffer().asFloatBuffer();
          int maskLen = maskW * maskH;
          float[] currentValues = new float[maskLen];
          buffer.get(currentValues);

          // Smooth the mask across frames to reduce flicker at the edges.
          if (
            smoothedSegmentationValues != null &&
            smoothedSegmentationValues.length == maskLen &&
            lastSegmentationWidth == maskW &&
            lastSegmentationHeight == maskH
          ) {
            // New values are given a weight of 0.42. For example, an old value of 0.2 and a new
            // value of 1.0 give 0.2*0.58 + 0.42 = 0.536.
            for (int i = 0; i < maskLen; i++) {
              smoothedSegmentationValues[i] =
                (smoothedSegmentationValues[i] * (1f - 0.42f)) + (currentValues[i] * 0.42f);
            }
          } else {
            // On the first mask, or when the mask size changes, averaging restarts from the
            // current values.
            smoothedSegmentationValues = currentValues.clone();
          }

          lastSegmentationValues = currentValues;
          lastSegmentationWidth = maskW;
          lastSegmentationHeight = maskH;
        }
      }

      // This exits when no mask exists yet, for instance when the first segmentation timed out.
      if (smoothedSegmentationValues == null || lastSegmentationWidth <= 0 || lastSegmentationHeight <= 0) {
        return;
      }

      for (int y = 0; y < height; y++) {
        // Each frame row is mapped to a mask row by nearest neighbour. With a height of 480 and a
        // mask height of 192, y=479 maps to 191. The min guards the last index.
        int maskY = Math.min(lastSegmentationHeight - 1, (y * lastSegmentationHeight) / height);
        for (int x = 0; x < width; x++) {
          int maskX = Math.min(lastSegmentationWidth - 1, (x * lastSegmentationWidth) / width);
          int maskIndex = maskY * lastSegmentationWidth + maskX;
          float ratio = smoothedSegmentationValues[maskIndex];
          int index = y * width + x;
          // There are three bands: below the threshold the pixel is replaced, between the
          // threshold and the blend end it is blended, and above that it is kept.
          if (ratio < SEGMENT_THRESHOLD) {
            frameArgb[index] = backgroundArgb[index];
          } else if (ratio < SEGMENT_BLEND_END) {
            float blend = smoothStep(SEGMENT_BLEND_START, SEGMENT_BLEND_END, ratio);
            frameArgb[index] = blendColors(backgroundArgb[index], frameArgb[index], blend);
          }
        }
      }

      workingBitmap.setPixels(frameArgb, 0, width, 0, 0, width, height);
    } catch (Throwable t) {
      Log.e(TAG, "applyBackgroundReplacement failed", t);
    }
  }

  private void triggerFaceDetectionIfNeeded(Bitmap workingBitmap) {
    // The early return only applies while a rectangle exists. Without one, every frame tries a
    // detection.
    if (lastFaceRect != null && processedFrameCount % FACE_EVERY_N_FRAMES != 0L) {
      return;
    }

    // If a detection is already running, this frame is skipped instead of queuing another task.
    if (!faceDetectionInFlight.compareAndSet(false, true)) {
      return;
    }

    try {
      Bitmap detectionBitmap = scaleForFaceDetection(workingBitmap);
      // These factors map detector coordinates back onto the full frame. A 1280-wide frame scaled
      // to 320 gives scaleX = 4.
      float scaleX = (float) workingBitmap.getWidth() / detectionBitmap.getWidth();
      float scaleY = (float) workingBitmap.getHeight() / detectionBitmap.getHeight();
      InputImage image = InputImage.fromBitmap(detectionBitmap, 0);
      faceDetector
        .process(image)
        .addOnSuccessListener((faces) -> {
          if (faces == null || faces.isEmpty()) {
            return;
          }

          // Only the first face in the list is used.
          Face bestFace = faces.get(0);
          Rect bounds = bestFace.getBoundingBox();
          if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
          }

          RectF scaledBounds = new RectF(
            bounds.left * scaleX,
            bounds.top * scaleY,
            bounds.right * scaleX,
            bounds.bottom * scaleY
          );
          RectF maskRect = faceBoundsToMaskRect(scaledBounds);
          // This timestamp is what applyFaceMaskFromCache compares against FACE_RECT_STALE_MS. It
          // is set before the rectangle is published, so a frame that sees the new rectangle also
          // sees its time.
          lastFaceRectMs = System.currentTimeMillis();
          // Read once: the processing thread may clear the field at any moment.
          RectF previousRect = lastFaceRect;
          if (previousRect != null) {
            // The rectangle moves 42% of the way toward the new one, which damps jitter between
            // detections.
            lastFaceRect = interpolateRect(previousRect, maskRect, 0.42f);
          } else {
            lastFaceRect = maskRect;
          }
        })
        .addOnFailureListener((error) -> {
          Log.e(TAG, "face detection async failed", error);
        })
        .addOnCompleteListener((task) -> faceDetectionInFlight.set(false));
    } catch (Throwable t) {
      // The flag is cleared here so a synchronous failure does not block all future detections.
      faceDetectionInFlight.set(false);
      Log.e(TAG, "triggerFaceDetectionIfNeeded failed", t);
    }
  }

  private void applyFaceMaskFromCache(Bitmap workingBitmap, Bitmap maskBitmap) {
    try {
      if (lastFaceRect == null) {
        return;
      }

      long now = System.currentTimeMillis();
      // Clearing the rectangle also makes triggerFaceDetectionIfNeeded attempt detection on every
      // frame until a face is found.
      if (now - lastFaceRectMs > FACE_RECT_STALE_MS) {
        lastFaceRect = null;
        return;
      }

      Canvas canvas = new Canvas(workingBitmap);
      // The whole mask bitmap is stretched into the cached rectangle, which may extend beyond the
      // frame edges.
      canvas.drawBitmap(maskBitmap, null, lastFaceRect, null);
    } catch (Throwable t) {
      Log.e(TAG, "applyFaceMaskFromCache failed", t);
    }
  }

  private Bitmap getScaledBackground(Bitmap background, int width, int height) {
    if (background == null) {
      return null;
    }

    // On a hit the cached bitmap is returned without any cropping or scaling work.
    if (
      cachedCroppedBackground != null &&
      cachedBgSource == background &&
      cachedBgWidth == width &&
      cachedBgHeight == height &&
      cachedBgSourceW == background.getWidth() &&
      cachedBgSourceH == background.getHeight()
    ) {
      return cachedCroppedBackground;
    }

    float bgRatio = (float) background.getWidth() / (float) background.getHeight();
    float frameRatio = (float) width / (float) height;

    int cropWidth = background.getWidth();
    int cropHeight = background.getHeight();
    int cropX = 0;
    int cropY = 0;

    // Center-crop the background to the frame's aspect ratio.
    if (bgRatio > frameRatio) {
      cropWidth = Math.max(1, Math.round(background.getHeight() * frameRatio));
      cropX = (background.getWidth() - cropWidth) / 2;
    } else if (bgRatio < frameRatio) {
      cropHeight = Math.max(1, Math.round(background.getWidth() / frameRatio));
      cropY = (background.getHeight() - cropHeight) / 2;
    }

    Bitmap cropped = Bitmap.createBitmap(background, cropX, cropY, cropWidth, cropHeight);
    // Scaling to the exact frame size lets the per-pixel loops index both images with the same
    // index.
    Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
    cachedScaledBackground = scaled;
    cachedCroppedBackground = scaled;
    cachedBgSource = background;
    cachedBgWidth = width;
    cachedBgHeight = height;
    cachedBgSourceW = background.getWidth();
    cachedBgSourceH = background.getHeight();
    return cachedCroppedBackground;
  }

  private Bitmap scaleForSegmentation(Bitmap workingBitmap) {
    int width = workingBitmap.getWidth();
    int height = workingBitmap.getHeight();
    int maxSide = Math.max(width, height);
    if (maxSide <= SEGMENT_MAX_INFERENCE_SIZE) {
      return workingBitmap;
    }

    // Both sides are scaled by the same factor so the aspect ratio is preserved.
    float scale = SEGMENT_MAX_INFERENCE_SIZE / (float) maxSide;
    int scaledW = Math.max(1, Math.round(width * scale));
    int scaledH = Math.max(1, Math.round(height * scale));
    return Bitmap.createScaledBitmap(workingBitmap, scaledW, scaledH, true);
  }

  private int normalizeRotation(int rotation) {
    // Java's % keeps the sign, so -90 becomes 270. Any angle that is not a right angle collapses
    // to 0.
    int normalized = rotation % 360;
    if (normalized < 0) {
      normalized += 360;
    }
    if (normalized == 90 || normalized == 180 || normalized == 270) {
      return normalized;
    }
    return 0;
  }

  private Bitmap rotateBitmapIfNeeded(Bitmap bitmap, int rotation) {
    if (bitmap == null || rotation == 0) {
      return bitmap;
    }

    Matrix matrix = new Matrix();
    // For 90 and 270 degrees the resulting bitmap has its width and height swapped.
    matrix.postRotate(rotation);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  private float smoothStep(float edge0, float edge1, float x) {
    // When the edges coincide or are reversed, the function becomes a hard step.
    if (edge1 <= edge0) {
      return x >= edge1 ? 1f : 0f;
    }
    float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
    // This is Hermite interpolation. For example, t=0.5 gives 0.5 and t=0.119 gives about 0.04.
    return t * t * (3f - (2f * t));
  }

  /**
   * sourceWeight is the share given to source. The result is always fully opaque.
   */
  private int blendColors(int background, int source, float sourceWeight) {
    float clampedWeight = Math.max(0f, Math.min(1f, sourceWeight));
    float backgroundWeight = 1f - clampedWeight;

    int red = clamp(Math.round((((background >> 16) & 0xFF) * backgroundWeight) + (((source >> 16) & 0xFF) * clampedWeight)));
    int green = clamp(Math.round((((background >> 8) & 0xFF) * backgroundWeight) + (((source >> 8) & 0xFF) * clampedWeight)));
    int blue = clamp(Math.round(((background & 0xFF) * backgroundWeight) + ((source & 0xFF) * clampedWeight)));

    return (0xFF << 24) | (red << 16) | (green << 8) | blue;
  }

  private Bitmap scaleForFaceDetection(Bitmap workingBitmap) {
    int width = workingBitmap.getWidth();
    if (width <= FACE_MAX_INFERENCE_WIDTH) {
      return workingBitmap;
    }

    float scale = FACE_MAX_INFERENCE_WIDTH / (float) width;
    // The height follows the same scale so the aspect ratio is kept.
    int scaledH = Math.max(1, Math.round(workingBitmap.getHeight() * scale));
    return Bitmap.createScaledBitmap(workingBitmap, FACE_MAX_INFERENCE_WIDTH, scaledH, true);
  }

  public static RectF faceBoundsToMaskRect(RectF faceBounds) {
    float scale = configStore.getMaskScale();
    float widthScale = configStore.getMaskWidthScale();
    float heightScale = configStore.getMaskHeightScale();
    // Offsets are percentages of the face size. An offset of 10 on a face 200 px wide moves the
    // mask 20 px right.
    float centerX = faceBounds.centerX() + ((configStore.getMaskOffsetX() / 100f) * faceBounds.width());
    float centerY = faceBounds.centerY() + ((configStore.getMaskOffsetY() / 100f) * faceBounds.height());

    // The mask is 1.45 times the face width and 1.95 times the face height before the user scale
    // factors are applied.
    float halfW = (faceBounds.width() * 1.45f * scale * widthScale) / 2f;
    float maskH = faceBounds.height() * 1.95f * scale * heightScale;

    // The vertical extent is 0.68 of maskH above the centre and 0.62 below. A 100x100 face centred
    // at (50,50) with unit scales gives (-22.5, -82.6, 122.5, 170.9).
    return new RectF(
      centerX - halfW,
      centerY - (maskH * 0.68f),
      centerX + halfW,
      centerY + (maskH * 0.62f)
    );
  }

  private RectF interpolateRect(RectF current, RectF target, float alpha) {
    // This is linear interpolation per edge, with alpha clamped to the range 0..1.
    float safeAlpha = Math.max(0f, Math.min(1f, alpha));
    return new RectF(
      current.left + ((target.left - current.left) * safeAlpha),
      current.top + ((target.top - current.top) * safeAlpha),
      current.right + ((target.right - current.right) * safeAlpha),
      current.bottom + ((target.bottom - current.bottom) * safeAlpha)
    );
  }

  private Bitmap i420ToBitmap(VideoFrame.I420Buffer i420) {
    int width = i420.getWidth();
    int height = i420.getHeight();
    int strideY = i420.getStrideY();
    int strideU = i420.getStrideU();
    int strideV = i420.getStrideV();

    ByteBuffer yBuffer = i420.getDataY();
    ByteBuffer uBuffer = i420.getDataU();
    ByteBuffer vBuffer = i420.getDataV();

    int[] argb = new int[width * height];

    for (int y = 0; y < height; y++) {
      int yRow = y * strideY;
      // Each chroma row serves two luma rows, and each chroma sample serves two columns.
      int uRow = (y / 2) * strideU;
      int vRow = (y / 2) * strideV;

      for (int x = 0; x < width; x++) {
        int yValue = yBuffer.get(yRow + x) & 0xFF;
        int uValue = uBuffer.get(uRow + (x / 2)) & 0xFF;
        int vValue = vBuffer.get(vRow + (x / 2)) & 0xFF;

        // Integer BT.601 limited-range YUV to RGB.
        int c = yValue - 16;
        int d = uValue - 128;
        int e = vValue - 128;

        // Y=16 with neutral chroma gives black (0). Y=235 gives (298*219+128)>>8 = 255, which is
        // white.
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);

        int color = (0xFF << 24) | (r << 16) | (g << 8) | b;
        argb[y * width + x] = color;
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(argb, 0, width, 0, 0, width, height);

    // Releasing here ends the reference created by toI420 in process.
    i420.release();
    return bitmap;
  }

  private JavaI420Buffer bitmapToI420(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    JavaI420Buffer out = JavaI420Buffer.allocate(width, height);

    ByteBuffer yBuffer = out.getDataY();
    ByteBuffer uBuffer = out.getDataU();
    ByteBuffer vBuffer = out.getDataV();
    int strideY = out.getStrideY();
    int strideU = out.getStrideU();
    int strideV = out.getStrideV();

    int[] argb = new int[width * height];
    bitmap.getPixels(argb, 0, width, 0, 0, width, height);

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int color = argb[y * width + x];
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // This is the forward BT.601 luma formula. White (255,255,255) gives (220*255+128)>>8 + 16
        // = 235.
        int yValue = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        yBuffer.put(y * strideY + x, (byte) yValue);
      }
    }

    // Chroma is subsampled by averaging each 2x2 block.
    for (int y = 0; y < height; y += 2) {
      for (int x = 0; x < width; x += 2) {
        int rgb00 = argb[y * width + x];
        int rgb01 = argb[y * width + Math.min(x + 1, width - 1)];
        int rgb10 = argb[Math.min(y + 1, height - 1) * width + x];
        int rgb11 = argb[Math.min(y + 1, height - 1) * width + Math.min(x + 1, width - 1)];

        int avgR = (((rgb00 >> 16) & 0xFF) + ((rgb01 >> 16) & 0xFF) + ((rgb10 >> 16) & 0xFF) + ((rgb11 >> 16) & 0xFF)) >> 2;
        int avgG = (((rgb00 >> 8) & 0xFF) + ((rgb01 >> 8) & 0xFF) + ((rgb10 >> 8) & 0xFF) + ((rgb11 >> 8) & 0xFF)) >> 2;
        int avgB = ((rgb00 & 0xFF) + (rgb01 & 0xFF) + (rgb10 & 0xFF) + (rgb11 & 0xFF)) >> 2;

        // For grey pixels the coefficients sum to zero, so both chroma values come out as 128.
        int uValue = clamp(((-38 * avgR - 74 * avgG + 112 * avgB + 128) >> 8) + 128);
        int vValue = clamp(((112 * avgR - 94 * avgG - 18 * avgB + 128) >> 8) + 128);

        uBuffer.put((y / 2) * strideU + (x / 2), (byte) uValue);
        vBuffer.put((y / 2) * strideV + (x / 2), (byte) vValue);
      }
    }

    return out;
  }

  /**
   * This keeps values in the unsigned byte range before they are cast to bytes.
   */
  private int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
