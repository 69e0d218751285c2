/*
 * Tests on Fighter through a real new game booted by Phone. They check the inventory codes and
 * stack shifting, movement blocked by walls, the map edge and an NPC, and a monster's chase
 * detection and the shock skill's damage, slow and expiry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FighterTest {

    @Test
    public void addItemRefusesAFullStackAndAFullInventoryAndRemoveCloses() throws Exception {
        Fighter p = Phone.player(Phone.newGame());
        // Slot 0 holds a full stack of 99, so adding id 1 gives 1 even though empty slots remain.
        p.items[0] = 1 << 16 | 99;
        assertEquals(1, p.addItem(1));
        for (int i = 1; i < p.items.length; i++) {
            assertEquals(0, p.addItem(200 + i));
        }
        // Ids 201 to 223 fill slots 1 to 23, so the inventory is full and a new id gives 2, while
        // 203 in slot 3 can still stack to 2.
        assertEquals(2, p.addItem(5));
        assertEquals(0, p.addItem(203));
        assertEquals(203 << 16 | 2, p.items[3]);
        p.removeItem(203);
        assertEquals(204 << 16 | 1, p.items[3]);
        assertEquals(0, p.items[p.items.length - 1]);
    }

    @Test
    public void stepsAreBlockedByWallsTheMapEdgeAndSprites() throws Exception {
        GameCanvas c = Phone.newGame();
        Fighter p = Phone.player(c);
        p.moveTo(24, 13 * 24 - 1);
        assertEquals(MapScreen.DEFAULT_TILE, p.canMove(-3, -1));
        assertEquals(1, p.canMove(-2, -1));
        p.moveTo(5 * 24, 14 * 24 - 1);
        assertEquals(MapScreen.DEFAULT_TILE, p.canMove(-1, -1));
        p.moveTo(18 * 24, 23);
        assertEquals(MapScreen.DEFAULT_TILE, p.canMove(-1, -1));
        Fighter merchant = Phone.sprites(c)[0];
        int x = merchant.leftX - 24;
        p.moveTo(x, merchant.bottomY);
        assertEquals(MapScreen.DEFAULT_TILE, p.canMove(-4, -1));
        // Facing the kind-53 merchant returns 1 - 53 and leaves the hero where he stands.
        assertEquals(-52, p.handleInput(-4, -1));
        assertEquals(x, p.leftX);
    }

    @Test
    public void monstersChaseAndAShockSlowsThemUntilItWearsOff() throws Exception {
        GameCanvas c = Phone.nearMonster();
        Fighter p = Phone.player(c);
        Fighter[] s = Phone.sprites(c);
        Fighter m = s[0];
        // nearMonster leaves the hero adjacent, so the monster is touching, not just near, and
        // turns left to face him.
        assertEquals(0, m.isNear(0, p));
        assertEquals(-3, m.pickFacing());
        p.moveTo(m.leftX - 48, m.bottomY);
        // 48 pixels away is exactly the chase range without touching; 240 is out of range.
        assertEquals(1, m.isNear(0, p));
        p.moveTo(m.leftX - 240, m.bottomY);
        assertEquals(0, m.isNear(0, p));
        p.moveTo(m.leftX - 48, m.bottomY);
        m.hp = 1000;
        Skill shock = p.skills[3];
        shock.configure(1, shock.maxLevel, shock.requirement, shock.baseValue);
        p.energy = 100;
        p.useSkill(3, s, true);
        assertEquals(100 - shock.requirement, p.energy);
        assertEquals(1000 - shock.cost, m.hp);
        assertTrue((m.statusFlags & 2) != 0);
        // The slow is set once, so the step stays 3 four frames later even though the slow bit
        // clears only after the skill's duration.
        assertEquals(3, m.step);
        Phone.tick(c, 4);
        assertEquals(3, m.step);
        Phone.tick(c, shock.duration);
        assertEquals(0, m.statusFlags & 2);
    }
}
