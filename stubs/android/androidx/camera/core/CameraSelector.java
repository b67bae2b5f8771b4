// Stand-in for CameraX's androidx.camera.core.CameraSelector (which camera to bind). The stand-in
// device has one camera, so the selector only names the choice.
package androidx.camera.core;

public final class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
