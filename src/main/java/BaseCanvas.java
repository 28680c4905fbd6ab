import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas that hands its subclass one code a key: digits, '*' and '#' as they are,
 * the arrows as their game actions (1 up, 2 left, 5 right, 6 down), fire as 20 and the left and
 * right soft keys as 21 and 22.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public abstract void gameKeyPressed(int keyCode);

    public abstract void gameKeyReleased(int keyCode);

    protected final void keyPressed(int keyCode) {
        gameKeyPressed(translateKey(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        gameKeyReleased(translateKey(keyCode));
    }

    private int translateKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        if (keyCode == LEFT_SOFT_KEY) {
            return 21;
        }
        if (keyCode == RIGHT_SOFT_KEY) {
            return 22;
        }
        switch (getGameAction(keyCode)) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                return getGameAction(keyCode);
            case FIRE:
                return 20;
            default:
                return keyCode;
        }
    }
}
