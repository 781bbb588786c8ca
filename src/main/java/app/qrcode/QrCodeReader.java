package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.g_2;
import com.google.zxing.k_2;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

/**
 * Reads one QR code from a binary image, either through the detector or, with the PURE_BARCODE
 * hint, by sampling the image directly on an axis-aligned grid.
 */
public class QrCodeReader implements Reader {

    /**
     * Shared zero-length array for the pure path, which has no corner points; being empty, it
     * cannot carry changes from one call to another.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    private final Decoder decoder = new Decoder();

    /**
     * Sampling assumes a square, axis-aligned code. Any shape the checks below reject fails with
     * k_2 instead of returning a partial matrix.
     */
    private static BitMatrix extractPureBits(BitMatrix image) throws k_2 {

        int[] leftTopBlack = image.i();
        int[] rightBottomBlack = image.e();
        // Without both corner arrays there is nothing to measure or sample.
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw k_2.a();
        }

        float moduleSize = computeModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        if (left >= right || top >= bottom) {
            throw k_2.a();
        }
        if (bottom - top != right - left) {
            // Special case, where bottom-right module wasn't black so we found something else in the last row
            // Assume it's a square, so use height as the width
            right = left + (bottom - top);
            if (right >= image.j()) {
                // Abort if that would not make sense -- off image
                throw k_2.a();
            }
        }

        // Spans are inclusive pixel counts. For example, left = top = 10, right = bottom = 72 and
        // a module size of 3 give 63 / 3 = 21 modules per side.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw k_2.a();
        }
        if (matrixHeight != matrixWidth) {
            // Only possibly decode square regions
            throw k_2.a();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module. Just in case the image is a
        // little off, this will help recover.
        int nudge = (int) (moduleSize / 2.0f);
        top += nudge;
        left += nudge;

        // But careful that this does not sample off the edge
        // "right" is the farthest-right valid pixel location
        int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
        if (nudgedTooFarRight > 0) {
            if (nudgedTooFarRight > nudge) {
                // Neither way fits; abort
                throw k_2.a();
            }
            // The overshoot never exceeds the nudge here, so sampling still starts at or right of
            // the original left edge.
            left -= nudgedTooFarRight;
        }
        // See logic above
        int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
        if (nudgedTooFarDown > 0) {
            if (nudgedTooFarDown > nudge) {
                // Neither way fits; abort
                throw k_2.a();
            }
            top -= nudgedTooFarDown;
        }

        // Now just read off the bits
        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            // Each offset is truncated from the float size, not accumulated, so rounding error
            // does not build up across the grid.
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < matrixWidth; x++) {
                if (image.d(left + (int) (x * moduleSize), iOffset)) {
                    bits.l(x, y);
                }
            }
        }
        return bits;
    }

    private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws k_2 {
        int height = image.g();
        int width = image.j();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        // The walk starts in the black state at leftTopBlack. On the fifth change the loop breaks
        // before x and y advance.
        boolean inBlack = true;
        int transitions = 0;
        // Walk diagonally from the top-left black pixel until the fifth color change
        while (x < width && y < height) {
            if (inBlack != image.d(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Reaching the width or height means fewer than five changes were seen, because a break
        // always leaves x and y inside the image. A fifth change 21 steps in gives a module size
        // of 3.0.
        if (x == width || y == height) {
            throw k_2.a();
        }
        // The distance covered spans seven modules
        return (x - leftTopBlack[0]) / 7.0f;
    }

    @Override
    public final Result decode(BinaryBitmap image, Map hints)
            throws g_2, k_2 {

        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key matters; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.a());
            decoderResult = decoder.decode(bits, hints);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.a()).detect(hints);
            decoderResult = decoder.decode(detectorResult.a(), hints);
            points = detectorResult.b();
        }

        // Let the decoder's metadata adjust the result points
        if (decoderResult.d() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoderResult.d()).applyMirroredCorrection(points);
        }

        // The Result is built after the mirrored correction so that it receives the adjusted
        // points. On the pure path that array is empty.
        Result result = new Result(decoderResult.h(), decoderResult.e(), points, BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.a();
        // Each metadata entry is added only when present, so callers must handle its absence.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Both structured-append entries are added together, and only when decoderResult.i() is
        // true.
        if (decoderResult.i()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.g());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.f());
        }
        return result;
    }

    @Override
    public Result decode(BinaryBitmap image) throws g_2, k_2 {
        // Null hints always take the detector path.
        return decode(image, null);
    }

    @Override
    public void reset() {
        // do nothing
    }

}
