// Stand-in for CameraX's androidx.camera.core.UseCase: the common type of Preview and ImageCapture
// that ProcessCameraProvider.bindToLifecycle takes.
package androidx.camera.core;

public abstract class UseCase {
}
