/*
 * Checks the menu flow from launch to exit: the splash, the language choice and its softkey
 * labels, the main menu's sound toggle and continue entry, the closing splash, and the pause menu
 * on focus loss. Some tests start the real MIDlet with its own frame loop and poll the Display
 * with short sleeps. Others use Phone.start and drive frames by hand. Text on screen is judged by
 * Phone.menuShows and Phone.shows, which match a font's white pixels against the canvas buffer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(PhoneRunner.class)
public class MenuTest {
    @Test
    public void startScrollsTheLogoInThenTheFrameLoopDrawsTheMenu() throws Exception {
        // Phone.start empties the record stores first; the second midlet built here then runs
        // through startApp as on the phone.
        Phone.start();
        GameMidlet midlet = new GameMidlet();
        midlet.startApp();
        Display display = Display.getDisplay(midlet);
        // The splash must come up within 100 tries of 20 ms, and the canvas must replace it within
        // 100 tries of 50 ms.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof SplashCanvas); ++i) {
            Thread.sleep(20);
        }
        assertTrue(display.getCurrent() instanceof SplashCanvas);
        for (int i = 0; i < 100 && display.getCurrent() != GameCanvas.instance; ++i) {
            Thread.sleep(50);
        }
        assertSame(GameCanvas.instance, display.getCurrent());
        // The frame loop paints the language screen by itself.
        Thread.sleep(300);
        assertTrue(Phone.menuShows("ENGLISH"));
        assertTrue(Phone.menuShows("ČESKY"));
        // Replaces the canvas on the display with an empty form.
        display.setCurrent(new Form(""));
    }

    @Test
    public void theHighlightedLanguageLabelsTheSoftkeysAndTheChosenOneTheMenus() throws Exception {
        Phone.start();
        BitmapFont small = GameCanvas.instance.fontSmall;
        // Softkey labels are drawn in the small font at x 4 from the left and x 236 from the
        // right. Moving the highlight down to the second language relabels them before any choice
        // is made.
        assertTrue(Phone.shows(small, "SELECT", 4, Graphics.TOP | Graphics.LEFT));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.shows(small, "SÉLECT.", 4, Graphics.TOP | Graphics.LEFT));
        assertTrue(Phone.shows(small, "QUITTER", 236, Graphics.TOP | Graphics.RIGHT));
        // Fire picks the highlighted language, which then names the menu entries; a second fire
        // starts a new game whose chapter panel is in French.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("NOUVELLE PARTIE"));
        assertFalse(Phone.menuShows("NEW GAME"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("CHAPITRE UN"));
    }

    @Test
    public void mainMenuTogglesSoundAndOffersContinueOnceASlotIsSaved() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("NEW GAME"));
        // Fresh stores start with sound on and track 0 playing, and they offer no CONTINUE because
        // no slot is saved.
        assertTrue(Phone.menuShows("SOUND ON"));
        assertFalse(Phone.menuShows("CONTINUE"));
        assertEquals(Player.STARTED, GameCanvas.instance.saveManager.musicPlayer.trackForSound(0).getState());
        // The second entry toggles sound: the track stops, the label changes, and the option is
        // written to the store. A new SaveManager shows this, since loadOptions overwrites the
        // true set on it before.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.instance.saveManager.musicPlayer.trackForSound(0).getState() != Player.STARTED);
        assertTrue(Phone.menuShows("SOUND OFF"));
        SaveManager stored = new SaveManager();
        stored.soundEnabled = true;
        stored.loadOptions();
        assertFalse(stored.soundEnabled);
        // Fire on the first entry starts a new game, which saves a slot, so going back to the menu
        // state shows CONTINUE.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        GameCanvas.instance.setState((byte) 0);
        Phone.frame();
        assertTrue(Phone.menuShows("CONTINUE"));
    }

    @Test
    public void exitShowsTheClosingSplashUntilAKeyEndsTheMidlet() throws Exception {
        GameMidlet midlet = Phone.start();
        // start runs the frame loop thread. Fire leaves the language screen, and the right softkey
        // exits, ending that thread within two seconds.
        GameCanvas.instance.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        GameCanvas.instance.loopThread.join(2000);
        assertFalse(GameCanvas.instance.loopThread.isAlive());
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof SplashCanvas); ++i) {
            Thread.sleep(20);
        }
        assertTrue(display.getCurrent() instanceof SplashCanvas);
        ((SplashCanvas) display.getCurrent()).keyPressed(Phone.FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void losingFocusInPlayPausesOnResumeOrMainMenu() throws Exception {
        Phone.newGame();
        // hideNotify during play opens the pause menu on the next frame.
        GameCanvas.instance.hideNotify();
        Phone.frame();
        assertTrue(Phone.menuShows("RESUME"));
        assertTrue(Phone.menuShows("MAIN MENU"));
        // Fire on RESUME returns to play, state 1.
        Phone.press(Phone.FIRE);
        assertFalse(Phone.menuShows("RESUME"));
        assertEquals(1, Game.instance.state);
        GameCanvas.instance.hideNotify();
        // Paused again, the second entry goes to the main menu, which offers CONTINUE because the
        // new game saved a slot.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.menuShows("CONTINUE"));
    }
}
