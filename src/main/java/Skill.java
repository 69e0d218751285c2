/**
 * Holds one learnable combat skill, chosen by a numeric id, and also formats names, descriptions,
 * stats and prices for inventory items keyed by integer ids. The constructor seeds per-id defaults
 * through configure and then overrides some of those fields. configure recomputes the
 * level-dependent fields, such as cost, duration, percent and the slow values. upgrade ties these
 * together: it checks the fighter's level against requiredLevel and gold against computeCost,
 * charges the gold, raises level and reruns configure. The item helpers read none of the skill
 * fields; each derives its result from the id passed in, with ranges splitting potions, weapons,
 * armour and materials.
 */
public class Skill
{

  /**
   * Selects the branch in every switch; ids other than 1-4, 201, 202 and 301 keep all fields at
   * zero and get null from getName.
   */
  public int skillId;
  public int level;
  public int maxLevel;
  public int requirement;
  public int baseValue;
  public int cost;
  public int range;
  /**
   * Counted in tenths of a second, since describe divides it by 10 for the seconds shown; 50 reads
   * as 5.
   */
  public int duration;
  public int percent;
  public int bonusDamage;
  public int slowPercent;
  public int slowSpeed;

  /**
   * configure runs first, and its results are then partly overwritten. For id 1, configure sets
   * level 1 and cost 2 * requiredLevel() = 2 * (1 + 1*7) = 16, which is then replaced by 10. Id 3
   * gets slowPercent 10 from the level-0 formula and then 20.
   */
  public Skill(int id)
  {
    level = 0;
    cost = 0;
    range = 0;
    duration = 0;
    percent = 0;
    bonusDamage = 0;
    slowPercent = 0;
    slowSpeed = 0;
    skillId = id;
    switch(id)
    {
    case 1:
      configure(1, 8, 15, 1);
      cost = 10;
      return;

    case 2:
      configure(0, 7, 6, 4);
      cost = 8;
      return;

    case 3:
      configure(0, 3, 20, 6);
      cost = 9;
      slowPercent = 20;
      duration = 50;
      range = 48;
      return;

    case 4:
      configure(0, 6, 15, 8);
      cost = 20;
      range = 48;
      return;

    case 201: 
      configure(0, 5, 0, 10);
      return;

    case 202: 
      configure(0, 7, 0, 15);
      bonusDamage = 150;
      return;

    case 301: 
      configure(0, 5, 18, 13);
      slowPercent = 6;
      return;

    default:
      return;
    }
  }

  /**
   * Only asks the JVM to collect garbage; the request may do nothing and leaves this skill
   * unchanged.
   */
  public void collectGarbage()
  {
    System.gc();
  }

  /**
   * Unknown ids leave s null, so callers get null rather than an empty string.
   */
  public String getName()
  {
    String s = null;
    switch(skillId)
    {
    case 1:
      s = "雷霆一击";
      break;

    case 2:
      s = "割裂伤口";
      break;

    case 3:
      s = "震荡大地";
      break;

    case 4:
      s = "幻影风暴";
      break;

    case 201: 
      s = "战斗洞察";
      break;

    case 202: 
      s = "弱点洞察";
      break;

    case 301: 
      s = "狂热呐喊";
      break;
    }
    return s;
  }

  /**
   * The arguments are stored before the switch because id 1's cost calls requiredLevel, which
   * reads level, maxLevel and baseValue. Fields an id's case does not set keep their values, so
   * constructor overrides such as range survive later calls from upgrade.
   */
  public void configure(int lv, int maxLv, int req, int val)
  {
    level = lv;
    maxLevel = maxLv;
    requirement = req;
    baseValue = val;
    switch(skillId)
    {
    case 1:
      cost = 2 * requiredLevel();
      break;

    case 2:
      duration = 60;
      cost = 5 * level;
      break;

    case 4:
      cost = 20 * level;
      break;

    case 3:
      cost = 9 * level;
      duration = 50 + 10 * level;
      slowPercent = 20 + 10 * (level - 1);
      break;

    case 201: 
      percent = 5 * level;
      break;

    case 202: 
      // Integer division steps these every two levels: level 3 gives percent 10 + 5*1 = 15 and
      // bonusDamage 150 + 1*50 = 200. At level 0, (-1)/2 truncates to 0, so bonusDamage stays 150.
      percent = 10 + 5 * (level / 2);
      bonusDamage = 150 + ((level - 1) / 2) * 50;
      break;

    case 301: 
      duration = 50;
      slowSpeed = 25;
      // Falls by one per level, from 7 at level 0 to 2 at maximum level 5.
      slowPercent = 7 - level;
      break;
    }
  }

