/*
 * Finds and decodes an Aztec code, making at most two detect-and-decode attempts on a single
 * detector: first with `a(false)`, then with `a(true)` when the first gives no decoder result. If
 * the second attempt also throws, the exception saved from the first attempt is rethrown in its
 * place. After a success, any result point callback found in the hints gets each corner point. The
 * decoder output is then wrapped in an `o_2`, with byte segments and error correction level
 * attached only when present.
 */
package app.barcode.aztec;

import com.google.zxing.c_2;
import com.google.zxing.common.e_2;
import com.google.zxing.g_2;
import com.google.zxing.k_2;
import com.google.zxing.m_2;
import com.google.zxing.o_2;
import com.google.zxing.p_2;
import com.google.zxing.q_2;
import com.google.zxing.r_2;

import java.util.List;
import java.util.Map;

import app.barcode.decoder.AztecDecoder;

/**
 * Aztec 2D code reader.
 */
public final class AztecReader implements m_2 {

    /**
     * Locates and decodes an Aztec code in an image.
     */
    @Override
    public o_2 b(c_2 image) throws k_2, g_2 {
        // Passes null hints, so no result point callback is called.
        return a(image, null);
    }

    @Override
    public o_2 a(c_2 image, Map hints) throws k_2, g_2 {
        g_2 notFoundException = null;
        k_2 formatException = null;
        e_2 decoderResult = null;
        q_2[] points = null;
        // Built once from `image.a()` and reused by both attempts.
        com.google.zxing.aztec.detector.a_2 detector = new com.google.zxing.aztec.detector.a_2(image.a());
        try {
            AztecDetectorResult detectorResult = detector.a(false);
            // Points are stored before decoding, so after a success they always come from the
            // attempt that worked.
            points = detectorResult.b();
            AztecDecoder decoder = new AztecDecoder();
            decoderResult = decoder.decode(detectorResult);
        } catch (k_2 e) {
            formatException = e;
        } catch (g_2 e) {
            notFoundException = e;
        }
        // Second attempt with the other detection mode; on failure the first error wins
        if (decoderResult == null) {
            try {
                AztecDetectorResult detectorResult = detector.a(true);
                points = detectorResult.b();
                AztecDecoder decoder = new AztecDecoder();
                decoderResult = decoder.decode(detectorResult);
            } catch (k_2 | g_2 e) {
                if (formatException != null) {
                    throw formatException;
                }
                if (notFoundException != null) {
                    throw notFoundException;
                }
                // Reached only when the first attempt saved no exception, so the second attempt's
                // own exception surfaces.
                throw e;
            }
        }

        if (hints != null) {
            // The raw hints map is cast here, so a value of another type under this key throws
            // `ClassCastException`.
            r_2 rpcb = (r_2) hints.get(com.google.zxing.e_2.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (q_2 point : points) {
                    rpcb.a(point);
                }
            }
        }
        o_2 result =
                new o_2(decoderResult.h(), decoderResult.e(), decoderResult.c(), points, com.google.zxing.a_2.AZTEC,
                        System.currentTimeMillis());
        List byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(p_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(p_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

}
