/*
 * Checks saving and loading. playIntoScene1 sets a flag, hp, difficulty, level and entry point,
 * then enters scene 1, which writes the slot. The tests read that slot back from the saveData0 and
 * saveStatus0 record stores, restore it through CONTINUE in a new MIDlet, clear it with a new
 * game, and show the total score on the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SaveTest {
    /** Scene 1 entered from scene 0 with flag 77 set and the player hurt, which saves the game. */
    private static Game playIntoScene1() throws Exception {
        // The values set before loadScene are the ones the saved records must carry.
        Game game = Phone.newGame();
        game.events.setFlag((short) 77, true);
        game.player.setMaxHp(13);
        game.difficulty = 2;
        game.level = 5;
        game.entryX = 10;
        game.entryY = 40;
        game.loadScene(1);
        Phone.settle();
        return game;
    }

    @Test
    public void newGameClearsTheSlotCountersFlagsAndStats() throws Exception {
        Game game = playIntoScene1();
        // keys set to 3 must go back to 0 when a new game starts from the main menu.
        game.keys = 3;
        GameCanvas.instance.setState((byte) 0);
        Phone.frame();
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertEquals(0, game.keys);
        assertFalse(game.events.getFlag((short) 77));
        // hp 20 and mp 40 are the fresh stats, and unit 0 is scene 0's first unit again at stage
        // 10.
        assertEquals(20, game.player.hp);
        assertEquals(40, game.player.mp);
        assertEquals(10, game.units[0].stage);
        // Byte 2 of the data buffer, which holds the scene, is back to 0.
        assertEquals(0, SaveManager.dataBuffer[2]);
    }

    @Test
    public void enteringASceneSavesItWithTheCountersFlagsAndStats() throws Exception {
        playIntoScene1();
        RecordStore data = RecordStore.openRecordStore("saveData0", false);
        // The newest record holds the save: byte 0 is difficulty 2, byte 1 is level 5, byte 2 is
        // scene 1, and flags start at byte 4, so flag 77 sits at index 81.
        byte[] saved = data.getRecord(data.getNextRecordID() - 1);
        data.closeRecordStore();
        assertEquals(2, saved[0]);
        assertEquals(5, saved[1]);
        assertEquals(1, saved[2]);
        assertEquals(1, saved[4 + 77]);
        RecordStore status = RecordStore.openRecordStore("saveStatus0", false);
        byte[] stats = status.getRecord(status.getNextRecordID() - 1);
        status.closeRecordStore();
        // Status byte 1 holds the hp of 13.
        assertEquals(13, stats[1]);
        assertNotNull(GameCanvas.instance.saveManager.loadSlot(0));
    }

    @Test
    public void continueRestoresTheSavedGameInItsScene() throws Exception {
        playIntoScene1();
        // A new MIDlet starts over the same record stores, as a relaunch would.
        new GameMidlet();
        GameCanvas.instance.setState((byte) 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("CONTINUE"));
        Phone.press(Phone.DOWN);
        // CONTINUE is the second entry; choosing it restores scene 1 with its units, flags, stats
        // and character 1.
        Phone.press(Phone.FIRE);
        Game game = Game.instance;
        assertEquals(17, game.units[1].stage);
        assertTrue(game.events.getFlag((short) 77));
        assertEquals(13, game.player.hp);
        assertEquals(2, game.difficulty);
        assertEquals(5, game.level);
        assertEquals(1, game.character);
    }

    @Test
    public void theFinishedGamesScoreShowsOnTheMainMenu() throws Exception {
        Game game = Phone.newGame();
        GameCanvas.instance.setState((byte) 0);
        Phone.frame();
        // No total score line is drawn before a game is finished; anchor 17 is Graphics.TOP 16
        // plus HCENTER 1.
        assertFalse(Phone.shows(GameCanvas.instance.fontSmall, "TOTAL SCORE 0", 120, 17));
        GameCanvas.instance.setState((byte) 1);
        GameCanvas.instance.saveManager.score = 1200;
        // finishScene with score 1200 leads to the end screen, and fire returns to the main menu,
        // which shows the total.
        game.finishScene();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows(GameCanvas.instance.fontSmall, "TOTAL SCORE 1200", 120, 17));
    }
}
