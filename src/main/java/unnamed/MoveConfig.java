package unnamed;

/**
 * Walking speed. HeroSprite sets its step to speedUnit*8 px per frame when AppState.mapReady is
 * set, else speedUnit*9/2 px. At the 15 fps that
 * MainCanvas sets, speedUnit 1 gives 4 px a frame: a 24 px cell in 6 frames (0.4 s), and both
 * step sizes, 4 and 8, divide 16, 24 and 32 px cells evenly.
 */
public final class MoveConfig {
    public static int speedUnit = 1;
}
