/*
 * Holds a detector result and adds the compact flag plus the data block and layer counts; the
 * constructor hands `bits` and `points` to the superclass and stores the three extra values
 * unchanged, each read back through its getter.
 */
package app.barcode.aztec;

import com.google.zxing.common.b_2;
import com.google.zxing.common.g_2;
import com.google.zxing.q_2;

/**
 * Detector result of an Aztec code, with its compact flag and its data block and layer counts.
 */
public final class AztecDetectorResult extends g_2 {

    private final boolean compact;
    private final int nbDatablocks;
    private final int nbLayers;

    /**
     * Applies no checks, so the counts are stored exactly as the detector computed them.
     */
    public AztecDetectorResult(b_2 bits,
                               q_2[] points,
                               boolean compact,
                               int nbDatablocks,
                               int nbLayers) {
        super(bits, points);
        this.compact = compact;
        this.nbDatablocks = nbDatablocks;
        this.nbLayers = nbLayers;
    }

    public int getNbDatablocks() {
        return nbDatablocks;
    }

    public int getNbLayers() {
        return nbLayers;
    }

    public boolean isCompact() {
        return compact;
    }

}
