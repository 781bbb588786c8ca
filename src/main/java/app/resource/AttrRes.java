/*
 * Named int constants gathered in one holder class so other code can refer to them by name. Each
 * is a compile-time constant, so classes that use one get its value inlined and must be recompiled
 * if a value here changes.
 */
package app.resource;

public final class AttrRes {
    /**
     * Private constructor stops instantiation; only the static fields are meant to be used.
     */
    private AttrRes(){}

    public static final int alpha = 2130968623;
    public static final int font = 2130969066;
    public static final int fontProviderAuthority = 2130969068;
    public static final int fontProviderCerts = 2130969069;
    public static final int fontProviderFetchStrategy = 2130969070;
    public static final int fontProviderFetchTimeout = 2130969071;
    public static final int fontProviderPackage = 2130969072;
    public static final int fontProviderQuery = 2130969073;
    public static final int fontProviderSystemFontFamily = 2130969074;
    public static final int fontStyle = 2130969075;
    public static final int fontVariationSettings = 2130969076;
    public static final int fontWeight = 2130969077;
    public static final int lStar = 2130969212;
    public static final int nestedScrollViewStyle = 2130969451;
    public static final int queryPatterns = 2130969523;
    public static final int shortcutMatchRequired = 2130969593;
    public static final int ttcIndex = 2130969844;
}
