package dit;

/**
 * Plain stand-in for the native DIT image library's post-process algorithm enum, compared by
 * ordinal with the scene detection result SDRESULT_POST_FLAG. NONE comes first, so 0 means no
 * post-processing.
 */
public enum PostProcessAlgorithm {
    NONE,
    AT,
    Arcsoft_3DNR,
    DIT_3DNR,
    HDR,
    DIT_LLHDR,
    SUPER_RESOLUTION
}
