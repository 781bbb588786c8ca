/*
 * Groups printer-wide constants and defaults in one abstract base. It holds raw ESC/POS command
 * sequences as byte arrays and label and print settings kept as decimal strings. It also holds
 * per-instance connection, charset, text buffer and retry and timing state that subclasses read
 * through protected fields.
 */
package com.norrevik.fabipda.fragment.printer;

public abstract class PrinterBase {

    //ESC/POS
    public static final byte[] statusCommand = new byte[]{16, 4, 5};
    private static final byte[] bitImageCommand = new byte[]{27, 42, 33};
    private static final byte[] lineSpacing24 = new byte[]{27, 51, 24};
    private static final byte[] lineSpacing30 = new byte[]{27, 51, 30};
    public static byte[] lineFeed = new byte[]{10};
    private static final byte[] feedCommand22 = new byte[]{27, 74, 22};
    private static final byte[] feedCommand18 = new byte[]{27, 74, 18};

    /**
     * labelSize is a separate literal rather than built from labelWidth and labelHeight, so
     * changing one does not update the others; all three must be kept in step by hand.
     */
    public static String labelSize = "38 * 30";
    public static String labelWidth = "38";
    public static String labelHeight = "30";
    public static String printSpeed = "50";
    public static String printDensity = "35";
    public static String printMode = "3";
    public static String printCopies = "1";

    public static String printAlign = "2";
    public static String offsetX = "0";
    public static String offsetY = "0";
    public static String marginLeft = "0";
    public static String bitmapWidth = "200";
    public static String bitmapHeight = "200";


    private final String tag = PrinterBase.class.getCanonicalName();
    private boolean isConnected = true;
    protected String charset = "GBK";

    public StringBuffer buffer = new StringBuffer("");

    protected int retryCount = 0;

    protected long timeoutSeconds = 30;

    protected long delayMillis = 1000;

    protected int chunkSize = 50;

    protected boolean isBusy = false;
}
