package pl.evvaza;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 2131034118;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
