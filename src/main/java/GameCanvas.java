/*
 * Runs a fixed-rate game loop on its own thread and drives a numbered state machine (splash, title
 * animation, menus, dialogs, fade transitions, play), then repaints the layers held by a
 * LayerManager and draws a HUD over them. Key presses, the per-frame update and layer cleanup each
 * synchronize on one lock object, so handleKey never runs in the middle of an update. The map,
 * player Fighter, map sprites, menu and dialog panels live in fields shared by updateState,
 * handleKey and paintHud, and setState drives most transitions. Images are cut out of one packed
 * resource by byte offsets, and progress is written as little-endian ints into a single RMS record
 * through the shared cursor writePos.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import app.ui.layer.Layer;
import app.ui.layer.LayerManager;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor does not start the loop; startThread must be called once afterwards, and the
 * loop keeps running only while the thread field still refers to that thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Set to null by releaseAll; paint and the loop check for null before using it.
     */
    protected volatile LayerManager world = null; // 图层管理器
    /**
     * run compares the current thread with this field on every pass, so setting it to null ends
     * the loop.
     */
    protected volatile Thread thread = null; // 循环刷新线程 
    /**
     * Guards lastKey, repeatCount and the game state between the event thread and the loop thread.
     */
    protected Object lock = null; // 线程同步锁

    /**
     * -255 means no key is held; updateState treats any other value as a key still pressed.
     */
    private int lastKey = -255;//最后一次按键
    /**
     * Counts loop frames since the current key went down; shouldRepeat compares it with
     * repeatThreshold.
     */
    private int repeatCount = 0;//当前重复次数
    /**
     * Target frame time in milliseconds; run waits for whatever part of it the frame did not use.
     */
    private int frameDelay = 100;//两次刷新间隔
    /**
     * State codes used here: 1 splash, 3 play, 4 dialog, 5 and 6 map rebuffer then resume, 7
     * title, 8 intro dialog, 9 ending dialog, 24 to 26 fades; releaseAll sets -1.
     */
    private int state = 0; // 当前状态
    Image backImage;//后台暂存
    /**
     * Reused for the logo during the splash and for the title image in state 7; state 7 reloads
     * the title image only while this is null.
     */
    Image splashImage;//启动画面
    /**
     * setState resets it to 0, and the loop increments it after each update, so showSplash sees 0
     * on its first frame.
     */
    int frameCounter = 0;//帧计数器
    /**
     * Hold time in milliseconds before shouldRepeat reports a repeat.
     */
    private int repeatThreshold;//重复触发值
    /**
     * Fixed at 128 by the constructor, not read from the display.
     */
    private int screenWidth;//显示区宽
    private int screenHeight;//显示区高
    /**
     * Fade step from 0 to 16; paintHud turns it into the alpha of a full-screen fill.
     */
    private int fadeLevel = 0;//淡入淡出计数
    private MapScreen map = null;//地图管理
    private Fighter player = null;//主角
    /**
     * Indexed the same way as the sprite numbers map.getTile returns, so sprites[ahead] is the
     * sprite on that tile.
     */
    private Fighter[] sprites;//地图精灵
    /**
     * sceneId, targetCol, targetRow and startDir describe where the next scene change lands the
     * player.
     */
    private int sceneId = -1;//欲跳转的地图ID
    private int targetCol;//欲跳转的到达位置列
    private int targetRow;//欲跳转的到达位置行
    private int startDir;//欲跳转的方向
    /**
     * lastSceneId, savedCol and savedRow hold the respawn point used by state 26 and written by
     * saveGame.
     */
    private int lastSceneId;//返回点地图，同上
    private int savedCol;
    private int savedRow;
    /**
     * The player image, also drawn as the portrait in the HUD.
     */
    private Image hudIcon = null;//角色头像
    /**
     * Per-type sprite image cache indexed by type - 1; icons[0] is also used for types 50 and
     * above.
     */
    private Image[] icons = new Image[4];
    /**
     * When non-null, paintHud draws the hotbar once and clears it.
     */
    private Image pendingIcon = null;//待绘制的快捷栏图像
    /**
     * Next layer order to hand out; sortSprites switches it between the 256 and 512 bands.
     */
    private int nextId = 256;//顺序控制，用于确定图层索引
    /**
     * Cycles 0..9 and is passed to each Fighter.update as an animation step.
     */
    private int animIndex = 0;//动画索引
    /**
     * A MapScreen serves as the popup menu; handleKey sends keys to it whenever it is open.
     */
    private MapScreen menu = null;//菜单
    private MenuPanel dialog = null;//对话菜单
    /**
     * Text scrolled along the bottom during play; animTimer gives its offset.
     */
    private String message = "";//屏幕提示
    /**
     * In state 7 it times the title intro (below 10000 slide-in, below 20000 second slide, from
     * 20000 menu shake); in play it is the scroll offset of message.
     */
    private int animTimer = 0;//动画计时
    /**
     * Index of the NPC sprite whose kind matched the last NPC menu opened in handleMove; used by
     * 交谈.
     */
    private int nearbyIndex = -1; //邻近索引
    private TheMidlet midlet;
    private Font font;
    /**
     * Byte cursor shared by writeInt and readInt; it must be 0 before saveGame or loadGame, which
     * onCommand ensures.
     */
    public int writePos;
    /**
     * 0 on the title, 1 after 新 游 戏, 2 after 继续游戏, 3 once a scene is loaded; it selects loading in
     * state 24, the fill area in paintHud and where 帮助 returns.
     */
    private int phase;
    /**
     * Static and saved with the game; loadGame overwrites it.
     */
    public static int[] flags = new int[]{0, 0, 0, 0};
    /**
     * Saved and loaded with the game; entry 6 equal to 1 makes a finished 交谈 dialog open the
     * ending.
     */
    public static int[] questsDone = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    //M.png 中各图像的字节偏移
    private static final int[] imageOffsets = new int[]{0, 2283, 2752, 3501, 4447, 5489, 6677, 8208, 8330, 9100, 9618};
    //菜单抖动动画偏移
    private byte[] animOffsets = new byte[]{2, 3, 5, 7, 9, -6, -3, -1, 0, 2, 3, 5, 7, -4, -2, -1, 0, 1, 1, 2, 3, -2, -2, -1, 0, 1, 1, 0, -1, 0, 0, 1};

    /**
     * Holds the midlet so menu commands can call exitApp.
     */
    public GameCanvas(TheMidlet theMidlet) {
        super();
        world = new LayerManager(); // 实例化LayerManager
        thread = new Thread(this); // 实例化线程对象
        lock = new Object();
        // setState also zeroes frameCounter, so the splash starts with its setup frame.
        setState(1); // 初始化状态

        repeatThreshold = 300;
        this.midlet = theMidlet;
        screenWidth = 128;
        screenHeight = 128;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * 绘制所有图层
     */
    protected final void paint(Graphics g) {
        // prepareFont sets the small system font and returns false on both paths, so the layers
        // are always drawn.
        if (prepareFont(g) == false) {
            if (world != null) {
                for (int i = 0; i < world.size(); i++) {
                    Layer layer = world.getLayer(i, false);
                    if (layer != null) {
                        layer.paintLayer(g);
                    }
                }
            }
        }
        // Drawn after the layers so the HUD, fades and menu text cover them.
        paintHud(g);
    }

    /**
     * 按键事件
     */
    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            // Each new press restarts the repeat timing from zero.
            repeatCount = 0;
            lastKey = keyCode;
            // Handled under the lock, so it cannot overlap updateState in the loop.
            handleKey(keyCode);
        }
    }

    /**
     * 释放按键事件
     */
    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            // Back to the no-key value, which stops held-key movement in state 3.
            lastKey = -255;
            repeatCount = 0;
        }
    }

    /**
     * 运行游戏主循环
     */
    public final void run() {
        Thread theThread = Thread.currentThread();
        // Ends once releaseAll sets thread to null or another thread replaces it.
        while (theThread == thread) {
            try {
                // Truncating to int is fine because only the difference of two close readings is
                // used.
                int loopStart = (int) System.currentTimeMillis();
                synchronized (lock) {
                    switch (getState()) {
                        case 0://空状态
                            break;
                        case 1://显示启动画面
                            showSplash();
                            break;
                        default://设置事件处理状态
                            // The default branch also receives -1 after releaseAll; this check
                            // keeps negative states from updating.
                            if (getState() >= 2) {
                                shouldRepeat();
                                updateState();
                            }
                            break;
                    }
                    // Incremented after the update, so a frame that just called setState leaves
                    // the counter at 1.
                    frameCounter++;
                }
                repaint();
                // serviceRepaints blocks until paint has run, so the frame is drawn before cleanup
                // and timing.
                serviceRepaints();
                //释放缓冲图像
                synchronized (lock) {
                    if (world != null) {
                        // Run after painting so layers marked inactive this frame are dropped only
                        // once drawn.
                        world.removeInvisible();
                    }
                }
                // Example: frameDelay 100 and a 30 ms frame give a 70 ms wait; an 120 ms frame
                // only yields.
                int waitTime = (int) System.currentTimeMillis() - loopStart;
                if (waitTime < frameDelay) {
                    synchronized (this) {
                        // Waits on this canvas's monitor, not on lock, so key events are not
                        // blocked during the wait.
                        wait(frameDelay - waitTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * 启动画面：逐帧展开标志图像
     */
    private void showSplash() {
        try {
            // Setup frame: a white fill layer and an inactive logo layer created with order value
            // 3.
            if (frameCounter == 0) {
                System.gc();
                System.out.println("FM0=" + Runtime.getRuntime().freeMemory());
                world.clear();
                Layer lay = new Layer("CLS", Layer.TYPE_FILL, new Integer(0xFFFFFF), getWidth(), getHeight(), 1, true);
                lay.setBounds(0, 0, getWidth(), getHeight(), 0, 0, 0);
                world.addLayer(lay);
                splashImage = Image.createImage("/logo.png");
                lay = new Layer("LY1", Layer.TYPE_IMAGE, splashImage, getWidth(), getHeight(), 3, false);
                lay.setActive(false, 1);
                world.addLayer(lay);
            } else if (frameCounter < 35) {
                // Fetches the logo layer by the same 3 it was created with.
                Layer lay = world.getLayer(3, true);
                if (lay != null) {
                    // Shows a centered strip that widens by 6 px per frame; at frameCounter 11 the
                    // strip is 60 px wide, taken from the image centre minus 30 and drawn at x =
                    // 64 - 30 = 34.
                    lay.setBounds(splashImage.getWidth() / 2 - (frameCounter - 1) * 3, 0, (frameCounter - 1) * 6, splashImage.getHeight(), screenWidth / 2 - (frameCounter - 1) * 3, (screenHeight - splashImage.getHeight()) / 2, 0);
                }
                lay.setActive(true, 1);
            } else {
                backImage = null;
                splashImage = null;
                world.clear();
                setState(7);
                frameCounter = 0;
            }
        } catch (Exception e) {
        }
    }

    public void paintHud(Graphics g) {
        final int state = getState();
        // Drawn only when a menu exists, the title image is loaded and the intro has reached its
        // last 10 ticks before 20000, that is the title menu.
        if (state >= 2 && menu != null && splashImage != null && animTimer >= 20000 - 10) {
            g.setColor(0);
            // Black box at the right edge behind the title menu.
            g.fillRect(screenWidth - 7 - 6, 16, 6, 8);
            g.setColor(0xB4FF);
            // The current selection is saved and set to -1, then stepped five times with
            // handleInput, printing the selected item after each step 15 px apart; the saved
            // selection is restored so drawing leaves the menu unchanged.
            int selected = menu.scrollX;
            menu.scrollX = -1;
            for (int i = 0; i < 5; i++) {
                menu.handleInput(-2, 0);
                g.drawString(menu.getSelectedItem(), menu.originX, menu.originY + 15 * i, Graphics.TOP | Graphics.LEFT);
            }
            menu.scrollX = selected;
            // Once the shake animation has finished, a 6 x 8 slice of the title image is drawn as
            // a cursor next to the selected row; selection 2 puts it at originY + 32.
            if (animTimer >= animOffsets.length + 20000) {
                g.setClip(menu.originX - 10, menu.originY + menu.scrollX * 15 + 2, 6, 8);
                g.drawImage(splashImage, menu.originX - 118, menu.originY + menu.scrollX * 15 + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The hotbar background is read from the packed resource on each draw.
        if (pendingIcon != null) {
            //绘制快捷工具栏
            MenuPanel.drawHotbar(g, 2, screenHeight - 21, player, pendingIcon, loadImage("/M.png", imageOffsets[7], imageOffsets[8]));
            pendingIcon = null;
        }
        // With a menu open or a dialog showing, the play HUD is not drawn.
        if (menu != null || state == 4) {
            return;
        }
        if (state == 3) {
            // -1 draws the player's bars, then hudTarget draws the targeted enemy, if any.
            drawHud(g, -1);
            drawHud(g, map.hudTarget);
            player.paintEffect(g);
            // A black copy offset by one pixel gives the white text a shadow; x starts at 120 and
            // moves left 3 px per frame.
            if (message != "") {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString(message, screenWidth - 8 - animTimer, screenHeight - 25, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(message, screenWidth - 8 - animTimer + 1, screenHeight - 24, Graphics.BOTTOM | Graphics.LEFT);
                animTimer += 3;
                // Cleared after about 134 frames, when the offset passes 400.
                if (animTimer > 400) {
                    message = "";
                }
            }
        } else if (state >= 24 && state <= 26) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if (state == 24) {
                // Darkens with alpha fadeLevel * 0x10 in the top byte; fadeLevel 8 gives
                // 0x80000000, half-transparent black.
                dg.setARGBColor(0x10000000 * fadeLevel);
            } else if (state == 26) {
                dg.setARGBColor(0x10FF0000 * fadeLevel);
            } else {
                // Fades back in: fadeLevel 0 gives alpha 0xF0, fadeLevel 15 gives 0.
                dg.setARGBColor(0xf0000000 - 0x10000000 * fadeLevel);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Once a scene is loaded (phase 3) the bottom 21 px holding the hotbar stay uncovered.
            if (phase < 3) {
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                g.fillRect(0, 0, screenWidth, screenHeight - 21);
            }
            // During the fade-in the new map's name is shown centered near the top.
            if (state == 25) {
                g.setColor(0xffffff);
                g.drawString(MapScreen.MAP_NAMES[map.mapIndex], screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
    }

    /**
     * Reacts to the item currently selected in menu; each branch is chosen by matching the item's
     * text.
     */
    public void onCommand(Object obj) {
        // Both the save and the load reached from here use the shared cursor, so it is rewound
        // first.
        writePos = 0;
        String action = menu.getSelectedItem();
        // 交谈 keeps the menu for the dialog to close later; 继续游戏 closes it only once a save is
        // found.
        if (!action.equals("交谈") && !action.equals("继续游戏")) {
            world.removeLayer(menu.getOrder(), true);
            menu = null;
        }
        if (action.equals("主菜单")) {
            // Main menu: save, drop all game objects, then return to the title.
            map.initBuffer(true);
            saveGame();
            resetGame();
            setState(7);
        } else if (action.equals("保存")) {
            map.initBuffer(true);
            saveGame();
            // State 6 rebuffers the map and returns to play on the same scene.
            setState(6);
        } else if (action.equals("退出")) {
            map.initBuffer(true);
            saveGame();
            midlet.exitApp();
        } else if (action.equals("新 游 戏")) {
            world.clear();
            splashImage = null;
            dialog = new MenuPanel(player, "开场", hudIcon, null, null);
            setState(8);
        } else if (action.equals("继续游戏")) {
            try {
                menu.scrollX = 0;
                // Opening without create throws when no save exists, so the rest of this branch is
                // skipped and the title menu stays.
                RecordStore rs = RecordStore.openRecordStore("save100", false);
                rs.closeRecordStore();
                // Phase 2 makes the end of the state 24 fade call loadGame.
                phase = 2;
                world.clear();
                menu = null;
                setState(24);
            } catch (Exception e) {
            }
        } else if (action.equals("结束游戏")) {
            midlet.exitApp();
        } else if (!action.equals("继续") && !action.equals("取消")) {
            splashImage = null;
            if (map != null) {
                map.initBuffer(true);
            }
            if (dialog == null) {
                dialog = new MenuPanel(player, action, hudIcon, loadImage("/M.png", imageOffsets[6], imageOffsets[7]), loadImage("/M.png", imageOffsets[7], imageOffsets[8]));
                setState(4);
                // For 交谈 the dialog is given the NPC's packed gold field, the shared NPC image and
                // look * 24 as an image offset.
                if (action.equals("交谈") && nearbyIndex > -1) {
                    dialog.open(sprites[nearbyIndex].gold, icons[0], sprites[nearbyIndex].look * 24);
                }
            }
        }
        // Also runs for a dialog created earlier; exceptions from addLayer are ignored.
        if (dialog != null) {
            try {
                world.addLayer(dialog);
            } catch (Exception e) {
            }
        }
    }

    public void updateState() {
        int state = getState();
        switch (state) {
            case 8:
                // updateTick returning 1 ends the intro; fadeLevel 16 makes the next state 24 tick
                // go past 16 and build the new game at once.
                if (dialog.updateTick() == 1) {
                    world.removeLayer(dialog.getOrder(), true);
                    dialog = null;
                    setState(24);
                    fadeLevel = 16;
                    phase = 1;
                }
                break;
            case 24://卷轴渐变
            case 25:
                // Fades run for 15 frames; fadeLevel 1 of state 25 is the first frame after the
                // map was loaded, so sprites are placed then.
                fadeLevel++;
                if (fadeLevel < 16) {
                    updateCamera();
                    if (state == 25) {
                        if (fadeLevel == 1) {
                            loadSprites();
                        }
                    }
                    break;
                }
                fadeLevel = 0;
                // End of the fade-out: build the game if needed, load the save when continuing,
                // load the target scene, then fade in.
                if (state == 24) {
                    splashImage = null;
                    if (phase == 2) {
                        world.clear();
                    }
                    clearSprites();
                    initGame();
                    if (phase == 2) {
                        loadGame();
                    }
                    map.loadMap(sceneId);
                    // The y value is the bottom pixel row of tile targetRow; row 12 with col 6
                    // gives (144, 311).
                    player.moveTo(targetCol * 24, (targetRow + 1) * 24 - 1);
                    setState(state + 1);
                    phase = 3;
                } else {
                    // Fade-in done; play resumes and the current facing is fed through handleMove
                    // once.
                    setState(3);
                    handleMove(player.pickFacing());
                }
                break;
            case 26://主角死亡后回到记录点
                fadeLevel++;
                if (fadeLevel < 16) {
                    updateCamera();
                    break;
                }
                // Death: after the fade the player returns to the respawn point with full hp, no
                // energy, idle state and no status flags.
                player.facing = startDir;
                sceneId = lastSceneId;
                targetCol = savedCol;
                targetRow = savedRow;
                fadeLevel = 0;
                clearSprites();
                map.loadMap(sceneId);
                player.moveTo(targetCol * 24, (targetRow + 1) * 24 - 1);
                player.hp = player.maxHp();
                player.energy = 0;
                player.state = 0;
                player.statusFlags = 0;
                // Integer division comes first: 123 gold becomes 4 * 24 = 96.
                player.exp = 4 * (player.exp / 5);
                player.gold = 4 * (player.gold / 5);
                setState(25);
                break;
            case 7://主菜单
                phase = 0;
                animTimer++;
                // The title image is loaded once per title visit; animTimer restarts at 0 so the
                // slide-in begins.
                if (splashImage == null) {
                    try {
                        splashImage = loadImage("/M.png", imageOffsets[8], imageOffsets[9]);
                        animTimer = 0;
                        Layer lay = new Layer("CLS", Layer.TYPE_FILL, new Integer(0), screenWidth, screenHeight, 1, false);
                        lay.setBounds(0, 0, screenWidth, screenWidth, 0, 0, 0);
                        world.addLayer(lay);
                        lay = new Layer("Ti", Layer.TYPE_IMAGE, splashImage, screenWidth, screenHeight, 2, false);
                        world.addLayer(lay);
                    } catch (Exception e) {
                    }
                }
                // Both title layers are marked active again on every title frame, as other layers
                // are each frame.
                world.setLayerActive(1, true, 1);
                world.setLayerActive(2, true, 1);
                // After the last shake offset the timer is clamped at 20000 + animOffsets.length,
                // which handleKey checks to accept input.
                if (animTimer - 20000 >= animOffsets.length) {
                    animTimer = 20000 + animOffsets.length;
                    break;
                }
                // Shake phase: the menu is moved down by animOffsets[t] and one pixel right
                // whenever the offset is non-zero.
                if (animTimer >= 20000) {
                    menu.setViewBounds(Math.abs(animOffsets[animTimer - 20000]) < 1 ? menu.originX : menu.originX + 1, menu.originY + animOffsets[animTimer - 20000], 60, 80);
                    break;
                }
                //演出效果
                if (animTimer >= 10000) {
                    // Second slide: x = 128 - t * 15, so at t = 5 (75 > 64) the image is placed
                    // centered at y 16, the timer jumps to 19999 and the title menu opens.
                    if ((animTimer - 10000) * 15 > screenWidth / 2) {
                        world.getLayer(2, true).setBounds(0, 0, splashImage.getWidth(), splashImage.getHeight(), (screenWidth - splashImage.getWidth()) / 2, 16, 0);
                        animTimer = 20000 - 1;
                        if (menu == null) {
                            //进入主菜单
                            openMenu();
                            menu.setItems(new String[]{"新 游 戏", "继续游戏", "帮助", "关于", "结束游戏"});
                            menu.setViewBounds(16, 20, 60, 80);
                        }
                        break;
                    }
                    // While sliding the image is drawn with rotation 90, so width and height are
                    // passed swapped.
                    world.getLayer(2, true).setBounds(0, 0, splashImage.getHeight(), splashImage.getWidth(), screenWidth - (animTimer - 10000) * 15, -6, 90);
                } else {
                    // First slide: x = t * 40, so t = 4 (160 > 128) ends it and starts the second
                    // slide at 10000.
                    if (animTimer * 40 > screenWidth) {
                        animTimer = 10000;
                        break;
                    }
                    world.getLayer(2, true).setBounds(0, 0, splashImage.getHeight(), splashImage.getWidth(), animTimer * 40, -6, 90);
                }
                break;
            case 9: //结局对话
                // When the ending dialog finishes, everything is dropped and the title returns.
                if (dialog.updateTick() == 1) {
                    resetGame();
                    setState(7);
                }
                break;
            case 6:
                // Reached from state 5; if a dialog chose another scene, the fade to it starts
                // instead of play.
                map.initBuffer(false);
                map.repaintAll(false);
                if (sceneId != map.mapIndex) {
                    setState(24);//更改地图
                    break;
                }
                updateCamera();
                setState(3);
                break;
            case 5://提前载入地图显示，最后切换到游戏状态
                // Rebuffers the map for one frame, then state 6 repaints it.
                map.initBuffer(true);
                setState(state + 1);
                break;
            case 4://显示对话框
                // In the 地图 dialog the held key is forwarded every frame so the view keeps moving.
                if (dialog.mode.equals("地图") && getLastKey() != -255) {
                    dialog.handleInput(getLastKey(), 0);
                }
                dialog.updateTick();
                break;
            case 3:
                if (menu == null) {
                    // State 0 with frame 0 means standing still between steps.
                    if (player.state == 0) {
                        if (player.frame == 0) {
                            // The tile 4 px ahead in the facing direction; values 0..49 are sprite
                            // indices.
                            byte ahead = map.getTile(player.nextX(player.pickFacing(), 4, true), player.nextY(player.pickFacing(), 4, true), true);
                            int key = getLastKey();
                            // A held non-digit key keeps moving; digit keys only act when pressed.
                            if (key != -255 && (key < 48 || key > 57)) {
                                handleMove(key);
                            } else if (ahead > -1 && ahead < 50 && sprites[ahead].hp > 0) {
                                handleMove(player.pickFacing());
                            }
                        } else if (player.frame > 0 && player.getFrames() == 0) {
                            handleMove(player.pickFacing());
                        }
                    } else if (player.state < 0) {
                        updateDying(player, -1);
                    } else if (player.getFrames() == 0) {
                        //若处于攻击状态
                        int j = player.handleInput(player.pickFacing(), -1);//开始攻击;
                        interact(player, player.pickFacing(), j);
                    }
                    updateSprites();
                    map.setActive(true, 1);
                    if (player.state > -1) {
                        player.setActive(true, 1);
                    }
                    player.update(player, animIndex, sprites);
                    // A message set by the player during update is moved to the scrolling text and
                    // its timer restarted.
                    if (player.message != "") {
                        message = player.message;
                        player.message = "";
                        animTimer = 0;
                    }
                    animIndex++;
                    if (animIndex == 10) {
                        animIndex = 0;
                    }
                    // Frame 1 is the first frame of a step, so depth order is recomputed once per
                    // move.
                    if (player.frame == 1) {
                        sortSprites();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initGame() {
        // Runs only when no map exists; resetGame nulls map so a new game after the title rebuilds
        // everything.
        if (map == null) {
            System.gc();
            System.out.println("FM10=" + Runtime.getRuntime().freeMemory());
            map = new MapScreen();
            map.loadMap(0);
            map.needsRedraw = true;
            System.gc();
            System.out.println("FM11=" + Runtime.getRuntime().freeMemory());
            hudIcon = loadImage("/M.png", 0, imageOffsets[1]);
            // The player takes the next layer order, so sprites get orders after it.
            player = new Fighter(0, nextId++, map, hudIcon, true, 1);
            player.effectImage = loadImage("/M.png", imageOffsets[9], imageOffsets[10]);
            // Default start and respawn: scene 0, column 6, row 12, facing -2.
            lastSceneId = 0;
            sceneId = 0;
            savedCol = 6;
            targetCol = 6;
            savedRow = 12;
            targetRow = 12;
            startDir = -2;
            System.gc();
            System.out.println("FM12=" + Runtime.getRuntime().freeMemory());
            try {
                world.addLayer(map);
                world.addLayer(player);
            } catch (Exception e) {
            }
            // Queues the hotbar to be drawn on the next paint.
            pendingIcon = loadImage("/M.png", imageOffsets[6], imageOffsets[7]);
            System.gc();
            System.out.println("FM13=" + Runtime.getRuntime().freeMemory());
        }
    }

    public void handleKey(int keyCode) {
        final int state = getState();
        // On the title all keys are ignored until the menu shake is over, and key -7 is ignored
        // after it.
        if (state == 7 && (animTimer < animOffsets.length + 20000 || keyCode == -7)) {
            return;
        }
        if (dialog != null) {
            String prevAction = dialog.mode;
            // The dialog consumes the key first; a positive result means it closed.
            int code = dialog.handleInput(keyCode, getGameAction(keyCode));
            if (code > 0) {
                world.removeLayer(dialog.getOrder(), true);
                dialog = null;
                if (menu != null) {
                    world.removeLayer(menu.getOrder(), true);
                    menu = null;
                }
                // Closing the intro dialog starts the new game exactly as state 8 does.
                if (prevAction.equals("开场")) {
                    setState(24);
                    fadeLevel = 16;
                    phase = 1;
                } else if (prevAction.equals("交谈") && questsDone[6] == 1) {
                    dialog = new MenuPanel(player, "结束", hudIcon, null, null);
                    setState(9);
                    try {
                        world.addLayer(dialog);
                    } catch (Exception e) {
                    }
                } else if (!prevAction.equals("关于") && (!prevAction.equals("帮助") || phase != 0)) {
                    pendingIcon = loadImage("/M.png", imageOffsets[6], imageOffsets[7]);
                    setState(5);//提前显示游戏界面
                } else {
                    setState(7);
                }
            }
            // Codes from 1000 select a destination scene: 1004 gives scene 4, whose portal entry
            // portals[1] packs column << 16 | row; state 5 then leads to state 6, which starts the
            // fade because sceneId differs from the current map.
            if (code >= 1000) {
                lastSceneId = sceneId = code - 1000;
                savedCol = targetCol = map.portals[sceneId / 4][0] >> 16;
                savedRow = targetRow = map.portals[sceneId / 4][0] & 0xFFFF;
                player.facing = startDir = map.portals[sceneId / 4][1];
            }
        } else if (menu != null) {
            // While a menu is open every key goes to it, and the visible layers are refreshed.
            menu.handleInput(keyCode, getGameAction(keyCode));
            if (world != null) {
                updateCamera();
            }
        } else if (state == 3) {
            // Keys -6 and -7 open the system menu on the left and the game menu on the right.
            if (keyCode == -6 && menu == null) {
                openMenu();
                menu.setItems(new String[]{"继续", "主菜单", "帮助", "保存", "退出"});
                menu.setViewBounds(2, 14, 60, 91);
            } else if (keyCode == -7 && menu == null) {
                openMenu();
                menu.setItems(new String[]{"继续", "技能", "物品", "任务", "状态", "地图"});
                menu.setViewBounds(screenWidth - 60, 1, 60, 104);
            } else if (keyCode == '0' && map != null) {
                map.needsRedraw = !map.needsRedraw;
            }
            //技能条可用判断
            if (keyCode >= '1' && keyCode <= '5' && player.findSkill(keyCode) < 0) {
                return;
            }

            // Accepted when idle, or during an attack when the key is not a direction -4..-1 or
            // differs from the facing; the attack is cancelled first.
            if ((player.frame == 0 && player.state == 0) || (player.state == 1 && (keyCode < -4 || keyCode > -1 || player.pickFacing() != keyCode))) {
                player.frame = 0;
                player.state = 0;
                handleMove(keyCode);
            }
        }
    }

    private void openMenu() {
        // The menu receives this canvas.
        menu = new MapScreen(this);
        try {
            world.addLayer(menu);
        } catch (Exception e) {
        }
    }

    private boolean trySetTargetAt() {
        // Tile position packed as column << 16 | row: leftX 144 and bottomY 311 give column 6, row
        // 12.
        int position = (player.leftX / 24 << 16) | player.bottomY / 24;
        // The scan starts at mapIndex / 2, so rows before that are never checked.
        for (int i = map.mapIndex / 2; i < MapScreen.PORTAL_LINKS.length; i++) {
            for (int a = 0; a < 2; a++) {
                // Each link row holds two maps in [0], [1] and their tile positions in [2], [3];
                // standing on side a sends the player to the other side.
                if (MapScreen.PORTAL_LINKS[i][a] == map.mapIndex && MapScreen.PORTAL_LINKS[i][a + 2] == position) {
                    sceneId = MapScreen.PORTAL_LINKS[i][-a + 1];
                    targetCol = MapScreen.PORTAL_LINKS[i][-a + 3] >> 16;
                    targetRow = MapScreen.PORTAL_LINKS[i][-a + 3] & 0xFFFF;
                    // Entering a scene whose id is a multiple of 4 also moves the respawn point
                    // there, keeping the current facing.
                    if (sceneId % 4 == 0) {
                        lastSceneId = sceneId;
                        savedCol = targetCol;
                        savedRow = targetRow;
                        startDir = player.pickFacing();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void handleMove(int keyCode) {
        // The position before the move is kept so scrolling can be tested against both ends of the
        // step.
        int tx = player.leftX;
        int ty = player.topY();
        int i = player.handleInput(keyCode, -1);
        // Result 0 is a normal step; the map scrolls by the player's step when either the old or
        // new position lies inside the scroll band.
        if (i == 0) {
            if (canScroll(player.leftX, player.topY(), keyCode) || canScroll(tx, ty, keyCode)) {
                map.handleInput(player.step, getGameAction(keyCode));
            }
            //到达传送点时切换场景
            if (player.frame == 0) {
                if (trySetTargetAt()) {
                    setState(24);
                }
            }
            return;
        } else if (i > -56 && i <= -50) {
            openMenu();
             int r = 64;
            updateCamera();
            if (i == -50) {
                menu.setItems(new String[]{"取消", "买", "卖"});
             } else if (i == -51) {
                menu.setItems(new String[]{"取消", "传送", "学习"});
            } else if (i == -52) {
                menu.setItems(new String[]{"取消", "买", "卖", "交谈"});
                r += 14;
            } else if (i == -53) {
                menu.setItems(new String[]{"取消", "传送", "学习", "交谈"});
                r += 14;
            } else {
                menu.setItems(new String[]{"取消", "交谈"});
                r -= 14;
            }
            menu.setViewBounds(48, 24, 40, r);
            for (int j = 0; j < sprites.length; j++) {
                if (sprites[j] != null) {
                    // The NPC kind is 1 - i, so result -52 matches kind 53; the last match in the
                    // array wins.
                    if (sprites[j].kind == 1 - i) {
                        nearbyIndex = j;
                    }
                }
            }
            return;
        } else if (i == -1000000) {
            map.initBuffer(true);
            pendingIcon = loadImage("/M.png", imageOffsets[6], imageOffsets[7]);
            setState(5);
        }
    }

    private boolean canScroll(int x, int y, int facing) {
        // The margin is 128 / 24 / 2 * 24 = 48; with mapWidth 480 and frame width 24, horizontal
        // moves scroll only for x from 48 to 408.
        if (x >= (screenWidth / 24 / 2) * 24 && x <= map.mapWidth - (screenWidth / 24 / 2) * 24 - player.frameWidth()) {
            if (facing == -3 || facing == -4) {
                return true;
            }
        }
        // The same band vertically, using frameWidth as the height term.
        if (y >= screenHeight / 24 / 2 * 24 && y <= map.mapHeight - (screenHeight / 24 / 2) * 24 - player.frameWidth()) {
            if ((facing == -1 || facing == -2)) {
                return true;
            }
        }
        return false;
    }

    public boolean prepareFont(Graphics g) {
        g.setFont(font);
        final int state = getState();
        // On the title the menu layer is deactivated, since paintHud draws its items as text.
        if (state == 7 && menu != null) {
            menu.setActive(false, 1);
            return false;
        }
        return false;
    }

    public void releaseAll() {
        // resetGame uses world, so it runs before world is nulled.
        resetGame();
        if (world != null) {
            world.destroy();
        }

        world = null;
        // Nulling thread ends the loop; state -1 is set directly because setState ignores negative
        // values.
        thread = null;
        backImage = null;
        splashImage = null;
        state = -1;
    }

    private void resetGame() {
        hudIcon = null;
        // The sprite image cache is dropped so the next game reloads it.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        map = null;
        player = null;
        pendingIcon = null;
        clearSprites();
        world.clear();
        dialog = null;
        menu = null;
    }

    private void clearSprites() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    // Each sprite's layer is removed from the world before the slot is cleared.
                    world.removeLayer(sprites[i].getOrder(), true);
                }
                sprites[i] = null;
            }
        }
        // The shared NPC image is also dropped, so loadSprites reloads it for the next scene.
        icons[0] = null;
        sprites = null;
    }

    private void loadSprites() {
        map.hudTarget = 0;
        // MAP_OFFSETS[1] holds running totals, so the count is the next entry minus this one;
        // totals 3 and 7 give 4 sprites.
        int spriteLength = MapScreen.MAP_OFFSETS[1][map.mapIndex];
        int spriteCount = MapScreen.MAP_OFFSETS[1][map.mapIndex + 1] - spriteLength;
        sprites = new Fighter[spriteCount];
        // Sprite layers take orders right after the player's.
        nextId = player.getOrder() + 1;
        int[] loaded = new int[5];
        int b = 0;
        for (; b < spriteCount; b++) {
            // Each sprite record is 6 bytes: type, column, row, a parameter and two bytes packed
            // into gold for NPCs.
            byte type = map.spriteData[b * 6];
            if (type < 50) {
                loaded[type - 1] = 0x10;
            }
        }
        // Cached images of types 1 to 4 that this scene does not use are released.
        for (b = 0; b < 4; b++) {
            if (loaded[b] != 0x10) {
                icons[b] = null;
            }
        }
        for (b = 0; b < spriteCount; b++) {
            byte type = map.spriteData[b * 6];
            // Type 5 is drawn with the player's image.
            if (type == 5) {
                sprites[b] = new Fighter(type, nextId++, map, hudIcon, false, map.spriteData[b * 6 + 3]);
            } else {
                if (type < 50) {
                    if (icons[type - 1] == null) {
                        // An enemy type t uses bytes imageOffsets[t] to imageOffsets[t + 1] of the
                        // packed resource, loaded once per type.
                        icons[type - 1] = loadImage("/M.png", imageOffsets[type], imageOffsets[type + 1]);
                    }
                    sprites[b] = new Fighter(type, nextId++, map, icons[type - 1], false, map.spriteData[b * 6 + 3]);
                } else {
                    // Types 50 and above share one image and store their look and packed gold.
                    if (icons[0] == null) {
                        icons[0] = loadImage("/M.png", imageOffsets[5], imageOffsets[6]);
                    }
                    sprites[b] = new Fighter(type, nextId++, map, icons[0], false, 1);
                    sprites[b].look = map.spriteData[b * 6 + 3];
                    sprites[b].gold = map.spriteData[b * 6 + 4] << 16 | map.spriteData[b * 6 + 5];
                }
            }
            // Same placement as the player: x is column * 24 and y the bottom pixel row of the
            // tile.
            int originX = map.spriteData[b * 6 + 1] * 24;
            int originY = (map.spriteData[b * 6 + 2] + 1) * 24 - 1;
            sprites[b].moveTo(originX, originY);
            try {
                world.addLayer(sprites[b]);
            } catch (Exception e) {
                System.out.println("Fun<CounstructSp> " + e.toString());
            }
        }
    }

    private void updateSprites() {
        for (int a = 0; a < sprites.length; a++) {
            if (sprites[a] != null) {
                sprites[a].update(player, animIndex, null);
                // Only kinds below 50 move; NPCs are updated and shown but never moved here.
                if (sprites[a].kind < 50) {

                    //can Move
                    if (sprites[a].frame == 0 && sprites[a].isNear(a, player) == 1) {
                        int dir = chooseDirection(a);
                        if ((sprites[a].statusFlags & (0x01 << 1)) == 0) {
                            sprites[a].step = 8;
                        }
                        sprites[a].handleInput(dir, a);
                    } else {
                        // Otherwise it moves at step 4 in its facing when the way is free (canMove
                        // not 7) or a step is under way, and any attack result is applied.
                        if ((sprites[a].statusFlags & (0x01 << 1)) == 0 && sprites[a].frame == 0) {
                            sprites[a].step = 4;
                        }
                        int facing = sprites[a].pickFacing();
                        if (sprites[a].frame > 0
                                || sprites[a].frame == 0 && sprites[a].canMove(facing, a) != 7) {
                            int result = sprites[a].handleInput(facing, a);
                            interact(sprites[a], facing, result);
                        }
                    }
                }
                // The viewport excludes the 21 px hotbar; off-screen sprites are hidden and their
                // dying countdown pauses.
                if (!rectsOverlap(sprites[a].leftX, sprites[a].topY(), sprites[a].frameWidth(), sprites[a].frameHeight(), map.scrollX, map.scrollY, screenWidth, screenHeight - 21)) {
                    sprites[a].setActive(false, 1);
                } else {
                    sprites[a].setActive(true, 1);
                    if (sprites[a].state < 0) {
                        updateDying(sprites[a], a);
                    }
                }
            }
        }
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // compute x values
        int left = Math.max(x1, x2);
        // Edges are inclusive: boxes at x 0 and x 24, both 24 wide, give right 23 < left 24, so no
        // overlap.
        int right = Math.min(x1 + w1 - 1, x2 + w2 - 1);
        // compute y values
        int top = Math.max(y1, y2);
        int bottom = Math.min(y1 + h1 - 1, y2 + h2 - 1);
        // do the rectangles overlap?
        return (right >= left && bottom >= top);
    }

    //canMove 返回 7 时该方向不可走
    private int chooseDirection(int enemy) {
        int y = 0;
        // The axis with the larger distance is tried first: toward greater x is -4, toward greater
        // y is -2; if blocked, the other axis is tried.
        if (Math.abs(sprites[enemy].leftX - player.leftX) > Math.abs(sprites[enemy].bottomY - player.bottomY)) {
            if (player.leftX >= sprites[enemy].leftX) {
                y = -4;
            } else {
                y = -3;
            }
            if (sprites[enemy].canMove(y, enemy) == 7) {
                if (player.bottomY >= sprites[enemy].bottomY) {
                    y = -2;
                } else {
                    y = -1;
                }
            }
        } else {
            if (player.bottomY >= sprites[enemy].bottomY) {
                y = -2;
            } else {
                y = -1;
            }
            if (sprites[enemy].canMove(y, enemy) == 7) {
                if (player.leftX >= sprites[enemy].leftX) {
                    y = -4;
                } else {
                    y = -3;
                }
            }
        }
        // Then up to nine more tries with pickFacing; 57 is returned when none is free.
        int i = 0;
        do {
            if (sprites[enemy].canMove(y, enemy) != 7) {
                return y;
            }
            y = sprites[enemy].pickFacing();
        } while (++i <= 8);
        return 57;
    }

    private void sortSprites() {
        // Slot 0 stands for the player as -1, followed by the indices of live sprites.
        int[] depthOrder = new int[sprites.length + 1];
        depthOrder[0] = -1;
        int c = 1;
        int k;
        for (k = 0; k < depthOrder.length - 1; k++) {
            if (sprites[k] != null) {
                depthOrder[c++] = k;
            }
        }
        // Bubble sort by bottomY, so entities lower on screen get later layer orders.
        for (k = 0; k < c; k++) {
            for (int i = 0; i < c - k - 1; i++) {
                int s;
                int q;
                if (depthOrder[i] == -1) {
                    s = player.bottomY;
                } else {
                    s = sprites[depthOrder[i]].bottomY;
                }
                if (depthOrder[i + 1] == -1) {
                    q = player.bottomY;
                } else {
                    q = sprites[depthOrder[i + 1]].bottomY;
                }
                if (s > q) {
                    int temp = depthOrder[i + 1];
                    depthOrder[i + 1] = depthOrder[i];
                    depthOrder[i] = temp;
                }
            }
        }
        // New orders go into the band the player is not in (256 or 512), so they do not collide
        // with orders already used.
        if (player.getOrder() < 512) {
            nextId = 512;
        } else {
            nextId = 256;
        }
        for (k = 0; k < c; k++) {
            if (depthOrder[k] == -1) {
                world.setLayerOrder(player.getOrder(), nextId);
            } else {
                world.setLayerOrder(sprites[depthOrder[k]].getOrder(), nextId);
            }
            nextId++;
        }
    }

    private void drawHud(Graphics g, int target) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFF00);
        if (target == -1) {
            // Bars are 40 px wide: hp 30 of 60 fills 20 px; energy is out of 100.
            g.drawRect(16, 1, 41, 5);
            g.drawRect(16, 8, 41, 5);
            g.setColor(0xFF0000);
            g.fillRect(17, 2, player.hp * 40 / player.maxHp(), 4);
            g.setColor(0x0000FF);
            g.fillRect(17, 9, player.energy * 40 / 100, 4);
            g.setColor(0);
            g.fillRect(1, 1, 14, 14);
            g.setColor(0xFF794A);
            g.fillRect(0, screenHeight - 23, screenWidth, 2);
            g.setColor(0xFFFFFF);
            // The experience line spans the screen width in proportion to exp over the next
            // level's requirement.
            g.drawLine(1, screenHeight - 22, 1 + player.exp * (screenWidth - 2) / player.expToNextLevel(), screenHeight - 22);
            // The last skill slot gets no bar.
            for (int i = 0; i < player.skillSlots.length - 1; i++) {
                g.setColor(0xFF794A);
                g.fillRect(1 + i * 21, screenHeight - 21, 2, 20);
                if (player.skillSlots[i] != 0) {
                    int skillIndex = player.skillSlots[i] & 0xFFFF;
                    if (player.skills[skillIndex] != null) {
                        // Charge reaches full height at 20, when energy equals the skill's
                        // requirement.
                        int charge = player.energy * 20 / player.skills[skillIndex].requirement;
                        if (charge > 0) {
                            g.setColor(0x0000FF);
                            g.drawLine(1 + i * 21, screenHeight - 2, 1 + i * 21, charge >= 20 ? screenHeight - 21 : screenHeight - 1 - charge);
                            g.drawLine(2 + i * 21, screenHeight - 2, 2 + i * 21, charge >= 20 ? screenHeight - 21 : screenHeight - 1 - charge);
                        }
                    }
                }
            }
            g.setClip(1, 1, 14, 14);
            g.drawImage(hudIcon, -4, 0, Graphics.TOP | Graphics.LEFT);
        } else if (target >> 16 > 0 && sprites[target & 0xFFFF] != null) {
            map.hudTarget -= 65536;
            target = target & 0xFFFF;
            g.drawRect(screenWidth - 57, 1, 41, 5);
            g.setColor(0xFF0000);
            g.fillRect(screenWidth - 56, 2, sprites[target].hp * 40 / sprites[target].maxHpFor(sprites[target].level), 4);
            g.drawString(Fighter.titles[sprites[target].kind], screenWidth - 56, 7, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - 15, 1, 14, 14);
            g.setColor(0);
            g.fillRect(screenWidth - 15, 1, 14, 14);
            g.drawImage((Image) sprites[target].content, screenWidth - 15 - 3, -3, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void interact(Fighter attacker, int facing, int result) {
        // Results: 1 is a plain hit on the sprite ahead, above 1 is skill result - 2; enemies
        // attack the player directly.
        if (result > 0) {
            byte ahead = map.getTile(attacker.nextX(facing, 4, true), attacker.nextY(facing, 4, true), true);
            if (attacker.kind == 0) {
                if (result > 0x01) {
                    player.useSkill(player.indexOfSkill(result - 2), sprites, true);
                } else if (ahead > -1) {
                    player.attack(sprites[ahead], 0, 0, 1);
                }
            } else {
                attacker.attackEnemy(player);
            }
        }
    }

    private void updateDying(Fighter dying, int idx) {
        // The state counts down from -1; states that are multiples of 3 are hidden, giving a
        // blink.
        dying.state -= 1;
        if (dying.state % 3 != 0) {
            dying.setActive(true, 1);
        } else {
            dying.setActive(false, 1);
        }
        // At -12 a dead enemy gives its reward, is removed and its index is cleared from the four
        // corner tiles; the player's death starts the respawn fade.
        if (dying.state == -12) {
            if (idx > -1) {
                player.collectReward(dying);
                world.removeLayer(sprites[idx].getOrder(), true);
                sprites[idx] = null;
                map.replaceTile(dying.leftX, dying.bottomY, (byte) idx, (byte) -10, true);
                map.replaceTile(dying.leftX + 24 - 1, dying.bottomY, (byte) idx, (byte) -10, true);
                map.replaceTile(dying.leftX, dying.topY(), (byte) idx, (byte) -10, true);
                map.replaceTile(dying.leftX + 24 - 1, dying.topY(), (byte) idx, (byte) -10, true);
            } else {
                setState(26);
            }
        }
    }

    private Image loadImage(String id, int start, int end) {
        Image image = null;
        try {
            // An empty or negative range loads the whole file; otherwise bytes start to end are
            // decoded, e.g. 8208..8330 is 122 bytes.
            if (end - start <= 0) {
                image = Image.createImage(id);
                return image;
            }
            InputStream is = this.getClass().getResourceAsStream(id);
            byte[] image_buf = new byte[end - start];
            // readFully fills the whole slice and throws when the resource is too short; on any
            // failure null is returned.
            is.skip(start);
            new java.io.DataInputStream(is).readFully(image_buf);

            is.close();
            is = null;

            image = Image.createImage(image_buf, 0, image_buf.length);
            image_buf = null;

        } catch (Exception e) {
        }
        return image;
    }

    public void saveGame() {
        // The layout must match loadGame field for field; writePos must be 0 on entry.
        byte r[] = new byte[360];
        writeInt(r, startDir);
        writeInt(r, lastSceneId);
        writeInt(r, savedCol);
        writeInt(r, savedRow);
        int i = 0;
        for (i = 0; i < flags.length; i++) {
            writeInt(r, flags[i]);
        }
        for (i = 0; i < questsDone.length; i++) {
            writeInt(r, questsDone[i]);
        }
        for (i = 0; i < MapScreen.MAP_FLAGS.length; i++) {
            writeInt(r, MapScreen.MAP_FLAGS[i]);
        }
        writeInt(r, player.gold);
        writeInt(r, player.level);
        writeInt(r, player.hp);
        writeInt(r, player.exp);
        writeInt(r, player.energy);
        for (i = 0; i < player.skills.length; i++) {
            writeInt(r, player.skills[i].level);
        }
        for (i = 0; i < player.skillSlots.length; i++) {
            writeInt(r, player.skillSlots[i]);
        }
        for (i = 0; i < player.items.length; i++) {
            // Items are stored as high and low halves; equipment keeps only its high half.
            writeInt(r, player.items[i] >> 16);
            writeInt(r, player.items[i] & 0xFFFF);
        }
        for (i = 0; i < player.equipment.length; i++) {
            writeInt(r, player.equipment[i] >> 16);
        }
        try {
            // The store is deleted first so the new record is record 1, the one loadGame reads.
            RecordStore.deleteRecordStore("save100");
         } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("save100", true);
            rs.addRecord(r, 0, r.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        r = null;
    }

    public boolean loadGame() {
        boolean okay = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("save100", false);
            byte r[] = new byte[360];
            byte recByte[] = rs.getRecord(1);
            // The player is reset to idle before the saved fields are applied.
            player.frame = 0;
            player.state = 0;
            player.statusFlags = 0;
            player.facing = startDir = readInt(recByte);
            sceneId = lastSceneId = readInt(recByte);
            targetCol = savedCol = readInt(recByte);
            targetRow = savedRow = readInt(recByte);
            int i = 0;
            for (i = 0; i < flags.length; i++) {
                flags[i] = readInt(recByte);
            }
            for (i = 0; i < questsDone.length; i++) {
                questsDone[i] = readInt(recByte);
            }
            for (i = 0; i < MapScreen.MAP_FLAGS.length; i++) {
                MapScreen.MAP_FLAGS[i] = readInt(recByte);
            }
            player.gold = readInt(recByte);
            player.level = readInt(recByte);
            player.hp = readInt(recByte);
            player.exp = readInt(recByte);
            player.energy = readInt(recByte);
            for (i = 0; i < player.skills.length; i++) {
                // Only the skill level comes from the save; max level, requirement and base value
                // keep their current values.
                player.skills[i].configure(readInt(recByte), player.skills[i].maxLevel, player.skills[i].requirement, player.skills[i].baseValue);
            }
            for (i = 0; i < player.skillSlots.length; i++) {
                player.skillSlots[i] = readInt(recByte);
            }
            for (i = 0; i < player.items.length; i++) {
                player.items[i] = readInt(recByte) << 16;
                player.items[i] |= readInt(recByte);
            }
            for (i = 0; i < player.equipment.length; i++) {
                // The low half of each equipment entry ends as 0, matching what saveGame keeps.
                player.equipment[i] = 0;
                player.equipment[i] = readInt(recByte) << 16;
            }
            // Any exception, including a missing store, makes the result false.
            rs.closeRecordStore();
        } catch (Exception e) {
            okay = false;
        }
        return okay;
    }

    public void writeInt(byte[] data, int val) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first: 0x01020304 becomes 04 03 02 01.
            data[i + writePos] = (byte) (val >> (8 * i));
        }
        writePos += 4;
    }

    public int readInt(byte[] data) {
        int b = 0;
        for (int i = 0; i < 4; i++) {
            int v = 0;
            // Signed bytes are lifted to 0..255 first, so 0xFE reads as 254; bytes FE FF FF FF sum
            // to -2 through int overflow.
            if (data[i + writePos] < 0) {
                v = 0x100 + data[i + writePos];
            } else {
                v = data[i + writePos];
            }
            b += (v << (i * 8));
        }
        writePos += 4;
        return b;
    }

    private void updateCamera() {
        // Re-marks sprites, map and player active, so they stay visible during fades and menus
        // where updateSprites does not run.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (!rectsOverlap(sprites[i].leftX, sprites[i].topY(), sprites[i].frameWidth(), sprites[i].frameHeight(), map.scrollX, map.scrollY, screenWidth, screenHeight - 21)) {
                        sprites[i].setActive(false, 1);
                    } else {
                        sprites[i].setActive(true, 1);
                    }
                }
            }
        }
        if (map != null) {
            map.setActive(true, 1);
            player.setActive(true, 1);
        }
    }

    /**
     * 启动游戏线程
     */
    public void startThread() {
        // Thread.start throws if called a second time.
        thread.start();
    }

    /**
     * 设置状态
     */
    public void setState(int newState) {
        // Negative states are ignored, but the frame counter is always reset.
        if (newState >= 0) {
            this.state = newState;
        }
        frameCounter = 0;
    }

    /**
     * 获取状态
     */
    public int getState() {
        return state;
    }

    /**
     * 设置刷新间隔时间
     */
    public boolean setRepeatInterval(int interval) {
        // Non-positive intervals are rejected and the old delay kept.
        if (interval > 0) {
            frameDelay = interval;
            return true;
        }
        return false;
    }

    /**
     * 设置重复事件触发值
     */
    public boolean setRepeatThreshold(int threshold) {
        // Values of 100 ms or less are rejected.
        if (threshold > 100) {
            repeatThreshold = threshold;
            return true;
        }
        return false;
    }

    private boolean shouldRepeat() {
        if (lastKey != -255) {
            repeatCount++;
            // With frameDelay 100 and threshold 300 this is true on every third frame a key is
            // held.
            if ((repeatCount * frameDelay) >= repeatThreshold) {
                repeatCount = 0;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void resetRepeat() {
        repeatCount = 0;
    }

    /**
     * 获取最后按键值
     */
    public int getLastKey() {
        return lastKey;
    }
}
