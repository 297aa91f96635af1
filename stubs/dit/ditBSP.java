/*
 * Frame slots filled by setFrameInfo and capture data from setCaptureInfo feed runFunc, which
 * writes the processed frame into the output slot or, for scene detection, stores its verdict as
 * int and string params that getIntParam, getSceneDetectResult and getStringParam read back,
 * giving 0 or an empty string for ids never set. 3DNR, LLHDR and HDR sum luma over successive
 * runFunc calls and write output only once the latest setCaptureInfo passed lastFlag equal to
 * c.TRUE, which also clears the sum; lastCapture starts true, so a call made without
 * setCaptureInfo is processed at once. A missing input or output slot, or one without data, gives
 * -1.
 */
package dit;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the native DIT image library (ditBSP), written in Java. Parameters are kept
 * in maps and frames in slots (see e); runFunc works on the NV21 frames given:
 * scene detection (0x14) from mean luma, ISO and exposure; 3DNR, LLHDR and HDR over the frames up
 * to the last-capture flag (average, then brighten or tone-map); AT stretches the luma histogram;
 * BS_CAP smooths and brightens the skin tones, PS_CAP blurs, and SR upscales 2x bilinearly into the
 * output slot.
 */
public class ditBSP {
    private static final int FUNC_SCENE_DETECT = 0x14;

    private final Map<Integer, Integer> intParams = new HashMap<>();
    private final Map<Integer, Float> floatParams = new HashMap<>();
    private final Map<Integer, String> stringParams = new HashMap<>();
    private final Map<Integer, Slot> slots = new HashMap<>();
    private int iso;
    private float exposureSeconds;
    private boolean lastCapture = true;
    private int[] accumulator;
    private int accumulated;

    private static class Slot {
        int width, height, stride, rows;
        byte[] data;
    }

    /** Whether the library can be used. */
    public static boolean a() {
        return true;
    }

    public ditBSP() {
    }

    public void setInitialParam(int magic, int iso, int p2, int p3, int p4, String libPath, int p6,
                                int inFormat, int outFormat, int previewFormat) {
        this.iso = iso;
    }

    public void initial(int mode) {
        accumulator = null;
        accumulated = 0;
    }

    public void release() {
        slots.clear();
        accumulator = null;
    }

    public void setIntParam(int id, int value) {
        intParams.put(id, value);
    }

    public void setFloatParam(int id, float value) {
        floatParams.put(id, value);
    }

    public int getIntParam(int id) {
        Integer v = intParams.get(id);
        return v == null ? 0 : v;
    }

    public String getStringParam(int id) {
        String v = stringParams.get(id);
        return v == null ? "" : v;
    }

    public int getSceneDetectResult(int id) {
        return getIntParam(-1000 - id);
    }

    public void setUIParam(int uiMode, int flashMode, int optimization) {
        intParams.put(-1, uiMode);
        intParams.put(-2, flashMode);
    }

    public void setFrameInfo(int slot, int width, int height, int stride, int rows, byte[] data,
                             byte[] data2, byte[] data3, byte[] data4) {
        Slot s = new Slot();
        s.width = width;
        s.height = height;
        s.stride = stride;
        s.rows = rows;
        s.data = data;
        slots.put(slot, s);
    }

    public void setCaptureInfo(int iso, float exposureSeconds, float zoom, int zoomFlag, int lastFlag) {
        this.iso = iso;
        this.exposureSeconds = exposureSeconds;
        this.lastCapture = lastFlag == c.TRUE.a();
    }

