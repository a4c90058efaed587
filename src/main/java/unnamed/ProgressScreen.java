/*
 * Shows the briefing for one track slot over a tinted background. On a confirm key or a pointer
 * press, it marks the slot played, saves trackPlayed to record 10 of "ff7_data" and sets the
 * canvas to state 15. Callers construct it, call render each frame with the current key bits and
 * poll finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The briefing before the first race on a story track; it marks the track played (record 10).
public final class ProgressScreen {
    public boolean finished;
    private int slot;
    private GameData data;
    private Image background;
    private Image alphaBlock;

    public ProgressScreen(int slot, GameData data) {
        this.slot = slot;
        this.data = data;
        // Resets the static GraphicsUtil scroll offset to 0 for this new screen.
        GraphicsUtil.scrollOffset = 0;
        background = ResourceStore.loadImage("ui_screenbg");
        alphaBlock = ResourceStore.loadImage("alpha_block");
    }

    public final void render(Graphics g, int keys) {
        g.drawImage(background, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
        GraphicsUtil.tileImage(g, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, alphaBlock);
        String[] info = RaceSelectScreen.trackInfo[slot];
        g.setColor(0xffffff);
        GraphicsUtil.drawScrollingText(g, 10, 40, GameCanvas2.screenWidth - 20, 200,
                new StringBuffer().append(info[0]).append("：").append(info[1]).append("。").append(info[2]).append("！").toString(), 20);
        GraphicsUtil.drawOutlinedString(g, "请按确定键继续", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 40, 17, 0, 0xffffff);
        // Keys are handled after drawing, so the confirming frame is still drawn in full.
        handleKeys(keys);
    }

    private void handleKeys(int keys) {
        if ((keys & 0x410000) != 0) {
            GameEngine.clearKeys();
            data.trackPlayed[slot] = 1;
            ResourceStore.setRecord("ff7_data", 10, data.trackPlayed);
            GameCanvas2.nextState = 15;
            finished = true;
        }
    }

    public final void handlePointer(int y) {
        // A pointer press at any y acts like a key press with bit 0x10000, one of the bits
        // handleKeys accepts.
        handleKeys(0x10000);
    }
}
