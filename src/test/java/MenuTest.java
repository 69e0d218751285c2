/*
 * Checks the boot sequence from the splash through the title to the main menu, that the help and
 * about pages show their whole text and close back to the menu, and that exiting shuts down the
 * midlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsSplashTitleAndMainMenu() throws Exception {
        GameCanvas c = Phone.boot();
        // Two frames in, the canvas is still in state 1 with the LY1 layer; after 40 more it is in
        // state 7 with the Ti layer.
        Phone.tick(c, 2);
        assertEquals(1, c.getState());
        assertNotNull(c.world.getLayerByName("LY1"));
        Phone.tick(c, 40);
        assertEquals(7, c.getState());
        assertNotNull(c.world.getLayerByName("Ti"));
        Phone.tick(c, 60);
        String[] items = {"新 游 戏", "继续游戏", "帮助", "关于", "结束游戏"};
        // Five presses of down go through all five entries and wrap back to the first.
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], Phone.menuItem(c));
            Phone.key(c, -2);
        }
        assertEquals(items[0], Phone.menuItem(c));
    }

    @Test
    public void helpAndAboutOpenFromTheMainMenuAndComeBack() throws Exception {
        GameCanvas c = Phone.start();
        String[] pages = {"帮助", "关于"};
        for (int i = 0; i < pages.length; i++) {
            Phone.choose(c, pages[i]);
            assertEquals(4, c.getState());
            assertEquals(pages[i], Phone.dialog(c).mode);
            // The last line must end at the text's end both with the default layout and after
            // rewrapping to width 88.
            assertEquals(Phone.dialog(c).text.length(), Phone.lastLineEnd(Phone.dialog(c)));
            Phone.dialog(c).wrapText(88);
            assertEquals(Phone.dialog(c).text.length(), Phone.lastLineEnd(Phone.dialog(c)));
            Phone.key(c, -7);
            assertNull(Phone.dialog(c));
            assertEquals(7, c.getState());
            Phone.tick(c, 60);
            assertEquals("新 游 戏", Phone.menuItem(c));
        }
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        GameCanvas c = Phone.start();
        Phone.choose(c, "结束游戏");
        assertEquals(-1, c.getState());
        assertNull(c.world);
        assertNull(Phone.get(Phone.midlet, "controller"));
    }
}
