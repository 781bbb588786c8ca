/*
 * Locates PDF417 symbols in a binary image and decodes them, returning the first. decode(image)
 * forwards null hints, and decode(image, hints) calls decodeAll and returns element 0, or throws
 * NotFoundException when nothing was decoded. decodeAll scans for a matrix and a list of
 * eight-point sets. For each set it passes points 4 to 7 and a width range derived from the points
 * to PDF417ScanningDecoder, then wraps each outcome as a Result with error correction and optional
 * extra metadata. No state is kept between calls.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.d_2;
import com.google.zxing.g_2;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 *
 */
public final class Pdf417Reader implements Reader {

  /**
   * Locates and decodes a PDF417 code in an image.
   *
   * @return the first decoded result
   * @throws NotFoundException if a PDF417 code cannot be found
   */
  @Override
  public Result decode(BinaryBitmap image) throws d_2,
      g_2,
      NotFoundException {
    // Null hints are passed straight through to the scan.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws d_2, g_2, NotFoundException {
    // multiple=false is forwarded to the scan, and only element 0 of the returned array is used.
    Result[] result = decodeAll(image, hints, false);
    // decodeAll returns an empty array, not null, when the scan yields no point sets, so the
    // length check is what turns that case into NotFoundException.
    if (result == null || result.length == 0 || result[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return result[0];
  }

  /**
   * No fields are held, so there is nothing to clear between calls.
   */
  @Override
  public void reset() {
    // nothing needs to be reset
  }

  /**
   * Builds one Result per point set, in the scan's order; an exception from the decoder for any
   * set propagates and discards the results already built.
   */
  private static Result[] decodeAll(BinaryBitmap image, Map hints,
                                                 boolean multiple) throws d_2,
      g_2,
      NotFoundException {
    List results = new ArrayList();
    l2.ScanResult scanResult = l2.ScanDecoder.scan(image, hints, multiple);
    // Each point array is indexed 0 to 7 here and in the width helpers, so it must hold at least
    // eight entries; null entries are tolerated by the width helpers.
    for (ResultPoint[] points : (List<ResultPoint[]>) scanResult.getPointSets()) {
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(
          scanResult.getMatrix(),
          points[4],
          points[5],
          points[6],
          points[7],
          minWidth(points),
          maxWidth(points));
      // The Result keeps the whole point array and is tagged PDF_417.
      Result result = new Result(decoderResult.h(),
          decoderResult.e(),
          points,
          BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.b());
      // Extra metadata is attached only when the decoder supplies it, and the cast assumes it is a
      // Pdf417Metadata.
      Pdf417Metadata pdf417ResultMetadata = (Pdf417Metadata) decoderResult.d();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    // An empty list gives an empty array.
    return (Result[]) results.toArray(new Result[results.size()]);
  }


  /**
   * Upper width bound: the largest distance over four point pairs, with pairs (6,2) and (7,3)
   * scaled by 17/18 in integer math; for example a distance of 36 becomes 36*17/18 = 34.
   */
  private static int maxWidth(ResultPoint[] p) {
    return Math.max(
        Math.max(pairWidth(p[0], p[4]), pairWidth(p[6], p[2]) * 17 / 18),
        Math.max(pairWidth(p[1], p[5]), pairWidth(p[7], p[3]) * 17 / 18));
  }

  /**
   * Distance is the absolute difference of the c() values truncated to int, and 0 when either
   * point is null, so a missing pair never raises the maximum.
   */
  private static int pairWidth(ResultPoint a, ResultPoint b) {
    if (a==null || b==null)
      return 0;
    return (int) Math.abs(a.c() - b.c());
  }

  /**
   * Lower width bound, taking the smallest of the same four distances with the same 17/18 scaling
   * on pairs (6,2) and (7,3).
   */
  private static int minWidth(ResultPoint[] p) {
    return Math.min(
        Math.min(minPairWidth(p[0], p[4]), minPairWidth(p[6], p[2]) * 17 / 18),
        Math.min(minPairWidth(p[1], p[5]), minPairWidth(p[7], p[3]) * 17 / 18));
  }

  /**
   * Returns Integer.MAX_VALUE rather than 0 when either point is null, the counterpart of
   * pairWidth's zero for use in a minimum.
   */
  private static int minPairWidth(ResultPoint a, ResultPoint b) {
    if (a==null || b==null)
      return Integer.MAX_VALUE;
    return (int) Math.abs(a.c() - b.c());
  }
}
