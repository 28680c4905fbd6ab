import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * GameManager's state 2: a title page, then the menu's lines (friendly match, tournament match,
 * exit). GameManager builds a new one each time the menu loads, so it starts on the title page.
 */
public final class MenuScreen {
    /** Lines shown so far: after open, update adds one a frame until it reaches maxLines. */
    public int lineOffset;
    public int maxLines;
    private final GameManager manager;
    private TiledLayer background;
    private boolean opened;
    /** The highlighted line: 0 friendly match, 1 tournament match, 2 exit. */
    private int index;
    private final String[] lines;
    /** Drawn under the tournament line: the tournament's next opponent. */
    private final String opponent;

    /** The teams are GameManager's own; a friendly match loads against its rightTeam as built. */
    public MenuScreen(Team leftTeam, Team rightTeam, GameManager manager) {
        this.manager = manager;
        // The menu background of the music question: tiles 1 and 3 at the ends, 2 between.
        final byte[] cells = { 1, 2, 2, 2, 2, 3 };
        this.background = new TiledLayer(6, 1, ImageCache.loadImage("back_menu"), 30, 208);
        for (int i = 0; i < cells.length; ++i) {
            this.background.setCell(i, 0, cells[i]);
        }
        this.lines = new String[] { GameState.texts[32], GameState.texts[33], GameState.texts[35] };
        this.maxLines = this.lines.length;
        // The name Team.createTeam(GameState.round) takes, without building a team here.
        this.opponent = GameState.texts[34] + " " + GameState.teamNames[GameState.round];
    }

    public final void update() {
        if (!this.opened) {
            if (pressed(Canvas.KEY_NUM5) || pressed(21) || pressed(19) || pressed(20)) {
                this.open();
            }
            return;
        }
        // Keys count only once every line is shown.
        if (this.lineOffset < this.maxLines) {
            ++this.lineOffset;
            return;
        }
        if ((pressed(15) || pressed(Canvas.KEY_NUM2)) && this.index > 0) {
            --this.index;
            GameCanvas.playTrack(10);
        }
        if ((pressed(17) || pressed(Canvas.KEY_NUM8)) && this.index < this.maxLines - 1) {
            ++this.index;
            GameCanvas.playTrack(10);
        }
        if (!(pressed(Canvas.KEY_NUM5) || pressed(21))) {
            return;
        }
        GameCanvas.playTrack(11);
        switch (this.index) {
            case 0: {
                this.manager.tournamentMatch = false;
                this.manager.startLoading(3);
                break;
            }
            case 1: {
                this.manager.tournamentMatch = true;
                this.manager.rightTeam = Team.createTeam(GameState.round);
                this.manager.startLoading(3);
                break;
            }
            case 2: {
                GameCanvas.quitRequested = true;
                break;
            }
        }
    }

    private static boolean pressed(final int key) {
        return GameState.keyDown[key] && !GameState.keyPrev[key];
    }

    public final void paint(Graphics graphics) {
        this.background.paint(graphics);
        if (!this.opened) {
            this.drawCentred(graphics, GameState.texts[30], GameState.centerY - 30);
            this.drawCentred(graphics, GameState.texts[31], GameState.centerY + 20);
            return;
        }
        int y = GameState.centerY - 30;
        for (int i = 0; i < this.lineOffset; ++i) {
            // The tournament line takes a second row for the opponent's name.
            final int height = i == 1 ? 21 : 12;
            if (i == this.index) {
                graphics.setColor(14505217);
                graphics.fillRect(16, y - 3, GameState.screenWidth - 32, height);
            }
            this.drawCentred(graphics, this.lines[i], y);
            if (i == 1) {
                this.drawCentred(graphics, this.opponent, y + 9);
            }
            y += height + 8;
        }
    }

    // The sprite font is 8 px a character.
    private void drawCentred(final Graphics graphics, final String text, final int y) {
        this.manager.drawSpriteText(graphics, text, GameState.centerX - 8 * text.length() / 2, y);
    }

    /** Leaves the title page; the lines then appear one a frame. */
    public final void open() {
        this.opened = true;
        this.lineOffset = 0;
    }

    public final void dispose() {
        this.background = null;
    }
}
