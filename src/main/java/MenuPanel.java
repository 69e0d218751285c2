/*
 * Renders and drives several in-game menu and text screens on one panel, chosen by a mode string:
 * status, skill hotbar and learning, inventory and shop, teleport list, quest log, world map, NPC
 * dialog, scrolling opening, ending and credits, and the user guide. setMode prepares per-mode
 * limits, wrapped text and scroll-bar sizing, and paint sends drawing to the matching draw method.
 * handleInput moves cursor and column and applies the confirm action; it returns 1 to close and
 * 1000 plus a map id to teleport. updateTick advances the text offset, blink flag and message
 * timer. Quest progress lives in the static GameCanvas.flags and questsDone arrays, which
 * getNpcReply and checkQuest read and change along with the Fighter's items, gold and equipment.
 * cursor, column, scrollTop and frame are reused with different meanings per mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.layer.Drawable;
import app.ui.layer.Layer;

public class MenuPanel extends Layer implements Drawable {
   /**
    * Every public entry point compares it with equals, and release sets it to null, so calls made
    * after release dereference null.
    */
   public String mode = "";
   private Fighter player;
   private int cursor = 0;                  /* 纵向偏移量 */
   private int column = 0;                  /* 横向偏移量 */
   /**
    * Index of the first visible row in list modes; handleInput keeps cursor between scrollTop and
    * scrollTop + pageSize, and the draw methods offset rows by it.
    */
   private int scrollTop = 0;
   /**
    * Horizontal offset of description text, drawn at canvasWidth - textOffset, and vertical scroll
    * position for the opening, ending and credits screens; updateTick adds 3 per tick.
    */
   private int textOffset = 64;
   /**
    * Scroll thumb height in pixels in list modes; drawDialog and drawMap use it as a blink counter
    * instead.
    */
   private int frame;
   private int scrollLength;                       /* 滚动条长度 */
   /**
    * Largest cursor value; in dialog mode it is the line count, and in map mode it is the vertical
    * scroll limit.
    */
   private int maxIndex;
   /**
    * Number of rows below scrollTop the cursor may reach before the list scrolls: 2 gives three
    * visible rows, 3 gives four.
    */
   private int pageSize;
   /**
    * Largest column value: the hotbar slot in skill mode, the use or discard button in item mode,
    * and the horizontal scroll limit in map mode.
    */
   private int maxColumn;
   /**
    * updateTick flips it between 0 and 1; the skill screen draws the hotbar selection frame only
    * when it is 1, so the frame flashes.
    */
   private int blink = 0;
   /**
    * Counts ticks while a result message is shown; at 10 updateTick clears the message.
    */
   private int timer = 0;
   /**
    * Each wrapped line is packed as its start index in the low 16 bits and its length in the high
    * 16 bits; wrapText fills it and grows it when the text is longer.
    */
   public int lineOffsets[] = new int[50];
   public StringBuffer text = null;	        /* 要显示的文字 */   
   private int lineCount = 0;	                /* 行数 */ 
   /**
    * Rows for item, buy and sell modes, packed as item id << 16 | count; outside buy mode it is
    * the player's own items array, so changes to player.items show up here directly.
    */
   private int itemSlots[];
   /**
    * Shop stock for buy mode; id / 200 selects the icon column and, in useSelectedItem, the kind
    * (0 usable, 1 and 2 equipment slots).
    */
   private int itemIds[] = {1, 2, 3, 4, 5, 201, 206, 211, 216, 221, 226, 231, 236, 241, 246, 401, 406, 411, 416, 421, 426, 431, 436, 441, 446};
   /**
    * setMode uses index 0 for the opening story, 1 for the ending, 2 for the help body and 3 for
    * the credits.
    */
   private final String dialogTexts[] = {
      "圣诞元旦即将来临，魔幻大陆到处都充满着喜气洋洋的气氛，大家都忙着准备圣诞元旦晚会的准备工作，但是现在缺少一个人来主持这次晚会的大局，战神村即将举办一个圣诞元旦大使选拔大赛，在魔幻大陆上挑选人才……",
      "圣诞老人的到来为魔幻大陆添加了更多的快乐，所有的百姓都收到了一份精美的圣诞礼物，圣诞元旦晚会也圆满的举办成功。\n不久后，圣诞老人退休了，大使接了圣诞老人的班，每年，魔幻大陆的孩子们也都收到了丰厚的圣诞礼物，过着快乐的生活……",
      "游戏介绍：\n这是一款动作角色扮演游戏，游戏充分突出了战斗策略性的乐趣和培养主角成长所带来满足感。\n操作说明：\n左软键表示确定，右软键表示取消。\n1-6数字键对应5种技能和苹果的使用，技能与数字键的对应关系可以由玩家喜好来设定，设定方法是在右软键的技能菜单里上下选择要配置的技能，左右选择要配置到的位置。最开始只有一个技能，默认对应数字键1，战斗中成功击中敌人可获得怒值，怒值决定技能的释放。\n武器防具装备方法:选择要装备对象然后按左软键确认即可。\n长老处学技能，商人处出售生命苹果和武器防具，买了苹果记得配置到快捷栏6中，配置方法同技能配置，在生命告急时按数字键6就可以加血，加血是少量持续性的，不要到最危险才喝，否则仍可能然死亡。\n",
      "《魔幻圣旦》V1.0\n示例工作室荣誉出品\n监制：张三\n策划：李四\n程序：赵六、钱七\n美术：孙八、周九\n\n"
   };
   /**
    * One row per map index: x, y, width and height in map pixels; drawMap shifts them 3 pixels per
    * column or cursor step, and the index matches Fighter.map.mapIndex and MAP_NAMES.
    */
   private final int[][] mapRects = { 
      {159, 351, 60, 24 }, 
      {159, 315, 60, 36 },
      {159, 240, 75, 75 }, 
      {99, 225, 60, 90 }, 
      {54, 270, 45, 45 }, 
      {0, 210, 90, 60 }, 
      {39, 150, 60, 60 }, 
      {99, 198, 60, 27 }, 
      {99, 165, 60, 33 },
      {99, 150, 60, 15 }, 
      {159, 165, 75, 60 }, 
      {159, 75, 60, 90 }, 
      {114, 75, 45, 45 }, 
      {24, 75, 90, 60 }, 
      {24, 0, 75, 75 } 
   };
   
   /**
    * Row index is the quest id minus one; getNpcReply copies column 0 into the low half of
    * GameCanvas.flags[0] and the later columns into flags[1] onward, and checkQuest reads columns
    * 4 and 5 as rewards.
    */
   public final int[][] questData = { 
   /* 每行: 任务类型, 任务目标..., 奖励(金钱<<16|经验), 奖励物品(<<16) */
      {1, 65544, 131078, 65540, 3276900, 0 }, 
      {3, 0, 0, 0, 6554600, 0 }, 
      {2, 39518215, 39583749, 1310741, 2500, 0 }, 
      {2, 39387141, 39452675, 1835038, 9000, 15400960 }, 
      {3, 0, 0, 0, 65635999, 0 }, 
      {1, 196616, 196614, 3014705, 393230000, 0 }, 
      {1, 327681, 0, 4259840, 196615000, 0 } 
   };
   /**
    * -1 means no message; any other value picks a line in paint's switch until updateTick clears
    * it after 10 ticks.
    */
   private int resultCode = - 1;
   /**
    * Strip of 20-pixel icons: columns from 0 for item kinds (id / 200), columns 1 and 2 for the
    * status equipment rows, and columns from 4 for skills.
    */
   private Image iconImage;
   private Image portraitImage;
   /**
    * Strip of 3-pixel-wide digit glyphs used for the hotbar key labels.
    */
   private Image digitsImage;
   
   public MenuPanel(Fighter player, String mode, Image portrait, Image icons, Image digits) {
      super("PANEL", TYPE_CUSTOM, "PANEL", 128, 128, 4641, false);
      this.player = player;
      this.portraitImage = portrait;
      this.iconImage = icons;
      this.digitsImage = digits;
      // The font has to be set before setMode, because wrapText and the line-count arithmetic in
      // setMode measure text with it.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      setMode(mode);
   }
   
   /**
    * Resets per-mode limits and text, but leaves cursor, column and scrollTop alone unless a
    * branch sets them, so a mode switch keeps the previous position.
    */
   public void setMode(String newMode) {
      mode = newMode;

      if (mode.equals("技能") || mode.equals("学习")) {
         scrollLength = 60;
         // Thumb height: three rows are visible, so the list has skills.length - 2 scroll
         // positions; for example, 7 skills give 60 / 5 = 12 pixels.
         frame = scrollLength / (player.skills.length - 2);
         // Cursor runs 0..6 with three visible rows, and columns 0..4 match the five skill slots
         // that drawHotbar draws.
         maxIndex = 6;
         pageSize = 2;
         maxColumn = 4;
      } else if (mode.equals("物品") || mode.equals("买") || mode.equals("卖")) {
         prepareItems();
         pageSize = 3;
         maxColumn = 1;
      } else if (mode.equals("传送")) {
         scrollLength = 60;
         // Same thumb scheme as the skill list, sized by the number of teleport entries.
         frame = scrollLength / (MapScreen.MAP_FLAGS.length - 2);
         maxIndex = 3;
         pageSize = 2;
         maxColumn = 0;
      } else if (mode.equals("任务")) {
         // The high half of flags[0] is the active quest id; id 0 gives empty text.
         String content = getTaskText(GameCanvas.flags[0] >> 16);
         // A low half of 1 marks a kill quest, whose targets in flags[1] and flags[2] hold a title
         // index in the high half and a remaining count in the low half; counts below zero show as
         // 0.
         if ((GameCanvas.flags[0] & 0xffff) == 1) {
            content += "\n还剩下:\n";
            for (int i = 1; i <= 2; ++i) {
               if (GameCanvas.flags[i] != 0) {
                  content = content + Fighter.titles[GameCanvas.flags[i] >> 16];
                  content = content + ((GameCanvas.flags[i] & 0xffff) > 0 ? (GameCanvas.flags[i] & 0xffff) : 0);
                  content += " 只\n";
               }
            }
         }
         text = new StringBuffer(content);
         wrapText(24);
         // Number of lines that do not fit between the header and footer; it is zero or negative
         // when everything fits, and the down key then clamps the cursor to 0.
         maxIndex = lineCount - (canvasHeight - 40) / font.getHeight();
         // When no lines are hidden, 1 is used so the thumb division below stays defined.
         int pages = maxIndex > 0 ? maxIndex : 1;
         scrollLength = 85;
         frame = scrollLength / pages;
      } else if (mode.equals("地图")) {
         maxIndex = 90;
         maxColumn = 38;
         // Starts the view at the current area by dividing map pixels by the 3-pixel step; for
         // example, rectangle 2 at (159, 240) gives column 53 and cursor 80.
         column = mapRects[Fighter.map.mapIndex][0] / 3;
         cursor = mapRects[Fighter.map.mapIndex][1] / 3;
         // One down step and one right step reuse handleInput's clamping, so column 53 becomes the
         // limit 38 and cursor 80 becomes 81.
         handleInput(- 2, 0);
         handleInput(- 4, 0);
      } else if (mode.equals("开场")) {
         text = new StringBuffer(dialogTexts[0]);
         wrapText(24);
      } else if (mode.equals("结束")) {
         text = new StringBuffer(dialogTexts[1]);
         wrapText(24);
      } else if (mode.equals("关于")) {
         text = new StringBuffer(dialogTexts[3]);
         wrapText(24);
         // In drawScrollingText this puts the first credit line at y = canvasHeight + 64 -
         // (canvasHeight + 50) = 14; updateTick returns early in this mode, so the text stays
         // still.
         textOffset = canvasHeight + 50;
      } else if (mode.equals("帮助")) {
         text = new StringBuffer(dialogTexts[2]);
         text.append("\n客服电话：0000-00000000\n客服Email：service@support.example\n\n示例工作室\n\n  ");
         wrapText(24);
         // Scroll limit for drawUserGuide, computed the same way as for the quest log.
         maxIndex = lineCount - (canvasHeight - 40) / font.getHeight();
      }
   }
   
   /**
    * Rebuilds the row source and scroll sizing and resets cursor to 0; it runs again after every
    * removal from player.items so that maxIndex matches the list.
    */
   private void prepareItems() {
      int count = 0;
      cursor = 0;
      scrollLength = 84;
      if (mode.equals("买")) {
         itemSlots = new int[itemIds.length];
         for (int i = 0; i < itemSlots.length; ++i) {
            // Buy rows carry only the id, and their count half is 0; drawItems shows prices for
            // them, not counts.
            itemSlots[i] = itemIds[i] << 16;
         }
      } else {
         itemSlots = player.items;
      }
      // Counting stops at the first empty slot, so filled slots are expected to be contiguous from
      // index 0.
      for (int i = 0; i < itemSlots.length && itemSlots[i] != 0; ++i)
         ++count;
      // -1 when nothing is listed; the down key then clamps cursor to 0.
      maxIndex = count - 1;
      // Four rows fit; for example, 7 items give 84 / 4 = 21 pixels per scroll step, and lists of
      // 3 or fewer get one full-height thumb.
      if (count > 3) {
      /* 可滚动区域 */
         frame = scrollLength / (count - 3);
      } else
         frame = scrollLength;
   }
   
   private void drawStatus(Graphics g) {
      /* 画头像 */
      g.setColor(0x9A6600);
      g.drawRect(6, 4, 31, 42);
      g.setColor(0xFFF200);
      g.fillRect(7, 5, 30, 41);
      /* 画主角 */
      g.setClip(10, 6, 24, 28);
      g.drawImage(portraitImage, 10, 6, Graphics.LEFT | Graphics.TOP);
      int left = 44, top = 5;
      g.setClip(left, top, 20, 20);
      // Shifting the strip left by 20 and 40 pixels inside a 20-pixel clip shows icon columns 1
      // and 2.
      g.drawImage(iconImage, left - 20, top, Graphics.LEFT | Graphics.TOP);
      g.setClip(left, top + 21, 20, 20);
      g.drawImage(iconImage, left - 40, top + 21, Graphics.LEFT | Graphics.TOP);
      // The clip is widened again so the text below is not cut off.
      g.setClip(0, 0, canvasWidth, canvasHeight);
      if (player.equipment[0] != 0)
         g.drawString(player.skills[0].getItemName(player.equipment[0] >> 16), left + 25, top + 4, Graphics.LEFT | Graphics.TOP);
      if (player.equipment[1] != 0)
         g.drawString(player.skills[0].getItemName(player.equipment[1] >> 16), left + 25, top + 25, Graphics.LEFT | Graphics.TOP);
      /* 主角等级经验 */
      int x = 8, y = 53, h = 15;
      g.setColor(0x9A0000);
      g.drawString(new StringBuffer("LV").append(player.level).toString(), 10, 36, Graphics.LEFT | Graphics.TOP);
      g.setColor(0x00FF00);
      g.drawString(new StringBuffer("生命 : ").append(player.hp).append("/").append(player.maxHp()).toString(), x, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer("经验 : ").append(player.exp).append(" / ").append(player.expToNextLevel()).toString(), x, y + h, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer("攻击 : ").append(player.minDamage()).append(" - ").append(player.maxDamage()).toString(), x, y + h * 2, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer("防御 : ").append(player.defense()).toString(), x, y + h * 3, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer("金钱 : ").append(player.gold).toString(), x, y + h * 4, Graphics.LEFT | Graphics.TOP);
   }
   
   /**
    * Skill mode puts the hotbar at the top; learn mode shows the selected skill's price and level
    * requirement there instead.
    */
   private void drawSkills(Graphics g) {
      int left = 2, top = 3;
      g.setClip(0, 0, canvasWidth, canvasHeight);
      if (mode.equals("技能")) {
         drawHotbar(g, left, top, player, iconImage, digitsImage);
         g.setColor(0);
         if (blink == 1) {
            // Two nested rectangles make a 2-pixel frame around hotbar slot column, since slots
            // are 21 pixels apart.
            g.drawRect(left + column * 20 + column - 1, top - 1, 20 + 1, 20 + 1);
            g.drawRect(left + column * 20 + column, top, 20 - 1, 20 - 1);
         }
      } else if (mode.equals("学习")) {
         g.setColor(0xffffff);
         if (player.skills[cursor].level < player.skills[cursor].maxLevel)
            g.drawString(new StringBuffer("需要 ").append(player.skills[cursor].computeCost()).append("$ 等级 ").append(player.skills[cursor].requiredLevel()).toString(), left + 5, top + 2, Graphics.TOP | Graphics.LEFT);
         else
            g.drawString("技能无法再提升！", left + 5, top + 2, Graphics.TOP | Graphics.LEFT);
      }
      /* 画所有技能 */
      int x = 3, y = 26;
      for (int i = 0; i < 3; ++i) {
         // Skill icons start at strip column 4, so row i of the window at scrollTop uses column
         // scrollTop + 4 + i.
         int index = scrollTop + 4 + i;
         /* 画图标 */
         g.setClip(x, y + i * 20 + 1, 20, 20);
         // Rows sit 21 pixels apart, 20 plus a 1-pixel gap, hence i * 20 + i.
         g.drawImage(iconImage, x - index * 20, y + i * 20 + i, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, canvasWidth, canvasHeight);
         if (mode.equals("技能")) {
            // In skill mode, unlearned skills at level 0 are greyed.
            if (player.skills[scrollTop + i].level != 0)
               g.setColor(0xffffff);
            else
               g.setColor(0x818181);
         } else if (mode.equals("学习")) {
            // In learn mode, a row is white only when both the level requirement and the cost are
            // met.
            if (player.level >= player.skills[scrollTop + i].requiredLevel() && player.gold >= player.skills[scrollTop + i].computeCost())
               g.setColor(0xffffff);
            else
               g.setColor(0x818181);
         }
         g.drawString(new StringBuffer().append(player.skills[scrollTop + i].getName()).append("  等级:").append(player.skills[scrollTop + i].level).toString(), x + 23, y + i * 20 + 2 + i, Graphics.TOP | Graphics.LEFT);
      }
      /* 显示当前选择的技能 */
      g.setColor(0xffff00);
      // With d = cursor - scrollTop in 0..2, y - 1 + d + 20 * d follows the 21-pixel row pitch;
      // for example, d = 2 gives y + 41.
      g.drawRect(x - 1, y - 1 + (cursor - scrollTop) + 20 * Math.abs(cursor - scrollTop), canvasWidth - x - 11, 20);
      /* 画滚动条 */
      drawScrollBar(g, x, y);

      g.drawLine(2, 90, canvasWidth, 90);
      x = 4;
      y = 94;
      if (mode.equals("学习")) {
         // The learn label appears under the same conditions that make the row white.
         if (player.level >= player.skills[cursor].requiredLevel() && player.gold >= player.skills[cursor].computeCost())
            g.drawString("学习", x, canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
      } else
         g.drawString("确定", x, canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
      /* 描述 */
      if (resultCode == - 1) {
         g.setColor(0xffffff);
         // The description is hidden while a result message uses the same area, and it slides left
         // as updateTick increases textOffset.
         g.drawString(player.skills[cursor].describe(), canvasWidth - textOffset, y, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   /**
    * Draws four rows from scrollTop and skips empty slots; the right column shows the count, sell
    * price or buy price depending on mode.
    */
   private void drawItems(Graphics g) {
      int left = 2, top = 2;
      /* 画所有物品 */
      for (int i = 0; i < 4; ++i) {
         // Reads indices up to scrollTop + 3, so itemSlots must have at least that many entries.
         if (itemSlots[i + scrollTop] != 0) {
            /* 画图标 */
            int index = itemSlots[i + scrollTop] >> 16;
            // Item id / 200 picks the icon column; for example, id 206 gives column 1.
            index /= 200;
            g.setClip(left, top + i * 20 + i, 20, 20);
            g.drawImage(iconImage, left - index * 20, top + i * 20 + i, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            /* 名称 */
            g.setColor(0xffffff);
            g.drawString(player.skills[0].getItemName(itemSlots[i + scrollTop] >> 16), left + 28, top + 3 + i * 20 + i, Graphics.TOP | Graphics.LEFT);
            String value = "";
            if (mode.equals("物品")) {
               value = new StringBuffer("x").append(itemSlots[i + scrollTop] & 0xffff).toString();
            } else if (mode.equals("卖")) {
               value = new StringBuffer().append(player.skills[0].getSellPrice(itemSlots[i + scrollTop] >> 16)).append("$").toString();
            } else if (mode.equals("买")) {
               value = new StringBuffer().append(player.skills[0].getTotalValue(itemSlots[i + scrollTop] >> 16)).append("$").toString();
            }
            g.drawString(value, canvasWidth - 15, top + 3 + i * 20 + i, Graphics.TOP | Graphics.RIGHT);
         }
      }
      /* 当前物品 */
      g.setColor(0xffff00);
      // Same highlight formula as the skill list, with d up to 3 because four rows are visible.
      g.drawRect(left - 1, top - 1 + (cursor - scrollTop) + 20 * Math.abs(cursor - scrollTop), canvasWidth - left - 11, 20);
      /* 画滚动条 */
      drawScrollBar(g, left, top);
      g.setColor(0x00ff00);
      g.drawLine(3, 91, canvasWidth, 91);
      // Outlines the use or discard button chosen by column 0 or 1; the buttons are 48 pixels
      // apart.
      g.drawRect(1 + column * 48, 114, 27, 13);
      /* 描述 */
      int x = 3, y = 93;
      // Shows the description only for a filled slot when no result message is displayed.
      if (itemSlots[cursor] != 0 && resultCode == - 1) {
         g.setColor(0xffffff);
         g.drawString(player.skills[0].getItemDescription(itemSlots[cursor] >> 16), canvasWidth - textOffset, y, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xffff00);
      if (mode.equals("物品")) {
         // Ids above 200 and up to 600 get the equip label; all others get the assign label that
         // matches kind 0 in useSelectedItem.
         if (itemSlots[cursor] != 0 && itemSlots[cursor] >> 16 > 200 && itemSlots[cursor] >> 16 <= 600)
            g.drawString("装备", 3, canvasHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
         else
            g.drawString("装配", 3, canvasHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
         g.drawString("丢弃", canvasWidth / 2 - 12, canvasHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
      } else
         g.drawString(mode, 3, canvasHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
   }
   
   /**
    * Shows the teleport cost, level * 10 gold, at the top; handleInput checks the same cost.
    */
   private void drawTeleport(Graphics g) {
      int left = 2, top = 3;
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.setColor(0xffffff);
      g.drawString(new StringBuffer("需要 ").append(player.level * 10).append("$ ").toString(), left + 5, top + 2, Graphics.TOP | Graphics.LEFT);
      /* 画所有地图名 */
      int x = 3, y = 26;
      for (int i = 0; i < 3; ++i) {
         g.setClip(0, 0, canvasWidth, canvasHeight);
         // An entry is white when its low half is nonzero, its map id in the high half is not the
         // current map, and the player can pay.
         if ((MapScreen.MAP_FLAGS[scrollTop + i] & 0xffff) != 0 && MapScreen.MAP_FLAGS[scrollTop + i] >> 16 != Fighter.map.mapIndex && player.gold >= player.level * 10)
            g.setColor(0xffffff);
         else
            g.setColor(0x818181);
         g.drawString(MapScreen.MAP_NAMES[MapScreen.MAP_FLAGS[scrollTop + i] >> 16], x + 23, y + i * 20 + 2 + i, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xffff00);
      g.drawRect(x - 1, y - 1 + (cursor - scrollTop) + 20 * Math.abs(cursor - scrollTop), canvasWidth - x - 11, 20);
      /* 画滚动条 */
      drawScrollBar(g, x, y);

      g.drawLine(2, 90, canvasWidth, 90);
      x = 4;
      y = 94;
      // The confirm label checks the entry but not gold; handleInput still requires the gold
      // before teleporting.
      if ((MapScreen.MAP_FLAGS[cursor] & 0xffff) != 0 && MapScreen.MAP_FLAGS[cursor] >> 16 != Fighter.map.mapIndex)
         g.drawString("确定", x, canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
   }
   
   /**
    * Shows only the line at cursor, in a 28-pixel box at the bottom with the speaker's head image
    * on the left.
    */
   private void drawDialog(Graphics g) {
      g.setClip(0, canvasHeight - 28, canvasWidth, 28);
      g.setColor(0x1a1364);
      g.fillRect(0, canvasHeight - 28, canvasWidth, 28);
      g.setColor(0xffff00);
      g.drawRect(0, canvasHeight - 28, canvasWidth - 1, 27);
      try {
         // The end index is (length + packed) & 0xffff, which equals start + length because the
         // high half is masked off; for example, start 10 and length 5 give 5 + 327690 = 327695,
         // masked to 15.
         String line = text.toString().substring(lineOffsets[cursor] & 0xffff, (lineOffsets[cursor] >> 16) + lineOffsets[cursor] & 0xffff);
         g.setColor(0xffffff);
         g.drawString(line, 26, canvasHeight - 28 + (28 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         // frame counts paints: the advance marker is drawn on counts 5 to 10, and then the
         // counter restarts, so the marker blinks.
         if (++frame >= 5) {
            g.setColor(0xff00);
            g.fillArc(canvasWidth - 12, canvasHeight - 8, 7, 6, - 360, - 180);
            if (frame > 10) frame = 0;
         }
         /* 绘制头像 */
         g.setClip(1, canvasHeight - 27, 22, 26);
         // content holds the head image set by open; shifting it by -column selects the portrait
         // inside that image.
         g.drawImage((Image) content, - column, canvasHeight - 28, Graphics.TOP | Graphics.LEFT);
      } catch (Exception ex) {
         // An exception while drawing the line or the portrait is printed, and the rest of this
         // dialog frame is skipped.
         ex.printStackTrace();
      }
   }
   
   /**
    * The track is scrollLength + 1 pixels tall at the right edge; the thumb moves frame pixels per
    * scrollTop step and snaps to the bottom when the next step would overrun or the cursor is on
    * the last row.
    */
   private void drawScrollBar(Graphics g, int x, int y) {
      g.setColor(0xffffff);
      g.drawRect(canvasWidth - 9, y, 6, scrollLength + 1);
      g.setColor(0x00ff00);
      // With frame 21 and scrollLength 84, scrollTop 2 puts the thumb at y + 43, while scrollTop 3
      // gives 64 > 63 and the thumb snaps to y + 64.
      if (scrollTop * frame + 1 > scrollLength - frame || cursor == maxIndex) {
         g.fillRect(canvasWidth - 8, y + scrollLength - frame + 1, 5, frame);
      } else
         g.fillRect(canvasWidth - 8, y + 1 + scrollTop * frame, 5, frame);
   }
   
   /**
    * Static, so it is used without a panel instance; draws five skill slots and the potion slot 21
    * pixels apart on a 24-pixel band, with filled slots showing icon column (low half + 4) and
    * empty ones shown as filled boxes.
    */
   public static void drawHotbar(Graphics g, int x, int y, Fighter player, Image iconImage, Image digitsImage) {
      final int width = 128, height = 128;
      // The clip is fixed at 128 by 128, not the canvas size.
      g.setClip(0, 0, width, height);
      g.setColor(0xff794a);
      g.fillRect(0, y, width, 24);
      for (int i = 0; i < 5; ++i)
         if (player.skillSlots[i] != 0) {
            int index = player.skillSlots[i] & 0xffff;
            index += 4;
            g.setClip(x + i * 20 + i, y, 20, 20);
            g.drawImage(iconImage, x + i * 20 - index * 20 + i, y, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setClip(0, 0, width, height);
            g.setColor(0x603913);
            g.drawRect(x + i * 20 + i, y, 20 - 1, 20 - 1);
            g.setColor(0xffff00);
            g.fillRect(x + i * 20 + i + 1, y + 1, 20 - 2, 20 - 2);
         }
      /* 药品按钮 */
      g.setClip(x + 5 * 20 + 5, y, 20, 20);
      // A filled potion slot shows strip column 0 without a shift.
      if (player.skillSlots[5] != 0)
         g.drawImage(iconImage, x + 5 * 20 + 5, y, Graphics.TOP | Graphics.LEFT);
      else {
         g.setColor(0x603913);
         g.drawRect(x + 5 * 20 + 5, y, 20 - 1, 20 - 1);
         g.setColor(0x0099ff);
         g.fillRect(x + 5 * 20 + 6, y + 1, 20 - 2, 20 - 2);
      }
      /* 显示按钮号 */
      for (int i = 0; i < player.skillSlots.length; ++i) {
         // Each key label sits on a black 5 by 7 tab; shifting the digit strip left by (i + 1) * 3
         // inside a 3-pixel clip shows the glyph for key i + 1.
         g.setClip(21 * i + 3, y, 5, 7);
         g.setColor(0);
         g.fillRect(21 * i + 3, y, 5, 7);
         g.setClip(21 * i + 4, y + 1, 3, 5);
         g.drawImage(digitsImage, 21 * i + 4 - (i + 1) * 3, y + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, width, height);
   }
   /**
    * Called once per tick; returns 1 only when the opening or ending scroll has finished, and 0
    * otherwise.
    */
   public int updateTick() {
      int maxOffset = 0, done = 0;
      if (mode.equals("物品") || mode.equals("卖") || mode.equals("买")) {
         // For list modes, the scroll distance is the pixel width of the selected description.
         if (itemSlots[cursor] != 0)
            maxOffset = font.stringWidth(player.skills[0].getItemDescription(itemSlots[cursor] >> 16));
      } else if (mode.equals("技能") || mode.equals("学习")) {
         maxOffset = font.stringWidth(player.skills[cursor].describe());
      } else if (mode.equals("开场") || mode.equals("结束")) {
         // For full-screen text, the distance covers every line plus a canvas width; with the half
         // width added below, the text has left the top before it resets.
         maxOffset = font.getHeight() * lineCount + canvasWidth;
      } else if (mode.equals("关于")) {
         // The credits screen does not animate, so the textOffset that setMode fixed stays put.
         return done;
      }
      maxOffset += canvasWidth / 2;
      // Advances 3 pixels per tick; at the end, descriptions restart from 64 so long text loops.
      if (textOffset < maxOffset) {
         textOffset += 3;
      } else {
         textOffset = 64;
         if (mode.equals("开场") || mode.equals("结束")) {
            return 1;
         }
      }
      blink = blink == 0 ? 1 : 0;
      // The message timer runs only while a result code is set.
      if (resultCode != - 1) {
         ++timer;
      }
      if (timer >= 10) {
         resultCode = - 1;
         timer = 0;
      }
      setActive(true, 1);
      return done;
   }
   
   /**
    * Dialog, full-screen text and the guide draw their own backgrounds; every other mode shares
    * the black bordered frame with a back label.
    */
   public void paint(Graphics g) {
      if (mode.equals("交谈"))
         drawDialog(g);
      else if (mode.equals("开场") || mode.equals("结束") || mode.equals("关于")) {
         drawScrollingText(g);
      } else if (mode.equals("帮助")) {
         drawUserGuide(g);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.setColor(0xfff200);
         g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
         g.drawString("返回", canvasWidth - 4, canvasHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
         if (mode.equals("地图")) {
            drawMap(g);
         }
         if (mode.equals("状态")) {
            drawStatus(g);
         } else if (mode.equals("技能") || mode.equals("学习")) {
            drawSkills(g);
         } else if (mode.equals("物品") || mode.equals("买") || mode.equals("卖")) {
            drawItems(g);
         } else if (mode.equals("传送")) {
            drawTeleport(g);
         } else if (mode.equals("任务")) { /* 任务 */
            g.drawString("当前任务:", 2, 2, Graphics.TOP | Graphics.LEFT);
            drawScrollBar(g, 118, 22);
            g.setColor(0xff0000);
            // Shows up to seven wrapped lines starting at cursor, which the up and down keys move.
            for (int i = cursor; i < cursor + 6 + 1 && i < lineCount; ++i) {
               try {
                  g.drawString(text.toString().substring(lineOffsets[i] & 0xffff, (lineOffsets[i] >> 16) + lineOffsets[i] & 0xffff), 2, (i - cursor) * font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
            g.setColor(0xffff00);
            g.drawString("放弃", 4, canvasHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
         }
         String txt = "";
         // Codes 0 to 2 also come straight from player.addItem in buy mode, so its return values
         // share this table.
         switch (resultCode) {
            case 0:
               txt = "购买成功";
               break;
            case 1:
               txt = "物品已满";
               break;
            case 2:
               txt = "物品栏已满";
               break;
            case 3:
               txt = "无法装备";
               break;
            case 4:
               txt = "金钱不足";
               break;
            case 5:
               txt = "装备成功";
               break;
            case 6:
               txt = "装配成功";
               break;
            case 7:
               txt = "已售出";
               break;
         }
         if (resultCode != - 1) {
            g.setColor(0xff0000);
            g.drawString(txt, 5, 93, Graphics.TOP | Graphics.LEFT);
         }
      }
   }
   
   /**
    * Acts on player.items[cursor]: column 0 uses the item by kind (id / 200) and column 1 discards
    * it; afterwards the selection returns to the top unless the slot was empty.
    */
   private void useSelectedItem() {
      if (player.items[cursor] == 0)
         return;
      int kind = player.items[cursor] >> 16;
      kind /= 200;
      if (column == 0) {
         switch (kind) {
            case 0:
               // Kind 0 goes to hotbar slot 5 with its id in the low half; the high half, 54,
               // follows the 49 + column values that handleInput gives slots 0..4.
               player.skillSlots[5] = (54 << 16) | (player.items[cursor] >> 16);
               resultCode = 6;
               break;
            case 1:
            case 2:
               // Equipment needs the level returned by getRequiredLevel, or code 3 is set and
               // nothing changes.
               if (player.level < player.skills[0].getRequiredLevel(player.items[cursor] >> 16)) {
                  resultCode = 3;   /* 无法装备 */
               } else {
                  int ret = 0;
                  // An item already equipped in this slot goes back into the inventory first; if
                  // addItem reports nonzero, the swap is refused with code 2.
                  if (player.equipment[kind - 1] != 0) {
                     ret = player.addItem(player.equipment[kind - 1] >> 16);
                  }
                  if (ret == 0) {
                     // Stores the packed value, then lowers the stack count in the low half; when
                     // it reaches 0 the id is removed and the rows are rebuilt.
                     player.equipment[kind - 1] = player.items[cursor];
                     --player.items[cursor];
                     if ((player.items[cursor] & 0xffff) <= 0) {
                        player.removeItem(player.items[cursor] >> 16);
                        prepareItems();
                     }
                     resultCode = 5;
                  } else
                     resultCode = 2; /* 物品栏已满 */
               }
               break;
         }
      } else {
         // Discarding removes by id and rebuilds the rows so maxIndex and the thumb stay in step.
         player.removeItem(player.items[cursor] >> 16);
         prepareItems();
      }
      cursor = 0;
      column = 0;
      scrollTop = 0;
   }
   
   /**
    * Keys come in pairs: -5/-6 confirm, -7 closes, and the direction pairs are marked below; the
    * second parameter is not read.
    */
   public int handleInput(int arg, int unused) {
      if (mode.equals("交谈")) {
         // In dialog, every key becomes down until cursor reaches maxIndex - 1, and then the next
         // key closes; for example, with 3 lines the keys move 0 to 1 to 2, and the third key
         // closes.
         if (cursor >= maxIndex - 1)
            arg = - 7;
         else
            arg = 6;
      } else if (mode.equals("关于"))
         arg = - 7;
      /* 动画开始延迟 */
      if (!mode.equals("开场") && !mode.equals("结束"))
         textOffset = canvasWidth / 2;
      switch (arg) {
         case - 7:
            // The ending screen ignores the close key and returns 0, so it stays open until
            // updateTick reports that the scroll is done.
            if (!mode.equals("结束"))
               return 1;
            break;
         case - 5:
         case - 6:
            // Skills at indices 1 and 6 and unlearned skills cannot go on the hotbar; the chosen
            // slot gets 49 + column in the high half and the skill index in the low half.
            if (mode.equals("技能") && cursor != 1 && cursor != 6 && player.skills[cursor].level > 0) {
               player.skillSlots[column] = (49 + column << 16) | cursor;
               // Clears the same skill from every other slot, so each skill occupies one slot at
               // most.
               for (int i = 0; i < 5; ++i) {
                  if ((player.skillSlots[i] & 0xffff) == cursor && i != column)
                     player.skillSlots[i] = 0;
               }
            } else if (mode.equals("学习")) {
               player.skills[cursor].upgrade(player);
            } else if (mode.equals("物品")) {
               useSelectedItem();
            } else if (mode.equals("卖")) {
               // Selling adds the sell price and lowers the count by one; an emptied stack is
               // removed and the rows are rebuilt.
               if ((player.items[cursor] & 0xffff) != 0) {
                  player.gold += player.skills[0].getSellPrice(player.items[cursor] >> 16);
                  --player.items[cursor];
                  if ((player.items[cursor] & 0xffff) == 0) {
                     player.removeItem(player.items[cursor] >> 16);
                     prepareItems();
                  }
                  resultCode = 7;
               }
            } else if (mode.equals("买")) {
               // Buying needs the full price; addItem's result becomes the message code, and gold
               // is taken only when that result is 0.
               if (player.gold >= player.skills[0].getTotalValue(itemSlots[cursor] >> 16)) {
                  resultCode = player.addItem(itemSlots[cursor] >> 16);
                  if (resultCode == 0)
                     player.gold -= player.skills[0].getTotalValue(itemSlots[cursor] >> 16);
               } else
                  resultCode = 4; /* 金钱不足 */
            } else if (mode.equals("传送")) {
               // Same conditions as the white entry in drawTeleport.
               if ((MapScreen.MAP_FLAGS[cursor] & 0xffff) != 0 &&
                     MapScreen.MAP_FLAGS[cursor] >> 16 != Fighter.map.mapIndex && player.gold >= player.level * 10) {
                  player.gold -= player.level * 10;
                  // Gold is taken before returning; the caller receives the destination as the
                  // return value minus 1000.
                  return 1000 + (MapScreen.MAP_FLAGS[cursor] >> 16);
               }
            } else if (mode.equals("任务")) {
               // Abandoning clears all quest flags, and setMode then rebuilds the log with quest
               // id 0, which is empty.
               for (int i = 0; i < GameCanvas.flags.length; ++i)
                  GameCanvas.flags[i] = 0;
               setMode("任务");
            }
            break;
         case - 4:
         case 5: /* 右 */
            // Column is clamped to 0..maxColumn by the right and left keys.
            if (++column > maxColumn)
               column = maxColumn;
            break;
         case - 1:
         case 1: /* 上 */
            // Up clamps at 0 and pulls scrollTop back when the cursor moves above the window.
            if (--cursor < 0)
               cursor = 0;
            if (cursor < scrollTop) {
               scrollTop = cursor;
            }
            break;
         case - 2:
         case 6: /* 下 */
            // Down clamps to maxIndex, or to 0 when maxIndex is negative; scrollTop then follows
            // so that the cursor is at most pageSize rows below it, for example pageSize 2 and
            // cursor 3 give scrollTop 1.
            if (++cursor > maxIndex)
               cursor = (maxIndex > 0 ? maxIndex : 0);
            if (cursor > scrollTop + pageSize) {
               scrollTop = cursor - pageSize;
            }
            break;
         case - 3:
         case 2: /* 左 */
            if (--column < 0)
               column = 0;
            break;
      }
      setActive(true, 1);
      return 0;
   }
   /**
    * Drops the references; the panel cannot paint or take input afterwards, because mode is null.
    */
   public void release() {
      player = null;
      mode = null;
      itemSlots = null;
   }
   /**
    * Story line shown when the quest with this id starts; ids outside 1..7 give empty text.
    */
   private String getStoryLine(int id) {
      String line = "";
      switch (id) {
         case 1:
            line = "圣诞元旦晚会即将举办，村里要挑选一位人选作为圣诞元旦特派大使担任此大使必须具有一定的能力，你是否想参加竞选呢？\n";
            break;
         case 2:
            line = "不错，看来你可以胜任大使的位置，现在你帮我送一封信给北郡的长老，邀请北郡的百姓来参加圣诞元旦晚会。\n";
            break;
         case 3:
            line = "我正在做一个神秘的圣诞彩蛋。只要再加上一些20级魔物的蛋，然后用一个神奇魔水就可以成功了。你能帮我找来这两样物品吗？\n";
            break;
         case 4:
            line = "欢迎光临！随便挑选下吧！什么？你要圣诞佩剑？当然，我们也很乐意接受客户定制，不过我需要原材料：5块赤铜矿，3块圣诞水晶。\n";
            break;
         case 5:
            line = "今天早上从黑铁要塞那边发来紧急求助公文，需要大使你迅速前去帮忙，你愿意承担这一重任吗？对了如果决定前往的话，到了黑铁要塞可以先找一下导师，他能提高你的实力。\n";
            break;
         case 6:
            line = "来魔幻大陆的必经之路北极之地里游荡着许多黑法师，封住了道路，外地的圣诞礼物无法运抵魔幻大陆。试想如果没有那些圣诞礼物的点缀，这样的节日将会暗淡无光，你能帮我们一下吗？大使！\n";
            break;
         case 7:
            line = "哦，天啊，原来你才是圣诞大使啊？说实话刚看到你的时候，我被吓了一跳，飞云谷有个假冒的大使和你长得一模一样，还骗了不少孩子们的圣诞礼物呢！\n";
            break;
      }
      return line;
   }
   /**
    * Quest log body for each quest id; id 0 and unknown ids give empty text.
    */
   private String getTaskText(int id) {
      String task = "";
      switch (id) {
         case 0:
            task = "";
            break;
         case 1:
            task = "任务要求：杀死8只1级诞蛋旦,6只4级血蝙蝠,然后返回战神村商人处复命\n\n任务帮助：从战神村口到黑色荒地上到处是魔物\n\n任务奖励：50金币 400经验\n";
            break;
         case 2:
            task = "任务要求：带一封节日请帖给北郡长老\n\n任务帮助：看右软键菜单中的地图可找到北郡的位置\n\n任务奖励：100金币 1000经验\n";
            break;
         case 3:
            task = "任务要求：取得7颗20级魔物的蛋   5瓶神奇魔水，，然后交给北郡村民\n\n任务帮助：一些20级魔物在耳语丛林中游荡 神奇魔水在21级魔物身上出现过\n\n任务奖励：4500经验 圣诞彩蛋\n\n";
            break;
         case 4:
            task = "任务要求：5块赤铜矿，3个圣诞水晶\n\n任务帮助：28级魔物一般带有赤铜矿  30级魔物偶尔带有圣诞水晶\n\n任务奖励：圣诞佩剑+4 3500经验\n\n";
            break;
         case 5:
            task = "任务要求： 前往黑铁要塞寻找战斗导师\n\n任务帮助：1变成2 1.9仍然是变成2，你明白了吗\n\n任务奖励：1000金钱 能力提升\n";
            break;
         case 6:
            task = "任务要求：消灭8只46级、6只49级黑法师，然后回来向黑铁要塞的商人复命\n \n任务帮助：黑法师阻止了圣诞礼物的运输。\n\n任务奖励：6000金币 5000经验\n";
            break;
         case 7:
            task = "任务要求：打败假冒大使，然后回来向黑铁要塞的长老复命\n\n任务帮助：在经济利益的影响下，一假冒大使到处诈骗，飞云谷有多少孩子被偏去圣诞礼物\n\n任务奖励：3000金币 7000经验\n";
            break;
      }
      return task;
   }
   /**
    * Completion line that getNpcReply returns when checkQuest reports success.
    */
   private String getReplyText(int id) {
      String text = "";
      switch (id) {
         case 0:
            text = "";
            break;
         case 1:
            text = "哈哈，看到你顺利完成任务，充分显示了你的实力，去长老那里受封吧！\n";
            break;
         case 2:
            text = "啊，真是感谢，你带来了我的老朋友给我的请帖。嗯 ……，我一定带北郡的百姓一起参加的这个宴会的。\n";
            break;
         case 3:
            text = "啊，太好了!来的正是时候。有了这两样东西，圣诞彩蛋就研制成功了。为感谢你的帮助，送你一个，请服下它吧\n";
            break;
         case 4:
            text = "我现在正式宣布：你定制的圣诞佩剑，终于完工。也只有你这样的帅小伙才佩带上这剑！\n";
            break;
         case 5:
            text = "勇士！整个黑铁要塞的人们因为你的到来而欢腾，现在让我先激发出你的潜力吧。\n";
            break;
         case 6:
            text = "感谢你的帮助，商路重新开通了，圣诞礼物正源源不断的运来魔幻大陆\n";
            break;
         case 7:
            text = "太好了，孩子们都拿回了圣诞礼物，正在高兴着呢！\n";
            break;
      }
      return text;
   }
   /**
    * flags packs the NPC's quest id in the high half and a role in the low half: role 1 lets it
    * start that quest, and role 2 lets it finish a type-3 quest; for an NPC whose quest is done it
    * only returns a greeting.
    */
   public String getNpcReply(int flags) {
      String text = "";
      int id = flags >> 16;
      if (GameCanvas.questsDone[id - 1] == 1)
         text = "啊,勇士,又见到你真高兴\n";
      else {
         // A quest starts only when none is running and this NPC has role 1: flags[0] gets id <<
         // 16 | quest type, and the other flags are copied from the quest row.
         if (GameCanvas.flags[0] == 0 && (flags & 0xffff) == 1) {
            /* 开始故事 */
            GameCanvas.flags[0] = (id << 16) | questData[id - 1][0];
            for (int i = 1; i < GameCanvas.flags.length; ++i)
               GameCanvas.flags[i] = questData[id - 1][i];
            return getStoryLine(id);
         }
         // 0 means no quest type matched, 1 means the requirements are unmet or the quest belongs
         // to another NPC, 2 means completed with rewards, and 3 means the reward item did not
         // fit.
         switch (checkQuest(flags)) {
            case 0:
               text = "我正在忙着呢，请暂时不要打扰我\n";
               break;
            case 1:
               text = "请先完成你身上的任务吧\n";
               break;
            case 2:
               text = getReplyText(id);
               break;
            case 3:
               text = "你身上的物品太多了,请清理一下。\n";
               break;
         }
      }
      return text;
   }
   private int checkQuest(int flags) {
      int ret = 0, heldIds[] = { - 1, - 1 };
      // A kill quest is done when this NPC owns the active quest and both remaining counts are 0
      // or less.
      if ((GameCanvas.flags[0] & 0xffff) == 1) {
         if (GameCanvas.flags[0] >> 16 != flags >> 16 || (GameCanvas.flags[1] & 0xffff) > 0 ||
               (GameCanvas.flags[2] & 0xffff) > 0)
            ret = 1; /* 任务要求未完成 */
         else
            ret = 2; /* 任务完成 */
      } else if ((GameCanvas.flags[0] & 0xffff) == 2){
         // required ends as the highest index with a nonzero requirement, and count as the number
         // of requirements matched.
         int count = 0, required = 0;
         for (int i = 1; i <= 2; ++i) {
            if (GameCanvas.flags[i] != 0)
               required = i;
            /* 检查物品，要求为0或遇到空位时停止 */
            for (int j = 0; j < player.items.length && (GameCanvas.flags[i] != 0 && player.items[j] != 0); ++j) {
               /* 物品相同且数量足够 */
               if (GameCanvas.flags[i] >> 16 == player.items[j] >> 16 && (GameCanvas.flags[i] & 0xffff) <= (player.items[j] & 0xffff)) {
                  // Records the id so the item can be taken back after completion.
                  heldIds[i - 1] = GameCanvas.flags[i] >> 16;
                  ++count;
                  break;
               }
            }
         }
         if (count == required && GameCanvas.flags[0] >> 16 == flags >> 16)
            ret = 2;    /* 任务完成 */
         else
            ret = 1;    /* 任务要求未完成 */
      } else if ((GameCanvas.flags[0] & 0xffff) == 3){
         // A type-3 quest completes only when this NPC's quest id matches and its role half is 2.
         if (GameCanvas.flags[0] >> 16 != flags >> 16 || (flags & 0xffff) != 2)
            ret = 1; /* 任务要求未完成 */
         else
            ret = 2; /* 任务完成 */
      }
      if (ret == 2) {
         // The reward item is added first, so a full inventory returns 3 before gold, experience
         // or flags change and the quest stays active.
         if (questData[(GameCanvas.flags[0] >> 16) - 1][5] >> 16 != 0) {
         /* 任务中有奖励物品 */
            if (player.addItem(questData[(GameCanvas.flags[0] >> 16) - 1][5] >> 16) != 0)
            /* 完成失败 */
               return 3; /* 物品栏已满 */
         }
         // Column 4 packs gold in the high half and experience in the low half; for example, (3 <<
         // 16) | 100 grants 3 gold and 100 experience.
         player.gold += questData[(GameCanvas.flags[0] >> 16) - 1][4] >> 16;
         player.exp += questData[(GameCanvas.flags[0] >> 16) - 1][4] & 0xffff;
         player.levelUp();
         /* 收回物品 */
         for (int i = 1; i >= 0; --i)
            if (heldIds[i] != - 1)
               player.removeItem(heldIds[i]);
         /* 完成任务 */
         GameCanvas.questsDone[(GameCanvas.flags[0] >> 16) - 1] = 1;
         /* 清除 */
         for (int i = 0; i < GameCanvas.flags.length; ++i)
            GameCanvas.flags[i] = 0;
      }
      return ret;
   }
   /**
    * Splits text into lines no wider than canvasWidth - pad and also breaks at newlines, storing
    * each line as start | length << 16 and setting lineCount. Newlines are overwritten with spaces
    * in text itself, so wrapping the same buffer again finds no breaks.
    */
   public void wrapText(int pad) {
      int start = 0, i = 0;
      boolean crlf = false;
      lineCount = 0;
      /* 每行至少一个字 */
      if (lineOffsets.length < text.length())
         lineOffsets = new int[text.length()];
      try {
         while (i < text.length() && text != null) {
            if (text.charAt(i) == '\n') {
               text.setCharAt(i, ' ');
               crlf = true;
            } else if (start != i &&
                  font.stringWidth(text.toString().substring(start, i)) >= canvasWidth - pad) {
               crlf = true;
               // When the characters from start up to i, not including i, reach the limit, i steps
               // back one so the line is exactly those characters and the next line starts at i;
               // for example, start 0 and i 10 record length 10, and the next line starts at 10.
               --i;
            }
            if (crlf) {
            /* 遇到换行符或超出有效宽度，记录一行 */
               lineOffsets[lineCount++] = (start | ((i - start + 1) << 16));
               start = i + 1;
               crlf = false;
            }
            ++i;
         }
         /* 末尾没有换行符的最后一行 */
         if (start < text.length())
            lineOffsets[lineCount++] = (start | ((text.length() - start) << 16));
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Fills the dialog from the NPC reply, which may start or finish a quest, wrapped 32 pixels
    * narrower than the canvas to leave room for the portrait; maxIndex, the line count, is what
    * handleInput uses to decide when a key closes.
    */
   protected void open(int id, Image headImage, int portraitX) {
      text = new StringBuffer(getNpcReply(id));
      wrapText(32);
      maxIndex = lineCount;
      content = headImage;
      column = portraitX;
   }
   /**
    * Draws every area rectangle shifted by the scroll position, a marker for the player inside the
    * current area, the area names, and blinking edge arcs.
    */
   private void drawMap(Graphics g) {
      g.setClip(4, 4, canvasWidth - 8, canvasHeight - 23);
      for (int i = 0; i < mapRects.length; i++) {
         // Colour depends only on the index: multiples of 4 get one colour, indices 2, 6 and 14 a
         // second, and the rest a third.
         if (i % 4 == 0)
            g.setColor(0xf7941d);
         else if (i == 2 || i == 6 || i == 14)
            g.setColor(0x99cdff);
         else
            g.setColor(0x00ff00);
         g.fillRect(mapRects[i][0] + 4 - column * 3, mapRects[i][1] + 4 - cursor * 3, mapRects[i][2], mapRects[i][3]);
         if (Fighter.map.mapIndex == i) { /* 标出当前位置 */
            g.setColor(0xff);
            int area = i;
            // For areas 0 and 1 the marker is placed relative to rectangle 1, and for 7 to 9
            // relative to rectangle 9; the player's position is divided by 24 and drawn at 3
            // pixels per unit, so leftX 120 gives 15 pixels.
            if (i == 0 || i == 1)
               area = 1;
            else if (i > 6 && i < 10)
               area = 9;
            g.fillRect(mapRects[area][0] + 3 - column * 3 + (player.leftX / 24) * 3, mapRects[area][1] + 3 - cursor * 3 + (player.bottomY / 24) * 3, 6, 6);
         }
         g.setColor(0);
         g.drawRect(mapRects[i][0] + 4 - column * 3, mapRects[i][1] + 4 - cursor * 3, mapRects[i][2] - 1, mapRects[i][3] - 1);
         g.drawString(MapScreen.MAP_NAMES[i], mapRects[i][0] + 4 + mapRects[i][2] / 2 - column * 3, mapRects[i][1] + 4 + mapRects[i][3] / 2 - 5 - cursor * 3, Graphics.TOP | Graphics.HCENTER);
      }
      // frame counts paints: the edge arcs are drawn on counts 3 to 6, and then the counter
      // restarts, so they blink.
      if (++frame >= 3) {
         g.setColor(0xff0000);
         g.setClip(0, 0, canvasWidth, 6);
         g.fillArc(0, - 60, 120, 120, 240, 60);
         g.setClip(0, canvasWidth - 6, canvasWidth, 6);
         g.fillArc(0, 68, 120, 120, 60, 60);
         g.setClip(0, 0, 6, canvasHeight);
         g.fillArc(- 60, 4, 120, 120, 330, 60);
         g.setClip(canvasWidth - 5, 0, 6, canvasHeight);
         g.fillArc(68, 4, 120, 120, 150, 60);
         if (frame > 6) frame = 0;
      }
   }
   /**
    * Line i is drawn at canvasHeight + 64 - textOffset + i * (font height + 2); from textOffset 64
    * the first line starts at the bottom edge and rises 3 pixels per tick.
    */
   private void drawScrollingText(Graphics g) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.setColor(0);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      g.setColor(0xfff200);
      for (int i = 0; i < lineOffsets.length && i < lineCount; ++i) {
         try {
            g.drawString(text.toString().substring(lineOffsets[i] & 0xffff, (lineOffsets[i] >> 16) + lineOffsets[i] & 0xffff), 12, - 1 * textOffset + canvasHeight + 64 + i * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }
   /**
    * Draws the guide with a title bar, a footer and the lines from cursor on, plus a striped
    * scroll track with a 30-pixel thumb.
    */
   private void drawUserGuide(Graphics g) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      int fh = font.getHeight();
      /* 标题栏 */
      g.setColor(0xd6d3d6);
      g.fillRect(0, 0, canvasWidth, 20);
      g.setColor(0x000000);
      // The title is drawn twice, one pixel apart, giving it a shadow.
      g.drawString("用户指南", canvasWidth / 2 + 1, 11 - fh / 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xff);
      g.drawString("用户指南", canvasWidth / 2, 10 - fh / 2, Graphics.TOP | Graphics.HCENTER);
      /* 底栏 */
      g.setColor(0xffffff);
      g.fillRect(0, canvasHeight - 20, canvasWidth, 20);
      g.setColor(0x000000);
      g.drawString("返回", canvasWidth - 4, canvasHeight - (20 - fh) / 2, Graphics.BOTTOM | Graphics.RIGHT);
      /* 背景 */
      g.setColor(0xefebef);
      g.fillRect(0, 20, canvasWidth, canvasHeight - 40);
      g.setColor(0x000000);
      /* 显示当前可见的行 */
      int rows = (canvasHeight - 40) / font.getHeight();
      // Draws rows - 1 lines, leaving the last row of the area empty.
      for (int i = cursor; i < cursor + rows - 1 && i < lineCount; ++i) {
         try {
            g.drawString(text.toString().substring(lineOffsets[i] & 0xffff, (lineOffsets[i] >> 16) + lineOffsets[i] & 0xffff), 0, (i - cursor) * font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
         } catch (Exception ex) {
         }
      }
      /* 画滚动条 */
      g.setColor(0x000000);
      g.fillRect(canvasWidth - canvasWidth / 20, 20, canvasWidth / 20, canvasHeight - 40);
      g.setColor(0xff6500);
      for (int y = 20; y < canvasHeight - 20; y += 2) {
         g.drawLine(canvasWidth - canvasWidth / 20, y, canvasWidth, y);
      }
      g.setColor(0xff0000);
      // Same limit as maxIndex in setMode; the thumb moves over canvasHeight - 70 pixels, so slide
      // 10 and cursor 5 on a 128-pixel canvas give 5 * 58 / 10 + 20 = 49.
      int slide = lineCount - (canvasHeight - 40) / font.getHeight();
      if (slide > 0)
         g.fillRect(canvasWidth - canvasWidth / 20, cursor * (canvasHeight - 40 - 30) / slide + 20, canvasWidth / 20, 30);
   }
}
