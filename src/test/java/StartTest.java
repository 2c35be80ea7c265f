import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
    @Test
    public void boots() throws Exception {
        GameMidlet midlet = new GameMidlet();
        assertNotNull(GameCanvas.instance);
        assertNotNull(Game.instance);
        GameCanvas.instance.setState((byte) 0);
        GameCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
        System.out.println("class loader " + GameCanvas.class.getClassLoader());
    }
}