  // Player level needed to learn the next level of this skill; -1 past the maximum.
  public int requiredLevel()
  {
    int i = -1;
    int j;
    // At or above the maximum, the step count is held at level - 1, so the last level repeats the
    // previous value. For id 2 (base 4, step 6), level 2 gives 4 + 2*6 = 16, and levels 6 and 7
    // both give 4 + 6*6 = 40.
    if(level >= maxLevel)
      j = level - 1;
    else
      j = level;
    // Level 0 needs only baseValue; an id without a case returns -1 once level is above 0.
    if(level == 0)
      i = baseValue;
    else
    if(level <= maxLevel)
      switch(skillId)
      {
      case 1:
        i = baseValue + j * 7;
        break;

      case 2:
        i = baseValue + j * 6;
        break;

      case 3:
        i = baseValue + j * 8;
        break;

      case 4:
        i = baseValue + j * 10;
        break;

      case 201: 
        i = baseValue + j * 10;
        break;

      case 202: 
        i = baseValue + j * 11;
        break;

      case 301: 
        i = baseValue + j * 10;
        break;
      }
    return i;
  }

  /**
   * Gold price of the next level is 2 to the power of the current level times a per-id factor. Id
   * 4 at level 3 costs 8 * 70 = 560, and an id without a case pays only the power of two.
   */
  public int computeCost()
  {
    int i = 1;
    for(int j = 1; j <= level; j++)
      i *= 2;

    switch(skillId)
    {
    case 1:
      i *= 50;
      break;

    case 2:
      i *= 40;
      break;

    case 3:
      i *= 50;
      break;

    case 4:
      i *= 70;
      break;

    case 201: 
      i *= 80;
      break;

    case 202: 
      i *= 80;
      break;

    case 301: 
      i *= 100;
      break;
    }
    return i;
  }

  /**
   * Ids 1-4 quote the current cost as their damage figure.
   */
  public String describe()
  {
    String s = "";
    int multiplier = 0;
    int i = percent;
    switch(skillId)
    {
    case 1:
      s = "使攻击附加 " + cost + " 点伤害";
      break;

    case 2:
      s = "每秒内造成 " + cost + "点 持续伤害,持续6秒";
      break;

    case 4:
      s = "对周围敌人持续造成每秒 " + cost + " 点伤害";
      break;

    case 3:
      s = "对周围敌人造成 " + cost + "点 伤害，并减漫移动速度 " + slowPercent + "% ,持续 " + duration / 10 + "秒";
      break;

    case 201: 
      // A zero percent is shown as the first-level value, 5, so an unlearned skill still shows
      // what learning it gives.
      if(i == 0)
        i = 5;
      s = "增加 " + i + "% 几率使敌人近身攻击无效";
      break;

    case 202: 
      if(i == 0)
        i = 10;
      s = i + "% 几率普通攻击造成 " + bonusDamage + "% 伤害";
      break;

    case 301: 
      if(level == 0)
        multiplier = 1;
      else
        multiplier = level;
      s = "5秒内防御减少50%增加攻击速度 " + multiplier * 100 + "%";
      break;
    }
    // The next-level requirement is appended only while the skill can still rise.
    if(level < maxLevel)
    {
      s = s + "学习下级技能需要 " + requiredLevel() + " 级";
    }
    return s;
  }

  /**
   * The price is read before level rises, so the charge is for the level being left; configure
   * then recomputes derived fields. For id 1 at level 1, a level-8 fighter pays 2 * 50 = 100 and
   * ends at level 2 with cost 2 * (1 + 2*7) = 30. When any check fails, the method changes nothing
   * and returns false.
   */
  public boolean upgrade(Fighter p)
  {
    boolean flag = false;
    if(p.level >= requiredLevel() && p.gold >= computeCost() && level < maxLevel)
    {
      p.gold -= computeCost();
      level++;
      configure(level, maxLevel, requirement, baseValue);
      flag = true;
    }
    return flag;
  }

  // Item ids: 1-200 potions, 201-400 weapons, 401-600 armour, above 600 materials.
  public String getItemName(int i)
  {
    String s = "";
    if(i > 600)
    {
      String materials[] = {
        "赤铜矿", "圣诞水晶", "魔物的蛋", "神奇魔水"
      };
      s = materials[i - 601];
      materials = null;
    } else
    if(i > 400)
    {
      String armors[] = {
        "布衬衫", "兽皮背心", "硬皮甲", "鳞片甲", "链甲", "板甲", "金丝甲", "合金板甲", "魔晶甲", "龙神甲"
      };
      // Each base armour spans five consecutive ids, so 413 maps to index (413 - 401) / 5 = 2.
      s = armors[(i - 401) / 5];
      armors = null;
    } else
    if(i > 200)
    {
      String weapons[] = {
        "短剑", "铁剑", "阔剑", "重剑", "刺突剑", "冠军剑", "圣诞佩剑", "秘银剑", "雷神剑", "日光剑"
      };
      s = weapons[(i - 201) / 5];
      weapons = null;
    } else
    if(i > 0 && i <= 200)
    {
      // Ids 1-5 pick a size; ids 0 and below match no branch and return an empty string.
      int j = i - 1;
      String sizes[] = {
        "小", "中", "大", "超大", "巨型"
      };
      s = sizes[j] + "苹果";
      sizes = null;
    }
    if(i > 200 && i <= 600)
    {
      // The offset within a five-id tier is the enhancement count: 413 gives (13 - 1) % 5 = 2 and
      // a "+2" suffix, while a tier's first id, such as 401, gets none.
      int enhancement = (i % 200 - 1) % 5;
      if(enhancement > 0)
        s = s + "+" + String.valueOf(enhancement);
    }
    return s;
  }

