/*
 * Checks fights in play through the Phone driver. Each test starts a new game with Phone.newGame
 * and moves the player with Phone.place or walk. It then pumps frames until a state changes or a
 * frame cap runs out, and asserts on units, their map cells, hit points, score, event flags and
 * the menus shown. Every loop has a cap, so a fight that never happens fails on the assertion
 * after the loop instead of hanging. Positions are compared in half steps through Phone.at, which
 * folds tile and sub-tile offsets into one x, y pair.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class CombatTest {
    @Test
    public void theScenesEnemiesAreUnitsBehindKind5Cells() throws Exception {
        Game game = Phone.newGame();
        // Scene 0 holds three units. Each is reached from the map through the cell at its index,
        // which must be of kind 5 and point back to it with unitIndex.
        assertEquals(3, game.units.length);
        int[] stages = { 10, 11, 12 };
        for (int i = 0; i < 3; ++i) {
            Unit u = game.units[i];
            Actor proxy = game.map.cells[u.index];
            assertEquals(5, proxy.kind);
            assertEquals(i, proxy.unitIndex);
            assertEquals(stages[i], u.stage);
            // A unit and its proxy cell must stand on the same half-step position, so moving one
            // without the other fails here.
            assertArrayEquals(Phone.at(proxy), Phone.at(u));
            assertNotNull(u.currentFrame);
        }
        assertEquals(0, game.units[2].level);
        // Loading scene 1 replaces the units: unit 1 there has stage 17 and lists units 0 and 2 as
        // partners, the two the beast test expects to fall with it.
        game.loadScene(1);
        assertEquals(17, game.units[1].stage);
        assertEquals(0, game.units[1].partners[0]);
        assertEquals(2, game.units[1].partners[1]);
    }

    @Test
    public void aGuardThatSeesThePlayerClosesInAndHits() throws Exception {
        Game game = Phone.newGame();
        Unit guard = game.units[0];
        // Half step 16, 62 keeps x + y even, as place needs. The loop ends as soon as hp drops, or
        // after 300 frames.
        Phone.place(16, 62);
        byte hp = game.player.hp;
        for (int i = 0; i < 300 && game.player.hp == hp; ++i) {
            Phone.frame();
        }
        assertTrue(game.player.hp < hp);
        assertTrue(game.player.flashTimer > 0);
        // After closing in, the guard's proxy cell still sits where the guard stands.
        assertArrayEquals(Phone.at(guard), Phone.at(game.map.cells[guard.index]));
    }

    @Test
    public void atNoHpTheGameIsOverAndAKeyLeadsToTheMainMenu() throws Exception {
        Game game = Phone.newGame();
        // With max hp 1 the first hit empties hp, so state 4, the game-over state, comes well
        // within the frame cap.
        game.player.setMaxHp(1);
        Phone.place(16, 62);
        for (int i = 0; i < 300 && game.state != 4; ++i) {
            Phone.frame();
        }
        assertEquals(4, game.state);
        assertTrue(Phone.menuShows("GAME OVER"));
        // Fire on the game-over screen leads back to the main menu.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("NEW GAME"));
    }

    @Test
    public void thePlayersAttackKnocksOutTheGuardWhoseChannelEventTheSceneAnswers() throws Exception {
        Game game = Phone.newGame();
        Unit guard = game.units[0];
        int[] at = Phone.at(guard);
        // From one half step above and left of the guard, a RIGHT step points the player at it
        // before fire attacks.
        Phone.place(at[0] - 1, at[1] - 1);
        Phone.walk(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 60 && guard.visible; ++i) {
            Phone.frame();
        }
        assertFalse(guard.visible);
        // The knockout adds 100 to a score that starts at 0.
        assertEquals(100, GameCanvas.instance.saveManager.score);
        // settle runs the event raised by the knockout, which sets flag 20 and marks the guard's
        // cell dirty.
        Phone.settle();
        assertTrue(game.events.getFlag((short) 20));
        assertTrue(game.map.cells[guard.index].dirty);
    }

    @Test
    public void theBeastFallsWithItsHandsAndItsSceneEndsTheGame() throws Exception {
        Game game = Phone.newGame();
        game.entryX = 0;
        game.entryY = 0;
        game.loadScene(1);
        Phone.settle();
        Unit beast = game.units[1];
        for (int i = 0; i < 300 && game.state != 3; ++i) {
            // On every tenth frame, while in play with no script running, the player is healed,
            // placed one half step left of and below the beast, set to animation row 3 and made to
            // attack. The loop ends when state 3, a shown text, comes up.
            if (i % 10 == 0 && game.state == 1 && game.events.state == 0) {
                game.player.setMaxHp(20);
                int[] at = Phone.at(beast);
                Phone.place(at[0] - 1, at[1] + 1);
                game.player.setAnimRow((byte) 3);
                GameCanvas.instance.keyPressed(Phone.FIRE);
            }
            Phone.frame();
        }
        // The beast's partners 0 and 2 fall with it, and its scene shows event text 1.
        assertFalse(beast.visible);
        assertFalse(game.units[0].visible);
        assertFalse(game.units[2].visible);
        assertTrue(Phone.showsText(game.events.getText(1)));
        // Fire closes the text, and the next frame ends the game in state 4 with THE END.
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals(4, game.state);
        assertTrue(Phone.menuShows("THE END"));
    }
}
