// Stand-in for CameraX's androidx.camera.core.Camera: what ProcessCameraProvider.bindToLifecycle
// returns. No members are used by the app.
package androidx.camera.core;

public interface Camera {
}