  public int getRequiredLevel(int i)
  {
    // Five ids per tier and five levels per tier: 413 gives 1 + (12 / 5) * 5 = 11 and 207 gives 6,
    // so enhancements share their tier's requirement.
    return 1 + ((i % 200 - 1) / 5) * 5;
  }

  public String getItemDescription(int i)
  {
    String s = "";
    if(i > 600)
    {
      String materials[] = {
        "一种暗红色的铜矿石，常用来铸兵器", "魔法水晶的小块结晶，散发着幻梦般的迷人光彩", "魔物的蛋，据说有药用价值", "神奇魔水，放射七彩光芒，漂亮又珍贵"
      };
      s = materials[i - 601];
      materials = null;
    } else
    if(i > 400)
    {
      String armors[] = {
        "普通布衣服，出于体面的需要高过其提供的身体保护", "用野兽软皮缝制，穿着舒适，并能提供一定防护", "用质地坚硬的动物皮加工成，能防护一些轻微伤害", "用有坚硬鳞片的水生怪物皮制作而成，轻便结实", "用金属环扣拼接而成，有不错的防护力", "用大块金属铸造的厚实装甲，能将身体全部很好保护起来", "用昂贵稀有金属线编织成的护身软甲，提供很好保护又不影响活动", "用坚硬的神奇合金材料制作的板甲，光泽和硬度的完美结合", "用罕见的整快大型魔法水晶切割而成，光彩夺目，坚硬无比", "传说用远古神龙的皮制成的宝甲，坚不可摧"
      };
      s = armors[(i - 401) / 5];
      s = s + "  防御: " + defense(i);
      s = s + "  需要等级: " + getRequiredLevel(i);
      armors = null;
    } else
    if(i > 200)
    {
      String weapons[] = {
        "威力不大，但携带方便的武器，魔幻大陆最常见的护身兵器", "标准样式的普通金属兵刃，胜在实用", "锋刃部分宽厚，给对手沉重压迫感", "放弃了锋利程度用强化铸造后的份量来给对手沉重打击", "刃身细窄，攻击轻灵迅捷  比较少见的奇异样式", "用稀有金属精心打造的锋利武器，常用来奖励给大陆最勇敢的战士", "铸造过程中加入了魔幻大陆的特产魔法水晶的剑不但坚硬而且有水晶的美丽光泽", "用神秘太空金属铸造，锋利无比，剑身散发眩目白光", "不知来历的神器，剑身有隐隐雷光闪动，蕴藏着似乎不可控制的力量", "不知来历的神器，放射出灼热刺目的光线的剑身仿佛在燃烧，有着不可意思的威力"
      };
      s = weapons[(i - 201) / 5];
      s = s + "攻击: " + minAttack(i) + "-" + maxAttack(i);
      s = s + "  需要等级: " + getRequiredLevel(i);
      weapons = null;
    } else
    if(i > 0 && i <= 200)
    {
      String potions[] = {
        "15秒内恢复150点生命", "15秒内恢复250点生命", "15秒内恢复350点生命", "15秒内恢复450点生命", "15秒内恢复550点生命"
      };
      s = potions[i - 1];
      potions = null;
    }
    if(i > 200 && i <= 600)
    {
      int enhancement = (i % 200 - 1) % 5;
      if(enhancement > 0)
        s = s + "  经过 " + String.valueOf(enhancement) + " 次强化";
    }
    return s;
  }

  /**
   * Attack grows by one per weapon id, enhancements included: id 207 gives a minimum of 9 and a
   * maximum of 18.
   */
  public int minAttack(int i)
  {
    return (i - 200) + 2;
  }

  public int maxAttack(int i)
  {
    return 2 * ((i - 200) + 2);
  }

  /**
   * Eight defense per armour id above 400: id 413 gives 104.
   */
  public int defense(int i)
  {
    return (i - 400) * 8;
  }

  public int getUpgradeCost(int i)
  {
    return 5 + i * 10;
  }

  public int getSellPrice(int i)
  {
    // Integer division drops any remainder: armour 413, worth 273, sells for 91.
    return getTotalValue(i) / 3;
  }

  /**
   * Materials are a flat 30, and weapons and armour scale with the id's offset from 200 or 400.
   * Potion i works out to 12 + 6 * i * (i - 1), so i = 3 is worth 48. Ids of 0 or below are worth
   * 0.
   */
  public int getTotalValue(int i)
  {
    int value = 0;
    if(i > 600)
      value = 30;
    else
    if(i > 400)
      value = (i - 400) * 7 * 3;
    else
    if(i > 200)
      value = (i - 200) * 6 * 3;
    else
    if(i > 0)
      value = 12 + (12 + 12 * (i - 1)) * (i - 1) / 2;
    return value;
  }
}
