/*
 * Runs one turn-based battle between heroes and monsters as a state machine on the inherited state
 * field. The state changes only through setState, which does each state's entry work. update
 * advances enemy choices, walking, hit timing, deaths and experience each tick. onKeyPressed
 * drives the player menus and ignores keys while playerTurn is false. paint draws each state and
 * also advances the counters (elapsed, animFrame, popup ages, fixed flags) that update waits on.
 * setCanvas must run after heroes and monsters are assigned, and release clears the battle
 * afterwards.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Passes battle results to other code through statics: canFlee is read to allow fleeing, drops
 * holds the rewards list, and Trigger.droppedItems, goldWon and expWon carry the winnings until
 * DROPS, LEVEL_CHECK and release use them.
 */
public final class BattleScreen extends BaseScreen {

    /**
     * Values of the inherited state field. The menu states wait for keys in onKeyPressed.
     * TURN_START, ATTACK, MOVE, ACTION_ANIM, ACTION_END, DEATH_ANIM and LEVEL_CHECK are advanced
     * by update, and UNAVAILABLE_MSG by paint.
     */
    private static final byte TURN_START = 0; // 回合开始
    private static final byte ACTION_SELECT = 1; // 选择指令
    private static final byte SKILL_SELECT = 2; // 选择技能
    private static final byte ITEM_SELECT = 3; // 选择物品
    private static final byte TARGET_SELECT = 4; // 选择目标
    private static final byte MESSAGE = 5; // 提示信息
    private static final byte ATTACK = 6; // 出手
    private static final byte MOVE = 7; // 移动
    private static final byte ACTION_ANIM = 8; // 动作动画及伤害
    private static final byte ACTION_END = 9; // 动作结束
    private static final byte DEATH_ANIM = 10; // 死亡动画
    private static final byte VICTORY = 11; // 胜利
    private static final byte LEVEL_CHECK = 12; // 检查升级
    private static final byte LEVEL_UP = 13; // 升级
    private static final byte LEVEL_UP_MSG = 14; // 升级提示
    private static final byte DROPS = 15; // 战利品
    private static final byte DEFEAT = 16; // 失败
    private static final byte ITEM_INFO = 17; // 物品说明
    private static final byte LOCKED_PROMPT = 19; // 功能未开启
    private static final byte UNAVAILABLE_MSG = 20; // 本战斗不能使用该功能

    /**
     * The background is drawn from y 37, directly below the 37-pixel-high name bar that
     * drawNameBar puts at the top.
     */
    private static final int BACKGROUND_Y_OFFSET = 37;

    /**
     * Each outer entry is a layout of one, two or three slots, and each slot is {x, y}. beginMove
     * reads the middle slot of the three-slot layout (x 55) and the single-slot y (170) as the
     * centre row for all-target skills.
     */
    public static short[][][] leftPositions = {
            {
                    { 55, 170 }
            },
            {
                    { 40, 150 }, { 40, 190 }
            },
            {
                    { 40, 130 }, { 55, 170 }, { 40, 210 }
            }
    };

    /**
     * Mirror image of leftPositions about x 120: each x here is 240 minus the matching left x (55
     * becomes 185, 40 becomes 200), and the y values are the same.
     */
    public static short[][][] rightPositions = {
            {
                    { 185, 170 }
            },
            {
                    { 200, 150 }, { 200, 190 }
            },
            {
                    { 200, 130 }, { 185, 170 }, { 200, 210 }
            }
    };

    /**
     * How far above its unit a damage number is drawn, indexed by popup.age: 56 px at age 0,
     * rising 6 px per frame to 98 at age 7. update drops popups once age reaches 8, which keeps
     * the index within these eight entries.
     */
    private static int[] damageOffsets = { 56, 62, 68, 74, 80, 86, 92, 98 };

    /**
     * setCanvas counts these into enemiesLeft. VICTORY reads each one's dropTable and gold.
     */
    public Trigger[] monsters; // 怪物
    /**
     * setCanvas counts these into alliesLeft. LEVEL_CHECK walks them by index, and finishBattle
     * revives and partly restores them.
     */
    public Hero[] heroes; // 我方

    /**
     * Lowered in ACTION_ANIM when a hit takes a unit's hp to 0. Only when a count reaches 0 does
     * the battle leave DEATH_ANIM (or its walk home) for VICTORY or DEFEAT.
     */
    private int enemiesLeft; // 剩余敌人数
    private int alliesLeft; // 剩余我方人数

    /**
     * Every unit ordered by agility, highest first, with the lower turnTieBreak first on ties.
     * nextUnit walks it in a circle, skipping invisible units, and DEATH_ANIM removes units that
     * are no longer solid.
     */
    private Vector turnOrder; // 出手顺序
    /**
     * The same units in draw order, ascending targetY, so units lower on screen are drawn later
     * and overlap those above. MOVE re-sorts it on every tick.
     */
    private Vector activeUnits; // 按 Y 排序的单位
    /**
     * Index into turnOrder while fighting. After victory it is reused as the index of the hero
     * being checked for experience and level-ups.
     */
    private int turnIndex;
    private Actor currentUnit; // 当前行动单位
    /**
     * True whenever currentUnit.kind is not 2. It gates onKeyPressed, makes update choose enemy
     * actions, and flips unitsOf and beginMove between sides.
     */
    private boolean playerTurn;

    /**
     * Set to currentUnit on entry to TARGET_SELECT and used through the rest of that action.
     */
    private Actor attacker;
    /**
     * Holds one unit for single-target actions or every eligible candidate for all-target ones.
     * Its order matches damages and missed index for index.
     */
    private Vector targets;
    private short actionId; // 技能 ID
    /**
     * Third column of the chosen skills row, passed to the skill, heal and ranged formulas.
     */
    private int skillLevel;
    /**
     * Three queues indexed by target.slotIndex, built in setCanvas. Each holds the floating
     * numbers still being shown for that slot.
     */
    private Vector[] damageQueues; // 伤害数字
    private boolean critical; // 暴击
    /**
     * One entry per target, filled in ATTACK only when the attack is not critical. Formulas 0, 1
     * and 3 give -1 for a target marked true.
     */
    private boolean[] missed; // 闪避
    /**
     * Built by findSameRowUnits. paint draws one effect frame for a target right after drawing
     * each unit listed here.
     */
    private Vector sameRowUnits;

    /**
     * Set once elapsed reaches the effect's frame count, or at once when the effect sheet has no
     * frames.
     */
    private boolean effectFinished;
    /**
     * Effect frames drawn so far. Only paint advances it, so hit timing in update follows the
     * drawn frames.
     */
    private int elapsed;
    /**
     * Hits applied so far in this action. Both the hit loop and the end check compare it with the
     * skill's maxHits.
     */
    private byte hitsDone;

    /**
     * Ticks since hits began. A hit lands whenever it is a multiple of the skill's hitInterval.
     */
    private int hitTick;
    /**
     * Becomes true when elapsed reaches half the effect length. No hit is applied before then.
     */
    private boolean hitsStarted;
    /**
     * Frame of sheet 301 drawn over units being removed in DEATH_ANIM. It is reset on entry and
     * advanced by paint.
     */
    private int animFrame;

    /**
     * Per-target amount for one hit, filled by computeDamage. -1 marks a miss or an item with no
     * positive value.
     */
    private int[] damages;
    /**
     * Built on entry to ACTION_SELECT for enemies, one flag per skill whose mpCost fits the unit's
     * current mp.
     */
    private boolean[] selectable; // 敌方可用技能

    /**
     * Destination of the current MOVE. MOVE snaps the unit onto it once both axes are within 5 px.
     */
    private int moveTargetX;
    private int moveTargetY;

    /**
     * Static image drawn by drawBackground in every mode but the flashes' fill frames. release
     * sets it to null.
     */
    public static Image background = null;

    /**
     * Highlighted command 0..3 for the player. For an enemy it is the index of the chosen skill,
     * which computeDamage turns into an animation id.
     */
    private byte selectedCommand;

    /**
     * The battle state that entered MESSAGE or MOVE; it decides where those states go next.
     */
    private byte previousState;

    /**
     * Background effect of the current hit (the skill's backgroundMode): 1-3 flash palette[n-1], 4
     * alternates palette[1] and palette[2], 5 and above shake. bgTimer counts its frames down.
     */
    private int bgMode;
    /**
     * Lowered by one on every drawBackground call and floored at 0. When update finds it at 0
     * during ACTION_ANIM, bgMode returns to 0.
     */
    private int bgTimer;

    /**
     * Read only by the flee command: fleeing ends the battle only when this is set and the roll
     * succeeds.
     */
    public static boolean canFlee;
    /**
     * Distinct dropped items from this battle, each carrying its count. It is built by addDrop and
     * copied into drops.
     */
    private static Vector dropList;
    /**
     * Scratch enumeration and entry shared by addDrop and rebuildDrops. addDrop clears dropEntry
     * when it finishes.
     */
    private static Enumeration dropEnum;
    private static BattleUnit dropEntry;
    /**
     * Array copy of dropList shown on the rewards screen. The DROPS keys scroll across its length.
     */
    public static BattleUnit[] drops;
    /**
     * Set from BattleFormulas.levelUpGain in LEVEL_CHECK and lowered by one on each confirm in
     * LEVEL_UP.
     */
    private int pendingLevelUps; // 剩余升级次数

    /**
     * Gap in pixels between the 29-pixel command icons, so icon i starts at x 17 + 31 * i.
     */
    private int slotSpacing = 2;

    /**
     * Sets the inherited kind to 2. Everything battle-specific is built later in setCanvas.
     */
    public BattleScreen() {
        kind = 2;
    }

