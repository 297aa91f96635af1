package dit;

/**
 * Plain stand-in for the enum dit.e of the native DIT image library: the frame slots of ditBSP.setFrameInfo.
 * a() returns the code the library takes.
 */
public enum e {
    SCENE_DETECT_INPUT(0),
    CAPTURE_INPUT(1),
    CAPTURE_OUTPUT(2);

    private final int code;

    e(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
