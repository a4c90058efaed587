package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.GameEngine;

/**
 * Entry point for the J2ME platform.
 */
public class MainMidlet extends MIDlet {

    /** The display for this MIDlet. */
    private Display display;

    /** True once {@link #startApp()} has run at least once and shown the canvas. */
    private boolean started;

    /** The game canvas; null once the app has been destroyed. */
    private GameCanvas2 canvas;

    /** Gets the display and creates the game canvas, then starts the canvas on its own thread. */
    public MainMidlet() {
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas2(this);
        // The canvas is a Runnable; run it on its own thread.
        Thread gameThread = new Thread(this.canvas);
        gameThread.start();
    }

    /** Called when the app starts (or resumes from a paused state). */
    public void startApp() {
        if (this.started) {
            // Resuming from a paused state.
            this.canvas.showNotify();
            return;
        }
        // First start: put the canvas on screen.
        this.display.setCurrent(this.canvas);
        this.started = true;
    }

    /** Called when the app is paused. */
    public void pauseApp() {
        this.canvas.hideNotify();
    }

    /** Called when the app is destroyed; notifies the game engine and releases the canvas. */
    public void destroyApp(boolean unconditional) {
        GameEngine.stopRunning();
        this.canvas = null;
    }
}
