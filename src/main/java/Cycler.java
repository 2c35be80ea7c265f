/**
 * Advances a position through an AnimTable: phase counts from 0 up to framesAt(index), then resets
 * while index moves on, wrapping to 0 after the last entry; tables of length 0 or 1 never advance.
 */
public final class Cycler {
    public Cycler(AnimTable target) {
        owner = target;
        index = 0;
        phase = 0;
    }
    public void reset() {
        index = 0;
        phase = 0;
    }

    public void step() {
        byte length = owner.length;
        byte frames = owner.framesAt(index);

        if (length <= 1) {
            return;
        }

        if (phase >= frames) {
            phase = 0;
            if (index >= length-1) {
                index = 0;
                return;
            }
            index ++;
        } else {
            ++phase;
        }
    }





    public byte index;

    public byte phase;

    public AnimTable owner;
}
