import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Abstract base of the four screens (map, title, battle, loading). MainCanvas drives the seven
 * hooks once per tick; the fields and static helpers here are shared by all screens: state and
 * popups, lists, images, drawing primitives and panels, sound, the inventory, saves and the
 * purchase dialog.
 */
public abstract class BaseScreen {
    public static MainCanvas canvas;
    public static App app;
    /**
     * Graphics of the current frame; MainCanvas sets it before every paint.
     */
    public static Graphics graphics;

    /**
     * Screen kind: 0 map, 1 title, 2 battle, 3 loading.
     */
    public byte kind;
    /**
     * State the screen is entered in when it next becomes the current screen.
     */
    public byte entryMode;
    public byte state;
    /**
     * Set when the background must be redrawn by the next paint.
     */
    public boolean dirty;
    public boolean needsRedraw;
    public int elapsed;
    /**
     * Popup index into texts[6].
     */
    public byte popupId;
    public int timer;
    /**
     * Cycles 0..100 in list states; reset on every cursor move.
     */
    public int frame;
    /**
     * Tutorial shown next, an index into GameData.tutorialsShown.
     */
    public byte pendingTutorial;
    public short cursor;
    public short scrollOffset;
    public int visibleRows;
    public byte tabIndex;
    public BattleUnit selectedUnit;
    public BattleUnit selectedItem;
    /**
     * Flash or shake running on the map; transitionTimer -1 means none.
     */
    public byte transition;
    public int transitionTimer = -1;
    public int loopIndex;
    public int menuIdle;
    /**
     * Page of a two-page tutorial.
     */
    public int tutorialPage;
    private int listWidth = 156;
    private int highlightWidth = 156;
    private int rowHeight = 16;

    public static boolean soundOn;
    public static int musicId;
    /**
     * Track now playing, -1 for none.
     */
    public static int currentTrack = -1;
    private static Player player;

    /**
     * Game texts: row 6 popups, 9 about page, 10 help pages, 11 credits.
     */
    public static String[][] texts;
    public static Vector itemList = new Vector();
    public static Vector inventory = new Vector();
    public static byte saveSlot;
    /**
     * Story step stored in each save slot, -1 for an empty slot.
     */
    public static short[] slotSteps = {-1, -1, -1};
    public static long framesElapsed;
    public static Hero[] party = new Hero[3];
    public static int partySize;
    public static int activeCount;

    public static Image[] startUiImages = new Image[18];
    public static Image[] normalUiImages = new Image[23];
    public static Image[] battleImages = new Image[8];
    public static Image[] worldUi = new Image[2];
    public static Image[] logoSprites = new Image[2];
    public static Image[] cgSprites = new Image[13];
    public static Image[] cgImages;
    public static final int[] bobOffsets = {0, 1, 2, 1};

    /**
     * Feature of the open purchase dialog, -1 when none is open.
     */
    public static int paymentFeature = -1;
    /**
     * Dialog step: 0 asks to send, 1 sending, 2 failed, 3 done.
     */
    public static int paymentStep;
    private static int paymentTimer;

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void update();

    public abstract void paint();

    public abstract void setCanvas(MainCanvas c);

    public abstract void release();

    public abstract void onStateChanged(byte from, byte to);

    /**
     * Enters a new state: the screen loads what the state needs, then the state changes.
     */
    public void changeState(byte from, byte to) {
        onStateChanged(from, to);
        state = to;
        needsRedraw = false;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadImages(Image[] images, int[] ids, String folder) {
        for (int i = 0; i < ids.length; i++) {
            if (images[ids[i]] == null) {
                images[ids[i]] = loadImage("/" + folder + "/" + ids[i] + ".png");
            }
        }
    }

    public static void releaseImages(Image[] images, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            images[ids[i]] = null;
        }
    }

    // ---------------------------------------------------------------- drawing primitives

    private static void fullClip() {
        graphics.setClip(0, 0, 240, GameData.screenHeight);
    }

