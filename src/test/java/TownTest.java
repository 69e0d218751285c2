/*
 * JUnit tests that play the game through the Phone helper, which sends key codes, picks menu
 * entries by label and advances ticks on a GameCanvas. They then check the canvas state number,
 * the player Fighter's gold, items, skills and position, and the static quest words in
 * GameCanvas.flags and questsDone. Inventory and flag words pack an id in the high 16 bits and a
 * count in the low 16 bits. The static flags and MAP_FLAGS arrays are set directly to skip play
 * that is not under test.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TownTest {

    @Test
    public void leftSoftKeyMenuContinuesHelpsSavesGoesHomeAndExits() throws Exception {
        GameCanvas c = Phone.newGame();
        // The test name ties key -6 to the left soft key; its menu opens with "继续" highlighted.
        Phone.key(c, -6);
        assertEquals("继续", Phone.menuItem(c));
        Phone.key(c, -5);
        assertNull(Phone.menuItem(c));
        assertEquals(3, c.getState());
        Phone.key(c, -6);
        Phone.choose(c, "帮助");
        assertEquals("帮助", Phone.dialog(c).mode);
        Phone.key(c, -7);
        // Returns to state 3, the state seen after the menu closed, before the next key is sent.
        Phone.tickUntil(c, 3, 5);
        assertEquals(3, c.getState());
        Phone.key(c, -6);
        Phone.choose(c, "保存");
        // With createIfNecessary false, openRecordStore throws if "save100" does not exist, so
        // this line checks that saving created the store.
        RecordStore.openRecordStore("save100", false).closeRecordStore();
        Phone.tickUntil(c, 3, 5);
        Phone.key(c, -6);
        Phone.choose(c, "主菜单");
        assertEquals(7, c.getState());
        // Going to the main menu drops the player, so state 7 runs without one.
        assertNull(Phone.player(c));
        c = Phone.newGame();
        Phone.key(c, -6);
        Phone.choose(c, "退出");
        assertEquals(-1, c.getState());
        RecordStore.openRecordStore("save100", false).closeRecordStore();
    }

    @Test
    public void merchantsTradeAndEldersTeleportAndTeach() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        Fighter[] s = Phone.sprites(c);
        Phone.faceNpc(c, s[0]);
        Phone.choose(c, "买");
        Phone.key(c, -5);
        assertEquals(0, p.items[0]);
        p.gold = 100;
        Phone.key(c, -5);
        // The item word is id 1 in the high half and count 1 in the low half; the purchase took
        // gold from 100 to 88, a price of 12.
        assertEquals(1 << 16 | 1, p.items[0]);
        assertEquals(88, p.gold);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        Phone.faceNpc(c, s[0]);
        Phone.choose(c, "卖");
        Phone.key(c, -5);
        assertEquals(0, p.items[0]);
        // Selling the single item empties the slot and pays 4, so 88 becomes 92.
        assertEquals(92, p.gold);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        p.level = 4;
        Phone.faceNpc(c, s[1]);
        Phone.choose(c, "学习");
        Phone.key(c, -5);
        assertEquals(1, p.skills[0].level);
        Phone.key(c, -2);
        Phone.key(c, -2);
        Phone.key(c, -5);
        assertEquals(1, p.skills[2].level);
        // Learning skills 0 and 2 together cost 40 gold, so 92 becomes 52.
        assertEquals(52, p.gold);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        // Sets bit 0 of map 1's flags before the teleport menu opens.
        MapScreen.MAP_FLAGS[1] |= 1;
        Phone.faceNpc(c, s[1]);
        Phone.choose(c, "传送");
        Phone.key(c, -2);
        Phone.key(c, -5);
        // The teleport cost another 40 gold, so 52 becomes 12.
        assertEquals(12, p.gold);
        Phone.changeMap(c);
        assertEquals(4, Phone.map(c).mapIndex);
        assertEquals(13 * 24, p.leftX);
        assertEquals(13 * 24 - 1, p.bottomY);
    }

    @Test
    public void questOneIsGivenCountedAndPaidAndQuestSevenEndsTheGame() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        Fighter[] s = Phone.sprites(c);
        Phone.faceNpc(c, s[0]);
        Phone.choose(c, "交谈");
        assertEquals("交谈", Phone.dialog(c).mode);
        assertEquals(1 << 16 | 1, GameCanvas.flags[0]);
        Phone.finishTalk(c);
        for (int i = 0; i < 14; i++) {
            // Eight kills pass 1 as the first and last constructor arguments, and six pass 2 and
            // 4, to drive the quest counter.
            p.collectReward(new Fighter(i < 8 ? 1 : 2, 900, Phone.map(c), null, false, i < 8 ? 1 : 4));
        }
        Phone.key(c, -7);
        Phone.choose(c, "任务");
        assertTrue(Phone.dialog(c).text.toString().indexOf("诞蛋旦0") > 0);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        int gold = p.gold;
        Phone.faceNpc(c, s[0]);
        Phone.choose(c, "交谈");
        assertEquals(1, GameCanvas.questsDone[0]);
        // Handing in quest 1 marks questsDone[0] and pays exactly 50 gold.
        assertEquals(gold + 50, p.gold);
        Phone.finishTalk(c);
        MapScreen.MAP_FLAGS[3] |= 1;
        Phone.faceNpc(c, s[1]);
        Phone.choose(c, "传送");
        Phone.key(c, -2);
        Phone.key(c, -2);
        Phone.key(c, -2);
        Phone.key(c, -5);
        Phone.changeMap(c);
        assertEquals(12, Phone.map(c).mapIndex);
        Fighter elder = Phone.sprites(c)[2];
        Phone.faceNpc(c, elder);
        Phone.choose(c, "交谈");
        // The elder on map 12 hands out quest 7, written as id 7 with the low half 1.
        assertEquals(7 << 16 | 1, GameCanvas.flags[0]);
        Phone.finishTalk(c);
        p.collectReward(new Fighter(5, 900, Phone.map(c), null, false, 65));
        Phone.faceNpc(c, elder);
        Phone.choose(c, "交谈");
        assertEquals(1, GameCanvas.questsDone[6]);
        Phone.finishTalk(c);
        assertEquals(9, c.getState());
        assertEquals("结束", Phone.dialog(c).mode);
        // After the ending dialog, up to 400 ticks are allowed for the canvas to reach state 7.
        Phone.tickUntil(c, 7, 400);
        assertEquals(7, c.getState());
    }

    @Test
    public void saveThenContinueBringsTheGameBack() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        p.gold = 345;
        p.level = 7;
        p.exp = 12;
        p.addItem(2);
        p.equipment[0] = 206 << 16;
        // '6' is stored as its char code in the high half.
        p.skillSlots[5] = '6' << 16 | 2;
        GameCanvas.flags[0] = 1 << 16 | 1;
        GameCanvas.flags[1] = 1 << 16 | 5;
        Phone.key(c, -6);
        Phone.choose(c, "主菜单");
        Phone.tick(c, 60);
        Phone.choose(c, "继续游戏");
        Phone.tickUntil(c, 3, 60);
        Fighter q = Phone.player(c);
        // Continuing builds a new Fighter, so the check compares the values it loaded, not the
        // same object.
        assertNotSame(p, q);
        assertEquals(0, Phone.map(c).mapIndex);
        assertEquals(6 * 24, q.leftX);
        assertEquals(345, q.gold);
        assertEquals(7, q.level);
        assertEquals(12, q.exp);
        assertEquals(2 << 16 | 1, q.items[0]);
        assertEquals(206, q.equipment[0] >> 16);
        assertEquals('6' << 16 | 2, q.skillSlots[5]);
        assertEquals(1 << 16 | 5, GameCanvas.flags[1]);
    }

    @Test
    public void continueWithoutASaveKeepsTheMainMenu() throws Exception {
        // Phone.start stops at the main menu and writes no save, so "继续游戏" has nothing to load.
        GameCanvas c = Phone.start();
        Phone.choose(c, "继续游戏");
        assertEquals(7, c.getState());
        assertEquals("新 游 戏", Phone.menuItem(c));
        assertNull(Phone.player(c));
    }

    @Test
    public void talkAnswersBusyUnfinishedDoneAndInventoryFullAndKillsCountByLevel() throws Exception {
        Fighter p = Phone.player(Phone.newGame());
        // Builds a talk panel on its own so getNpcReply can be called directly with packed NPC
        // codes.
        MenuPanel talk = new MenuPanel(p, "交谈", null, null, null);
        assertEquals("我正在忙着呢，请暂时不要打扰我\n", talk.getNpcReply(2 << 16 | 2));
        GameCanvas.flags[0] = 1 << 16 | 1;
        GameCanvas.flags[1] = 1 << 16 | 3;
        assertEquals("请先完成你身上的任务吧\n", talk.getNpcReply(1 << 16 | 1));
        // With the progress half at 0, the same NPC gives the finished reply and clears flags[0].
        GameCanvas.flags[1] = 1 << 16;
        assertTrue(talk.getNpcReply(1 << 16 | 1).startsWith("哈哈"));
        assertEquals(0, GameCanvas.flags[0]);
        assertTrue(talk.getNpcReply(4 << 16 | 1).startsWith("欢迎光临"));
        assertEquals("请先完成你身上的任务吧\n", talk.getNpcReply(4 << 16 | 1));
        // Kills repeat, up to 60 times, until drops land in slots 0 and 1, since one kill may drop
        // nothing.
        for (int i = 0; i < 60 && p.items[0] == 0; i++) {
            p.collectReward(new Fighter(4, 900, Fighter.map, null, false, 28));
        }
        for (int i = 0; i < 60 && p.items[1] == 0; i++) {
            p.collectReward(new Fighter(2, 900, Fighter.map, null, false, 30));
        }
        assertEquals(601, p.items[0] >> 16);
        assertEquals(602, p.items[1] >> 16);
        p.items[0] = 601 << 16 | 5;
        p.items[1] = 602 << 16 | 3;
        // Filling every other slot makes the hand-in fail with the inventory-full reply until slot
        // 5 is cleared.
        for (int i = 2; i < p.items.length; i++) {
            p.items[i] = (401 + i) << 16 | 1;
        }
        assertEquals("你身上的物品太多了,请清理一下。\n", talk.getNpcReply(4 << 16 | 1));
        p.items[5] = 0;
        assertTrue(talk.getNpcReply(4 << 16 | 1).startsWith("我现在正式宣布"));
        assertEquals(235, p.items[3] >> 16);
        // After the reward, slot 0 holds 403 and no longer 601, and 235 sits in slot 3.
        assertEquals(403, p.items[0] >> 16);
        talk.getNpcReply(6 << 16 | 1);
        assertEquals(6 << 16 | 1, GameCanvas.flags[0]);
        p.collectReward(new Fighter(3, 900, Fighter.map, null, false, 49));
        p.collectReward(new Fighter(3, 900, Fighter.map, null, false, 47));
        // One kill each of levels 49 and 47 sets the two counters to 8 and 5.
        assertEquals(3 << 16 | 8, GameCanvas.flags[1]);
        assertEquals(3 << 16 | 5, GameCanvas.flags[2]);
    }
}
