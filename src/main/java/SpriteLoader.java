/*
 * Loads and caches sprite data for 19 character slots, indexed by character number. loadSprite
 * reads a character's .cif file into rawData, loads its image sheets through
 * GameCanvas.instance.titleScene, reads three image-info tables and then decodes animation parts
 * from rawData, mirroring stored directions into the others. The info tables must be in place
 * before parts are decoded, because mirroring reads piece widths from them. Slots 17 and 18 reuse
 * slot 16's images and info files, and slots 5 to 9 have no first character sheet. unloadSprite
 * and the clear methods drop a slot so that it reloads on the next loadSprite.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * The index in this array is the character number used throughout the class; entries 16 to 18
     * are handled as one group.
     */
    public String[] spriteNames = { "wol", "night", "ice", "cyc", "mag", "storm", "rog", "xav", "mys", "ctz", "mar", "ami", "sen", "death", "pyro", "sam", "jason_right", "jason_body", "jason_left" };
    /**
     * Selected by index - 1: image slot 1 and info type 1 use the first suffix, slot 2 and type 2
     * the second.
     */
    public String[] spriteSuffixes = { "_eff", "_ch" };
    private byte[] rawData;
    /**
     * frames[ch][0] holds three images: slot 0 the shared effect sheet, filled by getFrames, and
     * slots 1 and 2 the character sheets.
     */
    private Image[][][] frames;
    private Image[] effectImages;
    public Image gaugeFill, gaugeFrame;
    /**
     * parts[ch][row][frame]: for slots below 16 the rows form four blocks of dirCount directions,
     * with blocks 2 and 3 mirrored from 0 and 1.
     */
    private AnimFrame[][][] parts;
    /**
     * frameInfos[ch][type]: type 0 is the effect info, and types 1 and 2 are the character info
     * tables.
     */
    private PartFrame[][] frameInfos;
    private boolean[] loaded;

    public SpriteLoader() {
        this.effectImages = new Image[1];
        this.loadUiImages();
        this.loaded = new boolean[19];
        this.parts = new AnimFrame[19][][];
        this.frames = new Image[19][][];
        this.frameInfos = new PartFrame[19][3];
    }

    public final void loadSprite(int ch) {
        if (this.loaded[ch]) {
            return;
        }
        // The whole file stays in rawData only while loadParts decodes it, and is released below.
        rawData = readResource(new StringBuffer().append("/sprite/").append(this.spriteNames[ch]).append(".cif").toString());
        loadCharImages(ch);
        loadImageInfo(ch, 0);
        loadImageInfo(ch, 1);
        loadImageInfo(ch, 2);
        loadParts(ch);
        // Set only after every step has run and the "_ch" sheet, loaded last, is in place, so a
        // failed read leaves the character unmarked and the next call reloads it.
        loaded[ch] = frames[ch][0][2] != null;
        rawData = null;
        System.gc();
    }

    private void loadCharImages(int ch) {
        int cursor = 0;
        frames[ch] = new Image[1][3];

        // Slots 17 and 18 share slot 16's images by reference, so they have images only once slot
        // 16 is loaded.
        if (ch > 16) {
            frames[ch][0][1] = frames[16][0][1];
            frames[ch][0][2] = frames[16][0][2];
            return;
        }

        try {
            if (GameCanvas.instance.titleScene == null) {
                GameCanvas.instance.titleScene = new TitleScene();
            }

            cursor = 1;
            // Slots 5 to 9 skip the first suffix and load only the second sheet, leaving image
            // slot 1 null.
            if (ch > 4 && ch < 10) {
                cursor = 2;
            }

            while (cursor < 3) {
                // Each sheet goes through load, select, getImage and release on the shared loader,
                // in that order.
                GameCanvas.instance.titleScene.loadResource(
                        new StringBuffer().append("image/ch/").append(this.spriteNames[ch])
                                .append(this.spriteSuffixes[cursor - 1]).toString());
                GameCanvas.instance.titleScene.select(0);
                frames[ch][0][cursor] = GameCanvas.instance.titleScene.getImage(0);
                GameCanvas.instance.titleScene.release(0);
                ++cursor;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    private void loadImageInfo(int ch, int type) {
        byte[] infoData = null;
        int offset = 0;
        int sprite = ch;

        // Every character gets its own parsed copy of the common effect info.
        if (type == 0) {
            infoData = readResource("/imginfo/effect_all.dat");
        } else {
            // Matches loadCharImages: slots 5 to 9 have no type-1 sheet, so frameInfos[ch][1]
            // stays null.
            if (ch > 4 && ch < 10 && type == 1) {
                return;
            }
            if (ch > 16) {
                sprite = 16;
            }
            infoData = readResource(new StringBuffer().append("/imginfo/").append(this.spriteNames[sprite])
                    .append(this.spriteSuffixes[type - 1]).append(".dat").toString());
        }

        // Format: a width byte, a height byte, then four bytes per row; a fifth value per row is
        // derived.
        frameInfos[ch][type] = new PartFrame();
        frameInfos[ch][type].width = infoData[offset++];
        frameInfos[ch][type].height = infoData[offset++];

        int imgWidth = frameInfos[ch][type].width;
        int imgHeight = frameInfos[ch][type].height;
        frameInfos[ch][type].pixelRows = new byte[frameInfos[ch][type].height][5];

        int y = 0;
        while (y < imgHeight) {
            for (int x = 0; x < 5; x++) {
                if (x < 4) {
                    frameInfos[ch][type].pixelRows[y][x] = infoData[offset++];
                } else {
                    // The fifth value is the width left after columns 0 and 2: width 24 with 4 and
                    // 12 gives 8.
                    frameInfos[ch][type].pixelRows[y][4] = (byte) (imgWidth - frameInfos[ch][type].pixelRows[y][0]
                            - frameInfos[ch][type].pixelRows[y][2]);
                }
            }
            ++y;
        }

        System.gc();
    }

    private void loadParts(int ch) {
        int cursor = 0;
        int frameIdx = 0;
        // The header gives the direction count and how many direction blocks (storedBlocks) the
        // file stores per frame.
        byte dirCount = rawData[cursor++];
        byte storedBlocks = rawData[cursor++];
        // Slots below 16 get four blocks of dirCount rows; slots 16 and up get one block and
        // ignore the stored count.
        byte rowCount = (byte) (dirCount << 2);

        if (ch >= 16) {
            rowCount = dirCount;
            storedBlocks = 1;
        }

        parts[ch] = new AnimFrame[rowCount][];

        int dir = 0;
        while (dir < dirCount) {
            // Each direction starts with its frame count, which sizes that direction in all four
            // blocks.
            parts[ch][dir] = new AnimFrame[rawData[cursor]];

            if (ch < 16) {
                parts[ch][dir + dirCount] = new AnimFrame[rawData[cursor]];
                parts[ch][dir + 2 * dirCount] = new AnimFrame[rawData[cursor]];
                parts[ch][dir + 3 * dirCount] = new AnimFrame[rawData[cursor]];
            }

            cursor++;
            frameIdx = 0;
            while (frameIdx < parts[ch][dir].length) {
                parts[ch][dir][frameIdx] = new AnimFrame();

                if (ch < 16) {
                    parts[ch][dir + dirCount][frameIdx] = new AnimFrame();
                    parts[ch][dir + 2 * dirCount][frameIdx] = new AnimFrame();
                    parts[ch][dir + 3 * dirCount][frameIdx] = new AnimFrame();
                }

                // Per-frame data bytes are kept only on the block-0 row; frames in the other
                // blocks hold layout only.
                parts[ch][dir][frameIdx].dataLength = rawData[cursor++];
                parts[ch][dir][frameIdx].data = new byte[parts[ch][dir][frameIdx].dataLength];

                for (int i = 0; i < parts[ch][dir][frameIdx].dataLength; ++i) {
                    parts[ch][dir][frameIdx].data[i] = rawData[cursor++];
                }

                // Each stored block gives dx, a piece count and four bytes per piece: x offset,
                // partIndex, rowIndex and colIndex.
                for (int dr = 0; dr < storedBlocks; ++dr) {
                    parts[ch][dir + dr * dirCount][frameIdx].mirrored = false;
                    parts[ch][dir + dr * dirCount][frameIdx].dx = rawData[cursor++];
                    parts[ch][dir + dr * dirCount][frameIdx].rowCount = rawData[cursor++];

                    int rCount = parts[ch][dir + dr * dirCount][frameIdx].rowCount;
                    parts[ch][dir + dr * dirCount][frameIdx].offsets = new byte[rCount];
                    parts[ch][dir + dr * dirCount][frameIdx].partIndex = new byte[rCount];
                    parts[ch][dir + dr * dirCount][frameIdx].rowIndex = new byte[rCount];
                    parts[ch][dir + dr * dirCount][frameIdx].colIndex = new byte[rCount];

                    for (int prIdx = 0; prIdx < rCount; ++prIdx) {
                        parts[ch][dir + dr * dirCount][frameIdx].offsets[prIdx] = rawData[cursor++];
                        parts[ch][dir + dr * dirCount][frameIdx].partIndex[prIdx] = rawData[cursor++];
                        parts[ch][dir + dr * dirCount][frameIdx].rowIndex[prIdx] = rawData[cursor++];
                        parts[ch][dir + dr * dirCount][frameIdx].colIndex[prIdx] = rawData[cursor++];
                    }

                    if (ch < 16) {
                        // Mirroring fills block dr + 2 right after block dr is read, so with two
                        // stored blocks all four blocks are filled.
                        mirrorPart(dir, frameIdx, dr, dirCount, ch);
                    }
                }
                ++frameIdx;
            }
            ++dir;
        }
    }

    // Copies a part into the mirrored direction block, flipping its x offsets.
    public final void mirrorPart(int dir, int frame, int block, byte dirCount, int ch) {
        // The destination is two blocks further on: dir 1, block 0 and dirCount 4 give source row
        // 1 and destination row 9.
        int srcIdx = dir + block * dirCount;
        int dstIdx = (dirCount << 1) + dir + block * dirCount;
        parts[ch][dstIdx][frame].mirrored = true;
        parts[ch][dstIdx][frame].dx = parts[ch][srcIdx][frame].dx;
        parts[ch][dstIdx][frame].rowCount = parts[ch][srcIdx][frame].rowCount;
        parts[ch][dstIdx][frame].offsets = new byte[parts[ch][dstIdx][frame].rowCount];
        parts[ch][dstIdx][frame].partIndex = new byte[parts[ch][dstIdx][frame].rowCount];
        parts[ch][dstIdx][frame].rowIndex = new byte[parts[ch][dstIdx][frame].rowCount];
        parts[ch][dstIdx][frame].colIndex = new byte[parts[ch][dstIdx][frame].rowCount];

        for (int i = 0; i < parts[ch][dstIdx][frame].rowCount; ++i) {
            parts[ch][dstIdx][frame].partIndex[i] = parts[ch][srcIdx][frame].partIndex[i];
            parts[ch][dstIdx][frame].rowIndex[i] = parts[ch][srcIdx][frame].rowIndex[i];
            parts[ch][dstIdx][frame].colIndex[i] = parts[ch][srcIdx][frame].colIndex[i];
            // A piece's rowIndex picks the info table and colIndex its row, whose column 2 serves
            // as the piece width, so x becomes -(x + width): offset 5 with width 10 becomes -15.
            parts[ch][dstIdx][frame].offsets[i] = (byte) (-parts[ch][srcIdx][frame].offsets[i]
                    - frameInfos[ch][parts[ch][srcIdx][frame].rowIndex[i]].pixelRows[parts[ch][srcIdx][frame].colIndex[i]][2]);
        }
    }

    public final void loadUiImages() {
        try {
            // Runs from the constructor, so GameCanvas.instance must already exist; any failure
            // here is swallowed and leaves the fields not yet set null.
            this.gaugeFill = Image.createImage("/image/ui/gauge.png");
            this.gaugeFrame = Image.createImage("/image/ui/gauge_2.png");
            if (GameCanvas.instance.titleScene == null) {
                GameCanvas.instance.titleScene = new TitleScene();
            }
            GameCanvas.instance.titleScene.loadResource("image/effect/effect_all");
            GameCanvas.instance.titleScene.select(0);
            this.effectImages[0] = GameCanvas.instance.titleScene.getImage(0);
            GameCanvas.instance.titleScene.release(0);
            System.gc();
        } catch (Exception e) {
        }
    }

    public final Image[][] getFrames(byte idx) {
        // Puts the shared effect sheet into slot 0 on every call; frames[idx] must be loaded,
        // since it is null before loadSprite and after clearFrames.
        this.frames[idx][0][0] = this.effectImages[0];
        return this.frames[idx];
    }

    public final void clearFrames(int idx) {
        this.frames[idx] = null;
    }

    public final AnimFrame[][] getParts(byte idx) {
        return this.parts[idx];
    }

    public final void clearParts(int idx) {
        this.parts[idx] = null;
    }

    public final PartFrame[] getFrameInfos(int n) {
        return this.frameInfos[n];
    }

    public final void clearFrameInfos(int idx) {
        this.frameInfos[idx][0] = null;
        this.frameInfos[idx][1] = null;
        this.frameInfos[idx][2] = null;
    }

    public final void unloadSprite(int idx, boolean forceUnload) {
        // The slot that matches the player's stage stays loaded unless the unload is forced.
        if (!forceUnload && Game.instance.player.stage == idx) {
            return;
        }

        // Clearing loaded lets the next loadSprite rebuild the slot.
        this.loaded[idx] = false;
        clearFrames(idx);
        clearParts(idx);
        clearFrameInfos(idx);
        System.gc();
    }

    /**
     * Reads the resource one byte at a time; any exception, including a missing resource for which
     * getResourceAsStream returns null, makes it return null.
     */
    public final byte[] readResource(String path) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = this.getClass().getResourceAsStream(path);
            int c = is.read();
            while (c >= 0) {
                baos.write(c);
                c = is.read();
            }
            byte[] data = baos.toByteArray();
            baos.close();
            is.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
