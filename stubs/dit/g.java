package dit;

/**
 * Plain stand-in for the enum dit.g of the native DIT image library: the optimization modes of ditBSP.setUIParam.
 * a() returns the code the library takes.
 */
public enum g {
    OPTIMIZATION_AUTO(0);

    private final int code;

    g(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
