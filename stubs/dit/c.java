package dit;

/**
 * Plain stand-in for the enum dit.c of the native DIT image library: the library's boolean values.
 * a() returns the code the library takes.
 */
public enum c {
    FALSE(0),
    TRUE(1);

    private final int code;

    c(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
