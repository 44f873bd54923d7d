// Stand-in for v4.CameraParameters, the parameter types of the obfuscated camera engine that
// mycamera2 was written against (absent here). Only what CameraSettingsDialog reads: the picture
// sizes and focus modes of a camera; Camera2Activity fills them from the bound camera.
package v4;

import java.util.ArrayList;
import java.util.List;

public class CameraParameters {

    public static class CameraSize {
        public final int width;
        public final int height;

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class CameraCapabilities {
        public final List<CameraSize> pictureSizes = new ArrayList<>();
        public final List<String> supportedFocusModes = new ArrayList<>();
    }
}
