/*
 * Runs an in-race pause screen. A prebuilt panel image slides in from the right, shows a menu
 * whose selected row is highlighted between animated arrows, and slides back out when a soft key
 * is pressed. The chosen action runs at the turning point, when the panel is parked at its outer
 * x. render does all of this and is called once per frame with the current key bits; handlePointer
 * only moves the selection. State 0 is the main menu, 3 hosts an OptionsMenu, 4 a HelpScreen and 7
 * a two-choice confirmation, and each switch runs releasePanel and then setState, which rebuilds
 * panelImage. The class also serves as the ImageSource through which AnimationLoader gets the
 * image sheets for its .anu animations, and it sets the public closed flag once play resumes or
 * the level is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All pause state lives in instance fields except the two string tables, so a new instance starts
 * in state 0 with the panel sliding in.
 */
public final class PauseMenu implements ImageSource
{

    /**
     * Starts with sliding true and tick equal to slideFrames, so the first render lands on the
     * turning point while started is still false, and the panel then slides in. slideStep is the x
     * move per frame: on other screen widths it is (240 − 84) / 4 = 39 pixels, and on the 360
     * layout it is (360 − 60) / 4 = 75.
     */
    public PauseMenu()
    {
        sliding = true;
        // On 360-wide screens both arrays are replaced before slideStep is derived, so the step
        // uses 360 and 60; buildMainPanel later moves panelPos to y 80.
        if (GameCanvas2.screenWidth == 360)
        {
            panelPos = new int[] {
                360, 60
            };
            slideStops = new int[] {
                360, 60
            };
        }
        slideStep = (slideStops[0] - slideStops[1]) / slideFrames;
        // background is an instance field with no initializer, so this block runs for each new
        // PauseMenu and builds both soft-key labels and their press animations.
        if (background == null)
        {
            background = ResourceStore.loadImage("alpha_block");
            Image image1 = ResourceStore.loadImage("softkeybg");
            leftSoftKeyImage = Image.createImage(83, 16);
            Graphics g2 = leftSoftKeyImage.getGraphics();
            // Anchor 40 is RIGHT|BOTTOM at the image's own width and height, so the key background
            // hugs the bottom-right corner of the 83×16 label.
            g2.drawImage(image1, leftSoftKeyImage.getWidth(), leftSoftKeyImage.getHeight(), 40);
            // The label text starts 20 pixels in from the left, leaving room for the left key
            // animation that render draws over it.
            GameCanvas2.textRenderer.drawShadowedText(g2, "\u786E\u5B9A", 20, 2, leftSoftKeyImage.getWidth() - 20, leftSoftKeyImage.getHeight() - 2, false, 0xffffff);
            rightSoftKeyImage = Image.createImage(83, 16);
            Graphics g3 = rightSoftKeyImage.getGraphics();
            // Transform 2 is TRANS_MIRROR, so the right label reuses the same background flipped
            // horizontally and anchored top-left.
            g3.drawRegion(image1, 0, 0, image1.getWidth(), image1.getHeight(), 2, 0, 0, 20);
            // The text is right-aligned: its x is the label width minus 20 minus the string width,
            // which mirrors the left label's 20-pixel margin.
            GameCanvas2.textRenderer.drawShadowedText(g3, "\u8FD4\u56DE", rightSoftKeyImage.getWidth() - 20 - BitmapFont.stringWidth("\u8FD4\u56DE"), 2, 40, rightSoftKeyImage.getHeight() - 2, false, 0xffffff);
            // Passing this lets AnimationLoader call back into loadFrames or loadSlicedFrames,
            // which map the .anu path to an image sheet through toImagePath.
            MeshBuffer leftSoftAnu = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
            leftSoftKey = new SpriteObject(leftSoftAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            leftSoftKey.setSequence(0);
            leftSoftKey.loop = -1;
            MeshBuffer rightSoftAnu = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
            rightSoftKey = new SpriteObject(rightSoftAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            rightSoftKey.setSequence(0);
            rightSoftKey.loop = -1;
        }
        // Builds the state-0 panel and the arrow sprites; on 360-wide screens it also moves
        // panelPos to y 80.
        buildMainPanel();
    }

    /**
     * keys is a bit set. Bits 0x1000 and 0x2000 step the selection back and forward, any bit of
     * 0x410000 confirms with the left soft key, and any bit of 0xa00000 backs out with the right
     * one. Each handled key calls GameEngine.clearKeys.
     */
    public final void render(Graphics g, int keys)
    {
        // The tiled background covers the whole screen first, so everything after it paints on
        // top.
        GraphicsUtil.tileImage(g, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, background);
        // The panel slides between the two stops; the chosen action runs at the turning point
        if (tick > 0 && tick < slideFrames)
            panelPos[0] += slideStep;
        else
        if (tick == slideFrames)
        {
            // Trace with 4 frames and step 39: ticks 1–3 move x 84→123→162→201. Tick 4 flips the
            // step to −39 and pins x to 240, then ticks 5–7 move it 201→162→123. Pinning at the
            // stops keeps any remainder from slideStep's integer division from adding up.
            slideStep = -slideStep;
            panelPos[0] = slideStops[0];
            // started is false only at the first turning point, during the slide-in after
            // construction, so nothing is triggered then.
            if (started)
            {
                // State changes happen here, while the panel is parked at its outer x, so the
                // newly built panelImage is the one that slides back in.
                switch (state)
                {
                case 0:
                    switch (selection)
                    {
                    // confirmed records which soft key started the slide: left sets it true and
                    // opens options, right sets it false and resumes play.
                    case 2:
                        if (confirmed)
                        {
                            GameCanvas2.textRenderer.imageCache.clear();
                            releasePanel();
                            setState(3);
                        } else
                        {
                            // Resuming unpauses RaceStage, sets GameCanvas2.resetMusic, clears the
                            // text image cache and sets closed.
                            RaceStage.setPaused(false);
                            GameCanvas2.resetMusic = true;
                            GameCanvas2.textRenderer.imageCache.clear();
                            closed = true;
                        }
                        break;

                    case 3:
                        if (confirmed)
                        {
                            GameCanvas2.textRenderer.imageCache.clear();
                            releasePanel();
                            setState(4);
                        } else
                        {
                            RaceStage.setPaused(false);
                            GameCanvas2.resetMusic = true;
                            GameCanvas2.textRenderer.imageCache.clear();
                            closed = true;
                        }
                        break;

                    // Item 0 resumes play whichever soft key was used.
                    case 0:
                        RaceStage.setPaused(false);
                        GameCanvas2.resetMusic = true;
                        GameCanvas2.textRenderer.imageCache.clear();
                        closed = true;
                        break;

                    // These items go through a confirmation first. pendingAction, set when the key
                    // was pressed, keeps which item it was (1 gives 0, 4 gives 1), because
                    // setState resets selection to 0.
                    case 1:
                    case 4:
                    case 5:
                        if (confirmed)
                        {
                            GameCanvas2.textRenderer.imageCache.clear();
                            releasePanel();
                            setState(7);
                        } else
                        {
                            RaceStage.setPaused(false);
                            GameCanvas2.resetMusic = true;
                            GameCanvas2.textRenderer.imageCache.clear();
                            closed = true;
                        }
                        break;
                    }
                    break;

                // Leaving options or help by either key always rebuilds the main menu with the
                // first item selected.
                case 3:
                    releasePanel();
                    setState(0);
                    break;

                case 4:
                    releasePanel();
                    setState(0);
                    break;

                case 7:
                    // In state 7, selection 1 is the lower row, confirmItems[2]. Only that row
                    // with the left key carries out pendingAction; anything else rebuilds the main
                    // menu.
                    if (selection == 1 && confirmed)
                    {
                        // pendingAction 0 also zeroes GameCanvas2.fadeStep before releasing the
                        // level; pendingAction 1 releases the level and switches GameCanvas2 to
                        // state 6.
                        if (pendingAction == 0)
                        {
                            GameCanvas2.soundManager.stop();
                            GameCanvas2.fadeStep = 0;
                            GameCanvas2.releaseLevel();
                            closed = true;
                        } else
                        if (pendingAction == 1)
                        {
                            GameCanvas2.soundManager.stop();
                            GameCanvas2.releaseLevel();
                            GameCanvas2.changeState((byte)6);
                            closed = true;
                        }
                    } else
                    {
                        releasePanel();
                        setState(0);
                    }
                    GameCanvas2.textRenderer.clearCache();
                    break;
                }
            }
            // From here on, every turning point runs an action.
            started = true;
        } else
        if (tick > slideFrames && tick < 2 * slideFrames)
            panelPos[0] += slideStep;
        else
        if (tick == 2 * slideFrames)
        {
            // At 2 * slideFrames the panel rests at slideStops[1], the step turns positive again
            // for the next slide-out, and tick returns to 0. Since sliding is now false, tick
            // stays 0 until a key starts another slide.
            slideStep = -slideStep;
            panelPos[0] = slideStops[1];
            sliding = false;
            tick = 0;
        }
        switch (state)
        {
        case 0:
            // Anchor 20 is TOP|LEFT. At rest x is 84, so the 156-wide panel ends exactly at 240
            // (60 + 300 = 360 on the wide layout).
            g.drawImage(panelImage, panelPos[0], panelPos[1], 20);
            // The highlight and arrows use fixed screen positions, so they are drawn only while
            // the panel is at rest.
            if (!sliding)
            {
                // Panel rows start at 60 and step 25, and the panel top sits at y 60, so row 0 is
                // near 120 and 119 puts the highlight one pixel above it. The 360 table adds 20
                // for the panel top at y 80.
                int textY[] = {
                    119, 144, 169, 194, 219, 244
                };
                if (GameCanvas2.screenWidth == 360)
                    textY = (new int[] {
                        139, 164, 189, 214, 239, 264
                    });
                // x is the screen width minus half the panel width, which is the panel centre at
                // rest (240 − 78 = 162). Anchor 17 (HCENTER|TOP) centres the highlighted text
                // there in white, over the panel's own copy.
                GameCanvas2.textRenderer.drawCachedText(g, menuItems[selection], GameCanvas2.screenWidth - panelImage.getWidth() / 2, textY[selection], BitmapFont.stringWidth(menuItems[selection]), 20, true, 0xffffff, 17);
                // Arrow y is 8 below each text row.
                int arrowY[] = {
                    127, 152, 177, 202, 227, 252
                };
                int leftArrowX = 121;
                int rightArrowX = 201;
                if (GameCanvas2.screenWidth == 360)
                {
                    arrowY = (new int[] {
                        147, 172, 197, 222, 247, 272
                    });
                    leftArrowX = 168;
                    rightArrowX = 248;
                }
                leftArrow.drawAt(g, leftArrowX, arrowY[selection]);
                rightArrow.drawAt(g, rightArrowX, arrowY[selection]);
                // The arrows animate only on frames where they are drawn.
                leftArrow.advance();
                rightArrow.advance();
            }
            // The selection wraps: stepping back from 0 gives the last item (4), and stepping past
            // it gives 0. The text cache is cleared because the highlighted string changes.
            if ((keys & 0x1000) != 0)
            {
                GameEngine.clearKeys();
                selection--;
                GameCanvas2.textRenderer.clearCache();
                if (selection < 0)
                    selection = menuItems.length - 1;
            }
            if ((keys & 0x2000) != 0)
            {
                GameEngine.clearKeys();
                selection++;
                GameCanvas2.textRenderer.clearCache();
                if (selection > menuItems.length - 1)
                    selection = 0;
            }
            // The left key only records the press; the slide and its action start after the key
            // animation below has played out.
            if ((keys & 0x410000) != 0)
            {
                GameEngine.clearKeys();
                leftSoftPressed = true;
                confirmed = true;
                // Only items 1 and 4 lead to a confirmation, so only they set pendingAction; other
                // items leave it unchanged.
                switch (selection)
                {
                case 1:
                    pendingAction = 0;
                    break;

                case 4:
                    pendingAction = 1;
                    break;
                }
            }
            // With confirmed false, the turning point resumes play for every main menu item.
            if ((keys & 0xa00000) != 0)
            {
                GameEngine.clearKeys();
                rightSoftPressed = true;
                confirmed = false;
            }
            break;

        case 3:
            g.drawImage(panelImage, panelPos[0], panelPos[1], 20);
            // OptionsMenu gets the frame and keys only at rest, and it ends this state by raising
            // closeRequested or backPressed, which the code below checks.
            if (!sliding)
                optionsMenu.render(g, keys);
            break;

        case 4:
            g.drawImage(panelImage, panelPos[0], panelPos[1], 20);
            if (!sliding)
                helpScreen.paint(g, keys);
            break;

        case 7:
            g.drawImage(panelImage, panelPos[0], panelPos[1], 20);
            if (!sliding)
            {
                // These rows map to panel rows 95 and 130 under a panel top at 60, each one pixel
                // above. The header row at panel y 60 is never selectable.
                int textY[] = {
                    154, 189
                };
                if (GameCanvas2.screenWidth == 360)
                    textY = (new int[] {
                        174, 209
                    });
                // selection is offset by 1 because confirmItems[0] is the header, drawn in orange
                // when the panel was built.
                GameCanvas2.textRenderer.drawCachedText(g, confirmItems[selection + 1], GameCanvas2.screenWidth - panelImage.getWidth() / 2, textY[selection], BitmapFont.stringWidth(confirmItems[selection + 1]), 20, true, 0xffffff, 17);
                int arrowY[] = {
                    162, 198
                };
                int leftArrowX = 121;
                int rightArrowX = 201;
                if (GameCanvas2.screenWidth == 360)
                {
                    arrowY = (new int[] {
                        182, 218
                    });
                    leftArrowX = 168;
                    rightArrowX = 248;
                }
                leftArrow.drawAt(g, leftArrowX, arrowY[selection]);
                rightArrow.drawAt(g, rightArrowX, arrowY[selection]);
                leftArrow.advance();
                rightArrow.advance();
            }
            // There are only two choices, so the selection wraps between 0 and 1.
            if ((keys & 0x1000) != 0)
            {
                GameEngine.clearKeys();
                selection--;
                GameCanvas2.textRenderer.clearCache();
                if (selection < 0)
                    selection = 1;
            }
            if ((keys & 0x2000) != 0)
            {
                GameEngine.clearKeys();
                selection++;
                GameCanvas2.textRenderer.clearCache();
                if (selection > 1)
                    selection = 0;
            }
            if ((keys & 0x410000) != 0)
            {
                GameEngine.clearKeys();
                // Rewinds the key animation so the press plays from its first frame.
                leftSoftKey.setFrame(0);
                leftSoftPressed = true;
                confirmed = true;
            }
            if ((keys & 0xa00000) != 0)
            {
                GameEngine.clearKeys();
                rightSoftKey.setFrame(0);
                rightSoftPressed = true;
                confirmed = false;
            }
            break;
        }
        // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin the two labels to the bottom corners,
        // one pixel above the bottom edge.
        if (!sliding)
        {
            g.drawImage(leftSoftKeyImage, 0, GameCanvas2.screenHeight - 1, 36);
            g.drawImage(rightSoftKeyImage, GameCanvas2.screenWidth, GameCanvas2.screenHeight - 1, 40);
            leftSoftKey.drawAt(g, 8, GameCanvas2.screenHeight - 9);
            rightSoftKey.drawAt(g, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
            // A left press, or a close request from an embedded help or options screen, plays the
            // left key animation one frame per render. When it reaches its last frame, the slide
            // starts and the animation is rewound.
            if (leftSoftPressed || helpScreen != null && helpScreen.closeRequested || optionsMenu != null && optionsMenu.closeRequested)
            {
                if (leftSoftKey.getFrame() >= leftSoftKey.getFrameCount() - 1)
                {
                    sliding = true;
                    leftSoftPressed = false;
                    leftSoftKey.setFrame(0);
                }
                leftSoftKey.advance();
            }
            // The right key works the same way, for a right press or for a back request from the
            // embedded screen.
            if (rightSoftPressed || helpScreen != null && helpScreen.backPressed || optionsMenu != null && optionsMenu.backPressed)
            {
                if (rightSoftKey.getFrame() >= rightSoftKey.getFrameCount() - 1)
                {
                    sliding = true;
                    rightSoftPressed = false;
                    rightSoftKey.setFrame(0);
                }
                rightSoftKey.advance();
            }
        }
        // tick counts only while sliding, so each press gives one out-and-back slide of 2 *
        // slideFrames frames after the key animation.
        if (sliding)
            tick++;
    }

    /**
     * Maps a touch point to a row of the current menu and only changes the selection; confirming
     * still needs a soft key. States 3 and 4 pass the point on to the embedded screen.
     */
    public final void handlePointer(int x, int y)
    {
        switch (state)
        {
        case 0:
        {
            // The hit boxes match render's text rows: x strictly between 121 and 201 (168 and 248
            // on the 360 layout), and y within the 20 pixels below a row top. For example, y 150
            // selects row 1 because 144 < 150 < 164.
            int itemY[] = {
                119, 144, 169, 194, 219, 244
            };
            int left = 121;
            int right = 201;
            if (GameCanvas2.screenWidth == 360)
            {
                itemY = (new int[] {
                    139, 164, 189, 214, 239, 264
                });
                left = 168;
                right = 248;
            }
            // Rows are 25 apart and the boxes are 20 tall, so at most one row matches; a point
            // between rows leaves the selection unchanged.
            for (int i = 0; i < menuItems.length; i++)
                if (x > left && x < right && y > itemY[i] && y < itemY[i] + 20)
                {
                    selection = i;
                    GameCanvas2.textRenderer.imageCache.clear();
                }

            break;
        }

        case 3:
            optionsMenu.handlePointer(x, y);
            break;

        case 4:
            helpScreen.handlePointer(x, y);
            break;

        case 7:
        {
            int itemY[] = {
                154, 189
            };
            int left = 121;
            int right = 201;
            if (GameCanvas2.screenWidth == 360)
            {
                itemY = (new int[] {
                    174, 209
                });
                left = 168;
                right = 248;
            }
            // Only the two choice rows are tested: i runs 0 to 1, skipping the header entry.
            for (int i = 0; i < confirmItems.length - 1; i++)
                if (x > left && x < right && y > itemY[i] && y < itemY[i] + 20)
                {
                    selection = i;
                    GameCanvas2.textRenderer.imageCache.clear();
                }

            break;
        }
        }
    }

    /**
     * Drops the current state's panel and helpers and clears the text image cache. It switches on
     * state, so callers run it before setState; in the other order it would null what setState had
     * just built.
     */
    private void releasePanel()
    {
        switch (state)
        {
        // The main menu and the confirmation share the arrow sprites, so both drop them.
        case 0:
        case 7:
            panelImage = null;
            GameCanvas2.textRenderer.imageCache.clear();
            rightArrow = null;
            leftArrow = null;
            break;

        case 3:
            panelImage = null;
            optionsMenu = null;
            GameCanvas2.textRenderer.imageCache.clear();
            break;

        case 4:
            panelImage = null;
            GameCanvas2.textRenderer.imageCache.clear();
            helpScreen = null;
            break;
        }
    }

    /**
     * Paints the main menu once into an offscreen panelImage: the pause frame sprite, the title
     * art and all five items in colour 0xe6ff. It then creates the arrow sprites that render draws
     * over the panel at rest.
     */
    private void buildMainPanel()
    {
        MeshBuffer anu = AnimationLoader.loadAnimation("/UI_Pause.anu", false, this);
        SpriteObject sprite = new SpriteObject(anu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        sprite.setSequence(0);
        sprite.loop = -1;
        // The panel is 156 by 218, or 300 by 218 on the 360 layout. The offsets place the sprite
        // inside the panel; on a 240-wide screen its x is 240 / 2 − 43 = 77.
        int panelWidth = 156;
        int offsetX = 43;
        int offsetY = 52;
        if (GameCanvas2.screenWidth == 360)
        {
            panelWidth = 300;
            offsetX = 30;
            offsetY = 212;
            // slideStep is not recomputed here, so it keeps the constructor's value, which was
            // derived from the same 360 and 60 stops.
            panelPos = new int[] {
                360, 80
            };
            slideStops = new int[] {
                360, 60
            };
        }
        panelImage = Image.createImage(panelWidth, 218);
        Graphics g1 = panelImage.getGraphics();
        sprite.x = GameCanvas2.screenWidth / 2 - offsetX;
        sprite.y = GameCanvas2.screenHeight / 2 - offsetY;
        sprite.paint(g1);
        Image image1 = ResourceStore.loadImage("pause_title");
        int titleWidth = image1.getWidth();
        int titleHeight = image1.getHeight();
        // Passes the source region (0, 0, half width, half height) of pause_title, centred at
        // panel x and y 30 with anchor 3 (HCENTER|VCENTER).
        GraphicsUtil.drawImageClipped(g1, panelImage.getWidth() / 2, 30, image1, 0, 0, titleWidth / 2, titleHeight / 2, 3);
        // Rows start 60 pixels down and are 25 apart, the spacing that render's textY and arrowY
        // tables assume.
        int textY = 60;
        for (int j = 0; j < menuItems.length; j++)
        {
            GameCanvas2.textRenderer.drawShadowedText(g1, menuItems[j], panelImage.getWidth() / 2 - BitmapFont.stringWidth(menuItems[j]) / 2, textY, panelImage.getWidth(), 20, true, 0xe6ff);
            textY += 25;
        }

        MeshBuffer leftArrowAnu = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
        leftArrow = new SpriteObject(leftArrowAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        leftArrow.setSequence(0);
        leftArrow.loop = 0;
        MeshBuffer rightArrowAnu = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
        rightArrow = new SpriteObject(rightArrowAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        rightArrow.setSequence(0);
        rightArrow.loop = 0;
    }

    /**
     * Resets selection to 0, stores the new state and builds that state's panel. Values other than
     * 0, 3, 4 and 7 build nothing and leave panelImage as it was.
     */
    private void setState(int newState)
    {
        selection = 0;
        state = newState;
        switch (state)
        {
        case 0:
            buildMainPanel();
            break;

        case 7:
        {
            MeshBuffer anu = AnimationLoader.loadAnimation("/UI_Pause.anu", false, this);
            SpriteObject sprite = new SpriteObject(anu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            sprite.setSequence(0);
            sprite.loop = -1;
            int panelWidth = 156;
            int offsetX = 43;
            int offsetY = 52;
            if (GameCanvas2.screenWidth == 360)
            {
                panelWidth = 300;
                offsetX = 30;
                offsetY = 212;
                panelPos = new int[] {
                    360, 80
                };
                slideStops = new int[] {
                    360, 60
                };
            }
            panelImage = Image.createImage(panelWidth, 218);
            Graphics g2 = panelImage.getGraphics();
            sprite.x = GameCanvas2.screenWidth / 2 - offsetX;
            sprite.y = GameCanvas2.screenHeight / 2 - offsetY;
            sprite.paint(g2);
            // Rows are 35 apart at 60, 95 and 130, matching render's 154 and 189 under a panel top
            // at 60. The first entry is the header, drawn in 0xffaa00 instead of 0xe6ff.
            int textY = 60;
            for (int j = 0; j < confirmItems.length; j++)
            {
                int color = 0xe6ff;
                if (j == 0)
                    color = 0xffaa00;
                GameCanvas2.textRenderer.drawShadowedText(g2, confirmItems[j], panelImage.getWidth() / 2 - BitmapFont.stringWidth(confirmItems[j]) / 2, textY, panelImage.getWidth(), 20, true, color);
                textY += 35;
            }

            MeshBuffer leftArrowAnu = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
            leftArrow = new SpriteObject(leftArrowAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            leftArrow.setSequence(0);
            leftArrow.loop = 0;
            MeshBuffer rightArrowAnu = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
            rightArrow = new SpriteObject(rightArrowAnu, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            rightArrow.setSequence(0);
            rightArrow.loop = 0;
            break;
        }

        case 3:
        {
            MeshBuffer anu2 = AnimationLoader.loadAnimation("/UI_Pause.anu", false, this);
            SpriteObject sprite1 = new SpriteObject(anu2, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            sprite1.setSequence(0);
            sprite1.loop = -1;
            int panelWidth = 156;
            int offsetX = 43;
            int offsetY = 52;
            if (GameCanvas2.screenWidth == 360)
            {
                panelWidth = 300;
                offsetX = 30;
                offsetY = 212;
                panelPos = new int[] {
                    360, 80
                };
                slideStops = new int[] {
                    360, 60
                };
            }
            panelImage = Image.createImage(panelWidth, 218);
            Graphics g1 = panelImage.getGraphics();
            sprite1.x = GameCanvas2.screenWidth / 2 - offsetX;
            sprite1.y = GameCanvas2.screenHeight / 2 - offsetY;
            sprite1.paint(g1);
            Image image = ResourceStore.loadImage("pause_title");
            int titleWidth = image.getWidth();
            int titleHeight = image.getHeight();
            // Uses the source region (0, half height, full width, half height) of pause_title,
            // unlike the main panel's (0, 0, half width, half height).
            GraphicsUtil.drawImageClipped(g1, panelImage.getWidth() / 2, 30, image, 0, titleHeight / 2, titleWidth, titleHeight / 2, 3);
            // render and handlePointer reach this OptionsMenu only while the state is 3.
            optionsMenu = new OptionsMenu(true);
            break;
        }

        case 4:
        {
            MeshBuffer anu3 = AnimationLoader.loadAnimation("/UI_Pause.anu", false, this);
            SpriteObject sprite2 = new SpriteObject(anu3, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
            sprite2.setSequence(0);
            sprite2.loop = -1;
            int panelWidth = 156;
            int offsetX = 43;
            int offsetY = 52;
            if (GameCanvas2.screenWidth == 360)
            {
                panelWidth = 300;
                offsetX = 30;
                offsetY = 212;
                panelPos = new int[] {
                    360, 80
                };
                slideStops = new int[] {
                    360, 60
                };
            }
            panelImage = Image.createImage(panelWidth, 218);
            Graphics g = panelImage.getGraphics();
            sprite2.x = GameCanvas2.screenWidth / 2 - offsetX;
            sprite2.y = GameCanvas2.screenHeight / 2 - offsetY;
            sprite2.paint(g);
            Image image1 = ResourceStore.loadImage("pause_title");
            int titleWidth = image1.getWidth();
            int titleHeight = image1.getHeight();
            // The help panel uses the region (half width, 0, half width, half height) and places
            // the title at y 15 instead of 30.
            GraphicsUtil.drawImageClipped(g, panelImage.getWidth() / 2, 15, image1, titleWidth / 2, 0, titleWidth / 2, titleHeight / 2, 3);
            helpScreen = new HelpScreen(true);
            break;
        }
        }
    }

    /**
     * Maps each .anu animation used here to the image sheet that holds its frames; the two arrows
     * share one sheet and the two soft keys another. Any other path yields null, which is passed
     * on unchanged.
     */
    private static String toImagePath(String s)
    {
        String s1 = null;
        if (s.equals("/UI_Pause.anu"))
            s1 = "/UI_Title.png";
        else
        if (s.equals("/arrow_left.anu") || s.equals("/arrow_right.anu"))
            s1 = "/arrow.png";
        else
        if (s.equals("/UI_RightSoft.anu") || s.equals("/UI_LeftSoft.anu"))
            s1 = "/UI_Module.png";
        return s1;
    }

    /**
     * The ImageSource callback for animations loaded through this object; only the path is used
     * and both ints are ignored.
     */
    public final Image[] loadFrames(String s, int i, int j)
    {
        return AnimationLoader.loadImages(toImagePath(s));
    }

    /**
     * Forwards i1 to i4 as the tile geometry for the mapped sheet and ignores i and i5.
     */
    public final Image[] loadSlicedFrames(String s, int i, int i1, int i2, 
            int i3, int i4, int i5)
    {
        return AnimationLoader.loadImageTiles(toImagePath(s), i1, i2, i3, i4);
    }

    /**
     * Set once the menu has resumed the race or left the level; nothing in this class clears it.
     */
    public boolean closed;
    /**
     * False until the first turning point, so the initial slide-in triggers no action.
     */
    private boolean started;
    /**
     * Set by a soft-key press in states 0 and 7, and cleared when that key's animation finishes
     * and the slide starts.
     */
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    /**
     * 0 is the main menu, 3 options, 4 help and 7 confirmation; only setState changes it.
     */
    private int state;
    /**
     * Frame counter within a slide, from 0 to 2 * slideFrames; starting at slideFrames makes the
     * first frame a turning point.
     */
    private int tick = 4;
    /**
     * Signed x change per frame for panelPos[0], flipped at each stop.
     */
    private int slideStep;
    /**
     * An index into menuItems in state 0; in state 7 it is 0 or 1 and names confirmItems[selection
     * + 1].
     */
    private int selection;
    /**
     * True if the left key started the current slide, false if the right key did.
     */
    private boolean confirmed;
    /**
     * The action state 7 carries out: 0 after item 1, 1 after item 4, and −1 until either is
     * chosen.
     */
    private int pendingAction = -1;
    private OptionsMenu optionsMenu;
    private HelpScreen helpScreen;
    private Image panelImage;
    private SpriteObject leftArrow;
    private SpriteObject rightArrow;
    /**
     * The panel's top-left corner on screen, x then y; only x moves while sliding.
     */
    private int panelPos[] = {
        240, 60
    };
    /**
     * The x end points of a slide: [0] is where the panel parks at the turning point, and [1] is
     * its resting x.
     */
    private int slideStops[] = {
        240, 84
    };
    /**
     * Frames in each half of a slide.
     */
    private int slideFrames = 4;
    /**
     * True while the panel moves; the labels, highlight and embedded screens are hidden then.
     */
    private boolean sliding;
    /**
     * The main menu items, painted into the panel in this order with rows 25 apart.
     */
    private static String menuItems[] = {
        "\u8FD4\u56DE\u6E38\u620F", "\u91CD\u65B0\u6BD4\u8D5B", "\u6E38\u620F\u9009\u9879", "\u5E2E\u52A9\u4FE1\u606F", "\u56DE\u4E3B\u83DC\u5355"
    };
    /**
     * A header followed by the two choices, which are selections 0 and 1.
     */
    private static String confirmItems[] = {
        "\u662F\u5426\u786E\u5B9A", "\u5426", "\u662F"
    };
    private Image rightSoftKeyImage;
    private Image leftSoftKeyImage;
    private SpriteObject leftSoftKey;
    private SpriteObject rightSoftKey;
    private Image background;

}
