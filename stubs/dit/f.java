package dit;

/**
 * Plain stand-in for the enum dit.f of the native DIT image library: the frame formats of ditBSP.setInitialParam.
 * a() returns the code the library takes.
 */
public enum f {
    DIT_FORMAT_NV21(0);

    private final int code;

    f(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
