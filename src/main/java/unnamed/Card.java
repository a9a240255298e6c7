package unnamed;

/**
 * One card stack: the type and its effects as GraphicsUtil.parseRecord reads them, plus the
 * client's own slot and count. Fights read the effect fields, the bag, shop, warehouse and trade
 * screens the rest.
 */
public final class Card {
    // Card type; in fights 254 is the built-in attack and 255 the built-in flee.
    public int id = 0;
    // Index in HeroSprite.items; the built-in fight cards use 101 (attack) and 102 (flee).
    public int slot = 0;
    public int count = 0;
    public String name = null;
    public String description = null;
    // Where it can be used: 0 fusion, 1 map, 2 fight, 3 both.
    public int category = 0;
    // Mana cost.
    public int cost = 0;
    // Weight in the turn-order sum.
    public int power = 0;
    public int element = 0;
    // 1 = used up one at a time, 0 = unlimited.
    public int consumable = 0;
    // Level needed to use it.
    public int level = 0;
    public int price = 0;
    // Effect bits; the fight and the bag read them differently.
    public int flags = 0;
    public int hpRestore = 0;
    public int mpRestore = 0;
    public int attackBonus = 0;
    public int magicBonus = 0;
    public int defenseBonus = 0;
    public int maxHpBonus = 0;
    public int maxMpBonus = 0;
    public int animId = 0;
    // Reflect percent.
    public int boostValue = 0;
    // The element that is warded.
    public int shieldValue = 0;
    public int stunChance = 0;
    public int stunTurns = 0;
    public int poisonChance = 0;
    public int poisonDamage = 0;
    public int breakChance = 0;
    // Set only in player fights, from the server's round script.
    public int damage = 0;

    public final Card copy() {
        Card card = new Card();
        card.id = id;
        card.slot = slot;
        card.count = count;
        card.name = name;
        card.description = description;
        card.category = category;
        card.cost = cost;
        card.power = power;
        card.element = element;
        card.consumable = consumable;
        card.level = level;
        card.price = price;
        card.flags = flags;
        card.hpRestore = hpRestore;
        card.mpRestore = mpRestore;
        card.attackBonus = attackBonus;
        card.magicBonus = magicBonus;
        card.defenseBonus = defenseBonus;
        card.maxHpBonus = maxHpBonus;
        card.maxMpBonus = maxMpBonus;
        card.animId = animId;
        card.boostValue = boostValue;
        card.shieldValue = shieldValue;
        card.stunChance = stunChance;
        card.stunTurns = stunTurns;
        card.poisonChance = poisonChance;
        card.poisonDamage = poisonDamage;
        card.breakChance = breakChance;
        card.damage = damage;
        return card;
    }
}
