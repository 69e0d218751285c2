/*
 * Models every character on a map: the hero, monsters and NPCs, each with its position, hit
 * points, facing and timed status effects. Each frame the game calls handleInput to turn a key or
 * a monster's chosen direction into a walk, a swing or a result code, then calls update to tick
 * timers and pick the animation pose. Walking moves tile by tile and records each fighter's slot
 * index on the map's overlay layer, which canMove and spriteAhead read back to block movement and
 * find targets. Combat goes through attack, attackEnemy, useSkill and collectReward, which change
 * hit points, energy, experience and the shared quest flags.
 */
import app.ui.layer.Drawable;
import app.ui.layer.Layer;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图上的角色：主角(类型0)、魔物(1-5)与NPC(51-56)
 */
public class Fighter extends Layer implements Drawable {

    /**
     * Static, so every Fighter shares one map; each constructor call overwrites it with the map it
     * was given.
     */
    public static MapScreen map = null; //当前地图
    public static String[] titles = new String[]{"勇士", "诞蛋旦", "血蝙蝠", "黑法师", "雪狼", "假冒大使"};
    private static final int SIZE = 24; //身体方框的尺寸
    private static final int FRAME_HEIGHT = 32; //每帧图像的高度
    private static final int SWING = 6; //一次挥击的帧数
    private static final int CHASE_RANGE = 48; //魔物的追击范围
    private static final int STORM = 30; //幻影风暴持续的帧数
    private static Random random = new Random();

    /**
     * Values below 50 are monsters and values above 50 are NPCs, a split checked by attack,
     * hitAround and paint.
     */
    public int kind; //类型
    public int level; //等级
    public int hp; //生命
    public int exp; //本级经验
    public int gold; //金钱；NPC为任务字(id << 16 | 角色)
    public int look; //NPC的外观（NPC图像中的列）
    public int energy; //怒值 0-100
    public int state; //0 站立或行走，1 攻击，小于0 死亡中
    public int frame; //0 站在整格上，大于0 为移动中的步数
    public int facing = -2; //朝向 -1上 -2下 -3左 -4右
    public int step = 4; //每次移动的像素
    public int statusFlags; //位0 回血，位1 减速，位2 狂热，位3 流血
    public int leftX; //方框左边x
    public int bottomY; //方框底边y
    public String message = ""; //屏幕提示
    public Image effectImage; //技能效果图像
    public Skill[] skills; //技能
    /**
     * Each slot packs a key code in the high half and an index into skills in the low half;
     * indexOfSkill scans only the first five slots.
     */
    public int[] skillSlots; //快捷栏：按键 << 16 | 技能索引，第6格为苹果
    public int[] items; //物品：id << 16 | 数量
    public int[] equipment; //装备的武器和防具：id << 16

    private boolean isPlayer;
    private int index = -1; //在精灵数组中的索引
    private Fighter hero; //主角
    private Fighter[] others; //当前地图的精灵
    private int swing; //挥击计数
    private int castKey; //挥击结束时释放技能的按键，0为普通攻击
    private int pose; //动画帧：0 站立，1 迈步，2 攻击
    /**
     * Indexed by status bit, so timers[3] counts down bleeding; a bit is cleared in update once
     * its timer reaches zero.
     */
    private int[] timers = new int[4]; //各状态位剩余的帧数
    private int healLeft; //尚未恢复的生命
    private int dotDamage; //流血每秒的伤害
    private int effectTime; //技能效果剩余的帧数
    private int effectSkill; //正在显示效果的技能

    /**
     * The player gets a faster step of 8 pixels, seven skills, a 24-slot inventory and two
     * equipment slots, with key '1' bound to skill index 0 and full hp. Monsters get hp from their
     * level, while NPCs keep hp 0 and so are never valid attack targets.
     */
    public Fighter(int type, int order, MapScreen map, Image image, boolean isPlayer, int level) {
        super(isPlayer ? "HERO" : "SPRITE", TYPE_CUSTOM, image, 128, 128, order, false);
        Fighter.map = map;
        this.kind = type;
        this.isPlayer = isPlayer;
        this.level = level;
        if (isPlayer) {
            step = 8;
            skills = new Skill[]{new Skill(1), new Skill(201), new Skill(2), new Skill(3), new Skill(4), new Skill(301), new Skill(202)};
            skillSlots = new int[6];
            skillSlots[0] = '1' << 16;
            items = new int[24];
            equipment = new int[2];
            hp = maxHp();
        } else if (type < 50) {
            hp = maxHpFor(level);
        }
    }

