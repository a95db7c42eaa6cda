import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player of PoolGame: controlType 0 a human, 2 the computer.
 * group: 0 9-ball, 1 solids, 2 stripes, 3 open table, 4 break.
 */
public final class Player2 {
    public String name;
    public int controlType;
    public int group;
    public int scratches;
    public int ballsPocketed;
    public Vector pocketedBalls = new Vector();
    public boolean won;
    public int gaugeCount;
    public Image portrait;
    private String panelText = "";

    public Player2(String name, int controlType) {
        this.name = name;
        this.controlType = controlType;
        portrait = Menu.portrait;
    }

    public final void updatePanel() {
        panelText = name + ": " + ballsPocketed;
        if (group == 1) {
            panelText += " " + BilliardMenu.labelText[52];
        } else if (group == 2) {
            panelText += " " + BilliardMenu.labelText[51];
        }
    }

    // the score panel that slides up from the foot of the table
    public final void paint(Graphics g) {
        g.setClip(0, 0, GMIDlet.gameCanvas.getWidth(), GMIDlet.gameCanvas.getHeight());
        g.setColor(0);
        g.fillRect(PoolGame.offsetX, PoolGame.panelY, PoolGame.tableImage.getWidth(), portrait.getHeight());
        GMIDlet.gameCanvas.drawText(2, g, panelText, PoolGame.offsetX + 4, PoolGame.panelY + 2);
    }
}
