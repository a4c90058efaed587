/*
 * Sets up a moving image paired with a shadow image for a given level. It picks a start position,
 * a body-to-shadow offset, a velocity, a shadow delay, a lifetime and a transform code, drawing
 * every random choice from the shared generator WeatherEffect.random. The constructor only
 * delegates to reset, so one instance can be re-rolled with new images by calling reset again. On
 * level 1, and for images 0 and 3 on any level, the object is placed anywhere in a 0..240 by
 * 0..320 area with vertical speed only. Other images on later levels take one of four diagonal
 * entry directions.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FlyingObject
{
    int offsetX;

    int offsetY;

    int speedX;

    int speedY;

    int frame;

    int startY;

    int startX;

    /**
     * Holds 0, 2, 6 or 7, one value per diagonal entry direction, and 0 for the non-diagonal
     * cases.
     */
    int transform;

    int lifetime;

    boolean finished;

    int shadowDelay;

    Image bodyImage;

    Image shadowImage;

    /**
     * All setup lives in reset, so fresh and reused objects follow the same path.
     */
    public FlyingObject(final Image[] bodyImg, final Image[] shadowImg,
            final int currentLevel, final int imageNum)
    {
        reset(bodyImg, shadowImg, currentLevel, imageNum);
    }

    public final void reset(final Image[] bodyImg, final Image[] shadowImg,
            final int currentLevel, final int imageNum)
    {
        // imageNum must be a valid index into both arrays, or an ArrayIndexOutOfBoundsException is
        // thrown.
        bodyImage = bodyImg[imageNum];
        shadowImage = shadowImg[imageNum];
        frame = 0;
        finished = false;

        // picks one of four entry directions below
        int result = Math.abs(WeatherEffect.random.nextInt() % 101);

        // On level 1 every imageNum gets the same random placement and zero horizontal speed.
        if (currentLevel == 1)
        {
            transform = 0;
            // The remainder's magnitude is at most 240, so Math.abs never sees Integer.MIN_VALUE
            // and the result stays within 0..240.
            startX = Math.abs(WeatherEffect.random.nextInt() % 241);
            startY = Math.abs(WeatherEffect.random.nextInt() % 321);
            offsetX = 0;
            // Lifts the shadow by half of each image's height. For example, a body 20 high and a
            // shadow 10 high give -(10 + 5) = -15.
            offsetY = -(bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                    .getHeight() / 2);
            speedX = 0;
            // For an imageNum other than 0 or 3, shadowDelay, lifetime and speedY keep their
            // previous values, which are 0 on a newly built object.
            if (imageNum == 0)
            {
                shadowDelay = 10;
                lifetime = 20;
                speedY = Math.abs(WeatherEffect.random.nextInt() % 4);
            }
            else if (imageNum == 3)
            {
                shadowDelay = 50;
                lifetime = 15;
                speedY = 0;
            }
        }
        else
        {
            // Reached for any level other than 1, including 0 and values above 3.
            if (imageNum == 0 || imageNum == 3)
            {
                transform = 0;
                startX = Math.abs(WeatherEffect.random.nextInt() % 241);
                startY = Math.abs(WeatherEffect.random.nextInt() % 321);
                offsetX = 0;
                offsetY = -(bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                        .getHeight() / 2);
                speedX = 0;
                if (imageNum == 0)
                {
                    shadowDelay = 10;
                    lifetime = 20;
                    // Range 0..6 here, against 0..3 on level 1.
                    speedY = Math.abs(WeatherEffect.random.nextInt() % 7);
                }
                else if (imageNum == 3)
                {
                    shadowDelay = 50;
                    lifetime = 15;
                    speedY = 0;
                }

            }
            else
            {
                // result lies in 0..100, so remainder 0 covers 26 of the 101 values and remainders
                // 1 to 3 cover 25 each.
                if (result % 4 == 0)
                {
                    transform = 0;
                    startX = 150 + Math
                            .abs(WeatherEffect.random.nextInt() % 91);
                    startY = 200 + Math
                            .abs(WeatherEffect.random.nextInt() % 121);
                    // In each diagonal case, each offset component has the opposite sign to the
                    // matching speed component, so the shadow trails behind the motion.
                    offsetX = -(bodyImg[imageNum].getWidth() / 2 + shadowImg[imageNum]
                            .getWidth() / 2);
                    offsetY = -(bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                            .getHeight() / 2);
                    // If the level is neither 2 nor 3, speedX and speedY keep their earlier
                    // values.
                    if (currentLevel == 2)
                    {
                        // Level 2 speeds have a magnitude of 6..8 on each axis, and level 3 speeds
                        // 10..12.
                        speedX = 6 + Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = 6 + Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    else if (currentLevel == 3)
                    {
                        speedX = 10 + Math
                                .abs(WeatherEffect.random.nextInt() % 3);
                        speedY = 10 + Math
                                .abs(WeatherEffect.random.nextInt() % 3);
                    }
                    shadowDelay = 40;
                    lifetime = 100;

                }
                else if (result % 4 == 1)
                {
                    // Starts at x 30..120 and y 400..520, then moves left and down. Here speedX is
                    // negative and offsetX is positive.
                    transform = 2;
                    startX = 30 + Math.abs(WeatherEffect.random.nextInt() % 91);
                    startY = 400 + Math
                            .abs(WeatherEffect.random.nextInt() % 121);
                    offsetX = bodyImg[imageNum].getWidth() / 2 + shadowImg[imageNum]
                            .getWidth() / 2;
                    offsetY = -(bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                            .getHeight() / 2);
                    if (currentLevel == 2)
                    {
                        speedX = -6 - Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = 6 + Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    else if (currentLevel == 3)
                    {
                        speedX = -10 - Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = 10 + Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    shadowDelay = 20;
                    lifetime = 50;

                }
                else if (result % 4 == 2)
                {
                    // Starts at x 150..240 and y 40..160, then moves right and up.
                    transform = 6;
                    startX = 150 + Math.abs(WeatherEffect.random.nextInt() % 91);
                    startY = 40 + Math.abs(WeatherEffect.random.nextInt() % 121);
                    offsetX = -(bodyImg[imageNum].getWidth() / 2 + shadowImg[imageNum]
                            .getWidth() / 2);
                    offsetY = bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                            .getHeight() / 2;
                    if (currentLevel == 2)
                    {
                        speedX = 6 + Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = -6 - Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    else if (currentLevel == 3)
                    {
                        speedX = 10 + Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = -10 - Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    shadowDelay = 20;
                    lifetime = 50;

                }
                else if (result % 4 == 3)
                {
                    // Starts at x 30..120 and y 40..160, with both speeds negative and both
                    // offsets positive.
                    transform = 7;
                    startX = 30 + Math.abs(WeatherEffect.random.nextInt() % 91);
                    startY = 40 + Math.abs(WeatherEffect.random.nextInt() % 121);
                    offsetX = bodyImg[imageNum].getWidth() / 2 + shadowImg[imageNum]
                            .getWidth() / 2;
                    offsetY = bodyImg[imageNum].getHeight() / 2 + shadowImg[imageNum]
                            .getHeight() / 2;
                    if (currentLevel == 2)
                    {
                        speedX = -6 - Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = -6 - Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    else if (currentLevel == 3)
                    {
                        speedX = -10 - Math.abs(WeatherEffect.random.nextInt() % 3);
                        speedY = -10 - Math.abs(WeatherEffect.random.nextInt() % 3);
                    }
                    shadowDelay = 20;
                    lifetime = 50;
                }
            }
        }
    }
}
