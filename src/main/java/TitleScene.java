import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads an image pack, a PNG resource, and hands out its image until it is released.
 */
public final class TitleScene {
    private String resource;
    private Image[] images = new Image[1];

    public final void loadResource(String name) {
        // The leading slash makes the name absolute on the class path, so "a.png" is read as
        // "/a.png".
        this.resource = new StringBuffer().append("/").append(name).toString();
    }

    public final void select(int i) throws IOException {
        // The array has one slot, so only i 0 fits. Each call creates a new image from the same
        // resource.
        this.images[i] = Image.createImage(this.resource);
    }

    public final Image getImage(int i) {
        return this.images[i];
    }

    public final void release(int i) {
        // getImage(i) returns null after this.
        this.images[i] = null;
    }
}
