/**
 * One way an event item starts a script: the phase kind it answers, the command list in value,
 * the character in p1 (kind 2) or the channel in p2 (kind 5).
 */
public final class Arg {
    /**
     * Player.activate sets the phase: 0 on arriving on a trigger cell, 2 and then 1 on the action
     * key, 4 on bumping a solid cell.
     */
    public byte kind;
    public byte value;
    public byte p1;
    public byte p2;
}
