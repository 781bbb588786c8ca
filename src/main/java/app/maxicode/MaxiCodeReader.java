/*
 * Decodes MaxiCode symbols through ZXing's Reader interface, but only for images that hold nothing
 * but the symbol: without the PURE_BARCODE hint it reports not found. The black matrix is sampled
 * onto the fixed 30 by 33 module grid and passed to ZXing's MaxiCode Decoder. Its text, raw bytes
 * and error-correction level become a Result with no located points.
 */
package app.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {

  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
  private static final int MATRIX_WIDTH = 30;
  private static final int MATRIX_HEIGHT = 33;

  private final Decoder decoder = new Decoder();

 
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, ChecksumException, FormatException {

    // Only the key's presence is tested, so a PURE_BARCODE hint mapped to false still passes.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }

    BitMatrix matrix = image.getBlackMatrix();
    matrix = sampleBits(matrix);

    DecoderResult decoderResult = decoder.decode(matrix, hints);
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
        EMPTY_POINTS, BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method samples a raw bit matrix provided by the image processing pipeline into
   * a proper intermediate BitMatrix representation that can be processed further to
   * find an actual barcode structure.
   */
  private static BitMatrix sampleBits(BitMatrix image) throws NotFoundException {
    // Gives the left, top, width and height of the set pixels; null means the image has none.
    int[] enclosingRect = image.getEnclosingRectangle();
    if (enclosingRect == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRect[0];
    int top  = enclosingRect[1];
    int width  = enclosingRect[2];
    int height = enclosingRect[3];

    BitMatrix bits = new BitMatrix(MATRIX_WIDTH, MATRIX_HEIGHT);
    for (int y = 0; y < MATRIX_HEIGHT; y++) {
      // Each module is read at the centre of its cell. Example: a 300 by 330 rectangle puts row 0
      // at top + 165/33 = top + 5 and row 1 at top + 495/33 = top + 15.
      int iy = top + (y * height + height / 2) / MATRIX_HEIGHT;
      for (int x = 0; x < MATRIX_WIDTH; x++) {
        // Odd rows shift half a cell to the right, matching the offset rows of the grid: with
        // width 300, x = 0 reads left + 5 on even rows and left + 10 on odd ones.
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / MATRIX_WIDTH;
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
