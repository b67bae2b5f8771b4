// Stand-in for CameraX's androidx.camera.core.ImageCapture (still capture). The camera is not part
// of this build: takePicture takes a blank (white) frame and saves it as JPEG to the asked file,
// then reports onImageSaved with the file's uri (or onError if the file cannot be written) through
// the given executor. Frame size: the target resolution if set and non-empty, else the default
// resolution if set and non-empty, else 1080x1440.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private static final Size FALLBACK_SIZE = new Size(1080, 1440);

    private final Size size;
    private int targetRotation;

    private ImageCapture(Size size) {
        this.size = size;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    /**
     * The rotation is only stored here and saveBlankFrame ignores it, while CameraX applies the
     * target rotation to the saved image.
     */
    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void takePicture(final OutputFileOptions options, final Executor executor,
                            final OnImageSavedCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri uri;
                try {
                    uri = saveBlankFrame(options.file);
                } catch (final IOException e) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new ImageCaptureException("保存照片失败：" + e.getMessage(), e));
                        }
                    });
                    return;
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageSaved(new OutputFileResults(uri));
                    }
                });
            }
        }, "ImageCapture-stand-in").start();
    }

    private Uri saveBlankFrame(File file) throws IOException {
        Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            frame.recycle();
        }
        return Uri.fromFile(file);
    }

    private static boolean usable(Size s) {
        return s != null && s.getWidth() > 0 && s.getHeight() > 0;
    }

    public static final class Builder {
        private Size targetResolution;
        private Size defaultResolution;

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public Builder setDefaultResolution(Size size) {
            defaultResolution = size;
            return this;
        }

        /**
         * The mode is ignored here, while CameraX uses it to trade capture latency against image
         * quality.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            if (usable(targetResolution)) {
                return new ImageCapture(targetResolution);
            }
            if (usable(defaultResolution)) {
                return new ImageCapture(defaultResolution);
            }
            return new ImageCapture(FALLBACK_SIZE);
        }
    }

    /** Where takePicture saves the picture. */
    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** What onImageSaved receives. */
    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
