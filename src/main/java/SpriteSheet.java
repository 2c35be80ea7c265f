import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene's object sheet: the frames of its two sheet images, and the rigs that animate or group
 * them. Effects come from the shared effect sheet that SpriteLoader keeps for every character.
 */
public final class SpriteSheet {
    public SpriteRig[] rigs;
    public byte cellCount;
    public byte frameLimit;
    public byte[] cellW;
    public byte[] cellH;
    public byte[] sheetX;
    public byte[] sheetY;
    public Image images;
    public Image maskImages;
    public boolean loadedFlag;

    /**
     * Draws row id of the effect geometry with its top left corner at x, y.
     */
    public final void drawEffect(int x, int y, int id) {
        // The effect sheet is picked by the player's stage, not by this sheet, so every scene
        // draws the same effects for one stage.
        byte c = Game.instance.player.stage;
        // The id is masked to 0..255 so ids above 127 still index a row. row[0] and row[1] place
        // the frame within the sheet image, and row[2] and row[3] give its size.
        byte[] row = GameCanvas.instance.spriteLoader.getFrameInfos(c)[0].pixelRows[id & 0xFF];
        Graphics g = GameCanvas.instance.bufferGraphics;
        // Clipping to the frame's size and shifting the whole image back by the frame's place
        // draws only that frame at x, y.
        g.setClip(x, y, row[2], row[3]);
        g.drawImage(GameCanvas.instance.spriteLoader.getFrames(c)[0][0], x - row[0], y - row[1], Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the whole canvas so later drawing is not cut to this frame.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }
}
