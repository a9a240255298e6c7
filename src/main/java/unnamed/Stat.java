package unnamed;

/**
 * One monster skill. MonsterData.skills holds them, and an NPC fight queues the chosen ones in the
 * enemy's pending list, where FightScreen plays them and AvatarSprite sums their power.
 */
public final class Stat {
    // Bubble text shown when the skill is used.
    public String name = null;
    /**
     * 1 plain hit, 2 physical skill, 3 magic skill, 4 guard, 5 poison, 6 reflect, 7 stun, 8 break
     * defense.
     */
    public int type = 0;
    // Attack bonus, guard value, reflect percent, or the chance of poison, stun and break.
    public int value = 0;
    // Poison damage per turn for type 5, stun turns for type 7.
    public int extra = 0;
    // SkillEffect kind played for the hit types.
    public int animId = 0;
    // Added to the monster's turn-order total.
    public int power = 0;
    // True for skills that deal damage; the AI picks the first action of a round among them.
    public boolean attacking = false;
}