    /**
     * Does the entry work for the target state, then lets onStateChanged swap menu images, and
     * only then stores the new state. During the entry switch, state and from therefore still hold
     * the old value, and later code reads previousState and popupId as set here.
     */
    private void setState(byte from, byte to) {
        switch (to) {
            case TURN_START:
                // Entering TURN_START puts the new unit back on animation 0. update then moves
                // straight on to ACTION_SELECT.
                currentUnit.setAnim((byte) 0);
                break;
            case ACTION_SELECT:
                selectedCommand = 0;
                // For enemies, marks every skill that current mp can pay for. update's weighted
                // pick only draws from marked skills, so an enemy never picks a skill it cannot
                // afford.
                if (!playerTurn) {
                    selectable = new boolean[currentUnit.skillCount];
                    for (int i = 0; i < currentUnit.skillCount; i++) {
                        if (GameData.skills[currentUnit.skills[i][0]].mpCost <= currentUnit.mp) {
                            selectable[i] = true;
                        }
                    }
                }
                break;
            case SKILL_SELECT:
                cursor = 0;
                scrollOffset = 0;
                setListArea(156, 110, 156, GameData.lineSpacing);
                break;
            case ITEM_SELECT:
                // Coming back from ITEM_INFO keeps the cursor, list and selection, so the player
                // returns to the item they were reading.
                if (from != ITEM_INFO) {
                    cursor = 0;
                    scrollOffset = 0;
                    visibleRows = 4;
                    setListArea(156, 90, 156, GameData.lineSpacing);
                    // listConsumables refills itemList, and the first entry becomes the selection.
                    // An empty list leaves selectedUnit null, and handleMenuKey then sends confirm
                    // back to ACTION_SELECT.
                    listConsumables();
                    if (!itemList.isEmpty()) {
                        Record record = (Record) itemList.elementAt(0);
                        selectedUnit = GameData.items[record.itemId];
                        break;
                    }
                    selectedUnit = null;
                }
                break;
            case TARGET_SELECT: {
                attacker = currentUnit;
                // Cleared so ACTION_ANIM waits until paint sees the attacker's animation return to
                // frame 0 and sets fixed again.
                attacker.fixed = false;
                targets = null;
                targets = new Vector();
                byte targetOwner;
                byte targetMode;
                // Items (mode 2) always use side 1 with a single target. Other commands take side
                // and targetMode from the skill in actionId.
                if (attacker.mode == 2) {
                    targetOwner = 1;
                    targetMode = 0;
                } else {
                    targetOwner = GameData.skills[actionId].side;
                    targetMode = GameData.skills[actionId].targetMode;
                }
                // Side 0 means the acting unit's opponents, so on a player turn it picks monsters
                // and on an enemy turn heroes. Side 1 picks the acting unit's own group.
                Actor[] candidates = unitsOf(targetOwner == 0);
                // All-target mode takes every visible candidate. A kind 10 item also takes fallen,
                // invisible ones.
                if (targetMode == 1) { // 全体
                    for (int i = 0; i < candidates.length; i++) {
                        if (candidates[i].visible || attacker.mode == 2 && selectedUnit.kind == 10) {
                            targets.addElement(candidates[i]);
                        }
                    }
                    break;
                }
                // 单体: 敌方从随机位置开始找第一个目标
                int roundNum = 0;
                // The player's search starts at slot 0. An enemy starts at a random slot and
                // wraps: with 3 candidates and roundNum 2 it checks 2, 0, 1 and keeps the first
                // eligible one.
                if (!playerTurn) {
                    roundNum = MainCanvas.randomRange(0, candidates.length - 1);
                }
                for (int i = 0; i < candidates.length; i++) {
                    int index = (i + roundNum) % candidates.length;
                    if (candidates[index].visible || attacker.mode == 2 && selectedUnit.kind == 10) {
                        targets.addElement(candidates[index]);
                        break;
                    }
                }
                break;
            }
            case MESSAGE:
                // previousState records where the message came from, so MESSAGE knows where to
                // return. popupId picks the text: 0 after a failed flee, 1 when mp is short, 2
                // when every target is already full.
                previousState = from;
                switch (from) {
                    case ACTION_SELECT:
                        popupId = 0;
                        break;
                    case SKILL_SELECT:
                        popupId = 1;
                        break;
                    case TARGET_SELECT:
                        popupId = 2;
                        break;
                    default:
                        break;
                }
                break;
            case MOVE:
                previousState = from;
                // Each step is a quarter of the distance, truncated, so a walk takes about four
                // ticks. From x 55 to 137 the step is 20 (82 / 4): after four steps x is 135,
                // within 5 of 137, so MOVE snaps it there.
                currentUnit.moveStepX = (short) ((moveTargetX - currentUnit.targetX) / 4);
                currentUnit.moveStepY = (short) ((moveTargetY - currentUnit.targetY) / 4);
                // Animation 1 plays while the unit walks. The arrival branches in update set it
                // back to 0, except when arriving for ACTION_ANIM.
                currentUnit.setAnim((byte) 1);
                break;
            case ACTION_ANIM:
                // All per-hit amounts are worked out once on entry. ACTION_ANIM then only applies
                // the stored numbers as hits land.
                computeDamage();
                break;
            case ACTION_END:
                // Clearing the background effect here means the walk home or the death animation
                // draws the plain background.
                attacker.fixed = false;
                bgMode = 0;
                bgTimer = 0;
                break;
            case DEATH_ANIM:
                animFrame = 0;
                // Loads sheet 301, which paint draws over every non-solid unit. update unloads it
                // once no such unit remains.
                SpriteSheet.instance.loadSprite("/sprite/" + 301 + ".png", "/sprite/" + 301 + ".bsprite", 301, 301);
                for (int i = 0; i < activeUnits.size(); i++) {
                    Actor unit = (Actor) activeUnits.elementAt(i);
                    // Units hidden by ACTION_END switch to animation 3. Only kind 2 units lose
                    // solid, so only they are removed from the lists. Fallen units of other kinds
                    // stay in the lists, invisible, and nextUnit skips them.
                    if (!unit.visible) {
                        unit.setAnim((byte) 3);
                        if (unit.kind == 2) {
                            unit.solid = false;
                        }
                    }
                }
                break;
            case VICTORY: {
                // Track 7 is started only when it is not already the current track.
                musicId = 7;
                popupId = 3;
                if (currentTrack != musicId) {
                    currentTrack = musicId;
                    playSound(musicId, -1);
                }
                // 掉落物品
                for (int i = 0; i < monsters.length; i++) {
                    // Every row of every monster's dropTable is rolled on its own, so one monster
                    // can drop several items.
                    for (int j = 0; j < monsters[i].dropTable.length; j++) {
                        short itemId = -1;
                        // dropTable rows hold {item id, percent chance}. A chance of 30 drops on
                        // rolls 1..30, and a chance of 0 never drops.
                        if (MainCanvas.randomRange(1, 100) <= monsters[i].dropTable[j][1]
                                && monsters[i].dropTable[j][1] > 0) {
                            itemId = monsters[i].dropTable[j][0];
                        }
                        if (itemId >= 0) {
                            if (Trigger.droppedItems == null) {
                                Trigger.droppedItems = new short[1];
                                Trigger.droppedItems[0] = itemId;
                            } else {
                                // Trigger.droppedItems grows by one per drop, so the same id can appear
                                // several times. addDrop later merges duplicates.
                                short[] grown = new short[Trigger.droppedItems.length + 1];
                                // The old array is copied into one longer by a single slot, and
                                // the new id goes in the last slot.
                                System.arraycopy(Trigger.droppedItems, 0, grown, 0, Trigger.droppedItems.length);
                                grown[grown.length - 1] = itemId;
                                Trigger.droppedItems = null;
                                Trigger.droppedItems = grown;
                            }
                        }
                    }
                }
                // Gold from every monster is summed here but added to Hero.gold only on entry to
                // DROPS.
                for (int i = 0; i < monsters.length; i++) {
                    Trigger.goldWon += monsters[i].gold;
                }
                // totalPower is measured against the hero with the highest level.
                Actor topHero = heroes[0];
                // On equal levels the earlier hero stays, because only a strictly higher level
                // replaces it.
                for (int i = 1; i < heroes.length; i++) {
                    if (topHero.level < heroes[i].level) {
                        topHero = heroes[i];
                    }
                }
                // The experience total is stored as a short and later given in full to each
                // eligible hero.
                Trigger.expWon = (short) BattleFormulas.totalPower(monsters, topHero);
                // Set so onKeyPressed accepts keys on the result screens even when an enemy acted
                // last.
                playerTurn = true;
                break;
            }
            case LEVEL_CHECK:
                // Skips fallen heroes and heroes with level already at 99. Those gain no
                // experience and no level-ups.
                while (turnIndex < heroes.length
                        && (!heroes[turnIndex].visible || heroes[turnIndex].level >= 99)) {
                    // On return, turnIndex is the first eligible hero or equals heroes.length.
                    // update's LEVEL_CHECK then calls finishBattle.
                    turnIndex++;
                }
                break;
            case LEVEL_UP:
                // Each entry into LEVEL_UP applies exactly one level. Repeated confirms re-enter
                // this state for further levels.
                heroes[turnIndex].levelUp();
                break;
            case LEVEL_UP_MSG:
                popupId = 5;
                break;
            case DROPS:
                // For each dropped id the item goes into the inventory and is merged into
                // dropList. drops is rebuilt after each id, so it matches the full list once the
                // loop ends.
                if (Trigger.droppedItems != null) {
                    for (int i = 0; i < Trigger.droppedItems.length; i++) {
                        BaseScreen.addItem(Trigger.droppedItems[i]);
                        addDrop(Trigger.droppedItems[i]);
                        rebuildDrops();
                    }
                }
                // Gold is credited once, on entry. Leaving DROPS goes to LEVEL_CHECK, so this
                // state is entered once per victory.
                Hero.gold += Trigger.goldWon;
                setListArea(156, 73, 156, GameData.lineSpacing);
                cursor = 0;
                scrollOffset = 0;
                break;
            case DEFEAT:
                musicId = 8;
                popupId = 4;
                if (currentTrack != musicId) {
                    currentTrack = musicId;
                    playSound(musicId, -1);
                }
                // Set so the confirm key that leaves the defeat screen is accepted even when a
                // monster made the last move.
                playerTurn = true;
                break;
            default:
                break;
        }
        // onStateChanged still sees the old state in from before the new one is stored below.
        onStateChanged(from, to);
        state = to;
        needsRedraw = false;
    }

