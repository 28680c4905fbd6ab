/*
 * Runs the game as a numbered state machine: -1 asks for a music choice, 0 shows a splash image, 1
 * plays the intro, 2 runs the menu, 3 runs a match, and 4 shows a spinner while loading. update
 * and paint each switch on state once per frame. startLoading moves to state 4 and starts a thread
 * whose loadResources frees the previous state's objects, builds the next state's and only then
 * switches state. One text box is shared by messages, speech bubbles and the pause menu: show
 * calls set it up, drawMenu wraps and caches its lines, and scrollMenu and clearMessage move or
 * drop it. A stripe wipe started by startTransition and advanced by drawTransition on each paint
 * leads from states 0 and 3 back to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameManager implements Runnable {
    /**
     * Set by the constructor, so it holds the most recently created manager.
     */
    public static GameManager instance;
    /**
     * Match objects (six players, then the ball) that are updated, sorted by depth each tick and
     * drawn in list order, so their order changes during play.
     */
    public Vector objects;
    /**
     * 22 positions handed to board: slots 0-7 mirror the entities slots through syncPositions, and
     * slots 8-21 are fixed court points set in createGameObjects.
     */
    public Point[] spawnPoints;
    /**
     * Fixed slots that do not move when objects is re-sorted: 0-5 the six couriers (right team
     * first), 6 the court, 7 the ball.
     */
    public Object[] entities;
    public Board board;
    /**
     * State left by the last startLoading; loadResources frees that state's objects.
     */
    public int previousState = -1;
    /**
     * Starts at 4 so the spinner shows until the first load finishes.
     */
    public int state = 4;
    public int nextState = -1;
    /**
     * Spacing between wipe stripes and the full height each stripe grows to.
     */
    public int rowHeight = 16;
    /**
     * Current height of each wipe stripe; 0 means the stripe has not started yet.
     */
    public int[] wipeStripes;
    public int wipeThreshold = 3;
    /**
     * True when no wipe is running; drawTransition then reports done without drawing.
     */
    public boolean transitionIdle = true;
    /**
     * First visible line in modes 0 and 2, and the highlighted line in mode 3.
     */
    public int menuIndex;
    public int lastMenuIndex;
    public Vector menuLines;
    public Font font;
    public MenuScreen menu;
    public Team leftTeam;
    public Team rightTeam;
    public GameScreen court;
    public Ball ball;
    /**
     * Frame at which the centred message stops showing; -1 keeps it up until cleared.
     */
    public int messageExpireTime;
    public String message;
    public int bubbleExpireTime;
    public String bubbleText;
    /**
     * drawMenu style: 0 a scrolling panel with arrows, 1 a rounded box sized to all lines, 2 a
     * rounded scrolling box that closes past its end, 3 a list with a highlighted line, 4 a wider
     * left-aligned panel.
     */
    public int messageMode = 0;
    public int linesPerPage = 2;
    public int readyBlinkTimer = 0;
    /**
     * Top edge of the HUD bar; drawHud slides it one pixel per frame toward its target.
     */
    public int hudY;
    public boolean hudHidden = true;
    public Sprite fontSprite;
    public IntroScene intro;
    /**
     * Countdown for the blinking texts[40] prompt; reset to 20 whenever the prompt's conditions
     * lapse.
     */
    public int blinkCounter;
    public boolean tournamentMatch;
    /**
     * Makes the timeout result report go out at most once per match; reset when a match loads.
     */
    public boolean goalMessageSent;
    public Sprite arrows;
    /**
     * Set to 10 by each show call and counted down by mode 0 and 2 draws. Arrows show on even
     * values, so they blink about five times and then stay lit.
     */
    public int messageAnimTimer;
    public TiledLayer backgroundLayer;

    /**
     * The initial state field is 4, so the first load's previousState matches no unload case and
     * nothing is freed. Fields are set before startLoading because the loader thread starts at
     * once.
     */
    public GameManager(int initialState) {
        this.hudY = GameState.screenHeight - 10;
        this.blinkCounter = 20;
        this.tournamentMatch = false;
        this.goalMessageSent = false;
        this.backgroundLayer = null;
        instance = this;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.startLoading(initialState);
    }

    /**
     * One logic tick. States 0 and 4 do nothing here: state 0's wipe is driven from paint, and
     * state 4 waits for the loader thread.
     */
    public final void update() {
        switch (this.state) {
            case -1: {
                // Each key test here pairs keyDown with not keyPrev, so it acts only on the tick a
                // key goes down.
                if (GameState.keyDown[19] && !GameState.keyPrev[19]) {
                    GameState.musicOn = true;
                    this.startLoading(1);
                }
                if (GameState.keyDown[20] && !GameState.keyPrev[20]) {
                    GameState.musicOn = false;
                    this.startLoading(1);
                }
                GameState.saveKeyState();
                return;
            }
            case 0: {
                return;
            }
            case 1: {
                this.intro.update();
                return;
            }
            case 2: {
                this.menu.update();
                return;
            }
            case 3: {
                // While the match runs, any open message can be scrolled. Each scroll also sets
                // readyBlinkTimer so paint shows texts[106] for 10 frames.
                if (!GameState.pauseMenuOpen) {
                    this.updateGame();
                    if (GameState.keyDown[15] && !GameState.keyPrev[15] || GameState.keyDown[Canvas.KEY_NUM2] && !GameState.keyPrev[Canvas.KEY_NUM2]) {
                        this.readyBlinkTimer = 10;
                        this.scrollMenu(-1);
                    }
                    if (GameState.keyDown[17] && !GameState.keyPrev[17] || GameState.keyDown[Canvas.KEY_NUM8] && !GameState.keyPrev[Canvas.KEY_NUM8] || GameState.keyDown[Canvas.KEY_NUM5] && !GameState.keyPrev[Canvas.KEY_NUM5] || GameState.keyDown[21] && !GameState.keyPrev[21]) {
                        this.readyBlinkTimer = 10;
                        this.scrollMenu(1);
                    }
                    // Keys 19 or 20 open the pause menu: mode 3, five lines, no expiry. The break
                    // leaves the state switch.
                    if (!(GameState.keyDown[20] && !GameState.keyPrev[20] || GameState.keyDown[19] && !GameState.keyPrev[19])) break;
                    GameState.pauseMenuOpen = true;
                    this.showMessage(this.buildPauseMenuText(), 3, 5, -1);
                    break;
                }
                // While paused, updateGame is skipped, so the match is frozen. Up and down move
                // the highlight, and keys 19, 20, 21 or NUM5 confirm it.
                if (GameState.keyDown[15] && !GameState.keyPrev[15] || GameState.keyDown[Canvas.KEY_NUM2] && !GameState.keyPrev[Canvas.KEY_NUM2]) {
                    this.scrollMenu(-1);
                }
                if (GameState.keyDown[17] && !GameState.keyPrev[17] || GameState.keyDown[Canvas.KEY_NUM8] && !GameState.keyPrev[Canvas.KEY_NUM8]) {
                    this.scrollMenu(1);
                }
                if (!(GameState.keyDown[20] && !GameState.keyPrev[20] || GameState.keyDown[19] && !GameState.keyPrev[19] || GameState.keyDown[21] && !GameState.keyPrev[21] || GameState.keyDown[Canvas.KEY_NUM5] && !GameState.keyPrev[Canvas.KEY_NUM5])) break;
                // Case numbers follow the line order of buildPauseMenuText. This holds only while
                // each of those lines fits the box width without wrapping.
                switch (this.menuIndex) {
                    case 0: {
                        GameState.pauseMenuOpen = false;
                        break;
                    }
                    case 1: {
                        GameState.soundOn = !GameState.soundOn;
                        break;
                    }
                    case 2: {
                        GameState.musicOn = !GameState.musicOn;
                        if (!GameState.musicOn) {
                            GameCanvas.playTrack(-1);
                            break;
                        }
                        GameCanvas.startPending();
                        break;
                    }
                    case 3: {
                        // Cycles the music level through 0-3. texts 84-87 name these values.
                        GameState.musicLevel = (GameState.musicLevel + 1) % 4;
                        if (MidiPlayer.effectTracks[MidiPlayer.currentTrack] == 1) {
                            GameCanvas.playTrack(1);
                            break;
                        }
                        GameCanvas.startPending();
                        break;
                    }
                    // Quitting goes through startLoading, which sets state 4 at once. The loader
                    // then frees the match, and this menu is not reopened.
                    case 4: {
                        GameState.hintVisible = false;
                        this.startLoading(2);
                        break;
                    }
                }
                // lastMenuIndex is saved before clearMessage drops the wrapped lines, so a
                // reopened menu keeps its cursor. Options 0 and 4 end with the message cleared,
                // which closes the menu.
                GameState.saveKeyState();
                this.lastMenuIndex = this.menuIndex;
                this.clearMessage();
                // Options 1-3 reopen the menu with refreshed on/off and volume labels.
                // clearMessage forced a rewrap, and lastMenuIndex restores the highlight in mode
                // 3.
                if (this.menuIndex != 1 && this.menuIndex != 2) {
                    if (this.menuIndex != 3) break;
                }
                this.showMessage(this.buildPauseMenuText(), 3, 5, -1);
                break;
            }
        }
    }

    /**
     * Builds five lines: texts[14]; texts[11] with texts[24] or texts[25] for soundOn; texts[10]
     * with the same pair for musicOn; texts[12] with texts[84+musicLevel]; and texts[8].
     */
    private String buildPauseMenuText() {
        return new StringBuffer().append(GameState.texts[14]).append("\n").append(GameState.texts[11]).append(" ").append(GameState.soundOn ? GameState.texts[24] : GameState.texts[25]).append("\n").append(GameState.texts[10]).append(" ").append(GameState.musicOn ? GameState.texts[24] : GameState.texts[25]).append("\n").append(GameState.texts[12]).append(" ").append(GameState.texts[84 + GameState.musicLevel]).append("\n").append(GameState.texts[8]).toString();
    }

    /**
     * Draws the state's screen, then lays the centred message over any state while it is active.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.state) {
            case -1: {
                if (this.backgroundLayer != null) {
                    this.backgroundLayer.paint(graphics);
                }
                // Font glyphs are 8 pixels wide, so a 10-character text spans 80 pixels and starts
                // at centerX-40. Bottom labels sit at screenHeight-8, which leaves a 6-pixel glyph
                // and a 2-pixel margin.
                this.drawSpriteText(graphics, GameState.texts[90], GameState.centerX - 8 * GameState.texts[90].length() / 2, GameState.centerY - 3);
                this.drawSpriteText(graphics, GameState.texts[88], 2, GameState.screenHeight - 6 - 2);
                this.drawSpriteText(graphics, GameState.texts[89], GameState.screenWidth - 8 * GameState.texts[89].length() - 2, GameState.screenHeight - 6 - 2);
                break;
            }
            case 0: {
                ImageCache.drawImage(graphics, "intro", 0, 0);
                // The exact equality starts the wipe only if that tick is painted. onKeyPressed
                // can also start it.
                if (GameState.frameCount - GameState.loadedAt == 36) {
                    this.startTransition();
                }
                // drawTransition returns true both when idle and when finished. The idle check
                // keeps a finished wipe apart, so only that loads the menu, and startLoading makes
                // the next paint show state 4.
                if (!this.drawTransition(graphics) || this.transitionIdle) break;
                this.startLoading(2);
                this.transitionIdle = true;
                break;
            }
            case 1: {
                this.intro.paint(graphics);
                break;
            }
            case 2: {
                this.menu.paint(graphics);
                break;
            }
            case 3: {
                // Layers go back to front: court, objects (skipped while stateCode is 0),
                // spectators, HUD, bubble, then indicators and prompts.
                this.court.render(graphics);
                if (GameState.stateCode != 0) {
                    this.drawObjects(graphics);
                }
                this.court.paintSpectators(graphics);
                this.drawHud(graphics);
                if (GameState.frameCount < this.bubbleExpireTime) {
                    // Draws the speech bubble in world coordinates and undoes the shift, and the
                    // clip drawMenu set in it, right after.
                    graphics.translate(this.court.cameraX, this.court.cameraY);
                    this.drawMenu(graphics, this.bubbleText, 157, 98, 125, this.linesPerPage, this.messageMode, false);
                    GameState.drawArrow(graphics, 145, 98 + 5, 155, 98, 155, 98 + 5, -1);
                    graphics.translate(-this.court.cameraX, -this.court.cameraY);
                    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                } else if (GameState.frameCount == this.bubbleExpireTime) {
                    this.clearMessage();
                }
                // The dot at 7,7 with radius 4 is green while lightOn is set and red otherwise.
                if (GameState.lightOn) {
                    graphics.setColor(0xFF00);
                } else {
                    graphics.setColor(0xFF0000);
                }
                GameState.drawArc(graphics, 7, 7, 4, 0, 360, true);
                // readyBlinkTimer counts the frames texts[106] stays up: 10 after a scroll, 20 on
                // overtime.
                if (this.readyBlinkTimer != 0) {
                    --this.readyBlinkTimer;
                    this.drawSpriteText(graphics, GameState.texts[106], GameState.centerX - GameState.texts[106].length() * this.fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 30);
                }
                // Kind 11 is the kind createGameObjects gives to the first left-team player. The
                // post-decrement draws on new counter values 18, 16 down to 0: ten of twenty
                // frames, then nothing until the else branch resets the counter.
                if (this.leftTeam.selected == -1 && GameState.lightOn && GameState.stateCode == 3) {
                    if (this.ball.carrier != null && this.ball.carrier.kind == 11) {
                        graphics.setColor(0);
                        if (this.blinkCounter-- > 0 && this.blinkCounter % 2 == 0) {
                            this.drawSpriteText(graphics, GameState.texts[40], GameState.centerX - GameState.texts[40].length() * this.fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 3);
                        }
                    }
                } else {
                    this.blinkCounter = 20;
                }
                // hintVisible is cleared both on quitting from the pause menu and when the wipe
                // ends.
                if (GameState.hintVisible) {
                    graphics.setColor(0xFFFFFFFF);
                    this.drawSpriteText(graphics, GameState.texts[13], GameState.centerX - GameState.texts[13].length() * this.fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 3);
                }
                // The wipe from a match also returns to the menu, as in state 0.
                if (!this.drawTransition(graphics) || this.transitionIdle) break;
                GameState.hintVisible = false;
                this.startLoading(2);
                this.transitionIdle = true;
                break;
            }
            case 4: {
                this.drawSpinner(graphics);
                break;
            }
        }
        // Drawn centred, 150 pixels wide, until messageExpireTime, or with no end when it is -1.
        if (GameState.frameCount < this.messageExpireTime || this.messageExpireTime == -1) {
            this.drawMenu(graphics, this.message, 10, 10, 150, this.linesPerPage, this.messageMode, true);
        }
    }

    /**
     * Durations are in frames. At frameCount 500 a duration of 60 shows the text while frameCount
     * is below 560, and a negative duration keeps it until cleared. clearMessage runs while the
     * old mode is still set, so an open mode-2 message is counted as closed.
     */
    public final void showMessage(String text, int mode, int lines, int duration) {
        this.clearMessage();
        if (duration >= 0) {
            this.messageExpireTime = (int)(GameState.frameCount + duration);
        } else {
            this.messageExpireTime = -1;
        }
        this.message = text;
        this.messageMode = mode;
        this.linesPerPage = lines;
        this.messageAnimTimer = 10;
    }

    /**
     * Only one placeholder is filled, checked in the order &1&, &2&, &3&: the left team name, the
     * right team name, or a left-team player name picked by GameState.random(2).
     */
    public final void showTemplateMessage(String template, int mode, int lines, int duration) {
        System.gc();
        this.clearMessage();
        // Uses bubbleExpireTime with no -1 case, so a negative duration means the text never
        // shows. bubbleText is drawn only in state 3.
        this.bubbleExpireTime = (int)(GameState.frameCount + duration);
        final int index = template.indexOf("&1&");
        final int index2 = template.indexOf("&2&");
        final int index3 = template.indexOf("&3&");
        StringBuffer sb = new StringBuffer(template);
        if (index != -1) {
            // Only the first occurrence is replaced, and any other placeholder stays in the text
            // as written.
            sb = sb.delete(index, index + 3).insert(index, this.leftTeam.name);
        }
        else if (index2 != -1) {
            sb = sb.delete(index2, index2 + 3).insert(index2, this.rightTeam.name);
        }
        else if (index3 != -1) {
            sb = sb.delete(index3, index3 + 3).insert(index3, this.leftTeam.playerNames[GameState.random(2)]);
        }
        this.bubbleText = sb.toString();
        this.messageMode = mode;
        this.linesPerPage = lines;
        this.messageAnimTimer = 10;
    }

    /**
     * state becomes 4 before the thread starts, so update and paint show the spinner for the whole
     * load.
     */
    public final void startLoading(int nextState) {
        this.previousState = this.state;
        this.state = 4;
        this.nextState = nextState;
        new Thread(this).start();
    }

    /**
     * Body of the loader thread started by startLoading.
     */
    public final void run() {
        this.loadResources();
    }

    // Splits the text into lines no wider than maxWidth, breaking at spaces and newlines.
    private Vector wrapText(final String text, final int maxWidth) {
        // Index where the next line begins, or -1 once the text is used up.
        int start = 0;
        final String copy = new String(text);
        final Vector vector = new Vector();
        while (start != -1) {
            // Skips leading spaces, stopping on the last character.
            while (start < copy.length() && copy.charAt(start) == ' ' && ++start < copy.length()) {}
            int lineEnd = -1;
            String line = null;
            // Extends the candidate one word at a time, stopping when it gets too wide, when the
            // text ends (pos -1) or at a newline. ++pos steps past the separator just used.
            for (int pos = start; pos >= start; ++pos) {
                boolean newline = false;
                final int index = copy.indexOf('\n', pos);
                final int index2 = copy.indexOf(' ', pos);
                // The newline wins only when one exists and comes before every space.
                if (index == -1 || (index2 != -1 && (index2 == -1 || index >= index2))) {
                    pos = index2;
                }
                else {
                    pos = index;
                    newline = true;
                }
                String candidate;
                if (pos == -1) {
                    candidate = copy.substring(start);
                }
                else {
                    candidate = copy.substring(start, pos);
                }
                // With >=, every kept line is narrower than maxWidth.
                if (this.font.stringWidth(candidate) >= maxWidth) {
                    break;
                }
                line = candidate;
                lineEnd = pos;
                if (newline) {
                    // After a newline the next line starts past it. After a space it starts on the
                    // space, which the skip loop then passes.
                    ++lineEnd;
                }
                if (pos == -1 || newline) {
                    break;
                }
            }
            if (line == null) {
                // A single word is too wide: cut it by characters.
                int lineWidth = 0;
                int end = start;
                while (end < copy.length()) {
                    final int charWidth = this.font.charWidth(copy.charAt(end));
                    if (lineWidth + charWidth >= maxWidth) {
                        break;
                    }
                    lineWidth += charWidth;
                    ++end;
                }
                vector.addElement(copy.substring(start, end));
                start = end;
            }
            else {
                // Example: "aa bb cc" where "aa bb" fits but the whole text does not. The line is
                // "aa bb" with lineEnd 5. The next pass gives "cc" with pos -1, which ends the
                // loop.
                vector.addElement(line);
                start = lineEnd;
            }
        }
        return vector;
    }

    /**
     * Lines are wrapped once and cached in menuLines. Later calls ignore text and width until
     * clearMessage nulls the cache. message and bubbleText share this cache, and each show call
     * clears both timers, so only one of them is shown at a time.
     */
    public final void drawMenu(final Graphics graphics, String text, int x, int y, int width, int lines, final int mode, final boolean centered) {
        // Wrapping uses the width before mode 4 adds 25, so the widened box has room for the
        // 20-pixel indent.
        if (this.menuLines == null) {
            this.menuLines = this.wrapText(text, width);
            this.menuIndex = 0;
            if (mode == 3) {
                this.menuIndex = this.lastMenuIndex;
            }
        }
        int padding = 5;
        if (mode == 4) {
            width += 25;
        }
        if (mode == 1 || mode == 2) {
            padding = 2;
        }
        // Mode 1 ignores the lines argument and fits the box to all wrapped lines.
        if (mode == 1) {
            lines = this.menuLines.size();
        }
        final int height = this.font.getHeight();
        // Centring example: on a 176-pixel-wide screen, width 150 gives x = 13, and two 12-pixel
        // lines put y 12 above the middle.
        if (centered) {
            x = GameState.screenWidth / 2 - width / 2;
            y = GameState.screenHeight / 2 - height * lines / 2;
        }
        // The box reaches padding past the text area on each side: width 150 with padding 5 gives
        // a 160-pixel box.
        final int boxX = x - padding;
        final int boxY = y - padding;
        final int boxWidth = width + 2 * padding;
        final int boxHeight = height * lines + 2 * padding;
        int textColor = 0;
        // Modes 0, 3 and 4 draw an offset shadow, a filled panel and two inner frame lines. Modes
        // 1 and 2 draw a white rounded box, and any other mode draws no box.
        if (mode != 1 && mode != 2) {
            if (mode == 0 || mode == 3 || mode == 4) {
                graphics.setColor(10040320);
                graphics.fillRect(boxX + 4, boxY + 3, boxWidth, boxHeight);
                graphics.setColor(14505217);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(4352);
                graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
                graphics.setColor(16777215);
                graphics.drawRect(boxX + 3, boxY + 3, boxWidth - 7, boxHeight - 7);
                textColor = 0;
            }
        }
        else {
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
            textColor = 0;
        }
        graphics.setColor(16711680);
        // Only modes 0 and 2 show an up arrow (frame 2) when lines are scrolled off the top, and a
        // down arrow (frame 3) when more lines follow.
        if (mode == 2 || mode == 0) {
            if (this.messageAnimTimer > 0) {
                --this.messageAnimTimer;
            }
            if (this.menuIndex > 0) {
                this.arrows.setFrame(2);
                this.arrows.setPosition(boxX + boxWidth / 2 - this.arrows.getWidth() / 2, boxY - 3 - this.arrows.getHeight());
                if (this.messageAnimTimer % 2 == 0) {
                    this.arrows.paint(graphics);
                }
            }
            if (this.menuIndex + lines < this.menuLines.size()) {
                this.arrows.setFrame(3);
                this.arrows.setPosition(boxX + boxWidth / 2 - this.arrows.getWidth() / 2, boxY + boxHeight + 3);
                if (this.messageAnimTimer % 2 == 0) {
                    this.arrows.paint(graphics);
                }
            }
            // On mode 2's last page, four lines draw a small X where the down arrow would be.
            if (mode == 2 && this.menuIndex + lines >= this.menuLines.size() && this.messageAnimTimer % 2 == 0) {
                graphics.setColor(16711680);
                graphics.drawLine(boxX + boxWidth / 2 - 3, boxY + boxHeight + 3, boxX + boxWidth / 2 + 2, boxY + boxHeight + 3 + 5);
                graphics.drawLine(boxX + boxWidth / 2 - 2, boxY + boxHeight + 3, boxX + boxWidth / 2 + 3, boxY + boxHeight + 3 + 5);
                graphics.drawLine(boxX + boxWidth / 2 + 3, boxY + boxHeight + 3, boxX + boxWidth / 2 - 2, boxY + boxHeight + 3 + 5);
                graphics.drawLine(boxX + boxWidth / 2 + 2, boxY + boxHeight + 3, boxX + boxWidth / 2 - 3, boxY + boxHeight + 3 + 5);
            }
        }
        // clipRect intersects the current clip, so the loop can draw every line from first on and
        // anything past the page is hidden.
        graphics.clipRect(x, y, width, height * lines);
        graphics.setColor(textColor);
        int first;
        if (mode == 2 || mode == 0) {
            first = this.menuIndex;
        }
        else {
            first = 0;
        }
        int textX = x + width / 2;
        // Mode 4 draws left-aligned with a 20-pixel indent.
        int anchor = Graphics.HCENTER | Graphics.TOP;
        if (mode == 4) {
            textX = x + padding + 20;
            anchor = Graphics.LEFT | Graphics.TOP;
        }
        for (int index = first; index < this.menuLines.size(); ++index) {
            graphics.setColor(textColor);
            final String lineText = (String)this.menuLines.elementAt(index);
            int lineY;
            if (mode != 2 && mode != 0) {
                lineY = y + index * height;
            }
            else {
                lineY = y + (index - this.menuIndex) * height;
            }
            if (mode == 3 && index == this.menuIndex) {
                graphics.setColor(16777215);
            }
            graphics.drawString(lineText, textX, lineY, anchor);
        }
        // Restores the full-screen clip narrowed above.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Does nothing until drawMenu has wrapped lines. Mode 0 moves only if a full page still fits:
     * 7 lines at 2 per page stop at index 5. Other modes may move to any line.
     */
    public final void scrollMenu(final int delta) {
        if (this.menuLines != null) {
            final int menuIndex = this.menuIndex + delta;
            if (menuIndex >= 0 && menuIndex <= this.menuLines.size() - 1) {
                if (this.messageMode == 0) {
                    if (menuIndex + this.linesPerPage <= this.menuLines.size()) {
                        this.menuIndex = menuIndex;
                    }
                }
                else {
                    this.menuIndex = menuIndex;
                }
            }
            // Scrolling past the last page closes a mode-2 message.
            if (this.messageMode == 2 && menuIndex + this.linesPerPage > this.menuLines.size()) {
                // Example: 5 lines, 2 per page, at index 3. Scrolling down gives 4, and 4 + 2 > 5
                // closes the message after the move.
                Log.print("end scrolling");
                this.clearMessage();
            }
        }
    }

    /**
     * Zeroing both expiry frames hides the message and the bubble, and the null cache makes the
     * next drawMenu wrap again.
     */
    public final void clearMessage() {
        this.menuLines = null;
        this.bubbleExpireTime = 0;
        this.messageExpireTime = 0;
        // Closing a mode-2 message is counted on board, so such messages need a live board, which
        // exists only in the match state. The mode is reset, so the message counts once.
        if (this.messageMode == 2) {
            ++this.board.messagesClosed;
            this.messageMode = 0;
        }
    }

    /**
     * Frame = character minus 32, with lowercase shifted to uppercase first: 'a' becomes 'A' (65),
     * which is frame 33. Frames 0-58 cover space through 'Z'. Other characters are skipped without
     * moving the cursor, and nothing is drawn while fontSprite is null.
     */
    public final void drawSpriteText(final Graphics graphics, final String text, final int x, final int y) {
        if (this.fontSprite == null) {
            return;
        }
        int cursorX = x;
        for (int i = 0; i < text.length(); ++i) {
            int ch;
            if ((ch = text.charAt(i)) >= 'a' && ch <= 'z') {
                ch -= ' ';
            }
            final int frame = ch - ' ';
            if (frame >= 0) {
                if (frame <= 58) {
                    this.fontSprite.setPosition(cursorX, y);
                    this.fontSprite.setFrame(frame);
                    this.fontSprite.paint(graphics);
                    cursorX += this.fontSprite.getWidth();
                }
            }
        }
    }

    public final void drawHud(final Graphics graphics) {
        int hudY = this.hudY;
        // While hudHidden is true the bar slides down one pixel per frame until it is off-screen.
        // While false it slides back up to screenHeight-10.
        if (this.hudHidden && this.hudY < GameState.screenHeight) {
            hudY = this.hudY + 1;
        }
        if (!this.hudHidden && (hudY = this.hudY) > GameState.screenHeight - 10) {
            hudY = this.hudY - 1;
        }
        this.hudY = hudY;
        graphics.setColor(255, 0, 25);
        graphics.fillRect(0, this.hudY, GameState.screenWidth, 10);
        // timeLeft is in milliseconds: 95000 gives 1:35, and 65000 gives 1 and 5, drawn as "1:05".
        long minutes = GameState.timeLeft / 60000L;
        long seconds = GameState.timeLeft % 60000L / 1000L;
        if (minutes <= 0L && seconds <= 0L) {
            minutes = 0L;
            seconds = 0L;
            if (GameState.stateCode != 2 || GameState.stateCode != 3) {
                // A tie adds one minute of overtime (stateCode 8) and shows texts[106] for 20
                // frames. Otherwise stateCode becomes 6, and board.outcome is 0 if the right team
                // leads, else 1.
                if (this.rightTeam.score == this.leftTeam.score) {
                    GameState.stateCode = 8;
                    GameState.timeLeft = 60000L;
                    this.readyBlinkTimer = 20;
                }
                else {
                    // In a tournament match, a left-team lead sets the round after the right
                    // team's index and reports finalScore, once per match.
                    if (this.rightTeam.score < this.leftTeam.score && this.tournamentMatch && !this.goalMessageSent) {
                        GameState.setRound(this.rightTeam.index + 1);
                        GameState.showMessage(2, String.valueOf(GameState.finalScore));
                        this.goalMessageSent = true;
                    }
                    GameState.stateCode = 6;
                    this.board.outcome = (byte)((this.rightTeam.score > this.leftTeam.score) ? 0 : 1);
                }
            }
        }
        // The clock always sits on the bottom row, even while the bar is sliding away.
        this.drawSpriteText(graphics, new StringBuffer().append(minutes).append(":").append((seconds < 10L) ? new StringBuffer().append("0").append(seconds).toString() : String.valueOf(seconds)).toString(), 2, GameState.screenHeight - 10 + 2);
        if (this.hudY < GameState.screenHeight) {
            final String s = this.leftTeam.score < 10 ? new StringBuffer().append("0").append(this.leftTeam.score).toString() : String.valueOf(this.leftTeam.score);
            final String s2 = this.rightTeam.score < 10 ? new StringBuffer().append("0").append(this.rightTeam.score).toString() : String.valueOf(this.rightTeam.score);
            // Team names are cut to their first three characters, so each name needs at least
            // three.
            this.drawSpriteText(graphics, new StringBuffer().append(this.leftTeam.name.substring(0, 3)).append(" ").append(s).append(" : ").append(s2).append(" ").append(this.rightTeam.name.substring(0, 3)).toString(), 40, this.hudY + 2);
        }
        else {
            // With the bar off-screen, a down-arrow frame takes the score's place at the bottom
            // right.
            this.arrows.setFrame(3);
            this.arrows.setPosition(GameState.screenWidth - this.arrows.getWidth() - 1, GameState.screenHeight - 8);
            this.arrows.paint(graphics);
        }
    }

    /**
     * Any key on the splash starts the wipe; startTransition ignores presses while a wipe is
     * running.
     */
    public final void onKeyPressed(final int keyCode) {
        if (this.state == 0) {
            this.startTransition();
        }
    }

    /**
     * Runs on the loader thread. It first frees what the previous state built and empties
     * ImageCache, then builds the next state and switches to it last.
     */
    private void loadResources() {
        final int start = Profiler.start("Rozladowanie pamieci: ");
        switch (this.previousState) {
            case -1: {
                this.backgroundLayer = null;
                break;
            }
            // Leaving the menu drops the font sprite too, so sprite text draws nothing until the
            // next load makes a new one. The teams are kept, and the match load reuses them.
            case 2: {
                this.menu.dispose();
                this.menu = null;
                this.fontSprite = null;
                System.gc();
                break;
            }
            case 3: {
                Log.print("nulowanie");
                this.objects.removeAllElements();
                for (int i = 0; i < this.entities.length; ++i) {
                    this.entities[i] = null;
                }
                for (int i = 0; i < this.spawnPoints.length; ++i) {
                    this.spawnPoints[i] = null;
                }
                this.objects = null;
                this.entities = null;
                this.spawnPoints = null;
                this.leftTeam = null;
                this.rightTeam = null;
                this.board = null;
                this.court = null;
                this.ball = null;
                break;
            }
        }
        System.gc();
        Profiler.logFreeMemory("przed rozladowaniem grafiki");
        ImageCache.clearCache();
        Profiler.logFreeMemory("po rozladowaniu grafiki");
        Profiler.stop(start);
        System.gc();
        switch (this.nextState) {
            case -1: {
                // A 6x1 row of 30x208 tiles: TiledLayer indices start at 1 with 0 empty, so the
                // row is tile 1, four of tile 2, then tile 3, for 180 pixels.
                final byte[][] array = { { 1, 2, 2, 2, 2, 3 } };
                this.backgroundLayer = new TiledLayer(6, 1, ImageCache.loadImage("back_menu"), 30, 208);
                for (int i = 0; i < array.length; ++i) {
                    for (int j = 0; j < array[i].length; ++j) {
                        this.backgroundLayer.setCell(j, i, array[i][j]);
                    }
                }
                // Frames are 8x6, matching the 8-pixel advance used by state -1's centring.
                this.fontSprite = new Sprite(ImageCache.loadImage("font"), 8, 6);
                break;
            }
            case 0: {
                ImageCache.loadImage("intro");
                GameCanvas.setPendingMusic(9, 1);
                break;
            }
            case 1: {
                Log.print("idzie intro");
                this.intro = new IntroScene();
                break;
            }
            case 2: {
                Profiler.logFreeMemory("przed ladowaniem menu");
                final int start2 = Profiler.start("Menu zajmuje: ");
                // Each menu load builds fresh teams. createGameObjects adds players to these same
                // teams, so a match can load only after the menu has created them.
                this.leftTeam = new Team(GameState.teamNames[0], 1);
                this.rightTeam = Team.createTeam(10);
                this.menu = new MenuScreen(this.leftTeam, this.rightTeam, this);
                if (this.tournamentMatch) {
                    this.menu.open();
                    this.menu.lineOffset = this.menu.maxLines;
                }
                this.fontSprite = new Sprite(ImageCache.loadImage("font"), 8, 6);
                this.arrows = new Sprite(ImageCache.loadImage("arrows"), 11, 11);
                if (MidiPlayer.currentTrack != 9) {
                    GameCanvas.playTrack(9);
                }
                Profiler.stop(start2);
                Profiler.logFreeMemory("po zaladowaniu menu");
                break;
            }
            case 3: {
                Profiler.logFreeMemory("Przed rozpoczeciem ladowania gry: ");
                GameState.pauseMenuOpen = false;
                this.goalMessageSent = false;
                // gameMinutes becomes milliseconds: 3 minutes gives 180000.
                GameState.timeLeft = GameState.gameMinutes * 60 * 1000;
                this.objects = new Vector();
                // board must exist before createGameObjects, which calls setupPlayer on it.
                this.board = new Board((byte)22, (byte)7, this);
                this.createGameObjects();
                this.fontSprite = new Sprite(ImageCache.loadImage("font"), 8, 6);
                this.arrows = new Sprite(ImageCache.loadImage("arrows"), 11, 11);
                this.arrows.setFrame(3);
                this.arrows.setPosition(GameState.screenWidth - this.arrows.getWidth() - 1, GameState.screenHeight - 8);
                Log.print("gra zaladowana");
                GameCanvas.playTrack(0);
                break;
            }
        }
        // State switches only after every resource above is assigned, so update and paint keep
        // seeing 4 until the new screen is complete. loadedAt marks the load end, and state 0
        // times its 36-tick delay from it.
        this.state = this.nextState;
        GameState.loadedAt = GameState.frameCount;
    }

    /**
     * Loads the player image into ImageCache before the six players are built.
     */
    private void createGameObjects() {
        ImageCache.loadImage("player");
        this.court = new GameScreen();
        // The ball starts at x 0.7 in fixed point, height 0, at the court's basketZ.
        this.ball = new Ball(new Point3(MathUtil.parseFixed("0.7"), 0L, this.court.basketZ), this.court, "ball");
        // Right-team players are kind 10. The first left-team player is kind 11, which updateAi
        // and paint look for.
        this.rightTeam.addPlayer("player", 27, 35, 10, this.court);
        this.rightTeam.addPlayer("player", 27, 35, 10, this.court);
        this.rightTeam.addPlayer("player", 27, 35, 10, this.court);
        this.leftTeam.addPlayer("player", 27, 35, 11, this.court);
        this.leftTeam.addPlayer("player", 27, 35, 10, this.court);
        this.leftTeam.addPlayer("player", 27, 35, 10, this.court);
        this.court.ball = this.ball;
        // objects holds the right players, then the left ones, then the ball. The loop below casts
        // the first six to Courier, so this order is needed.
        GameState.appendAll(this.objects, this.rightTeam.players);
        GameState.appendAll(this.objects, this.leftTeam.players);
        this.objects.addElement(this.ball);
        this.spawnPoints = new Point[22];
        this.entities = new Object[8];
        for (int i = 0; i < 6; ++i) {
            final Courier courier = (Courier)this.objects.elementAt(i);
            this.board.setupPlayer((byte)i, courier.speedLevel, courier.stamina, courier.load);
            this.entities[i] = this.objects.elementAt(i);
        }
        // The court and ball fill slots 6 and 7, which syncPositions also reads.
        this.entities[6] = this.court;
        this.entities[7] = this.ball;
        this.syncPositions();
        // Example: courtWidth 100 and courtLength 200 give spawnPoints[8] = (50, 195) and
        // spawnPoints[9] = (50, 100).
        final int courtWidth = MathUtil.toInt(GameScreen.courtSize.z << 6);
        final int courtLength = MathUtil.toInt(GameScreen.courtSize.x << 6);
        this.spawnPoints[8] = new Point(courtWidth / 2, courtLength - 5);
        this.spawnPoints[9] = new Point(courtWidth / 2, courtLength / 2);
        this.spawnPoints[10] = new Point(5, courtLength - 5);
        this.spawnPoints[11] = new Point(courtWidth - 5, courtLength - 5);
        this.spawnPoints[12] = new Point(5, courtLength / 2);
        this.spawnPoints[13] = new Point(courtWidth - 5, courtLength / 2);
        this.spawnPoints[14] = new Point(5, 5);
        this.spawnPoints[15] = new Point(courtWidth / 2, 20);
        this.spawnPoints[16] = new Point(courtWidth - 5, 5);
        this.spawnPoints[17] = new Point(courtWidth / 2 + 40, courtLength);
        this.spawnPoints[18] = new Point(courtWidth / 2, courtLength + 100);
        this.spawnPoints[19] = new Point(-200, courtLength + 140);
        this.spawnPoints[20] = new Point(courtWidth / 2 - 200, courtLength + 160);
        this.spawnPoints[21] = new Point(-50, courtLength / 2);
    }

    /**
     * Copies each entity's position into the matching spawnPoints slot 0-7. The cast needs every
     * entity, court and ball included, to be an Entity.
     */
    private void syncPositions() {
        for (int i = 0; i < this.entities.length; ++i) {
            this.spawnPoints[i] = ((Entity)this.entities[i]).getPosition();
        }
    }

    private void updateAi() {
        // When no player holds the ball or has kind 11, the index stays 6, and highlightedIndex
        // falls back to 18. If several players match, the last index wins.
        byte carrierIndex = 6;
        byte controlledIndex = 6;
        byte highlightedIndex = -1;
        for (byte index = 0; index < 6; ++index) {
            final Courier courier = (Courier)this.entities[index];
            if (courier.heldBall != null) {
                carrierIndex = index;
            }
            if (courier.kind == 11) {
                controlledIndex = index;
            }
            if (courier.highlighted) {
                highlightedIndex = index;
            }
        }
        if (highlightedIndex == -1) {
            highlightedIndex = 18;
        }
        this.board.assignRoles(carrierIndex, controlledIndex, highlightedIndex, this.spawnPoints);
        // Positions are read again after assignRoles and before any target is computed.
        this.syncPositions();
        // Each time the court's step returns true, board picks its next target.
        if (((Entity)this.entities[6]).step()) {
            ((Entity)this.entities[6]).moveTo(this.board.computeTarget(6, this.spawnPoints));
        }
        for (byte index = 0; index < 6; ++index) {
            // step runs before the state check, so players still move during stateCode 1 and 8 but
            // get no new target.
            if (((Entity)this.entities[index]).step() && GameState.stateCode != 1 && GameState.stateCode != 8) {
                ((Entity)this.entities[index]).moveTo(this.board.computeTarget(index, this.spawnPoints));
            }
        }
    }

    private void updateGame() {
        // lastLightOn is captured before updateAi, so a change of lightOn from false to true
        // during this tick is caught below.
        GameState.lastLightOn = GameState.lightOn;
        this.updateAi();
        if (!GameState.lastLightOn && GameState.lightOn) {
            Log.print("automatyczne zaznaczenie kosza");
            // Cycles the left team's selection until it reaches -1, no selection.
            while (this.leftTeam.selected != -1) {
                this.leftTeam.selectNext();
            }
        }
        // Order: AI, ball, collisions, depth sort, then the court update.
        this.ball.step();
        this.updateObjects();
        this.sortByDepth();
        this.court.update();
        // NUM0 toggles hudHidden, and drawHud then slides the bar.
        if (GameState.keyDown[Canvas.KEY_NUM0] && !GameState.keyPrev[Canvas.KEY_NUM0]) {
            this.hudHidden = !this.hudHidden;
        }
    }

    /**
     * Draws in the order sortByDepth left, so lower objects cover higher ones.
     */
    public final void drawObjects(final Graphics graphics) {
        for (int i = 0; i < this.objects.size(); ++i) {
            ((Entity)this.objects.elementAt(i)).render(graphics);
        }
    }

    private void updateObjects() {
        for (int i = 0; i < this.objects.size(); ++i) {
            ((Entity)this.objects.elementAt(i)).checkCollision();
        }
    }

    // Orders the objects by the bottom edge of their layers so nearer ones are drawn last.
    private void sortByDepth() {
        boolean swapped;
        do {
            swapped = false;
            // A bubble sort: each object must be a Layer. Equal bottoms are never swapped, so
            // their order holds. Example: bottoms 50 then 30 are swapped.
            for (int i = 0; i < this.objects.size() - 1; ++i) {
                final Layer layer = (Layer)this.objects.elementAt(i);
                final Layer layer2 = (Layer)this.objects.elementAt(i + 1);
                if (layer2.getY() + layer2.getHeight() < layer.getY() + layer.getHeight()) {
                    swapped = true;
                    this.objects.setElementAt(layer, i + 1);
                    this.objects.setElementAt(layer2, i);
                }
            }
        } while (swapped);
    }

    /**
     * Returns false while stripes grow and true once the screen is black. Translation is reset
     * first, so stripes cover the screen under any camera shift.
     */
    public final boolean drawTransition(final Graphics graphics) {
        if (this.transitionIdle) {
            return true;
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);
        if (this.wipeStripes[this.wipeStripes.length - 1] < this.rowHeight) {
            for (int i = 0; i < this.wipeStripes.length; ++i) {
                // Only started stripes grow, one pixel per frame up to rowHeight. Each is centred
                // on row i*rowHeight.
                this.wipeStripes[i] = ((this.wipeStripes[i] > 0 && this.wipeStripes[i] < this.rowHeight) ? (this.wipeStripes[i] + 1) : this.wipeStripes[i]);
                graphics.fillRect(0, i * this.rowHeight - this.wipeStripes[i] / 2, GameState.screenWidth, this.wipeStripes[i]);
            }
            // Start growing the next stripe once the current one reaches the threshold.
            for (int j = 0; j < this.wipeStripes.length; ++j) {
                // With threshold 3, each stripe starts two frames after the one before it.
                if (this.wipeStripes[j] == this.wipeThreshold && j + 1 < this.wipeStripes.length && this.wipeStripes[j + 1] == 0) {
                    this.wipeStripes[j + 1] = 1;
                }
            }
            return false;
        }
        // With rowHeight 16 and 15 stripes, the last stripe starts at frame 28 and reaches 16 at
        // frame 43. This full fill then ends the wipe.
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        return true;
    }

    public final void startTransition() {
        if (!this.transitionIdle) {
            return;
        }
        // The two extra stripes cover the bottom edge: a 208-pixel screen gives 15 stripes, the
        // last centred at y = 224.
        this.wipeStripes = new int[GameState.screenHeight / this.rowHeight + 2];
        this.wipeStripes[0] = 1;
        this.transitionIdle = false;
    }

    public final void drawSpinner(final Graphics graphics) {
        // Advances 30 degrees per frame through 12 positions: frame 13 gives 390, reduced to 30.
        int angle = (int)GameState.frameCount % 360 * 30;
        if (angle > 360) {
            angle %= 360;
        }
        graphics.setColor(16777215);
        // A 20-degree arc of radius 20, 30 pixels above the centre, with texts[29] drawn below it.
        GameState.drawArc(graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 30, 20, angle, 20, true);
        graphics.drawString(GameState.texts[29], GameState.centerX, GameState.centerY, Graphics.HCENTER | Graphics.TOP);
    }
}
