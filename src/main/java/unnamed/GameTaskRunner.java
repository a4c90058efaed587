/*
 * Runs the owner's initGame on whichever thread executes this Runnable.
 */
package unnamed;

final class GameTaskRunner implements Runnable {

    private final GameCanvas2 owner;

    GameTaskRunner(GameCanvas2 owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.initGame();
    }

}
