/*
 * Drives the switch from one scene to another. loadScene records the outgoing and incoming scenes
 * and releases the outgoing one. When a battle ends it rebuilds the map tile images at once, then
 * makes this loader the current screen. After that, each update call runs one numbered loading
 * step chosen by the incoming scene's kind, and paint draws a progress bar whose width grows with
 * the step counter. When a kind has no more steps, update hands the canvas to the incoming scene,
 * makes it current and picks its music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScene extends BaseScreen {

    private BaseScreen previousScene;

    private BaseScreen nextScene;

    /**
     * Counts update calls for the current load and is 1 on the first call. paint scales the bar by
     * it. It returns to 0 only when a load finishes, and loadScene never resets it.
     */
    private int step;

    /**
     * Kind 3 marks this object as the loader; the music code at the end of update tests the
     * current screen for this value.
     */
    public LoadingScene() {
        this.kind = 3;
    }

    public final void setCanvas(MainCanvas gameCanvas) {
        this.canvas = gameCanvas;
    }

    /**
     * Returns false and changes nothing when nextScene is null. Otherwise the map image rebuild
     * below runs inside this call, while all other loading waits for update calls. entryMode is
     * stored on the incoming scene for that scene's own use.
     */
    public final boolean loadScene(BaseScreen prevScene, BaseScreen nextScene, byte entryMode) {
        if (nextScene == null) {
            return false;
        }
        this.previousScene = prevScene;
        this.nextScene = nextScene;
        this.nextScene.entryMode = entryMode;
        if (this.previousScene != null) {
            // Calls release on the previous scene before any map images are rebuilt.
            this.previousScene.release();
            // Coming back from a battle: reload the map images that the battle freed
            if (this.previousScene.kind == 2 && this.nextScene.kind != 1) {
                // Nothing is rebuilt when the next scene is kind 1, because that kind's first
                // update step nulls every element of both caches anyway.
                DataInputStream mapStream = new DataInputStream(this.getClass()
                        .getResourceAsStream("/map/" + GameScreen.mapManager.mapId + ".ff"));

                try {
                    // Header layout: two bytes and a short that are skipped, then the count of
                    // source images, each given as a short id naming a PNG under /mapImg.
                    mapStream.readByte();
                    mapStream.readByte();
                    mapStream.readShort();
                    short imageCount = mapStream.readShort();
                    // The old array is dropped before the new one is made, so its images can be
                    // collected before the new ones load.
                    ImageCache.sourceImages = null;
                    ImageCache.sourceImages = new Image[imageCount];

                    for (int i = 0; i < imageCount; ++i) {
                        short imageId = mapStream.readShort();
                        ImageCache.sourceImages[i] = loadImage("/mapImg/" + imageId + ".png");
                    }

                    short entryCount = mapStream.readShort();
                    ImageCache.images = null;
                    ImageCache.images = new Image[entryCount];

                    for (int i = 0; i < entryCount; ++i) {
                        // Each entry's shorts are skipped just to keep the stream aligned. The
                        // crop values come from regionData, not from the stream.
                        byte valueCount = mapStream.readByte();

                        for (int j = 0; j < valueCount; ++j) {
                            mapStream.readShort();
                        }

                        // regionData is not refreshed here and must already hold at least
                        // entryCount rows. Only entries whose first value equals baseTileId get an
                        // image; every other slot of the new images array stays null. Example: a
                        // row {baseTileId, 16, 32, 8, 8, 2} with valueCount 6 gives an 8x8 image
                        // cut from (16, 32) of the base sheet with transform 2. With valueCount 5
                        // the transform is 0 and regionData[i][5] is never read.
                        if (ImageCache.regionData[i][0] == MapLoader.baseTileId) {
                            ImageCache.images[i] = Image.createImage(
                                    (int) ImageCache.regionData[i][3], (int) ImageCache.regionData[i][4]);
                            Graphics graphics = ImageCache.images[i].getGraphics();
                            graphics.drawRegion(ImageCache.sourceImages[MapLoader.baseTileId],
                                    (int) ImageCache.regionData[i][1], (int) ImageCache.regionData[i][2],
                                    (int) ImageCache.regionData[i][3], (int) ImageCache.regionData[i][4],
                                    valueCount < 6 ? 0 : (int) ImageCache.regionData[i][5], 0, 0, 0);
                        }
                    }

                    // The base tile sheet is dropped once every crop has been drawn from it, so
                    // this slot is null after a rebuild.
                    ImageCache.sourceImages[MapLoader.baseTileId] = null;
                    mapStream.close();
                } catch (IOException e) {
                    // A read failure leaves the caches partly filled, and loadScene still returns
                    // true.
                    e.printStackTrace();
                }
            }
        }

        // Only this loader becomes current here; the incoming scene replaces it when update
        // finishes.
        MainCanvas.currentScreen = this;
        this.needsRedraw = false;
        this.elapsed = 0;
        return true;
    }

    /**
     * Fills each monster's stats from /bin/monster.bin, whose header is a skipped short followed
     * by the record size. The order array holds indices into monsters, sorted by ascending typeId
     * so the stream only moves forward. The sort swaps only on strictly greater, so monsters with
     * equal typeId keep their original order.
     */
    private void loadMonsters(Trigger[] monsters) {
        int[] order = new int[monsters.length];
        int i = 0;
        for (i = 0; i < monsters.length; ++i) {
            order[i] = i;
        }

        // sort by record index so the file can be read front to back
        for (i = 0; i < monsters.length - 1; ++i) {
            for (int j = 0; j < monsters.length - 1 - i; ++j) {
                if (monsters[order[j]].typeId > monsters[order[j + 1]].typeId) {
                    int swap = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swap;
                }
            }
        }

        DataInputStream monsterStream = new DataInputStream(this.getClass().getResourceAsStream("/bin/monster.bin"));

        try {
            monsterStream.readShort();
            short recordSize = monsterStream.readShort();
            short lastIndex = 0;
            byte[] record = new byte[recordSize];

            // Example with typeIds {5, 2, 5}: order becomes {1, 0, 2}. Record 2 is reached by
            // skipping 2 records. Record 5 needs 5-2-1 = 2 more, since reading record 2 already
            // moved one record on. The second 5 has a difference of 0 and reuses the buffer.
            for (i = 0; i < order.length; ++i) {
                // The first monster is handled on its own because lastIndex starts at 0, so a
                // first typeId of 0 would otherwise give a difference of 0 and no read.
                if (i == 0) {
                    monsterStream.skip((long) (monsters[order[0]].typeId * recordSize));
                    monsterStream.readFully(record);
                } else if (monsters[order[i]].typeId - lastIndex > 0) {
                    monsterStream.skip((long) ((monsters[order[i]].typeId - lastIndex - 1) * recordSize));
                    monsterStream.readFully(record);
                }

                parseMonster(record, monsters[order[i]]);
                lastIndex = monsters[order[i]].typeId;
            }

            monsterStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one record in a fixed layout. First come 32 bytes: a skipped short, hp as an int,
     * element and level as bytes, and the rest shorts. The 3x3 skills block adds 18 bytes, so 50
     * bytes come before the drop table. hp and mp also set maxHp and maxMp. A record too short for
     * these reads throws EOFException, which reaches loadMonsters' catch.
     */
    private static void parseMonster(byte[] record, Trigger monster) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // The name is taken from the record index, not from the file.
        monster.nameId = monster.typeId;
        dataStream.readShort();
        monster.battleImageId = dataStream.readShort();
        monster.battleSheetId = dataStream.readShort();
        monster.attackSkill = dataStream.readShort();
        monster.element = dataStream.readByte();
        monster.level = dataStream.readByte();
        monster.hp = monster.maxHp = dataStream.readInt();
        monster.mp = monster.maxMp = dataStream.readShort();
        monster.attack = dataStream.readShort();
        monster.defense = dataStream.readShort();
        monster.skillAttack = dataStream.readShort();
        monster.skillDefense = dataStream.readShort();
        monster.agility = dataStream.readShort();
        monster.critRate = dataStream.readShort();
        monster.gold = dataStream.readShort();
        monster.exp = dataStream.readShort();
        // Every record holds a 3x3 block of effect shorts, whatever other value skillCount
        // had before.
        monster.skillCount = 3;
        monster.skills = new short[monster.skillCount][3];

        int row;
        int col;
        for (row = 0; row < monster.skills.length; ++row) {
            for (col = 0; col < monster.skills[row].length; ++col) {
                monster.skills[row][col] = dataStream.readShort();
            }
        }

        // How many shorts are read here depends on the size the monster's dropTable array already
        // has. Record size must cover it.
        for (row = 0; row < monster.dropTable.length; ++row) {
            for (col = 0; col < monster.dropTable[row].length; ++col) {
                monster.dropTable[row][col] = dataStream.readShort();
            }
        }

        dataStream.close();
        byteStream.close();
    }

    /**
     * Loads battle sprites for every hero and monster of App.battleScreen, then requests a
     * collection. It must run after loadMonsters, because parseMonster sets each monster's image
     * and sheet ids; update calls them in steps 2 and 3 for that reason.
     */
    private static void loadSprites() {
        int i;
        // battleImageId and battleSheetId are the .png and .bsprite ids of each sprite.
        for (i = 0; i < App.battleScreen.heroes.length; ++i) {
            SpriteSheet.instance.loadSprite("/sprite/" + App.battleScreen.heroes[i].battleImageId + ".png",
                    "/sprite/" + App.battleScreen.heroes[i].battleSheetId + ".bsprite", App.battleScreen.heroes[i].battleImageId,
                    App.battleScreen.heroes[i].battleSheetId);
        }

        for (i = 0; i < App.battleScreen.monsters.length; ++i) {
            SpriteSheet.instance.loadSprite("/sprite/" + App.battleScreen.monsters[i].battleImageId + ".png",
                    "/sprite/" + App.battleScreen.monsters[i].battleSheetId + ".bsprite", App.battleScreen.monsters[i].battleImageId,
                    App.battleScreen.monsters[i].battleSheetId);
        }

        System.gc();
    }

    /**
     * Head images are stored in each hero's sprite field. The shared Trigger.iconImage is loaded
     * from /head/100.png only while it is null, so later battles reuse it.
     */
    private static void loadHeads() {
        for (int i = 0; i < App.battleScreen.heroes.length; ++i) {
            // A head image is loaded only for heroes whose slot is still empty. The file id comes
            // from headId.
            if (App.battleScreen.heroes[i].sprite == null) {
                App.battleScreen.heroes[i].sprite = loadImage("/head/" + App.battleScreen.heroes[i].headId + ".png");
            }
        }

        if (Trigger.iconImage == null) {
            Trigger.iconImage = loadImage("/head/100.png");
        }

    }

    /**
     * Input and state changes are ignored while loading.
     */
    public final void onStateChanged(byte from, byte to) {
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Draws a full-screen fill and a 40-pixel band centred vertically. On the band it draws a
     * 180x6 frame at x 30 and a 178-pixel track inside it, then fills the track to a per-kind
     * factor times step. Each factor fits its kind's step count: 44*4 = 176 for kind 0, 25*7 = 175
     * for kind 2 and 59*3 = 177 for kind 1, so the last working step nearly fills the track. Any
     * other kind leaves the track empty.
     */
    public final void paint() {
        this.fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
        this.fillRect(0, (GameData.screenHeight - 40) / 2, 240, 40);
        this.fillRect(4654848, 30, GameData.screenHeight / 2 - 3, 180, 6, 0);
        this.fillRect(0, 31, GameData.screenHeight / 2 - 2, 178, 4, 0);
        if (this.nextScene.kind == 0) {
            this.fillRect(16773376, 31, GameData.screenHeight / 2 - 2, 44 * this.step, 4, 0);
        } else if (this.nextScene.kind == 2) {
            this.fillRect(16773376, 31, GameData.screenHeight / 2 - 2, 25 * this.step, 4, 0);
        } else if (this.nextScene.kind == 1) {
            this.fillRect(16773376, 31, GameData.screenHeight / 2 - 2, 59 * this.step, 4, 0);
        }

    }

    /**
     * step is incremented first, so the first call after loadScene runs step 1. Each working step
     * sets moreSteps to true. The first step number with no branch leaves it false and ends the
     * load on that same call. So kind 0 ends on its fifth call, kind 2 on its eighth, kind 1 on
     * its fourth, and any other kind on its first.
     */
    public final void update() {
        boolean moreSteps = false;
        ++this.step;
        int i;
        int[] ids;
        if (this.nextScene.kind == 0) {
            if (this.step == 1) {
                for (i = 0; i < party.length; ++i) {
                    // Actor 0 is always loaded, even when it is not on the map.
                    if (party[i].onMap || i == 0) {
                        SpriteSheet.instance.loadSprite("/sprite/" + party[i].mapImageId + ".png", "/sprite/"
                                + party[i].mapSheetId + ".bsprite", party[i].mapImageId, party[i].mapSheetId);
                    }
                }

                moreSteps = true;
            } else if (this.step == 2) {
                MapLayer map = GameScreen.mapManager;
                map.needsRedraw = true;
                map.tileset = null;
                // No tile buffer is made when mapId is 0, and tileset stays null.
                if (map.mapId != 0) {
                    // The tile buffer is 272 pixels wide and bufferHeight tall, and its Graphics
                    // is kept in map.graphics for drawing tiles into it.
                    map.tileset = Image.createImage(272, GameData.bufferHeight);
                    map.graphics = map.tileset.getGraphics();
                }

                if (party[0].tileIndex == 0) {
                    party[0].warpTo((short) 142, (byte) 2);
                }

                // The old tileset reference was dropped above, so this collection can reclaim it
                // before the NPC sprites load.
                System.gc();
                moreSteps = true;
            } else if (this.step == 3) {
                // With no map data, no NPC sprites load but the step still counts toward the bar.
                if (GameScreen.mapManager.mapData != null) {
                    for (i = 0; i < GameScreen.mapManager.mapData.npcs.length; ++i) {
                        SpriteSheet.instance.loadSprite(
                                "/sprite/" + GameScreen.mapManager.mapData.npcs[i].mapImageId + ".png",
                                "/sprite/" + GameScreen.mapManager.mapData.npcs[i].mapSheetId + ".bsprite",
                                GameScreen.mapManager.mapData.npcs[i].mapImageId,
                                GameScreen.mapManager.mapData.npcs[i].mapSheetId);
                    }
                }

                moreSteps = true;
            } else if (this.step == 4) {
                ids = new int[]{ 0, 1 };
                loadImages(worldUi, ids, "worldUI");
                SpriteSheet.instance.loadSprite("/sprite/399.png", "/sprite/399.bsprite", (short) 399, (short) 399);
                // Slot 15 is cleared just before the null test, so its image is reloaded on every
                // map load.
                startUiImages[15] = null;
                if (startUiImages[15] == null) {
                    startUiImages[15] = loadImage("/startUI/15.png");
                }

                moreSteps = true;
            } else {
                // Step 5 loads nothing; it requests a collection and, with moreSteps false, ends
                // the load.
                System.gc();
            }
        } else {
            if (this.nextScene.kind == 2) {
                if (this.step == 1) {
                    // Unlike the kind 1 path, these loops test neither array for null, so entering
                    // a battle requires both caches to exist. The arrays keep their lengths and
                    // only their elements are cleared. loadScene builds new arrays when the battle
                    // ends.
                    for (i = 0; i < ImageCache.sourceImages.length; ++i) {
                        ImageCache.sourceImages[i] = null;
                    }

                    for (i = 0; i < ImageCache.images.length; ++i) {
                        ImageCache.images[i] = null;
                    }

                    moreSteps = true;
                } else if (this.step == 2) {
                    // Monster records must be filled before step 3, which reads the sprite ids
                    // they set.
                    this.loadMonsters(App.battleScreen.monsters);
                    moreSteps = true;
                } else if (this.step == 3) {
                    loadSprites();
                    moreSteps = true;
                } else if (this.step == 4) {
                    // Each battle image slot is loaded only while null, so images kept from an
                    // earlier battle are reused.
                    ids = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7 };

                    for (i = 0; i < ids.length; ++i) {
                        if (battleImages[ids[i]] == null) {
                            battleImages[ids[i]] = loadImage("/battel/" + ids[i] + ".png");
                        }
                    }

                    moreSteps = true;
                } else if (this.step == 5) {
                    // Only the listed normalUI slots are loaded; all others are left as they are.
                    ids = new int[]{ 0, 1, 2, 5, 7, 11, 16, 19 };

                    for (i = 0; i < ids.length; ++i) {
                        if (normalUiImages[ids[i]] == null) {
                            normalUiImages[ids[i]] = loadImage("/normalUI/" + ids[i] + ".png");
                        }
                    }

                    moreSteps = true;
                } else if (this.step == 6) {
                    loadHeads();
                    moreSteps = true;
                } else if (this.step == 7) {
                    // The background is chosen by mapId. A background that is already loaded
                    // is kept as it is.
                    switch (GameScreen.mapManager.mapId) {
                        // Example: mapId 9 gives background 1, mapId 6 background 0, 18 or 21
                        // background 2, and 10 or any unlisted id background 3.
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            if (BattleScreen.background == null) {
                                BattleScreen.background = loadImage("/battelBg/1.png");
                            }
                            break;
                        case 6:
                            if (BattleScreen.background == null) {
                                BattleScreen.background = loadImage("/battelBg/0.png");
                            }
                            break;
                        case 10:
                            if (BattleScreen.background == null) {
                                BattleScreen.background = loadImage("/battelBg/3.png");
                            }
                            break;
                        case 18:
                        case 21:
                            if (BattleScreen.background == null) {
                                BattleScreen.background = loadImage("/battelBg/2.png");
                            }
                            break;
                        default:
                            if (BattleScreen.background == null) {
                                BattleScreen.background = loadImage("/battelBg/3.png");
                            }
                    }

                    moreSteps = true;
                }
            } else if (this.nextScene.kind == 1) {
                if (this.step == 1) {
                    // This path tests both caches for null, so it can run before any map cache has
                    // been built.
                    if (ImageCache.sourceImages != null) {
                        for (i = 0; i < ImageCache.sourceImages.length; ++i) {
                            ImageCache.sourceImages[i] = null;
                        }
                    }

                    if (ImageCache.images != null) {
                        for (i = 0; i < ImageCache.images.length; ++i) {
                            ImageCache.images[i] = null;
                        }
                    }

                    moreSteps = true;
                } else if (this.step == 2) {
                    // The menu background is loaded only once and then kept across later menu
                    // loads.
                    if (MenuScreen.bgImage == null) {
                        MenuScreen.bgImage = loadImage("/startUI/1.png");
                    }

                    moreSteps = true;
                } else if (this.step == 3) {
                    ids = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };

                    for (i = 0; i < ids.length; ++i) {
                        if (startUiImages[ids[i]] == null) {
                            startUiImages[ids[i]] = loadImage("/startUI/" + ids[i] + ".png");
                        }
                    }

                    moreSteps = true;
                }
            }
        }

        // Finishing resets step to 0 so the next loadScene starts from step 1. It also passes this
        // loader's canvas to the incoming scene before making it current.
        if (!moreSteps) {
            this.step = 0;
            if (this.nextScene != null) {
                this.nextScene.setCanvas(this.canvas);
                MainCanvas.currentScreen = this.nextScene;
                this.needsRedraw = false;
            }

            // Music follows the kind of the scene now current: 6 for kind 2, 0 for kind 1, and for
            // kind 0 whatever selectMapMusic puts in musicId. For these kinds a track starts only
            // when it differs from currentTrack, which is updated before playSound, so a scene
            // change that keeps the same track does not restart it.
            if (this.soundOn) {
                if (MainCanvas.currentScreen.kind == 3) {
                    // playSound is called only when the target differs from currentTrack, so the
                    // same track is not started twice.
                    if (this.currentTrack != -1) {
                        this.musicId = this.currentTrack;
                        this.playSound(this.musicId, -1);
                    }
                } else if (MainCanvas.currentScreen.kind == 2) {
                    this.musicId = 6;
                    if (this.currentTrack != this.musicId) {
                        this.currentTrack = this.musicId;
                        this.playSound(this.musicId, -1);
                    }
                } else if (MainCanvas.currentScreen.kind == 0) {
                    // selectMapMusic runs on every return to the map. playSound then follows only
                    // if musicId differs from currentTrack.
                    this.selectMapMusic(GameScreen.mapManager.mapId);
                    if (this.currentTrack != this.musicId) {
                        this.currentTrack = this.musicId;
                        this.playSound(this.musicId, -1);
                    }
                } else if (MainCanvas.currentScreen.kind == 1) {
                    this.musicId = 0;
                    if (this.currentTrack != this.musicId) {
                        this.currentTrack = this.musicId;
                        this.playSound(this.musicId, -1);
                    }
                }
            }
        }

    }

    /**
     * Empty, so a loader passed as the previous scene to loadScene frees nothing.
     */
    public final void release() {
    }
}
