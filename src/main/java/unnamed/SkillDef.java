/*
 * Holds one skill's numbers and action bytes as ints and bytes, widened from the shorts it is
 * built from. statA and statB start equal to attackType and attackElement.
 */
package unnamed;

/**
 * Plain record of one skill from /bin/magic.bin. statA and statB are attackType and attackElement
 * under the names the melee path reads.
 */
public final class SkillDef {
    public int kind;
    public int rank;
    public int attackType;
    public int attackElement;
    public int statA;
    public int statB;
    public int mpCost;
    public int cooldown;
    public int formulaId;
    public int ownerId;
    public int value;
    public byte actionLeft;
    public byte actionRight;
    public String animId;

    public SkillDef(short kind, short rank, short attackType, short attackElement, short mpCost, short cooldown, short formulaId, short ownerId,
            byte actionLeft, byte actionRight, short value, String animId, String name, short range, short designs) {
        this.kind = kind;
        this.rank = rank;
        // The chained assignment copies the same value into two separate int fields, so a later
        // change to one does not change the other.
        this.attackType = this.statA = attackType;
        this.attackElement = this.statB = attackElement;
        this.mpCost = mpCost;
        this.cooldown = cooldown;
        this.formulaId = formulaId;
        this.ownerId = ownerId;
        this.actionLeft = actionLeft;
        this.actionRight = actionRight;
        this.value = value;
        this.animId = animId;
    }
}
