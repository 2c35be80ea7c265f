/*
 * Checks event script commands one at a time. start packs command lists into the byte layout that
 * readCommands takes, then starts them through handleEvent as a scene event would. finish pumps
 * frames until the event state returns to 0, closing texts and panels with fire. The tests assert
 * on the camera, player, cells, units, flags, sound, score and screen. Several also check that a
 * command ends at all, using the frame count that run returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ScriptTest {
    /** Starts one command list, given command by command, as a scene event starts it. */
    private static void start(int[]... commands) {
        // Layout: byte 1 holds the command count and the commands' bytes follow back to back. For
        // example, commands of 2 and 1 bytes give 2 + 3 = 5 bytes.
        int size = 2;
        for (int i = 0; i < commands.length; ++i) {
            size += commands[i].length;
        }
        byte[] raw = new byte[size];
        raw[1] = (byte) commands.length;
        int at = 2;
        for (int i = 0; i < commands.length; ++i) {
            for (int j = 0; j < commands[i].length; ++j) {
                raw[at++] = (byte) commands[i][j];
            }
        }
        // Byte 0 is set to 1, and readCommands takes the list as number 0.
        raw[0] = 1;
        Game.instance.events.readCommands(0, raw);
        // handleEvent gets an item with flags 0x10 and one arg of kind 3, and phase is set to 3
        // first, as when a scene event starts a list.
        Item item = new Item();
        item.flags = 0x10;
        item.argCount = 1;
        item.args = new Arg[] { new Arg() };
        item.args[0].kind = 3;
        Game.instance.events.phase = 3;
        Game.instance.events.handleEvent(item);
    }

    /** Plays frames until the running list ends, closing texts and panels; fails if it never does. */
    private static int finish() {
        int n = 0;
        // Runs at most 300 frames. State 3 means a text or panel is waiting for a key, so fire is
        // pressed before each such frame. n counts the frames used.
        for (; n < 300 && Game.instance.events.state != 0; ++n) {
            if (Game.instance.state == 3) {
                GameCanvas.instance.keyPressed(Phone.FIRE);
            }
            Phone.frame();
        }
        assertEquals("the list never ended", 0, Game.instance.events.state);
        return n;
    }

    private static int run(int[]... commands) {
        start(commands);
        return finish();
    }

    /**
     * Command 0xC0 ends a list.
     */
    private static final int[] END = { 0xC0 };

    @Test
    public void aTextShowsInTheChosenLanguageUntilAKey() throws Exception {
        Phone.start();
        // DOWN then FIRE chooses French, and the second fire starts a new game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.settle();
        // 0x00 with 2 shows text 2 in French. The list waits in event state 2, and the game in
        // state 3, until fire.
        start(new int[] { 0x00, 2 }, END);
        Phone.frames(3);
        assertEquals(3, Game.instance.state);
        StyledText french = new StyledText("BIENVENUE, VOYAGEUR.$RUTILISEZ 5 POUR AGIR.");
        french.layout(120);
        assertTrue(Phone.showsText(french));
        assertEquals(2, Game.instance.events.state);
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.instance.state);
        finish();
        // Text 99 shows nothing, so the list ends within 4 frames and the game never leaves state
        // 1.
        assertTrue(run(new int[] { 0x00, 99 }, END) < 4);
        assertEquals(1, Game.instance.state);
    }

    @Test
    public void panelsShowTheirLinesUntilAKey() throws Exception {
        Phone.newGame();
        // 0xB1 to 0xB3 each show a panel of lines in the large font, and each panel is closed by
        // fire.
        start(new int[] { 0xB1 }, new int[] { 0xB2 }, new int[] { 0xB3 }, END);
        Phone.frames(2);
        assertTrue(Phone.menuShows("CHAPTER ONE"));
        assertTrue(Phone.menuShows("THE OLD KEEP"));
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(Phone.menuShows("ONWARD!"));
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(Phone.menuShows("A DOOR OPENS"));
        finish();
    }

    @Test
    public void cameraCommandsEndWhenTheirMoveEnds() throws Exception {
        Game game = Phone.newGame();
        // Each camera command runs until the camera's move ends, so every asserted position is
        // where that move stopped.
        run(new int[] { 0xF3, 10, 12 }, END);
        assertEquals(64, game.camera.x);
        assertEquals(0, game.camera.y);
        run(new int[] { 0xF4, 17, 40 }, END);
        assertEquals(80, game.camera.x);
        assertEquals(80, game.camera.y);
        run(new int[] { 0xF2, 0, 4, 5 }, END);
        assertEquals(56, game.camera.x);
        run(new int[] { 0xF1, 2 }, END);
        assertEquals(32, game.camera.x);
        assertEquals(48, game.camera.y);
        // 0xB0 lasts more than 4 frames but leaves the camera at x 32; 0xF0 brings x back to 0.
        assertTrue(run(new int[] { 0xB0 }, END) > 4);
        assertEquals(32, game.camera.x);
        run(new int[] { 0xF0 }, END);
        assertEquals(0, game.camera.x);
        // A tile-by-tile move queued on a target halfway through a step still ends.
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.frame();
        game.camera.setAction((byte) 4, (byte) 0);
        Phone.frames(10);
        assertEquals(0, game.camera.state);
    }

    /**
     * The timeout fails the test instead of letting a looping parse hang.
     */
    @Test(timeout = 20000)
    public void markupSplitsStyledSegmentsEveryTimeAndAStrayDollarStays() throws Exception {
        Phone.start();
        // $I1; sets style flag 2, and parsing the same markup a second time gives the same flags.
        assertEquals(2, new StyledText("A$I1;B").styleFlags);
        assertEquals(2, new StyledText("A$I1;B").styleFlags);
        BitmapFont font = StyledText.plainEngine;
        // A stray dollar, as in COSTS $5, measures as plain text, while A$IB measures as A alone.
        assertEquals(font.measureString("COSTS $5"), new StyledText("COSTS $5").measureWidth());
        assertEquals(font.measureString("A"), new StyledText("A$IB").measureWidth());
    }

    @Test
    public void aTextBoxGivesTheClipBackAndAnOverflowIsNoScroll() throws Exception {
        Phone.start();
        BitmapFont font = StyledText.plainEngine;
        Graphics g = Image.createImage(240, 300).getGraphics();
        // Three lines go into a box two lines high. drawBytes must give back the full 240 by 300
        // clip and set bit 0x400000 of its result but not bit 0x200000.
        int result = font.drawBytes(g, font.encode("A\nB\nC"), 10, 10, -1, 2 * font.getLineHeight(), 0, 0);
        assertEquals(300, g.getClipHeight());
        assertEquals(240, g.getClipWidth());
        assertTrue((result & 0x400000) != 0);
        assertEquals(0, result & 0x200000);
    }

    @Test
    public void playerMotionsMoveHurtHideAndEnd() throws Exception {
        Game game = Phone.newGame();
        // The second byte packs 3 in its top two bits and 2 below, (3 << 6) | 2 = 194; it moves
        // the player from 10, 30 to 12, 28.
        run(new int[] { 0x21, (3 << 6) | 2 }, END);
        assertArrayEquals(new int[] { 12, 28 }, Phone.at(game.player));
        // 0x23 4 20 places the player at tile 4, 20, which is half step 8, 40, and 0x24 2 sets
        // animation row 2.
        run(new int[] { 0x23, 4, 20 }, new int[] { 0x24, 2 }, END);
        assertArrayEquals(new int[] { 8, 40 }, Phone.at(game.player));
        assertEquals(2, game.player.animRow);
        byte hp = game.player.hp;
        // 0x56 takes 10 hp.
        run(new int[] { 0x56 }, END);
        assertEquals(hp - 10, game.player.hp);
        // This run of six commands must last more than 12 frames and still end.
        assertTrue(run(new int[] { 0x50 }, new int[] { 0x25 }, new int[] { 0x26 }, new int[] { 0x37 }, new int[] { 0x70, 2 }, new int[] { 0x20, 0 }, END) > 12);
        run(new int[] { 0x22 }, END);
        assertTrue(game.player.dirty);
    }

    @Test
    public void cellAndEnemyCommandsMoveThemAndEnd() throws Exception {
        Game game = Phone.newGame();
        Actor crate = game.map.cells[2];
        // 0x31 takes a cell number, then a packed byte; here (2 << 6) | 1 moves crate 2 to 17, 37.
        run(new int[] { 0x31, 2, (2 << 6) | 1 }, END);
        assertArrayEquals(new int[] { 17, 37 }, Phone.at(crate));
        // 0x36 with 4 | 0x80 and 30 moves the crate to 9, 61, and 0x34 0 marks cell 0 dirty.
        run(new int[] { 0x36, 2, 4 | 0x80, 30 }, new int[] { 0x34, 0 }, END);
        assertArrayEquals(new int[] { 9, 61 }, Phone.at(crate));
        assertTrue(game.map.cells[0].dirty);
        // 0xB4 2 3 20 puts the crate at tile 3, 20, which is half step 6, 40.
        run(new int[] { 0xB4, 2, 3, 20 }, END);
        assertArrayEquals(new int[] { 6, 40 }, Phone.at(crate));
        // With currentSlot set to 7 beforehand, 0x60 5 must hide cell 6.
        game.events.currentSlot = 7;
        run(new int[] { 0x60, 5 }, END);
        assertTrue(game.map.cells[6].hidden);
        Unit guard = game.units[2];
        assertEquals(0, guard.level);
        // Number 10 addresses this unit in both commands: 0xD0 10 2 raises its level from 0 to 1,
        // and 0x31 10 moves it back one half step on each axis.
        run(new int[] { 0xD0, 10, 2 }, END);
        assertEquals(1, guard.level);
        int[] at = Phone.at(guard);
        run(new int[] { 0x31, 10, (1 << 6) | 1 }, END);
        assertArrayEquals(new int[] { at[0] - 1, at[1] - 1 }, Phone.at(guard));
        // 0x30 8 7 only has to end.
        run(new int[] { 0x30, 8, 7 }, END);
    }

    @Test
    public void flagsTogglesWaitsSoundsAndCharactersTakeEffect() throws Exception {
        Game game = Phone.newGame();
        // 0x41 77 sets flag 77 and 0x35 sets toggled; 0x40 77 clears the flag again.
        run(new int[] { 0x41, 77 }, new int[] { 0x35 }, END);
        assertTrue(game.events.getFlag((short) 77));
        assertTrue(game.events.toggled);
        run(new int[] { 0x40, 77 }, END);
        assertFalse(game.events.getFlag((short) 77));
        // 0x90 20 waits, so the list lasts more than 20 frames.
        assertTrue(run(new int[] { 0x90, 20 }, END) > 20);
        // 0xA1 1 starts sound track 1.
        run(new int[] { 0xA1, 1 }, END);
        assertEquals(Player.STARTED, GameCanvas.instance.saveManager.musicPlayer.trackForSound(1).getState());
        // 0xE0 0 switches to character 0, which has stage 0 and 40 hp.
        run(new int[] { 0xE0, 0 }, END);
        assertEquals(0, game.player.stage);
        assertEquals(0, game.character);
        assertEquals(40, game.player.hp);
    }

    @Test
    public void aSceneChangeEntersTheNextSceneAndTheEndStoresTheScore() throws Exception {
        Game game = Phone.newGame();
        // 0x80 1 10 40 enters scene 1 on the next frame, with the player at tile 10, 40, which is
        // half step 20, 80.
        start(new int[] { 0x80, 1, 10, 40 });
        Phone.frame();
        assertEquals(17, game.units[1].stage);
        assertArrayEquals(new int[] { 20, 80 }, Phone.at(game.player));
        Phone.settle();
        GameCanvas.instance.saveManager.score = 300;
        // 0xF5 ends the game in state 4 with THE END, and stores the score of 300 as the total,
        // read back as an int from offset 0.
        start(new int[] { 0xF5 });
        Phone.frames(2);
        assertEquals(4, game.state);
        assertTrue(Phone.menuShows("THE END"));
        assertEquals(300, GameCanvas.instance.saveManager.readInt(GameCanvas.instance.saveManager.loadTotalScore(), 0));
        // Fire leaves the end screen for the main menu.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("NEW GAME"));
    }
}
