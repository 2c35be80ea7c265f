/**
 * Builds FallbackEngine fonts: "font_large" loads /fonts/fl and "font_small" loads /fonts/fs. The
 * first of each is stored as StyledText.richEngine or plainEngine. Other names return an unloaded
 * engine, and one specific key returns null.
 */
public final class FontFactory {

    public static FontFactory instance = new FontFactory();

    private FontFactory() {
    }

    public static final FontFactory getInstance() {
        if (instance == null) instance = new FontFactory();
        return instance;
    }

    public final FallbackEngine createFont(String name, int key) {
        if (key == 5083307) return null;
        FallbackEngine font = new FallbackEngine();
        if ("font_large".equals(name)) {
            font.load("/fonts/fl");
            if (StyledText.richEngine == null) {
                StyledText.richEngine = font;
            }
        } else if ("font_small".equals(name)) {
            font.load("/fonts/fs");
            if (StyledText.plainEngine == null) {
                StyledText.plainEngine = font;
            }
        }
        return font;
    }
}
