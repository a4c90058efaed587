/*
 * Keeps one falling particle's position, horizontal and vertical speed, kind and side, taking
 * every random value from the shared WeatherEffect.random and scaling horizontal ranges by
 * GameCanvas2.screenWidth. The constructor only delegates to configure, which can be called again
 * on an existing instance to respawn it; fields a branch does not assign keep their earlier
 * values.
 */
package unnamed;

public final class Drop {
    int posX;
    int posY;
    int speedY;
    int speedX;
    int kind;
    /**
     * Set only when fallDirection is 3 and kind is 0 to 5: 1 when speedX was made negative, 2 when
     * it was made positive.
     */
    int side;

    public Drop(int kind, int fallDirection) {
        configure(kind, fallDirection);
    }

    // fallDirection 1 and 2 spawn along the top edge; 3 spawns near a side
    // edge for kinds up to 5 and across the middle otherwise.
    public final void configure(int kind, int fallDirection) {
        int r = 0;
        if (fallDirection == 1) {
            // Math.abs of the remainder gives 0 to screenWidth inclusive, e.g. 0 to 240 on a
            // 240-pixel-wide screen.
            posX = Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth + 1));
            posY = 0;
            speedX = 0;

            // The remainder by 11 adds 0 to 10, so speedY is 15 to 25.
            speedY = 15 + Math.abs(WeatherEffect.random.nextInt() % 11);

        } else if (fallDirection == 2) {
            posX = Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth + 1));
            posY = 0;
            speedX = 0;
            speedY = 15 + Math.abs(WeatherEffect.random.nextInt() % 11);
        } else if (fallDirection == 3) {
            if (kind <= 5) {
                // r is 0 to 100, and only its parity matters: it picks side 1 or side 2.
                r = Math.abs(WeatherEffect.random.nextInt() % (101));
                if (r % 2 == 0) {

                    // A negative kind matches no case, so posX and speedX keep their old values
                    // even though side is still set.
                    switch (kind) {
                        case 0:
                        case 1: {
                            // With screenWidth 240 this gives 20 plus 0 to 20, so 20 to 40; the
                            // case for kinds 4 and 5 gives 40 to 60.
                            posX = GameCanvas2.screenWidth / 12 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            // The divisor 3 - 1 is 2, so the extra term is 0 or 1: speedX is -6 or
                            // -7 here, -8 or -9 and -10 or -11 for the next pairs, and the same
                            // sizes with a positive sign in the other branch.
                            speedX = -6 - Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                        case 2:
                        case 3: {
                            posX = GameCanvas2.screenWidth / 12 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            speedX = -8 - Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                        case 4:
                        case 5: {
                            posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            speedX = -10 - Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                    }
                    side = 1;
                } else {
                    switch (kind) {
                        case 0:
                        case 1: {
                            // With screenWidth 240, kinds 0 to 3 land at 200 to 220 and kinds 4
                            // and 5 land at 180 to 200.
                            posX = GameCanvas2.screenWidth * 5 / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            speedX = 6 + Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                        case 2:
                        case 3: {
                            posX = GameCanvas2.screenWidth * 5 / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            speedX = 8 + Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                        case 4:
                        case 5: {
                            posX = GameCanvas2.screenWidth * 3 / 4 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 12 + 1));
                            speedX = 10 + Math.abs(WeatherEffect.random.nextInt() % (3 - 1));
                        }
                            break;
                    }
                    side = 2;
                }
            } else {
                // Spans an eighth to seven eighths of the width, e.g. 30 to 210 for 240.
                posX = GameCanvas2.screenWidth / 8 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth * 3 / 4 + 1));
                speedX = 0;
            }
            posY = 0;
            // Gives 25 to 35, faster than the 15 to 25 of the other two directions.
            speedY = 25 + Math.abs(WeatherEffect.random.nextInt() % 11);
        }
        // Stored for every fallDirection; for values other than 1, 2 and 3 it is the only field
        // changed.
        this.kind = kind;
    }
}
