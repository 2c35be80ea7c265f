/*
 * Builds the entry list of each menu screen, moves a wrapping cursor over it and carries out the
 * chosen entry. A language pick loads that language's strings and moves on to the main menu. New
 * game and Continue both prepare slot 0 and enter a scene through Game, then switch the canvas to
 * state 1. The pause entries only switch the canvas state. render draws whatever setScreen last
 * built, so setScreen must run before the first render or key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menus while GameCanvas is in state 0: screen 0 chooses the language, 1 is the main menu and
 * 13 the pause screen. Up and down (2 and 8) move, fire, 5 or the left softkey choose, and the
 * right softkey exits.
 */
public final class GameScene {
    public static GameScene instance;
    private byte screen;
    private byte cursor;
    private byte language = -1;
    // The Language.strings index of each entry on the screen; the language screen counts one entry
    // a language.
    private byte[] entries = new byte[4];
    private byte entryCount;
    private String totalScore;

    /**
     * Creating Game here sets Game.instance, which choose and enter rely on. GameCanvas.instance
     * and its saveManager must already exist.
     */
    public GameScene() {
        instance = this;
        new Game();
        GameCanvas.instance.saveManager.loadOptions();
    }

    /**
     * language stays -1 until a language is chosen, so the language screen appears first.
     */
    public final void start() {
        this.setScreen(this.language < 0 ? (byte) 0 : (byte) 1);
    }

    /**
     * Each call rebuilds the list from scratch. Example: with no saved slot and sound on, screen 1
     * holds {0, 2, 4}, so entryCount is 3. Screen 1 adds at most four entries, which fits the
     * array.
     */
    public final void setScreen(byte s) {
        SaveManager save = GameCanvas.instance.saveManager;
        this.screen = s;
        this.cursor = 0;
        this.entryCount = 0;
        this.totalScore = null;
        if (s == 0) {
            this.entryCount = (byte) Language.LANGUAGE_NAMES.length;
        } else if (s == 1) {
            this.entries[this.entryCount++] = 0;
            if (save.loadSlot(0) != null) {
                this.entries[this.entryCount++] = 1;
            }
            this.entries[this.entryCount++] = (byte) (save.soundEnabled ? 2 : 3);
            this.entries[this.entryCount++] = 4;
            byte[] total = save.loadTotalScore();
            if (total != null) {
                this.totalScore = new StringBuffer().append(Language.strings[7]).append(' ').append(save.readInt(total, 0)).toString();
            }
            save.playSound(0);
        } else if (s == 13) {
            this.entries[this.entryCount++] = 5;
            this.entries[this.entryCount++] = 6;
        }
    }

    public final void keyPressed(int key) {
        int action = GameCanvas.instance.getGameAction(key);
        int count = this.entryCount;
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            // Adding count before subtracting keeps the dividend non-negative, because Java's %
            // keeps the sign. Example: count 3, cursor 0 gives (0 + 3 - 1) % 3 = 2, the last
            // entry.
            this.cursor = (byte) ((this.cursor + count - 1) % count);
        } else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            this.cursor = (byte) ((this.cursor + 1) % count);
        } else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == -6) {
            this.choose();
        } else if (key == -7) {
            GameCanvas.instance.midlet.destroyApp(true);
        }
    }

    public final void keyReleased(int key) {
    }

    private void choose() {
        SaveManager save = GameCanvas.instance.saveManager;
        if (this.screen == 0) {
            // On the language screen the cursor is itself the language index.
            new Language().loadLanguage(this.cursor);
            EventScript.setLanguage(this.cursor);
            this.language = this.cursor;
            this.setScreen((byte) 1);
            return;
        }
        // The switch goes by the stored string index, not by position. A missing Continue entry
        // shifts positions without changing what each entry does.
        switch (this.entries[this.cursor]) {
            case 0:
                // A new game stops the sound, clears slot 0, saves a fresh status, updates the
                // event flags and starts scene 0.
                save.stopCurrent();
                save.deleteSlot(0);
                save.saveStatus(0);
                Game.instance.events.updateFlags((byte) 7);
                this.enter(0);
                return;
            case 1:
                save.stopCurrent();
                save.loadGame(0);
                this.enter(save.levelCode);
                return;
            case 2:
            case 3:
                save.soundEnabled = !save.soundEnabled;
                save.saveOptions();
                if (save.soundEnabled) {
                    save.playSound(0);
                } else {
                    save.stopCurrent();
                }
                // The label is swapped in place, so the cursor stays on the sound entry.
                this.entries[this.cursor] = (byte) (save.soundEnabled ? 2 : 3);
                return;
            case 4:
                GameCanvas.instance.midlet.destroyApp(true);
                return;
            case 5:
                GameCanvas.instance.setState((byte) 1);
                return;
            case 6:
                GameCanvas.instance.setState((byte) 0);
        }
    }

    private void enter(int scene) {
        // Zero entry coordinates make loadScene place the player at the scene's own start.
        Game.instance.entryX = 0;
        Game.instance.entryY = 0;
        Game.instance.loadScene(scene);
        GameCanvas.instance.setState((byte) 1);
    }

    public final void render() {
        GameCanvas.instance.clearBuffer(0);
        Graphics g = GameCanvas.instance.bufferGraphics;
        int count = this.entryCount;
        // Rows are 24 pixels apart, so the list is centred on y 150. Example: count 3 gives top
        // 114 and rows at 114, 138 and 162. The highlight starts 4 pixels above the cursor's row.
        int top = 150 - count * 12;
        g.setColor(0x804010);
        g.fillRect(30, top + this.cursor * 24 - 4, 180, 20);
        for (int i = 0; i < count; ++i) {
            String text = this.screen == 0 ? Language.LANGUAGE_NAMES[i] : Language.strings[this.entries[i]];
            GameCanvas.instance.fontLarge.drawText(g, text, 120, top + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.totalScore != null) {
            GameCanvas.instance.fontSmall.drawText(g, this.totalScore, 120, 250, Graphics.TOP | Graphics.HCENTER);
        }
        // The softkeys are labelled in the chosen language, or the highlighted one before a choice.
        int lang = this.language < 0 ? this.cursor : this.language;
        GameCanvas.instance.fontSmall.drawText(g, Language.MENU_LABELS[lang * 2], 4, 286, Graphics.TOP | Graphics.LEFT);
        GameCanvas.instance.fontSmall.drawText(g, Language.MENU_LABELS[lang * 2 + 1], 236, 286, Graphics.TOP | Graphics.RIGHT);
    }
}
