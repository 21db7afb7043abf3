/*
 * Drives the field map of the game as a state machine on the inherited state byte: onKeyPressed
 * and onKeyReleased handle input for the current state, update advances it once per tick, and
 * paint draws the map and then the current state's overlay. In state 0 the leader walks and is
 * checked against NPCs. Touching a triggering NPC calls startEvent, which reads that NPC's event
 * and dialog records from /bin resources into events and dialogs and switches to state 1. There
 * updateEvents runs the records step by step until none is left and then returns to state 0.
 * Events may hand control to a dialog, CG view, popup, shop, battle or credits state, and all of
 * these except the credits come back to state 1 to resume the script. The main menu opens the
 * status, equipment, item, skill, training, system, save, load, sound, tutorial and mall panels,
 * and onStateChanged loads and releases each panel's UI images as states change.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseScreen
{
    /**
     * Created anew by each constructor and kept static so the static loadMap can reach it. paint
     * draws its wrapping tile buffer, and its mapData supplies the NPCs, decorations, size and
     * column count of the current map.
     */
    public static MapLayer mapManager;
    /**
     * Effects started by script event type 12. paint sorts them together with NPCs, heroes and
     * decorations by position and draws each with draw(false). updateEvents unloads their sprites
     * and empties the list when the event or batch that created them has finished.
     */
    private Vector topEffects = new Vector();
    /**
     * Effects started by script event type 21. They are drawn with draw(true) after every sorted
     * map object, so they take no part in the depth sort. They are unloaded and cleared together
     * with topEffects.
     */
    private Vector bottomEffects = new Vector();
    /**
     * Becomes true in update once the credits of state 41 have scrolled off. paint then shows the
     * closing text, and a key other than -2 returns to the title.
     */
    private boolean cutsceneFinished;
    /**
     * True for one tick after the script loop has grown a batch of chained events. The next
     * updateEvents then waits until every event of the batch is done, instead of checking only the
     * event at eventIndex.
     */
    private static boolean batchPending;
    /**
     * Number of consecutive events, starting at eventIndex, that form the current batch. It is 1
     * outside a batch and grows by one for each chained follower found by the script loop.
     */
    public static byte eventBatchSize;
    /**
     * Index in events of the first event of the current batch. It only moves forward while a
     * script runs, and resetEventState sets it back to 0.
     */
    public static short eventIndex;
    /**
     * Set when eventIndex runs past the last event. The next updateEvents outside state 41 then
     * clears the script and returns to state 0.
     */
    private static boolean eventsDone;
    /**
     * Script of the NPC that startEvent last ran, in file order. It is null when no script is
     * loaded.
     */
    public UnitData[] events;
    /**
     * Event block read by loadEventData for one NPC. startEvent parses it into events and sets it
     * back to null afterwards.
     */
    private byte[] rawEventData;
    /**
     * Dialog groups parsed from dialogBytes. Event types 5 to 7 look up a group by its dialogId
     * and show its entries as textRows.
     */
    private StringTable[] dialogs;
    /**
     * Raw dialog block of one NPC, filled by loadDialogData and released by parseDialogs once it
     * has been decoded.
     */
    private byte[] dialogBytes;
    /**
     * Row of textRows reached in the CG view (state 43). Each key other than -2 moves on one row,
     * and passing the last row closes the view and sets it back to 0.
     */
    public short scrollIndex;
    /**
     * Sort keys of all drawable map objects. They are rebuilt and dropped within one map redraw in
     * paint.
     */
    private static int[] renderOrder;
    /**
     * Codes that onMallMenuKey passes to requestPayment, one per entry of menuLabels at the same
     * index. The toggle row added when flags[1] is set keeps code 0.
     */
    private static byte[] choiceCodes;
    /**
     * Row of textRows shown by the dialog (state 3) and by the popup of state 42. The dialog wraps
     * it back to 0 after the last row.
     */
    public static byte currentRow;
    /**
     * Number of characters of the current dialog row revealed so far. update adds one per tick up
     * to the next page boundary, and keys skip ahead.
     */
    public static short textPos;
    /**
     * Portrait of the speaker of the current dialog row. loadHeadImage sets it, and it is cleared
     * when state 3 is left.
     */
    public static Image headImage;
    /**
     * Index into GameData.heroNames, or heroNames.length when the speaker is unknown.
     */
    public static int headIndex;
    /**
     * Entry of the main menu (0 to 6) in state 2. The sound menu uses it for on (0) and off (1),
     * and the system menu keeps it equal to cursor.
     */
    public static byte menuCursor;
    /**
     * Party member shown by the status, equipment, skill and training panels, and the target of
     * item use. Key presses wrap it modulo partySize.
     */
    public static byte playerIndex;
    /**
     * Party member receiving a skill in state 26, wrapped modulo partySize by -4 and -3.
     */
    public static byte targetIndex;
    /**
     * Equipment row (0 to 3) under the cursor in state 10. Confirm builds the item list for that
     * slot.
     */
    public static byte equipRow;
    /**
     * Choice on the shop's first screen (state 18). 0 leads to buying from the shop's stock, 1 to
     * selling from the inventory.
     */
    public static byte shopMode;
    /**
     * Shop index taken from event type 13; it indexes GameData.shopLists. Shop 2 is listed as
     * consumables, and its buy list cannot change tab.
     */
    private static byte categoryIndex;
    /**
     * Interactive NPC that the leader overlaps this tick, or null. update finds it, and
     * onKeyPressed uses it to start its event on confirm.
     */
    public static Npc nearbyNpc;
    /**
     * Rows of the mall menu (state 67), built by buildOptionMenu and drawn by paint from
     * scrollOffset on.
     */
    private static String[] menuLabels;
    /**
     * Rows of the dialog chosen by the running event. Each row holds a speaker name at [0] and its
     * text at [1].
     */
    public static String[][] textRows;
    /**
     * When set, the next update in state 0 starts the event of the NPC with typeId 0.
     */
    public boolean needsInitialSelect;
    /**
     * Member whose equipment is shown and changed. The equipment handlers keep it equal to
     * party[playerIndex].
     */
    public static Hero activePlayer;

    /**
     * The map layer is bound to this screen, so it is created here, and the screen starts in the
     * walking state 0.
     */
    public GameScreen()
    {
        mapManager = new MapLayer(this);
        state = 0;
    }

    /**
     * Only state 0 reacts. Releasing any of the keys -1 to -4 puts the leader back into mode 0, so
     * walking lasts only while a direction key is held.
     */
    public final void onKeyReleased(int key)
    {
        switch (state) {
            case 0:
                switch (key) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        party[0].setMode((byte) 0, true);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * One case per state. Many cases use -7 to go back, -6 or -5 to confirm, -4 and -3 to change
     * member or tab, and -2 and -1 to move a list cursor. Moves to another state go through
     * changeState, which calls onStateChanged to load the images of the new panel and release
     * those of the old one.
     */
    public final void onKeyPressed(int key)
    {
        switch (state) {
            case 0:
                switch (key) {
                    // The back key opens the main menu (state 2). Music stops here and is chosen
                    // again from the map id when the menu is closed with -7.
                    case -7:
                        stopSound();
                        menuCursor = 0;
                        // A direction released while the menu is open never reaches state 0.
                        party[0].setMode((byte) 0, true);
                        changeState(state, (byte) 2);
                        break;
                    case -6:
                        // The hovered NPC's event runs on confirm only when the leader's
                        // npcTrigger is 1. npcTrigger 2 starts on its own in update.
                        if (party[0].npcTrigger == 1 && nearbyNpc != null) {
                            nearbyNpc.emotion = -1;
                            nearbyNpc.emotionCursor = 0;
                            startEvent(nearbyNpc);
                            break;
                        }
                        // Without a confirm-triggered NPC in reach, the mall menu opens only when
                        // canvas.lastKeyCode also holds -6. A first visit shows tutorial 0
                        // instead, and state 51 opens the mall after it.
                        if (-6 == canvas.lastKeyCode) {
                            party[0].setMode((byte) 0, true);
                            // A zero tutorialsShown entry means that tutorial has not been shown yet.
                            // State 51 shows it and sets the entry when key 48 is pressed.
                            if (GameData.tutorialsShown[0] == 0) {
                                pendingTutorial = 0;
                                changeState(state, (byte) 51);
                                break;
                            }
                            // menuLabels must be built before state 67 draws them, and the cursor
                            // starts on the first row.
                            buildOptionMenu();
                            cursor = 0;
                            changeState(state, (byte) 67);
                        }
                        break;
                    // Each of -4, -3, -2 and -1 turns the leader to facing 1, 3, 2 and 0
                    // respectively and sets mode 1. update walks the leader while mode is 1, and
                    // onKeyReleased ends the walk.
                    case -4:
                        party[0].setFacing((byte) 1);
                        party[0].setMode((byte) 1, true);
                        break;
                    case -3:
                        party[0].setFacing((byte) 3);
                        party[0].setMode((byte) 1, true);
                        break;
                    case -2:
                        party[0].setFacing((byte) 2);
                        party[0].setMode((byte) 1, true);
                        break;
                    case -1:
                        party[0].setFacing((byte) 0);
                        party[0].setMode((byte) 1, true);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        // Closing the menu restarts the music chosen for the current map id and
                        // returns to walking with the timer reset.
                        selectMapMusic(mapManager.mapId);
                        playSound(musicId, -1);
                        timer = 0;
                        changeState(state, (byte) 0);
                        break;
                    case -6:
                    case -5:
                        // Entries 0 to 4 each guard a tutorial, tutorialsShown[menuCursor + 1].
                        // While that entry is 0, the tutorial state 51 is shown first, and key 48
                        // there opens the same screen with the same setup as this code.
                        switch (menuCursor) {
                            case 0:
                                if (GameData.tutorialsShown[1] == 0) {
                                    pendingTutorial = 1;
                                    changeState(state, (byte) 51);
                                    break;
                                }
                                playerIndex = 0;
                                changeState(state, (byte) 9);
                                break;
                            case 1:
                                if (GameData.tutorialsShown[2] == 0) {
                                    pendingTutorial = 2;
                                    changeState(state, (byte) 51);
                                    break;
                                }
                                playerIndex = 0;
                                equipRow = 0;
                                activePlayer = party[playerIndex];
                                cursor = 0;
                                scrollOffset = 0;
                                // The equipment panel has 4 rows, and visibleRows is how many of
                                // them fit in 112 pixels, capped at 4. With lineSpacing 20 that is
                                // min(5, 4) = 4; with 30 it is 3.
                                visibleRows = Math.min(112 / GameData.lineSpacing, 4);
                                changeState(state, (byte) 10);
                                break;
                            case 2:
                                if (GameData.tutorialsShown[3] == 0) {
                                    pendingTutorial = 3;
                                    changeState(state, (byte) 51);
                                    break;
                                }
                                tabIndex = 0;
                                cursor = 0;
                                scrollOffset = 0;
                                // The list area must be set before the list is filled and drawn.
                                // The item panel opens on tab 0, listing weapons with party.length
                                // as the argument.
                                setListArea(156, 90, 156, GameData.lineSpacing);
                                listWeapons(party.length);
                                // selectedUnit follows the first entry, or is null for an empty
                                // list. The scroll handlers test it before reading itemList, so an
                                // empty list is never indexed.
                                if (!itemList.isEmpty()) {
                                    Record record = (Record) itemList.elementAt(0);
                                    selectedUnit = GameData.items[record.itemId];
                                } else {
                                    selectedUnit = null;
                                }
                                changeState(state, (byte) 12);
                                break;
                            case 3:
                                if (GameData.tutorialsShown[4] == 0) {
                                    pendingTutorial = 4;
                                    changeState(state, (byte) 51);
                                    break;
                                }
                                playerIndex = 0;
                                cursor = 0;
                                scrollOffset = 0;
                                setListArea(156, 110, 156, GameData.lineSpacing);
                                changeState(state, (byte) 24);
                                break;
                            case 4:
                                if (GameData.tutorialsShown[5] == 0) {
                                    pendingTutorial = 5;
                                    changeState(state, (byte) 51);
                                    break;
                                }
                                playerIndex = 0;
                                cursor = 0;
                                scrollOffset = 0;
                                setListArea(156, 110, 156, GameData.lineSpacing);
                                // State 30 shows popup 8 until a key is pressed or 41 ticks have
                                // passed, and then opens the training panel of state 31.
                                popupId = 8;
                                timer = 0;
                                changeState(state, (byte) 30);
                                break;
                            case 5:
                                // System information always starts at its first page.
                                canvas.pageIndex = 0;
                                changeState(state, (byte) 38);
                                break;
                            case 6:
                                // The system menu starts on its first row. Its back key later sets
                                // menuCursor to 6, so this main menu entry is marked again on
                                // return.
                                menuCursor = 0;
                                cursor = 0;
                                scrollOffset = 0;
                                changeState(state, (byte) 39);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                        // Seven entries wrap both ways. -4 adds 1, and -3 adds 6, which is one
                        // step back modulo 7, so 0 goes to 6 and 6 goes to 0.
                        menuCursor = (byte) (++menuCursor % 7);
                        break;
                    case -3:
                        menuCursor = (byte) ((menuCursor += 6) % 7);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Any key except -2 advances the dialog. Text is revealed in pages of 2 *
                // GameData.visibleRows characters, and update stops revealing at each page
                // boundary until a key is pressed.
                if (key != -2) {
                    if (textPos < textRows[currentRow][1].length()) {
                        // At a page boundary the key moves one character past it, and update then
                        // reveals the rest of the next page. With pages of 6, textPos 6 becomes 7
                        // and update runs on to 12.
                        if (textPos % (2 * GameData.visibleRows) == 0) {
                            textPos++;
                            break;
                        }
                        // In the middle of a page the key jumps to one character before the page
                        // end, so update finishes the page on the next tick: from 4 it goes to 4 +
                        // 6 - 4 - 1 = 5. If the jump passes the end of a 10-character row, as from
                        // 8 to 11, textPos is held at 9.
                        if ((textPos += 2 * GameData.visibleRows - textPos % (2 * GameData.visibleRows) - 1) >= textRows[currentRow][1].length()) {
                            textPos = (short) (textRows[currentRow][1].length() - 1);
                            break;
                        }
                    } else {
                        // With the whole row shown, the key moves to the next row and loads its
                        // speaker's portrait. After the last row the dialog closes to state 1,
                        // where the script resumes.
                        if (++currentRow >= textRows.length) {
                            textPos = 0;
                            currentRow = 0;
                            changeState(state, (byte) 1);
                            break;
                        }
                        loadHeadImage(textRows[currentRow][0]);
                        textPos = 0;
                    }
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                        // Leaving the save screen returns to the system menu with menuCursor 0,
                        // the save row.
                        menuCursor = 0;
                        changeState(state, (byte) 39);
                        break;
                    case -6:
                    case -5:
                        // Confirm shows popup 6 in state 7. update saves to saveSlot there after
                        // 22 ticks.
                        popupId = 6;
                        canvas.pageIndex = 0;
                        changeState(state, (byte) 7);
                        break;
                    case -2:
                        // Slots 0 to 2 wrap in both directions.
                        if (++saveSlot > 2) {
                            saveSlot = 0;
                        }
                        break;
                    case -1:
                        if (--saveSlot < 0) {
                            saveSlot = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -7:
                        // Back to the system menu with the load row marked.
                        menuCursor = 1;
                        changeState(state, (byte) 39);
                        break;
                    case -6:
                    case -5:
                        // A slot whose slotSteps entry is negative cannot be loaded, and the key
                        // is ignored. Otherwise the save is read and canvas.gameScreen is loaded
                        // again through the loading scene.
                        if (slotSteps[saveSlot] >= 0) {
                            loadGame(saveSlot);
                            canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 0);
                        }
                        break;
                    case -2:
                        if (++saveSlot > 2) {
                            saveSlot = 0;
                        }
                        break;
                    case -1:
                        if (--saveSlot < 0) {
                            saveSlot = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // The status panel closes on any of -7, -6 or -5 and resets the shown
                        // member to the first.
                        playerIndex = 0;
                        changeState(state, (byte) 2);
                        break;
                    case -4:
                        // Members wrap. With partySize 3, -4 goes from 2 to 0, and -3 goes from 0
                        // to (0 + 3 - 1) % 3 = 2.
                        playerIndex = (byte) ((playerIndex + 1) % partySize);
                        break;
                    case -3:
                        playerIndex = (byte) ((playerIndex + partySize - 1) % partySize);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // States 10, 11, 12, 19 and 20 hand their keys to a handler that their detail
                // views 45, 46, 44, 47 and 48 reuse.
                onEquipMenuKey(key);
                return;
            case 11:
                onEquipSelectKey(key);
                return;
            case 12:
                onItemMenuKey(key);
                return;
            case 13:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Any of -7, -6 or -5 ends the target popup early; update also ends it
                        // after 41 ticks.
                        timer = 0;
                        changeState(state, (byte) 14);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (key) {
                    case -7:
                        // Back returns to the item panel and resets the target to the first
                        // member.
                        playerIndex = 0;
                        changeState(state, (byte) 12);
                        break;
                    case -6:
                    case -5:
                        if (selectedItem != null) {
                            // items that would have no effect on a member with full HP/MP are refused
                            if (party[playerIndex].hp == party[playerIndex].maxHp && party[playerIndex].mp == party[playerIndex].maxMp) {
                                // With both HP and MP full, a healing item is refused first with
                                // popup 2 in state 15, and a mana item with popup 2 in state 16.
                                // Items of kind 9 are never refused.
                                if (selectedItem.health != 0 && selectedItem.kind != 9) {
                                    popupId = 2;
                                    timer = 0;
                                    changeState(state, (byte) 15);
                                    break;
                                }
                                if (selectedItem.mana != 0 && selectedItem.kind != 9) {
                                    popupId = 2;
                                    timer = 0;
                                    changeState(state, (byte) 16);
                                    break;
                                }
                            } else if (party[playerIndex].hp == party[playerIndex].maxHp) {
                                if (selectedItem.health != 0 && selectedItem.mana == 0 && selectedItem.kind != 9) {
                                    popupId = 2;
                                    timer = 0;
                                    changeState(state, (byte) 15);
                                    break;
                                }
                            } else if (party[playerIndex].mp == party[playerIndex].maxMp && selectedItem.mana != 0 && selectedItem.health == 0 && selectedItem.kind != 9) {
                                popupId = 2;
                                timer = 0;
                                changeState(state, (byte) 16);
                                break;
                            }
                            // The item is applied to a one-member Vector holding the target. The
                            // consumable list is then rebuilt so the shown counts stay current.
                            playSound(11, 1);
                            Vector vector = new Vector();
                            vector.addElement(party[playerIndex]);
                            useItemOn(vector, selectedUnit);
                            listConsumables();
                            // When the last copy has been used, the selection moves to the first
                            // remaining item and control returns to the item panel. Otherwise
                            // state 14 stays open, so another copy can be used.
                            if (!hasItem(selectedItem.id)) {
                                selectedItem = null;
                                if (!itemList.isEmpty()) {
                                    cursor = 0;
                                    scrollOffset = 0;
                                    Record record = (Record) itemList.elementAt(cursor);
                                    selectedUnit = GameData.items[record.itemId];
                                } else {
                                    selectedUnit = null;
                                }
                            }
                            if (selectedItem == null) {
                                timer = 0;
                                playerIndex = 0;
                                changeState(state, (byte) 12);
                            }
                            break;
                        }
                        // Without a chosen item, popup 9 is shown in state 17 instead.
                        popupId = 9;
                        timer = 0;
                        changeState(state, (byte) 17);
                        break;
                    case -4:
                        playerIndex = (byte) ((playerIndex + 1) % partySize);
                        break;
                    case -3:
                        playerIndex = (byte) ((playerIndex + partySize - 1) % partySize);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
            // Refusal popups return to target selection on a key, or after 41 ticks in update.
            case 16:
            case 17:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        timer = 0;
                        changeState(state, (byte) 14);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (key) {
                    case -7:
                        // Closing the shop resets shopMode and returns to state 1, so the script
                        // that opened the shop carries on.
                        shopMode = 0;
                        changeState(state, (byte) 1);
                        break;
                    case -6:
                    case -5:
                        // Buying lists the stock in GameData.shopLists[categoryIndex]. Shop 2 is
                        // listed as consumables under tab 4; other shops start with weapons under
                        // tab 0.
                        if (shopMode == 0) {
                            itemList.removeAllElements();
                            if (categoryIndex == 2) {
                                tabIndex = 4;
                                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                                    addConsumableEntry(GameData.shopLists[categoryIndex][i]);
                                }
                            } else {
                                tabIndex = 0;
                                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                                    addWeaponEntry(GameData.shopLists[categoryIndex][i]);
                                }
                            }
                            cursor = 0;
                            scrollOffset = 0;
                            if (!itemList.isEmpty()) {
                                Record record = (Record) itemList.elementAt(0);
                                selectedUnit = GameData.items[record.itemId];
                            } else {
                                selectedUnit = null;
                            }
                            setListArea(156, 90, 156, GameData.lineSpacing);
                            changeState(state, (byte) 19);
                            break;
                        }
                        // Selling starts on the weapons tab of the inventory, listed with
                        // party.length + 1 as every sell tab is.
                        tabIndex = 0;
                        cursor = 0;
                        scrollOffset = 0;
                        listWeapons(party.length + 1);
                        if (!itemList.isEmpty()) {
                            Record record = (Record) itemList.elementAt(0);
                            selectedUnit = GameData.items[record.itemId];
                        } else {
                            selectedUnit = null;
                        }
                        setListArea(156, 90, 156, GameData.lineSpacing);
                        changeState(state, (byte) 20);
                        break;
                    case -2:
                    case -1:
                        // There are two choices, so -2 and -1 both toggle between buy and sell.
                        shopMode = (byte) ((shopMode + 1) % 2);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                onBuyMenuKey(key);
                return;
            case 20:
                onSellMenuKey(key);
                return;
            case 21:
                switch (key) {
                    case -6:
                    case -5:
                        // onBuyMenuKey opens this state only when gold covers the price. Confirm
                        // pays the price and adds one copy, then falls through into the back case,
                        // so both keys return to the buy list.
                        Hero.gold -= selectedUnit.price;
                        addItem(selectedUnit.id);
                    case -7:
                        changeState(state, (byte) 19);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (key) {
                    case -7:
                        changeState(state, (byte) 20);
                        break;
                    case -6:
                    case -5:
                        // Selling refunds a quarter of the price, rounded down by integer
                        // division: a price of 150 gives 37.
                        Hero.gold += selectedUnit.price / 4;
                        removeItem(selectedUnit.id);
                        // The list is rebuilt only when the last copy no member wears is sold,
                        // with the first remaining item selected.
                        if (!hasItem(selectedUnit.id)) {
                            switch (tabIndex) {
                                case 0:
                                    listWeapons(party.length + 1);
                                    break;
                                case 1:
                                    listArmors(party.length + 1);
                                    break;
                                case 2:
                                    listHelmets(party.length + 1);
                                    break;
                                case 3:
                                    listAccessories(party.length + 1);
                                    break;
                                case 4:
                                    listConsumables();
                                    break;
                                case 5:
                                    listMaterials();
                                    break;
                                default:
                                    break;
                            }
                            if (!itemList.isEmpty()) {
                                cursor = 0;
                                scrollOffset = 0;
                                Record record = (Record) itemList.elementAt(cursor);
                                selectedUnit = GameData.items[record.itemId];
                            } else {
                                selectedUnit = null;
                            }
                        }
                        changeState(state, (byte) 20);
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // The not-enough-gold popup returns to the buy list on a key, or after 41
                        // ticks.
                        timer = 0;
                        changeState(state, (byte) 19);
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (key) {
                    case -7:
                        playerIndex = 0;
                        cursor = 0;
                        changeState(state, (byte) 2);
                        break;
                    case -6:
                    case -5:
                        // Only skills of kind 1 with targetType 0 can be used from this menu;
                        // confirm ignores the rest. The skill id indexes GameData.skills.
                        if (GameData.skills[party[playerIndex].skills[cursor][0]].side == 1 && GameData.skills[party[playerIndex].skills[cursor][0]].targetMode == 0) {
                            // Without enough MP, popup 1 shows in state 28 and then returns here.
                            // Otherwise popup 8 shows in state 25 before target selection in state
                            // 26.
                            if (party[playerIndex].mp < GameData.skills[party[playerIndex].skills[cursor][0]].mpCost) {
                                popupId = 1;
                                timer = 0;
                                changeState(state, (byte) 28);
                                break;
                            }
                            targetIndex = 0;
                            popupId = 8;
                            timer = 0;
                            changeState(state, (byte) 25);
                        }
                        break;
                    case -4:
                        // Changing member resets the skill cursor and its scroll, because members'
                        // skill lists differ in length.
                        cursor = 0;
                        scrollOffset = 0;
                        playerIndex = (byte) ((playerIndex + 1) % partySize);
                        frame = 0;
                        break;
                    case -3:
                        cursor = 0;
                        scrollOffset = 0;
                        playerIndex = (byte) ((playerIndex + partySize - 1) % partySize);
                        frame = 0;
                        break;
                    case -2:
                        // scrollList returns the new cursor for a list of skillCount rows with
                        // visibleRows shown at once. Setting frame to 0 restarts the panel's
                        // animation counter, which update cycles through 0 to 100.
                        cursor = scrollList(-2, party[playerIndex].skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    case -1:
                        cursor = scrollList(-1, party[playerIndex].skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        timer = 0;
                        changeState(state, (byte) 26);
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (key) {
                    case -7:
                        targetIndex = 0;
                        changeState(state, (byte) 24);
                        break;
                    case -6:
                    case -5:
                        // MP is checked again at cast time because a member may cast several times
                        // in this state. A target at or above max HP is refused with popup 2 in
                        // state 27.
                        if (party[playerIndex].mp >= GameData.skills[party[playerIndex].skills[cursor][0]].mpCost) {
                            if (party[targetIndex].hp >= party[targetIndex].maxHp) {
                                popupId = 2;
                                timer = 0;
                                changeState(state, (byte) 27);
                                break;
                            }
                            playSound(11, 1);
                            // castSkill receives the caster, the target, the skill id and the
                            // value stored at index 2 of that skill's row. The state stays 26, so
                            // the skill can be cast again.
                            castSkill(party[playerIndex], party[targetIndex], party[playerIndex].skills[cursor][0], party[playerIndex].skills[cursor][2]);
                            break;
                        }
                        // Out of MP: popup 1 is shown in state 29, which returns to target
                        // selection.
                        popupId = 1;
                        timer = 0;
                        changeState(state, (byte) 29);
                        break;
                    case -4:
                        targetIndex = (byte) ((targetIndex + 1) % partySize);
                        break;
                    case -3:
                        targetIndex = (byte) ((targetIndex + partySize - 1) % partySize);
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            // Both popups return to target selection on a key, or after 41 ticks.
            case 29:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        timer = 0;
                        changeState(state, (byte) 26);
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        timer = 0;
                        // After the MP popup the skill list is shown again.
                        changeState(state, (byte) 24);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        timer = 0;
                        // The training panel of state 31 follows popup 8 on a key, or after 41
                        // ticks.
                        changeState(state, (byte) 31);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (key) {
                    case -7:
                        playerIndex = 0;
                        changeState(state, (byte) 2);
                        break;
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                        // Any of these keys opens the material list of state 32 for the shown
                        // member, starting from its first row.
                        listMaterials();
                        cursor = 0;
                        scrollOffset = 0;
                        changeState(state, (byte) 32);
                        break;
                    case -4:
                        playerIndex = (byte) ((playerIndex + 1) % partySize);
                        frame = 0;
                        break;
                    case -3:
                        playerIndex = (byte) ((playerIndex + partySize - 1) % partySize);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                switch (key) {
                    case -7:
                        changeState(state, (byte) 31);
                        break;
                    case -6:
                    case -5:
                        // Confirm starts training: popup 13 in state 33, where update calls
                        // applyTraining after 40 ticks.
                        timer = 0;
                        popupId = 13;
                        changeState(state, (byte) 33);
                        break;
                    case -2:
                        cursor = scrollList(-2, party[playerIndex].skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    case -1:
                        cursor = scrollList(-1, party[playerIndex].skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // A key shortens the wait. timer jumps to 30, which paint treats as the
                        // end of the popup, and update still counts on to 40 and calls
                        // applyTraining ten ticks later.
                        if (timer < 30) {
                            timer = 30;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Result popups 34 to 37 return to the material list on a key, or after 40
                        // ticks.
                        timer = 0;
                        changeState(state, (byte) 32);
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // System information closes back to the main menu.
                        changeState(state, (byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (key) {
                    case -7:
                        // menuIdle is cleared on every key of the system menu. Back returns to the
                        // main menu with entry 6 marked.
                        menuIdle = 0;
                        menuCursor = 6;
                        cursor = 0;
                        scrollOffset = 0;
                        changeState(state, (byte) 2);
                        break;
                    case -6:
                    case -5:
                        menuIdle = 0;
                        // Rows: 0 opens save (state 5), 1 load (state 6), 2 sound (state 40), 3
                        // the title screen panel (state 50) and 4 quits to the title.
                        if (cursor == 0) {
                            saveSlot = 0;
                            canvas.pageIndex = 0;
                            changeState(state, (byte) 5);
                            break;
                        }
                        if (cursor == 1) {
                            saveSlot = 0;
                            canvas.pageIndex = 0;
                            changeState(state, (byte) 6);
                            break;
                        }
                        if (cursor == 2) {
                            menuCursor = 0;
                            changeState(state, (byte) 40);
                            break;
                        }
                        if (cursor == 4) {
                            cursor = 0;
                            scrollOffset = 0;
                            // Before quitting, the current map is kept as previousMap so release
                            // can unload its NPC sprites, and the script and game state are
                            // cleared for a new start.
                            mapManager.previousMap = mapManager.mapData;
                            canvas.gameScreen.resetEventState();
                            resetGameState();
                            canvas.loadingScene.loadScene(this, canvas.titleScreen, (byte) 1);
                            break;
                        }
                        if (cursor == 3) {
                            canvas.titleScreen.selection = 0;
                            changeState(state, (byte) 50);
                        }
                        break;
                    case -2:
                        menuIdle = 0;
                        // The menu has five rows, with as many visible as fit in 125 pixels at
                        // GameData.lineHeight. menuCursor and cursor stay equal.
                        menuCursor = (byte) scrollList(-2, 5, 125 / GameData.lineHeight, cursor);
                        cursor = menuCursor;
                        break;
                    case -1:
                        menuIdle = 0;
                        menuCursor = (byte) scrollList(-1, 5, 125 / GameData.lineHeight, cursor);
                        cursor = menuCursor;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (key) {
                    case -7:
                        // Back to the system menu with the sound row marked.
                        menuCursor = 2;
                        changeState(state, (byte) 39);
                        break;
                    case -6:
                    case -5:
                        // Row 0 turns sound on and starts the map music only if sound was off. Row
                        // 1 turns it off and stops playback.
                        if (menuCursor == 0) {
                            if (!soundOn) {
                                soundOn = true;
                                selectMapMusic(mapManager.mapId);
                                playSound(musicId, -1);
                            }
                            break;
                        }
                        soundOn = false;
                        stopSound();
                        break;
                    case -2:
                    case -1:
                        // There are two rows, so -2 and -1 both toggle.
                        menuCursor = (byte) (++menuCursor % 2);
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                // Keys are ignored until the credits have finished. Then the map is kept as
                // previousMap, the script and game state are cleared, and the title loads.
                if (key != -2 && cutsceneFinished) {
                    cutsceneFinished = false;
                    timer = 0;
                    mapManager.previousMap = mapManager.mapData;
                    resetEventState();
                    resetGameState();
                    canvas.loadingScene.loadScene(this, canvas.titleScreen, (byte) 1);
                }
                break;
            case 42:
                // The popup of event type 7 closes on any key but -2, and the script resumes in
                // state 1.
                if (key != -2) {
                    currentRow = 0;
                    changeState(state, (byte) 1);
                }
                break;
            case 43:
                if (key != -2) {
                    // Each key shows the next row. After the last row, CG sprites 0 to 12 and the
                    // three start images are released, and the script resumes in state 1.
                    scrollIndex++;
                    if (scrollIndex >= textRows.length) {
                        scrollIndex = 0;
                        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                        releaseImages(cgSprites, ids);
                        if (cgImages != null) {
                            cgImages[0] = null;
                            cgImages[1] = null;
                            cgImages[2] = null;
                            cgImages = null;
                        }
                        loopIndex = 0;
                        changeState(state, (byte) 1);
                    }
                }
                break;
            case 44:
                // Detail view of the item panel. Back returns to state 12; other keys go through
                // onItemMenuKey, and movement keys restart frame.
                switch (key) {
                    case -7:
                        changeState(state, (byte) 12);
                        break;
                    case -6:
                    case -5:
                        onItemMenuKey(-6);
                        break;
                    case -4:
                        onItemMenuKey(-4);
                        frame = 0;
                        break;
                    case -3:
                        onItemMenuKey(-3);
                        frame = 0;
                        break;
                    case -2:
                        onItemMenuKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        onItemMenuKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                // Detail view of the equipment panel. Back returns to state 10; other keys are
                // forwarded to onEquipMenuKey.
                switch (key) {
                    case -7:
                        changeState(state, (byte) 10);
                        break;
                    case -6:
                    case -5:
                        onEquipMenuKey(-6);
                        break;
                    case -4:
                        onEquipMenuKey(-4);
                        frame = 0;
                        break;
                    case -3:
                        onEquipMenuKey(-3);
                        frame = 0;
                        break;
                    case -2:
                        onEquipMenuKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        onEquipMenuKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 46:
                // Detail view of the equip list. Back returns to state 11; other keys are
                // forwarded to onEquipSelectKey.
                switch (key) {
                    case -7:
                        changeState(state, (byte) 11);
                        break;
                    case -6:
                    case -5:
                        onEquipSelectKey(-6);
                        break;
                    case -2:
                        onEquipSelectKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        onEquipSelectKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                // Detail view of the buy list. Back returns to state 19; other keys are forwarded
                // to onBuyMenuKey.
                switch (key) {
                    case -7:
                        changeState(state, (byte) 19);
                        break;
                    case -6:
                    case -5:
                        onBuyMenuKey(-6);
                        break;
                    case -4:
                        onBuyMenuKey(-4);
                        frame = 0;
                        break;
                    case -3:
                        onBuyMenuKey(-3);
                        frame = 0;
                        break;
                    case -2:
                        onBuyMenuKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        onBuyMenuKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                // Detail view of the sell list. Back returns to state 20; other keys are forwarded
                // to onSellMenuKey.
                switch (key) {
                    case -7:
                        changeState(state, (byte) 20);
                        break;
                    case -6:
                    case -5:
                        onSellMenuKey(-6);
                        break;
                    case -4:
                        onSellMenuKey(-4);
                        frame = 0;
                        break;
                    case -3:
                        onSellMenuKey(-3);
                        frame = 0;
                        break;
                    case -2:
                        onSellMenuKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        onSellMenuKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // The title panel closes back to the system menu on -7, -6 or -5. -4 and
                        // -3 wrap the selection over 6 values, from 5 to 0 and from 0 to 5.
                        canvas.titleScreen.selection = 0;
                        changeState(state, (byte) 39);
                        break;
                    case -4:
                        canvas.titleScreen.selection = (byte) (++canvas.titleScreen.selection % 6);
                        break;
                    case -3:
                        canvas.titleScreen.selection = (byte) ((canvas.titleScreen.selection + 5) % 6);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (key) {
                    // Only key 48 closes a tutorial. Each tutorial marks its tutorialsShown entry
                    // and opens the screen it guards, with the same setup the main menu uses.
                    case 48:
                        if (pendingTutorial == 0) {
                            GameData.tutorialsShown[0] = 1;
                            buildOptionMenu();
                            cursor = 0;
                            changeState(state, (byte) 67);
                            break;
                        }
                        if (pendingTutorial == 1) {
                            // Tutorials 1 and 4 need key 48 pressed twice; tutorialPage is cleared
                            // when they finish.
                            if (++tutorialPage > 1) {
                                GameData.tutorialsShown[1] = 1;
                                tutorialPage = 0;
                                playerIndex = 0;
                                changeState(state, (byte) 9);
                            }
                            break;
                        }
                        if (pendingTutorial == 2) {
                            GameData.tutorialsShown[2] = 1;
                            playerIndex = 0;
                            equipRow = 0;
                            activePlayer = party[playerIndex];
                            cursor = 0;
                            scrollOffset = 0;
                            visibleRows = Math.min(112 / GameData.lineSpacing, 4);
                            changeState(state, (byte) 10);
                            break;
                        }
                        if (pendingTutorial == 3) {
                            GameData.tutorialsShown[3] = 1;
                            tabIndex = 0;
                            cursor = 0;
                            scrollOffset = 0;
                            setListArea(156, 90, 156, GameData.lineSpacing);
                            listWeapons(party.length);
                            if (!itemList.isEmpty()) {
                                Record record = (Record) itemList.elementAt(0);
                                selectedUnit = GameData.items[record.itemId];
                            } else {
                                selectedUnit = null;
                            }
                            changeState(state, (byte) 12);
                            break;
                        }
                        if (pendingTutorial == 4) {
                            if (++tutorialPage > 1) {
                                GameData.tutorialsShown[4] = 1;
                                tutorialPage = 0;
                                playerIndex = 0;
                                cursor = 0;
                                scrollOffset = 0;
                                setListArea(156, 110, 156, GameData.lineSpacing);
                                changeState(state, (byte) 24);
                            }
                            break;
                        }
                        if (pendingTutorial == 5) {
                            GameData.tutorialsShown[5] = 1;
                            playerIndex = 0;
                            cursor = 0;
                            scrollOffset = 0;
                            setListArea(156, 110, 156, GameData.lineSpacing);
                            popupId = 8;
                            timer = 0;
                            changeState(state, (byte) 30);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 67:
                onMallMenuKey(key);
                return;
            default:
                // States without key handling clear dirty.
                dirty = false;
                break;
        }
    }

    /**
     * The map is redrawn only while dirty is set, which update does in the walking, script and
     * many menu states. The overlay of the current state is drawn on every call, on top of
     * whatever map picture was left.
     */
    public final void paint()
    {
        if (dirty) {
            // Maps smaller than the 240-pixel-wide screen are centred. A map 160 pixels wide gives
            // offsetX (240 - 160) / 2 = 40. The translation is undone, and the margins are filled
            // with color 0, at the end of the redraw.
            int offsetX = Math.max(0, (240 - mapManager.mapData.pixelWidth) / 2);
            int offsetY = Math.max(0, (GameData.screenHeight - mapManager.mapData.pixelHeight) / 2);
            if (mapManager.mapData.pixelWidth < 240 || mapManager.mapData.pixelHeight < GameData.screenHeight) {
                graphics.translate(offsetX, offsetY);
            }
            // sort key per drawable: index + kind * 1000 + x * 10000 + y * 1000000
            renderOrder = new int[mapManager.mapData.npcs.length + mapManager.mapData.decorations.length + party.length + topEffects.size()];
            // The thousands digit of a key holds the kind (0 NPC, 1 party member, 2 top effect, 3
            // decoration), and the last three digits hold the index. These are read back with /
            // 1000 % 10 and % 1000, so each kind needs fewer than 1000 entries. NPC 2 at (32, 48)
            // gives 2 + 320000 + 48000000 = 48320002. Party member 1 at the same place gives
            // 48321001 and is drawn after it. Decorations use their tile position times 16.
            int slot = 0;
            int n = 0;
            while (n < mapManager.mapData.npcs.length) {
                renderOrder[slot] = n + mapManager.mapData.npcs[n].posX * 10000 + mapManager.mapData.npcs[n].posY * 1000000;
                n++;
                slot++;
            }
            n = 0;
            while (n < party.length) {
                renderOrder[slot] = n + 1000 + party[n].posX * 10000 + party[n].posY * 1000000;
                n++;
                slot++;
            }
            n = 0;
            while (n < topEffects.size()) {
                renderOrder[slot] = n + 2000 + ((Effect) topEffects.elementAt(n)).x * 10000 + ((Effect) topEffects.elementAt(n)).y * 1000000;
                n++;
                slot++;
            }
            n = 0;
            while (n < mapManager.mapData.decorations.length) {
                renderOrder[slot] = n + 3000 + (mapManager.mapData.decorations[n].tileX << 4) * 10000 + (mapManager.mapData.decorations[n].tileY << 4) * 1000000;
                n++;
                slot++;
            }
            // In-place ascending insertion sort of renderOrder. Arrays of length 0 or 1 pass
            // through unchanged.
            for (int i = 1; i < renderOrder.length; i++) {
                int value = renderOrder[i];
                for (int j = i - 1; j >= 0; j--) {
                    // Earlier keys that are larger move one place right until the value fits.
                    // Because the test is >=, equal keys keep their order.
                    if (value >= renderOrder[j]) {
                        renderOrder[j + 1] = value;
                        break;
                    }
                    renderOrder[j + 1] = renderOrder[j];
                    if (j == 0) {
                        renderOrder[0] = value;
                    }
                }
            }
            // A transition of 5 or more adds a shake. The tile layer is drawn moved by 2 pixels in
            // a direction that changes with frameCount % 4, and the opposite move after it
            // restores the origin.
            if (transition >= 5) {
                if (canvas.frameCount % 4 == 0) {
                    graphics.translate(-2, -2);
                } else if (canvas.frameCount % 4 == 1) {
                    graphics.translate(2, 2);
                } else if (canvas.frameCount % 4 == 2) {
                    graphics.translate(2, -2);
                } else {
                    graphics.translate(-2, 2);
                }
            }
            if (mapManager.tileset != null) {
                // The camera is clamped at 0. Tiles are 16 pixels, so with cameraX 100 the visible
                // columns are 100 / 16 = 6 to (100 + 240) / 16 = 21.
                Hero.cameraX = (short) Math.max(0, Hero.cameraX);
                Hero.cameraY = (short) Math.max(0, Hero.cameraY);
                MapLayer layer = mapManager;
                short viewX = Hero.cameraX;
                short viewY = Hero.cameraY;
                int firstCol = viewX / 16;
                int firstRow = viewY / 16;
                int lastCol = (viewX + 240) / 16;
                int lastRow = (viewY + GameData.screenHeight) / 16;
                // render newly exposed tile columns and rows into the wrapping buffer
                if (layer.needsRedraw) {
                    // After a full redraw request, every visible tile is drawn into the buffer and
                    // the drawn range is recorded.
                    layer.needsRedraw = false;
                    layer.drawTiles(firstCol, firstRow, lastCol, lastRow);
                    layer.firstCol = firstCol;
                    layer.firstRow = firstRow;
                    layer.lastCol = lastCol;
                    layer.lastRow = lastRow;
                }
                // When the camera has moved, only newly exposed tiles are drawn. If lastCol grew
                // from 21 to 22, only column 22 is drawn, over the rows in view. Rows are handled
                // the same way below.
                if (firstCol != layer.firstCol || lastCol != layer.lastCol) {
                    if (lastCol > layer.lastCol) {
                        layer.drawTiles(layer.lastCol + 1, firstRow, lastCol, lastRow);
                    } else if (firstCol < layer.firstCol) {
                        layer.drawTiles(firstCol, firstRow, layer.firstCol - 1, lastRow);
                    }
                    layer.firstCol = firstCol;
                    layer.lastCol = lastCol;
                }
                if (firstRow != layer.firstRow || lastRow != layer.lastRow) {
                    if (lastRow > layer.lastRow) {
                        layer.drawTiles(firstCol, layer.lastRow + 1, lastCol, lastRow);
                    } else if (firstRow < layer.firstRow) {
                        layer.drawTiles(firstCol, firstRow, lastCol, layer.firstRow - 1);
                    }
                    layer.firstRow = firstRow;
                    layer.lastRow = lastRow;
                }
                // copy the visible part of the buffer, split where it wraps around
                int bufLeft = viewX % 272;
                // Buffer positions wrap at 272 pixels across and at GameData.bufferHeight down. If
                // the right edge wraps to a smaller value than the left, the view crosses the seam
                // and is copied in two parts. With viewX 200, bufLeft is 200 and bufRight 168, so
                // the first 72 columns come from 200 onward and the next 168 from 0, placed at
                // screen x 72.
                int bufTop = viewY % GameData.bufferHeight;
                int bufRight = (viewX + 240) % 272;
                int bufBottom = (viewY + GameData.screenHeight) % GameData.bufferHeight;
                if (bufRight > bufLeft) {
                    if (bufBottom > bufTop) {
                        layer.drawRegion(bufLeft, bufTop, 240, GameData.screenHeight, 0, 0);
                    } else {
                        layer.drawRegion(bufLeft, bufTop, 240, GameData.screenHeight - bufBottom, 0, 0);
                        layer.drawRegion(bufLeft, 0, 240, bufBottom, 0, GameData.screenHeight - bufBottom);
                    }
                } else if (bufBottom > bufTop) {
                    layer.drawRegion(bufLeft, bufTop, 240 - bufRight, GameData.screenHeight, 0, 0);
                    layer.drawRegion(0, bufTop, bufRight, GameData.screenHeight, 240 - bufRight, 0);
                } else {
                    layer.drawRegion(bufLeft, bufTop, 240 - bufRight, GameData.screenHeight - bufBottom, 0, 0);
                    layer.drawRegion(bufLeft, 0, 240 - bufRight, bufBottom, 0, GameData.screenHeight - bufBottom);
                    layer.drawRegion(0, bufTop, bufRight, GameData.screenHeight - bufBottom, 240 - bufRight, 0);
                    layer.drawRegion(0, 0, bufRight, bufBottom, 240 - bufRight, GameData.screenHeight - bufBottom);
                }
            }
            // The shake move is undone before sprites are drawn, so only tiles and decorations
            // shake.
            if (transition >= 5) {
                if (canvas.frameCount % 4 == 0) {
                    graphics.translate(2, 2);
                } else if (canvas.frameCount % 4 == 1) {
                    graphics.translate(-2, -2);
                } else if (canvas.frameCount % 4 == 2) {
                    graphics.translate(-2, 2);
                } else {
                    graphics.translate(2, -2);
                }
            }
            for (n = 0; n < renderOrder.length; n++) {
                if (renderOrder[n] / 1000 % 10 == 3) {
                    // Decorations get the same shake, applied and undone around each one.
                    if (transition >= 5) {
                        if (canvas.frameCount % 4 == 0) {
                            graphics.translate(-2, -2);
                        } else if (canvas.frameCount % 4 == 1) {
                            graphics.translate(2, 2);
                        } else if (canvas.frameCount % 4 == 2) {
                            graphics.translate(2, -2);
                        } else {
                            graphics.translate(-2, 2);
                        }
                    }
                    ImageCache imageCache = mapManager.mapData.decorations[renderOrder[n] % 1000];
                    // The clip is reset to the whole screen before each decoration.
                    graphics.setClip(0, 0, 240, GameData.screenHeight);
                    // Each decoration type lists its parts as (frame, offsetX, offsetY) triples.
                    // Each frame's regionData row gives the image index, source x and y, width,
                    // height and an optional sixth transform, taken as 0 when absent. Each part is
                    // centred on the tile centre (+8) plus its offset, and it is skipped when
                    // wholly outside the view.
                    for (int part = 0; part < ImageCache.layouts[imageCache.type].length / 3; part++) {
                        imageCache.frame = ImageCache.layouts[imageCache.type][part * 3];
                        imageCache.offsetX = ImageCache.layouts[imageCache.type][part * 3 + 1];
                        imageCache.offsetY = ImageCache.layouts[imageCache.type][part * 3 + 2];
                        imageCache.imageIndex = ImageCache.regionData[imageCache.frame][0];
                        imageCache.srcX = ImageCache.regionData[imageCache.frame][1];
                        imageCache.srcY = ImageCache.regionData[imageCache.frame][2];
                        imageCache.width = ImageCache.regionData[imageCache.frame][3];
                        imageCache.height = ImageCache.regionData[imageCache.frame][4];
                        imageCache.drawX = (imageCache.tileX << 4) - imageCache.width / 2 + imageCache.offsetX + 8;
                        imageCache.drawY = (imageCache.tileY << 4) - imageCache.height / 2 + imageCache.offsetY + 8;
                        if (imageCache.drawX > Hero.cameraX - imageCache.width && imageCache.drawX < Hero.cameraX + 240 && imageCache.drawY > Hero.cameraY - imageCache.height && imageCache.drawY < Hero.cameraY + GameData.screenHeight) {
                            graphics.drawRegion(ImageCache.sourceImages[imageCache.imageIndex], imageCache.srcX, imageCache.srcY, imageCache.width, imageCache.height,
                                    ImageCache.regionData[imageCache.frame].length < 6 ? 0 : (int) ImageCache.regionData[imageCache.frame][5], imageCache.drawX - Hero.cameraX, imageCache.drawY - Hero.cameraY, 0);
                        }
                    }
                    if (transition >= 5) {
                        if (canvas.frameCount % 4 == 0) {
                            graphics.translate(2, 2);
                        } else if (canvas.frameCount % 4 == 1) {
                            graphics.translate(-2, -2);
                        } else if (canvas.frameCount % 4 == 2) {
                            graphics.translate(-2, 2);
                        } else {
                            graphics.translate(2, -2);
                        }
                    }
                } else if (renderOrder[n] / 1000 % 10 == 2) {
                    ((Effect) topEffects.elementAt(renderOrder[n] % 1000)).draw(false);
                } else if (renderOrder[n] / 1000 % 10 == 1) {
                    Hero hero;
                    // Only party members on the map are drawn. A new animId restarts the animation
                    // at cursor 0. drawFrame returns the next cursor, and each return to 0 counts
                    // loopsLeft down; updateEvents watches this count to end animation events.
                    if ((hero = party[renderOrder[n] % 1000]).onMap) {
                        if (hero.lastAnim != hero.animId) {
                            hero.lastAnim = (short) hero.animId;
                            hero.animCursor = 0;
                        }
                        // animVariant 1 passes true as the last drawFrame argument; other values
                        // pass false.
                        if (hero.animVariant == 1) {
                            hero.animCursor = SpriteSheet.instance.drawFrame(hero.posX - Hero.cameraX + 8, hero.posY - Hero.cameraY + 8, hero.mapImageId, hero.mapSheetId, hero.animId, hero.animCursor, true);
                        } else {
                            hero.animCursor = SpriteSheet.instance.drawFrame(hero.posX - Hero.cameraX + 8, hero.posY - Hero.cameraY + 8, hero.mapImageId, hero.mapSheetId, hero.animId, hero.animCursor, false);
                        }
                        if (hero.loopsLeft > 0 && hero.animCursor == 0) {
                            hero.loopsLeft--;
                        }
                        hero.drawEmotion(hero.emotion);
                    }
                } else if (renderOrder[n] / 1000 % 10 == 0 && mapManager.mapData.npcs[renderOrder[n] % 1000].posX >= Hero.cameraX - 16
                        && mapManager.mapData.npcs[renderOrder[n] % 1000].posX < Hero.cameraX + 240 + 32 && mapManager.mapData.npcs[renderOrder[n] % 1000].posY >= Hero.cameraY - 16
                        && mapManager.mapData.npcs[renderOrder[n] % 1000].posY < Hero.cameraY + GameData.screenHeight + 32) {
                    mapManager.mapData.npcs[renderOrder[n] % 1000].updateSprite();
                }
            }
            // Effects in bottomEffects come after every sorted object and are drawn with true.
            for (n = 0; n < bottomEffects.size(); n++) {
                ((Effect) bottomEffects.elementAt(n)).draw(true);
            }
            // transition % 5 chooses a flash. Values 1 to 3 fill the screen with
            // GameData.palette[transition % 5 - 1] on frames where frameCount % 5 is 0 or 2. Value
            // 4 fills palette[1] and then palette[2] on frames 0 and 1 of every 5. Transition 7, a
            // shake with effect 2, flashes palette[1] while shaking.
            switch (transition % 5) {
                case 1:
                case 2:
                case 3:
                    if (canvas.frameCount % 5 != 0 && canvas.frameCount % 5 != 2) {
                        break;
                    }
                    fillRect(GameData.palette[transition % 5 - 1], 0, 0, 240, GameData.screenHeight, 0);
                    break;
                case 4:
                    if (canvas.frameCount % 5 < 2) {
                        fillRect(GameData.palette[1 + canvas.frameCount % 5], 0, 0, 240, GameData.screenHeight, 0);
                    }
                    break;
                default:
                    break;
            }
            // Counted down once per map redraw while positive; event type 11 ends when it reaches
            // 0.
            if (transitionTimer > 0) {
                transitionTimer--;
            }
            renderOrder = null;
            // Fills the centring margins with color 0: top and bottom bands offsetY tall, and left
            // and right bands offsetX wide between them.
            if (mapManager.mapData.pixelWidth < 240 || mapManager.mapData.pixelHeight < GameData.screenHeight) {
                graphics.translate(-offsetX, -offsetY);
                BaseScreen.fillRect(0, 0, 0, 240, offsetY, 0);
                BaseScreen.fillRect(0, 0, GameData.screenHeight - offsetY, 240, offsetY, 0);
                BaseScreen.fillRect(0, 0, offsetY, offsetX, GameData.screenHeight - offsetY * 2, 0);
                BaseScreen.fillRect(0, 240 - offsetX, offsetY, offsetX, GameData.screenHeight - offsetY * 2, 0);
            }
            // The map is not drawn again until update sets dirty.
            dirty = false;
        }
        switch (state) {
            case 0:
                drawHud();
                return;
            case 2:
                drawMenuBar(GameData.screenHeight, 40);
                return;
            case 3:
                drawDialog();
                return;
            case 4:
                // State 4 flashes a red screen on even ticks until update starts the battle after
                // 6 ticks.
                if (timer % 2 == 0) {
                    fillRect(0xFF0000, 0, 0, 240, GameData.screenHeight, 0);
                    return;
                }
                break;
            case 5:
            case 6:
                drawSaveSlots(32, GameData.panelTop);
                return;
            case 7:
                drawSaveSlots(32, GameData.panelTop);
                // Popups show the text texts[6][popupId].
                drawPopup(texts[6][popupId]);
                return;
            case 8:
                drawSaveSlots(32, GameData.panelTop);
                drawPopup(texts[6][popupId]);
                return;
            case 9:
                drawMenuBar(GameData.screenHeight, 40);
                drawStatusPanel(32, GameData.panelTop);
                return;
            case 10:
            case 45:
                drawMenuBar(GameData.screenHeight, 40);
                drawEquipPanel(32, GameData.panelTop);
                return;
            case 11:
            case 12:
            case 14:
            case 44:
            case 46:
                drawMenuBar(GameData.screenHeight, 40);
                drawItemPanel(32, GameData.panelTop);
                return;
            case 13:
            case 15:
            case 16:
            case 17:
                drawMenuBar(GameData.screenHeight, 40);
                drawItemPanel(32, GameData.panelTop);
                drawPopup(texts[6][popupId]);
                return;
            case 18:
                drawShopMenu(32, GameData.panelTop);
                return;
            case 19:
            case 20:
            case 47:
            case 48:
                drawItemPanel(32, GameData.panelTop);
                return;
            case 21:
            case 22:
            case 23:
                drawItemPanel(32, GameData.panelTop);
                drawPopup(texts[6][popupId]);
                return;
            case 24:
            case 26:
            case 31:
                drawMenuBar(GameData.screenHeight, 40);
                drawSkillPanel(party[playerIndex], 32, GameData.panelTop);
                return;
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
                drawMenuBar(GameData.screenHeight, 40);
                drawSkillPanel(party[playerIndex], 32, GameData.panelTop);
                drawPopup(texts[6][popupId]);
                return;
            case 32:
                drawMenuBar(GameData.screenHeight, 40);
                drawSkillListPanel(party[playerIndex], 32, GameData.panelTop);
                return;
            case 33:
                drawMenuBar(GameData.screenHeight, 40);
                drawSkillListPanel(party[playerIndex], 32, GameData.panelTop);
                // The training popup is shown only while timer is below 30, so a key that sets
                // timer to 30 hides it at once.
                if (timer < 30) {
                    drawPopup(texts[6][popupId]);
                    return;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                drawMenuBar(GameData.screenHeight, 40);
                drawSkillListPanel(party[playerIndex], 32, GameData.panelTop);
                drawPopup(texts[6][popupId]);
                return;
            case 38:
                drawSystemInfo(32, GameData.panelTop);
                return;
            case 39:
                drawSystemMenu(32, GameData.panelTop);
                return;
            case 40:
                drawSoundMenu(32, GameData.panelTop);
                return;
            case 41:
                // The credits scroll until cutsceneFinished is set. Then a black screen shows
                // texts[6][12] centred.
                if (!cutsceneFinished) {
                    drawCredits();
                    return;
                }
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                drawText(texts[6][12], 0xFFFFFF, GameData.smallFont, 120, (GameData.screenHeight - GameData.lineHeight) / 2, 1, 0, 0);
                return;
            case 42:
                drawPopup(textRows[currentRow][0]);
                return;
            case 43:
                drawCg();
                return;
            case 50:
                canvas.titleScreen.drawPanel(32, GameData.panelTop);
                return;
            case 51:
                drawTutorial();
                break;
            case 67:
                {
                    // Mall panel: a fixed title and as many rows as fit in 148 pixels. The cursor
                    // row gets a dark highlight, its label is drawn in another color, and an arrow
                    // beside it alternates between x 35 and 34 every 3 frames.
                    short top = GameData.panelTop;
                    drawPanelFrame(32, top, 176, 204);
                    fillRect(0xAA7B43, 42, top + 12, 156, 27, 0);
                    fillRect(0xAA7B43, 42, top + 43, 156, 152, 0);
                    drawSoftKey(32, top + 204 - 12, (byte) 0);
                    drawSoftKey(196, top + 204 - 12, (byte) 1);
                    drawText("\u5546\u57ce", 0xFFCE00, GameData.smallFont, 120, top + 12 + (27 - GameData.lineHeight) / 2, 1, 2, 0);
                    int rows = 148 / GameData.lineSpacing;
                    for (int row = 0; row < rows; row++) {
                        // Rows are drawn from menuLabels starting at scrollOffset, for no more
                        // than menuLabels.length rows.
                        if (row < menuLabels.length) {
                            if (cursor - scrollOffset == row) {
                                fillRect(0x663701, 42, top + 45 + row * GameData.lineSpacing, 156, GameData.lineSpacing, 0);
                                drawText(menuLabels[row + scrollOffset], 0xFF1500, GameData.smallFont, 120, top + 45 + row * GameData.lineSpacing, 1, 2, 0);
                                drawImageRegion(normalUiImages[11], 35 - canvas.frameCount / 3 % 2, top + 45 + row * GameData.lineSpacing, 16, 12, 0, 0);
                            } else {
                                drawText(menuLabels[row + scrollOffset], 0xFFCE00, GameData.smallFont, 120, top + 45 + row * GameData.lineSpacing, 1, 2, 0);
                            }
                        }
                    }
                    return;
                }
            case 68:
                // The level-limit message counts its own time here in paint and returns to the
                // mall menu once timer passes 30, after 31 frames.
                timer++;
                drawPanelFrame(0, (GameData.screenHeight - GameData.lineSpacing - 20) / 2, 240, GameData.lineSpacing + 20);
                drawText("\u7b49\u7ea7\u5df2\u6ee1", 0xFFF100, GameData.smallFont, 120, GameData.screenHeight / 2 - GameData.lineHeight / 2, 1, 0, 0);
                if (timer > 30) {
                    timer = 0;
                    changeState(state, (byte) 67);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called once per tick. Many states set dirty so that paint redraws the map, and timed popups
     * count timer up and change state when it expires. States without a case here do nothing, so
     * the map is not redrawn beneath their panels.
     */
    public final void update()
    {
        switch (state) {
            case 0:
                {
                    dirty = true;
                    // On the first update, the event of the NPC with typeId 0 is started if that
                    // NPC is present; the leader does not move on that tick.
                    if (needsInitialSelect) {
                        needsInitialSelect = false;
                        for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                            if (mapManager.mapData.npcs[i].typeId == 0) {
                                startEvent(mapManager.mapData.npcs[i]);
                                return;
                            }
                        }
                        return;
                    }
                    // NPCs whose type is active are updated; behavior-1 NPCs must also be alive.
                    // NPCs of zero width or height are never updated.
                    for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                        if ((mapManager.mapData.npcs[i].behavior == 0 && Npc.active[mapManager.mapData.npcs[i].typeId]
                                || mapManager.mapData.npcs[i].behavior == 1 && Npc.active[mapManager.mapData.npcs[i].typeId] && mapManager.mapData.npcs[i].alive)
                                && mapManager.mapData.npcs[i].width > 0 && mapManager.mapData.npcs[i].height > 0) {
                            mapManager.mapData.npcs[i].update();
                        }
                    }
                    Hero leader = party[0];
                    Npc[] npcs = mapManager.mapData.npcs;
                    // nearbyNpc is recomputed every tick. The previous value is kept so its
                    // emotion can be cleared once the leader moves off it.
                    Npc previous = nearbyNpc;
                    nearbyNpc = null;
                    if (npcs != null) {
                        int length = npcs.length;
                        for (int i = 0; i < length; i++) {
                            // The first interactive behavior-0 NPC near the leader becomes
                            // nearbyNpc and stops. Its eventGroup decides the trigger. Group 1
                            // sets npcTrigger 1, which waits for key -6. Any other group sets 2,
                            // which starts the event as soon as the leader walks.
                            if (npcs[i].behavior == 0 && Npc.seen[npcs[i].typeId] && leader.overlaps(npcs[i])) {
                                nearbyNpc = npcs[i];
                                nearbyNpc.setMode((byte) 0, true);
                                if (npcs[i].eventGroup == 1) {
                                    leader.npcTrigger = 1;
                                    break;
                                }
                                leader.npcTrigger = 2;
                                break;
                            }
                        }
                    }
                    if (previous != null && previous != nearbyNpc && previous.eventGroup != 0) {
                        previous.emotion = -1;
                        previous.emotionCursor = 0;
                    }
                    // A confirm-triggered NPC shows emotion 0 while the leader stays on it.
                    // Confirm, or leaving it, resets the emotion to -1.
                    if (nearbyNpc != null && nearbyNpc.eventGroup != 0 && leader.npcTrigger == 1) {
                        nearbyNpc.emotion = 0;
                    }
                    // While any NPC is nearby, the leader's movement below is skipped this tick.
                    // An auto-triggered NPC starts its event as soon as the leader is in mode 1.
                    if (nearbyNpc != null) {
                        if (party[0].mode == 1 && party[0].npcTrigger == 2) {
                            startEvent(nearbyNpc);
                            return;
                        }
                        break;
                    }
                    // The leader walks only in mode 1 and only when isBlockedAhead is false.
                    if (party[0].mode == 1 && !party[0].isBlockedAhead()) {
                        party[0].updateAction();
                        return;
                    }
                    break;
                }
            case 1:
                dirty = true;
                // The script advances one step per tick.
                updateEvents();
                return;
            case 2:
            case 42:
                dirty = true;
                return;
            case 3:
                dirty = true;
                // Reveals one character per tick from the start of a row and stops at each
                // multiple of 2 * GameData.visibleRows or at the row's end. With visibleRows 3, a
                // 10-character row shows characters 1 to 6, waits for a key, then shows 7 to 10.
                if (textPos == 0 || textPos % (2 * GameData.visibleRows) != 0 && textPos < textRows[currentRow][1].length()) {
                    textPos++;
                }
                // A currentRow of -1 is turned into 0.
                if (currentRow == -1) {
                    currentRow = 0;
                    return;
                }
                break;
            case 4:
                dirty = true;
                // The battle starts after six ticks of the red flash, through the loading scene.
                if (++timer > 5) {
                    timer = 0;
                    canvas.loadingScene.loadScene(this, canvas.battleScreen, (byte) 0);
                    return;
                }
                break;
            case 7:
                dirty = true;
                // After 22 ticks the game is saved and popup 7 is shown in state 8. State 8
                // returns to the save screen after another 22 ticks.
                if (++timer > 21) {
                    timer = 0;
                    saveGame(saveSlot);
                    popupId = 7;
                    canvas.pageIndex = 0;
                    changeState(state, (byte) 8);
                    return;
                }
                break;
            case 8:
                dirty = true;
                if (++timer > 21) {
                    timer = 0;
                    canvas.pageIndex = 0;
                    changeState(state, (byte) 5);
                    return;
                }
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                dirty = true;
                // Item popups close after 41 ticks and return to target selection.
                if (++timer >= 41) {
                    timer = 0;
                    changeState(state, (byte) 14);
                    return;
                }
                break;
            case 23:
                dirty = true;
                if (++timer >= 41) {
                    timer = 0;
                    changeState(state, (byte) 19);
                    return;
                }
                break;
            case 24:
            case 31:
            case 32:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                // List panels cycle frame through 0 to 100 and then fall into the mall case, which
                // only sets dirty.
                frame = ++frame % 101;
            case 67:
                dirty = true;
                break;
            case 25:
            case 27:
            case 29:
                dirty = true;
                if (++timer >= 41) {
                    timer = 0;
                    changeState(state, (byte) 26);
                    return;
                }
                break;
            case 28:
                dirty = true;
                if (++timer >= 41) {
                    timer = 0;
                    changeState(state, (byte) 24);
                    return;
                }
                break;
            case 30:
                dirty = true;
                if (++timer >= 41) {
                    timer = 0;
                    changeState(state, (byte) 31);
                    return;
                }
                break;
            case 33:
                dirty = true;
                // Training is applied after 40 ticks, or 10 ticks after a key has set timer to 30.
                if (++timer >= 40) {
                    timer = 0;
                    applyTraining();
                    return;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                dirty = true;
                if (++timer >= 40) {
                    timer = 0;
                    changeState(state, (byte) 32);
                    return;
                }
                break;
            case 41:
                if (!cutsceneFinished) {
                    // Credits scroll up 2 pixels per tick and are finished once their top is more
                    // than the text height above the screen. With GameData.screenHeight 320 and 20 lines of
                    // 16 pixels, that happens once timer passes 320.
                    if (GameData.screenHeight - (timer << 1) < -texts[11].length * GameData.lineHeight) {
                        cutsceneFinished = true;
                    } else {
                        cutsceneFinished = false;
                    }
                }
                // timer keeps counting after the credits have finished.
                timer++;
                return;
            case 43:
                // loopIndex counts the ticks of the CG view; keys move scrollIndex.
                loopIndex++;
                return;
            default:
                break;
        }
    }

    /**
     * Runs the script one step per tick. It first checks whether the event, or the batch, at
     * eventIndex has finished; if so, it unloads the effects and moves past it. It then runs the
     * event at eventIndex + eventBatchSize - 1 and keeps adding chained followers to the batch,
     * running each one in the same tick. Events whose story step range excludes Actor.storyStep
     * are skipped without running.
     */
    private void updateEvents()
    {
        if (events != null) {
            // After a batch was built, all of its events must be done before eventIndex moves past
            // it. Either way the batch shrinks back to 1, and the loop below rebuilds it, running
            // the unfinished members again.
            if (batchPending) {
                boolean allDone = true;
                for (int i = 0; i < eventBatchSize; i++) {
                    allDone &= events[eventIndex + i].done;
                }
                if (allDone) {
                    for (int i = 0; i < topEffects.size(); i++) {
                        Effect effect = (Effect) topEffects.elementAt(i);
                        SpriteSheet.instance.unload(effect.imageId, effect.dataId);
                    }
                    for (int i = 0; i < bottomEffects.size(); i++) {
                        Effect effect = (Effect) bottomEffects.elementAt(i);
                        SpriteSheet.instance.unload(effect.imageId, effect.dataId);
                    }
                    topEffects.removeAllElements();
                    bottomEffects.removeAllElements();
                    eventIndex += eventBatchSize;
                }
                eventBatchSize = 1;
                batchPending = false;
            } else if (events[eventIndex].done) {
                for (int i = 0; i < topEffects.size(); i++) {
                    Effect effect = (Effect) topEffects.elementAt(i);
                    SpriteSheet.instance.unload(effect.imageId, effect.dataId);
                }
                for (int i = 0; i < bottomEffects.size(); i++) {
                    Effect effect = (Effect) bottomEffects.elementAt(i);
                    SpriteSheet.instance.unload(effect.imageId, effect.dataId);
                }
                topEffects.removeAllElements();
                bottomEffects.removeAllElements();
                eventIndex++;
            }
            if (eventIndex < events.length) {
                while (true) {
                    if (eventIndex >= events.length) {
                        break;
                    }
                    // Events outside their fromStep to toStep range are skipped by the code after
                    // this block. Events already done are not run again.
                    if (Actor.storyStep >= events[eventIndex + eventBatchSize - 1].fromStep && Actor.storyStep <= events[eventIndex + eventBatchSize - 1].toStep) {
                        runEvent: {
                            if (!events[eventIndex + eventBatchSize - 1].done) {
                                UnitData event = events[eventIndex + eventBatchSize - 1];
                                if (Actor.storyStep >= event.fromStep && Actor.storyStep <= event.toStep) {
                                    Actor actor = null;
                                    // A case that ends with a plain break is a one-step event and
                                    // is marked done after the switch. A case that leaves with
                                    // break runEvent sets done itself and can keep running over
                                    // many ticks. Cases that change state pause the script,
                                    // because update calls updateEvents only in state 1.
                                    switch (event.type) {
                                        case 0:
                                            // targetKind 0 picks a party member by index. Any
                                            // other value picks the first map NPC whose typeId
                                            // equals targetId. When no such NPC is on this map,
                                            // actor stays null and the event finishes at once.
                                            if (event.targetKind != 0) {
                                                for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                                                    if (mapManager.mapData.npcs[i].typeId == event.targetId) {
                                                        actor = mapManager.mapData.npcs[i];
                                                        break;
                                                    }
                                                }
                                            } else {
                                                actor = party[event.targetId];
                                            }
                                            if (actor != null) {
                                                // A loopsLeft of -1 means the actor is idle. The
                                                // first tick copies repeat into it, and paint counts
                                                // it down as the animation loops.
                                                if (actor.loopsLeft == -1) {
                                                    actor.loopsLeft = event.repeat;
                                                }
                                                actor.keepPose = event.keepPose;
                                                // Speed 4 is used during the event, and defaultSpeed
                                                // is restored when the event ends.
                                                actor.setSpeed((byte) 4, false);
                                                actor.setFacing(event.direction);
                                                // moveMode 0 plays the animation in place and is
                                                // done once loopsLeft reaches 0 with the cursor back
                                                // at 0, or at once when repeat was -1. Otherwise the
                                                // actor walks: the first tick sets mode 1, and later
                                                // ticks call updateAction.
                                                if (event.moveMode == 0) {
                                                    actor.setMode((byte) 0, false);
                                                    if (actor.loopsLeft == 0 && actor.animCursor == 0) {
                                                        event.done = true;
                                                    } else if (actor.loopsLeft == -1) {
                                                        event.done = true;
                                                    }
                                                } else if (actor.mode != 1) {
                                                    actor.setMode((byte) 1, false);
                                                } else {
                                                    actor.updateAction();
                                                    // updateAction counts repeat down once per tile
                                                    // walked; the walk ends when it reaches 0.
                                                    if (event.repeat <= 0) {
                                                        actor.setMode((byte) 0, false);
                                                        event.done = true;
                                                    }
                                                }
                                                // When the event finishes, keepPose 0 returns the
                                                // actor to its default animation. Any other value
                                                // keeps the event animation, held on its last frame.
                                                if (event.done) {
                                                    actor.setSpeed(actor.defaultSpeed, false);
                                                    actor.loopsLeft = -1;
                                                    if (actor.keepPose == 0) {
                                                        actor.chooseAnimation((byte) -1, (byte) -1);
                                                        break runEvent;
                                                    }
                                                    actor.chooseAnimation(event.animation, event.flip);
                                                    actor.animCursor = SpriteSheet.instance.getFrameCount(actor.mapSheetId, actor.animId) - 1;
                                                    break runEvent;
                                                }
                                                actor.chooseAnimation(event.animation, event.flip);
                                                break runEvent;
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 1:
                                            if (event.targetKind != 0) {
                                                // For an NPC, the enabled and interactive flags are
                                                // set by typeId, whether or not that NPC is on the
                                                // current map.
                                                Npc.active[event.targetId] = true;
                                                if (event.interactive) {
                                                    Npc.seen[event.targetId] = true;
                                                } else {
                                                    Npc.seen[event.targetId] = false;
                                                }
                                                for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                                                    if (mapManager.mapData.npcs[i].typeId == event.targetId) {
                                                        actor = mapManager.mapData.npcs[i];
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // A party member is put on the map.
                                                party[event.targetId].onMap = true;
                                                actor = party[event.targetId];
                                            }
                                            if (actor != null) {
                                                // The tile index counts across rows. Tile 37 on a
                                                // map of 10 columns is column 7, row 3, so the actor
                                                // goes to (112, 48).
                                                actor.tileIndex = event.tile;
                                                actor.posX = (short) (actor.tileIndex % mapManager.mapData.mapCols << 4);
                                                actor.posY = (short) (actor.tileIndex / mapManager.mapData.mapCols << 4);
                                                if (actor.loopsLeft == -1) {
                                                    actor.loopsLeft = event.repeat;
                                                }
                                                actor.keepPose = event.keepPose;
                                                // From here on the event waits for the animation as
                                                // type 0 does.
                                                if (actor.loopsLeft == 0 && actor.animCursor == 0) {
                                                    event.done = true;
                                                } else if (actor.loopsLeft == -1) {
                                                    event.done = true;
                                                }
                                                if (event.done) {
                                                    actor.loopsLeft = -1;
                                                    if (actor.keepPose == 0) {
                                                        actor.chooseAnimation((byte) -1, (byte) -1);
                                                        break runEvent;
                                                    }
                                                    actor.chooseAnimation(event.animation, event.flip);
                                                    actor.animCursor = SpriteSheet.instance.getFrameCount(actor.mapSheetId, actor.animId) - 1;
                                                    break runEvent;
                                                }
                                                actor.chooseAnimation(event.animation, event.flip);
                                                break runEvent;
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 2:
                                            // Type 2 loads a member's map sprite and puts the
                                            // member on the leader's tile, standing. It takes one
                                            // step.
                                            SpriteSheet.instance.loadSprite("/sprite/" + party[event.targetId].mapImageId + ".png",
                                                    "/sprite/" + party[event.targetId].mapSheetId + ".bsprite",
                                                    party[event.targetId].mapImageId, party[event.targetId].mapSheetId);
                                            party[event.targetId].tileIndex = party[0].tileIndex;
                                            party[event.targetId].posX = party[0].posX;
                                            party[event.targetId].posY = party[0].posY;
                                            party[event.targetId].onMap = true;
                                            party[event.targetId].setMode((byte) 0, true);
                                            break;
                                        case 3:
                                            // Type 3 hides a target: a member leaves the map, or
                                            // an NPC type is disabled, with its interactive flag
                                            // taken from the event.
                                            if (event.targetKind == 0) {
                                                party[event.targetId].onMap = false;
                                            } else {
                                                Npc.active[event.targetId] = false;
                                                if (event.interactive) {
                                                    Npc.seen[event.targetId] = true;
                                                } else {
                                                    Npc.seen[event.targetId] = false;
                                                }
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 4:
                                            // Type 4 adds a member to the battle roster, and
                                            // partySize and activeCount each grow by one.
                                            // startBattle later takes the members marked inBattle
                                            // among the first partySize.
                                            party[event.targetId].inBattle = true;
                                            partySize++;
                                            activeCount++;
                                            break;
                                        case 5:
                                        case 6:
                                        case 7:
                                            // textRows stays null when no group in dialogs has
                                            // this dialogId.
                                            textRows = null;
                                            for (int i = 0; i < dialogs.length; i++) {
                                                if (event.dialogId == dialogs[i].dialogId) {
                                                    textRows = dialogs[i].entries;
                                                    break;
                                                }
                                            }
                                            // Type 5 opens the dialog (state 3), whose
                                            // onStateChanged reads textRows[currentRow][0], so the
                                            // dialogId must exist in dialogs. Type 6 opens the CG
                                            // view (state 43) and loads image sets only at story
                                            // steps 0, 2, 10 and 14. Type 7 opens the popup of
                                            // state 42. Each of these events is done at once, and
                                            // the script waits in the other state until it returns
                                            // to 1.
                                            switch (event.type) {
                                                case 5:
                                                    changeState(state, (byte) 3);
                                                    break;
                                                case 6:
                                                    if (Actor.storyStep == 0) {
                                                        int[] ids = {0, 12};
                                                        loadImages(cgSprites, ids, "CG");
                                                        cgImages = new Image[3];
                                                    cgImages[0] = loadImage("/startUI/5.png");
                                                        cgImages[1] = loadImage("/startUI/6.png");
                                                        cgImages[2] = loadImage("/startUI/7.png");
                                                    } else if (Actor.storyStep == 2) {
                                                        int[] ids = {1, 4, 5, 6};
                                                        loadImages(cgSprites, ids, "CG");
                                                    } else if (Actor.storyStep == 10) {
                                                        int[] ids = {2, 7, 8, 9};
                                                        loadImages(cgSprites, ids, "CG");
                                                    } else if (Actor.storyStep == 14) {
                                                        int[] ids = {3, 8, 10, 11};
                                                        loadImages(cgSprites, ids, "CG");
                                                    }
                                                    loopIndex = 0;
                                                    changeState(state, (byte) 43);
                                                    break;
                                                case 7:
                                                    changeState(state, (byte) 42);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 8:
                                            // Type 8 pans the camera. panX and panY at 0 mean no
                                            // pan is running, so the first step starts from the
                                            // current camera. Each step moves panSpeed times
                                            // GameData.dirY or dirX of panDirection, and the
                                            // camera follows only while the pan stays within the
                                            // map. panSteps counts the steps; at 0 the pan is
                                            // cleared and the event ends.
                                            if (Hero.panX == 0 && Hero.panY == 0) {
                                                Hero.panX = Hero.cameraX;
                                                Hero.panY = Hero.cameraY;
                                            }
                                            switch (event.panDirection) {
                                                case 0:
                                                case 2:
                                                    if ((Hero.panY += event.panSpeed * GameData.dirY[event.panDirection]) >= 0
                                                            && Hero.panY <= mapManager.mapData.pixelHeight - GameData.screenHeight) {
                                                        Hero.cameraY = Hero.panY;
                                                    }
                                                    break;
                                                case 1:
                                                case 3:
                                                    if ((Hero.panX += event.panSpeed * GameData.dirX[event.panDirection]) >= 0
                                                            && Hero.panX <= mapManager.mapData.pixelWidth - 240) {
                                                        Hero.cameraX = Hero.panX;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            event.panSteps--;
                                            if (event.panSteps <= 0) {
                                                Hero.panX = 0;
                                                Hero.panY = 0;
                                                break;
                                            }
                                            break runEvent;
                                        case 9:
                                            // Type 9 starts a scripted battle with the event's
                                            // enemy ids and pauses the script in state 4.
                                            startBattle(true, event.enemyCount, event.values);
                                            break;
                                        case 10:
                                            {
                                                // Type 10 warps: the map is loaded, the leader is
                                                // placed on the tile facing the event's direction
                                                // with no pending trigger, and this screen is
                                                // reloaded through the loading scene.
                                                short tile = event.tile;
                                                loadMap(event.mapId);
                                                party[0].warpTo(tile, event.direction);
                                                party[0].npcTrigger = -1;
                                                canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 1);
                                                break;
                                            }
                                        case 11:
                                            // Type 11 runs a screen transition. A transitionTimer
                                            // of -1 means none is running. The first step sets
                                            // transition to the effect, plus 5 for a shake, and
                                            // sets the timer to repeat, which paint counts down. A
                                            // repeat of -1 finishes the event in the same step.
                                            // With a shake, effect 2 and repeat 30, transition is
                                            // 7 for 30 map redraws.
                                            if (transitionTimer == -1) {
                                                transition = (byte) ((event.shake ? 5 : 0) + event.effect);
                                                transitionTimer = event.repeat;
                                                if (transitionTimer == -1) {
                                                    break;
                                                }
                                            }
                                            if (transitionTimer == 0) {
                                                event.done = true;
                                            }
                                            if (event.done) {
                                                transition = 0;
                                                transitionTimer = -1;
                                            }
                                            break runEvent;
                                        case 12:
                                            {
                                                // Type 12 adds an effect on its first step, tagged
                                                // with its event index, placed at the tile position
                                                // times 16, and with its sprite loaded. Later steps
                                                // find the effect by that index. Once its loopsLeft
                                                // reaches 0 the event is done and the effect is made
                                                // inactive, but it stays in topEffects until the
                                                // batch advances.
                                                if (!event.started) {
                                                    Effect effect = new Effect();
                                                    effect.eventId = (short) (eventIndex + eventBatchSize - 1);
                                                    topEffects.addElement(effect);
                                                    effect.x = (short) (event.tileX << 4);
                                                    effect.y = (short) (event.tileY << 4);
                                                    effect.imageId = event.imageId;
                                                    effect.dataId = event.dataId;
                                                    effect.animation = event.animation;
                                                    effect.loopsLeft = event.repeat;
                                                    effect.flip = event.flip;
                                                    SpriteSheet.instance.loadSprite("/sprite/" + effect.imageId + ".png",
                                                            "/sprite/" + effect.dataId + ".bsprite",
                                                            effect.imageId, effect.dataId);
                                                    effect.active = true;
                                                    event.started = true;
                                                }
                                                for (int i = 0; i < topEffects.size(); i++) {
                                                    Effect effect = (Effect) topEffects.elementAt(i);
                                                    if (eventIndex + eventBatchSize - 1 == effect.eventId) {
                                                        if (effect.loopsLeft == 0) {
                                                            event.done = true;
                                                        }
                                                        if (event.done) {
                                                            effect.active = false;
                                                        }
                                                        break;
                                                    }
                                                }
                                                break runEvent;
                                            }
                                        case 13:
                                            // Type 13 opens shop categoryIndex. Closing the shop
                                            // returns to state 1.
                                            categoryIndex = event.shopId;
                                            changeState(state, (byte) 18);
                                            break;
                                        case 14:
                                            // Type 14 removes (sign 0) or adds amount copies of
                                            // item subject, with one call per copy.
                                            if (event.sign == 0) {
                                                for (int i = 0; i < event.amount; i++) {
                                                    removeItem(event.subject);
                                                }
                                            } else {
                                                for (int i = 0; i < event.amount; i++) {
                                                    addItem(event.subject);
                                                }
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 15:
                                            if (event.sign == 0) {
                                                // Gold never falls below 0: 30 minus 50 gives 0.
                                                // Additions are not capped here.
                                                Hero.gold = Hero.gold - event.amount < 0 ? 0 : Hero.gold - event.amount;
                                            } else {
                                                Hero.gold += event.amount;
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 16:
                                            // Every member up to partySize is restored.
                                            for (int i = 0; i < partySize; i++) {
                                                party[i].restore();
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 17:
                                            // Type 17 plays sound 9 and shows the credits. State
                                            // 41 leaves only for the title screen, so the script
                                            // does not resume.
                                            playSound(9, -1);
                                            timer = 0;
                                            changeState(state, (byte) 41);
                                            break;
                                        case 18:
                                            if (event.targetKind != 0) {
                                                for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                                                    if (mapManager.mapData.npcs[i].typeId == event.targetId) {
                                                        actor = mapManager.mapData.npcs[i];
                                                        break;
                                                    }
                                                }
                                            } else {
                                                actor = party[event.targetId];
                                            }
                                            if (actor != null) {
                                                // The stored emotion is the event value minus 1, so
                                                // an event value of 0 gives -1, which means no
                                                // emotion.
                                                actor.emotion = (byte) (event.emotion - 1);
                                                // emotionLoops -1 means no emotion is running, as
                                                // with loopsLeft. A repeat of -1 finishes the event
                                                // at once.
                                                if (actor.emotionLoops == -1) {
                                                    actor.emotionCursor = 0;
                                                    actor.emotionLoops = event.repeat;
                                                    if (actor.emotionLoops == -1) {
                                                        break;
                                                    }
                                                }
                                                // The event is done when the emotion's loops have
                                                // run out and its cursor is back at 0.
                                                if (actor.emotionLoops == 0 && actor.emotionCursor == 0) {
                                                    event.done = true;
                                                }
                                                if (event.done) {
                                                    actor.emotion = -1;
                                                    actor.emotionCursor = 0;
                                                    actor.emotionLoops = -1;
                                                }
                                                break runEvent;
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 19:
                                            {
                                                int sign;
                                                // Sign 0 subtracts amount; any other sign adds it.
                                                if (event.sign == 0) {
                                                    sign = -1;
                                                } else {
                                                    sign = 1;
                                                }
                                                Actor member = party[event.targetId];
                                                switch (event.subject) {
                                                    case 0:
                                                        // Speed is set to the signed amount rather than
                                                        // changed by it, and it is floored at 0.
                                                        member.speed = (byte) (sign * event.amount);
                                                        if (member.speed < 0) {
                                                            member.speed = 0;
                                                        }
                                                        break;
                                                    case 1:
                                                        // Level stays within 0 to 99: level 3 minus 5 gives
                                                        // 0.
                                                        member.level += sign * event.amount;
                                                        member.level = (byte) Math.max(0, Math.min(member.level, 99));
                                                        break;
                                                    case 2:
                                                        // HP and MP stay between 0 and their maximum.
                                                        member.hp += sign * event.amount;
                                                        member.hp = Math.max(0, Math.min(member.hp, member.maxHp));
                                                        break;
                                                    case 3:
                                                        member.mp += sign * event.amount;
                                                        member.mp = (short) Math.max(0, Math.min(member.mp, member.maxMp));
                                                        break;
                                                    case 4:
                                                        member.attack += sign * event.amount;
                                                        break;
                                                    case 5:
                                                        member.defense += sign * event.amount;
                                                        break;
                                                    case 6:
                                                        member.skillAttack += sign * event.amount;
                                                        break;
                                                    case 7:
                                                        member.skillDefense += sign * event.amount;
                                                        break;
                                                    case 8:
                                                        member.agility += sign * event.amount;
                                                        break;
                                                    case 9:
                                                        member.critRate += sign * event.amount;
                                                        break;
                                                    case 10:
                                                        member.experience += sign * event.amount;
                                                        // Experience is floored at 0; attack, defense, skill attack,
                                                        // skill defense, agility and crit are changed without limits
                                                        // here.
                                                        if (member.experience < 0) {
                                                            member.experience = 0;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                ((Hero) member).clampStats();
                                                break;
                                            }
                                        case 20:
                                            // Type 20 enables or disables, both as active and as
                                            // interactive, every NPC type on this map that has an
                                            // NPC with behavior 1.
                                            if (event.enabled) {
                                                for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                                                    if (mapManager.mapData.npcs[i].behavior == 1) {
                                                        Npc.active[mapManager.mapData.npcs[i].typeId] = true;
                                                        Npc.seen[mapManager.mapData.npcs[i].typeId] = true;
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < mapManager.mapData.npcs.length; i++) {
                                                    if (mapManager.mapData.npcs[i].behavior == 1) {
                                                        Npc.active[mapManager.mapData.npcs[i].typeId] = false;
                                                        Npc.seen[mapManager.mapData.npcs[i].typeId] = false;
                                                    }
                                                }
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 21:
                                            {
                                                if (!event.started) {
                                                    Effect effect = new Effect();
                                                    effect.eventId = (short) (eventIndex + eventBatchSize - 1);
                                                    bottomEffects.addElement(effect);
                                                    effect.x = (short) (event.tileX << 4);
                                                    effect.y = (short) (event.tileY << 4);
                                                    effect.imageId = event.imageId;
                                                    effect.dataId = event.dataId;
                                                    effect.animation = event.animation;
                                                    effect.loopsLeft = event.repeat;
                                                    effect.flip = event.flip;
                                                    SpriteSheet.instance.loadSprite("/sprite/" + effect.imageId + ".png",
                                                            "/sprite/" + effect.dataId + ".bsprite",
                                                            effect.imageId, effect.dataId);
                                                    effect.active = true;
                                                    event.started = true;
                                                }
                                                for (int i = 0; i < bottomEffects.size(); i++) {
                                                    Effect effect = (Effect) bottomEffects.elementAt(i);
                                                    if (eventIndex + eventBatchSize - 1 == effect.eventId) {
                                                        if (effect.loopsLeft == 0) {
                                                            event.done = true;
                                                        }
                                                        if (event.done) {
                                                            effect.active = false;
                                                        }
                                                        break;
                                                    }
                                                }
                                                break runEvent;
                                            }
                                        case 22:
                                            for (int i = 0; i < event.values.length; i++) {
                                                // Type 22 copies the event's values into
                                                // Npc.eventData for NPC type targetId, so that row
                                                // must hold at least values.length entries.
                                                Npc.eventData[event.targetId][i] = event.values[i];
                                            }
                                            event.done = true;
                                            break runEvent;
                                        case 23:
                                            // Type 23 sets the story step, which changes which
                                            // later events run. At step 8 with GameData.flags[0]
                                            // false, it calls requestPayment and stays unfinished,
                                            // so it repeats each tick until the flag is set.
                                            if ((Actor.storyStep = event.step) == 8 && !GameData.flags[0]) {
                                                BaseScreen.requestPayment((int[]) null, (byte) 0, (byte) 0);
                                                break runEvent;
                                            }
                                            break;
                                        default:
                                            break runEvent;
                                    }
                                }
                                event.done = true;
                            }
                        }
                        // events flagged as chained run together as one batch
                        if (eventIndex + eventBatchSize != events.length && events[eventIndex + eventBatchSize].chained) {
                            // The follower runs in this same tick as part of the batch.
                            eventBatchSize++;
                            batchPending = true;
                            continue;
                        }
                        break;
                    }
                    // Skipping an event outside its step range also moves past the batch built so
                    // far.
                    if (batchPending) {
                        eventIndex += eventBatchSize;
                        eventBatchSize = 1;
                        batchPending = false;
                    } else {
                        eventIndex++;
                    }
                    if (eventIndex >= events.length) {
                        // Past the last event the script is over.
                        eventsDone = true;
                        break;
                    }
                }
            } else {
                eventsDone = true;
            }
        }
        // State 41 keeps the finished script, so the credits are not replaced by state 0.
        if (state != 41 && eventsDone) {
            resetEventState();
            changeState(state, (byte) 0);
        }
    }

    public final void setCanvas(MainCanvas mainCanvas)
    {
        // The canvas gives access to the other screens and to the loading scene used for map,
        // battle and title changes.
        canvas = mainCanvas;
    }

    /**
     * Frees what this screen holds when another screen takes over: the party's map sprites, the
     * NPC sprites of previousMap, the tileset, the sprite pair 399 and the listed UI images. It
     * then requests garbage collection.
     */
    public final void release()
    {
        for (int i = 0; i < party.length; i++) {
            SpriteSheet.instance.unload(party[i].mapImageId, party[i].mapSheetId);
        }
        // previousMap is the map that was showing when the screen was left; loadMap, startBattle
        // and quitting set it.
        if (mapManager.previousMap != null) {
            for (int i = 0; i < mapManager.previousMap.npcs.length; i++) {
                SpriteSheet.instance.unload(mapManager.previousMap.npcs[i].mapImageId, mapManager.previousMap.npcs[i].mapSheetId);
            }
            mapManager.previousMap = null;
        }
        mapManager.tileset = null;
        SpriteSheet.instance.unload(399, 399);
        int[] ids = {1, 7, 10, 11, 19, 20, 21, 22};
        releaseImages(normalUiImages, ids);
        int[] bgIds = {0, 1};
        releaseImages(worldUi, bgIds);
        System.gc();
    }

    /**
     * Called on each changeState with the old and the new state. The images of the panel being
     * left are released only when the new state is one of the listed hub states, so popups and
     * detail views keep the images of the panel beneath them. The second switch then loads what
     * the new state draws. Each release list matches the load list of the same state, except that
     * leaving 31 releases the list loaded on entering 30.
     */
    public final void onStateChanged(byte from, byte to)
    {
        switch (to) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
            case 18:
            case 39:
            case 40:
                switch (from) {
                    case 2:
                        {
                            int[] ids = {11};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 3:
                        headImage = null;
                        break;
                    case 5:
                    case 6:
                        {
                            int[] ids = {1, 7, 11, 19, 20, 21, 22};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 9:
                        {
                            int[] ids = {0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 10:
                        {
                            int[] ids = {1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 11:
                        {
                            int[] ids = {6, 9, 16, 17};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 12:
                        {
                            int[] ids = {0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 18:
                        {
                            int[] ids = {11, 13};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 19:
                    case 20:
                        {
                            int[] ids = {4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 24:
                        {
                            int[] ids = {0, 1, 2, 5, 7, 10, 12, 16, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 31:
                        {
                            int[] ids = {0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 39:
                        {
                            int[] ids = {10, 11};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 40:
                        {
                            int[] ids = {11};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    case 50:
                        startUiImages[11] = null;
                        startUiImages[12] = null;
                        break;
                    case 67:
                        {
                            int[] ids = {11};
                            releaseImages(normalUiImages, ids);
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (to) {
            case 2:
                {
                    int[] ids = {11};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 3:
                // Entering the dialog loads the portrait of the current row's speaker, so textRows
                // must be set.
                loadHeadImage(textRows[currentRow][0]);
                return;
            case 5:
            case 6:
                {
                    int[] ids = {1, 7, 11, 19, 20, 21, 22};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 9:
                {
                    int[] ids = {0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 10:
                {
                    int[] ids = {1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 11:
                {
                    int[] ids = {6, 9, 16, 17};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 12:
                {
                    int[] ids = {0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 18:
                {
                    int[] ids = {11, 13};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 19:
            case 20:
                {
                    int[] ids = {4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 24:
                {
                    int[] ids = {0, 1, 2, 5, 7, 10, 12, 16, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 30:
                {
                    int[] ids = {0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 39:
                {
                    int[] ids = {10, 11};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 40:
                {
                    int[] ids = {11};
                    loadImages(normalUiImages, ids, "normalUI");
                    return;
                }
            case 50:
                // The title panel images are loaded only when they are missing.
                if (startUiImages[11] == null) {
                    startUiImages[11] = loadImage("/startUI/11.png");
                }
                if (startUiImages[12] == null) {
                    startUiImages[12] = loadImage("/startUI/12.png");
                    return;
                }
                break;
            case 67:
                {
                    int[] ids = {11};
                    loadImages(normalUiImages, ids, "normalUI");
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads npc's dialog block from /bin/dialog<eventGroup>.bin. After a short tableSize comes a
     * table of ints holding the end offset of each block, so block k spans from entry k-1 (0 for k
     * = 0) up to entry k. With typeId 2 and table {120, 300, 410}: skip 4 bytes, offset is 300,
     * length is 110. Errors are swallowed and leave dialogBytes unchanged.
     */
    private void loadDialogData(Npc npc)
    {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/dialog" + npc.eventGroup + ".bin"));
        try {
            short tableSize = stream.readShort();
            int offset;
            int length;
            if (npc.typeId > 0) {
                // Shift binds looser than minus, so (typeId - 1) << 2 skips the ints of the earlier
                // entries.
                stream.skipBytes(npc.typeId - 1 << 2);
                offset = stream.readInt();
                length = stream.readInt() - offset;
            } else {
                offset = 0;
                length = stream.readInt();
            }
            dialogBytes = new byte[length];
            // After the reads the stream sits (typeId + 1) * 4 bytes into the table, so this skip
            // lands at the table's end. tableSize is the table length in bytes, 12 in the example.
            stream.skipBytes(tableSize - (npc.typeId + 1 << 2));
            // offset counts from the end of the table, where the dialog blocks start.
            stream.skipBytes(offset);
            stream.readFully(dialogBytes, 0, length);
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Decodes dialogBytes into dialogs. The format is a byte group count, then per group a byte
     * id and a byte row count, then per row a byte column count and that many UTF strings. Rows
     * are used as textRows: [0] is the speaker name, [1] the text. Counts are signed bytes, so at
     * most 127. A read error leaves the groups read so far. Without dialogBytes, dialogs keeps
     * its previous content.
     */
    private void parseDialogs()
    {
        if (dialogBytes != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dialogBytes));
            try {
                dialogs = new StringTable[stream.readByte()];
                for (int i = 0; i < dialogs.length; i++) {
                    dialogs[i] = new StringTable();
                    dialogs[i].dialogId = stream.readByte();
                    byte rows = stream.readByte();
                    dialogs[i].entries = new String[rows][];
                    for (int j = 0; j < rows; j++) {
                        byte columns = stream.readByte();
                        dialogs[i].entries[j] = new String[columns];
                        for (int k = 0; k < columns; k++) {
                            dialogs[i].entries[j][k] = stream.readUTF();
                        }
                    }
                }
                stream.close();
            } catch (Exception exception) {}
            // Cleared even after an error, so a later parse needs a fresh loadDialogData.
            dialogBytes = null;
        }
    }

    /**
     * Loads /head/<i>.png for the speaker whose name is at index i of GameData.heroNames. With no match,
     * headImage stays null and headIndex ends at heroNames.length. name must not be null.
     */
    private static void loadHeadImage(String name)
    {
        headImage = null;
        for (int i = 0; i < GameData.heroNames.length; i++) {
            if (name.equals(GameData.heroNames[i])) {
                headImage = loadImage("/head/" + i + ".png");
                break;
            }
        }
        // The second scan compares the same names, so headIndex equals the index whose portrait
        // was loaded.
        headIndex = 0;
        while (headIndex < GameData.heroNames.length && !name.equals(GameData.heroNames[headIndex])) {
            headIndex++;
        }
    }

    /**
     * Reads one NPC's event block from /bin/event<eventGroup>.bin. After a short count, the index
     * holds 10-byte entries: a short id, an int length and an int skip. Entries whose id is not
     * the NPC's typeId are passed with an 8-byte skip. On a match, rawEventData gets the length,
     * and the stream skips the given bytes from the end of that entry. Example: with ids 5, 7 and
     * 9 and typeId 7, the first entry is passed and the second is read, and its skip counts from
     * byte 22. Errors are swallowed, and when no id matches rawEventData is not assigned.
     */
    private void loadEventData(Npc npc)
    {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/event" + npc.eventGroup + ".bin"));
        try {
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                short id = stream.readShort();
                if (npc.typeId == id) {
                    rawEventData = new byte[stream.readInt()];
                    stream.skip(stream.readInt());
                    break;
                }
                stream.skip(8L);
            }
            stream.readFully(rawEventData);
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Switches to another map. The shown map becomes previousMap so that release can unload its
     * NPC sprites, a MapLoader reads /map/<map>.ff and /map/<map>.npc, and the leader is stopped.
     */
    public static void loadMap(short map)
    {
        if (mapManager.mapData != null) {
            mapManager.previousMap = mapManager.mapData;
        }
        mapManager.mapData = null;
        mapManager.mapId = map;
        if (mapManager.mapData == null) {
            mapManager.mapData = new MapLoader("/map/" + map + ".ff", "/map/" + map + ".npc", mapManager.mapId);
        }
        party[0].setMode((byte) 0, true);
    }

    /**
     * Starts an NPC's script. Its event block and dialogs are read and parsed, each record becomes
     * a UnitData in events, and the screen enters state 1, where updateEvents runs the records.
     * eventIndex is not reset here; resetEventState sets it to 0 when the previous script ends.
     */
    private void startEvent(Npc npc)
    {
        // The leader stops before the script runs.
        party[0].setMode((byte) 0, true);
        loadEventData(npc);
        // Dialog bytes must be loaded before parseDialogs, which consumes them.
        loadDialogData(npc);
        parseDialogs();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(rawEventData));
        Vector vector = new Vector();
        int read = 0;
        try {
            // read is only the loop bound. It grows by GameData.glyphWidths[type], not by the bytes
            // actually read, so each eventSizes entry must equal its record's length. A type 0
            // record is 5 header bytes plus 10 body bytes, so eventSizes[0] has to be 15. Type 4
            // is 5 plus 2, so eventSizes[4] has to be 7.
            while (read < rawEventData.length) {
                // Each record starts with a short type, a chained flag and the story step range.
                // The fields that follow depend on the type; types 16 and 17, and any type not
                // listed, carry no body.
                UnitData event = new UnitData();
                event.type = stream.readShort();
                event.chained = stream.readBoolean();
                event.fromStep = stream.readByte();
                event.toStep = stream.readByte();
                switch (event.type) {
                    case 0:
                        event.targetKind = stream.readByte();
                        event.targetId = stream.readShort();
                        event.direction = stream.readByte();
                        event.moveMode = stream.readByte();
                        event.animation = stream.readByte();
                        event.repeat = stream.readShort();
                        event.flip = stream.readByte();
                        event.keepPose = stream.readByte();
                        break;
                    case 1:
                        event.targetKind = stream.readByte();
                        event.targetId = stream.readShort();
                        event.tile = stream.readShort();
                        event.animation = stream.readByte();
                        event.repeat = stream.readShort();
                        event.flip = stream.readByte();
                        event.keepPose = stream.readByte();
                        event.interactive = stream.readBoolean();
                        break;
                    case 2:
                        event.targetId = stream.readShort();
                        break;
                    case 3:
                        event.targetKind = stream.readByte();
                        event.targetId = stream.readShort();
                        event.interactive = stream.readBoolean();
                        break;
                    case 4:
                        event.targetId = stream.readShort();
                        break;
                    case 5:
                        event.dialogId = stream.readShort();
                        break;
                    case 6:
                        event.dialogId = stream.readShort();
                        break;
                    case 7:
                        event.dialogId = stream.readShort();
                        break;
                    case 8:
                        event.panDirection = stream.readByte();
                        event.panSpeed = stream.readByte();
                        event.panSteps = stream.readShort();
                        break;
                    case 9:
                        event.enemyCount = stream.readByte();
                        // Types 9 and 22 read as many shorts as event.values holds.
                        for (int i = 0; i < event.values.length; i++) {
                            event.values[i] = stream.readShort();
                        }
                        break;
                    case 10:
                        event.mapId = stream.readShort();
                        event.tile = stream.readShort();
                        event.direction = stream.readByte();
                        break;
                    case 11:
                        event.shake = stream.readBoolean();
                        event.effect = stream.readByte();
                        event.repeat = stream.readShort();
                        break;
                    case 12:
                        event.tileX = stream.readShort();
                        event.tileY = stream.readShort();
                        event.imageId = stream.readShort();
                        event.dataId = stream.readShort();
                        event.animation = stream.readByte();
                        event.repeat = stream.readShort();
                        event.flip = stream.readByte();
                        break;
                    case 13:
                        event.shopId = stream.readByte();
                        break;
                    case 14:
                        event.sign = stream.readByte();
                        event.subject = stream.readShort();
                        event.amount = stream.readInt();
                        break;
                    case 15:
                        event.sign = stream.readByte();
                        event.amount = stream.readInt();
                        break;
                    case 18:
                        event.targetKind = stream.readByte();
                        event.targetId = stream.readShort();
                        event.emotion = stream.readByte();
                        event.repeat = stream.readShort();
                        break;
                    case 19:
                        event.sign = stream.readByte();
                        event.targetId = stream.readShort();
                        event.subject = stream.readShort();
                        event.amount = stream.readInt();
                        break;
                    case 20:
                        event.enabled = stream.readBoolean();
                        break;
                    case 21:
                        event.tileX = stream.readShort();
                        event.tileY = stream.readShort();
                        event.imageId = stream.readShort();
                        event.dataId = stream.readShort();
                        event.animation = stream.readByte();
                        event.repeat = stream.readShort();
                        event.flip = stream.readByte();
                        break;
                    case 22:
                        event.targetId = stream.readShort();
                        for (int i = 0; i < event.values.length; i++) {
                            event.values[i] = stream.readShort();
                        }
                        break;
                    case 23:
                        event.step = stream.readByte();
                        break;
                    default:
                        break;
                }
                // The loop bound advances by GameData.glyphWidths indexed by the event type, which
                // therefore acts as the table of record lengths.
                read += GameData.glyphWidths[event.type];
                vector.addElement(event);
            }
            // events is assigned only when every record was read; a read error leaves it as it
            // was.
            events = new UnitData[vector.size()];
            for (int i = 0; i < events.length; i++) {
                events[i] = (UnitData) vector.elementAt(i);
            }
            vector.removeAllElements();
        } catch (Exception exception) {
        } finally {
            rawEventData = null;
        }
        // A new script starts with a batch of 1 and runs from the next update in state 1.
        eventBatchSize = 1;
        batchPending = false;
        changeState(state, (byte) 1);
    }

    /**
     * Fills canvas.battleScreen with monsters and heroes and goes to state 4, the red flash before
     * the battle. A scripted battle places one monster per id that is not -1, in order, and
     * forbids fleeing. A random one (scripted false) picks its monster count and slots at random
     * and allows fleeing.
     */
    public final void startBattle(boolean scripted, int enemyCount, short[] enemyTypeIds)
    {
        int numEnemies = enemyTypeIds.length;
        if (!scripted) {
            canvas.battleScreen.monsters = new Trigger[MainCanvas.randomRange(1, 3)];
            int[] slotAssignments = MainCanvas.shuffledIndices(canvas.battleScreen.monsters.length);
            // Sorts enemyTypeIds in descending order in place, so the caller's array is reordered
            // and negative ids move to the end: {3, -1, 5} becomes {5, 3, -1}. numEnemies then
            // counts the non-negative ids, 2 here, and each monster draws its type from the first
            // numEnemies entries.
            for (int i = 0; i < enemyTypeIds.length - 1; i++) {
                for (int j = 0; j < enemyTypeIds.length - 1 - i; j++) {
                    if (enemyTypeIds[j] < enemyTypeIds[j + 1]) {
                        short swap = enemyTypeIds[j];
                        enemyTypeIds[j] = enemyTypeIds[j + 1];
                        enemyTypeIds[j + 1] = swap;
                    }
                }
            }
            for (int i = 0; i < enemyTypeIds.length; i++) {
                if (enemyTypeIds[i] < 0) {
                    numEnemies--;
                }
            }
            for (int i = 0; i < canvas.battleScreen.monsters.length; i++) {
                canvas.battleScreen.monsters[i] = new Trigger();
                // slotIndex is the shuffled value minus one, and the monster's home is that slot's
                // position in the layout for this monster count.
                canvas.battleScreen.monsters[i].slotIndex = (byte) (slotAssignments[i] - 1);
                canvas.battleScreen.monsters[i].setTarget(BattleScreen.leftPositions[canvas.battleScreen.monsters.length - 1][canvas.battleScreen.monsters[i].slotIndex][0], BattleScreen.leftPositions[canvas.battleScreen.monsters.length - 1][canvas.battleScreen.monsters[i].slotIndex][1]);
                canvas.battleScreen.monsters[i].homeX = canvas.battleScreen.monsters[i].targetX;
                canvas.battleScreen.monsters[i].homeY = canvas.battleScreen.monsters[i].targetY;
                canvas.battleScreen.monsters[i].typeId = enemyTypeIds[MainCanvas.randomRange(0, numEnemies - 1)];
            }
            // Monsters are then ordered by slotIndex, so array order matches slot order.
            for (int i = 0; i < canvas.battleScreen.monsters.length - 1; i++) {
                for (int j = 0; j < canvas.battleScreen.monsters.length - 1 - i; j++) {
                    if (canvas.battleScreen.monsters[j].slotIndex > canvas.battleScreen.monsters[j + 1].slotIndex) {
                        Trigger trigger = canvas.battleScreen.monsters[j];
                        canvas.battleScreen.monsters[j] = canvas.battleScreen.monsters[j + 1];
                        canvas.battleScreen.monsters[j + 1] = trigger;
                    }
                }
            }
            BattleScreen.canFlee = true;
        } else {
            // enemyCount must equal the number of ids that are not -1. Each such id fills the next
            // slot, whose index is also its slotIndex.
            canvas.battleScreen.monsters = new Trigger[enemyCount];
            int slot = 0;
            for (int i = 0; i < enemyTypeIds.length; i++) {
                if (enemyTypeIds[i] != -1) {
                    canvas.battleScreen.monsters[slot] = new Trigger();
                    canvas.battleScreen.monsters[slot].slotIndex = (byte) slot;
                    canvas.battleScreen.monsters[slot].setTarget(BattleScreen.leftPositions[canvas.battleScreen.monsters.length - 1][slot][0], BattleScreen.leftPositions[canvas.battleScreen.monsters.length - 1][slot][1]);
                    canvas.battleScreen.monsters[slot].homeX = canvas.battleScreen.monsters[slot].targetX;
                    canvas.battleScreen.monsters[slot].homeY = canvas.battleScreen.monsters[slot].targetY;
                    canvas.battleScreen.monsters[slot].typeId = enemyTypeIds[i];
                    slot++;
                }
            }
            BattleScreen.canFlee = false;
        }
        // Heroes are the members marked inBattle among the first partySize, in party order, placed
        // by the layout for activeCount heroes. With partySize 3 and member 1 not in battle,
        // activeCount 2 gives heroes 0 and 2 in slots 0 and 1.
        canvas.battleScreen.heroes = new Hero[activeCount];
        int k = 0;
        for (int i = 0; i < partySize; i++) {
            if (party[i].inBattle) {
                canvas.battleScreen.heroes[k] = party[i];
                canvas.battleScreen.heroes[k].slotIndex = (byte) k;
                canvas.battleScreen.heroes[k].setTarget(BattleScreen.rightPositions[activeCount - 1][k][0], BattleScreen.rightPositions[activeCount - 1][k][1]);
                canvas.battleScreen.heroes[k].homeX = canvas.battleScreen.heroes[k].targetX;
                canvas.battleScreen.heroes[k].homeY = canvas.battleScreen.heroes[k].targetY;
                k++;
            }
        }
        // The map is kept as previousMap so that release can free its NPC sprites.
        mapManager.previousMap = mapManager.mapData;
        changeState(state, (byte) 4);
    }

    /**
     * Key handler of the item panel (state 12) and its detail view (44). Tabs 0 to 5 list weapons,
     * armor, helmets, accessories, consumables and materials. Only items of kind 8, 9 or 10 can be
     * used, through target selection in states 13 and 14.
     */
    private void onItemMenuKey(int key) {
        switch (key) {
            case -7:
                selectedUnit = null;
                tabIndex = 0;
                cursor = 0;
                changeState(state, (byte) 2);
                return;
            case -6:
            case -5:
                if (selectedUnit != null) {
                    switch (selectedUnit.kind) {
                        case 8:
                        case 9:
                        case 10:
                            selectedItem = selectedUnit;
                            playerIndex = 0;
                            popupId = 8;
                            timer = 0;
                            changeState(state, (byte) 13);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case -4:
                // Tabs wrap: -4 adds 1 and -3 adds 5, so tab 0 goes back to 5.
                tabIndex++;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        listWeapons(party.length);
                        break;
                    case 1:
                        listArmors(party.length);
                        break;
                    case 2:
                        listHelmets(party.length);
                        break;
                    case 3:
                        listAccessories(party.length);
                        break;
                    case 4:
                        listConsumables();
                        break;
                    case 5:
                        listMaterials();
                        break;
                    default:
                        break;
                }
                cursor = 0;
                scrollOffset = 0;
                if (!itemList.isEmpty()) {
                    Record record = (Record) itemList.elementAt(0);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                selectedUnit = null;
                return;
            case -3:
                tabIndex += 5;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        listWeapons(party.length);
                        break;
                    case 1:
                        listArmors(party.length);
                        break;
                    case 2:
                        listHelmets(party.length);
                        break;
                    case 3:
                        listAccessories(party.length);
                        break;
                    case 4:
                        listConsumables();
                        break;
                    case 5:
                        listMaterials();
                        break;
                    default:
                        break;
                }
                cursor = 0;
                scrollOffset = 0;
                if (!itemList.isEmpty()) {
                    Record record = (Record) itemList.elementAt(0);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                selectedUnit = null;
                return;
            case -2:
                // Scrolling needs a selection, which exists only when the list is not empty.
                if (selectedUnit != null) {
                    cursor = scrollList(-2, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case -1:
                if (selectedUnit != null) {
                    cursor = scrollList(-1, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case 51:
                // Key 51 opens the detail view with its animation counter restarted.
                frame = 0;
                changeState(state, (byte) 44);
                break;
            default:
                break;
        }
    }

    /**
     * Key handler of the equipment panel (10) and its detail view (45). equipRow follows the
     * cursor over the 4 rows and picks which list confirm builds for the equip list (11).
     */
    private void onEquipMenuKey(int key) {
        switch (key) {
            case -7:
                playerIndex = 0;
                equipRow = 0;
                changeState(state, (byte) 2);
                return;
            case -6:
            case -5:
                // The list holds the items of the slot under the cursor for playerIndex, and
                // tabIndex is set to that slot.
                switch (equipRow) {
                    case 0:
                        BaseScreen.listWeapons((int) playerIndex);
                        tabIndex = 0;
                        break;
                    case 1:
                        BaseScreen.listArmors((int) playerIndex);
                        tabIndex = 1;
                        break;
                    case 2:
                        BaseScreen.listHelmets((int) playerIndex);
                        tabIndex = 2;
                        break;
                    case 3:
                        BaseScreen.listAccessories((int) playerIndex);
                        tabIndex = 3;
                        break;
                    default:
                        break;
                }
                cursor = 0;
                scrollOffset = 0;
                if (!itemList.isEmpty()) {
                    Record record = (Record) itemList.elementAt(0);
                    selectedUnit = GameData.items[record.itemId];
                } else {
                    selectedUnit = null;
                }
                setListArea(156, 90, 156, GameData.lineSpacing);
                changeState(state, (byte) 11);
                return;
            case -4:
                // Changing member also resets the row to the first slot.
                playerIndex = (byte) ((playerIndex + 1) % partySize);
                activePlayer = party[playerIndex];
                equipRow = 0;
                cursor = 0;
                scrollOffset = 0;
                return;
            case -3:
                playerIndex = (byte) ((playerIndex + partySize - 1) % partySize);
                activePlayer = party[playerIndex];
                equipRow = 0;
                cursor = 0;
                scrollOffset = 0;
                return;
            case -2:
                // visibleRows is recomputed before the 4 rows are scrolled, as when the panel
                // opens.
                visibleRows = Math.min(112 / GameData.lineSpacing, 4);
                cursor = scrollList(-2, 4, visibleRows, cursor);
                equipRow = (byte) cursor;
                return;
            case -1:
                visibleRows = Math.min(112 / GameData.lineSpacing, 4);
                cursor = scrollList(-1, 4, visibleRows, cursor);
                equipRow = (byte) cursor;
                return;
            case 51:
                frame = 0;
                changeState(state, (byte) 45);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses an item for activePlayer. Confirm equips it unless its id is already worn as weapon,
     * armor, helmet or accessory, then returns to the equipment panel.
     */
    private void onEquipSelectKey(int key) {
        switch (key) {
            case -7:
                cursor = 0;
                equipRow = 0;
                scrollOffset = 0;
                changeState(state, (byte) 10);
                return;
            case -6:
            case -5:
                // The sound plays on every confirm, whether or not an item is equipped.
                playSound(10, 1);
                if (selectedUnit != null && selectedUnit.id != activePlayer.weapon && selectedUnit.id != activePlayer.armor && selectedUnit.id != activePlayer.helmet && selectedUnit.id != activePlayer.accessory) {
                    equipItem(selectedUnit.id);
                }
                equipRow = 0;
                cursor = 0;
                scrollOffset = 0;
                changeState(state, (byte) 10);
                return;
            case -2:
                if (selectedUnit != null) {
                    cursor = scrollList(-2, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case -1:
                if (selectedUnit != null) {
                    cursor = scrollList(-1, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case 51:
                frame = 0;
                changeState(state, (byte) 46);
                break;
            default:
                break;
        }
    }

    /**
     * Key handler of the buy list (state 19) and its detail view (47). When gold covers the price,
     * confirm asks for confirmation with popup 11 in state 21; otherwise it shows popup 10 in
     * state 23.
     */
    private void onBuyMenuKey(int key) {
        switch (key) {
            case -7:
                // Back returns to the shop's first screen with buy chosen and the list emptied.
                shopMode = 0;
                cursor = 0;
                tabIndex = 0;
                selectedUnit = null;
                itemList.removeAllElements();
                changeState(state, (byte) 18);
                return;
            case -6:
            case -5:
                if (selectedUnit != null) {
                    if (Hero.gold >= selectedUnit.price) {
                        popupId = 11;
                        changeState(state, (byte) 21);
                        return;
                    }
                    popupId = 10;
                    timer = 0;
                    changeState(state, (byte) 23);
                    return;
                }
                break;
            case -4:
                // Shop 2 offers only its consumable tab, so the tab keys do nothing there.
                if (categoryIndex != 2) {
                    tabIndex++;
                    tabIndex %= 6;
                    fillShopTab();
                    cursor = 0;
                    scrollOffset = 0;
                    if (!itemList.isEmpty()) {
                        Record record = (Record) itemList.elementAt(0);
                        selectedUnit = GameData.items[record.itemId];
                        return;
                    }
                    selectedUnit = null;
                    return;
                }
                break;
            case -3:
                if (categoryIndex != 2) {
                    tabIndex += 5;
                    tabIndex %= 6;
                    fillShopTab();
                    cursor = 0;
                    scrollOffset = 0;
                    if (!itemList.isEmpty()) {
                        Record record = (Record) itemList.elementAt(0);
                        selectedUnit = GameData.items[record.itemId];
                        return;
                    }
                    selectedUnit = null;
                    return;
                }
                break;
            case -2:
                if (selectedUnit != null) {
                    cursor = scrollList(-2, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case -1:
                if (selectedUnit != null) {
                    cursor = scrollList(-1, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case 51:
                frame = 0;
                changeState(state, (byte) 47);
                break;
            default:
                break;
        }
    }

    // rebuilds the shop list for the current tab from the current shop's stock
    private void fillShopTab() {
        // Each stock id is passed to the add method for the tab's category.
        switch (tabIndex) {
            case 0:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addWeaponEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            case 1:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addArmorEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            case 2:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addHelmetEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            case 3:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addAccessoryEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            case 4:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addConsumableEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            case 5:
                if (!itemList.isEmpty()) {
                    itemList.removeAllElements();
                }
                for (int i = 0; i < GameData.shopLists[categoryIndex].length; i++) {
                    addMaterialEntry(GameData.shopLists[categoryIndex][i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handler of the sell list (state 20) and its detail view (48). Lists come from the
     * inventory with party.length + 1, and confirm asks for confirmation with popup 11 in state
     * 22.
     */
    private void onSellMenuKey(int key) {
        switch (key) {
            case -7:
                // Back returns to the shop's first screen with sell still chosen.
                shopMode = 1;
                cursor = 0;
                tabIndex = 0;
                selectedUnit = null;
                itemList.removeAllElements();
                changeState(state, (byte) 18);
                return;
            case -6:
            case -5:
                if (selectedUnit != null) {
                    popupId = 11;
                    changeState(state, (byte) 22);
                    return;
                }
                break;
            case -4:
                tabIndex++;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        listWeapons(party.length + 1);
                        break;
                    case 1:
                        listArmors(party.length + 1);
                        break;
                    case 2:
                        listHelmets(party.length + 1);
                        break;
                    case 3:
                        listAccessories(party.length + 1);
                        break;
                    case 4:
                        listConsumables();
                        break;
                    case 5:
                        listMaterials();
                        break;
                    default:
                        break;
                }
                cursor = 0;
                scrollOffset = 0;
                if (!itemList.isEmpty()) {
                    Record record = (Record) itemList.elementAt(0);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                selectedUnit = null;
                return;
            case -3:
                tabIndex += 5;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        listWeapons(party.length + 1);
                        break;
                    case 1:
                        listArmors(party.length + 1);
                        break;
                    case 2:
                        listHelmets(party.length + 1);
                        break;
                    case 3:
                        listAccessories(party.length + 1);
                        break;
                    case 4:
                        listConsumables();
                        break;
                    case 5:
                        listMaterials();
                        break;
                    default:
                        break;
                }
                cursor = 0;
                scrollOffset = 0;
                if (!itemList.isEmpty()) {
                    Record record = (Record) itemList.elementAt(0);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                selectedUnit = null;
                return;
            case -2:
                if (selectedUnit != null) {
                    cursor = scrollList(-2, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case -1:
                if (selectedUnit != null) {
                    cursor = scrollList(-1, itemList.size(), visibleRows, cursor);
                    Record record = (Record) itemList.elementAt(cursor);
                    selectedUnit = GameData.items[record.itemId];
                    return;
                }
                break;
            case 51:
                frame = 0;
                changeState(state, (byte) 48);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the current script. npcTrigger -1 clears any pending trigger of the leader.
     */
    public final void resetEventState()
    {
        party[0].npcTrigger = -1;
        eventIndex = 0;
        eventsDone = false;
        events = null;
        nearbyNpc = null;
    }

    /**
     * Clears the story progress, party size, gold, inventory, the shown list and the battle spoils
     * before a new start from the title.
     */
    public static void resetGameState() {
        Actor.storyStep = 0;
        partySize = 0;
        activeCount = 0;
        Hero.gold = 0;
        inventory.removeAllElements();
        itemList.removeAllElements();
        Trigger.droppedItems = null;
        Trigger.goldWon = 0;
        Trigger.expWon = 0;
    }

    /**
     * Key handler of the mall menu (state 67); back returns to walking. With flags[1] set, the
     * last row toggles slotLevels[4] between 0 and 1 and the row before it is level-checked;
     * without flags[1], the last row is level-checked. A checked row is refused with state 68 when
     * any of party[0] to party[2] is above level 96, so party must hold at least three members
     * here. Every other confirm calls requestPayment with the row's choice code.
     */
    private void onMallMenuKey(int key) {
        switch (key) {
            case -7:
                cursor = 0;
                scrollOffset = 0;
                changeState(state, (byte) 0);
                return;
            case -6:
            case -5:
                if (GameData.flags[1]) {
                    if (cursor == menuLabels.length - 1) {
                        if (GameData.slotLevels[4] == 1) {
                            GameData.slotLevels[4] = 0;
                            buildOptionMenu();
                            return;
                        }
                        if (GameData.slotLevels[4] == 0) {
                            GameData.slotLevels[4] = 1;
                            buildOptionMenu();
                        }
                        return;
                    }
                    if (cursor == menuLabels.length - 2) {
                        for (int i = 0; i < 3; i++) {
                            if (party[i].level > 96) {
                                timer = 0;
                                changeState(state, (byte) 68);
                                return;
                            }
                        }
                    }
                } else if (cursor == menuLabels.length - 1) {
                    for (int i = 0; i < 3; i++) {
                        if (party[i].level > 96) {
                            timer = 0;
                            changeState(state, (byte) 68);
                            return;
                        }
                    }
                }
                requestPayment((int[]) null, choiceCodes[cursor], (byte) 0);
                return;
            case -2:
                {
                    // As many rows are visible as fit in 148 pixels, as in paint.
                    int rows = 148 / GameData.lineSpacing;
                    cursor = scrollList(-2, menuLabels.length, rows, cursor);
                    break;
                }
            case -1:
                {
                    int rows = 148 / GameData.lineSpacing;
                    cursor = scrollList(-1, menuLabels.length, rows, cursor);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Lists candidates 1 to 4 whose flag is still false, with their titles and choice codes. When
     * flags[1] is set, a trailing row is added, labelled featureDescriptions[10] or [9] by slotLevels[4],
     * and its choice code stays 0. With flags[1] set and flags 2 to 4 clear, the labels are titles
     * 2, 3 and 4 plus the hint, and the codes are {2, 3, 4, 0}. Modes 0 and 1 build the same list;
     * any other mode leaves the previous arrays.
     */
    public static void buildOptionMenu()
    {
        if (GameData.mode == 0) {
            byte[] codes = new byte[8];
            byte[] candidates = {1, 2, 3, 4};
            String[] titles = new String[candidates.length];
            int count = 0;
            // codes and titles collect, in order, the candidates whose flag is false.
            for (int i = 0; i < candidates.length; i++) {
                if (!GameData.flags[candidates[i]]) {
                    codes[count] = candidates[i];
                    titles[count++] = GameData.featureNames[candidates[i]];
                }
            }
            // candidates[0] is 1, so this tests GameData.flags[1], which adds the trailing row.
            if (GameData.flags[candidates[0]]) {
                menuLabels = new String[count + 1];
                choiceCodes = new byte[count + 1];
            } else {
                menuLabels = new String[count];
                choiceCodes = new byte[count];
            }
            System.arraycopy(titles, 0, menuLabels, 0, count);
            System.arraycopy(codes, 0, choiceCodes, 0, count);
            if (GameData.flags[candidates[0]]) {
                if (GameData.slotLevels[4] == 1) {
                    menuLabels[count] = GameData.featureDescriptions[10];
                    return;
                }
                if (GameData.slotLevels[4] == 0) {
                    menuLabels[count] = GameData.featureDescriptions[9];
                }
            }
            return;
        }
        // Mode 1 builds the same list as mode 0.
        if (GameData.mode == 1) {
            byte[] codes = new byte[8];
            byte[] candidates = {1, 2, 3, 4};
            String[] titles = new String[candidates.length];
            int count = 0;
            for (int i = 0; i < candidates.length; i++) {
                if (!GameData.flags[candidates[i]]) {
                    codes[count] = candidates[i];
                    titles[count++] = GameData.featureNames[candidates[i]];
                }
            }
            if (GameData.flags[candidates[0]]) {
                menuLabels = new String[count + 1];
                choiceCodes = new byte[count + 1];
            } else {
                menuLabels = new String[count];
                choiceCodes = new byte[count];
            }
            System.arraycopy(titles, 0, menuLabels, 0, count);
            System.arraycopy(codes, 0, choiceCodes, 0, count);
            if (GameData.flags[candidates[0]]) {
                if (GameData.slotLevels[4] == 1) {
                    menuLabels[count] = GameData.featureDescriptions[10];
                    return;
                }
                if (GameData.slotLevels[4] == 0) {
                    menuLabels[count] = GameData.featureDescriptions[9];
                }
            }
        }
    }
}