    public static void fillRect(int rgb, int x, int y, int w, int h, int anchor) {
        fullClip();
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    public static void fillRect(int x, int y, int w, int h) {
        fullClip();
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws the w x h region of img at (srcX, srcY) with its top-left at (x, y). The clip is left
     * on the region.
     */
    public static void drawImageRegion(Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one line with its top at y. align 0 starts at x, 1 centres on x, 2 ends at x; style
     * 2 outlines the text in outlineRgb.
     */
    public static void drawText(String s, int rgb, Font f, int x, int y, int align, int style, int outlineRgb) {
        fullClip();
        graphics.setFont(f);
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT);
        if (style == 2) {
            graphics.setColor(outlineRgb);
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        graphics.setColor(rgb);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Breaks s into lines that fit width w in the small font, at any character or at a newline.
     */
    public static Vector wrapText(String s, int w) {
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = GameData.smallFont.charWidth(c);
            if (width + cw > w && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        return lines;
    }

    public void drawWrappedText(String s, int rgb, int x, int y, int w, int h) {
        Vector lines = wrapText(s, w);
        for (int i = 0; i < lines.size(); i++) {
            int top = y + GameData.textOffsetY + i * GameData.lineSpacing;
            if (top + GameData.lineSpacing > y + h) {
                return;
            }
            drawText((String) lines.elementAt(i), rgb, GameData.smallFont, x, top, 0, 0, 0);
        }
    }

    public void drawPanelFrame(int x, int y, int w, int h) {
        fillRect(0xDAAC61, x, y, w, h, 0);
        fillRect(0x663701, x + 2, y + 2, w - 4, h - 4, 0);
        fillRect(0xB17C38, x + 4, y + 4, w - 8, h - 8, 0);
    }

    /**
     * The standard 176 x 204 panel with a title box, a body box and both soft keys.
     */
    public void drawPanelFrame(int x, int y) {
        drawPanelFrame(x, y, 176, 204);
        fillRect(0xAA7B43, x + 10, y + 12, 156, 27, 0);
        fillRect(0xAA7B43, x + 10, y + 43, 156, 152, 0);
        drawSoftKey(x, y + 192, (byte) 0);
        drawSoftKey(x + 164, y + 192, (byte) 1);
    }

    /**
     * The standard panel with its title centred in the title box.
     */
    public void drawPanelFrame(int x, int y, String title) {
        drawPanelFrame(x, y);
        drawText(title, 0xFFF100, GameData.smallFont, 120, y + 12 + (27 - GameData.lineHeight) / 2, 1, 2, 0);
    }

    /**
     * A centred message box over whatever is on screen, no wider than the standard panel, so it
     * leaves nothing behind beside a panel.
     */
    public void drawPopup(String msg) {
        Vector lines = wrapText(msg, 156);
        int h = lines.size() * GameData.lineSpacing + 20;
        int top = (GameData.screenHeight - h) / 2;
        drawPanelFrame(32, top, 176, h);
        for (int i = 0; i < lines.size(); i++) {
            drawText((String) lines.elementAt(i), 0xFFF100, GameData.smallFont, 120, top + 10 + GameData.textOffsetY + i * GameData.lineSpacing, 1, 0, 0);
        }
    }

    /**
     * 12 x 12 soft-key icon: side 0 left (confirm, normalUI 3), 1 right (back, normalUI 8).
     */
    public static void drawSoftKey(int x, int y, byte side) {
        drawImageRegion(normalUiImages[side == 0 ? 3 : 8], x, y, 12, 12, 0, 0);
    }

    /**
     * The seven-entry party menu bar ending at bottom, with the hint of the selected entry.
     */
    public void drawMenuBar(int bottom, int height) {
        int top = bottom - height;
        fillRect(0x663701, 0, top, 240, height, 0);
        for (int i = 0; i < 7; i++) {
            int x = 4 + i * 33;
            fillRect(i == GameScreen.menuCursor ? 0xFF1500 : 0xAA7B43, x, top + 4, 30, 14, 0);
            drawText(String.valueOf(i + 1), 0xFFFFFF, GameData.smallFont, x + 15, top + 4, 1, 0, 0);
        }
        drawText(GameData.teamMenu[GameScreen.menuCursor], 0xFFCE00, GameData.smallFont, 120, top + 20, 1, 0, 0);
    }

    /**
     * Horizontal gauge: which 0 is HP, 1 is MP.
     */
    public void drawGauge(int x, int y, Actor a, int which) {
        int value = which == 0 ? a.hp : a.mp;
        int max = which == 0 ? a.maxHp : a.maxMp;
        fillRect(0x000000, x, y, 42, 5, 0);
        fillRect(which == 0 ? 0xFF2020 : 0x2060FF, x + 1, y + 1, 40 * value / max, 3, 0);
    }

    public void drawBarValue(int x, int y, Actor a, int which) {
        int value = which == 0 ? a.hp : a.mp;
        int max = which == 0 ? a.maxHp : a.maxMp;
        drawText(value + "/" + max, 0xFFFFFF, GameData.smallFont, x, y - 7 - GameData.lineHeight / 2, 1, 0, 0);
    }

    public void drawName(int x, int y, Actor a, int align) {
        drawText(GameData.heroNames[a.nameId], 0xFFFFFF, GameData.smallFont, x, y, align, 2, 0);
    }

    public void drawLevel(int level, int x, int y) {
        drawText("Lv" + level, 0xFFF100, GameData.smallFont, x, y, 0, 0, 0);
    }

    public void drawPortrait(int x, int y, Actor a, boolean framed) {
        Image head = a instanceof Hero ? ((Hero) a).sprite : Trigger.iconImage;
        if (framed) {
            drawPanelFrame(x - 2, y - 2, 88, 88);
        }
        drawImageRegion(head, x, y, head.getWidth(), head.getHeight(), 0, 0);
    }

    public static int digitCount(int n) {
        int count = 1;
        while (n >= 10) {
            n /= 10;
            count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- lists

    /**
     * Stores the list geometry and sets visibleRows to the rows that fit the height.
     */
    public void setListArea(int width, int height, int highlight, int rows) {
        listWidth = width;
        highlightWidth = highlight;
        rowHeight = rows;
        visibleRows = Math.max(1, height / rows);
    }

    /**
     * Moves a cursor over count entries: -2 down and -1 up, wrapping at both ends, and keeps
     * scrollOffset so the cursor stays within the rows shown.
     */
    public short scrollList(int key, int count, int rows, int cursor) {
        if (count <= 0) {
            scrollOffset = 0;
            return 0;
        }
        int c = cursor;
        if (key == -2) {
            c = (c + 1) % count;
        } else if (key == -1) {
            c = (c - 1 + count) % count;
        }
        if (c < scrollOffset) {
            scrollOffset = (short) c;
        }
        if (c >= scrollOffset + rows) {
            scrollOffset = (short) (c - rows + 1);
        }
        return (short) c;
    }

    private void drawRows(Vector labels, int x, int y) {
        for (int row = 0; row < visibleRows && row + scrollOffset < labels.size(); row++) {
            int top = y + row * rowHeight;
            boolean hit = cursor - scrollOffset == row;
            if (hit) {
                fillRect(0x663701, x + (listWidth - highlightWidth) / 2, top, highlightWidth, rowHeight, 0);
                drawImageRegion(normalUiImages[11], x - 7 - frame / 50, top, 16, 12, 0, 0);
            }
            drawText((String) labels.elementAt(row + scrollOffset), hit ? 0xFF1500 : 0xFFCE00, GameData.smallFont, x + listWidth / 2, top + GameData.textOffsetY, 1, 0, 0);
        }
    }

    // ---------------------------------------------------------------- panels

    public void drawHud() {
    }

    /**
     * The dialog box: speaker head and name, and the current page of text revealed up to
     * GameScreen.textPos.
     */
    public void drawDialog() {
        String[] row = GameScreen.textRows[GameScreen.currentRow];
        int h = 2 * GameData.lineSpacing + 24;
        int top = GameData.screenHeight - h;
        if (GameScreen.headImage != null) {
            drawImageRegion(GameScreen.headImage, 4, top - GameScreen.headImage.getHeight(), GameScreen.headImage.getWidth(), GameScreen.headImage.getHeight(), 0, 0);
        }
        drawPanelFrame(0, top, 240, h);
        drawText(row[0], 0xFFF100, GameData.smallFont, 10, top + 4, 0, 2, 0);
        int page = 2 * GameData.visibleRows;
        int start = Math.max(0, GameScreen.textPos - 1) / page * page;
        int end = Math.min(row[1].length(), GameScreen.textPos + 1);
        String shown = start < end ? row[1].substring(start, end) : "";
        drawWrappedText(shown, 0xFFFFFF, 10, top + 6 + GameData.lineSpacing, 220, 2 * GameData.lineSpacing + 2);
    }

    /**
     * The three save slots, negative slotSteps shown as empty.
     */
    public void drawSaveSlots(int x, int y) {
        drawPanelFrame(x, y, GameData.systemMenu[0].substring(0, 2));
        for (int i = 0; i < 3; i++) {
            int top = y + 50 + i * 46;
            fillRect(i == saveSlot ? 0x663701 : 0x8A5B23, x + 14, top, 148, 40, 0);
            String label = (i + 1) + "  " + (slotSteps[i] < 0 ? "\u7a7a" : "\u8fdb\u5ea6 " + slotSteps[i]);
            drawText(label, i == saveSlot ? 0xFF1500 : 0xFFCE00, GameData.smallFont, 120, top + (40 - GameData.lineHeight) / 2, 1, 0, 0);
        }
    }

    public void drawStatusPanel(int x, int y) {
        Hero h = party[GameScreen.playerIndex];
        drawPanelFrame(x, y, GameData.heroNames[h.nameId]);
        String[] lines = {
            "Lv " + h.level + "  EXP " + h.experience + "/" + h.nextLevelExp,
            "HP " + h.hp + "/" + h.maxHp,
            "MP " + h.mp + "/" + h.maxMp,
            "\u653b " + h.attack + "  \u9632 " + h.defense,
            "\u6cd5\u653b " + h.skillAttack + "  \u6cd5\u9632 " + h.skillDefense,
            "\u901f " + h.agility + "  \u66b4 " + h.critRate
        };
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], 0xFFFFFF, GameData.smallFont, x + 16, y + 47 + i * GameData.lineSpacing, 0, 0, 0);
        }
    }

    public static String itemLabel(int itemId) {
        BattleUnit u = GameData.items[itemId];
        return "\u7269\u54c1" + itemId + (u.health != 0 ? " HP" + u.health : "") + (u.mana != 0 ? " MP" + u.mana : "");
    }

    /**
     * The four equipment slots of GameScreen.activePlayer.
     */
    public void drawEquipPanel(int x, int y) {
        Hero h = GameScreen.activePlayer;
        drawPanelFrame(x, y, GameData.heroNames[h.nameId]);
        short[] slots = {h.weapon, h.armor, h.helmet, h.accessory};
        Vector labels = new Vector();
        for (int i = 0; i < 4; i++) {
            labels.addElement(slots[i] < 0 ? "-" : itemLabel(slots[i]));
        }
        drawRows(labels, x + 10, y + 47);
    }

    /**
     * The item list with counts; in the shop states with prices.
     */
    public void drawItemPanel(int x, int y) {
        boolean shop = kind == 0 && (state >= 19 && state <= 23 || state == 47 || state == 48);
        String title = kind == 2 ? "\u7269\u54c1" : "" + (tabIndex + 1) + "/6";
        if (kind == 0 && state == 14) {
            title = GameData.heroNames[party[GameScreen.playerIndex].nameId];
        }
        drawPanelFrame(x, y, title);
        Vector labels = new Vector();
        for (int i = 0; i < itemList.size(); i++) {
            Record r = (Record) itemList.elementAt(i);
            String label = itemLabel(r.itemId);
            if (shop) {
                label += " $" + (state == 20 || state == 22 || state == 48 ? GameData.items[r.itemId].price / 4 : GameData.items[r.itemId].price);
            }
            if (r.count > 0) {
                label += " x" + r.count;
            }
            labels.addElement(label);
        }
        drawRows(labels, x + 10, y + 47);
    }

    public void drawShopMenu(int x, int y) {
        drawPanelFrame(x, y, "\u5546\u5e97  $" + Hero.gold);
        String[] rows = {"\u8d2d\u4e70", "\u51fa\u552e"};
        for (int i = 0; i < 2; i++) {
            drawText(rows[i], i == GameScreen.shopMode ? 0xFF1500 : 0xFFCE00, GameData.smallFont, 120, y + 60 + i * 30, 1, 2, 0);
        }
    }

    /**
     * The skills the actor has learned (the first skillCount rows of skills) with MP cost.
     */
    public void drawSkillPanel(Actor a, int x, int y) {
        drawPanelFrame(x, y, GameData.heroNames[a.nameId] + " MP " + a.mp);
        Vector labels = new Vector();
        for (int i = 0; i < a.skillCount; i++) {
            labels.addElement("\u6cd5\u672f" + a.skills[i][0] + " Lv" + a.skills[i][2] + " MP" + GameData.skills[a.skills[i][0]].mpCost);
        }
        drawRows(labels, x + 10, y + 47);
    }

    public void drawSkillListPanel(Hero h, int x, int y) {
        drawPanelFrame(x, y, GameData.heroNames[h.nameId]);
        Vector labels = new Vector();
        for (int i = 0; i < h.skillCount; i++) {
            labels.addElement("\u6cd5\u672f" + h.skills[i][0] + " Lv" + h.skills[i][2] + " \u9b42" + h.skills[i][2]);
        }
        drawRows(labels, x + 10, y + 47);
    }

    public void drawSystemInfo(int x, int y) {
        drawPanelFrame(x, y, GameData.teamMenu[5]);
        drawWrappedText("\u5267\u60c5 " + Actor.storyStep, 0xFFFFFF, x + 12, y + 47, 152, 148);
    }

    public void drawSystemMenu(int x, int y) {
        drawPanelFrame(x, y, GameData.teamMenu[6]);
        for (int i = 0; i < GameData.systemMenu.length; i++) {
            boolean hit = i == GameScreen.menuCursor;
            drawText(GameData.systemMenu[i], hit ? 0xFF1500 : 0xFFCE00, GameData.smallFont, 120, y + 50 + i * 28, 1, 0, 0);
        }
    }

    public void drawSoundMenu(int x, int y) {
        drawPanelFrame(x, y, GameData.systemMenu[2]);
        String[] rows = {"\u5f00", "\u5173"};
        for (int i = 0; i < 2; i++) {
            drawText(rows[i] + ((i == 0) == soundOn ? " *" : ""), i == GameScreen.menuCursor ? 0xFF1500 : 0xFFCE00, GameData.smallFont, 120, y + 70 + i * 30, 1, 2, 0);
        }
    }

    /**
     * Credits scroll up 2 pixels per tick.
     */
    public void drawCredits() {
        fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
        for (int i = 0; i < texts[11].length; i++) {
            drawText(texts[11][i], 0xFFFFFF, GameData.smallFont, 120, GameData.screenHeight - 2 * timer + i * GameData.lineHeight, 1, 0, 0);
        }
    }

    /**
     * CG view: the CG sprite of the current text row over black, with the row's text below.
     */
    public void drawCg() {
        fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
        int index = ((GameScreen) this).scrollIndex;
        Image cg = cgSprites[index];
        if (cg == null) {
            cg = cgSprites[0];
        }
        if (cg != null) {
            drawImageRegion(cg, (240 - cg.getWidth()) / 2, 20, cg.getWidth(), cg.getHeight(), 0, 0);
        }
        String[] row = GameScreen.textRows[index];
        drawWrappedText(row[row.length - 1], 0xFFFFFF, 10, GameData.screenHeight - 4 * GameData.lineSpacing - 10, 220, 4 * GameData.lineSpacing);
    }

    /**
     * First-visit tutorial page; key 0 continues.
     */
    public void drawTutorial() {
        int x = 32;
        int y = GameData.panelTop;
        drawPanelFrame(x, y, GameData.tutorialTexts[pendingTutorial][tutorialPage]);
        drawWrappedText(GameData.shopHelp[pendingTutorial][tutorialPage], 0xFFFFFF, x + 12, y + 45, 152, 130);
        drawText("\u6309" + "0" + "\u952e\u7ee7\u7eed", 0xFFCE00, GameData.smallFont, 120, y + 178, 1, 0, 0);
    }

    public void drawLevelUpInfo(Hero h) {
        drawPopup(GameData.heroNames[h.nameId] + " Lv" + h.level + "\nHP " + h.maxHp + " MP " + h.maxMp + "\n\u653b " + h.attack + " \u9632 " + h.defense);
    }

    public void drawRewards() {
        int x = 32;
        int y = GameData.panelTop;
        drawPanelFrame(x, y, "$" + Trigger.goldWon + "  EXP " + Trigger.expWon);
        Vector labels = new Vector();
        for (int i = 0; BattleScreen.drops != null && i < BattleScreen.drops.length; i++) {
            BattleUnit u = BattleScreen.drops[i];
            labels.addElement(itemLabel(u.id) + " x" + u.count);
        }
        drawRows(labels, x + 10, y + 47);
    }

    // ---------------------------------------------------------------- sound

    /**
     * Plays track /sound/<id>.mid when sound is on; loopCount -1 repeats it and makes it the
     * current track. Player errors are ignored.
     */
    public static void playSound(int id, int loopCount) {
        if (!soundOn) {
            return;
        }
        stopSound();
        if (loopCount == -1) {
            currentTrack = id;
        }
        try {
            InputStream in = BaseScreen.class.getResourceAsStream("/sound/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    public static void stopSound() {
        currentTrack = -1;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Throwable t) {
        }
        player = null;
    }

    /**
     * Sets musicId to the track of the given map: maps 1-5 play tracks 1-5.
     */
    public static void selectMapMusic(short mapId) {
        musicId = 1 + (mapId - 1) % 5;
    }

    // ---------------------------------------------------------------- inventory

    private static Record findRecord(int itemId) {
        for (int i = 0; i < inventory.size(); i++) {
            Record r = (Record) inventory.elementAt(i);
            if (r.itemId == itemId) {
                return r;
            }
        }
        return null;
    }

    public static void addItem(int itemId) {
        Record r = findRecord(itemId);
        if (r == null) {
            r = new Record();
            r.itemId = (short) itemId;
            inventory.addElement(r);
        }
        r.count++;
    }

    public static void removeItem(int itemId) {
        Record r = findRecord(itemId);
        if (r == null) {
            return;
        }
        if (--r.count <= 0) {
            inventory.removeElement(r);
            itemList.removeElement(r);
        }
    }

    /**
     * True while a copy of the item is left that no member wears.
     */
    public static boolean hasItem(int itemId) {
        Record r = findRecord(itemId);
        return r != null && r.count > wornCount(itemId);
    }

    /**
     * Item category by kind (BattleUnit.level): 0 weapon, 1 armour, 2 helmet, 3 accessory
     * (kinds 3-6), 4 consumable (kinds 8-10), 5 material (kind 7).
     */
    public static int categoryOf(int itemId) {
        int k = GameData.items[itemId].kind;
        return k >= 8 ? 4 : k == 7 ? 5 : k > 3 ? 3 : k;
    }

    private static int wornCount(int itemId) {
        int n = 0;
        for (int i = 0; i < party.length; i++) {
            Hero h = party[i];
            if (h != null && (h.weapon == itemId || h.armor == itemId || h.helmet == itemId || h.accessory == itemId)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Fills itemList with the inventory records of a category. owner party.length lists every
     * item, party.length + 1 only items not worn (for sale), a member index the items that member
     * may wear.
     */
    private static void listCategory(int category, int owner) {
        itemList.removeAllElements();
        for (int i = 0; i < inventory.size(); i++) {
            Record r = (Record) inventory.elementAt(i);
            if (categoryOf(r.itemId) != category) {
                continue;
            }
            if (owner == party.length + 1 && r.count <= wornCount(r.itemId)) {
                continue;
            }
            if (owner < party.length && category == 0 && GameData.items[r.itemId].slot != party[owner].typeId) {
                continue;
            }
            itemList.addElement(r);
        }
    }

    public static void listWeapons(int owner) {
        listCategory(0, owner);
    }

    public static void listArmors(int owner) {
        listCategory(1, owner);
    }

    public static void listHelmets(int owner) {
        listCategory(2, owner);
    }

    public static void listAccessories(int owner) {
        listCategory(3, owner);
    }

    public static void listConsumables() {
        listCategory(4, party.length);
    }

    public static void listMaterials() {
        listCategory(5, party.length);
    }

    private static void addShopEntry(short[] entry, int category) {
        if (categoryOf(entry[0]) == category) {
            Record r = new Record();
            r.itemId = entry[0];
            itemList.addElement(r);
        }
    }

    public static void addWeaponEntry(short[] entry) {
        addShopEntry(entry, 0);
    }

    public static void addArmorEntry(short[] entry) {
        addShopEntry(entry, 1);
    }

    public static void addHelmetEntry(short[] entry) {
        addShopEntry(entry, 2);
    }

    public static void addAccessoryEntry(short[] entry) {
        addShopEntry(entry, 3);
    }

    public static void addConsumableEntry(short[] entry) {
        addShopEntry(entry, 4);
    }

    public static void addMaterialEntry(short[] entry) {
        addShopEntry(entry, 5);
    }

    /**
     * Puts an item in the matching slot of GameScreen.activePlayer: the old item's bonuses are
     * removed, the new one's added, and the stats clamped.
     */
    public static void equipItem(int itemId) {
        Hero h = GameScreen.activePlayer;
        int category = categoryOf(itemId);
        short[] slots = {h.weapon, h.armor, h.helmet, h.accessory};
        short old = slots[category];
        if (old >= 0) {
            applyBonus(h, GameData.items[old], -1);
        }
        slots[category] = (short) itemId;
        h.weapon = slots[0];
        h.armor = slots[1];
        h.helmet = slots[2];
        h.accessory = slots[3];
        applyBonus(h, GameData.items[itemId], 1);
        if (category == 3) {
            h.element = GameData.items[itemId].slot;
        }
        h.clampStats();
        h.hp = Math.min(h.hp, h.maxHp);
        h.mp = (short) Math.min(h.mp, h.maxMp);
    }

    /**
     * Adds (sign 1) or removes (sign -1) an item's bonuses with Hero.applyEquipment's mapping.
     */
    private static void applyBonus(Actor a, BattleUnit u, int sign) {
        a.maxHp += sign * u.health;
        a.maxMp += sign * u.mana;
        a.attack += sign * u.attack;
        a.defense += sign * u.defense;
        a.skillAttack += sign * u.skillAttack;
        a.skillDefense += sign * u.skillDefense;
        a.agility += sign * u.agility;
        a.critRate += sign * u.critRate;
    }

    /**
     * Uses one item on each actor in targets: HP and MP rise up to the maxima; kind 9 raises the
     * maxima and stats, kind 10 revives. One item is spent per call.
     */
    public void useItemOn(Vector targets, BattleUnit item) {
        for (int i = 0; i < targets.size(); i++) {
            Actor a = (Actor) targets.elementAt(i);
            if (item.kind == 9) {
                applyBonus(a, item, 1);
                if (a instanceof Hero) {
                    ((Hero) a).clampStats();
                }
            }
            if (item.kind == 10) {
                a.visible = true;
            }
            a.hp = Math.min(a.maxHp, a.hp + item.health);
            a.mp = (short) Math.min(a.maxMp, a.mp + item.mana);
        }
        removeItem(item.id);
    }

    /**
     * Casts a heal out of battle: the caster pays the MP cost, the target gains HP.
     */
    public void castSkill(Actor caster, Actor target, int skillId, int skillLevel) {
        SkillData skill = GameData.skills[skillId];
        caster.mp -= skill.mpCost;
        target.hp = Math.min(target.maxHp, target.hp + BattleFormulas.healAmount(caster, skill, skillLevel));
    }

    /**
     * Raises the level of the selected skill of party[playerIndex], paying as many soul stones
     * (materials) as the current level; ends in a result popup (states 34-37).
     */
    public void applyTraining() {
        Hero h = party[GameScreen.playerIndex];
        short[] skill = h.skills[cursor];
        int cost = skill[2];
        int stones = 0;
        for (int i = 0; i < inventory.size(); i++) {
            Record r = (Record) inventory.elementAt(i);
            if (categoryOf(r.itemId) == 5) {
                stones += r.count;
            }
        }
        byte result;
        if (skill[2] >= 9) {
            result = 36;
        } else if (stones < cost) {
            result = 35;
        } else {
            for (int i = inventory.size() - 1; cost > 0; i--) {
                Record r = (Record) inventory.elementAt(i);
                while (cost > 0 && r.count > 0 && categoryOf(r.itemId) == 5) {
                    removeItem(r.itemId);
                    cost--;
                }
            }
            skill[2]++;
            skill[3] = (short) (GameData.skills[skill[0]].levelBase + skill[2] - 1);
            result = 34;
        }
        popupId = (byte) (result - 20);
        timer = 0;
        changeState(state, result);
    }

    // ---------------------------------------------------------------- saves

    private static RecordStore openStore(String name) throws Exception {
        return RecordStore.openRecordStore(name, true);
    }

    /**
     * Writes the game into save slot record slot + 1 and marks the slot as used.
     */
    public static void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(Actor.storyStep);
            out.writeInt(partySize);
            out.writeInt(activeCount);
            out.writeInt(Hero.gold);
            out.writeLong(framesElapsed);
            for (int i = 0; i < party.length; i++) {
                Hero h = party[i];
                short[] ids = {h.nameId, h.headId, h.typeId, h.mapImageId, h.mapSheetId, h.battleImageId, h.battleSheetId, h.attackSkill};
                for (int k = 0; k < ids.length; k++) {
                    out.writeShort(ids[k]);
                }
                out.writeByte(h.level);
                out.writeInt(h.experience);
                out.writeInt(h.nextLevelExp);
                out.writeInt(h.hp);
                out.writeInt(h.maxHp);
                out.writeShort(h.mp);
                out.writeShort(h.maxMp);
                short[] stats = {h.attack, h.defense, h.skillAttack, h.skillDefense, h.agility, h.critRate, h.weapon, h.armor, h.helmet, h.accessory};
                for (int k = 0; k < stats.length; k++) {
                    out.writeShort(stats[k]);
                }
                out.writeByte(h.element);
                out.writeByte(h.skillCount);
                for (int r = 0; r < h.skills.length; r++) {
                    for (int c = 0; c < 4; c++) {
                        out.writeShort(h.skills[r][c]);
                    }
                }
                out.writeBoolean(h.inBattle);
                out.writeBoolean(h.onMap);
            }
            out.writeInt(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                Record r = (Record) inventory.elementAt(i);
                out.writeShort(r.itemId);
                out.writeByte(r.count);
            }
            out.writeShort(GameScreen.mapManager.mapId);
            out.writeShort(party[0].tileIndex);
            out.writeByte(party[0].facing);
            for (int i = 0; i < Npc.active.length; i++) {
                out.writeBoolean(Npc.active[i]);
                out.writeBoolean(Npc.seen[i]);
                for (int k = 0; k < Npc.eventData[i].length; k++) {
                    out.writeShort(Npc.eventData[i][k]);
                }
            }
            out.write(GameData.tutorialsShown);
            out.write(GameData.slotLevels);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = openStore("save");
            while (store.getNumRecords() < 3) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
            slotSteps[slot] = Actor.storyStep;
        } catch (Exception e) {
        }
    }

    /**
     * Restores the game saved in a slot and puts the leader on the saved map and tile.
     */
    public static void loadGame(int slot) {
        try {
            RecordStore store = openStore("save");
            byte[] data = store.getRecord(slot + 1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Actor.storyStep = in.readByte();
            partySize = in.readInt();
            activeCount = in.readInt();
            Hero.gold = in.readInt();
            framesElapsed = in.readLong();
            for (int i = 0; i < party.length; i++) {
                Hero h = party[i] = new Hero();
                h.nameId = in.readShort();
                h.headId = in.readShort();
                h.typeId = in.readShort();
                h.mapImageId = in.readShort();
                h.mapSheetId = in.readShort();
                h.battleImageId = in.readShort();
                h.battleSheetId = in.readShort();
                h.attackSkill = in.readShort();
                h.skills = new short[6][4];
                h.level = in.readByte();
                h.experience = in.readInt();
                h.nextLevelExp = in.readInt();
                h.hp = in.readInt();
                h.maxHp = in.readInt();
                h.mp = in.readShort();
                h.maxMp = in.readShort();
                h.attack = in.readShort();
                h.defense = in.readShort();
                h.skillAttack = in.readShort();
                h.skillDefense = in.readShort();
                h.agility = in.readShort();
                h.critRate = in.readShort();
                h.weapon = in.readShort();
                h.armor = in.readShort();
                h.helmet = in.readShort();
                h.accessory = in.readShort();
                h.element = in.readByte();
                h.skillCount = in.readByte();
                for (int r = 0; r < h.skills.length; r++) {
                    for (int c = 0; c < 4; c++) {
                        h.skills[r][c] = in.readShort();
                    }
                }
                h.inBattle = in.readBoolean();
                h.onMap = in.readBoolean();
            }
            inventory.removeAllElements();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Record r = new Record();
                r.itemId = in.readShort();
                r.count = in.readByte();
                inventory.addElement(r);
            }
            short mapId = in.readShort();
            short tile = in.readShort();
            byte facing = in.readByte();
            for (int i = 0; i < Npc.active.length; i++) {
                Npc.active[i] = in.readBoolean();
                Npc.seen[i] = in.readBoolean();
                for (int k = 0; k < Npc.eventData[i].length; k++) {
                    Npc.eventData[i][k] = in.readShort();
                }
            }
            in.readFully(GameData.tutorialsShown);
            in.readFully(GameData.slotLevels);
            canvas.gameScreen.resetEventState();
            canvas.gameScreen.needsInitialSelect = false;
            GameScreen.loadMap(mapId);
            party[0].warpTo(tile, facing);
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- platform

    /**
     * Opens the SMS purchase dialog for a feature over the current screen. While a request is
     * open another call does nothing.
     */
    public static void requestPayment(int[] extra, byte featureId, byte mode) {
        if (paymentFeature >= 0) {
            return;
        }
        paymentFeature = featureId;
        paymentStep = 0;
        paymentTimer = 0;
    }

    /**
     * Keys of the purchase dialog: confirm sends the SMS, back closes the dialog.
     */
    public static void paymentKey(int key) {
        if (paymentStep == 0 && (key == -6 || key == -5)) {
            paymentStep = 1;
            paymentTimer = 0;
        } else if (paymentStep != 1 && key == -7 || paymentStep >= 2 && (key == -6 || key == -5)) {
            paymentFeature = -1;
        }
    }

    /**
     * Runs the open purchase dialog for one tick: after the "sending" message the billing
     * service is asked, and a paid request grants the feature.
     */
    public static void paymentUpdate() {
        if (paymentStep == 1 && ++paymentTimer > 10) {
            if (SmsBilling.send(paymentFeature)) {
                grantFeature(paymentFeature);
                paymentStep = 3;
            } else {
                paymentStep = 2;
            }
        }
    }

    public void paymentPaint() {
        String[] steps = {GameData.featureDescriptions[paymentFeature], GameData.featureDescriptions[5], GameData.featureDescriptions[7], GameData.featureDescriptions[6]};
        drawPopup(steps[paymentStep]);
        drawSoftKey(5, GameData.screenHeight - 17, (byte) 0);
        drawSoftKey(223, GameData.screenHeight - 17, (byte) 1);
    }

    /**
     * Grants a bought feature and stores its flag outside the save slots.
     */
    static void grantFeature(int feature) {
        GameData.flags[feature] = true;
        switch (feature) {
            case 1:
                GameData.slotLevels[4] = 1;
                break;
            case 2:
                addItem(3);
                addItem(6);
                break;
            case 3:
                Hero.gold += 20000;
                break;
            case 4:
                for (int i = 0; i < party.length; i++) {
                    for (int k = 0; k < 3 && party[i].level < 99; k++) {
                        party[i].levelUp();
                    }
                }
                break;
            default:
                break;
        }
        try {
            RecordStore store = openStore("flags");
            byte[] data = new byte[GameData.flags.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (GameData.flags[i] ? 1 : 0);
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Hands the URL in the application property key to the platform.
     */
    public static void openUrl(String key) {
        try {
            String url = app.getAppProperty(key);
            if (url != null) {
                app.platformRequest(url);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One-time start-up: reads the texts table, the save slot summaries and the bought features.
     */
    public void initMenu() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/texts.bin"));
            texts = new String[in.readUnsignedByte()][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new String[in.readUnsignedByte()];
                for (int k = 0; k < texts[i].length; k++) {
                    texts[i][k] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
        }
        try {
            RecordStore store = openStore("save");
            for (int i = 0; i < 3 && i < store.getNumRecords(); i++) {
                byte[] data = store.getRecord(i + 1);
                if (data != null && data.length > 0) {
                    slotSteps[i] = data[0];
                }
            }
            store.closeRecordStore();
            store = openStore("flags");
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                for (int i = 0; i < data.length; i++) {
                    GameData.flags[i] = data[i] == 1;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
