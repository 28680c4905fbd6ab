import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public int lineOffset;
    public int maxLines;

    public MenuScreen(Team leftTeam, Team rightTeam, GameManager manager) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final void open() {
    }

    public final void dispose() {
    }
}
