/*
 * Runs a MIDP game canvas loop on its own thread. Each pass repaints through paint into the
 * subclass's drawScene, sleeps, ages the key bitmasks, and sleeps longer only while GameCanvas2 is
 * mid-fade. Platform key events reach keyPressed/keyReleased, and onKeyEvent turns them into
 * static masks: keysPressed/keysReleased for per-key bits and keyStates for held bits. The rest of
 * the game reads these through getKeyStates and resets them with clearKeys or releaseKeys. The
 * loop ends only after stopRunning clears the static running flag, and then it destroys the
 * MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends GameCanvas implements Runnable,CommandListener{
    private static int keysPressed;
    private static int keysReleased;
    private static int keyStates;
    public static boolean suspended=false;
     public  int gameState;
     public  long hiddenAtMs;
	
	boolean soundWasPlaying = false;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static boolean running;
	public static MIDlet midlet;
	private Display display;
	public static GameEngine instance;
	private static int frameDelay = 10;
	public static long frameTime = 0L;
	private int frameCounter;
	private long lastKeyTime = 0L;
	private long lastTickTime = 0L;
	private boolean paintPending = false;
	public static String version ="11";

	protected void showNotify() {

	}

	protected void resume() {

	}

	protected void hideNotify() {
	}

	/**
	 * Passing false to super keeps key events flowing to keyPressed and keyReleased. The reported
	 * size is pinned at 240x320 whatever the real display is, and instance and midlet are
	 * published statically here for other classes.
	 */
	public GameEngine(MIDlet midlet1) {
		super(false);
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		running = true;
		midlet = midlet1;
		instance = this;
		this.display = javax.microedition.lcdui.Display.getDisplay(midlet);
	}
	
	public final void vibrate(){
		this.display.vibrate(800);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == null) {
			keyPressed(-6);
			return;
		}
		if (command == null) {
			keyPressed(-7);
			return;
		}
	}

	public void run() {
		do {
			if (!running) {
				break;
			}
			// Bit 0x10000 is what onKeyEvent sets in keyStates for key code 53 or game action 8.
			// In gameState 2 it returns to state 0 and skips this pass's painting and sleeping.
			if ((getKeyStates() & 0x10000) != 0 && gameState == 2) {
				gameState = 0;
				clearKeys();
				resume();
				continue;
			}
			long l = System.currentTimeMillis();
			try {
				repaint();
				serviceRepaints();
				Thread.yield();
				Thread.sleep(20);
				// Event 3 removes from keysPressed every bit whose release was recorded since the
				// previous tick, then forgets those releases.
				onKeyEvent(0, 0, 3);
			} catch (Exception exception) {
			}
			// frameTime includes the fixed 20 ms sleep, so with the normal 10 ms delay the extra
			// sleep is usually skipped. During a fade (screenMode 2, fadeStep 1 to 100), a 25 ms
			// frame sleeps another 975 ms.
			frameTime = System.currentTimeMillis() - l;
			if (GameCanvas2.screenMode == 2 && GameCanvas2.fadeStep > 0 && GameCanvas2.fadeStep <= 100) {
				frameDelay = 1000;
			} else {
				frameDelay = 10;
			}
			if (frameTime < frameDelay) {
				try {
					System.out.println("  x " + (frameDelay - frameTime));
					Thread.sleep(frameDelay - frameTime);
				} catch (Exception exception1) {
				}
			} else {
				Thread.yield();
			}
			frameCounter++;
			if (frameCounter % 100 == 0) {
				// replay sound 1 when it is loaded but not started
				if (GameCanvas2.soundManager.players[1] != null && GameCanvas2.soundManager.players[1].getState() > 0
						&& GameCanvas2.soundManager.players[1].getState() < 400) {
					GameCanvas2.soundManager.play(1, false);
				}
				frameCounter=0;
			}
		} while (true);
		midlet.notifyDestroyed();
	}

	protected void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	protected void keyPressed(int keyCode) {
		int i = 0;
		try {
			i = super.getGameAction(keyCode);
		} catch (Exception localException1) {
			i = 0;
		}
		onKeyEvent(keyCode, i, 1);
	}

	protected void keyReleased(int keyCode) {
		int i = 0;
		try {
			i = super.getGameAction(keyCode);
		} catch (Exception localException1) {
			i = 0;
		}
		onKeyEvent(keyCode, i, 2);
	}

	public final int getKeyStates() {
		return keyStates;
	}

	/**
	 * Drops the given bits from keyStates, wipes every pressed bit, and records the given bits as
	 * released for the next tick.
	 */
	public static void releaseKeys(int keys) {
		keyStates &= (keys ^ 0xFFFFFFFF);
		keysPressed = 0;
		keysReleased = keys;
	}

	public static void clearKeys() {
		keyStates = 0;
		keysPressed = 0;
		keysReleased = 0;
	}

	/**
	 * Key codes are matched first, and game actions are used only when the code is unmapped. j
	 * feeds the pressed/released masks and k feeds keyStates. So code 50 gives j=4 but holds
	 * k=4096, the same held bit as game action 1: held checks treat both alike while pressed bits
	 * still tell them apart.
	 */
	private static void onKeyEvent(int keyCode, int gameAction, int event) {
		int j = 0;
		int k = 0;
		switch (keyCode) {
		case 48:
			j=1;k=j;
			break;
		case 49:
			j=2;k=j;
			break;
		case 50:
			j=4;k=4096;
			break;
		case 51:
			j=8;k=j;
			break;
		case 52:
			j=16;k=16384;
			break;
		case 53:
			j=32;k=65536;
			break;
		case 54:
			j=64;k=32768;
			break;
		case 55:
			j=128;k=j;
			break;
		case 56:
			j=256;k=8192;
			break;
		case 57:
			j=512;k=j;
			break;
		case 42:
			j=1024;k=j;
			break;
		case 35:
			j=2048;k=j;
			break;
		case -6:
			j=4194304;k=j;
			break;
		case -7:
			j=8388608;k=j;
			break;
		case -8:
			j=16777216;k=j;
			break;
		}
		if ((j == 0) && (gameAction != 0)) {
			switch (gameAction) {
			case 1:
				j=4096;k=j;
				break;
			case 2:
				j=16384;k=j;
				break;
			case 5:
				j=32768;k=j;
				break;
			case 6:
				j=8192;k=j;
				break;
			case 8:
				j=65536;k=j;
				break;
			case 9:
				j=131072;k=j;
				break;
			case 10:
				j=262144;k=j;
				break;
			case 11:
				j=524288;k=j;
				break;
			case 12:
				j=1048576;k=j;
				break;
			}
		}
		switch (event) {
		case 1:
			keysPressed |= j;
			if (k != 0) {
				keyStates |= k;
			}
			break;
		case 2:
			keysReleased |= j;
			if (k != 0) {
				// XOR with 0xFFFFFFFF is bitwise NOT, so only the bits of k are cleared.
				keyStates &= (k ^ 0xFFFFFFFF);
			}
			break;
		case 3:
			keysPressed &= (keysReleased ^ 0xFFFFFFFF);
			keysReleased = 0;
			break;
		}
	}

	public final int getWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		return screenHeight;
	}
	  protected void drawScene(Graphics g) {
		  
	  }
	public void paint(Graphics g) {
		drawScene(g);
	}

	public static void stopRunning() {
		running = false;
	}
}
