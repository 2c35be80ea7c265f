/**
 * Subclass of BitmapFont that adds nothing and cannot itself be extended.
 */
public final class FallbackEngine extends BitmapFont {
}
