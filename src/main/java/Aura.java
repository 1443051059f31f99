import javax.microedition.lcdui.Graphics;

/**
 * The shadow aura (阴气护体) circling the party leader on the map while it is switched on;
 * rate is the number of wisps.
 */
public class Aura {
    public int rate;

    public void stop() {
        rate = 0;
    }

    public void paint(Graphics graphics, int x, int y, int tick) {
        graphics.setColor(0x6a3d9a);
        for (int i = 0; i < rate; ++i) {
            // Wisps sit 360 / rate degrees apart and turn 15 degrees a tick, so 8 wisps lap in 24
            // ticks. A rate of 0 draws nothing.
            int angle = (tick * 15 + i * 360 / rate) % 360;
            // Ellipse 14 wide, 6 high, centred 12 above (x, y).
            graphics.fillRect(x + GameAudioUtil.cosLookup(angle) * 14 / 256 - 1, y - 12 + GameAudioUtil.sinLookup(angle) * 6 / 256 - 1, 3, 3);
        }
    }
}