    public int runFunc(int func, int arg) {
        if (func == FUNC_SCENE_DETECT) {
            detectScene(slots.get(e.SCENE_DETECT_INPUT.a()));
            return 0;
        }
        Slot in = slots.get(e.CAPTURE_INPUT.a());
        Slot out = slots.get(e.CAPTURE_OUTPUT.a());
        if (in == null || out == null || in.data == null || out.data == null) {
            return -1;
        }
        if (func == a.DITBSP_F_SR.a()) {
            upscale(in, out);
        } else if (func == a.DITBSP_F_3DNR.a() || func == a.DITBSP_F_LLHDR.a() || func == a.DITBSP_F_HDR.a()) {
            accumulate(in);
            if (lastCapture) {
                int[] mean = finishAverage(in);
                copyChroma(in, out);
                writeLuma(out, mean, func);
            }
        } else {
            copyChroma(in, out);
            int[] y = readLuma(in);
            if (func == a.DITBSP_F_AT_CAP.a()) {
                stretch(y);
            } else if (func == a.DITBSP_F_BS_CAP.a()) {
                int soft = getIntParam(b.UI_MODESETTING_BEAUTY_SkinSoftLevel.a());
                int bright = getIntParam(b.UI_MODESETTING_BEAUTY_SkinBrightLevel.a());
                if (soft > 0) y = boxBlur(y, in.width, in.height, 1 + soft / 3);
                for (int k = 0; k < y.length; k++) y[k] = clamp(y[k] + bright * 2);
            } else if (func == a.DITBSP_F_PS_CAP.a()) {
                Float strength = floatParams.get(b.UI_MODESETTING_PICSELFIE_BLURSTRENGTH.a());
                int radius = strength == null ? 0 : Math.round(strength);
                if (radius > 0) y = boxBlur(y, in.width, in.height, radius);
            }
            writeLuma(out, y, 0);
        }
        return 0;
    }

    private void detectScene(Slot s) {
        if (s == null || s.data == null) return;
        long sum = 0;
        int dark = 0, bright = 0, n = 0;
        for (int row = 0; row < s.height; row += 2) {
            for (int col = 0; col < s.width; col += 2) {
                int v = s.data[row * s.stride + col] & 0xff;
                sum += v;
                if (v < 16) dark++;
                if (v > 235) bright++;
                n++;
            }
        }
        int mean = n == 0 ? 0 : (int) (sum / n);
        PostProcessAlgorithm alg = PostProcessAlgorithm.NONE;
        int frames = 1;
        int scene = 0;
        String capNumbers = "";
        if (mean < 40 || iso >= 1600 || exposureSeconds >= 0.1f) {
            alg = PostProcessAlgorithm.DIT_LLHDR;
            frames = 4;
            scene = 1;
        } else if (iso >= 400) {
            alg = PostProcessAlgorithm.DIT_3DNR;
            frames = 3;
            scene = 2;
        } else if (n > 0 && dark * 10 > n && bright * 10 > n) {
            alg = PostProcessAlgorithm.HDR;
            frames = 3;
            scene = 3;
            capNumbers = "3";
        }
        intParams.put(b.POSTPROCESS_FRAME_STATUS_ID.a(), scene);
        intParams.put(-1000 - i.SCENE_HINT.a(), scene);
        intParams.put(b.SDRESULT_AUTOLL.a(), alg == PostProcessAlgorithm.DIT_LLHDR ? 1 : 0);
        intParams.put(b.SDRESULT_PRE_FLAG.a(), 0);
        intParams.put(b.SDRESULT_PRE_NUMBER.a(), 0);
        intParams.put(b.SDRESULT_POST_FLAG.a(), alg.ordinal());
        intParams.put(b.SDRESULT_POST_NUMBER.a(), frames);
        intParams.put(b.FLASH_NEEDED_WITHOUT_UI.a(), mean < 20 ? 1 : 0);
        stringParams.put(b.SDRESULT_CAP_NUMBERS.a(), capNumbers);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int[] readLuma(Slot s) {
        int[] y = new int[s.width * s.height];
        for (int row = 0; row < s.height; row++)
            for (int col = 0; col < s.width; col++)
                y[row * s.width + col] = s.data[row * s.stride + col] & 0xff;
        return y;
    }

    private void accumulate(Slot in) {
        int[] y = readLuma(in);
        if (accumulator == null || accumulator.length != y.length) {
            accumulator = new int[y.length];
            accumulated = 0;
        }
        for (int k = 0; k < y.length; k++) accumulator[k] += y[k];
        accumulated++;
    }

    private int[] finishAverage(Slot in) {
        int[] mean = new int[accumulator.length];
        for (int k = 0; k < mean.length; k++) mean[k] = accumulator[k] / accumulated;
        accumulator = null;
        accumulated = 0;
        return mean;
    }

    /** Writes luma into the output slot: LLHDR brightens towards mid grey, HDR tone-maps. */
    private void writeLuma(Slot out, int[] y, int func) {
        if (func == a.DITBSP_F_LLHDR.a()) {
            long sum = 0;
            for (int v : y) sum += v;
            int mean = y.length == 0 ? 128 : (int) Math.max(1, sum / y.length);
            float gain = Math.min(4f, Math.max(1f, 110f / mean));
            for (int k = 0; k < y.length; k++) y[k] = clamp(Math.round(y[k] * gain));
        } else if (func == a.DITBSP_F_HDR.a()) {
            for (int k = 0; k < y.length; k++)
                y[k] = clamp((int) Math.round(255.0 * Math.pow(y[k] / 255.0, 0.7)));
        }
        int width = Math.min(out.width, out.stride);
        int srcWidth = y.length / Math.max(1, out.height);
        for (int row = 0; row < out.height; row++)
            for (int col = 0; col < width && col < srcWidth; col++)
                out.data[row * out.stride + col] = (byte) y[row * srcWidth + col];
    }

    private static void copyChroma(Slot in, Slot out) {
        if (in.data == out.data) return;
        int inOffset = in.stride * in.rows;
        int outOffset = out.stride * out.rows;
        int n = Math.min(in.data.length - inOffset, out.data.length - outOffset);
        if (n > 0) System.arraycopy(in.data, inOffset, out.data, outOffset, n);
    }

    private static void stretch(int[] y) {
        int lo = 255, hi = 0;
        for (int v : y) {
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        if (hi <= lo) return;
        for (int k = 0; k < y.length; k++) y[k] = (y[k] - lo) * 255 / (hi - lo);
    }

    private static int[] boxBlur(int[] y, int w, int h, int r) {
        int[] tmp = new int[y.length];
        int[] res = new int[y.length];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++) {
                int s = 0, n = 0;
                for (int d = -r; d <= r; d++) {
                    int c2 = col + d;
                    if (c2 >= 0 && c2 < w) { s += y[row * w + c2]; n++; }
                }
                tmp[row * w + col] = s / n;
            }
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++) {
                int s = 0, n = 0;
                for (int d = -r; d <= r; d++) {
                    int r2 = row + d;
                    if (r2 >= 0 && r2 < h) { s += tmp[r2 * w + col]; n++; }
                }
                res[row * w + col] = s / n;
            }
        return res;
    }