    public int maxHp() {
        return 80 + 20 * level;
    }

    //魔物满血
    public int maxHpFor(int level) {
        return 10 + 10 * level;
    }

    /**
     * Level 1 needs 20 + 80 = 100 experience and level 2 needs 160; levelUp subtracts this and
     * carries the rest.
     */
    public int expToNextLevel() {
        return 20 * level * level + 80;
    }

    /**
     * Only valid for the player, since equipment and skills are set only in the player branch of
     * the constructor. skills[0] serves as the lookup for the equipped weapon's stats; with no
     * weapon at level 1 the range is 4 to 7.
     */
    public int minDamage() {
        return 2 * level + 2 + (equipment[0] != 0 ? skills[0].minAttack(equipment[0] >> 16) : 0);
    }

    public int maxDamage() {
        return 3 * level + 4 + (equipment[0] != 0 ? skills[0].maxAttack(equipment[0] >> 16) : 0);
    }

    //防御
    public int defense() {
        // The armour's id sits in the high half of equipment[1]; attackEnemy halves the total
        // while frenzy is active.
        return 2 * level + (equipment[1] != 0 ? skills[0].defense(equipment[1] >> 16) : 0);
    }

    /**
     * bottomY is the last pixel row of the box, so a box ending on row 311 starts on row 288.
     */
    public int topY() {
        return bottomY - SIZE + 1;
    }

    public int frameWidth() {
        return SIZE;
    }

    public int frameHeight() {
        return FRAME_HEIGHT;
    }

    /**
     * 放到指定位置；主角同时把镜头移到自己周围并重画地图
     */
    public void moveTo(int x, int y) {
        leftX = x;
        bottomY = y;
        frame = 0;
        if (isPlayer) {
            map.scrollX = Math.max(0, Math.min(x - 2 * SIZE, map.mapWidth - 128));
            map.scrollY = Math.max(0, Math.min(topY() - 2 * SIZE, map.mapHeight - 128));
            map.repaintAll(true);
        }
    }

    //方框前方d像素处的x，edge为true时从方框边缘算起，否则从中心
    public int nextX(int dir, int d, boolean edge) {
        int x = leftX + SIZE / 2;
        if (dir == -3) {
            x -= edge ? SIZE / 2 + d : d;
        } else if (dir == -4) {
            x += edge ? SIZE / 2 - 1 + d : d;
        }
        return x;
    }

    public int nextY(int dir, int d, boolean edge) {
        int y = topY() + SIZE / 2;
        if (dir == -1) {
            y -= edge ? SIZE / 2 + d : d;
        } else if (dir == -2) {
            y += edge ? SIZE / 2 - 1 + d : d;
        }
        return y;
    }

    //返回 7 时该方向不可走，否则为前方的图素
    public int canMove(int dir, int index) {
        if (dir < -4 || dir > -1) {
            return MapScreen.DEFAULT_TILE;
        }
        int x = nextX(dir, 1, true);
        int y = nextY(dir, 1, true);
        if (x < 0 || y < 0 || x >= map.mapWidth || y >= map.mapHeight) {
            return MapScreen.DEFAULT_TILE;
        }
        byte tile = map.getTile(x, y, false);
        byte mark = map.getTile(x, y, true);
        if (tile >= MapScreen.DEFAULT_TILE || (mark != -10 && mark != index)) {
            return MapScreen.DEFAULT_TILE;
        }
        return tile;
    }

    //主角在追击范围内但还未贴近时返回1
    public int isNear(int index, Fighter player) {
        if (player.state < 0 || Math.abs(player.leftX - leftX) + Math.abs(player.bottomY - bottomY) > CHASE_RANGE) {
            return 0;
        }
        return touches(towards(player), player) ? 0 : 1;
    }

    /**
     * Only an idle monster chooses: it turns towards an adjacent living hero and otherwise picks
     * one of the four directions at random.
     */
    public int pickFacing() {
        if (isPlayer || frame > 0) {
            return facing;
        }
        if (hero != null && hero.state >= 0 && touches(towards(hero), hero)) {
            return towards(hero);
        }
        return -1 - random.nextInt(4);
    }

