// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds use cases to the
// (stand-in) camera. getInstance returns a future that is already complete; its listener runs on the
// executor the caller gives.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final Camera CAMERA = new Camera() {
    };

    private ProcessCameraProvider() {
    }

    public static ProviderFuture getInstance(Context context) {
        return new ProviderFuture();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return CAMERA;
    }

    public void unbindAll() {
    }

    /** The completed result of getInstance, read as the caller does: addListener, then get(). */
    public static final class ProviderFuture {
        private ProviderFuture() {
        }

        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        public ProcessCameraProvider get() {
            return INSTANCE;
        }
    }
}
