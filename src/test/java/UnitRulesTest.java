/*
 * JUnit tests, run under PhoneRunner, that check how units step along lines, pick animation
 * frames, see and reach the player, hit and choose attacks. Most tests start from Phone.newGame()
 * and then work on the shared Game.instance and GameCanvas.instance. The place helper needs a
 * loaded scene, so tests call game.loadScene(1) before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class UnitRulesTest {
    /** A unit of stage at half-step x, y behind cell 17 of scene 1, in place of unit 0. */
    private static Unit place(int stage, int x, int y) {
        Game game = Game.instance;
        SpriteLoader loader = GameCanvas.instance.spriteLoader;
        // Loading the stage first makes the getParts, getFrameInfos and getFrames calls below
        // return that stage's data.
        loader.loadSprite(stage);
        Actor proxy = game.map.cells[17];
        // Splits half-steps into tile and sub-position: x=3 becomes tile 1, sub 8, and y=45
        // becomes tile 22, sub 4.
        proxy.setBounds((byte) (x / 2), (byte) (y / 2), (byte) (x % 2 * 8), (byte) (y % 2 * 4));
        Unit u = new Unit();
        u.index = 17;
        // Starts on animation 0 in row 0 and takes its position from the proxy cell that was just
        // moved.
        u.setup(stage, loader.getParts((byte) stage), loader.getFrameInfos(stage), loader.getFrames((byte) stage), 0, 0, proxy.tileX, proxy.tileY, proxy.subX, proxy.subY);
        u.init((byte) stage, (byte) 1);
        // Slot 0 is replaced, so the game's own update and lookup code reach this unit.
        game.units[0] = u;
        return u;
    }

    @Test
    public void aLineStepsAlongItsLongerAxisEveryCallFlatOrNot() {
        LineStepper line = new LineStepper();
        line.init(0, 0, 3, 0);
        // With a flat line each call moves outX by one while outY stays at 0.
        line.step();
        assertEquals(1, line.outX);
        line.step();
        line.step();
        assertEquals(3, line.outX);
        assertEquals(0, line.outY);
        // With dx=4 and dy=-2, four steps still advance x once per call, and y reaches -2 by the
        // end.
        line.init(0, 0, 4, -2);
        for (int i = 1; i <= 4; ++i) {
            line.step();
            assertEquals(i, line.outX);
        }
        assertEquals(-2, line.outY);
    }

    @Test
    public void setupStartsOnTheFirstFrameOfItsAnimationInItsRow() throws Exception {
        Phone.newGame();
        SpriteLoader loader = GameCanvas.instance.spriteLoader;
        Unit u = new Unit();
        u.setup(10, loader.getParts((byte) 10), loader.getFrameInfos(10), loader.getFrames((byte) 10), 1, 2, 5, 5, 0, 0);
        // The expected entry is animation 1 plus 8 times row 2, which is index 17.
        assertSame(loader.getParts((byte) 10)[1 + 8 * 2][0], u.currentFrame);
    }

    @Test
    public void aGuardSeesThePlayerInFrontUnlessAWallStandsBetween() throws Exception {
        Game game = Phone.newGame();
        Unit guard = game.units[0];
        guard.setAnimRow((byte) 1);
        Phone.place(14, 56);
        guard.updateHalfSteps(game.player.tileX, game.player.tileY, game.player.subX, game.player.subY, true);
        assertTrue(guard.isTargetInRange());
        // After the move the guard faces row 3, and the wall between them must hide the player.
        Phone.place(26, 46);
        guard.setAnimRow((byte) 3);
        guard.updateHalfSteps(game.player.tileX, game.player.tileY, game.player.subX, game.player.subY, true);
        assertFalse(guard.isTargetInRange());
    }

    @Test
    public void routesGoAroundWallsAndNotIntoThem() throws Exception {
        Game game = Phone.newGame();
        QuadNode end = game.pathFinder.search((byte) 24, (byte) 54, (byte) 26, (byte) 48);
        // Each search is followed by clear() so that no state from it carries into the next
        // search.
        game.pathFinder.clear();
        assertNull(end);
        end = game.pathFinder.search((byte) 20, (byte) 30, (byte) 24, (byte) 30);
        assertNotNull(end);
        assertEquals(24, end.x);
        assertEquals(30, end.y);
        game.pathFinder.clear();
        assertNull(game.pathFinder.search((byte) 20, (byte) 52, (byte) 22, (byte) 50));
        game.pathFinder.clear();
    }

    @Test
    public void hitShapesReachTheFacingDiagonalAndSweepsStopAtWalls() throws Exception {
        Game game = Phone.newGame();
        HitTester hit = game.hitTester;
        // At 10,10, shape 0 reaches the diagonal cell of the facing direction: 11,11 for direction
        // 2 and 9,9 for direction 1, but never 9,9 for direction 2.
        assertTrue(hit.hitsAt((byte) 0, 10, 10, (byte) 2, 11, 11));
        assertTrue(hit.hitsAt((byte) 0, 10, 10, (byte) 1, 9, 9));
        assertFalse(hit.hitsAt((byte) 0, 10, 10, (byte) 2, 9, 9));
        assertTrue(hit.hitsAt((byte) 5, 4, 60, (byte) 2, 9, 65));
        assertFalse(hit.hitsAt((byte) 5, 20, 46, (byte) 2, 25, 51));
        assertFalse(hit.hitsAt((byte) 7, 10, 10, (byte) 2, 11, 11));
    }

    @Test
    public void stage13To15ChooseTheirAttackByHpAndRage() throws Exception {
        Game game = Phone.newGame();
        game.loadScene(1);
        Unit u = place(13, 20, 70);
        u.setMaxHp(12);
        // The attack depends on max HP: 12 gives subtype 3, and 8 gives subtype 4 with power 6.
        u.handleCommand((byte) 10, false);
        assertEquals(3, u.subtype);
        u.setMaxHp(8);
        u.handleCommand((byte) 10, false);
        assertEquals(4, u.subtype);
        assertEquals(6, u.power);
        assertTrue(u.engaged);
        u = place(14, 20, 70);
        // A retreating stage 14 unit switches to kind 5 with power 8.
        u.retreating = true;
        u.handleCommand((byte) 10, false);
        assertEquals(5, u.kind);
        assertEquals(8, u.power);
        u = place(15, 20, 70);
        u.setMaxHp(10);
        // At rage 95 the unit enters state 5 and its rage resets to 0, and at HP 5 with low rage
        // it uses subtype 6.
        u.rage = 95;
        u.handleCommand((byte) 10, false);
        assertEquals(5, u.state);
        assertEquals(0, u.rage);
        u.setMaxHp(5);
        u.rage = 10;
        u.handleCommand((byte) 10, false);
        assertEquals(6, u.subtype);
    }

    @Test
    public void aChargeEndsOnTheLastFreeSpotBeforeAWall() throws Exception {
        Game game = Phone.newGame();
        game.loadScene(1);
        Phone.settle();
        Unit u = place(13, 3, 45);
        u.setMaxHp(8);
        u.handleCommand((byte) 10, false);
        Phone.place(4, 46);
        u.setAnimRow((byte) 2);
        u.updateHalfSteps(game.player.tileX, game.player.tileY, game.player.subX, game.player.subY, true);
        // Setting hasPath makes followPath run the charge at once, and the charge must stop at
        // 2,44 in state 9.
        u.hasPath = true;
        u.followPath();
        assertEquals(9, u.state);
        assertEquals(2, u.targetX);
        assertEquals(44, u.targetY);
    }

    /**
     * The timeout bounds the loop below, which ends only once animation 3 reaches frame 6.
     */
    @Test(timeout = 20000)
    public void markersRotateThroughTwelveSlots() throws Exception {
        Game game = Phone.newGame();
        game.loadScene(1);
        Unit u = place(14, 20, 70);
        u.subtype = 0;
        u.updateHalfSteps(game.player.tileX, game.player.tileY, game.player.subX, game.player.subY, true);
        for (int round = 0; round < 2; ++round) {
            // Each round asks for animation 3 again, so the markers move on twice before the flags
            // are read.
            u.nextAnimId = 3;
            do {
                u.advanceTick();
            } while (!(u.animId == 3 && u.frameIndex == 6));
        }
        assertFalse(game.events.getFlag((short) 243));
        assertTrue(game.events.getFlag((short) 231));
    }

    @Test
    public void stage13To15FightWhenPlaced() throws Exception {
        for (int stage = 13; stage <= 15; ++stage) {
            Game game = Phone.newGame();
            game.loadScene(1);
            Phone.settle();
            game.units[1].handleCommand((byte) 20, false);
            game.units[2].handleCommand((byte) 20, false);
            place(stage, 16, 70);
            Phone.place(14, 72);
            byte hp = game.player.hp;
            // The loop runs at most 400 frames and stops as soon as the player's HP falls.
            for (int i = 0; i < 400 && game.player.hp == hp; ++i) {
                Phone.frame();
            }
            assertTrue("stage " + stage, game.player.hp < hp);
        }
    }
}
