import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world while GameCanvas is in state 1: the scene's map and cells, the player, the enemies,
 * the camera and the event script. State 1 plays, 2 has a scene just entered whose start events
 * run on the next tick, 3 shows a text or panel until a key, and 4 shows the closing panel of a
 * game that is over.
 */
public final class Game {
    public static Game instance;
    public static int screenWidth = 240;
    public static int screenHeight = 300;
    // Rows of map tiles per row list.
    public static byte bandSize = 15;
    public byte state;
    public Player player;
    public Unit[] units;
    public Actor2 camera;
    public EventScript events;
    public SpriteSheet sprites;
    public MoveRules moveRules;
    public HitTester hitTester;
    public PathFinder pathFinder;
    public TileMap map;
    public NodeList[] rowLists;
    public int offsetX;
    public int offsetY;
    public int mapWidth;
    public int mapHeight;
    public int tileSize = 16;
    public byte shakeState;
    public byte energy, health, ammo, weapon, keys, keyCount, difficulty, level, character, selectedItem;
    // Scenes per chapter; chapter 0 holds scenes 0 and 1.
    public byte[] scenesPerChapter = { 2 };
    public byte entryX;
    public byte entryY;
    private StyledText message;
    private String[] panel;

    public Game() {
        instance = this;
        GameCanvas.instance.spriteLoader = new SpriteLoader();
        this.mapWidth = screenWidth;
        this.mapHeight = screenHeight;
        this.events = new EventScript();
        this.moveRules = new MoveRules();
        this.hitTester = new HitTester();
        this.pathFinder = new PathFinder();
        this.player = new Player();
        this.camera = new Actor2();
    }

