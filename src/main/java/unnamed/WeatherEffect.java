/*
 * Draws and animates a weather layer for a race stage in one of two modes: mode 1 shows rain
 * streaks, falling drops with shadows, and splashes, while mode 2 moves filled rectangles. Each
 * render call first spawns objects unless RaceStage.paused is set, then draws, moves and retires
 * everything live. Objects come from static pools of 1000 slots; live entries fill the front of
 * each array, spawning reuses the slot just past them, and retiring swaps an entry to the end of
 * the live range. destroy empties this mode's pools, and render recreates them on demand.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherEffect {
    /**
     * Indexed by Drop.kind; this class only spawns kinds 5 to 7.
     */
    private Image[] rainFrames;
    private Image[] dropFrames;
    /**
     * Parallel to dropFrames and loaded with the same index.
     */
    private Image[] dropShadowFrames;
    private Image splashImage;
    /**
     * Per-instance lists of live objects in draw order; the static pool arrays hold the same
     * objects for reuse.
     */
    private ObjectList rainList;
    private ObjectList dropList;
    private ObjectList fillList;
    private ObjectList splashList;
    /**
     * Shared by all instances.
     */
    public static Random random = new Random();
    /**
     * 1 selects rain and 2 selects rectangles; for any other value initialize loads nothing and
     * render draws nothing.
     */
    private int mode;

    public WeatherEffect(int mode) {
        this.mode = mode;
        this.initialize();
    }

    /**
     * Spawning happens before drawing, so new objects appear in the same call. While paused,
     * objects are still drawn but none spawn, move or age.
     */
    public final void render(Graphics graphics) {
        if (!RaceStage.paused) {
            if (this.mode == 1) {
                // The number of streaks per call equals the speed band, so a band of 0 or less
                // spawns none; one splash is still added per call.
                for (int spawned = 0; spawned < RaceStage.speedBand; ++spawned) {
                    int level = RaceStage.speedBand;
                    // The pool array is created on first use, including after destroy has cleared
                    // it.
                    if (DropPool.drops == null) {
                        DropPool.drops = new Drop[1000];
                    }
                    int kind;
                    // nextInt() % n can be negative, hence Math.abs. Below band 3 the kind is 6 or
                    // 7; from band 3 up it is 5, 6 or 7.
                    if (level < 3) {
                        kind = 6 + Math.abs(random.nextInt() % 2);
                    } else {
                        kind = 5 + Math.abs(random.nextInt() % 3);
                    }
                    // The slot just past the live range is reused if it already holds a released
                    // Drop, otherwise a new one is made there. The index is not checked, so live
                    // drops must stay under 1000.
                    if (DropPool.drops[DropPool.dropCount] == null) {
                        DropPool.drops[DropPool.dropCount] = new Drop(kind, level);
                    } else {
                        DropPool.drops[DropPool.dropCount].configure(kind, level);
                    }
                    ++DropPool.dropCount;
                    Drop drop = DropPool.drops[DropPool.dropCount - 1];
                    this.rainList.add(drop);

                    Image[] bodies = this.dropFrames;
                    Image[] shadows = this.dropShadowFrames;
                    int dropLevel = RaceStage.speedBand;
                    if (SharedState.sprites == null) {
                        SharedState.sprites = new FlyingObject[1000];
                    }
                    // -1 means no falling drop is spawned this time
                    int variant = -1;
                    // Band 1 spawns a drop half the time, as variant 0 or 3. Band 3 spawns three
                    // times in four, as variants 1 to 3. Any other band always spawns, with one of
                    // the four variants.
                    if (dropLevel == 1) {
                        int roll = Math.abs(random.nextInt() % 4);
                        if (roll == 2) {
                            variant = 0;
                        } else if (roll == 3) {
                            variant = 3;
                        }
                    } else {
                        variant = Math.abs(random.nextInt() % 4);
                        if (dropLevel == 3 && variant == 0) {
                            variant = -1;
                        }
                    }
                    FlyingObject flyingObject = null;
                    if (variant != -1) {
                        // Same reuse-or-create rule as the drop pool, with the same 1000-entry
                        // limit.
                        if (SharedState.sprites[SharedState.spriteCount] == null) {
                            SharedState.sprites[SharedState.spriteCount] = new FlyingObject(bodies, shadows, dropLevel, variant);
                        } else {
                            SharedState.sprites[SharedState.spriteCount].reset(bodies, shadows, dropLevel, variant);
                        }
                        ++SharedState.spriteCount;
                        flyingObject = SharedState.sprites[SharedState.spriteCount - 1];
                    }
                    if (flyingObject != null) {
                        this.dropList.add(flyingObject);
                    }
                }

                // Exactly one splash particle is added per unpaused call.
                Image splash = this.splashImage;
                if (EntityHolder.entities == null) {
                    EntityHolder.entities = new Particle[1000];
                }
                if (EntityHolder.entities[EntityHolder.entityCount] == null) {
                    EntityHolder.entities[EntityHolder.entityCount] = new Particle(splash);
                } else {
                    EntityHolder.entities[EntityHolder.entityCount].reset(splash);
                }
                ++EntityHolder.entityCount;
                Particle particle = EntityHolder.entities[EntityHolder.entityCount - 1];
                this.splashList.add(particle);
            } else if (this.mode == 2) {
                for (int spawned = 0; spawned < 6; ++spawned) {
                    int level = RaceStage.speedBand;
                    if (GameState.sprites == null) {
                        GameState.sprites = new Spawner[1000];
                    }
                    if (GameState.sprites[GameState.spriteCount] == null) {
                        GameState.sprites[GameState.spriteCount] = new Spawner(level);
                    } else {
                        GameState.sprites[GameState.spriteCount].configure(level);
                    }
                    ++GameState.spriteCount;
                    Spawner spawner = GameState.sprites[GameState.spriteCount - 1];
                    this.fillList.add(spawner);
                }
            }
        }

        if (this.mode == 1) {
            for (int index = 0; index < this.rainList.size; ++index) {
                Drop drop = (Drop) this.rainList.items[index];
                // Kinds above 6, which is 7 as spawned here, are always drawn as is. Kinds 5 and 6
                // follow side: 1 draws the image as is, 2 mirrors it horizontally with transform
                // 2, and any other value skips drawing.
                if (drop.kind > 6) {
                    graphics.drawImage(this.rainFrames[drop.kind], drop.posX, drop.posY, 3);
                } else if (drop.side == 1) {
                    graphics.drawImage(this.rainFrames[drop.kind], drop.posX, drop.posY, 3);
                } else if (drop.side == 2) {
                    graphics.drawRegion(this.rainFrames[drop.kind], 0, 0, this.rainFrames[drop.kind].getWidth(), this.rainFrames[drop.kind].getHeight(), 2, drop.posX, drop.posY, 3);
                }

                // Position advances after drawing, so the first frame shows the spawn position.
                if (!RaceStage.paused) {
                    drop.posX += drop.speedX;
                    drop.posY += drop.speedY;
                }

                // A drop is retired only once its centre passes the bottom edge of the screen.
                if (drop.posY > GameCanvas2.screenHeight) {
                    // Swap the released entry behind the live part of the pool
                    for (int slot = 0; slot < DropPool.dropCount; ++slot) {
                        if (drop == DropPool.drops[slot]) {
                            Drop released = DropPool.drops[slot];
                            // After the decrement, the released entry sits at index dropCount,
                            // which is exactly the slot the next spawn reuses.
                            DropPool.drops[slot] = DropPool.drops[DropPool.dropCount - 1];
                            DropPool.drops[DropPool.dropCount - 1] = released;
                            --DropPool.dropCount;
                            break;
                        }
                    }
                    this.rainList.remove(drop);
                }
            }

            for (int index = 0; index < this.dropList.size; ++index) {
                FlyingObject flyingObject = (FlyingObject) this.dropList.items[index];
                // Once frame reaches lifetime, the object is marked finished and is not drawn in
                // that call.
                if (flyingObject.frame >= flyingObject.lifetime) {
                    flyingObject.finished = true;
                } else {
                    graphics.drawRegion(flyingObject.bodyImage, 0, 0, flyingObject.bodyImage.getWidth(), flyingObject.bodyImage.getHeight(), flyingObject.transform, flyingObject.startX, flyingObject.startY, 3);
                    // The shadow appears only after shadowDelay frames. It is drawn at the body
                    // position plus offsetX and offsetY, with the same transform.
                    if (flyingObject.frame > flyingObject.shadowDelay) {
                        graphics.drawRegion(flyingObject.shadowImage, 0, 0, flyingObject.shadowImage.getWidth(), flyingObject.shadowImage.getHeight(), flyingObject.transform, flyingObject.startX + flyingObject.offsetX, flyingObject.startY + flyingObject.offsetY, 3);
                    }

                    if (!RaceStage.paused) {
                        flyingObject.startX += flyingObject.speedX;
                        flyingObject.startY += flyingObject.speedY;
                        ++flyingObject.frame;
                    }
                }

                if (flyingObject.finished) {
                    for (int slot = 0; slot < SharedState.spriteCount; ++slot) {
                        if (flyingObject == SharedState.sprites[slot]) {
                            FlyingObject released = SharedState.sprites[slot];
                            SharedState.sprites[slot] = SharedState.sprites[SharedState.spriteCount - 1];
                            SharedState.sprites[SharedState.spriteCount - 1] = released;
                            --SharedState.spriteCount;
                            break;
                        }
                    }
                    this.dropList.remove(flyingObject);
                }
            }

            for (int index = 0; index < this.splashList.size; ++index) {
                Particle particle = (Particle) this.splashList.items[index];
                // Age 0 draws with fade 0, age 1 sets fade to 1, and age 2 marks the particle dead
                // but still draws it once before removal, so an unpaused splash shows for three
                // calls.
                if (particle.age == 1) {
                    particle.fade = 1;
                } else if (particle.age >= 2) {
                    particle.dead = true;
                }

                // The fifth argument is halfWidth * fade: 0 before age 1 and halfWidth from then
                // on, so a different half-width part of the splash image is used.
                GraphicsUtil.drawImageClipped(graphics, particle.x, particle.y, particle.image, particle.halfWidth * particle.fade, 0, particle.halfWidth, particle.height, 3);
                if (!RaceStage.paused) {
                    ++particle.age;
                }

                // Same swap-to-end release as the drop pool.
                if (particle.dead) {
                    for (int slot = 0; slot < EntityHolder.entityCount; ++slot) {
                        if (particle == EntityHolder.entities[slot]) {
                            Particle released = EntityHolder.entities[slot];
                            EntityHolder.entities[slot] = EntityHolder.entities[EntityHolder.entityCount - 1];
                            EntityHolder.entities[EntityHolder.entityCount - 1] = released;
                            --EntityHolder.entityCount;
                            break;
                        }
                    }
                    this.splashList.remove(particle);
                }
            }
        } else if (this.mode == 2) {
            // Six rectangles spawn per unpaused call. Each lives until counter reaches duration
            // and is still drawn on the call that marks it done.
            for (int index = 0; index < this.fillList.size; ++index) {
                Spawner spawner = (Spawner) this.fillList.items[index];
                if (spawner.counter >= spawner.duration) {
                    spawner.done = true;
                }

                graphics.setColor(spawner.color);
                graphics.fillRect(spawner.posX, spawner.posY, spawner.width, spawner.height);
                if (!RaceStage.paused) {
                    spawner.posX += spawner.offsetX;
                    spawner.posY += spawner.offsetY;
                    ++spawner.counter;
                }

                if (spawner.done) {
                    for (int slot = 0; slot < GameState.spriteCount; ++slot) {
                        if (spawner == GameState.sprites[slot]) {
                            Spawner released = GameState.sprites[slot];
                            GameState.sprites[slot] = GameState.sprites[GameState.spriteCount - 1];
                            GameState.sprites[GameState.spriteCount - 1] = released;
                            --GameState.spriteCount;
                            break;
                        }
                    }
                    this.fillList.remove(spawner);
                }
            }
        }

    }

    /**
     * Only the chosen mode's lists and images are created, and the other mode's fields stay null,
     * which is why render checks the mode before using them.
     */
    private void initialize() {
        if (this.mode == 1) {
            this.rainList = new ObjectList();
            this.rainFrames = new Image[8];

            // Loaded by index so that rainFrames[kind] is the image named rain followed by that
            // kind.
            for (int index = 0; index < this.rainFrames.length; ++index) {
                this.rainFrames[index] = ResourceStore.loadImage("rain" + index);
            }

            this.dropList = new ObjectList();
            this.dropFrames = new Image[4];
            this.dropShadowFrames = new Image[4];

            for (int index = 0; index < this.dropFrames.length; ++index) {
                this.dropFrames[index] = ResourceStore.loadImage("raindrop" + index);
                this.dropShadowFrames[index] = ResourceStore.loadImage("raindropshadow" + index);
            }

            this.splashImage = ResourceStore.loadImage("rain_splash");
            this.splashList = new ObjectList();
        } else if (this.mode == 2) {
            this.fillList = new ObjectList();
        }

    }

    /**
     * Clears the static pools rather than this instance's lists, so it also empties the pools of
     * any other live WeatherEffect of the same mode. Any mode other than 1 clears the rectangle
     * pool. The System.gc calls only request a collection.
     */
    public final void destroy() {
        if (this.mode == 1) {
            // Each count is reset along with its array, so the next render starts at slot 0 of a
            // newly created array.
            DropPool.dropCount = 0;
            DropPool.drops = null;
            System.gc();
            EntityHolder.entityCount = 0;
            EntityHolder.entities = null;
            System.gc();
            SharedState.spriteCount = 0;
            SharedState.sprites = null;
            System.gc();
        } else {
            GameState.spriteCount = 0;
            GameState.sprites = null;
            System.gc();
        }

    }
}
