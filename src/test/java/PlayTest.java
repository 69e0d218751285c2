/*
 * Plays whole scenarios through Phone: the intro and village, walking with camera scroll and map
 * edges, the portal to the next map, fighting to a level up, hotbar skills and apples, death and
 * respawn, and the right-soft-key item and skill pages.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameShowsTheIntroThenTheVillage() throws Exception {
        GameCanvas c = Phone.start();
        Phone.key(c, -5);
        assertEquals(8, c.getState());
        assertEquals("开场", Phone.dialog(c).mode);
        assertEquals(Phone.dialog(c).text.length(), Phone.lastLineEnd(Phone.dialog(c)));
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 80);
        assertEquals(0, Phone.map(c).mapIndex);
        Fighter p = Phone.player(c);
        assertEquals(6 * 24, p.leftX);
        assertEquals(13 * 24 - 1, p.bottomY);
        assertEquals(p.maxHp(), p.hp);
        Fighter[] s = Phone.sprites(c);
        assertEquals(2, s.length);
        assertEquals(53, s[0].kind);
        // The first villager's quest word holds id 1 in the high half and role 1 in the low half.
        assertEquals(1 << 16 | 1, s[0].gold);
        assertEquals(54, s[1].kind);
    }

    @Test
    public void arrowsWalkATileScrollTheMapAndStopAtTheEdge() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        MapScreen map = Phone.map(c);
        int y = p.bottomY;
        int scroll = map.scrollY;
        Phone.key(c, -2);
        assertTrue(p.frame > 0);
        // The key's frame makes the first 8-pixel step and three more frames finish the 24-pixel
        // tile; the last one finds frame 0 and does nothing.
        Phone.tick(c, 3);
        assertEquals(0, p.frame);
        assertEquals(y + 24, p.bottomY);
        assertEquals(scroll + 24, map.scrollY);
        // Row 19 is the bottom row, so moving down is refused and bottomY stays the same.
        p.moveTo(6 * 24, 19 * 24 - 1);
        Phone.key(c, -2);
        Phone.tick(c, 3);
        assertEquals(19 * 24 - 1, p.bottomY);
        //格子各不相同时，卷动后的缓冲与整幅重画相同：不足一步停在0，露出的行画到右边缘
        Image tiles = Image.createImage(8 * 24, 24);
        Graphics g = tiles.getGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(i * 0x1F2F3F);
            g.fillRect(i * 24, 0, 24, 24);
        }
        map.tileImage = tiles;
        for (int i = 0; i < map.tileIds.length; i++) {
            map.tileIds[i] = (byte) (i % 8);
        }
        int[][] scrolls = {{4, 20, Canvas.LEFT}, {20, 4, Canvas.UP}, {20, 48, Canvas.UP}, {20, 40, Canvas.DOWN}};
        Image buffer = (Image) Phone.get(map, "buffer");
        // 107 rows is the 128-row screen minus the 21-row hotbar.
        int[] seen = new int[128 * 107], whole = new int[128 * 107];
        for (int i = 0; i < scrolls.length; i++) {
            map.scrollX = scrolls[i][0];
            map.scrollY = scrolls[i][1];
            map.repaintAll(false);
            map.handleInput(8, scrolls[i][2]);
            buffer.getRGB(seen, 0, 128, 0, 0, 128, 107);
            map.repaintAll(false);
            buffer.getRGB(whole, 0, 128, 0, 0, 128, 107);
            assertArrayEquals("scroll " + i, whole, seen);
        }
    }

    @Test
    public void portalFadesIntoTheNextMap() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        p.moveTo(6 * 24, 14 * 24 - 1);
        Phone.key(c, -1);
        Phone.tickUntil(c, 24, 5);
        assertEquals(24, c.getState());
        Phone.tickUntil(c, 3, 60);
        assertEquals(1, Phone.map(c).mapIndex);
        // The wild map holds 18 sprites and the hero lands one tile above where he entered the
        // village's portal.
        assertEquals(18, Phone.sprites(c).length);
        Phone.tick(c, 3);
        assertEquals(6 * 24, p.leftX);
        assertEquals(12 * 24 - 1, p.bottomY);
    }

    @Test
    public void fightingHitsKillsRewardsAndLevelsUp() throws Exception {
        GameCanvas c = Phone.nearMonster();
        Fighter p = Phone.player(c);
        Fighter[] s = Phone.sprites(c);
        Fighter m = s[0];
        m.hp = 500;
        Phone.key(c, -5);
        // Six frames finish the hero's swing, so at least minDamage has been dealt and the HUD
        // points at sprite 0.
        Phone.tick(c, 6);
        assertTrue(m.hp <= 500 - p.minDamage());
        assertEquals(0, Phone.map(c).hudTarget & 0xFFFF);
        assertTrue(Phone.map(c).hudTarget >> 16 > 0);
        assertTrue(p.energy > 0);
        // Within 13 more frames the adjacent monster finishes its 15-frame swing.
        Phone.tick(c, 13);
        assertTrue(p.hp < p.maxHp());
        m.hp = 1;
        // One point short of the next level, so the kill's reward forces a level up.
        p.exp = p.expToNextLevel() - 1;
        int gold = p.gold;
        Phone.tick(c, 7);
        assertTrue(m.state < 0);
        Phone.tick(c, 12);
        // 12 frames later the dead monster has been taken out of the sprite array.
        assertNull(s[0]);
        assertEquals(2, p.level);
        assertTrue(p.gold > gold);
    }

    @Test
    public void hotbarSkillsNeedEnergyAndKeySixDrinksThePotion() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        p.addItem(1);
        p.addItem(1);
        p.skillSlots[5] = '6' << 16 | 1;
        p.hp = 10;
        Phone.key(c, '6');
        assertEquals(1 << 16 | 1, p.items[0]);
        Phone.tick(c, 30);
        // One point per frame for 30 frames, from the starting hp of 10.
        assertTrue(p.hp > 30 && p.hp < 60);
        Phone.key(c, '6');
        assertEquals(0, p.items[0]);
        assertEquals(0, p.skillSlots[5]);
        // Using up the last apple clears slot 6 and asks the canvas for a redraw, which shows up
        // as state 6.
        assertEquals(6, c.getState());
        Phone.tickUntil(c, 3, 5);
        Phone.wild(c);
        Phone.key(c, '1');
        // With no energy findSkill fails, so key '1' does not start a swing.
        assertEquals(0, p.state);
        Fighter m = Phone.sprites(c)[0];
        Phone.faceSprite(c, m);
        m.hp = 500;
        p.energy = 100;
        Phone.key(c, '1');
        assertEquals(1, p.state);
        Phone.tick(c, 5);
        assertEquals(100 - p.skills[0].requirement, p.energy);
        // The skill adds its cost on top of weapon damage.
        assertTrue(m.hp <= 500 - p.skills[0].cost - p.minDamage());
    }

    @Test
    public void deathBringsThePlayerBackToTownWithLosses() throws Exception {
        GameCanvas c = Phone.nearMonster();
        Fighter p = Phone.player(c);
        p.exp = 50;
        p.gold = 100;
        p.hp = 1;
        Phone.tickUntil(c, 26, 100);
        assertEquals(26, c.getState());
        Phone.tickUntil(c, 3, 60);
        assertEquals(0, Phone.map(c).mapIndex);
        assertEquals(p.maxHp(), p.hp);
        // Dying at 50 experience and 100 gold respawns in the village with full hp, 40 experience
        // and 80 gold.
        assertEquals(40, p.exp);
        assertEquals(80, p.gold);
        assertEquals(0, p.state);
    }

    @Test
    public void rightSoftKeyPagesEquipSetThePotionDropAndSetTheHotbar() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        p.addItem(1);
        p.addItem(201);
        p.addItem(401);
        Phone.key(c, -7);
        assertEquals("继续", Phone.menuItem(c));
        Phone.choose(c, "物品");
        assertEquals("物品", Phone.dialog(c).mode);
        Phone.key(c, -5);
        // Confirming the apple binds it to key '6' in slot 6.
        assertEquals('6' << 16 | 1, p.skillSlots[5]);
        Phone.key(c, -2);
        Phone.key(c, -5);
        // Equipping the weapon takes it out of the list, so the remaining item moves up to slot 1.
        assertEquals(201, p.equipment[0] >> 16);
        assertEquals(401, p.items[1] >> 16);
        Phone.key(c, -2);
        Phone.key(c, -4);
        Phone.key(c, -5);
        assertEquals(0, p.items[1]);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        p.skills[2].level = 1;
        Phone.key(c, -7);
        Phone.choose(c, "技能");
        Phone.key(c, -2);
        Phone.key(c, -5);
        // Skill index 1 has no level yet, so choosing it leaves the hotbar slot empty, while index
        // 2, given level 1 above, can be bound to key '2'.
        assertEquals(0, p.skillSlots[1]);
        Phone.key(c, -2);
        Phone.key(c, -4);
        Phone.key(c, -5);
        assertEquals('2' << 16 | 2, p.skillSlots[1]);
        Phone.key(c, -7);
        Phone.tickUntil(c, 3, 5);
        assertEquals(3, c.getState());
    }
}
