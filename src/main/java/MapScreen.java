/*
 * Draws a tile map through an off-screen buffer, or a framed text menu when built with a
 * GameCanvas host. The constructor chosen sets the layer name, and handleInput checks that name to
 * pick the mode. In map mode, loadMap reads a map's size and tile bytes from map.png and its
 * 6-byte sprite records from gate.png. repaintAll then fills the buffer, and handleInput scrolls
 * by shifting the old pixels and redrawing only the newly exposed band of tiles. paint either
 * copies the buffer or draws the menu, and menu mode reuses scrollX as the selected item index and
 * mapWidth as extra line spacing.
 */
import app.ui.layer.Drawable;
import app.ui.layer.Layer;

import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen
        extends Layer implements Drawable {
    /**
     * Created as 128 by 107 pixels by initBuffer(false); paint copies it to the screen and
     * handleInput shifts its contents in place when scrolling.
     */
    private Image buffer = null; //专门用于滚动地图的缓冲图片
    private Graphics bufferGraphics = null;
    /**
     * In menu mode this holds the index of the selected item instead of a pixel offset.
     */
    public int scrollX = 0;
    public int scrollY = 0; //滚动偏移量
    public int mapIndex; //当前显示的地图的索引
    public byte[] tileIds; //background layer data
    public byte[] overlayTileIds; //overlay layer data
    public int mapWidth; //地图的象素宽度
    public int mapHeight; //地图的象素高度
    public Image tileImage = null; //图素图片
    private static final int VIEW_WIDTH = 128; //视窗的宽度
    private static final int VIEW_HEIGHT = 128; //视窗的高度
    public static final int TILE_SIZE = 24; //图素的尺寸
    public static final byte DEFAULT_TILE = 7;
    public int hudTarget; //顶栏血条的目标：剩余帧数 << 16 | 精灵索引
    public boolean needsRedraw;
    public int originX, originY; //列表视图的左上角
    public int viewWidth = VIEW_WIDTH, viewHeight = VIEW_HEIGHT; //视图的宽高
    //每项后两列为高16位、低16位打包的位置
    public static final int[][] PORTAL_LINKS = {{0, 1, 6 * 65536 + 12, 6 * 65536 + 12},
                                              {0, 1, 7 * 65536 + 12, 7 * 65536 + 12},
                                              {1, 2, 18 * 65536, 17 * 65536 + 23},
                                              {2, 3, 2, 19 * 65536 + 7},
                                              {3, 4, 24, 14 * 65536 + 12},
                                              {3, 7, 10 * 65536, 10 * 65536 + 23},
                                              {4, 5, 65536, 21 * 65536 + 18},
                                              {5, 6, 18 * 65536, 3 * 65536 + 18},
                                              {6, 9, 19 * 65536 + 2, 1},
                                              {7, 8, 9 * 65536 + 16, 9 * 65536 + 16},
                                              {8, 9, 12 * 65536 + 5, 12 * 65536 + 5},
                                              {8, 9, 13 * 65536 + 5, 13 * 65536 + 5},
                                              {7, 10, 19 * 65536 + 23, 18},
                                              {10, 11, 23 * 65536, 18 * 65536 + 28},
                                              {11, 12, 1, 14 * 65536 + 1},
                                              {12, 13, 13, 29 * 65536 + 13},
                                              {13, 14, 65536, 5 * 65536 + 23}};
    //所有地图的偏移表
    public static final int[][] MAP_OFFSETS = {{0, 0, 408, 1041, 1649, 1882, 2490, 2898, 2898, 2898, 3406, 3914, 4522, 4755, 5363, 5996},
                                               {0, 2, 20, 42, 62, 65, 87, 105, 113, 115, 119, 139, 163, 166, 190, 211}};
    /**
     * One name per map index; MAP_OFFSETS has one more column than there are names, so loadMap can
     * read the entry at index + 1.
     */
    public static final String[] MAP_NAMES = {"战神村", "黑色荒地", "寒霜雪地", "石块旷野", "北  郡", "耳语丛林",
                                              "冰天雪地", "绿色通道", "雷霆部落", "惊雷谷", "雷霆崖", "飞云谷",
                                              "黑铁要塞", "暴风山脉", "北极之地"};
    //当前地图的访问标志（最高位表示当前地图，最低位表示是否访问过,对应的地点号）
    public static int[] MAP_FLAGS = {0x00000001, 0x00040000, 0x00080000, 0x000C0000};
    //各个传送点的位置以及指向
    public final int[][] portals = {
                                   {6 * 65536 + 12, -2},
                                   {14 * 65536 + 12, -3},
                                   {9 * 65536 + 16, -1},
                                   {14 * 65536 + 1, -3}
    };
    //对于某些特殊视图的支持
    private GameCanvas host;
    /**
     * Menu entries; paint and getSelectedItem use each element's toString().
     */
    private Vector items = new Vector();

    /**
     * A failure to load /cellImg.png is swallowed and leaves tileImage null.
     */
    public MapScreen() { //用于普通的地图显示
        super("BKMAP", TYPE_CUSTOM, "BKMAP", VIEW_WIDTH, VIEW_HEIGHT, 1,
              false);
        initBuffer(false);
        try {
            tileImage = Image.createImage("/cellImg.png");
        }
        catch (Exception e1) {
        }
    }

    /**
     * Any MAP_FLAGS entry whose upper 16 bits equal the index gets its lowest bit set; for
     * example, 0x00040000 >> 16 = 4, so loading map 4 turns it into 0x00040001.
     */
    public void loadMap(int index) { //装载指定编号的地图
        this.mapIndex = index;
        //保存当前地点已经访问的标志
        for(int i = 0; i < MAP_FLAGS.length; i++)
            if(mapIndex == (MAP_FLAGS[i] >> 16))
                MAP_FLAGS[i] |= 1;
        //所有地图的宽高及背景图素ID表保存在同一个资源文件里
        InputStream mapRes = getClass().getResourceAsStream(
                "/map.png");
        // Width and height must start at zero because the loops below add each byte into them,
        // least significant byte first; bytes F0 00 00 00 give 240.
        mapHeight = mapWidth = 0;
        tileIds = overlayTileIds = null;
        System.gc();
        //读取背景层的数据
        try {
            //跳过前面无关的地图
            mapRes.skip(MAP_OFFSETS[0][index]);
            //读取宽度
            for(int i = 0; i < 4; i++)
                mapWidth += mapRes.read() << (i * 8);
            //读取高度
            for(int i = 0; i < 4; i++)
                mapHeight += mapRes.read() << (i * 8);
            //建立表格
            tileIds = new byte[mapWidth * mapHeight / (TILE_SIZE * TILE_SIZE)];
            // Both tables hold one byte per 24x24 tile, so a 240x192 map gives 240*192/576 = 80
            // entries; read errors are swallowed.
            overlayTileIds = new byte[tileIds.length];
            //读取所有背景图素的信息
            new java.io.DataInputStream(mapRes).readFully(tileIds);
            mapRes.close();
        }
        catch (Exception ex) { //find or read map data file error
        }
        //覆盖层初始化为空
        for(int i = 0; i < overlayTileIds.length; i++)
            overlayTileIds[i] = (byte)-10;
        // Row 1 of MAP_OFFSETS counts 6-byte sprite records per map, so for map 0 the buffer is (2
        // - 0) * 6 = 12 bytes and the stream skips 0 * 6 bytes.
        spriteData = new byte[(MAP_OFFSETS[1][index + 1] - MAP_OFFSETS[1][index]) * 6];
        mapRes = getClass().getResourceAsStream("/gate.png");
        //装载精灵数据
        try {
            mapRes.skip(MAP_OFFSETS[1][mapIndex] * 6);
            new java.io.DataInputStream(mapRes).readFully(spriteData);
            mapRes.close();
        }
        catch (Exception ex1) {
        }
    }

    //重画地图
    public void repaintAll(boolean now) {
        //重画所有图素
        drawTiles(0, 0, scrollX, scrollY, 7, 7);
        // The 7x7 tiles drawn above span 168 pixels, which covers the 128-pixel view even when
        // scrollX or scrollY is not a multiple of 24.
        setActive(now, 1);
    }

    /**
     * Sprite records for the current map, 6 bytes each, filled by loadMap.
     */
    public byte[] spriteData;
    /**
     * Draws a cx by cy block of background tiles into the buffer; bufferX/Y are view-relative
     * pixels and dataX/Y are map pixels whose top-left tile is drawn first.
     */
    private void drawTiles(int bufferX, int bufferY, int dataX, int dataY, int cx,
                           int cy) {
        int px, py;
        int start;
        //以相对于视窗的逻辑坐标为单位进行制图
        bufferX = ((scrollX + bufferX) / TILE_SIZE) * TILE_SIZE - scrollX;
        bufferY = ((scrollY + bufferY) / TILE_SIZE) * TILE_SIZE - scrollY;
        byte idx;
        for(int i = 0; i < cy; i++) {
            for(int j = 0; j < cx; j++) {
                // Row-major tile index: with mapWidth 240 (10 tiles per row), dataX 50 and dataY
                // 30, j = i = 0 gives 1*10 + 2 = 12.
                start = (dataY / TILE_SIZE + i) * (mapWidth / TILE_SIZE) + dataX / TILE_SIZE +
                        j; //定位到应该绘制的数据元素的编号
                // Indexes past the end of the table are skipped, so the buffer keeps whatever it
                // held there.
                if(start >= tileIds.length)
                    continue;
                idx = tileIds[start];
                px = bufferX + j * TILE_SIZE;
                py = bufferY + i * TILE_SIZE;
                //绘制背景层的图素
                bufferGraphics.setClip(px, py, TILE_SIZE, TILE_SIZE);
                // tileImage is a horizontal strip of tiles; shifting it left by idx*24 under a
                // one-tile clip shows only tile idx.
                bufferGraphics.drawImage(tileImage, px - idx * TILE_SIZE,
                                         py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * order comes from Layer; order 1 takes the map branch.
     */
    public void paint(Graphics g) {
        if(order == 1) {
            //绘制缓存的内容（底部留出21像素）
            g.setClip(0, 0, viewWidth, viewHeight - 21);
            // With the default height of 128 the clip above is 107 rows, matching the buffer;
            // after initBuffer(true) the buffer is null and nothing is drawn.
            if(buffer != null)
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        }
        else { //绘制其他列表型视图
            //半透明的背景
            g.setClip(originX, originY, viewWidth + 1, viewHeight + 1);
            // DirectUtils allows an ARGB colour, so the fill below is a semi-transparent grey over
            // whatever lies beneath.
            DirectUtils.getDirectGraphics(g).setARGBColor(0x88888888);
            g.fillRect(originX + 3, originY + 3, viewWidth - 6, viewHeight - 6);
            g.setColor(0xffffff);
            g.drawRect(originX + 3, originY + 3, viewWidth - 6, viewHeight - 6);
            g.drawRect(originX, originY, viewWidth, viewHeight);
            //绘制列表项
            int size = items.size();
            if(size > 0) {
                // Each line advances by font height + 3 plus mapWidth (1 in menu mode); a 12-pixel
                // font gives a 16-pixel step.
                int lineHeight = g.getFont().getHeight() + 3, x = originX + 8, y = originY +
                                 8;
                for(int i = 0; i < size; i++) {
                    //绘制文字菜单
                    g.setColor(0xffffff);
                    // Drawing white, then black one pixel up and left, gives each entry an outline
                    // effect.
                    g.drawString(items.elementAt(i).toString(), x, y,
                                 Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x000000);
                    g.drawString(items.elementAt(i).toString(), x -
                                 1, y - 1,
                                 Graphics.TOP | Graphics.LEFT);
                    y += lineHeight + mapWidth;
                }
                // The highlight bar sits at the selected row; with lineHeight 15, mapWidth 1 and
                // scrollX 2 it starts at originY + 39, and its height is 1/2 + 15 = 15 because of
                // integer division.
                g.setColor(0xcccccc);
                g.fillRect(originX + 5,
                           originY + 7 + scrollX * (mapWidth + lineHeight),
                           viewWidth - 10, mapWidth / 2 + lineHeight);
                g.setColor(0x000000);
                g.drawString(items.elementAt(scrollX).toString(),
                             x + 1,
                             originY + 9 + scrollX *
                             (mapWidth + lineHeight),
                             Graphics.TOP | Graphics.LEFT);
                g.setColor(0xf7b655);
                g.drawString(items.elementAt(scrollX).toString(), x,
                             originY + 8 + scrollX *
                             (mapWidth + lineHeight),
                             Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * In map mode dy is a Canvas direction and dx the step in pixels; in menu mode dx is a key
     * code and dy is ignored.
     */
    public int handleInput(int dx, int dy) {
        int cx;
        if(name.equals("BKMAP")) { //地图的滚动处理
            // cx counts tile rows or columns to redraw: one, plus one when the exposed band
            // crosses a tile boundary. For example, scrolling up 8 pixels to scrollY 20 gives 24 -
            // 20 = 4 < 8, so two rows.
            cx = 1;
            bufferGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            switch (dy) {
            case Canvas.UP: {
                // Nothing moves at the top edge; if the step overshoots, scrollY is clamped to 0
                // and shift becomes the distance actually moved.
                if(scrollY > 0) {
                    scrollY -= dx;
                    int shift;
                    if(scrollY < 0) {
                        shift = dx + scrollY;
                        scrollY = 0;
                    }
                    else
                        shift = dx;
                    //滚动视野（利用独立的buffer）
                    for(int i = 0; i < viewWidth / shift; i++) {
                        // Copies the buffer down by shift one strip at a time, from the bottom
                        // upward, so each strip reads rows that have not yet been overwritten.
                        bufferGraphics.setClip(0, viewHeight - i * shift, viewWidth, shift);
                        bufferGraphics.drawImage(buffer, 0, shift,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    //确定需要重画的数量
                    if((TILE_SIZE - scrollY % TILE_SIZE) < shift)
                        cx++;
                    //更新最上方的图素数据
                    drawTiles(0, 0, scrollX, scrollY, 7, cx);
                }
                break;
            }
            case Canvas.LEFT: {
                if(scrollX > 0) {
                    int oldX = scrollX;
                    scrollX -= dx;
                    int shift;
                    if(scrollX < 0) {
                        // When clamped at the left edge, the old scrollX is the distance actually
                        // scrolled.
                        shift = oldX;
                        scrollX = 0;
                    }
                    else
                        shift = dx;
                    //滚动视野（利用独立的buffer）
                    for(int i = 0; i < viewWidth / shift; i++) {
                        bufferGraphics.setClip(viewWidth - i * shift, 0, shift, viewHeight);
                        bufferGraphics.drawImage(buffer, shift, 0,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    //确定需要重画的数量
                    if((TILE_SIZE - scrollX % TILE_SIZE) < shift)
                        cx++;
                    //更新最左方的图素
                    drawTiles(0, 0, scrollX, scrollY, cx, 6);
                }
                break;
            }
            case Canvas.DOWN: {
                int oldY = scrollY;
                scrollY += dx;
                // Clamps so the view's bottom stays inside the map, and dx becomes the distance
                // actually moved.
                if(scrollY + VIEW_HEIGHT > mapHeight) {
                    scrollY = mapHeight - VIEW_HEIGHT;
                    dx = scrollY - oldY;
                }
                // After shifting up by dx, the band redrawn below starts at buffer row 107 - dx
                // and map row scrollY - dx + 107, the old bottom edge; an extra row is needed if
                // that row is not tile-aligned.
                bufferGraphics.drawImage(buffer, 0, -dx, Graphics.TOP | Graphics.LEFT);
                //缓冲图片的高度为107
                if(((scrollY - dx + 107) % TILE_SIZE) > 0)
                    cx++;
                //更新底部的图素
                drawTiles(0, 107 - dx, scrollX, scrollY - dx + 107, 7, cx);
                break;
            }
            case Canvas.RIGHT: {
                int oldX = scrollX;
                scrollX += dx;
                if(scrollX + VIEW_WIDTH > mapWidth) {
                    scrollX = mapWidth - VIEW_WIDTH;
                    dx = scrollX - oldX;
                }
                // Same scheme as DOWN: shift left by dx, then redraw from view column 128 - dx,
                // which is map column scrollX - dx + 128.
                bufferGraphics.drawImage(buffer, -dx, 0, Graphics.TOP | Graphics.LEFT);
                if(((scrollX - dx + VIEW_WIDTH) % TILE_SIZE) > 0)
                    cx++;
                //更新最右边的图素
                drawTiles(VIEW_WIDTH - dx, 0, scrollX - dx + VIEW_WIDTH, scrollY, cx, 6);
                break;
            }
            default: {
                // Other directions return 0 and skip setActive; every handled key returns 1.
                return 0;
            }
            }
        }
        else { //其他控制的移动处理
            // Key codes 1 or -1 move the selection up, -2 or 6 move it down, and both wrap at the
            // ends of the list.
            switch (dx) {
            case 1:
            case -1: {
                if(scrollX > 0)
                    scrollX--;
                else
                    scrollX = items.size() - 1;
                break;
            }
            case -2:
            case 6:
                if(scrollX < items.size() - 1)
                    scrollX++;
                else
                    scrollX = 0;
                break;
            case -5:
            case -6:
            case 8:
                // Confirm hands this layer to the host, which can read the choice through
                // getSelectedItem.
                host.onCommand(this); //确定操作
                break;
            case -7: //取消
                // Cancel resets the selection to the first item before notifying the host.
                scrollX = 0;
                host.onCommand(this);
                break;
            default: ;
            }
        }
        setActive(true, 1);
        return 1;
    }

    /**
     * Drops the images, tile tables and item list; items becomes null afterwards.
     */
    public void release() {
        tileImage = null;
        buffer = null;
        bufferGraphics = null;
        overlayTileIds = tileIds = null;
        items.removeAllElements();
        items = null;
    }

    /**
     * true skips creating the 128x107 buffer, so map drawing has no target until this is called
     * again with false.
     */
    public void initBuffer(boolean readyForBigImg) {
        buffer = null;
        bufferGraphics = null;
        if(!readyForBigImg) {
            buffer = Image.createImage(VIEW_WIDTH,
                                       107);
            bufferGraphics = buffer.getGraphics();
        }
        System.gc();
    }

    //获取指定位置的图素ID
    public byte getTile(int x, int y, boolean overlayer) {
        // Same row-major index as drawTiles; x = 50, y = 30 on a 240-wide map gives index 12.
        int index = (y / TILE_SIZE) * (mapWidth / TILE_SIZE) + x / TILE_SIZE;
        byte ret;
        if(index >= 0 && index < tileIds.length)
            if(overlayer)
                ret = overlayTileIds[index];
            else
                ret = tileIds[index];
        else {
            // Outside the table, the overlay reads as -10, the empty value loadMap fills it with,
            // and the background reads as DEFAULT_TILE.
            if(overlayer)
                ret = (byte)-10;
            else
                ret = DEFAULT_TILE;
        }
        return ret;
    }

    //替换指定位置的指定图素
    public void replaceTile(int x, int y, byte tile, byte replace,
                            boolean overlayer) {
        // Writes only if the cell currently holds tile, so it acts as a compare-and-replace;
        // indexes outside the table are ignored.
        int index = (y / TILE_SIZE) * (mapWidth / TILE_SIZE) + x / TILE_SIZE;
        if(index >= 0 && index < tileIds.length) {
            if(overlayer && overlayTileIds[index] == tile)
                overlayTileIds[index] = replace;
            else if(!overlayer && tileIds[index] == tile)
                tileIds[index] = replace;
        }
    }

    /**
     * Menu mode: the name TEXTMENU sends handleInput to the key-code branch, and mapWidth becomes
     * the extra gap between items.
     */
    public MapScreen(GameCanvas host) {
        super("TEXTMENU", TYPE_CUSTOM, "TEXTMENU", VIEW_WIDTH, VIEW_HEIGHT,
              4640, false);
        this.host = host;
        mapWidth = 1; //列表项之间的额外行距
    }

    /**
     * These bounds place the menu frame and also size the clip used for map drawing.
     */
    public void setViewBounds(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        viewWidth = w;
        viewHeight = h;
    }

    //生成列表项目
    public void setItems(String[] menuItems) {
        // null leaves the current items unchanged; the selected index in scrollX is not reset.
        if(menuItems != null) {
            items.removeAllElements();
            for(int i = 0; i < menuItems.length; i++)
                items.addElement(menuItems[i]);
        }
    }

    //返回当前选中的项目（文本内容）
    public String getSelectedItem() {
        // Returns the entry at the selected index scrollX.
        return items.elementAt(scrollX).toString();
    }
}
