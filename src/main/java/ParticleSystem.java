/*
 * Draws up to 24 short-lived gray-violet lines and ellipses over the court, each slot living four
 * paint calls. A tick counter running through a 5000-step cycle sets spawnRate, the number of free
 * slots that may start per call, so the effect comes in bursts with long quiet gaps. All state
 * advances inside paint, so the animation moves one step per draw and not per game update.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    /**
     * Row 0 holds each slot's remaining life (0 means free); rows 1 and 2 hold its x and y in half
     * pixels.
     */
    private int[][] particleData;
    private byte particleCount = 24;
    private byte spawnRate;
    /**
     * A random start puts each instance at a different point in the 5000-step cycle.
     */
    private int tick;

    public ParticleSystem() {
    particleData = new int[3][particleCount];
        spawnRate = 0;
        tick = GameState.random(5000 - 2);
    }

    public final void paint(Graphics g) {
        // Captured before the switch, so a spawnRate change applies from the next call; spawnRate
        // is how many free slots may be filled per call.
        int pending = spawnRate;
        // Schedule: a rate of 1 or 2 from 130, a peak of 5 from 340 until 750, a taper to 0 by
        // 950, and a rate of 1 from 1150 to 1250; other ticks keep the last rate.
        tick++;
        switch (tick % 5000) {
            case 100: {
                spawnRate = 0;
            }
            break;

            case 130: {
                spawnRate = 1;
            }
            break;

            case 200: {
                spawnRate = 2;
            }
            break;

            case 250: {
                spawnRate = 1;
            }
            break;

            case 340: {
                spawnRate = 5;
            }
            break;

            case 500: {
                spawnRate = 5;
            }
            break;

            case 600: {
                spawnRate = 5;
            }
            break;

            case 650: {
                spawnRate = 5;
            }
            break;

            case 750: {
                spawnRate = 4;
            }
            break;

            case 800: {
                spawnRate = 3;
            }
            break;

            case 850: {
                spawnRate = 2;
            }
            break;

            case 900: {
                spawnRate = 1;
            }
            break;

            case 950: {
                spawnRate = 0;
            }
            break;

            case 1150: {
                spawnRate = 1;
            }
            break;

            case 1250: {
                spawnRate = 0;
            }
            break;

            // Resetting at 4999 keeps tick bounded; the next call increments it to 1.
            case 4999: {
                tick = 0;
            }
            break;
        }
        g.setColor(180, 160, 180);
        for (int i = 0; i < particleCount; i++) {
            // A live slot counts 4, 3, 2, 1 over four calls and draws a long line, a shorter line,
            // a small ellipse and then a larger one. The current spawnRate shifts the line ends by
            // 10 pixels per unit.
            if (particleData[0][i] > 0) {
                switch (particleData[0][i]) {
                    case 1: {
                        g.drawArc(particleData[1][i] << 1, (particleData[2][i] << 1) + 30, 10, 6, 0, 359);
                    }
                    break;

                    case 2: {
                        g.drawArc(particleData[1][i] << 1, (particleData[2][i] << 1) + 30, 5, 3, 0, 359);
                    }
                    break;

                    case 3: {
                        g.drawLine((particleData[1][i] << 1) + (spawnRate * 10), (particleData[2][i] << 1) + 30, particleData[1][i] << 1, (particleData[2][i] << 1) - 30);
                    }
                    break;

                    case 4: {
                        g.drawLine(particleData[1][i] << 1, (particleData[2][i] << 1) - (spawnRate * 10), (particleData[1][i] << 1) - 50, (particleData[2][i] << 1) - 110);
                    }
                    break;
                }
                particleData[0][i]--;
            } else if (pending > 0) {
                particleData[0][i] = 4;
                // Coordinates are halved here and doubled when drawn, so they land on even pixels;
                // y gets 50 added before halving and 30 more when drawn.
                particleData[1][i] = GameState.random(192 * 2) >> 1;
                particleData[2][i] = (GameState.random(159 * 2) + 50) >> 1;
                pending--;
            }
        }
    }
}