    /**
     * Reads /scene/N.dat and enters it, the player standing at entryX, entryY, or at the scene's
     * own start when both are 0; then the game is saved with the scene as its level code. The file
     * holds, byte by byte: the name's length and ASCII name (digits 4 and 6 are chapter and scene),
     * columns, rows, start column, start row, start direction, the tiles row by row; the fixed,
     * dynamic and extra cell counts, then per cell kind, tileX, tileY, subX, subY, table, frame,
     * slot, spriteId, width, height, direction, offsetX, offsetY and 1 for a hidden cell; the
     * unit count, then per unit stage, level and
     * the index of its kind 5 cell (stage 16 before 17 and 18); the sheet's cell count and frame
     * limit, per sheet cell x, y, width, height; the rig count, then per rig mode, start row,
     * start column, part count, width, height, per part its entry count and per entry kind, id,
     * x offset, y offset, then per animated part a, b, c and hold; last the event tables with
     * their arg values (EventScript.loadScript) and the command lists (EventScript.readCommands).
     */
    public final void loadScene(int n) {
        SpriteLoader loader = GameCanvas.instance.spriteLoader;
        byte[] raw = loader.readResource(new StringBuffer().append("/scene/").append(n).append(".dat").toString());
        // raw[0] is the name's length, so the map starts after it and the name: a 5 byte name puts
        // at at 6. raw[0] is signed, so names must stay under 128 bytes.
        int at = raw[0] + 1;
        String name = new String(raw, 1, raw[0]);
        this.map = new TileMap();
        this.map.columns = raw[at++];
        this.map.rows = raw[at++];
        byte startX = raw[at++];
        byte startY = raw[at++];
        byte startDir = raw[at++];
        // One byte per tile, row by row: 20 columns and 30 rows take 600 bytes.
        this.map.tiles = new byte[this.map.columns * this.map.rows];
        System.arraycopy(raw, at, this.map.tiles, 0, this.map.tiles.length);
        at += this.map.tiles.length;
        // One list per bandSize rows, plus one: 30 rows give 3 lists, 29 give 2.
        this.rowLists = new NodeList[this.map.rows / bandSize + 1];
        for (int i = 0; i < this.rowLists.length; ++i) {
            this.rowLists[i] = new NodeList();
        }
        this.map.fixedCount = raw[at++];
        this.map.dynamicCount = raw[at++];
        this.map.extraCount = raw[at++];
        // Fixed and dynamic counts are read unsigned, up to 255 each; the extra count is signed.
        this.map.cells = new Actor[(this.map.fixedCount & 0xFF) + (this.map.dynamicCount & 0xFF) + this.map.extraCount];
        for (int i = 0; i < this.map.cells.length; ++i) {
            Actor c = new Actor();
            this.map.cells[i] = c;
            c.kind = raw[at++];
            c.tileX = raw[at++];
            c.tileY = raw[at++];
            c.subX = raw[at++];
            c.subY = raw[at++];
            c.table = raw[at++];
            c.frame = raw[at++];
            c.slot = raw[at++];
            c.spriteId = raw[at++];
            c.width = raw[at++];
            c.height = raw[at++];
            c.direction = raw[at++];
            c.offsetX = raw[at++];
            c.offsetY = raw[at++];
            // A nonzero byte starts the cell hidden; placeCell clears it.
            c.dirty = raw[at++] != 0;
            // The drawn position starts equal to the map position.
            c.drawTileX = c.tileX;
            c.drawTileY = c.tileY;
            c.drawSubX = c.subX;
            c.drawSubY = c.subY;
            // Every cell is in its band's list before units point at cells by index.
            this.enterRowList(c);
        }
        this.units = new Unit[raw[at++]];
        for (int i = 0; i < this.units.length; ++i) {
            Unit u = new Unit();
            this.units[i] = u;
            byte stage = raw[at++];
            byte level = raw[at++];
            // The index is read unsigned, so cells past 127 can be proxies. The cell keeps the
            // unit's index in turn.
            u.index = raw[at++];
            Actor proxy = this.map.cells[u.index & 0xFF];
            proxy.unitIndex = (byte) i;
            loader.loadSprite(stage);
            // The unit starts where its proxy cell stands and faces the same way.
            u.setup(stage, loader.getParts(stage), loader.getFrameInfos(stage), loader.getFrames(stage), 0, proxy.direction, proxy.tileX, proxy.tileY, proxy.subX, proxy.subY);
            u.init(stage, level);
        }
        // Partners are linked in a second pass, so stage 16 and 18 units listed after the stage 17
        // one are still found.
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].stage == 17) {
                this.units[i].linkPartners(this.findUnit(16), this.findUnit(18));
            }
        }
        this.sprites = new SpriteSheet();
        this.sprites.cellCount = raw[at++];
        this.sprites.frameLimit = raw[at++];
        this.sprites.sheetX = new byte[this.sprites.cellCount];
        this.sprites.sheetY = new byte[this.sprites.cellCount];
        this.sprites.cellW = new byte[this.sprites.cellCount];
        this.sprites.cellH = new byte[this.sprites.cellCount];
        for (int i = 0; i < this.sprites.cellCount; ++i) {
            this.sprites.sheetX[i] = raw[at++];
            this.sprites.sheetY[i] = raw[at++];
            this.sprites.cellW[i] = raw[at++];
            this.sprites.cellH[i] = raw[at++];
        }
        this.sprites.rigs = new SpriteRig[raw[at++]];
        for (int i = 0; i < this.sprites.rigs.length; ++i) {
            // The four rig header bytes are read in place and at moves past them after.
            SpriteRig rig = new SpriteRig(raw[at], raw[at + 1], raw[at + 2], raw[at + 3]);
            this.sprites.rigs[i] = rig;
            at += 4;
            rig.width = raw[at++];
            rig.height = raw[at++];
            for (int p = 0; p < rig.parts.length; ++p) {
                byte count = raw[at++];
                rig.setPart(p, count, (byte) 0, (byte) 0);
                // Each entry is 4 bytes; the first, its kind, is passed first.
                for (int e = 0; e < count; ++e, at += 4) {
                    rig.setPartState(raw[at], p, e, raw[at + 1], raw[at + 2], raw[at + 3]);
                }
            }
            for (int p = 0; p < rig.partCount; ++p, at += 4) {
                rig.applyAnimation((byte) p, raw[at], raw[at + 1], raw[at + 2], raw[at + 3]);
            }
        }
        // A sheet image that fails to load leaves that field as it was, and loading goes on.
        try {
            this.sprites.images = Image.createImage("/image/obj/sheet");
            this.sprites.maskImages = Image.createImage("/image/obj/sheet_2");
        } catch (IOException e) {
        }
        // loadScript returns the offset just past the event tables, where the command lists begin.
        at = this.events.loadScript(at, raw);
        this.events.readCommands(at, raw);
        this.events.loadStrings(name);
        this.events.reset();
        // 0, 0 means no entry was given, so tile 0, 0 can never be asked for as an entry.
        if (this.entryX == 0 && this.entryY == 0) {
            this.entryX = startX;
            this.entryY = startY;
        }
        this.player.enter(this.entryX, this.entryY, startDir);
        // The player joins the row lists only after enter sets its tile, so computeRow picks the
        // right band.
        this.enterRowList(this.player);
        this.sprites.loadedFlag = true;
        this.camera.setAction((byte) 1, (byte) 0);
        SaveManager save = GameCanvas.instance.saveManager;
        // Continue on the main menu loads the scene stored here.
        save.levelCode = (byte) n;
        save.saveGame(0, this.character, this.health, this.energy, this.difficulty, this.level);
        this.message = null;
        this.panel = null;
        // State 2 makes the next update reset the event channel once before play.
        this.state = 2;
    }

    private byte findUnit(int stage) {
        for (byte i = 0; i < this.units.length; ++i) {
            if (this.units[i].stage == stage) {
                return i;
            }
        }
        return 0;
    }

    private void enterRowList(Cell c) {
        // The row must be computed before it picks the list; reposition then puts the cell in
        // order within it.
        c.computeRow();
        this.rowLists[c.row].add(c);
        this.rowLists[c.row].reposition(c);
    }

    /**
     * Keeps a cell that has moved in the row list of its band, in order.
     */
    public final void onCellMoved(Cell c) {
        // The old band is read before computeRow overwrites c.row.
        byte band = c.row;
        c.computeRow();
        if (band != c.row) {
            this.rowLists[band].transferTo(this.rowLists[c.row], c);
        }
        // The order within a band can change even when the band does not, so this always runs.
        this.rowLists[c.row].reposition(c);
    }

    public final void update() {
        if (this.state == 2) {
            this.state = 1;
            this.events.resetChannel();
        }
        if (this.state != 1) {
            return;
        }
        // Each cell updates, runs its special tick and ends its animation in that order, before
        // the player and the camera move.
        for (int i = 0; i < this.map.cells.length; ++i) {
            this.map.cells[i].update();
            this.map.cells[i].tickSpecial();
            this.map.cells[i].endAnimation();
        }
        this.player.update();
        this.camera.update();
        // Event state 0 means no script is running; keyPressed also needs it at 0 to move the
        // player.
        if (this.events.state != 0) {
            this.events.step();
        }
        this.offsetX = 0;
        this.offsetY = 0;
        // nextRandom(5) gives 0 to 4, so shake moves the view by -2 to 2 on each axis.
        if (this.shakeState != 0) {
            this.offsetX = GameCanvas.instance.menuScene.nextRandom(5) - 2;
            this.offsetY = GameCanvas.instance.menuScene.nextRandom(5) - 2;
        }
    }

    public final void draw() {
        GameCanvas.instance.clearBuffer(0);
        Graphics g = GameCanvas.instance.bufferGraphics;
        // The shake offset shifts the whole map and every cell alike.
        int cx = this.camera.x - this.offsetX;
        int cy = this.camera.y - this.offsetY;
        // Each tile holds two positions, at 0, 0 (tile bit 2) and 8, 4 (bit 1), drawn as floor or
        // wall diamonds.
        for (int y = Math.max(0, cy / 8 - 1); y < this.map.rows && y < cy / 8 + 40; ++y) {
            // Columns are 16 pixels wide and rows 8 high; drawing starts one before the camera and
            // stops 17 columns or 40 rows on.
            for (int x = Math.max(0, cx / 16 - 1); x < this.map.columns && x < cx / 16 + 17; ++x) {
                byte tile = this.map.tileAt((byte) x, (byte) y);
                this.drawPosition(g, x * 16 + 3 - cx, y * 8 + 1 - cy, (tile & 2) != 0);
                this.drawPosition(g, x * 16 + 11 - cx, y * 8 + 5 - cy, (tile & 1) != 0);
            }
        }
        // Bands draw top to bottom and each list from head along prevCell, so the order reposition
        // keeps is the order things overlap.
        for (int b = 0; b < this.rowLists.length; ++b) {
            for (Cell c = this.rowLists[b].head; c != null; c = c.prevCell) {
                // The player goes through its own render for the blink and the hit overlay.
                if (c == this.player) {
                    this.player.render();
                } else {
                    ((Actor) c).draw();
                }
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            this.units[i].drawEffects();
        }
        this.drawGauge(g, 4, this.player.hp, this.player.maxHp);
        this.drawGauge(g, 14, this.player.mp, this.player.maxMp);
        // When both a message and a panel are set, only the message shows.
        if (this.message != null || this.panel != null) {
            g.setColor(0x000040);
            g.fillRect(40, 190, 160, 90);
            g.setColor(0xFFFFFF);
            g.drawRect(40, 190, 159, 89);
            if (this.message != null) {
                this.message.draw(g, 60, 198, (byte) 0);
            } else {
                for (int i = 0; i < this.panel.length; ++i) {
                    GameCanvas.instance.fontLarge.drawText(g, this.panel[i], 120, 205 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    private void drawPosition(Graphics g, int x, int y, boolean wall) {
        // A diamond reaches 8 pixels each side and a wall 12 above, so anything further off screen
        // is skipped.
        if (x < -8 || x > screenWidth + 8 || y < -12 || y > screenHeight + 4) {
            return;
        }
        // A wall draws a 16 by 8 face and then raises its top diamond 8 pixels.
        if (wall) {
            g.setColor(0x504840);
            g.fillRect(x - 8, y - 8, 16, 8);
            y -= 8;
            g.setColor(0x8C8070);
        } else {
            g.setColor(0x2C4A2C);
        }
        g.fillTriangle(x - 8, y, x + 8, y, x, y - 4);
        g.fillTriangle(x - 8, y, x + 8, y, x, y + 4);
    }

    private void drawGauge(Graphics g, int y, int value, int max) {
        Image frame = GameCanvas.instance.spriteLoader.gaugeFrame;
        g.drawImage(frame, 4, y, Graphics.TOP | Graphics.LEFT);
        if (max > 0 && value > 0) {
            // The fill is clipped to value / max of the frame width: 30 of 60 on an 80 pixel frame
            // shows 40. The clip then goes back to the whole canvas.
            g.setClip(4, y, frame.getWidth() * value / max, frame.getHeight());
            g.drawImage(GameCanvas.instance.spriteLoader.gaugeFill, 4, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }

    public final void keyPressed(int key) {
        // In state 3 any key closes the text or panel and lets the script go on.
        if (this.state == 3) {
            this.message = null;
            this.panel = null;
            this.state = 1;
            this.events.advance();
            return;
        }
        // In state 4 any key leaves for the menus.
        if (this.state == 4) {
            this.panel = null;
            this.state = 0;
            GameCanvas.instance.setState((byte) 0);
            return;
        }
        // Keys move the player only while no script drives the scene.
        if (this.state != 1 || this.events.state != 0) {
            return;
        }
        int action = GameCanvas.instance.getGameAction(key);
        // Keys 7, 1, 9 and 3 sit at the keypad's corners, one per diagonal direction 0 to 3.
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            this.player.act();
        } else if (key == Canvas.KEY_NUM7 || action == Canvas.DOWN) {
            this.player.walk((byte) 0);
        } else if (key == Canvas.KEY_NUM1 || action == Canvas.LEFT) {
            this.player.walk((byte) 1);
        } else if (key == Canvas.KEY_NUM9 || action == Canvas.RIGHT) {
            this.player.walk((byte) 2);
        } else if (key == Canvas.KEY_NUM3 || action == Canvas.UP) {
            this.player.walk((byte) 3);
        }
    }

    public final void keyReleased(int key) {
        // Releasing any key stops the walk, not only the one held.
        this.player.stop();
    }

    /**
     * Shows text code of the scene's range until a key.
     */
    public final void showText(short code) {
        // A code with no text in the scene does not wait for a key; the script goes on at once.
        this.message = this.events.getText(code);
        if (this.message == null) {
            this.events.advance();
            return;
        }
        this.state = 3;
    }

    public final void showPanel(byte n) {
        this.setPanel(n, (byte) 1);
    }

    /**
     * Shows count lines of Language.extraStrings from first until a key.
     */
    public final void setPanel(byte first, byte count) {
        // first + count must stay inside Language.extraStrings.
        this.panel = new String[count];
        for (int i = 0; i < count; ++i) {
            this.panel[i] = Language.extraStrings[first + i];
        }
        this.state = 3;
    }

    public final void gameOver() {
        // State 4 is set after setPanel, which leaves 3, so a key ends the game and does not
        // resume it.
        this.setPanel((byte) 5, (byte) 1);
        this.state = 4;
    }

    /**
     * Ends the game: its score is stored as the total score and the closing panel shows it.
     */
    public final void finishScene() {
        SaveManager save = GameCanvas.instance.saveManager;
        // The score is stored as a 4 byte int.
        byte[] total = new byte[4];
        save.writeInt(total, 0, save.score);
        save.saveTotalScore(total);
        this.panel = new String[] { Language.extraStrings[6], new StringBuffer().append(Language.extraStrings[7]).append(' ').append(save.score).toString() };
        this.state = 4;
    }

    public final void placeCell(byte col, byte row, byte cell) {
        // The cell index is read unsigned, and the cell stands at the tile with no sub offset.
        this.map.cells[cell & 0xFF].setBounds(col, row, (byte) 0, (byte) 0);
        this.map.cells[cell & 0xFF].dirty = false;
        this.events.advance();
    }

    /**
     * The cell plays its rig for value ticks, then hides and lets the script go on (Actor state 2).
     */
    public final void hideCellAfter(byte cell, byte value) {
        // The cell index is read unsigned.
        this.map.cells[cell & 0xFF].pauseTicks = value;
        this.map.cells[cell & 0xFF].state = 2;
    }
}
