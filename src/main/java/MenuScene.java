/**
 * Random numbers for the game, drawn from the canvas's generator.
 */
public final class MenuScene {
    /**
     * Returns 0 to n - 1; n must be positive, as Random.nextInt requires.
     */
    public final int nextRandom(int n) {
        return GameCanvas.instance.random.nextInt(n);
    }
}
