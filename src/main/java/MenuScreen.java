/*
 * Runs the title sequence and main menu as a state machine keyed on the inherited state field:
 * onKeyPressed moves between states through changeState, paint draws the current state, and update
 * drives the timed states 0 and 8. onStateChanged loads and releases the image sets some states
 * need, and release frees them. The selection cursor is shared by all states, so transitions set
 * it to the value the next state expects. Starting a new game reads the hero table from
 * /bin/general.bin into party, fills in derived stats and world flags, then loads map 1 and hands
 * over to the game screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
    /**
     * One cursor for every menu state, read with a different range in each: 0–6 on the main menu,
     * 0–5 in the panel of state 2, and 0–1 in the sound choices of states 5 and 6. Leaving a
     * sub-state puts it back on the main-menu entry that opened that sub-state.
     */
    public byte selection;
    public static Image bgImage;
    /**
     * Advanced only by drawIntroBackground, so it counts painted frames of the animated states
     * rather than update calls. update in state 8 reads it to decide when the animation has
     * finished.
     */
    private int animTick;

    public MenuScreen() {
        this.kind = 1;
        this.initMenu();
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Keys -6 and -5 are handled identically in every state that reads them.
        switch (this.state) {
            case -50: {
                switch (keyCode) {
                    case -7: {
                        this.changeState(this.state, (byte) 1);
                        return;
                    }
                    case -6:
                    case -5: {
                        this.openUrl("Tj1Url");
                        return;
                    }
                }
                return;
            }
            // Main menu. The seven entries map to: new game, load, link, sound options, info
            // panel, state 4, and exit.
            case 1: {
                switch (keyCode) {
                    case -6:
                    case -5: {
                        switch (this.selection) {
                            case 0: {
                                // The party and world flags are rebuilt before map 1 is loaded and
                                // the scene switches, so the game screen starts from fresh data
                                // and not from whatever an earlier game left behind.
                                this.loadGeneralData();
                                framesElapsed = 0L;
                                canvas.gameScreen.needsInitialSelect = true;
                                GameScreen.loadMap((short) 1);
                                canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 0);
                                return;
                            }
                            case 1: {
                                // The load screen always opens with slot 0 highlighted.
                                saveSlot = 0;
                                this.changeState(this.state, (byte) 3);
                                return;
                            }
                            case 2: {
                                this.openUrl("GameCenterUrl");
                                return;
                            }
                            case 3: {
                                this.selection = 0;
                                this.changeState(this.state, (byte) 5);
                                return;
                            }
                            case 4: {
                                this.selection = 0;
                                this.changeState(this.state, (byte) 2);
                                return;
                            }
                            case 5: {
                                this.changeState(this.state, (byte) 4);
                                return;
                            }
                            case 6: {
                                // Only raises the flag; the canvas acts on it.
                                canvas.exitRequested = true;
                                return;
                            }
                        }
                        return;
                    }
                    case -4: {
                        // Wraps forward: from 6 the increment gives 7, which resets to 0.
                        if (++this.selection < 7) return;
                        this.selection = 0;
                        return;
                    }
                    case -3: {
                        // Wraps backward: from 0 the decrement gives -1, which the signed byte
                        // holds, and it is reset to 6.
                        if (--this.selection >= 0) return;
                        this.selection = 6;
                        return;
                    }
                }
                return;
            }
            // Info panel with six pages. Keys -7, -6 and -5 are empty labels at the end of the
            // switch, so they leave it and reach the return code below it.
            case 2: {
                switch (keyCode) {
                    default: {
                        return;
                    }
                    case -4: {
                        this.selection = (byte)(++this.selection % 6);
                        return;
                    }
                    case -3: {
                        // Adding 5 before the modulo steps back one page without going negative:
                        // page 0 gives 5, page 3 gives 2.
                        this.selection = (byte)((this.selection + 5) % 6);
                        return;
                    }
                    case -7: 
                    case -6: 
                    case -5: 
                }
                // Puts the main-menu cursor back on entry 4, the entry that opened this panel.
                this.selection = 4;
                this.changeState(this.state, (byte) 1);
                return;
            }
            // Save-slot picker over slots 0–2; saveSlot is shared with the load path through
            // loadGame.
            case 3: {
                switch (keyCode) {
                    case -7: {
                        this.selection = 1;
                        this.changeState(this.state, (byte) 1);
                        return;
                    }
                    case -6: 
                    case -5: {
                        // A negative slotSteps value for the chosen slot makes confirm do nothing,
                        // so only slots with a value of zero or more can be loaded.
                        if (slotSteps[saveSlot] < 0) return;
                        this.selection = 0;
                        this.loadGame(saveSlot);
                        canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 0);
                        return;
                    }
                    case -2: {
                        // Cycles 0–2: from 2 the increment gives 3, which resets to 0; the -1
                        // branch below wraps 0 to 2.
                        if (++saveSlot <= 2) return;
                        saveSlot = 0;
                        return;
                    }
                    case -1: {
                        if (--saveSlot >= 0) return;
                        saveSlot = 2;
                        return;
                    }
                }
                return;
            }
            // Any of the three keys returns to the main menu. selection is left unchanged, so the
            // cursor is still on entry 5.
            case 4: {
                switch (keyCode) {
                    default: {
                        return;
                    }
                    case -7: 
                    case -6: 
                    case -5: 
                }
                this.changeState(this.state, (byte) 1);
                return;
            }
            case 5: {
                switch (keyCode) {
                    case -7: {
                        this.selection = 3;
                        this.changeState(this.state, (byte) 1);
                        return;
                    }
                    case -6: 
                    case -5: {
                        // Option 0 sets soundOn and starts the music only when it was clear, so
                        // repeated confirms start it once. Option 1 clears soundOn and stops the
                        // music. Either way the menu cursor returns to entry 3.
                        if (this.selection == 0) {
                            if (!soundOn) {
                                soundOn = true;
                                this.playSound(0, -1);
                            }
                        } else {
                            soundOn = false;
                            this.stopSound();
                        }
                        this.selection = 3;
                        this.changeState(this.state, (byte) 1);
                        return;
                    }
                    case -4: 
                    case -3: {
                        // Both keys step the same way; with only two options, forward and back
                        // give the same result.
                        ++this.selection;
                        this.selection = (byte)(this.selection % 2);
                        return;
                    }
                }
                return;
            }
            // Same sound choice as state 5, but reached from the start-up sequence: there is no
            // cancel key, and afterwards it runs the intro animation (state 8) instead of
            // returning to the menu.
            case 6: {
                switch (keyCode) {
                    default: {
                        return;
                    }
                    case -4: 
                    case -3: {
                        ++this.selection;
                        this.selection = (byte)(this.selection % 2);
                        return;
                    }
                    case -6: 
                    case -5: 
                }
                if (this.selection == 0) {
                    if (!soundOn) {
                        soundOn = true;
                        this.playSound(0, -1);
                    }
                } else {
                    soundOn = false;
                    this.stopSound();
                }
                this.selection = 0;
                this.changeState(this.state, (byte) 8);
                break;
            }
            // Any key at all, including ones the other states ignore, leaves the blinking prompt
            // for the main menu.
            case 7: {
                this.changeState(this.state, (byte) 1);
                break;
            }
        }
        return;
    }

    @Override
    public final void onKeyReleased(int key) {
    }

    @Override
    public final void paint() {
        switch (this.state) {
            case -50: {
                // Layout assumes a fixed width of 240; only the height comes from GameData.
                graphics.setClip(0, 0, 240, GameData.screenHeight);
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                // Image 17 is centred horizontally and also vertically within the upper half of
                // the screen. The wrapped text below it starts 4 pixels under the middle and uses
                // the same width.
                BaseScreen.drawImageRegion(BaseScreen.startUiImages[17], (240 - BaseScreen.startUiImages[17].getWidth()) / 2, (GameData.screenHeight / 2 - BaseScreen.startUiImages[17].getHeight()) / 2, BaseScreen.startUiImages[17].getWidth(), BaseScreen.startUiImages[17].getHeight(), 0, 0);
                this.drawWrappedText(GameData.introTexts[0], 0xFFFFFF, (240 - BaseScreen.startUiImages[17].getWidth()) / 2, GameData.screenHeight / 2 + 4, BaseScreen.startUiImages[17].getWidth(), GameData.screenHeight / 2 - GameData.lineSpacing - 6);
                // Two labels on the bottom row: one at the left edge, one two cellWidths in from
                // the right edge of the 240-wide layout.
                this.drawText("\u514d\u8d39\u4e0b\u8f7d", 0xF8982E, GameData.smallFont, 0, GameData.screenHeight - 5 - GameData.lineHeight, 0, 0, 0);
                this.drawText("\u8fd4\u56de", 0xF8982E, GameData.smallFont, 240 - (GameData.cellWidth << 1), GameData.screenHeight - 5 - GameData.lineHeight, 0, 0, 0);
                break;
            }
            case 0: {
                // timer advances in update. Up to 25 it shows logo 0 on orange; from 26 to
                // 50 it shows logo 1 on black.
                if (timer <= 25) {
                    fillRect(0xFF9401, 0, 0, 240, GameData.screenHeight, 0);
                    BaseScreen.drawImageRegion(BaseScreen.logoSprites[0], 120 - BaseScreen.logoSprites[0].getWidth() / 2, GameData.screenHeight / 2 - BaseScreen.logoSprites[0].getHeight() / 2, BaseScreen.logoSprites[0].getWidth(), BaseScreen.logoSprites[0].getHeight(), 0, 0);
                    break;
                }
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                BaseScreen.drawImageRegion(BaseScreen.logoSprites[1], 120 - BaseScreen.logoSprites[1].getWidth() / 2, GameData.screenHeight / 2 - BaseScreen.logoSprites[1].getHeight() / 2, BaseScreen.logoSprites[1].getWidth(), BaseScreen.logoSprites[1].getHeight(), 0, 0);
                break;
            }
            case 1: {
                this.drawIntroBackground();
                // startUiImages[4] stacks one 15-pixel row per menu entry, so selection 3 reads
                // from source y 45.
                BaseScreen.drawImageRegion(MenuScreen.startUiImages[4], 92, GameData.screenHeight - 36 + 10, 96, 15, 0, this.selection * 15);
                // Each of the four bobOffsets is held for 3 ticks. The left arrow adds the offset
                // and the right subtracts it, so the two move in mirror image: left x = 49 +
                // offset, right x = 170 - offset.
                MenuScreen.drawArrow(59 + bobOffsets[MainCanvas.frameCount / 3 % 4] - 10, GameData.screenHeight - 36 + 7, 0);
                MenuScreen.drawArrow(160 - bobOffsets[MainCanvas.frameCount / 3 % 4] + 10, GameData.screenHeight - 36 + 7, 1);
                break;
            }
            // Panel page content depends on selection; see drawPanel.
            case 2: {
                this.drawIntroBackground();
                this.drawPanel(32, GameData.panelTop);
                break;
            }
            case 3: {
                this.drawIntroBackground();
                this.drawSaveSlots(32, GameData.panelTop);
                break;
            }
            // The block of texts[9] lines is centred vertically: with 5 lines and lineSpacing 16
            // the block is 80 high, so on a 320 screen the first line sits at 120 plus
            // textOffsetY.
            case 4: {
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                int line = 0;
                while (line < texts[9].length) {
                    this.drawText(texts[9][line], 0xFFFFFF, GameData.smallFont, 120, (GameData.screenHeight - texts[9].length * GameData.lineSpacing) / 2 + GameData.textOffsetY + line * GameData.lineSpacing, 1, 0, 0);
                    drawSoftKey(5, GameData.screenHeight - 12 - 5, (byte) 0);
                    drawSoftKey(223, GameData.screenHeight - 12 - 5, (byte) 1);
                    ++line;
                }
                break;
            }
            // Sound options over the animated background: label image 10 at x 60, the option
            // picked by selection at x 140, and a bobbing arrow either side of the option.
            case 5: {
                this.drawIntroBackground();
                BaseScreen.drawImageRegion(MenuScreen.startUiImages[10], 60, GameData.screenHeight - 36 + 10, 27, 15, 0, 0);
                this.drawSelector(140, GameData.screenHeight - 36 + 10);
                MenuScreen.drawArrow(115 + bobOffsets[MainCanvas.frameCount / 3 % 4] - 10, GameData.screenHeight - 36 + 7, 0);
                MenuScreen.drawArrow(158 - bobOffsets[MainCanvas.frameCount / 3 % 4] + 10, GameData.screenHeight - 36 + 7, 1);
                break;
            }
            case 6: {
                // Three nested rectangles, each smaller than the last, draw a framed box centred
                // on the screen's mid-height. The label and option are then drawn inside it.
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                fillRect(0xDAAC61, 40, GameData.screenHeight / 2 - 20, 166, 40, 0);
                fillRect(0x663701, 42, GameData.screenHeight / 2 - 16, 160, 32, 0);
                fillRect(0xB17C38, 47, GameData.screenHeight / 2 - 11, 145, 22, 0);
                BaseScreen.drawImageRegion(MenuScreen.startUiImages[10], 60, (GameData.screenHeight - 15) / 2, 27, 15, 0, 0);
                this.drawSelector(130, (GameData.screenHeight - 15) / 2);
                MenuScreen.drawArrow(115 + bobOffsets[MainCanvas.frameCount / 3 % 4] - 20, (GameData.screenHeight - 22) / 2, 0);
                MenuScreen.drawArrow(160 - bobOffsets[MainCanvas.frameCount / 3 % 4], (GameData.screenHeight - 22) / 2, 1);
                break;
            }
            case 7: {
                this.drawIntroBackground();
                // frameCount % 25 is 0–24; dividing by 13 gives 0 for remainders 0–12. The prompt
                // image therefore shows for 13 of every 25 frames and is hidden for the other 12.
                if (MainCanvas.frameCount % 25 / 13 == 0) {
                    BaseScreen.drawImageRegion(MenuScreen.startUiImages[2], 76, GameData.screenHeight - 36 + (36 - MenuScreen.startUiImages[2].getHeight()) / 2, 120, 17, 0, 0);
                    break;
                }
                break;
            }
            case 8: {
                // State 8 only animates; update moves on to state 7 once the animation has
                // run.
                this.drawIntroBackground();
            }
        }
    }

    @Override
    public final void update() {
        switch (this.state) {
            case 0: {
                // The logo phase lasts until timer passes 50. paint switches from logo 0 to logo 1
                // after 25, so each logo gets about half the time. The handover passes 6 as the
                // next state.
                if (++timer <= 50) break;
                timer = 0;
                this.selection = 0;
                canvas.loadingScene.loadScene(this, canvas.titleScreen, (byte) 6);
                break;
            }
            case 8: {
                // Needs more than 65 painted frames. animTick only moves when paint runs, so if
                // paint stops, this state never moves on.
                if (this.animTick <= 65) return;
                this.changeState(this.state, (byte) 7);
            }
        }
    }

    public final void setCanvas(MainCanvas mainCanvas) {
        // canvas is static, so setting it through any instance changes it for all screens that
        // read it.
        MenuScreen.canvas = mainCanvas;
    }

    @Override
    public final void release() {
        // Releases what this screen loads: images 0–15 and the sprite set loaded for state 3. The
        // sprite index list must match the one in onStateChanged.
        MenuScreen.bgImage = null;
        int[] indices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        releaseImages(BaseScreen.startUiImages, indices);
        // bgImage is only cleared here; nothing in this screen assigns it.
        indices = new int[]{1, 7, 11, 19, 20, 21, 22};
        releaseImages(normalUiImages, indices);
    }

    @Override
    public final void onStateChanged(byte fromState, byte toState) {
        // The first switch releases the images of the state being left: the slot-screen set when
        // leaving state 3, the logo sprites when leaving state 6. This only happens when the new
        // state is 1, 7 or 8. The second switch loads what the new state needs.
        switch (toState) {
            case 1:
            case 7:
            case 8: {
                int[] indices;
                switch (fromState) {
                    case 3: {
                        indices = new int[]{1, 7, 11, 19, 20, 21, 22};
                        releaseImages(normalUiImages, indices);
                        break;
                    }
                    case 6: {
                        indices = new int[]{0, 1};
                        releaseImages(BaseScreen.logoSprites, indices);
                        break;
                    }
                }
            }
        }
        switch (toState) {
            case 0: {
                int[] indices = new int[]{0, 1};
                // The logos loaded here stay in memory through states 0 and 6 and are freed on the
                // move from 6 to 8.
                loadImages(BaseScreen.logoSprites, indices, "logo");
                indices = new int[]{3, 8};
                loadImages(normalUiImages, indices, "normalUI");
                break;
            }
            case 3: {
                // Same index list as the releases in release and on leaving state 3; keep all
                // three identical.
                int[] indices = new int[]{1, 7, 11, 19, 20, 21, 22};
                loadImages(normalUiImages, indices, "normalUI");
            }
        }
    }

    private void drawSelector(int x, int y) {
        // startUiImages[3] is a strip of 15-pixel rows, one per option, picked by selection.
        BaseScreen.drawImageRegion(BaseScreen.startUiImages[3], x, y, 94, 15, 0, this.selection * 15);
    }

    private static void drawArrow(int x, int y, int direction) {
        // Direction 0 draws the left arrow (image 11); any other value draws image 12. Both are 21
        // by 22 pixels.
        if (direction == 0) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[11], x, y, 21, 22, 0, 0);
            return;
        }
        BaseScreen.drawImageRegion(BaseScreen.startUiImages[12], x, y, 21, 22, 0, 0);
    }

    // Animated title background; each call advances the animation by one frame.
    private void drawIntroBackground() {
        // Timeline by tick: 1–7 black; 8–17 red bands sweep right; from 18 full red. Image 14
        // slides in from the right during 18–29, image 13 from the left during 30–41, images 0 and
        // 1 from the top and bottom during 45–54, and image 8 drops in during 55–64. Image 9 is
        // steady for 45–64 and then blinks.
        this.animTick = this.animTick + 1;
        fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
        if (this.animTick > 7 && this.animTick <= 17) {
            // The step (animTick + 6) / 2 % 6 runs 1 to 5 across ticks 8–17. At tick 8 it is 7 % 6
            // = 1, a 40-pixel red block with thin bands at x 44 and 58. At tick 17 it is 11 % 6 =
            // 5, a 200-pixel block.
            fillRect(0xFF3636, 0, 0, 40 * ((this.animTick + 6) / 2 % 6), GameData.screenHeight, 0);
            fillRect(0xFF3636, 40 * ((this.animTick + 6) / 2 % 6) + 4, 0, 7, GameData.screenHeight, 0);
            fillRect(0xFF3636, 40 * ((this.animTick + 6) / 2 % 6) + 18, 0, 4, GameData.screenHeight, 0);
        } else if (this.animTick > 17) {
            fillRect(0xFF3636, 0, 0, 240, GameData.screenHeight, 0);
        }
        if (this.animTick >= 45 && this.animTick <= 64) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[9], 120 - BaseScreen.startUiImages[9].getWidth() / 2, 0, BaseScreen.startUiImages[9].getWidth(), BaseScreen.startUiImages[9].getHeight(), 0, 0);
        } else if (this.animTick > 64 && this.animTick % 16 <= 7) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[9], 120 - BaseScreen.startUiImages[9].getWidth() / 2, 0, BaseScreen.startUiImages[9].getWidth(), BaseScreen.startUiImages[9].getHeight(), 0, 0);
        }
        if (this.animTick >= 18 && this.animTick <= 29) {
            // The same step is 0 at tick 18, so the image starts just off the right edge at x 240.
            // By tick 29 it has moved in 5 sixths of its width minus 20. After that it rests with
            // 20 pixels past the right edge.
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[14], 240 - (BaseScreen.startUiImages[14].getWidth() - 20) / 6 * ((this.animTick + 6) / 2 % 6), GameData.screenHeight - BaseScreen.startUiImages[14].getHeight(), BaseScreen.startUiImages[14].getWidth(), BaseScreen.startUiImages[14].getHeight(), 0, 0);
        } else if (this.animTick > 29) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[14], 240 - BaseScreen.startUiImages[14].getWidth() + 20, GameData.screenHeight - BaseScreen.startUiImages[14].getHeight(), BaseScreen.startUiImages[14].getWidth(), BaseScreen.startUiImages[14].getHeight(), 0, 0);
        }
        if (this.animTick >= 30 && this.animTick <= 41) {
            // The mirror of image 14: at tick 30 the step is 0 and x is minus the full width.
            // After tick 41 the image rests with 17 pixels off the left edge.
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[13], - BaseScreen.startUiImages[13].getWidth() + (BaseScreen.startUiImages[13].getWidth() - 17) / 6 * ((this.animTick + 6) / 2 % 6), GameData.screenHeight - BaseScreen.startUiImages[13].getHeight(), BaseScreen.startUiImages[13].getWidth(), BaseScreen.startUiImages[13].getHeight(), 0, 0);
        } else if (this.animTick > 41) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[13], -17, GameData.screenHeight - BaseScreen.startUiImages[13].getHeight(), BaseScreen.startUiImages[13].getWidth(), BaseScreen.startUiImages[13].getHeight(), 0, 0);
        }
        if (this.animTick >= 45 && this.animTick <= 54) {
            // (animTick + 5) / 2 % 5 runs 0 to 4 over ticks 45–54, moving image 0 down from fully
            // above the screen and image 1 up from below it, a fifth of the height per step.
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[0], 0, - BaseScreen.startUiImages[0].getHeight() + BaseScreen.startUiImages[0].getHeight() / 5 * ((this.animTick + 5) / 2 % 5), BaseScreen.startUiImages[0].getWidth(), BaseScreen.startUiImages[0].getHeight(), 0, 0);
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[1], 0, GameData.screenHeight - BaseScreen.startUiImages[1].getHeight() / 5 * ((this.animTick + 5) / 2 % 5), BaseScreen.startUiImages[1].getWidth(), BaseScreen.startUiImages[1].getHeight(), 0, 0);
        } else if (this.animTick > 54) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[0], 0, 0, BaseScreen.startUiImages[0].getWidth(), BaseScreen.startUiImages[0].getHeight(), 0, 0);
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[1], 0, GameData.screenHeight - BaseScreen.startUiImages[1].getHeight(), BaseScreen.startUiImages[1].getWidth(), BaseScreen.startUiImages[1].getHeight(), 0, 0);
        }
        if (this.animTick >= 55 && this.animTick < 65) {
            // Over ticks 55–64 the step runs 0 to 4, lowering image 8 from just above the top by a
            // quarter of its height plus 18 per step. From tick 65 it is pinned at y 10.
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[8], 120 - BaseScreen.startUiImages[8].getWidth() / 2, - BaseScreen.startUiImages[8].getHeight() + (BaseScreen.startUiImages[8].getHeight() + 18) / 4 * ((this.animTick + 5) / 2 % 5), BaseScreen.startUiImages[8].getWidth(), BaseScreen.startUiImages[8].getHeight(), 0, 0);
        } else if (this.animTick >= 65) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[8], 120 - BaseScreen.startUiImages[8].getWidth() / 2, 10, BaseScreen.startUiImages[8].getWidth(), BaseScreen.startUiImages[8].getHeight(), 0, 0);
        }
        // Wrapping to 96 keeps the counter bounded while staying past every phase. The finished
        // frame keeps drawing, image 9 keeps blinking, and update's check above 65 still
        // holds.
        if (this.animTick >= 2000) {
            this.animTick = 96;
            return;
        }
    }

    public final void drawPanel(int x, int y) {
        this.drawPanelFrame(32, y);
        // texts[10] holds five strings per page: the title at selection * 5 and body parts at the
        // next four indices. Page 2, for example, uses title 10 and body 11–14.
        this.drawText(texts[10][this.selection * 5], 0xFFF100, GameData.smallFont, 120, y + 12 + (27 - GameData.lineHeight) / 2, 1, 2, 0);
        MenuScreen.drawArrow(51 + bobOffsets[MainCanvas.frameCount / 3 % 4] - 5, y + 21 - 5, 0);
        MenuScreen.drawArrow(180 - bobOffsets[MainCanvas.frameCount / 3 % 4] - 5, y + 21 - 5, 1);
        String string = "";
        int part = 1;
        // The four body parts are joined with nothing between them, then wrapped to a 152-pixel
        // column.
        while (part < 5) {
            string += texts[10][this.selection * 5 + part];
            ++part;
        }
        // Page 1 shows image 15 centred in the body area instead of the joined text.
        if (this.selection == 1) {
            BaseScreen.drawImageRegion(BaseScreen.startUiImages[15], 120 - BaseScreen.startUiImages[15].getWidth() / 2, GameData.panelTop + 43 + (112 - BaseScreen.startUiImages[15].getHeight()) / 2, BaseScreen.startUiImages[15].getWidth(), BaseScreen.startUiImages[15].getHeight(), 0, 0);
            return;
        }
        this.drawWrappedText(string, 0, 44, y + 45, 152, 110);
    }

    private void loadGeneralData() {
        int i = 0;
        // Every slot gets a fresh Hero before reading, so slots with no record in the file keep
        // Hero's initial values.
        while (i < party.length) {
            party[i] = new Hero();
            ++i;
        }
        // File layout: a short record count and a short that is skipped, then per record one
        // skipped short and the fields in the order read below.
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));
        // Any Exception while reading, such as a short file, a missing resource or a count larger
        // than party, ends the loop silently. Heroes already read keep their values, and initUnits
        // and initFlags still run.
        try {
            short count = dataInputStream.readShort();
            dataInputStream.readShort();
            int index = 0;
            while (index < count) {
                dataInputStream.readShort();
                byte id = (byte) index;
                // nameId, headId and typeId all take the record index, so only hero 0 has typeId 0.
                party[index].nameId = id;
                party[index].headId = id;
                party[index].typeId = id;
                party[index].mapImageId = dataInputStream.readShort();
                party[index].mapSheetId = dataInputStream.readShort();
                party[index].battleImageId = dataInputStream.readShort();
                party[index].battleSheetId = dataInputStream.readShort();
                party[index].attackSkill = dataInputStream.readShort();
                party[index].level = dataInputStream.readByte();
                // Current and maximum HP start equal; MP below does the same.
                party[index].maxHp = party[index].hp = dataInputStream.readInt();
                party[index].maxMp = party[index].mp = dataInputStream.readShort();
                party[index].attack = dataInputStream.readShort();
                party[index].defense = dataInputStream.readShort();
                party[index].skillAttack = dataInputStream.readShort();
                party[index].skillDefense = dataInputStream.readShort();
                party[index].agility = dataInputStream.readShort();
                party[index].critRate = dataInputStream.readShort();
                party[index].hpBonus = dataInputStream.readByte();
                party[index].mpBonus = dataInputStream.readByte();
                party[index].mpMaxBonus = dataInputStream.readByte();
                party[index].shieldLevel = dataInputStream.readByte();
                party[index].defaultWeapon = dataInputStream.readShort();
                party[index].defaultArmor = dataInputStream.readShort();
                party[index].defaultHelmet = dataInputStream.readShort();
                party[index].defaultAccessory = dataInputStream.readShort();
                party[index].weapon = dataInputStream.readShort();
                party[index].armor = dataInputStream.readShort();
                party[index].helmet = dataInputStream.readShort();
                party[index].accessory = dataInputStream.readShort();
                // negative values fall back to the base values read above
                if (party[index].weapon < 0) {
                    party[index].weapon = party[index].defaultWeapon;
                }
                if (party[index].armor < 0) {
                    party[index].armor = party[index].defaultArmor;
                }
                if (party[index].helmet < 0) {
                    party[index].helmet = party[index].defaultHelmet;
                }
                if (party[index].accessory < 0) {
                    party[index].accessory = party[index].defaultAccessory;
                }
                // Stored but not used to size skills, which always gets six rows.
                party[index].skillCount = dataInputStream.readByte();
                // Six rows of four. Columns 0–2 come from the file and column 3 is derived. It is
                // recomputed after each column is read, so its final value uses all three: a
                // column-0 sheet with levelBase 40 and column 2 equal to 3 give 42.
                party[index].skills = new short[6][4];
                int row = 0;
                while (row < party[index].skills.length) {
                    int column = 0;
                    // Only columns 0–2 are read from the file; the loop stops one short of the row
                    // length so column 3 is never read.
                    while (column < party[index].skills[row].length - 1) {
                        party[index].skills[row][column] = dataInputStream.readShort();
                        party[index].skills[row][3] = (short)(GameData.skills[party[index].skills[row][0]].levelBase + party[index].skills[row][2] - 1);
                        ++column;
                    }
                    ++row;
                }
                ++index;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
        catch (Throwable throwable) {
            throw throwable;
        }
        // Must run after the loop: initUnits uses the equipment ids and levels read above.
        MenuScreen.initUnits();
        MenuScreen.initFlags();
    }

    private static void initUnits() {
        int i = 0;
        while (i < party.length) {
            // Uses the equipment ids left after the fallback to the default ids, so heroes without
            // a saved item still get their default gear applied.
            party[i].applyEquipment(party[i].weapon, party[i].armor, party[i].helmet, party[i].accessory);
            party[i].experience = 0;
            // nextLevelExp becomes the experience the next level needs, by the same rule as
            // BattleFormulas.levelUpGain: level 3 with typeId 0 gives 100 + 60 = 160.
            if (party[i].typeId == 0) {
                party[i].nextLevelExp = party[i].level > 1 ? 100 + 20 * party[i].level : 50;
            } else {
                party[i].nextLevelExp = party[i].level > 1 ? 110 + 20 * party[i].level : 50;
            }
            ++i;
        }
        // Only hero 0 starts on the map. partySize and activeCount are incremented, not assigned,
        // so the result depends on their values before a new game starts.
        party[0].onMap = true;
        partySize++;
        activeCount++;
    }

    private static void initFlags() {
        // Marks hero 0 only; other heroes are not touched here.
        party[0].inBattle = true;
        int i = 0;
        while (i < Npc.active.length) {
            // Index 0 is skipped in both flag arrays and keeps its value; every other entry
            // becomes true.
            if (i != 0) {
                Npc.active[i] = true;
            }
            ++i;
        }
        i = 0;
        while (i < Npc.seen.length) {
            if (i != 0) {
                Npc.seen[i] = true;
            }
            ++i;
        }
        i = 0;
        while (i < Npc.eventData.length) {
            int j = 0;
            while (j < Npc.eventData[i].length) {
                // Every event entry, in every row, is reset to -2.
                Npc.eventData[i][j] = -2;
                ++j;
            }
            ++i;
        }
    }
}
