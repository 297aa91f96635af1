package dit;

/**
 * Plain stand-in for the enum dit.d of the native DIT image library: the flash states of ditBSP.setUIParam.
 * a() returns the code the library takes.
 */
public enum d {
    FLASH_OFF(0);

    private final int code;

    d(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
