public class Skill
{

  public int skillId;
  public int level;
  public int maxLevel;
  public int requirement;
  public int baseValue;
  public int cost;
  public int range;
  public int duration;
  public int percent;
  public int bonusDamage;
  public int slowPercent;
  public int slowSpeed;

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

  public void collectGarbage()
  {
    System.gc();
  }

  public String getName()
  {
    String s = null;
    switch(skillId)
    {
    case 1:
      s = "\u96F7\u9706\u4E00\u51FB";
      break;

    case 2:
      s = "\u5272\u88C2\u4F24\u53E3";
      break;

    case 3:
      s = "\u9707\u8361\u5927\u5730";
      break;

    case 4:
      s = "\u5E7B\u5F71\u98CE\u66B4";
      break;

    case 201: 
      s = "\u6218\u6597\u6D1E\u5BDF";
      break;

    case 202: 
      s = "\u5F31\u70B9\u6D1E\u5BDF";
      break;

    case 301: 
      s = "\u72C2\u70ED\u5450\u558A";
      break;
    }
    return s;
  }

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
      percent = 10 + 5 * (level / 2);
      bonusDamage = 150 + ((level - 1) / 2) * 50;
      break;

    case 301: 
      duration = 50;
      slowSpeed = 25;
      slowPercent = 7 - level;
      break;
    }
  }

  // Player level needed to learn the next level of this skill; -1 past the maximum.
  public int requiredLevel()
  {
    int i = -1;
    int j;
    if(level >= maxLevel)
      j = level - 1;
    else
      j = level;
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

  public String describe()
  {
    String s = "";
    int multiplier = 0;
    int i = percent;
    switch(skillId)
    {
    case 1:
      s = "\u4F7F\u653B\u51FB\u9644\u52A0 " + cost + " \u70B9\u4F24\u5BB3";
      break;

    case 2:
      s = "\u6BCF\u79D2\u5185\u9020\u6210 " + cost + "\u70B9 \u6301\u7EED\u4F24\u5BB3,\u6301\u7EED6\u79D2";
      break;

    case 4:
      s = "\u5BF9\u5468\u56F4\u654C\u4EBA\u6301\u7EED\u9020\u6210\u6BCF\u79D2 " + cost + " \u70B9\u4F24\u5BB3";
      break;

    case 3:
      s = "\u5BF9\u5468\u56F4\u654C\u4EBA\u9020\u6210 " + cost + "\u70B9 \u4F24\u5BB3\uFF0C\u5E76\u51CF\u6F2B\u79FB\u52A8\u901F\u5EA6 " + slowPercent + "% ,\u6301\u7EED " + duration / 10 + "\u79D2";
      break;

    case 201: 
      if(i == 0)
        i = 5;
      s = "\u589E\u52A0 " + i + "% \u51E0\u7387\u4F7F\u654C\u4EBA\u8FD1\u8EAB\u653B\u51FB\u65E0\u6548";
      break;

    case 202: 
      if(i == 0)
        i = 10;
      s = i + "% \u51E0\u7387\u666E\u901A\u653B\u51FB\u9020\u6210 " + bonusDamage + "% \u4F24\u5BB3";
      break;

    case 301: 
      if(level == 0)
        multiplier = 1;
      else
        multiplier = level;
      s = "5\u79D2\u5185\u9632\u5FA1\u51CF\u5C1150%\u589E\u52A0\u653B\u51FB\u901F\u5EA6 " + multiplier * 100 + "%";
      break;
    }
    if(level < maxLevel)
    {
      s = s + "\u5B66\u4E60\u4E0B\u7EA7\u6280\u80FD\u9700\u8981 " + requiredLevel() + " \u7EA7";
    }
    return s;
  }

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
        "\u8D64\u94DC\u77FF", "\u5723\u8BDE\u6C34\u6676", "\u9B54\u7269\u7684\u86CB", "\u795E\u5947\u9B54\u6C34"
      };
      s = materials[i - 601];
      materials = null;
    } else
    if(i > 400)
    {
      String armors[] = {
        "\u5E03\u886C\u886B", "\u517D\u76AE\u80CC\u5FC3", "\u786C\u76AE\u7532", "\u9CDE\u7247\u7532", "\u94FE\u7532", "\u677F\u7532", "\u91D1\u4E1D\u7532", "\u5408\u91D1\u677F\u7532", "\u9B54\u6676\u7532", "\u9F99\u795E\u7532"
      };
      s = armors[(i - 401) / 5];
      armors = null;
    } else
    if(i > 200)
    {
      String weapons[] = {
        "\u77ED\u5251", "\u94C1\u5251", "\u9614\u5251", "\u91CD\u5251", "\u523A\u7A81\u5251", "\u51A0\u519B\u5251", "\u5723\u8BDE\u4F69\u5251", "\u79D8\u94F6\u5251", "\u96F7\u795E\u5251", "\u65E5\u5149\u5251"
      };
      s = weapons[(i - 201) / 5];
      weapons = null;
    } else
    if(i > 0 && i <= 200)
    {
      int j = i - 1;
      String sizes[] = {
        "\u5C0F", "\u4E2D", "\u5927", "\u8D85\u5927", "\u5DE8\u578B"
      };
      s = sizes[j] + "\u82F9\u679C";
      sizes = null;
    }
    if(i > 200 && i <= 600)
    {
      int enhancement = (i % 200 - 1) % 5;
      if(enhancement > 0)
        s = s + "+" + String.valueOf(enhancement);
    }
    return s;
  }

  public int getRequiredLevel(int i)
  {
    return 1 + ((i % 200 - 1) / 5) * 5;
  }

  public String getItemDescription(int i)
  {
    String s = "";
    if(i > 600)
    {
      String materials[] = {
        "\u4E00\u79CD\u6697\u7EA2\u8272\u7684\u94DC\u77FF\u77F3\uFF0C\u5E38\u7528\u6765\u94F8\u5175\u5668", "\u9B54\u6CD5\u6C34\u6676\u7684\u5C0F\u5757\u7ED3\u6676\uFF0C\u6563\u53D1\u7740\u5E7B\u68A6\u822C\u7684\u8FF7\u4EBA\u5149\u5F69", "\u9B54\u7269\u7684\u86CB\uFF0C\u636E\u8BF4\u6709\u836F\u7528\u4EF7\u503C", "\u795E\u5947\u9B54\u6C34\uFF0C\u653E\u5C04\u4E03\u5F69\u5149\u8292\uFF0C\u6F02\u4EAE\u53C8\u73CD\u8D35"
      };
      s = materials[i - 601];
      materials = null;
    } else
    if(i > 400)
    {
      String armors[] = {
        "\u666E\u901A\u5E03\u8863\u670D\uFF0C\u51FA\u4E8E\u4F53\u9762\u7684\u9700\u8981\u9AD8\u8FC7\u5176\u63D0\u4F9B\u7684\u8EAB\u4F53\u4FDD\u62A4", "\u7528\u91CE\u517D\u8F6F\u76AE\u7F1D\u5236\uFF0C\u7A7F\u7740\u8212\u9002\uFF0C\u5E76\u80FD\u63D0\u4F9B\u4E00\u5B9A\u9632\u62A4", "\u7528\u8D28\u5730\u575A\u786C\u7684\u52A8\u7269\u76AE\u52A0\u5DE5\u6210\uFF0C\u80FD\u9632\u62A4\u4E00\u4E9B\u8F7B\u5FAE\u4F24\u5BB3", "\u7528\u6709\u575A\u786C\u9CDE\u7247\u7684\u6C34\u751F\u602A\u7269\u76AE\u5236\u4F5C\u800C\u6210\uFF0C\u8F7B\u4FBF\u7ED3\u5B9E", "\u7528\u91D1\u5C5E\u73AF\u6263\u62FC\u63A5\u800C\u6210\uFF0C\u6709\u4E0D\u9519\u7684\u9632\u62A4\u529B", "\u7528\u5927\u5757\u91D1\u5C5E\u94F8\u9020\u7684\u539A\u5B9E\u88C5\u7532\uFF0C\u80FD\u5C06\u8EAB\u4F53\u5168\u90E8\u5F88\u597D\u4FDD\u62A4\u8D77\u6765", "\u7528\u6602\u8D35\u7A00\u6709\u91D1\u5C5E\u7EBF\u7F16\u7EC7\u6210\u7684\u62A4\u8EAB\u8F6F\u7532\uFF0C\u63D0\u4F9B\u5F88\u597D\u4FDD\u62A4\u53C8\u4E0D\u5F71\u54CD\u6D3B\u52A8", "\u7528\u575A\u786C\u7684\u795E\u5947\u5408\u91D1\u6750\u6599\u5236\u4F5C\u7684\u677F\u7532\uFF0C\u5149\u6CFD\u548C\u786C\u5EA6\u7684\u5B8C\u7F8E\u7ED3\u5408", "\u7528\u7F55\u89C1\u7684\u6574\u5FEB\u5927\u578B\u9B54\u6CD5\u6C34\u6676\u5207\u5272\u800C\u6210\uFF0C\u5149\u5F69\u593A\u76EE\uFF0C\u575A\u786C\u65E0\u6BD4", "\u4F20\u8BF4\u7528\u8FDC\u53E4\u795E\u9F99\u7684\u76AE\u5236\u6210\u7684\u5B9D\u7532\uFF0C\u575A\u4E0D\u53EF\u6467"
      };
      s = armors[(i - 401) / 5];
      s = s + "  \u9632\u5FA1: " + defense(i);
      s = s + "  \u9700\u8981\u7B49\u7EA7: " + getRequiredLevel(i);
      armors = null;
    } else
    if(i > 200)
    {
      String weapons[] = {
        "\u5A01\u529B\u4E0D\u5927\uFF0C\u4F46\u643A\u5E26\u65B9\u4FBF\u7684\u6B66\u5668\uFF0C\u9B54\u5E7B\u5927\u9646\u6700\u5E38\u89C1\u7684\u62A4\u8EAB\u5175\u5668", "\u6807\u51C6\u6837\u5F0F\u7684\u666E\u901A\u91D1\u5C5E\u5175\u5203\uFF0C\u80DC\u5728\u5B9E\u7528", "\u950B\u5203\u90E8\u5206\u5BBD\u539A\uFF0C\u7ED9\u5BF9\u624B\u6C89\u91CD\u538B\u8FEB\u611F", "\u653E\u5F03\u4E86\u950B\u5229\u7A0B\u5EA6\u7528\u5F3A\u5316\u94F8\u9020\u540E\u7684\u4EFD\u91CF\u6765\u7ED9\u5BF9\u624B\u6C89\u91CD\u6253\u51FB", "\u5203\u8EAB\u7EC6\u7A84\uFF0C\u653B\u51FB\u8F7B\u7075\u8FC5\u6377  \u6BD4\u8F83\u5C11\u89C1\u7684\u5947\u5F02\u6837\u5F0F", "\u7528\u7A00\u6709\u91D1\u5C5E\u7CBE\u5FC3\u6253\u9020\u7684\u950B\u5229\u6B66\u5668\uFF0C\u5E38\u7528\u6765\u5956\u52B1\u7ED9\u5927\u9646\u6700\u52C7\u6562\u7684\u6218\u58EB", "\u94F8\u9020\u8FC7\u7A0B\u4E2D\u52A0\u5165\u4E86\u9B54\u5E7B\u5927\u9646\u7684\u7279\u4EA7\u9B54\u6CD5\u6C34\u6676\u7684\u5251\u4E0D\u4F46\u575A\u786C\u800C\u4E14\u6709\u6C34\u6676\u7684\u7F8E\u4E3D\u5149\u6CFD", "\u7528\u795E\u79D8\u592A\u7A7A\u91D1\u5C5E\u94F8\u9020\uFF0C\u950B\u5229\u65E0\u6BD4\uFF0C\u5251\u8EAB\u6563\u53D1\u7729\u76EE\u767D\u5149", "\u4E0D\u77E5\u6765\u5386\u7684\u795E\u5668\uFF0C\u5251\u8EAB\u6709\u9690\u9690\u96F7\u5149\u95EA\u52A8\uFF0C\u8574\u85CF\u7740\u4F3C\u4E4E\u4E0D\u53EF\u63A7\u5236\u7684\u529B\u91CF", "\u4E0D\u77E5\u6765\u5386\u7684\u795E\u5668\uFF0C\u653E\u5C04\u51FA\u707C\u70ED\u523A\u76EE\u7684\u5149\u7EBF\u7684\u5251\u8EAB\u4EFF\u4F5B\u5728\u71C3\u70E7\uFF0C\u6709\u7740\u4E0D\u53EF\u610F\u601D\u7684\u5A01\u529B"
      };
      s = weapons[(i - 201) / 5];
      s = s + "\u653B\u51FB: " + minAttack(i) + "-" + maxAttack(i);
      s = s + "  \u9700\u8981\u7B49\u7EA7: " + getRequiredLevel(i);
      weapons = null;
    } else
    if(i > 0 && i <= 200)
    {
      String potions[] = {
        "15\u79D2\u5185\u6062\u590D150\u70B9\u751F\u547D", "15\u79D2\u5185\u6062\u590D250\u70B9\u751F\u547D", "15\u79D2\u5185\u6062\u590D350\u70B9\u751F\u547D", "15\u79D2\u5185\u6062\u590D450\u70B9\u751F\u547D", "15\u79D2\u5185\u6062\u590D550\u70B9\u751F\u547D"
      };
      s = potions[i - 1];
      potions = null;
    }
    if(i > 200 && i <= 600)
    {
      int enhancement = (i % 200 - 1) % 5;
      if(enhancement > 0)
        s = s + "  \u7ECF\u8FC7 " + String.valueOf(enhancement) + " \u6B21\u5F3A\u5316";
    }
    return s;
  }

  public int minAttack(int i)
  {
    return (i - 200) + 2;
  }

  public int maxAttack(int i)
  {
    return 2 * ((i - 200) + 2);
  }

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
    return getTotalValue(i) / 3;
  }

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
