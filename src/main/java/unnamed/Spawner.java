/*
 * Holds one randomly placed item with an equal width and height of 1 to 4, an x/y offset, a
 * colour, a duration, a counter and a done flag. configure rerolls all of these, so one instance
 * can be reused. A roll in 0..100 picks the size by its last digit and the colour by its range.
 * Mode 1 gets small random offsets, while any other mode gets larger offsets pointing away from
 * the point (100, 90). Durations double on 360-pixel-wide screens.
 */
package unnamed;

public final class Spawner {
    int posX;
    int posY;

    int width;
    int height;

    /**
     * Set per roll by configure; their sign and size depend on the mode and the size class.
     */
    int offsetX;
    int offsetY;
    int counter;
    boolean done;
    int color;
    /**
     * 3, 5 or 15, doubled when the screen is 360 pixels wide.
     */
    int duration;

    public Spawner(int mode) {
      this.configure(mode);
    }

    /**
     * counter and done are reset first, so calling this again restarts the instance.
     */
    public final void configure(int mode) {
      this.done = false;
      this.counter = 0;
      // nextInt() % 101 lies in -100..100, so Math.abs gives 0..100. The last digit picks the
      // size: 0-1 gives 4, 2-3 gives 3, 4-5 gives 2 and 6-9 gives 1, so roll 47 gives size 1. A
      // roll below 30 gives colour 11394806; any other gives -1.
      int roll = Math.abs(WeatherEffect.random.nextInt() % 101);
      if(mode == 1) {
         if(roll % 10 <= 1) {
            // posX starts at a sixth of the width and spans two thirds of it. The +1 makes the top
            // value reachable and keeps the divisor at least 1; on a 240-wide screen the range is
            // 40..200.
            this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % ((GameCanvas2.screenWidth << 1) / 3 + 1));
            // For the largest size, posY spans 3/32 to 18/32 of the height; on a 320-high screen
            // that is 30..180.
            this.posY = GameCanvas2.screenHeight * 3 / 32 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 15 / 32 + 1));
            // Because % keeps the sign of nextInt, both offsets of the largest size in mode 1 fall
            // in -4..4.
            this.offsetX = WeatherEffect.random.nextInt() % 5;
            this.offsetY = WeatherEffect.random.nextInt() % 5;
            this.height = 4;
            this.width = 4;
            if(roll >= 30) {
               this.color = -1;
            } else {
               this.color = 11394806;
            }
            this.duration = 5;
            // Durations are doubled on a 360-wide screen; here 5 becomes 10.
            if(GameCanvas2.screenWidth == 360) {
               this.duration = 10;
            }
         } else if(roll % 10 > 1 && roll % 10 <= 3) {
            this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % ((GameCanvas2.screenWidth << 1) / 3 + 1));
            // The smaller sizes start lower, at 3/16 to 9/16 of the height, for example 60..180 on
            // a 320-high screen.
            this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
            this.offsetX = WeatherEffect.random.nextInt() % 8;
            // Here offsetY is 1..7, never 0 or negative, while offsetX covers -7..7.
            this.offsetY = 1 + Math.abs(WeatherEffect.random.nextInt() % 7);
            this.height = 3;
            this.width = 3;
            if(roll >= 30) {
               this.color = -1;
            } else {
               this.color = 11394806;
            }
            this.duration = 15;
            if(GameCanvas2.screenWidth == 360) {
               this.duration = 30;
            }
         } else if(roll % 10 > 3 && roll % 10 <= 5) {
            // Sizes 2 and 1 use half the width instead of two thirds, for example 40..160 on a
            // 240-wide screen.
            this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 2 + 1));
            this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
            this.offsetX = WeatherEffect.random.nextInt() % 4;
            this.offsetY = 1 + Math.abs(WeatherEffect.random.nextInt() % 3);
            this.height = 2;
            this.width = 2;
            if(roll >= 30) {
               this.color = -1;
            } else {
               this.color = 11394806;
            }
            this.duration = 15;
            if(GameCanvas2.screenWidth == 360) {
               this.duration = 30;
            }
         } else {
            this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 2 + 1));
            this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
            // In mode 1 the smallest size has no x offset and a y offset of 1 or 2.
            this.offsetX = 0;
            this.offsetY = 1 + Math.abs(WeatherEffect.random.nextInt() % 2);
            this.height = 1;
            this.width = 1;
            if(roll >= 30) {
               this.color = -1;
            } else {
               this.color = 11394806;
            }
            this.duration = 15;
            if(GameCanvas2.screenWidth == 360) {
               this.duration = 30;
            }
         }
      } else if(roll % 10 <= 1) {
         this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % ((GameCanvas2.screenWidth << 1) / 3 + 1));
         this.posY = GameCanvas2.screenHeight * 3 / 32 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 15 / 32 + 1));
         this.offsetX = WeatherEffect.random.nextInt() % 8;
         this.offsetY = WeatherEffect.random.nextInt() % 8;
         this.height = 4;
         this.width = 4;
         if(roll >= 30) {
            this.color = -1;
         } else {
            this.color = 11394806;
         }
         this.duration = 3;
         if(GameCanvas2.screenWidth == 360) {
            this.duration = 6;
         }
      } else if(roll % 10 > 1 && roll % 10 <= 3) {
         this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % ((GameCanvas2.screenWidth << 1) / 3 + 1));
         this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
         // The four cases split the area at the fixed point (100, 90), not at the screen centre,
         // and together cover every position. Each offset points away from that point with a
         // magnitude of 15..19, so posX 120 with posY 70 gives a positive x and a negative y
         // offset.
         if(this.posX <= 100 && this.posY <= 90) {
            this.offsetX = -15 - Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = -15 - Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX <= 100 && this.posY > 90) {
            this.offsetX = -15 - Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = 15 + Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX > 100 && this.posY <= 90) {
            this.offsetX = 15 + Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = -15 - Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX > 100 && this.posY > 90) {
            this.offsetX = 15 + Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = 15 + Math.abs(WeatherEffect.random.nextInt() % 5);
         }

         this.height = 3;
         this.width = 3;
         if(roll >= 30) {
            this.color = -1;
         } else {
            this.color = 11394806;
         }
         this.duration = 15;
         if(GameCanvas2.screenWidth == 360) {
            this.duration = 30;
         }
      } else if(roll % 10 > 3 && roll % 10 <= 5) {
         this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 2 + 1));
         this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
         // Same quadrant rule as for size 3, with a smaller magnitude of 10..14.
         if(this.posX <= 100 && this.posY <= 90) {
            this.offsetX = -10 - Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = -10 - Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX <= 100 && this.posY > 90) {
            this.offsetX = -10 - Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = 10 + Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX > 100 && this.posY <= 90) {
            this.offsetX = 10 + Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = -10 - Math.abs(WeatherEffect.random.nextInt() % 5);
         } else if(this.posX > 100 && this.posY > 90) {
            this.offsetX = 10 + Math.abs(WeatherEffect.random.nextInt() % 5);
            this.offsetY = 10 + Math.abs(WeatherEffect.random.nextInt() % 5);
         }

         this.height = 2;
         this.width = 2;
         if(roll >= 30) {
            this.color = -1;
         } else {
            this.color = 11394806;
         }
         this.duration = 15;
         if(GameCanvas2.screenWidth == 360) {
            this.duration = 30;
         }
      } else {
         this.posX = GameCanvas2.screenWidth / 6 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth / 2 + 1));
         this.posY = GameCanvas2.screenHeight * 3 / 16 + Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenHeight * 3 / 8 + 1));
         this.offsetX = 0;
         // The smallest size gets an offsetY of -5 or -6 and no x offset.
         this.offsetY = -5 - Math.abs(WeatherEffect.random.nextInt() % 2);
         this.height = 1;
         this.width = 1;
         if(roll >= 30) {
            this.color = -1;
         } else {
            this.color = 11394806;
         }
         this.duration = 15;
         if(GameCanvas2.screenWidth == 360) {
            this.duration = 30;
         }
      }

   }
}
