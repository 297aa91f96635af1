package dit;

/**
 * Plain stand-in for the enum dit.a of the native DIT image library: the function ids given to ditBSP.runFunc.
 * a() returns the code the library takes.
 */
public enum a {
    DITBSP_F_3DNR(1),
    DITBSP_F_LLHDR(2),
    DITBSP_F_PS_CAP(3),
    DITBSP_F_AT_CAP(4),
    DITBSP_F_HDR(5),
    DITBSP_F_BS_CAP(6),
    DITBSP_F_SR(7);

    private final int code;

    a(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