    /**
     * Battle input acts only on key presses. Releases are ignored.
     */
    public final void onKeyReleased(int key) {
    }

    /**
     * Every key is ignored on an enemy turn. Otherwise the current state decides what the key
     * does, and most branches move on through setState.
     */
    public final void onKeyPressed(int key) {
        if (!playerTurn) {
            return;
        }
        switch (state) {
            case ACTION_SELECT:
                switch (key) {
                    case -6:
                    case -5:
                        // The highlighted command becomes the unit's mode: 0 attacks with
                        // attackSkill, 1 opens skills, 2 opens items and 3 tries to flee. Modes 0
                        // to 2 first check their prompt entry in tutorialsShown.
                        currentUnit.mode = selectedCommand;
                        switch (currentUnit.mode) {
                            case 0:
                                // A tutorialsShown entry of 0 shows the prompt. Key 48 there sets it
                                // to 1 and continues into the chosen command.
                                if (GameData.tutorialsShown[6] == 0) {
                                    pendingTutorial = 6;
                                    setState(state, LOCKED_PROMPT);
                                    // The state is now LOCKED_PROMPT. The chosen command resumes
                                    // from there once the prompt is accepted.
                                    break;
                                }
                                actionId = currentUnit.attackSkill;
                                setState(state, TARGET_SELECT);
                                return;
                            case 1:
                                if (GameData.tutorialsShown[7] == 0) {
                                    pendingTutorial = 7;
                                    setState(state, LOCKED_PROMPT);
                                    break;
                                }
                                setState(state, SKILL_SELECT);
                                return;
                            case 2:
                                if (GameData.tutorialsShown[8] == 0) {
                                    pendingTutorial = 8;
                                    setState(state, LOCKED_PROMPT);
                                    break;
                                }
                                setState(state, ITEM_SELECT);
                                return;
                            case 3:
                                // Battle ends only when the roll succeeds and canFlee (escape
                                // allowed) is set. Otherwise a message is shown and the turn passes.
                                if (BattleFormulas.rollFirstStrike(heroes, monsters) && canFlee) {
                                    finishBattle();
                                    return;
                                }
                                // A failed flee shows popup 0. Confirming it from MESSAGE calls
                                // nextUnit, so the attempt uses up the turn.
                                setState(state, MESSAGE);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                        // Commands wrap both ways: key -4 from 3 goes to 0, and key -3 from 0 goes
                        // to 3.
                        selectedCommand++;
                        selectedCommand %= 4;
                        break;
                    case -3:
                        selectedCommand--;
                        if (selectedCommand < 0) {
                            selectedCommand = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SKILL_SELECT:
                switch (key) {
                    case -7:
                        setState(state, ACTION_SELECT);
                        break;
                    case -6:
                    case -5:
                        // mp is checked again on confirm. A skill the unit cannot afford shows
                        // popup 1, and confirming it returns to SKILL_SELECT.
                        if (currentUnit.mp < GameData.skills[currentUnit.skills[cursor][0]].mpCost) {
                            setState(state, MESSAGE);
                            break;
                        }
                        // A skills row holds {skill id, enemy choice weight, level}. The player
                        // path reads the id and the level.
                        actionId = currentUnit.skills[cursor][0];
                        skillLevel = currentUnit.skills[cursor][2];
                        setState(state, TARGET_SELECT);
                        break;
                    case -2:
                        // frame restarts at 0 whenever the selection moves. update cycles it from
                        // 0 to 100 while the skill list is open.
                        cursor = scrollList(-2, currentUnit.skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    case -1:
                        cursor = scrollList(-1, currentUnit.skillCount, visibleRows, cursor);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case ITEM_SELECT:
                handleMenuKey(key);
                break;
            case TARGET_SELECT: {
                byte side;
                byte targetMode;
                // Side and target mode are worked out the same way as on entry to TARGET_SELECT,
                // so lines matches the group targets was drawn from.
                if (currentUnit.mode == 2) {
                    side = 1;
                    targetMode = 0;
                } else {
                    side = GameData.skills[actionId].side;
                    targetMode = GameData.skills[actionId].targetMode;
                }
                Actor[] lines = unitsOf(side == 0);
                switch (key) {
                    case -7:
                        // Key -7 goes back to the menu the command came from.
                        switch (currentUnit.mode) {
                            case 0:
                                setState(state, ACTION_SELECT);
                                break;
                            case 1:
                                setState(state, SKILL_SELECT);
                                break;
                            case 2:
                                setState(state, ITEM_SELECT);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                        switch (currentUnit.mode) {
                            case 0:
                                // A plain attack goes straight to ATTACK. Skills and items first
                                // pass the checks below and then share the setState after the
                                // switch.
                                setState(state, ATTACK);
                                return;
                            case 1:
                                // 目标已满血时不能使用
                                if (side != 0) {
                                    // The skill is refused only when every target is at maxHp. mp
                                    // is not yet spent, and confirming popup 2 returns to
                                    // TARGET_SELECT.
                                    boolean isFull = true;
                                    for (int i = 0; i < targets.size(); i++) {
                                        isFull &= ((Actor) targets.elementAt(i)).hp >= ((Actor) targets
                                                .elementAt(i)).maxHp;
                                    }
                                    if (isFull) {
                                        setState(state, MESSAGE);
                                        return;
                                    }
                                }
                                // The player pays mp only here, once the target check has passed.
                                attacker.mp -= GameData.skills[actionId].mpCost;
                                break;
                            case 2:
                                // On the player's own side, items other than kind 9 are refused
                                // when nothing they restore is missing. Health and mana items need
                                // some target below max hp or max mp, health-only items need hp,
                                // and mana-only items need mp. An item with neither value leaves
                                // isFull true.
                                if (side != 0 && selectedUnit.kind != 9) {
                                    boolean isFull = true;
                                    if (selectedUnit.health != 0 && selectedUnit.mana != 0) {
                                        for (int i = 0; i < targets.size(); i++) {
                                            if (((Actor) targets.elementAt(i)).hp < ((Actor) targets
                                                    .elementAt(i)).maxHp
                                                    || ((Actor) targets.elementAt(i)).mp < ((Actor) targets
                                                            .elementAt(i)).maxMp) {
                                                isFull = false;
                                            }
                                        }
                                    } else if (selectedUnit.health != 0 && selectedUnit.mana == 0) {
                                        for (int i = 0; i < targets.size(); i++) {
                                            if (((Actor) targets.elementAt(i)).hp < ((Actor) targets
                                                    .elementAt(i)).maxHp) {
                                                isFull = false;
                                            }
                                        }
                                    } else if (selectedUnit.mana != 0 && selectedUnit.health == 0) {
                                        for (int i = 0; i < targets.size(); i++) {
                                            if (((Actor) targets.elementAt(i)).mp < ((Actor) targets
                                                    .elementAt(i)).maxMp) {
                                                isFull = false;
                                            }
                                        }
                                    }
                                    if (isFull) {
                                        setState(state, MESSAGE);
                                        return;
                                    }
                                }
                                break;
                            default:
                                // Any other mode ignores the confirm key.
                                return;
                        }
                        setState(state, ATTACK);
                        break;
                    case -2:
                        // Key -2 moves a single-target selection forward, wrapping, to the next
                        // eligible unit. With 3 units on 1 and unit 2 hidden, it checks 2 and then
                        // picks 0. If no other unit qualifies, the current one stays.
                        if (targetMode != 1) {
                            Actor unit = (Actor) targets.elementAt(0);
                            int index = indexOfUnit(lines, unit);
                            int i = (index + 1) % lines.length;
                            Actor next;
                            while (true) {
                                if (i == index) {
                                    next = unit;
                                    break;
                                }
                                if (lines[i].visible || attacker.mode == 2 && selectedUnit.kind == 10) {
                                    next = lines[i];
                                    break;
                                }
                                i++;
                                i %= lines.length;
                            }
                            targets.removeAllElements();
                            targets.addElement(next);
                        }
                        break;
                    case -1:
                        if (targetMode != 1) {
                            // Key -1 searches backwards with the same rule as key -2, wrapping
                            // from index 0 to the last slot.
                            Actor unit = (Actor) targets.elementAt(0);
                            int index = indexOfUnit(lines, unit);
                            int i = index - 1;
                            Actor next;
                            while (true) {
                                if (i < 0) {
                                    i = lines.length - 1;
                                }
                                if (i == index) {
                                    next = unit;
                                    break;
                                }
                                if (lines[i].visible || attacker.mode == 2 && selectedUnit.kind == 10) {
                                    next = lines[i];
                                    break;
                                }
                                i--;
                            }
                            targets.removeAllElements();
                            targets.addElement(next);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case MESSAGE:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // A message from ACTION_SELECT follows a failed flee and passes the turn.
                        // Every other message returns to the state that showed it.
                        if (previousState == ACTION_SELECT) {
                            nextUnit();
                            break;
                        }
                        setState(state, previousState);
                        break;
                    default:
                        break;
                }
                break;
            case VICTORY:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        setState(state, DROPS);
                        break;
                    default:
                        break;
                }
                break;
            case LEVEL_UP:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Each confirm uses up one pending level. Another LEVEL_UP, which applies
                        // a level, follows while levels remain and the hero is below 99. Otherwise
                        // the next hero is checked, or finishBattle runs after the last hero.
                        pendingLevelUps--;
                        if (pendingLevelUps > 0 && heroes[turnIndex].level < 99) {
                            setState(state, LEVEL_UP);
                            break;
                        }
                        turnIndex++;
                        if (turnIndex >= heroes.length) {
                            finishBattle();
                            break;
                        }
                        setState(state, LEVEL_CHECK);
                        break;
                    default:
                        break;
                }
                break;
            case LEVEL_UP_MSG:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        setState(state, LEVEL_UP);
                        break;
                    default:
                        break;
                }
                break;
            case DROPS:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Restarts at the first hero. LEVEL_CHECK's entry then skips fallen heroes
                        // and heroes at level 99.
                        turnIndex = 0;
                        setState(state, LEVEL_CHECK);
                        break;
                    case -2:
                        if (drops != null) {
                            cursor = scrollList(-2, drops.length, visibleRows, cursor);
                        }
                        break;
                    case -1:
                        if (drops != null) {
                            cursor = scrollList(-1, drops.length, visibleRows, cursor);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case DEFEAT:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Defeat clears the event and game state and loads the title screen. No
                        // rewards are given.
                        canvas.gameScreen.resetEventState();
                        GameScreen.resetGameState();
                        canvas.loadingScene.loadScene(this, canvas.titleScreen, (byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            // The info view forwards keys to handleMenuKey, so it can move through the list or use
            // the item without first closing the info view. Key -7 returns to the list with the
            // selection kept.
            case ITEM_INFO:
                switch (key) {
                    case -7:
                        setState(state, ITEM_SELECT);
                        break;
                    case -6:
                    case -5:
                        handleMenuKey(-6);
                        break;
                    case -2:
                        handleMenuKey(-2);
                        frame = 0;
                        break;
                    case -1:
                        handleMenuKey(-1);
                        frame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case LOCKED_PROMPT:
                switch (key) {
                    // Key 48 (Canvas.KEY_NUM0 in MIDP) records the prompt as shown and continues
                    // into the chosen command. Any other key leaves the prompt on screen.
                    case 48:
                        if (pendingTutorial == 6) {
                            GameData.tutorialsShown[6] = 1;
                            actionId = currentUnit.attackSkill;
                            setState(state, TARGET_SELECT);
                            break;
                        }
                        if (pendingTutorial == 7) {
                            GameData.tutorialsShown[7] = 1;
                            setState(state, SKILL_SELECT);
                            break;
                        }
                        if (pendingTutorial == 8) {
                            GameData.tutorialsShown[8] = 1;
                            setState(state, ITEM_SELECT);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Keys in states with no handling only clear dirty, so the next refreshPositions
                // skips its redraw.
                dirty = false;
                break;
        }
    }

    /**
     * One tick of battle logic. States that wait for keys do nothing here, except to keep the list
     * frame counter cycling.
     */
    public final void update() {
        switch (state) {
            case TURN_START:
                // dirty makes refreshPositions redraw the background and every unit on the next
                // paint.
                dirty = true;
                setState(state, ACTION_SELECT);
                return;
            case ACTION_SELECT: {
                dirty = true;
                if (!playerTurn) {
                    // 敌方按概率选择技能, 否则普通攻击
                    selectedCommand = 0;
                    // Weighted pick among affordable skills. With weights 30 and 20, a roll of
                    // 1..30 takes the first and 31..50 the second (the roll less 30 is at most
                    // 20). A roll of 51..100 attacks. Unaffordable skills subtract nothing, so
                    // their share goes to the attack.
                    short itemId = -1;
                    int random = MainCanvas.randomRange(1, 100);
                    for (int i = 0; i < currentUnit.skillCount; i++) {
                        if (selectable[i]) {
                            if (random <= currentUnit.skills[i][1]) {
                                currentUnit.mode = 1;
                                itemId = currentUnit.skills[i][0];
                                selectedCommand = (byte) i;
                                skillLevel = currentUnit.skills[i][2];
                                break;
                            }
                            random -= currentUnit.skills[i][1];
                        }
                    }
                    // Nothing picked means a normal attack. attackSkill serves as the action id for
                    // it, just as in the player menu.
                    if (itemId == -1) {
                        currentUnit.mode = 0;
                        itemId = currentUnit.attackSkill;
                    }
                    actionId = itemId;
                    if (currentUnit.mode == 1) {
                        // Enemies pay MP as soon as they choose. Players pay only after a target
                        // passes the full-health check in onKeyPressed.
                        currentUnit.mp -= GameData.skills[actionId].mpCost;
                    }
                    setState(state, TARGET_SELECT);
                    return;
                }
                return;
            }
            case SKILL_SELECT:
            case ITEM_INFO:
                // frame cycles 0..100 while the skill list or the item info view is open. The
                // paint code for those panels is inherited.
                frame = (++frame) % 101;
                break;
            case TARGET_SELECT:
                // The player's target selection waits for keys. An enemy's target was already
                // picked on entry, so it attacks at once.
                if (playerTurn) {
                    return;
                }
                setState(state, ATTACK);
                return;
            case ATTACK:
                // Items never crit. For attacks and opposing-side skills, the crit is rolled first
                // and evasion is rolled per target only when there is no crit, so a critical
                // always hits every target.
                if (attacker.mode == 2) {
                    critical = false;
                } else if (attacker.mode == 0
                        || attacker.mode == 1 && GameData.skills[actionId].side == 0) {
                    critical = BattleFormulas.rollChance(attacker);
                    missed = new boolean[targets.size()];
                    if (!critical) {
                        for (int j = 0; j < missed.length; j++) {
                            missed[j] = BattleFormulas.rollEvade(attacker, (Actor) targets.elementAt(j));
                        }
                    }
                }
                // The skill's moveMode picks the destination: 0 stays home, 1 stands in front of
                // the target or the enemy row, and 2 goes to screen centre. Each starts MOVE with
                // previousState ATTACK.
                beginMove(GameData.skills[actionId].moveMode);
                return;
            case MOVE: {
                dirty = true;
                boolean atTarget = false;
                // One step per tick, followed by a snap check, so both axes land on the
                // destination at the same moment.
                currentUnit.targetX += currentUnit.moveStepX;
                currentUnit.targetY += currentUnit.moveStepY;
                if (Math.abs(currentUnit.targetX - moveTargetX) < 5
                        && Math.abs(currentUnit.targetY - moveTargetY) < 5) {
                    currentUnit.targetX = (short) moveTargetX;
                    currentUnit.targetY = (short) moveTargetY;
                    atTarget = true;
                }
                // The unit is re-sorted every tick because walking changes its y. sortByY puts the
                // attacker after units on the same y, so the walker stays on top.
                Actor[] units = new Actor[activeUnits.size()];
                for (int i = 0; i < activeUnits.size(); i++) {
                    units[i] = (Actor) activeUnits.elementAt(i);
                }
                sortByY(units);
                for (int i = 0; i < units.length; i++) {
                    activeUnits.setElementAt(units[i], i);
                }
                if (atTarget) {
                    // previousState records which state started the walk, and it decides what happens
                    // on arrival.
                    switch (previousState) {
                        // Arriving in front of the target starts the action animation and the
                        // damage.
                        case ATTACK:
                            setState(state, ACTION_ANIM);
                            return;
                        case ACTION_END:
                            currentUnit.setAnim((byte) 0);
                            nextUnit();
                            return;
                        case DEATH_ANIM:
                            // After a kill the acting unit has walked home. Victory is checked
                            // before defeat, so a battle where both counts reach 0 is a victory.
                            if (enemiesLeft <= 0) {
                                currentUnit.setAnim((byte) 0);
                                setState(state, VICTORY);
                                return;
                            }
                            if (alliesLeft <= 0) {
                                currentUnit.setAnim((byte) 0);
                                setState(state, DEFEAT);
                                return;
                            }
                            currentUnit.setAnim((byte) 0);
                            nextUnit();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case ACTION_ANIM: {
                // The flash or shake stops once drawBackground has run its timer down.
                if (bgTimer == 0) {
                    bgMode = 0;
                }
                // Popups that have been drawn eight times are dropped. paint advances age as it
                // draws them.
                for (int k = 0; k < damageQueues.length; k++) {
                    for (int l = 0; l < damageQueues[k].size(); l++) {
                        ItemSlot popup = (ItemSlot) damageQueues[k].elementAt(l);
                        if (popup.age >= 8) {
                            damageQueues[k].removeElement(popup);
                        }
                    }
                }
                // The effect counts as finished once elapsed reaches the frame count of animation
                // 0 in the skill's sheet.
                if (elapsed >= SpriteSheet.instance.getFrameCount(GameData.skills[actionId].sheetId, 0)) {
                    effectFinished = true;
                }
                if (!effectFinished || hitsDone < GameData.skills[actionId].maxHits) {
                    // 动画播放到一半时开始结算伤害
                    if (!effectFinished
                            && elapsed == SpriteSheet.instance.getFrameCount(GameData.skills[actionId].sheetId, 0) / 2) {
                        // Hits begin on the exact frame halfway through the effect. With 10
                        // frames, they begin when elapsed is 5.
                        hitsStarted = true;
                        hitTick = 0;
                    }
                    if (hitsStarted && hitsDone < GameData.skills[actionId].maxHits) {
                        // One hit lands every hitInterval ticks until maxHits is reached. With
                        // maxHits 3 and hitInterval 2, hits fall at hitTick 0, 2 and 4.
                        if (hitTick % GameData.skills[actionId].hitInterval == 0) {
                            // hitsDone is raised before any target is touched, so the end check
                            // counts this hit as soon as it lands.
                            hitsDone++;
                            // Items take effect on every hit through useItemOn. Before that, a
                            // kind 10 item adds each invisible target back into alliesLeft.
                            if (attacker.mode == 2) {
                                if (selectedUnit.kind == 10) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        if (!((Actor) targets.elementAt(i)).visible) {
                                            alliesLeft++;
                                        }
                                    }
                                }
                                useItemOn(targets, selectedUnit);
                            }
                            for (int i = 0; i < targets.size(); i++) {
                                Actor target = (Actor) targets.elementAt(i);
                                // An ItemSlot serves as a floating number. x/y give its
                                // position and visible marks a critical. count picks the digit
                                // image set. value holds the number, with -1 meaning a miss, and
                                // age counts the frames it has been shown.
                                ItemSlot dmg = new ItemSlot();
                                dmg.x = target.targetX;
                                dmg.y = target.targetY;
                                dmg.visible = critical;
                                dmg.count = (GameData.skills[actionId].side + 1) / 2;
                                dmg.value = damages[i];
                                dmg.age = 0;
                                // Queues are indexed by slot, so target.slotIndex must be 0..2 to
                                // match the three queues made in setCanvas.
                                damageQueues[target.slotIndex].addElement(dmg);
                                // Opposing-side hits start animation 2 on the target unless it is
                                // already playing, and clear fixed so the end check waits for it.
                                // Own-side effects set animation 0.
                                if (target.animId != 2 && GameData.skills[actionId].side == 0) {
                                    target.fixed = false;
                                    target.setAnim((byte) 2);
                                } else if (GameData.skills[actionId].side == 1) {
                                    target.setAnim((byte) 0);
                                }
                                // Items change hp only through useItemOn. Misses (-1) and targets
                                // already at 0 are skipped, so a fallen target is never counted
                                // twice.
                                if (attacker.mode != 2) {
                                    if (target.hp <= 0 || damages[i] == -1) {
                                        continue;
                                    }
                                    if (GameData.skills[actionId].side == 0) {
                                        target.hp -= damages[i];
                                    } else { // 恢复
                                        target.hp += damages[i];
                                        // Restores are capped at maxHp.
                                        target.hp = Math.min(target.hp, target.maxHp);
                                    }
                                }
                                // Reaching 0 here lowers the count for the target's side. The unit
                                // is hidden later, in ACTION_END.
                                if (target.hp <= 0) {
                                    target.hp = 0;
                                    if (target.kind == 2) {
                                        enemiesLeft--;
                                    } else {
                                        alliesLeft--;
                                    }
                                }
                            }
                            // backgroundMode selects the background effect. Mode 4 lasts 9 frames and
                            // every other mode 6. A critical normal attack switches to the mode-1
                            // flash instead.
                            bgMode = GameData.skills[actionId].backgroundMode;
                            // The background effect restarts on every hit, so a multi-hit skill
                            // keeps flashing until its last hit plus the timer.
                            switch (bgMode) {
                                case 4:
                                    bgTimer = 9;
                                    break;
                                default:
                                    bgTimer = 6;
                                    break;
                            }
                            if (critical && attacker.mode == 0) {
                                bgMode = 1;
                                bgTimer = 6;
                            }
                        }
                        hitTick++;
                    }
                }
                // Nothing ends until the effect has finished and paint has seen the attacker's
                // animation return to frame 0.
                if (effectFinished && attacker.fixed) {
                    boolean allSettled = true;
                    for (int i = 0; i < targets.size(); i++) {
                        allSettled = allSettled && ((Actor) targets.elementAt(i)).fixed;
                    }
                    // The action ends only when every target has settled, every hit has landed and
                    // every damage popup has expired.
                    boolean back = allSettled && hitsDone >= GameData.skills[actionId].maxHits;
                    for (int i = 0; i < damageQueues.length; i++) {
                        back = back && damageQueues[i].size() == 0;
                    }
                    if (back && back) {
                        setState(state, ACTION_END);
                    }
                }
                return;
            }
            case ACTION_END: {
                // Frees the effect sprite that computeDamage loaded.
                SpriteSheet.instance.unload(GameData.skills[actionId].spriteId,
                        GameData.skills[actionId].sheetId);
                boolean kill = false;
                // Any unit at 0 hp becomes invisible here. That takes it out of targeting and out
                // of nextUnit's turn search.
                for (int i = 0; i < activeUnits.size(); i++) {
                    if (((Actor) activeUnits.elementAt(i)).hp <= 0) {
                        ((Actor) activeUnits.elementAt(i)).visible = false;
                        kill = true;
                    }
                }
                if (kill) {
                    setState(state, DEATH_ANIM);
                    break;
                }
                // No deaths: walk the attacker back to homeX/homeY. On arrival, MOVE's
                // ACTION_END branch passes the turn.
                moveTargetX = attacker.homeX;
                // The attacker walks back to homeX and homeY.
                moveTargetY = attacker.homeY;
                setState(state, MOVE);
                return;
            }
            case DEATH_ANIM: {
                // 死亡动画播完后移除
                int i = 0;
                // Units are removed only after sheet 301 has played through, and only when not
                // solid. Removal is from both lists, and the index is not advanced after a
                // removal.
                while (i < activeUnits.size()) {
                    Actor unit = (Actor) activeUnits.elementAt(i);
                    if (animFrame >= SpriteSheet.instance.getFrameCount(301, 0) && !unit.solid) {
                        activeUnits.removeElement(unit);
                        turnOrder.removeElement(unit);
                        continue;
                    }
                    i++;
                }
                // True once only solid units remain, that is, once every removal has happened.
                boolean allShown = true;
                for (int j = 0; j < activeUnits.size(); j++) {
                    Actor unit = (Actor) activeUnits.elementAt(j);
                    allShown = allShown && unit.solid;
                }
                if (allShown) {
                    SpriteSheet.instance.unload(301, 301);
                    // A surviving actor first walks home, and MOVE's DEATH_ANIM branch then
                    // decides what follows. If the actor fell, the outcome is decided here.
                    if (currentUnit.visible) {
                        moveTargetX = currentUnit.homeX;
                        moveTargetY = currentUnit.homeY;
                        setState(state, MOVE);
                        break;
                    }
                    if (enemiesLeft <= 0) {
                        setState(state, VICTORY);
                        break;
                    }
                    if (alliesLeft <= 0) {
                        setState(state, DEFEAT);
                        break;
                    }
                    nextUnit();
                }
                return;
            }
            case LEVEL_CHECK:
                if (turnIndex >= heroes.length) {
                    finishBattle();
                    return;
                }
                // Every eligible hero receives the same Trigger.expWon computed on victory.
                heroes[turnIndex].experience += Trigger.expWon;
                // pendingLevelUps counts the level-ups still to apply. Each LEVEL_UP entry applies one, so
                // a gain of 3 shows three screens unless level reaches 99 first.
                pendingLevelUps = BattleFormulas.levelUpGain(heroes[turnIndex]);
                if (pendingLevelUps > 0) {
                    setState(state, LEVEL_UP_MSG);
                    return;
                }
                // A hero with no level to gain is done, and the next index is checked.
                turnIndex++;
                if (turnIndex >= heroes.length) {
                    finishBattle();
                    return;
                }
                setState(state, LEVEL_CHECK);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current state. Several branches also advance counters and set fixed flags that
     * update reads, so update's waits depend on paint running between ticks.
     */
    public final void paint() {
        switch (state) {
            case TURN_START:
            case MOVE:
                // refreshPositions repaints the scene only when dirty is set, so these states draw
                // units only after update marks them dirty.
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                return;
            case ACTION_SELECT:
                dirty = true;
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                if (playerTurn) {
                    // The selected icon is drawn 5 px higher (screenHeight - 95 against - 90),
                    // with a bobbing pointer to its left. Icon i is cut from x i * 29 of
                    // battleImages[1].
                    for (int i = 0; i < 5; i++) {
                        if (i == selectedCommand) {
                            drawImageRegion(battleImages[1], 17 + (slotSpacing + 29) * i, GameData.screenHeight - 95, 29,
                                    29, i * 29, 0);
                            // The bob index changes every four frames and cycles through four
                            // offsets.
                            drawImageRegion(normalUiImages[11], 10 + (slotSpacing + 29) * i
                                    + bobOffsets[MainCanvas.frameCount / 4 % 4], GameData.screenHeight - 88, 16, 12,
                                    0, 0);
                        } else {
                            drawImageRegion(battleImages[1], 17 + (slotSpacing + 29) * i, GameData.screenHeight - 90, 29,
                                    29, i * 29, 0);
                        }
                    }
                    return;
                }
                break;
            case SKILL_SELECT:
                dirty = true;
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                drawSkillPanel(currentUnit, 32, GameData.panelTop);
                return;
            case ITEM_SELECT:
            case ITEM_INFO:
                dirty = true;
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                drawItemPanel(32, GameData.panelTop);
                return;
            case TARGET_SELECT:
                // Target selection redraws the whole scene every frame, so the arrow can move to a
                // new target.
                drawBackground();
                for (int i = 0; i < activeUnits.size(); i++) {
                    Actor unit = (Actor) activeUnits.elementAt(i);
                    unit.animCursor = SpriteSheet.instance.drawFrame(unit.targetX, unit.targetY,
                            unit.battleImageId, unit.battleSheetId, unit.animId, unit.animCursor,
                            unit.kind == 0);
                    if (targets.contains(unit)) {
                        // 目标指示箭头
                        int targetArrowX = unit.targetX + (unit.kind == 2 ? 10 : -35);
                        // The arrow is placed 35 px above the unit, 10 px to the right of monsters
                        // and 35 px to the left of other units. It is mirrored for non-monsters
                        // and clipped to its 28 × 28 cell.
                        int targetArrowY = unit.targetY - 35;
                        boolean mirrored = unit.kind != 2;
                        if (!mirrored) {
                            graphics.setClip(targetArrowX + bobOffsets[MainCanvas.frameCount / 4 % 4], targetArrowY, 28, 28);
                            graphics.drawImage(battleImages[2], targetArrowX + bobOffsets[MainCanvas.frameCount / 4 % 4],
                                    targetArrowY, 0);
                        } else {
                            graphics.setClip(targetArrowX + bobOffsets[MainCanvas.frameCount / 4 % 4], targetArrowY, 28, 28);
                            graphics.drawRegion(battleImages[2], 0, 0, 28, 28, Sprite.TRANS_MIRROR,
                                    targetArrowX + bobOffsets[MainCanvas.frameCount / 4 % 4], targetArrowY, 0);
                        }
                    }
                }
                // The panels show the first target, which is the only target in single-target
                // mode.
                drawNameBar((Actor) targets.elementAt(0));
                drawStatusPanel((Actor) targets.elementAt(0));
                return;
            case MESSAGE:
                dirty = true;
                refreshPositions();
                // Messages from the menus show the acting unit, and the full-target refusal shows
                // the first target.
                switch (previousState) {
                    case ACTION_SELECT:
                    case SKILL_SELECT:
                        drawNameBar(currentUnit);
                        drawStatusPanel(currentUnit);
                        break;
                    case TARGET_SELECT:
                        drawNameBar((Actor) targets.elementAt(0));
                        drawStatusPanel((Actor) targets.elementAt(0));
                        break;
                    default:
                        break;
                }
                drawPopup(texts[6][popupId]);
                return;
            case ACTION_ANIM: {
                drawBackground();
                int count = 0;
                for (int k = 0; k < activeUnits.size(); k++) {
                    Actor unit = (Actor) activeUnits.elementAt(k);
                    unit.animCursor = SpriteSheet.instance.drawFrame(unit.targetX, unit.targetY,
                            unit.battleImageId, unit.battleSheetId, unit.animId, unit.animCursor,
                            unit.kind == 0);
                    // A target whose animation has wrapped to frame 0 is marked settled and put
                    // back on animation 0. update waits for every target to settle.
                    if (targets.contains(unit) && unit.animCursor == 0 && !unit.fixed) {
                        unit.fixed = true;
                        unit.setAnim((byte) 0);
                    }
                    // 技能特效画在同一行最后一个单位之后
                    if (sameRowUnits.contains(unit) && !effectFinished) {
                        // count follows how many listed units have been passed, and the effect is
                        // drawn at targets[count]. Effects are mirrored on enemy turns.
                        SpriteSheet.instance.drawFrame(((Actor) targets.elementAt(count)).targetX,
                                ((Actor) targets.elementAt(count)).targetY,
                                GameData.skills[actionId].spriteId, GameData.skills[actionId].sheetId, 0, elapsed,
                                !playerTurn);
                    }
                    if (!effectFinished && sameRowUnits.contains(unit)) {
                        count++;
                    }
                }
                // The attacker settles the same way. That sets the fixed flag ACTION_ANIM's end
                // check needs.
                if (attacker.animCursor == 0 && !attacker.fixed) {
                    attacker.fixed = true;
                    attacker.setAnim((byte) 0);
                }
                for (int k = 0; k < damageQueues.length; k++) {
                    for (int l = 0; l < damageQueues[k].size(); l++) {
                        ItemSlot popup = (ItemSlot) damageQueues[k].elementAt(l);
                        int realLength = digitCount(popup.value);
                        // Images 4 and 6 hold damage and restore digits, and the next image holds
                        // their critical version. Each image is cut into ten equal digit cells.
                        int imageNum = (popup.count << 1) + 4;
                        int realSlot = 1;
                        if (popup.value >= 0) {
                            if (popup.visible) {
                                imageNum++;
                            }
                            int imgW = battleImages[imageNum].getWidth() / 10;
                            int imgH = battleImages[imageNum].getHeight();
                            for (int i = 0; i < realLength; i++) {
                                // Digits are drawn from least significant, right to left, centred
                                // on x. For 345 with 8 px cells, 5 is at x+4, 4 at x-4 and 3
                                // at x-12.
                                int d = popup.value / realSlot % 10;
                                // realSlot grows 1, 10, 100, so each pass picks the next digit.
                                realSlot *= 10;
                                drawImageRegion(battleImages[imageNum],
                                        popup.x + realLength * imgW / 2 - (i + 1) * imgW,
                                        popup.y - damageOffsets[popup.age], imgW, imgH,
                                        d * imgW, 0);
                            }
                        } else { // 闪避
                            // A value of -1 draws the whole miss image, centred on x.
                            drawImageRegion(battleImages[3], popup.x - battleImages[3].getWidth() / 2,
                                    popup.y - damageOffsets[popup.age],
                                    battleImages[3].getWidth(), battleImages[3].getHeight(), 0, 0);
                        }
                        // age rises once per draw. It moves the number up through damageOffsets
                        // and makes update drop it at 8.
                        popup.age++;
                    }
                }
                // Only paint advances elapsed, so the effect's length is counted in frames drawn.
                if (!effectFinished) {
                    elapsed++;
                }
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                return;
            }
            case DEATH_ANIM:
                drawBackground();
                for (int i = 0; i < activeUnits.size(); i++) {
                    Actor unit = (Actor) activeUnits.elementAt(i);
                    // Solid units draw normally, fallen non-monsters showing animation 3. Monsters
                    // being removed show frame animFrame of sheet 301 instead.
                    if (unit.solid) {
                        unit.animCursor = SpriteSheet.instance.drawFrame(unit.targetX, unit.targetY,
                                unit.battleImageId, unit.battleSheetId, unit.animId, unit.animCursor,
                                unit.kind == 0);
                    } else {
                        SpriteSheet.instance.drawFrame(unit.targetX, unit.targetY, 301, 301, 0, animFrame,
                                false);
                    }
                }
                animFrame++;
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                return;
            case VICTORY:
            case DEFEAT:
                dirty = true;
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                drawPopup(texts[6][popupId]);
                return;
            case LEVEL_UP:
                dirty = true;
                refreshPositions();
                drawNameBar(heroes[turnIndex]);
                drawStatusPanel(heroes[turnIndex]);
                drawLevelUpInfo(heroes[turnIndex]);
                break;
            case LEVEL_UP_MSG:
                dirty = true;
                refreshPositions();
                drawNameBar(heroes[turnIndex]);
                drawStatusPanel(heroes[turnIndex]);
                drawPopup(texts[6][popupId]);
                return;
            case DROPS:
                dirty = true;
                refreshPositions();
                drawNameBar(currentUnit);
                drawStatusPanel(currentUnit);
                drawRewards();
                return;
            case LOCKED_PROMPT:
                drawTutorial();
                return;
            case UNAVAILABLE_MSG:
                // The notice stays for 31 paints. On the next paint after timer passes 30, it
                // returns to ACTION_SELECT.
                timer++;
                drawPanelFrame(0, (GameData.screenHeight - GameData.lineSpacing - 20) / 2, 240, GameData.lineSpacing + 20);
                drawText("\u672c\u6218\u6597\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd", 16773376, GameData.smallFont,
                        120, GameData.screenHeight / 2 - GameData.lineHeight / 2, 1, 0, 0);
                if (timer > 30) {
                    timer = 0;
                    setState(state, ACTION_SELECT);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the battle from the heroes and monsters arrays, which must already be set. In the
     * agility sort, two units at agility 12 with tie-breaks 3 and 1 are ordered so the one with 1
     * moves first.
     */
    public final void setCanvas(MainCanvas canvas) {
        BattleScreen.canvas = canvas;
        Actor[] lines = new Actor[monsters.length + heroes.length];
        alliesLeft = (byte) heroes.length;
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].setAnim((byte) 0);
            lines[i] = heroes[i];
        }
        enemiesLeft = monsters.length;
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].setAnim((byte) 0);
            lines[heroes.length + i] = monsters[i];
        }
        // 按速度排出手顺序
        for (int i = 0; i < lines.length - 1; i++) {
            for (int j = 0; j < lines.length - i - 1; j++) {
                boolean swap = false;
                if (lines[j].agility < lines[j + 1].agility) {
                    swap = true;
                } else if (lines[j].agility == lines[j + 1].agility
                        && lines[j].turnTieBreak > lines[j + 1].turnTieBreak) {
                    swap = true;
                }
                if (swap) {
                    Actor tempUnit = lines[j];
                    lines[j] = lines[j + 1];
                    lines[j + 1] = tempUnit;
                }
            }
        }
        turnOrder = new Vector();
        for (int i = 0; i < lines.length; i++) {
            turnOrder.addElement(lines[i]);
        }
        // turnOrder already holds its own references, so re-sorting the same array by y here
        // leaves the turn order unchanged.
        sortByY(lines);
        activeUnits = new Vector();
        for (int i = 0; i < lines.length; i++) {
            activeUnits.addElement(lines[i]);
        }
        turnIndex = 0;
        currentUnit = (Actor) turnOrder.elementAt(turnIndex);
        // kind 2 marks monsters. Any other kind is driven by onKeyPressed.
        playerTurn = currentUnit.kind != 2;
        selectedCommand = 0;
        // One queue per slot, matching slotIndex values 0..2.
        damageQueues = new Vector[3];
        // Each queue starts empty, ready for the floating numbers that ACTION_ANIM adds.
        for (int i = 0; i < damageQueues.length; i++) {
            damageQueues[i] = new Vector();
        }
    }

    /**
     * Bubble sort by ascending targetY. On equal y the attacker is swapped after the other unit,
     * so it is drawn on top.
     */
    private void sortByY(Actor[] lines) {
        for (int i = 0; i < lines.length - 1; i++) {
            for (int j = 0; j < lines.length - i - 1; j++) {
                boolean swap = false;
                if (lines[j].targetY > lines[j + 1].targetY) {
                    swap = true;
                } else if (lines[j] == attacker && lines[j].targetY == lines[j + 1].targetY) {
                    swap = true;
                }
                if (swap) {
                    Actor tempUnit = lines[j];
                    lines[j] = lines[j + 1];
                    lines[j + 1] = tempUnit;
                }
            }
        }
    }

    /**
     * Starts after currentUnit in turnOrder and wraps, taking the first visible unit. With order
     * [A, B, C], C current and A hidden, the search goes 3→0 (A, skipped) → B. If currentUnit was
     * removed, indexOf gives -1 and the search starts at 0.
     */
    private void nextUnit() {
        turnIndex = turnOrder.indexOf(currentUnit) + 1;
        do {
            turnIndex %= turnOrder.size();
            if (((Actor) turnOrder.elementAt(turnIndex)).visible) {
                break;
            }
            turnIndex++;
        } while (true);
        currentUnit = (Actor) turnOrder.elementAt(turnIndex);
        playerTurn = currentUnit.kind != 2;
        setState(state, TURN_START);
    }

    /**
     * true selects the acting unit's opponents and false its own group. On a player turn,
     * unitsOf(true) is monsters; on an enemy turn it is heroes.
     */
    private Actor[] unitsOf(boolean side) {
        if (playerTurn ^ side) {
            return heroes;
        }
        return monsters;
    }

    /**
     * Matches by identity and returns -1 when the unit is not in the array.
     */
    private static int indexOfUnit(Actor[] lines, Actor unit) {
        int index = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == unit) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void beginMove(int num) {
        switch (num) {
            case 0: // 原地
                moveTargetX = attacker.homeX;
                moveTargetY = attacker.homeY;
                setState(state, MOVE);
                return;
            case 1: // 走到目标前
                if (GameData.skills[actionId].targetMode == 0) {
                    // The stop point is 48 px to one side of the target, chosen by playerTurn ^
                    // (side == 0). A player attacking an enemy gives false and stops at target x +
                    // 48. An enemy attacking gives true and stops at x - 48.
                    if (playerTurn ^ GameData.skills[actionId].side == 0) {
                        moveTargetX = ((Actor) targets.elementAt(0)).targetX - 48;
                    } else {
                        moveTargetX = ((Actor) targets.elementAt(0)).targetX + 48;
                    }
                    moveTargetY = ((Actor) targets.elementAt(0)).targetY;
                } else {
                    if (playerTurn ^ GameData.skills[actionId].side == 0) {
                        // All-target skills stop beside the middle slot of the three-slot layout
                        // instead: x 137 (185 - 48) or x 103 (55 + 48), on the centre row y 170.
                        moveTargetX = rightPositions[2][1][0] - 48;
                    } else {
                        moveTargetX = leftPositions[2][1][0] + 48;
                    }
                    moveTargetY = leftPositions[0][0][1];
                }
                setState(state, MOVE);
                return;
            case 2: // 屏幕中间
                // x 120 is the middle of the 240-pixel width used throughout, on the centre row y
                // 170.
                moveTargetX = 120;
                moveTargetY = leftPositions[0][0][1];
                setState(state, MOVE);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the attacker's animation, loads the skill's effect sprite, fills damages with one hit's
     * amount per target, and resets the effect and hit counters that ACTION_ANIM uses.
     */
    private void computeDamage() {
        switch (currentUnit.mode) {
            case 0:
                // Plain attacks use animation 4. Player skills and items take the skill's
                // animTable entry for the unit's stance. Enemy skills use selectedCommand + 5, so
                // skill index 1 plays animation 6. Items run with actionId 0.
                currentUnit.setAnim((byte) 4);
                break;
            case 1:
            case 2:
                if (playerTurn) {
                    currentUnit.setAnim(GameData.skills[actionId].animTable[currentUnit.stance]);
                    break;
                }
                currentUnit.setAnim((byte) (selectedCommand + 4 + 1));
                break;
            default:
                break;
        }
        SpriteSheet.instance.loadSprite("/sprite/" + GameData.skills[actionId].spriteId + ".png",
                "/sprite/" + GameData.skills[actionId].sheetId + ".bsprite",
                GameData.skills[actionId].spriteId, GameData.skills[actionId].sheetId);
        damages = new int[targets.size()];
        for (int i = 0; i < damages.length; i++) {
            int amount = 0;
            if (attacker.mode != 2) {
                // formula 2 restores and never misses. The other types yield -1 for targets that
                // evaded.
                switch (GameData.skills[actionId].formula) {
                    // Formula 0 takes base damage, 1 skill damage and 3 ranged damage, each
                    // marking evaded targets with -1. Formula 2 heals by a fixed amount for every
                    // target.
                    case 0:
                        if (!missed[i]) {
                            amount = BattleFormulas.baseDamage(attacker, (Actor) targets.elementAt(i), critical);
                            break;
                        }
                        amount = -1;
                        break;
                    case 1:
                        if (!missed[i]) {
                            amount = BattleFormulas.skillDamage(attacker, (Actor) targets.elementAt(i),
                                    GameData.skills[actionId], critical, skillLevel);
                            break;
                        }
                        amount = -1;
                        break;
                    case 2:
                        amount = BattleFormulas.healAmount(attacker, GameData.skills[actionId], skillLevel);
                        break;
                    case 3:
                        if (!missed[i]) {
                            amount = BattleFormulas.rangedDamage(attacker, (Actor) targets.elementAt(i),
                                    GameData.skills[actionId], critical, skillLevel);
                            break;
                        }
                        amount = -1;
                        break;
                    default:
                        break;
                }
            } else if (selectedUnit.health > 0) { // 物品效果
                // An item's amount is its first positive value in the order health, mana, attack,
                // defense, skillAttack, skillDefense, agility, critRate. It only sets the number
                // shown, because useItemOn applies the effect.
                amount = selectedUnit.health;
            } else if (selectedUnit.mana > 0) {
                amount = selectedUnit.mana;
            } else if (selectedUnit.attack > 0) {
                amount = selectedUnit.attack;
            } else if (selectedUnit.defense > 0) {
                amount = selectedUnit.defense;
            } else if (selectedUnit.skillAttack > 0) {
                amount = selectedUnit.skillAttack;
            } else if (selectedUnit.skillDefense > 0) {
                amount = selectedUnit.skillDefense;
            } else if (selectedUnit.agility > 0) {
                amount = selectedUnit.agility;
            } else if (selectedUnit.critRate > 0) {
                amount = selectedUnit.critRate;
            }
            if (amount > 0) {
                // The total is split across maxHits, with at least 1 per hit. A total of 100 over
                // 3 hits gives 33 per hit (99 in all), and 2 over 3 hits gives 1 each. A total of
                // 0 or less becomes -1 and shows the miss image.
                damages[i] = amount / GameData.skills[actionId].maxHits;
                damages[i] = Math.max(damages[i], 1);
            } else {
                damages[i] = -1;
            }
        }
        // A sheet with no frames counts as finished at once. Hits can then never start, because
        // the halfway check needs an unfinished effect.
        effectFinished = SpriteSheet.instance.getFrameCount(GameData.skills[actionId].sheetId, 0) == 0;
        elapsed = 0;
        hitsStarted = false;
        hitsDone = 0;
        sameRowUnits = new Vector();
        findSameRowUnits();
    }

    /**
     * For each target, scans the y-sorted units and keeps the last unit of the run that shares the
     * target's y. It is added when a unit on a different y follows, or after the loop for the last
     * target. Because equal y values sit together, that unit is drawn last in its row.
     */
    private void findSameRowUnits() {
        Actor sameRowMonster = null;
        sameRowUnits.removeAllElements();
        boolean sameRow = false;
        for (int i = 0; i < targets.size(); i++) {
            sameRow = false;
            for (int j = 0; j < activeUnits.size(); j++) {
                Actor unit = (Actor) activeUnits.elementAt(j);
                if (!sameRow) {
                    if (unit.targetY == ((Actor) targets.elementAt(i)).targetY) {
                        sameRowMonster = unit;
                        sameRow = true;
                    }
                } else if (unit.targetY != ((Actor) targets.elementAt(i)).targetY) {
                    sameRowUnits.addElement(sameRowMonster);
                    sameRow = false;
                } else {
                    sameRowMonster = unit;
                }
            }
        }
        if (sameRow) {
            sameRowUnits.addElement(sameRowMonster);
        }
    }

    /**
     * Frees the battle images and every unit's battle sprite, drops the unit arrays and lists, and
     * clears the static drop, gold and experience results. A later battle needs new heroes and
     * monsters and another setCanvas.
     */
    public final void release() {
        background = null;
        int[] ids = { 0, 1, 2, 3, 4, 5, 6, 7 };
        releaseImages(battleImages, ids);
        int[] ids2 = { 0, 1, 2, 4, 5, 7, 11, 12, 16, 19 };
        releaseImages(normalUiImages, ids2);
        for (int i = 0; i < heroes.length; i++) {
            SpriteSheet.instance.unload(heroes[i].battleImageId, heroes[i].battleSheetId);
        }
        for (int i = 0; i < monsters.length; i++) {
            SpriteSheet.instance.unload(monsters[i].battleImageId, monsters[i].battleSheetId);
        }
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].sprite = null;
        }
        Trigger.iconImage = null;
        selectedCommand = 0;
        turnIndex = 0;
        currentUnit = null;
        turnOrder.removeAllElements();
        activeUnits.removeAllElements();
        heroes = null;
        monsters = null;
        for (int i = 0; i < damageQueues.length; i++) {
            damageQueues[i] = null;
        }
        damageQueues = null;
        Trigger.droppedItems = null;
        if (drops != null) {
            for (int i = 0; i < drops.length; i++) {
                drops[i] = null;
            }
            drops = null;
        }
        dropList = null;
        Trigger.expWon = 0;
        Trigger.goldWon = 0;
    }

    /**
     * Leaving the skill or item menu for ACTION_SELECT, TARGET_SELECT, LEVEL_CHECK or LEVEL_UP
     * frees that menu's images. Moving to MESSAGE or ITEM_INFO keeps them. The second switch then
     * loads the images the new state draws.
     */
    public final void onStateChanged(byte from, byte to) {
        // 离开技能或物品界面时释放其图片
        switch (to) {
            case ACTION_SELECT:
            case TARGET_SELECT:
            case LEVEL_CHECK:
            case LEVEL_UP:
                switch (from) {
                    case SKILL_SELECT: {
                        int[] ids = { 10 };
                        releaseImages(normalUiImages, ids);
                        break;
                    }
                    case ITEM_SELECT: {
                        int[] ids = { 4, 6, 9, 14, 17, 18 };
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
            case SKILL_SELECT: {
                int[] ids = { 10 };
                loadImages(normalUiImages, ids, "normalUI");
                return;
            }
            case ITEM_SELECT: {
                int[] ids = { 4, 6, 9, 14, 17, 18 };
                loadImages(normalUiImages, ids, "normalUI");
                return;
            }
            case LEVEL_CHECK:
            case LEVEL_UP: {
                int[] ids = { 4, 12 };
                loadImages(normalUiImages, ids, "normalUI");
                break;
            }
            default:
                break;
        }
    }

    /**
     * A fallen hero is made visible again at 0 hp and 0 mp. Every hero then regains a tenth of max
     * hp and mp, clamped to the range. A fallen hero with maxHp 250 returns at 25, and 95 gives 9
     * by integer division.
     */
    private void finishBattle() {
        for (int i = 0; i < heroes.length; i++) {
            Actor hero = heroes[i];
            if (!hero.visible) {
                hero.visible = true;
                hero.hp = 0;
                hero.mp = 0;
            }
            hero.hp += hero.maxHp / 10;
            hero.mp += hero.maxMp / 10;
            hero.hp = Math.max(0, Math.min(hero.hp, hero.maxHp));
            hero.mp = (short) Math.max(0, Math.min(hero.mp, hero.maxMp));
            heroes[i].setMode((byte) 0, true);
            heroes[i].animCursor = 0;
        }
        // party[0] is set to its own current target position before the world screen reloads. Mode
        // 1 is passed when gameScreen has events and 0 otherwise.
        party[0].setTarget(party[0].targetX, party[0].targetY);
        if (canvas.gameScreen.events != null) {
            canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 1);
            return;
        }
        canvas.loadingScene.loadScene(this, canvas.gameScreen, (byte) 0);
    }

    /**
     * Shared key handler for the item list and the item info view. Every branch except scrolling
     * with an empty list ends in a state change.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                setState(state, ACTION_SELECT);
                return;
            case -6:
            case -5:
                if (selectedUnit != null) {
                    // Items run with skill 0's entry, which supplies their effect sprite, hit
                    // count, hit timing and movement.
                    actionId = 0;
                    setState(state, TARGET_SELECT);
                    return;
                }
                setState(state, ACTION_SELECT);
                return;
            case -2:
                if (selectedUnit != null) {
                    // The cursor and selectedUnit change together, so the target checks always
                    // read the item under the cursor.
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
            // Key 51 (Canvas.KEY_NUM3 in MIDP) opens the info view for the current item,
            // restarting its frame counter.
            case 51:
                frame = 0;
                setState(state, ITEM_INFO);
                break;
            default:
                break;
        }
    }

    /**
     * Repaints the background and every unit only when dirty is set, then clears it. Menu states
     * set dirty each frame, while update sets it only once per state.
     */
    private void refreshPositions() {
        if (dirty) {
            drawBackground();
            for (int i = 0; i < activeUnits.size(); i++) {
                Actor unit = (Actor) activeUnits.elementAt(i);
                unit.animCursor = SpriteSheet.instance.drawFrame(unit.targetX, unit.targetY,
                        unit.battleImageId, unit.battleSheetId, unit.animId, unit.animCursor,
                        unit.kind == 0);
            }
            dirty = false;
        }
    }

    /**
     * Mode 0 draws the plain background. Modes 1-3 alternate palette[mode - 1] and the background
     * on even and odd frames. Mode 4 cycles palette[1], palette[2] and the background by
     * frameCount % 3. Higher modes clear with colour 0 and draw the background shifted by -10..10
     * on each axis. The timer drops on every call.
     */
    private void drawBackground() {
        if (bgMode == 0) {
            drawImageRegion(background, 0, BACKGROUND_Y_OFFSET, background.getWidth(), background.getHeight(), 0, 0);
        } else if (bgMode != 1 && bgMode != 2 && bgMode != 3) {
            if (bgMode == 4) {
                if (MainCanvas.frameCount % 3 != 2) {
                    fillRect(GameData.palette[1 + MainCanvas.frameCount % 3], 0, 0, 240, GameData.screenHeight, 0);
                } else {
                    drawImageRegion(background, 0, BACKGROUND_Y_OFFSET, background.getWidth(), background.getHeight(),
                            0, 0);
                }
            } else {
                // 震屏
                fillRect(0, 0, 0, 240, GameData.screenHeight, 0);
                drawImageRegion(background, MainCanvas.randomRange(0, 20) - 10,
                        BACKGROUND_Y_OFFSET + MainCanvas.randomRange(0, 20) - 10, background.getWidth(),
                        background.getHeight(), 0, 0);
            }
        } else if (MainCanvas.frameCount % 2 == 0) {
            fillRect(GameData.palette[bgMode - 1], 0, 0, 240, GameData.screenHeight, 0);
        } else {
            drawImageRegion(background, 0, BACKGROUND_Y_OFFSET, background.getWidth(), background.getHeight(), 0, 0);
        }
        bgTimer = Math.max(0, --bgTimer);
    }

    /**
     * Bottom panel, 64 px high. The portrait is on the right for kind 0 and on the left otherwise,
     * and the text column moves to x 25 or 105 to match. Gauges 0 and 1 each get a bar and a
     * value. The element icon is the 14-pixel cell at element * 14.
     */
    private void drawStatusPanel(Actor unit) {
        drawPanelFrame(0, GameData.screenHeight - 64, 240, 64);
        drawPortrait(unit.kind == 0 ? 150 : 4, GameData.screenHeight - 105, unit, true);
        int x = unit.kind == 0 ? 25 : 105;
        int y = GameData.screenHeight - 52;
        drawName(x, y + 7 - GameData.lineHeight / 2, unit, 0);
        drawLevel(unit.level, x, y + 20);
        drawImageRegion(normalUiImages[2], x, y + 29, 14, 14, unit.element * 14, 0);
        drawGauge(x + 50, y + 24, unit, 0);
        drawBarValue(x + 76, y + 17, unit, 0);
        drawGauge(x + 50, y + 39, unit, 1);
        drawBarValue(x + 76, y + 32, unit, 1);
    }

    /**
     * Top bar, 37 px high, with the unit's name centred at x 120.
     */
    private void drawNameBar(Actor unit) {
        drawPanelFrame(0, 0, 240, 37);
        drawName(120, (37 - GameData.lineHeight) / 2, unit, 1);
    }

    /**
     * Merges repeated ids into one entry. Drops of 5, 5 and 7 give items[5] with count 2 and
     * items[7] with count 1. The list is created on the first drop.
     */
    private static void addDrop(short itemId) {
        boolean isNew = true;
        if (dropList != null) {
            dropEnum = dropList.elements();
            while (dropEnum.hasMoreElements()) {
                dropEntry = (BattleUnit) dropEnum.nextElement();
                // Entries are matched on id. A repeat raises count,
                // which is the count shown.
                if (itemId == dropEntry.id) {
                    isNew = false;
                    dropEntry.count++;
                    break;
                }
            }
            if (isNew) {
                // count is set on the shared GameData.items entry, so the count lives on the
                // item itself.
                GameData.items[itemId].count = 1;
                dropList.addElement(GameData.items[itemId]);
            }
        } else {
            dropList = new Vector();
            GameData.items[itemId].count = 1;
            dropList.addElement(GameData.items[itemId]);
        }
        dropEntry = null;
    }

    /**
     * Copies dropList into a new array in list order, so indices match the order items first
     * dropped.
     */
    private static void rebuildDrops() {
        if (dropList != null) {
            drops = new BattleUnit[dropList.size()];
            dropEnum = dropList.elements();
            int i = 0;
            while (dropEnum.hasMoreElements()) {
                drops[i] = (BattleUnit) dropEnum.nextElement();
                i++;
            }
        }
    }
}
