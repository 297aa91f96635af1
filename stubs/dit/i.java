package dit;

/**
 * Plain stand-in for the enum dit.i of the native DIT image library: the result ids of ditBSP.getSceneDetectResult.
 * a() returns the code the library takes.
 */
public enum i {
    SCENE_HINT(0);

    private final int code;

    i(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
