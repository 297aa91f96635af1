package dit;

/**
 * Plain stand-in for the enum dit.b of the native DIT image library: the parameter ids of ditBSP.setIntParam/setFloatParam/getIntParam/getStringParam.
 * a() returns the code the library takes.
 */
public enum b {
    INITIAL_MAXIMGSIZE_W(1),
    INITIAL_MAXIMGSIZE_H(2),
    POSTPROCESS_FRAME_STATUS_ID(3),
    POSTPROCESS_FLASH_STATUS(4),
    SDRESULT_AUTOLL(5),
    SDRESULT_PRE_FLAG(6),
    SDRESULT_PRE_NUMBER(7),
    SDRESULT_POST_FLAG(8),
    SDRESULT_POST_NUMBER(9),
    SDRESULT_CAP_NUMBERS(10),
    FLASH_NEEDED_WITHOUT_UI(11),
    SHUTTER_SPEED_THRESHOLD_FOR_DISABLE_HDR(12),
    UI_MODESETTING_BEAUTY_SkinSoftLevel(20),
    UI_MODESETTING_BEAUTY_SkinBrightLevel(21),
    UI_MODESETTING_BEAUTY_SkinRuddyLevel(22),
    UI_MODESETTING_BEAUTY_EyeEnlargLevel(23),
    UI_MODESETTING_BEAUTY_SlenderFaceLevel(24),
    UI_MODESETTING_BEAUTY_prefer_color(25),
    UI_MODESETTING_BEAUTY_update_flag(26),
    UI_MODESETTING_PICSELFIE_BLURSTRENGTH(30);

    private final int code;

    b(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
