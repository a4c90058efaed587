package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherEffect {
    private Image[] rainFrames;
    private Image[] dropFrames;
    private Image[] dropShadowFrames;
    private Image splashImage;
    private ObjectList rainList;
    private ObjectList dropList;
    private ObjectList fillList;
    private ObjectList splashList;
    public static Random random = new Random();
    private int mode;

    public WeatherEffect(int mode) {
        this.mode = mode;
        this.initialize();
    }

    public final void render(Graphics graphics) {
        if (!RaceStage.paused) {
            if (this.mode == 1) {
                for (int spawned = 0; spawned < RaceStage.rainLevel; ++spawned) {
                    int level = RaceStage.rainLevel;
                    if (DropPool.drops == null) {
                        DropPool.drops = new Drop[1000];
                    }
                    int kind;
                    if (level < 3) {
                        kind = 6 + Math.abs(random.nextInt() % 2);
                    } else {
                        kind = 5 + Math.abs(random.nextInt() % 3);
                    }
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
                    int dropLevel = RaceStage.rainLevel;
                    if (SharedState.flyingObjects == null) {
                        SharedState.flyingObjects = new FlyingObject[1000];
                    }
                    // -1 means no falling drop is spawned this time
                    int variant = -1;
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
                        if (SharedState.flyingObjects[SharedState.flyingObjectCount] == null) {
                            SharedState.flyingObjects[SharedState.flyingObjectCount] = new FlyingObject(bodies, shadows, dropLevel, variant);
                        } else {
                            SharedState.flyingObjects[SharedState.flyingObjectCount].reset(bodies, shadows, dropLevel, variant);
                        }
                        ++SharedState.flyingObjectCount;
                        flyingObject = SharedState.flyingObjects[SharedState.flyingObjectCount - 1];
                    }
                    if (flyingObject != null) {
                        this.dropList.add(flyingObject);
                    }
                }

                Image splash = this.splashImage;
                if (EntityHolder.particles == null) {
                    EntityHolder.particles = new Particle[1000];
                }
                if (EntityHolder.particles[EntityHolder.particleCount] == null) {
                    EntityHolder.particles[EntityHolder.particleCount] = new Particle(splash);
                } else {
                    EntityHolder.particles[EntityHolder.particleCount].reset(splash);
                }
                ++EntityHolder.particleCount;
                Particle particle = EntityHolder.particles[EntityHolder.particleCount - 1];
                this.splashList.add(particle);
            } else if (this.mode == 2) {
                for (int spawned = 0; spawned < 6; ++spawned) {
                    int level = RaceStage.rainLevel;
                    if (GameState.spawners == null) {
                        GameState.spawners = new Spawner[1000];
                    }
                    if (GameState.spawners[GameState.spawnerCount] == null) {
                        GameState.spawners[GameState.spawnerCount] = new Spawner(level);
                    } else {
                        GameState.spawners[GameState.spawnerCount].reset(level);
                    }
                    ++GameState.spawnerCount;
                    Spawner spawner = GameState.spawners[GameState.spawnerCount - 1];
                    this.fillList.add(spawner);
                }
            }
        }

        if (this.mode == 1) {
            for (int index = 0; index < this.rainList.size; ++index) {
                Drop drop = (Drop) this.rainList.items[index];
                if (drop.kin > 6) {
                    graphics.drawImage(this.rainFrames[drop.kin], drop.posX, drop.posY, 3);
                } else if (drop.side == 1) {
                    graphics.drawImage(this.rainFrames[drop.kin], drop.posX, drop.posY, 3);
                } else if (drop.side == 2) {
                    graphics.drawRegion(this.rainFrames[drop.kin], 0, 0, this.rainFrames[drop.kin].getWidth(), this.rainFrames[drop.kin].getHeight(), 2, drop.posX, drop.posY, 3);
                }

                if (!RaceStage.paused) {
                    drop.posX += drop.speedX;
                    drop.posY += drop.speedY;
                }

                if (drop.posY > GameScreen.height) {
                    // Swap the released entry behind the live part of the pool
                    for (int slot = 0; slot < DropPool.dropCount; ++slot) {
                        if (drop == DropPool.drops[slot]) {
                            Drop released = DropPool.drops[slot];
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
                if (flyingObject.frame >= flyingObject.range) {
                    flyingObject.done = true;
                } else {
                    graphics.drawRegion(flyingObject.bodyImage, 0, 0, flyingObject.bodyImage.getWidth(), flyingObject.bodyImage.getHeight(), flyingObject.kind, flyingObject.posX, flyingObject.posY, 3);
                    if (flyingObject.frame > flyingObject.power) {
                        graphics.drawRegion(flyingObject.shadowImage, 0, 0, flyingObject.shadowImage.getWidth(), flyingObject.shadowImage.getHeight(), flyingObject.kind, flyingObject.posX + flyingObject.offsetX, flyingObject.posY + flyingObject.offsetY, 3);
                    }

                    if (!RaceStage.paused) {
                        flyingObject.posX += flyingObject.speedX;
                        flyingObject.posY += flyingObject.speedY;
                        ++flyingObject.frame;
                    }
                }

                if (flyingObject.done) {
                    for (int slot = 0; slot < SharedState.flyingObjectCount; ++slot) {
                        if (flyingObject == SharedState.flyingObjects[slot]) {
                            FlyingObject released = SharedState.flyingObjects[slot];
                            SharedState.flyingObjects[slot] = SharedState.flyingObjects[SharedState.flyingObjectCount - 1];
                            SharedState.flyingObjects[SharedState.flyingObjectCount - 1] = released;
                            --SharedState.flyingObjectCount;
                            break;
                        }
                    }
                    this.dropList.remove(flyingObject);
                }
            }

            for (int index = 0; index < this.splashList.size; ++index) {
                Particle particle = (Particle) this.splashList.items[index];
                if (particle.frame == 1) {
                    particle.fade = 1;
                } else if (particle.frame >= 2) {
                    particle.done = true;
                }

                GraphicsUtil.drawFrame(graphics, particle.posX, particle.posY, particle.image, particle.halfWidth * particle.fade, 0, particle.halfWidth, particle.height, 3);
                if (!RaceStage.paused) {
                    ++particle.frame;
                }

                if (particle.done) {
                    for (int slot = 0; slot < EntityHolder.particleCount; ++slot) {
                        if (particle == EntityHolder.particles[slot]) {
                            Particle released = EntityHolder.particles[slot];
                            EntityHolder.particles[slot] = EntityHolder.particles[EntityHolder.particleCount - 1];
                            EntityHolder.particles[EntityHolder.particleCount - 1] = released;
                            --EntityHolder.particleCount;
                            break;
                        }
                    }
                    this.splashList.remove(particle);
                }
            }
        } else if (this.mode == 2) {
            for (int index = 0; index < this.fillList.size; ++index) {
                Spawner spawner = (Spawner) this.fillList.items[index];
                if (spawner.frame >= spawner.duration) {
                    spawner.done = true;
                }

                graphics.setColor(spawner.color);
                graphics.fillRect(spawner.posX, spawner.posY, spawner.savedTier, spawner.tier);
                if (!RaceStage.paused) {
                    spawner.posX += spawner.speedX;
                    spawner.posY += spawner.speedY;
                    ++spawner.frame;
                }

                if (spawner.done) {
                    for (int slot = 0; slot < GameState.spawnerCount; ++slot) {
                        if (spawner == GameState.spawners[slot]) {
                            Spawner released = GameState.spawners[slot];
                            GameState.spawners[slot] = GameState.spawners[GameState.spawnerCount - 1];
                            GameState.spawners[GameState.spawnerCount - 1] = released;
                            --GameState.spawnerCount;
                            break;
                        }
                    }
                    this.fillList.remove(spawner);
                }
            }
        }

    }

    private void initialize() {
        if (this.mode == 1) {
            this.rainList = new ObjectList();
            this.rainFrames = new Image[8];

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

    public final void destroy() {
        if (this.mode == 1) {
            DropPool.dropCount = 0;
            DropPool.drops = null;
            System.gc();
            EntityHolder.particleCount = 0;
            EntityHolder.particles = null;
            System.gc();
            SharedState.flyingObjectCount = 0;
            SharedState.flyingObjects = null;
            System.gc();
        } else {
            GameState.spawnerCount = 0;
            GameState.spawners = null;
            System.gc();
        }

    }
}