    /**
     * 一次动作。index为-1时是主角：返回0表示移动了，1 - NPC类型表示前方是NPC，
     * -1000000请求重建画面；攻击中返回0，挥击结束返回1(普通攻击)或2 + 按键(技能)。
     * 魔物：向dir走一步，主角在前方时攻击，命中时返回1。
     */
    public int handleInput(int dir, int index) {
        if (state < 0) {
            return -1;
        }
        if (index >= 0) {
            return act(dir, index);
        }
        if (dir == '6') {
            drink();
        }
        if (map.needsRedraw) {
            map.needsRedraw = false;
            return -1000000;
        }
        if (state == 1) {
            // A swing lasts swingFrames calls; the result encodes the key, so a skill on key '1'
            // (49) ends with 51.
            if (++swing < swingFrames()) {
                return 0;
            }
            state = 0;
            swing = 0;
            return castKey == 0 ? 1 : 2 + castKey;
        }
        if (frame > 0) {
            return walk(facing, index);
        }
        if (dir >= -4 && dir <= -1) {
            facing = dir;
            Fighter f = spriteAhead();
            if (f != null) {
                if (f.kind > 50) {
                    return 1 - f.kind;
                }
                if (f.hp > 0) {
                    startSwing(0);
                }
                return -1;
            }
            return canMove(dir, index) == MapScreen.DEFAULT_TILE ? -1 : walk(dir, index);
        }
        if (dir == -5) {
            startSwing(0);
        } else if (dir >= '1' && dir <= '5' && findSkill(dir) >= 0) {
            startSwing(dir);
        }
        return -1;
    }

    //魔物的动作
    private int act(int dir, int index) {
        if (frame > 0) {
            return walk(facing, index);
        }
        if (dir < -4 || dir > -1) {
            return -1;
        }
        facing = dir;
        if (hero != null && hero.state >= 0 && touches(dir, hero)) {
            if (state == 0) {
                startSwing(0);
            }
            if (++swing < 5 * SWING / 2) {
                return 0;
            }
            state = 0;
            return 1;
        }
        state = 0;
        return canMove(dir, index) == MapScreen.DEFAULT_TILE ? -1 : walk(dir, index);
    }

    private void startSwing(int key) {
        state = 1;
        swing = 0;
        castKey = key;
    }

    //狂热呐喊期间挥击更快
    private int swingFrames() {
        // Frenzy (bit 2) divides the swing length by 1 + its skill level, so level 1 gives 3
        // frames and level 2 gives 2.
        return (statusFlags & 4) != 0 ? SWING / (1 + skills[5].level) : SWING;
    }

    //向dir走step像素（不越过下一格），走完一格时frame归0
    private int walk(int dir, int index) {
        int dx = dir == -3 ? -1 : (dir == -4 ? 1 : 0);
        int dy = dir == -1 ? -1 : (dir == -2 ? 1 : 0);
        int offset = dx != 0 ? leftX % SIZE : (bottomY + 1) % SIZE;
        int left = dx + dy > 0 ? SIZE - offset : (offset == 0 ? SIZE : offset);
        int d = Math.min(step, left);
        // The old corners are cleared before moving and the new ones marked afterwards, so the
        // overlay always holds the current position; only sprites with an index (index >= 0) do
        // this.
        if (index >= 0) {
            mark(index, false);
        }
        leftX += dx * d;
        bottomY += dy * d;
        if (index >= 0) {
            mark(index, true);
        }
        frame = (leftX % SIZE == 0 && (bottomY + 1) % SIZE == 0) ? 0 : frame + 1;
        return 0;
    }

