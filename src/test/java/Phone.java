/*
 * Lets the tests drive the game without its own thread: on first use it starts MicroEmulator
 * headless with this class as the MIDlet, then creates a TheMidlet and stops its game thread. tick
 * then runs the steps of one frame by hand, and the other helpers reach private fields by
 * reflection, press keys and walk through menus, map changes and fights. The static flags and the
 * save record are reset on every boot so tests do not leak state into each other.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * 测试用：在测试JVM里建立MicroEmulator设备，再像手机一样启动TheMidlet，
 * 由测试线程逐帧推动GameCanvas的循环。
 */
public class Phone extends MIDlet {

    private static boolean booted = false;
    static TheMidlet midlet;
    private static Graphics screen;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    //启动TheMidlet，停下它自己的线程，返回它的画布（启动画面之前）
    static GameCanvas boot() throws Exception {
        if (!booted) {
            // The emulator can only be started once per JVM, so later boots reuse it.
            Headless.main(new String[]{"--usesystemclassloader", "Phone"});
            booted = true;
        }
        try {
            // Removes any save left by an earlier test; the exception when it does not exist is
            // ignored.
            RecordStore.deleteRecordStore("save100");
        } catch (Exception e) {
        }
        for (int i = 0; i < GameCanvas.flags.length; i++) {
            GameCanvas.flags[i] = 0;
        }
        for (int i = 0; i < GameCanvas.questsDone.length; i++) {
            GameCanvas.questsDone[i] = 0;
        }
        // The game keeps this and the flag arrays in static fields, so they must be reset before
        // each new midlet.
        MapScreen.MAP_FLAGS = new int[]{0x00000001, 0x00040000, 0x00080000, 0x000C0000};
        midlet = new TheMidlet();
        GameCanvas c = (GameCanvas) get(midlet, "controller");
        Thread t = c.thread;
        // Clearing the thread and waking the canvas lets its loop end, and join waits for that, so
        // only the test thread drives frames afterwards.
        c.thread = null;
        synchronized (c) {
            c.notifyAll();
        }
        t.join();
        c.setState(1);
        // An off-screen 128 by 128 image serves as the screen that paint draws into.
        screen = Image.createImage(128, 128).getGraphics();
        return c;
    }

    //启动画面和标题之后，主菜单可以操作
    static GameCanvas start() throws Exception {
        GameCanvas c = boot();
        // 36 frames of splash plus 60 of title, after which the menu takes keys.
        tick(c, 36 + 60);
        return c;
    }

    //新游戏：跳过开场，进入战神村
    static GameCanvas newGame() throws Exception {
        GameCanvas c = start();
        // Select starts the intro and the right soft key skips it; state 3 is the one the village
        // map is reached in.
        key(c, -5);
        key(c, -7);
        tickUntil(c, 3, 80);
        tick(c, 3);
        return c;
    }

    //与TheMidlet的线程一帧所做的相同
    static void tick(GameCanvas c, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            if (c.getState() == 1) {
                Method m = GameCanvas.class.getDeclaredMethod("showSplash");
                m.setAccessible(true);
                m.invoke(c);
            } else if (c.getState() >= 2) {
                c.updateState();
            }
            // The frame counter goes up whatever the state, and invisible layers are dropped after
            // painting.
            c.frameCounter++;
            c.paint(screen);
            if (c.world != null) {
                c.world.removeInvisible();
            }
        }
    }

    static void tickUntil(GameCanvas c, int state, int max) throws Exception {
        for (int i = 0; i < max && c.getState() != state; i++) {
            tick(c, 1);
        }
    }

    static void key(GameCanvas c, int code) throws Exception {
        c.keyPressed(code);
        c.keyReleased(code);
        tick(c, 1);
    }

    static Object get(Object o, String name) throws Exception {
        Class k = o.getClass();
        // Walks up the superclasses until the field is found.
        while (true) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            }
        }
    }

    static Fighter player(GameCanvas c) throws Exception {
        return (Fighter) get(c, "player");
    }

    static MapScreen map(GameCanvas c) throws Exception {
        return (MapScreen) get(c, "map");
    }

    static Fighter[] sprites(GameCanvas c) throws Exception {
        return (Fighter[]) get(c, "sprites");
    }

    //当前的文字菜单选项
    static String menuItem(GameCanvas c) throws Exception {
        MapScreen menu = (MapScreen) get(c, "menu");
        return menu == null ? null : menu.getSelectedItem();
    }

    static MenuPanel dialog(GameCanvas c) throws Exception {
        return (MenuPanel) get(c, "dialog");
    }

    //对话框文字最后一行的结尾
    static int lastLineEnd(MenuPanel d) throws Exception {
        int n = ((Integer) get(d, "lineCount")).intValue();
        // Adds the two halves of the last line's packed entry to get where that line ends.
        return (d.lineOffsets[n - 1] & 0xFFFF) + (d.lineOffsets[n - 1] >> 16);
    }

    //在菜单里向下选到item再确认
    static void choose(GameCanvas c, String item) throws Exception {
        for (int i = 0; i < 8 && !item.equals(menuItem(c)); i++) {
            key(c, -2);
        }
        key(c, -5);
    }

    //把主角放到精灵左边一格，面朝它
    static void faceSprite(GameCanvas c, Fighter s) throws Exception {
        // Waits up to 20 frames for the sprite to finish a step so that it stands on a whole tile.
        for (int i = 0; i < 20 && s.frame != 0; i++) {
            tick(c, 1);
        }
        Fighter p = player(c);
        p.moveTo(s.leftX - 24, s.bottomY);
        p.facing = -4;
        tick(c, 1);
    }

    //从战神村走进黑色荒地
    static void wild(GameCanvas c) throws Exception {
        // One tile below the village's portal, so stepping up triggers the map change.
        player(c).moveTo(6 * 24, 14 * 24 - 1);
        key(c, -1);
        changeMap(c);
    }

    //等淡出、换图、淡入结束，主角走下传送点
    static void changeMap(GameCanvas c) throws Exception {
        // Waits for state 24, then state 3, then three frames for the hero to step off the portal.
        tickUntil(c, 24, 5);
        tickUntil(c, 3, 60);
        tick(c, 3);
    }

    //新游戏，走进黑色荒地，站在第一只魔物左边
    static GameCanvas nearMonster() throws Exception {
        GameCanvas c = newGame();
        wild(c);
        faceSprite(c, sprites(c)[0]);
        return c;
    }

    //走到NPC左边，向右打开它的菜单
    static void faceNpc(GameCanvas c, Fighter npc) throws Exception {
        player(c).moveTo(npc.leftX - 24, npc.bottomY);
        key(c, -4);
    }

    //翻完对话直到它关闭
    static void finishTalk(GameCanvas c) throws Exception {
        for (int i = 0; i < 20 && dialog(c) != null && c.getState() == 4; i++) {
            key(c, -5);
        }
        tick(c, 3);
    }
}
