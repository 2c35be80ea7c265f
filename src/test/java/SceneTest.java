/*
 * Checks play in scene 0 after the intro: diagonal movement and what blocks it, the camera
 * following, a crate pushed onto a plate, triggers, the action key, and cell looks set from event
 * flags on entry. Positions are half steps from Phone.at, so each diagonal key changes x and y by
 * one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SceneTest {
    @Test
    public void keysStepDiagonallyUntilAWallOrASolidCellAndTheCameraFollows() throws Exception {
        Game game = Phone.newGame();
        // The player starts at half step 10, 30. Key 9 steps x+1, y+1 and UP steps x+1, y-1; key 1
        // then DOWN bring it from 12, 30 through 11, 29 back to 10, 30.
        assertArrayEquals(new int[] { 10, 30 }, Phone.at(game.player));
        Phone.walk(Canvas.KEY_NUM9);
        assertArrayEquals(new int[] { 11, 31 }, Phone.at(game.player));
        Phone.walk(Phone.UP);
        assertArrayEquals(new int[] { 12, 30 }, Phone.at(game.player));
        Phone.walk(Canvas.KEY_NUM1);
        Phone.walk(Phone.DOWN);
        assertArrayEquals(new int[] { 10, 30 }, Phone.at(game.player));
        assertEquals(0, game.camera.x);
        // Seven RIGHT and UP pairs add 2 to x each time, taking it from 10 to 24, far enough that
        // the camera scrolls away from 0.
        for (int i = 0; i < 7; ++i) {
            Phone.walk(Phone.RIGHT);
            Phone.walk(Phone.UP);
        }
        assertArrayEquals(new int[] { 24, 30 }, Phone.at(game.player));
        assertTrue(game.camera.x > 0);
        // At 2, 8 keys 1 and 7 both lead into a wall, and at 13, 27 UP leads into a solid cell, so
        // the player stays put each time.
        Phone.place(2, 8);
        Phone.walk(Canvas.KEY_NUM1);
        Phone.walk(Canvas.KEY_NUM7);
        assertArrayEquals(new int[] { 2, 8 }, Phone.at(game.player));
        Phone.place(13, 27);
        Phone.walk(Phone.UP);
        assertArrayEquals(new int[] { 13, 27 }, Phone.at(game.player));

    }

    @Test
    public void pushedOntoThePlateTheCrateRunsItsEventWhichOpensTheDoor() throws Exception {
        Game game = Phone.newGame();
        // Cell 2 is the crate and cell 4 the door.
        Actor crate = game.map.cells[2];
        Actor door = game.map.cells[4];
        // From 15, 35, key 9 pushes the crate to 17, 37 while the player stays at 15, 35; the
        // extra frames let the push finish.
        Phone.place(15, 35);
        Phone.walk(Canvas.KEY_NUM9);
        Phone.frames(4);
        assertArrayEquals(new int[] { 17, 37 }, Phone.at(crate));
        assertArrayEquals(new int[] { 15, 35 }, Phone.at(game.player));
        assertFalse(door.dirty);
        // Two more key 9 steps leave the crate at 18, 38, the plate. Its event sets flag 11 and
        // marks the door dirty.
        Phone.walk(Canvas.KEY_NUM9);
        Phone.walk(Canvas.KEY_NUM9);
        Phone.frames(4);
        assertArrayEquals(new int[] { 18, 38 }, Phone.at(crate));
        Phone.settle();
        assertTrue(game.events.getFlag((short) 11));
        assertTrue(door.dirty);
    }

    @Test
    public void aPushIntoAWallLeavesTheCrate() throws Exception {
        Game game = Phone.newGame();
        Actor crate = game.map.cells[2];
        // setBounds puts the crate at tile 1, 4, which is half step 2, 8, beside a wall. A key 1
        // push from 3, 9 must leave it there and start no event, with the slot still 3 and the
        // state 0.
        crate.setBounds((byte) 1, (byte) 4, (byte) 0, (byte) 0);
        Phone.place(3, 9);
        Phone.walk(Canvas.KEY_NUM1);
        Phone.frames(4);
        assertArrayEquals(new int[] { 2, 8 }, Phone.at(crate));
        assertEquals(3, game.events.currentSlot);
        assertEquals(0, game.events.state);
    }

    @Test
    public void steppingOntoATriggerRunsItsEventOnce() throws Exception {
        Game game = Phone.newGame();
        // Three zigzags of key 9 then key 7 add 6 to y, reaching the trigger at 10, 36; the next
        // frame shows text 2.
        for (int i = 0; i < 3; ++i) {
            Phone.walk(Canvas.KEY_NUM9);
            Phone.walk(Canvas.KEY_NUM7);
        }
        assertArrayEquals(new int[] { 10, 36 }, Phone.at(game.player));
        Phone.frame();
        assertEquals(3, game.state);
        assertTrue(Phone.showsText(game.events.getText(2)));
        Phone.settle();
        assertTrue(game.events.getFlag((short) 10));
        // Stepping off and back on after flag 10 is set starts nothing, so the state stays 1.
        Phone.walk(Canvas.KEY_NUM9);
        Phone.walk(Canvas.KEY_NUM7);
        Phone.frame();
        assertEquals(1, game.state);
    }

    @Test
    public void theActionKeyUsesTheCellInFrontWithTheArgsOfTheCharacter() throws Exception {
        Game game = Phone.newGame();
        // At 13, 27 facing up toward the solid cell, fire uses that cell and shows text 0.
        Phone.place(13, 27);
        Phone.walk(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, game.state);
        assertTrue(Phone.showsText(game.events.getText(0)));
        Phone.settle();
        // After wear with 2, key 5 on the same cell shows text 1 instead of text 0.
        game.player.wear((byte) 2);
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(Phone.showsText(game.events.getText(1)));
        assertFalse(Phone.showsText(game.events.getText(0)));
    }

    @Test
    public void enteringASceneRunsItsStartEventsAndShowsCellsAsTheirItemsSay() throws Exception {
        Phone.start();
        // Fire picks the language and fire starts a new game; the first frame after that shows the
        // chapter panel.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue(Phone.menuShows("CHAPTER ONE"));
        Game game = Game.instance;
        assertFalse(game.map.cells[4].dirty);
        // With flag 11 set by hand, reloading scene 0 runs its start events, which mark the door
        // cell dirty by the next frame.
        game.events.setFlag((short) 11, true);
        game.loadScene(0);
        Phone.frame();
        assertTrue(game.map.cells[4].dirty);
    }
}