    //在覆盖层上标记(或清除)方框四角所在的格子
    private void mark(int index, boolean set) {
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i chooses the left or right column and bit 1 the top or bottom row, giving
            // the box's four corner pixels.
            int x = leftX + (i & 1) * (SIZE - 1);
            int y = topY() + (i >> 1) * (SIZE - 1);
            if (set) {
                // replaceTile is given -10 then the index when marking and the reverse when
                // clearing, -10 being the value canMove treats as free.
                map.replaceTile(x, y, (byte) -10, (byte) index, true);
            } else {
                map.replaceTile(x, y, (byte) index, (byte) -10, true);
            }
        }
    }

    //向dir移动一格后的方框是否碰到p
    private boolean touches(int dir, Fighter p) {
        int x = leftX + (dir == -3 ? -SIZE : (dir == -4 ? SIZE : 0));
        int y = bottomY + (dir == -1 ? -SIZE : (dir == -2 ? SIZE : 0));
        // Overlap is strict on both axes, so boxes that only share an edge do not touch.
        return Math.abs(p.leftX - x) < SIZE && Math.abs(p.bottomY - y) < SIZE;
    }

    private int towards(Fighter p) {
        int dx = p.leftX - leftX;
        int dy = p.bottomY - bottomY;
        // The larger axis wins and a tie goes vertical, so a hero 24 left and 24 down gives -2.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? -4 : -3;
        }
        return dy > 0 ? -2 : -1;
    }

    //正前方的精灵
    private Fighter spriteAhead() {
        // The probe lies four pixels beyond the facing edge, and the overlay value there is the
        // slot index that update and walk wrote.
        byte i = map.getTile(nextX(facing, 4, true), nextY(facing, 4, true), true);
        return (i >= 0 && others != null && i < others.length) ? others[i] : null;
    }

    private void setStatus(int bit, int frames) {
        statusFlags |= 1 << bit;
        timers[bit] = frames;
    }

    /**
     * 每帧调用：主角传入精灵数组以标记覆盖层；定时效果与行走动画
     */
    public void update(Fighter player, int animIndex, Fighter[] sprites) {
        // Only the hero's call passes sprites; it remembers the array and renumbers and re-marks
        // every sprite each frame.
        hero = player;
        if (sprites != null) {
            others = sprites;
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].index = i;
                    sprites[i].mark(i, true);
                }
            }
        }
        if ((statusFlags & 1) != 0) {
            // Dividing the remaining heal by the remaining frames spreads it evenly: an apple with
            // id 1 gives 150 over 150 frames, one point per frame.
            int h = healLeft / timers[0];
            healLeft -= h;
            hp = Math.min(maxHp(), hp + h);
        }
        // The bleed hits when timers[3] - 1 is a multiple of 10, once every ten frames, before the
        // timer is decremented below. It goes through the hero's attack with skill id 2 and no
        // weapon, so the damage is just dotDamage and gives no energy.
        if ((statusFlags & 8) != 0 && (timers[3] - 1) % 10 == 0) {
            player.attack(this, dotDamage, 2, 0);
        }
        for (int b = 0; b < timers.length; b++) {
            if ((statusFlags & (1 << b)) != 0 && --timers[b] <= 0) {
                statusFlags &= ~(1 << b);
            }
        }
        if (effectTime > 0) {
            effectTime--;
            // A 30-frame storm reaches multiples of 10 at 20, 10 and 0, hitting nearby monsters
            // three times.
            if (effectSkill == 4 && effectTime % 10 == 0) {
                hitAround(skills[4]);
            }
        }
        // While walking, the pose alternates between 0 and 1 every two animation ticks; a swing
        // always shows pose 2.
        pose = state == 1 ? 2 : (frame > 0 ? animIndex / 2 % 2 : 0);
    }

    //快捷栏上该键对应且怒值足够的已学技能，否则小于0
    public int findSkill(int key) {
        int i = indexOfSkill(key);
        if (i >= 0 && skills[i].level > 0 && energy >= skills[i].requirement) {
            return i;
        }
        return -1;
    }

    public int indexOfSkill(int key) {
        for (int i = 0; i < 5; i++) {
            if (skillSlots[i] != 0 && skillSlots[i] >> 16 == key) {
                return skillSlots[i] & 0xFFFF;
            }
        }
        return -1;
    }

    /**
     * 释放技能，spend为true时消耗怒值
     */
    public void useSkill(int index, Fighter[] sprites, boolean spend) {
        if (index < 0) {
            return;
        }
        Skill s = skills[index];
        if (spend) {
            energy -= s.requirement;
        }
        // The target is taken four pixels in front, using the sprite array just passed. Skill 4
        // shows its effect for 30 frames and does its damage from update; ids with no case here
        // only start the effect timer.
        others = sprites;
        effectSkill = s.skillId;
        effectTime = s.skillId == 4 ? STORM : 5;
        Fighter f = spriteAhead();
        switch (s.skillId) {
            case 1://雷霆一击
                // Weapon damage is added and the skill id is not 0, so this hit neither gains
                // energy nor can trigger the weakness bonus.
                attack(f, s.cost, 1, 1);
                break;
            case 2://割裂伤口
                if (f != null && f.kind < 50 && f.hp > 0) {
                    f.dotDamage = s.cost;
                    f.setStatus(3, s.duration);
                }
                break;
            case 3://震荡大地
                hitAround(s);
                break;
            case 301://狂热呐喊
                setStatus(2, s.duration);
                break;
        }
    }

    //范围内的魔物受到技能伤害，震荡大地同时减速
    private void hitAround(Skill s) {
        for (int i = 0; others != null && i < others.length; i++) {
            Fighter m = others[i];
            // The range is a square around leftX and bottomY, not a circle.
            if (m != null && m.kind < 50 && m.hp > 0 && Math.abs(m.leftX - leftX) <= s.range && Math.abs(m.bottomY - bottomY) <= s.range) {
                attack(m, s.cost, s.skillId, 0);
                if (s.skillId == 3) {
                    m.setStatus(1, s.duration);
                    // A monster's normal step is 4, so a 25 percent slow gives 4 * 75 / 100 = 3,
                    // never below 1; the shown code never changes step back when the slow bit
                    // clears.
                    m.step = Math.max(1, 4 * (100 - s.slowPercent) / 100);
                }
            }
        }
    }

    //喝下快捷栏第6格的苹果，15秒内持续恢复生命
    private void drink() {
        // The low half of hotbar slot 6 holds the apple's item id; 0 means none is set and nothing
        // happens.
        int id = skillSlots[5] & 0xFFFF;
        for (int i = 0; id != 0 && i < items.length; i++) {
            if (items[i] >> 16 == id) {
                // A higher id heals more: id 1 restores 150, id 2 restores 250, over 150 frames.
                healLeft = 50 + 100 * id;
                setStatus(0, 150);
                // The decrement lowers the count in the low half; when it reaches zero the stack
                // is removed and needsRedraw makes handleInput return -1000000 in the same call.
                if ((--items[i] & 0xFFFF) == 0) {
                    removeItem(id);
                    skillSlots[5] = 0;
                    map.needsRedraw = true;
                }
                return;
            }
        }
    }

    /**
     * 主角的攻击：bonus为附加伤害，skill为技能id(0为普通攻击)，weapon为1时计入武器伤害
     */
    public void attack(Fighter target, int bonus, int skill, int weapon) {
        if (target == null || target.kind > 50 || target.hp <= 0) {
            return;
        }
        int damage = bonus;
        if (weapon == 1) {
            // The roll is inclusive of both ends: with min 4 and max 7 it adds 4 to 7.
            damage += minDamage() + random.nextInt(maxDamage() - minDamage() + 1);
        }
        // Only a normal attack can trigger the weakness multiplier and gives 5 energy, capped at
        // 100.
        if (skill == 0) {
            //弱点洞察
            if (skills[6].level > 0 && random.nextInt(100) < skills[6].percent) {
                damage = damage * skills[6].bonusDamage / 100;
            }
            energy = Math.min(100, energy + 5);
        }
        target.hp -= damage;
        if (target.hp <= 0) {
            target.hp = 0;
            target.state = -1;
        }
        // The high half is 30 and the low half the target's slot index.
        map.hudTarget = 30 << 16 | target.index;
    }

    //魔物对主角的攻击
    public void attackEnemy(Fighter player) {
        if (player.state < 0) {
            return;
        }
        //战斗洞察
        if (player.skills[1].level > 0 && random.nextInt(100) < player.skills[1].percent) {
            return;
        }
        int defense = player.defense();
        if ((player.statusFlags & 4) != 0) {
            defense /= 2;
        }
        // r is 0 to level, so a level 3 monster rolling 1 gives 1 + 4 / 2 = 3, scaled by 100 /
        // (100 + defense): with defense 12 that is 300 / 112 = 2. The result is at least 1.
        player.hp -= Math.max(1, (1 + (level + random.nextInt(level + 1)) / 2) * 100 / (100 + defense));
        if (player.hp <= 0) {
            player.hp = 0;
            player.state = -1;
        }
    }

    /**
     * 魔物死亡后的奖励：经验、金钱、任务计数与任务物品
     */
    public void collectReward(Fighter dying) {
        // A level 1 kill gives 10 experience and 3 or 4 gold.
        int e = 2 * dying.level * dying.level + 8;
        int g = 2 * dying.level + 1 + random.nextInt(dying.level + 1);
        exp += e;
        gold += g;
        message = "经验+" + e + " 金钱+" + g;
        int[] flags = GameCanvas.flags;
        for (int i = 1; i <= 2; i++) {
            //flags[3]为两行目标魔物的等级（收集任务为掉落物品的魔物等级）
            int from = i == 1 ? flags[3] >> 16 : flags[3] & 0xFFFF;
            // When the low half of flags[0] is 1, the first row whose high half matches the
            // monster's kind and level and still has a count loses one, and the loop ends.
            if ((flags[0] & 0xFFFF) == 1 && flags[i] >> 16 == dying.kind && dying.level == from && (flags[i] & 0xFFFF) > 0) {
                flags[i]--;
                break;
            }
            int item = flags[i] >> 16;
            // When the low half of flags[0] is 2, the high half is an item id; item 601 drops 70
            // percent of the time, 602 30 percent, anything else always, and the name is added to
            // the message only if addItem succeeded.
            int chance = item == 601 ? 70 : (item == 602 ? 30 : 100);
            if ((flags[0] & 0xFFFF) == 2 && item != 0 && dying.level == from && random.nextInt(100) < chance && addItem(item) == 0) {
                message += " " + skills[0].getItemName(item);
            }
        }
        levelUp();
    }

    public void levelUp() {
        // A loop, so a large gain can raise several levels at once; each sets hp to full.
        while (exp >= expToNextLevel()) {
            exp -= expToNextLevel();
            level++;
            hp = maxHp();
            message = "升级了！等级 " + level;
        }
    }

    //返回 0 已加入，1 该物品已满，2 物品栏已满
    public int addItem(int id) {
        int i;
        // An existing stack is checked first, and a stack already at 99 returns 1 even if an empty
        // slot remains.
        for (i = 0; i < items.length; i++) {
            if (items[i] >> 16 == id) {
                if ((items[i] & 0xFFFF) >= 99) {
                    return 1;
                }
                items[i]++;
                return 0;
            }
        }
        for (i = 0; i < items.length; i++) {
            if (items[i] == 0) {
                // New stacks start at count 1 in the first empty slot.
                items[i] = id << 16 | 1;
                return 0;
            }
        }
        return 2;
    }

    //移除物品，后面的物品前移
    public void removeItem(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] >> 16 == id) {
                // The whole stack is dropped whatever its count, and later slots shift left to
                // keep their order.
                System.arraycopy(items, i + 1, items, i, items.length - i - 1);
                items[items.length - 1] = 0;
                return;
            }
        }
    }

    /**
     * 绘制当前帧：列为动画帧(NPC为外观)，行为朝向；不遮挡底部的快捷栏
     */
    public void paint(Graphics g) {
        Image img = (Image) content;
        if (img == null) {
            return;
        }
        int x = leftX - map.scrollX;
        // The frame is 32 rows tall and its bottom lines up with the box's, so 8 pixels stick up
        // above the 24-pixel box.
        int y = bottomY + 1 - FRAME_HEIGHT - map.scrollY;
        int col = kind > 50 ? look : pose;
        // Facing -1 to -4 maps to sheet rows 0 to 3, while NPCs always use row 0 and pick their
        // column from look.
        int row = kind > 50 ? 0 : -1 - facing;
        g.setClip(x, y, SIZE, FRAME_HEIGHT);
        // Clipped to the sprite's cell and to the screen minus its bottom 21 rows.
        g.clipRect(0, 0, canvasWidth, canvasHeight - 21);
        g.drawImage(img, x - col * SIZE, y - row * FRAME_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    //主角正在释放的技能效果
    public void paintEffect(Graphics g) {
        if (effectTime > 0 && effectImage != null) {
            g.setClip(0, 0, canvasWidth, canvasHeight - 21);
            g.drawImage(effectImage, leftX + SIZE / 2 - map.scrollX, topY() + SIZE / 2 - map.scrollY, Graphics.HCENTER | Graphics.VCENTER);
            // The clip is reset to the full canvas because the next painter relies on it.
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    public void release() {
        content = null;
        effectImage = null;
        hero = null;
        others = null;
    }
}