    /** Bilinear upscale of the luma and of the interleaved VU plane to the output size. */
    private static void upscale(Slot in, Slot out) {
        for (int row = 0; row < out.height; row++) {
            float sy = Math.min(in.height - 1, row * (float) in.height / out.height);
            for (int col = 0; col < out.width; col++) {
                float sx = Math.min(in.width - 1, col * (float) in.width / out.width);
                out.data[row * out.stride + col] = (byte) sample(in.data, 0, in.stride, in.width, in.height, sx, sy, 1, 0);
            }
        }
        int inC = in.stride * in.rows, outC = out.stride * out.rows;
        for (int row = 0; row < out.height / 2; row++) {
            float sy = Math.min(in.height / 2 - 1, row * (float) in.height / out.height);
            for (int col = 0; col < out.width / 2; col++) {
                float sx = Math.min(in.width / 2 - 1, col * (float) in.width / out.width);
                for (int ch = 0; ch < 2; ch++) {
                    int idx = outC + row * out.stride + col * 2 + ch;
                    if (idx < out.data.length)
                        out.data[idx] = (byte) sample(in.data, inC, in.stride, in.width / 2, in.height / 2, sx, sy, 2, ch);
                }
            }
        }
    }

    private static int sample(byte[] d, int base, int stride, int w, int h, float x, float y, int step, int ch) {
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float fx = x - x0, fy = y - y0;
        float a00 = at(d, base + y0 * stride + x0 * step + ch), a01 = at(d, base + y0 * stride + x1 * step + ch);
        float a10 = at(d, base + y1 * stride + x0 * step + ch), a11 = at(d, base + y1 * stride + x1 * step + ch);
        return Math.round((a00 * (1 - fx) + a01 * fx) * (1 - fy) + (a10 * (1 - fx) + a11 * fx) * fy);
    }

    private static float at(byte[] d, int idx) {
        return idx < d.length ? (d[idx] & 0xff) : 0;
    }
}
