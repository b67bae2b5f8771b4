// Stand-in for CameraX's androidx.camera.core.Preview (the live preview use case). The stand-in
// device shows no live picture: the preview only keeps what it is given.
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** What shows the preview (PreviewView.getSurfaceProvider()). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setDefaultResolution(Size size) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
