import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game behind GameCanvas state -7. Its scene is held in state: 40 start pending, 41 field,
 * 44 leave the game, 47 dialog, 48 shop menu, 50 status menu (menuScreen). The field is a plain
 * drawn view of two locations side by side; walking off the screen's edge changes location.
 */
public class GameSession {
    private static final int HERO_W = 12;
    private static final int HERO_H = 16;
    private static final int FIELD_TOP = 44;
    private static final int FIELD_BOTTOM = 290;
    private static final int STEP = 4;
    /** Frames a notice stays; it fades over the last 16. */
    private static final int NOTICE_FRAMES = 48;
    /**
     * The spots of each location as (kind, centre x, centre y): kind 0 the shop, 1..3 crafting
     * station 0..2, 4 the quest giver.
     */
    private static final int[][] SPOTS = {{1, 60, 120, 4, 180, 210}, {0, 60, 110, 2, 180, 110, 3, 120, 230}};
    private static final String[] SPOT_NAMES = {GameStrings.characterNameList[3], "灶台", "熔炉", "铁砧", GameStrings.characterNameList[2]};

    /** The canvas that created the session. */
    public GameCanvas canvas;
    /** The status menu and every list screen opened from the field. */
    public GameScreen menuScreen;
    public int state;
    /** The scene GameScreen's crafting and sell screens go back to. */
    public int returnState;
    /** The text and kind of the dialog (scene 47); kind 123 is "not enough money". */
    public String dialogText;
    public int dialogType;
    /** Held direction keys: 0 up, 1 left, 2 right, 3 down; 1 while held. */
    public int[] heldKeys = new int[4];
    /** Presses of 1/3/7/9 waiting for the next tick. */
    public int pendingCount;
    /** True while fire is held. */
    public static boolean fireHeld;
    /** The shop of the buy list. */
    public static int shopId;
    /** The crafting station (0..2) of GameScreen screen 11. */
    public static int craftStation;
    /** The saved game as written by setSaveSlot; byte 0 is the location index. */
    public static byte[] sessionData;

    static int location;
    static int heroX;
    static int heroY;
    /** The record (4..8) last saved or loaded; 0 for none. */
    static int currentRecord;
    static String[] noticeTexts = new String[4];
    static int[] noticeTimes = new int[4];

    /** The equipment slot of the quick key pressed last. */
    private int pendingSlot;
    private int shopCursor;
    private MessageBox dialogBox;
    private String shownDialog;
    private long timerClock;

    public GameSession(GameCanvas canvas) {
        this.canvas = canvas;
        menuScreen = new GameScreen(this);
        dialogBox = new MessageBox();
        dialogBox.setFont(GameCanvas.fontMain);
        dialogBox.setTextColor(0);
        dialogBox.setSize(114 - (GameCanvas.pad << 1), GameCanvas.lineSpacing << 1);
    }

    /** Readies a start (scene 40); resetGame or loadSlot then fills it. */
    public void prepare() {
        state = 40;
    }

    /** Runs every frame of play; while the scene is 40 it starts a new player in the field. */
    public void resetGame() {
        if (state != 40) {
            return;
        }
        Settings.reset();
        location = 0;
        heroX = 114;
        heroY = 160;
        currentRecord = 0;
        state = 41;
    }

    /** Frees the status menu and the notices; the canvas drops the session after this. */
    public void close() {
        menuScreen.release();
        for (int i = noticeTimes.length - 1; i >= 0; i--) {
            noticeTimes[i] = 0;
            noticeTexts[i] = null;
        }
    }

    public void tickFrame() {
        for (int i = noticeTimes.length - 1; i >= 0; i--) {
            if (noticeTimes[i] > 0) {
                noticeTimes[i]--;
            }
        }
        if (state != 41) {
            timerClock = 0L;
        }
        switch (state) {
            case 41:
                tickField();
                break;
            case 44:
                // The canvas's save list over a black screen; leaving it asks "不用保存吗？".
                canvas.menuKind = 0;
                GameCanvas.blankScreen = true;
                GameCanvas.nextState = -11;
                break;
            case 50:
                menuScreen.tick();
                break;
        }
    }

    private void tickField() {
        heroY = Math.max(FIELD_TOP, Math.min(FIELD_BOTTOM - HERO_H, heroY + (heldKeys[3] - heldKeys[0]) * STEP));
        heroX += (heldKeys[2] - heldKeys[1]) * STEP;
        if (heroX < 0) {
            if (location == 1) {
                location = 0;
                heroX = 240 - HERO_W;
            } else {
                heroX = 0;
            }
        } else if (heroX > 240 - HERO_W) {
            if (location == 0) {
                location = 1;
                heroX = 0;
            } else {
                heroX = 240 - HERO_W;
            }
        }
        while (pendingCount > 0) {
            pendingCount--;
            useSlot(pendingSlot);
        }
        // Effect timers hold tenths: one step per 100 ms of field time. A longer gap (a pause)
        // restarts the clock.
        if (timerClock == 0L || GameCanvas.lastMillis - timerClock > 1000L) {
            timerClock = GameCanvas.lastMillis;
        }
        int[] timers = Settings.player.effectTimers;
        while (GameCanvas.lastMillis - timerClock >= 100L) {
            timerClock += 100L;
            for (int i = timers.length - 1; i >= 0; i--) {
                if (timers[i] > 0) {
                    timers[i]--;
                    // Effect 4 restores one life point per second.
                    if (i == 4 && timers[i] % 10 == 0 && Settings.hp[0] < Settings.maxHp[0]) {
                        Settings.hp[0]++;
                    }
                }
            }
        }
    }

    /** Uses the usable item in an equipment slot the way the inventory's use does. */
    private void useSlot(int slot) {
        int at = Settings.equipSlots[slot];
        if (at < 0 || Settings.inventory[at].type != 3) {
            return;
        }
        Item item = Settings.inventory[at];
        if (Settings.player.effectTimers[2] > 0) {
            showNotice(GameStrings.notices[6]);
            return;
        }
        if (!Checksum.meetsRequirement(item)) {
            showNotice(GameStrings.gameLabelArray[25]);
            return;
        }
        if (!canUse(item)) {
            showNotice(item.id == 40 ? GameStrings.notices[14] : GameStrings.notices[6]);
            return;
        }
        if (useItem(menuScreen.hasTarget, item)) {
            onItemUsed(item);
            if (UiDraw.indexOf(Settings.inventory, new Item((short) 71, (byte) -10, (byte) -20, (byte) -10, 1)) < 0) {
                Settings.removeItem(item, 1);
            }
        }
        save();
    }

    /** The spot index of the location the hero stands next to, or -1. */
    private int nearSpot() {
        int[] spots = SPOTS[location];
        for (int i = 0; i < spots.length; i += 3) {
            if (Math.abs(heroX + (HERO_W >> 1) - spots[i + 1]) <= 26 && Math.abs(heroY + (HERO_H >> 1) - spots[i + 2]) <= 26) {
                return i;
            }
        }
        return -1;
    }

    /** Opens a GameScreen screen from the field in the status-menu scene. */
    private void openScreen(int screen) {
        menuScreen.screenId = screen;
        menuScreen.open();
        state = 50;
    }

    /** Fire next to a spot: the shop menu, a crafting station or the quest giver. */
    private void actAt(int kind) {
        playSound(18);
        if (kind == 0) {
            shopId = 0;
            shopCursor = 0;
            state = 48;
        } else if (kind < 4) {
            craftStation = kind - 1;
            returnState = 41;
            openScreen(11);
        } else if (Settings.questCount == 0) {
            showNotice(GameStrings.gameLabelArray[15]);
        } else {
            // The quest detail in hand-in mode (hasTarget 0) for the first quest ready to hand
            // in or to reward, else the first quest.
            int quest = Settings.questIds[0];
            for (int i = Settings.questCount - 1; i >= 0; i--) {
                if (ProgressData.canSubmit(Settings.questIds[i]) || ProgressData.isComplete(Settings.questIds[i])) {
                    quest = Settings.questIds[i];
                }
            }
            Settings.currentQuest = (short) quest;
            menuScreen.hasTarget = 0;
            openScreen(7);
        }
    }

    /** The heldKeys index of a direction key (2 up, 4 left, 6 right, 8 down), or -1. */
    private static int direction(int key) {
        return key == 2 ? 0 : key == 4 ? 1 : key == 6 ? 2 : key == 8 ? 3 : -1;
    }

    public void onKeyDown(int key) {
        switch (state) {
            case 41:
                if (direction(key) >= 0) {
                    heldKeys[direction(key)] = 1;
                }
                switch (key) {
                    case 5:
                        fireHeld = true;
                        int spot = nearSpot();
                        if (spot >= 0) {
                            actAt(SPOTS[location][spot]);
                        }
                        break;
                    case 10:
                        playSound(18);
                        openScreen(0);
                        break;
                    case 1:
                    case 3:
                    case 7:
                    case 9:
                        // Keys 1, 3, 7, 9 are equipment slots 2, 3, 4, 5.
                        pendingSlot = key == 1 ? 2 : key == 3 ? 3 : key == 7 ? 4 : 5;
                        pendingCount++;
                        break;
                }
                break;
            case 47:
                if (key == 0 && dialogType == 123) {
                    // The billing module's money purchase; the canvas waits on it and then
                    // calls endPurchase.
                    GameCanvas.overlay.send(0);
                    GameCanvas.pendingPurchase = 0;
                } else if (key == 11) {
                    state = 50;
                }
                break;
            case 48:
                if (key == 2 || key == 8) {
                    shopCursor = (shopCursor + (key == 2 ? 2 : 1)) % 3;
                    playSound(17);
                } else if (key == 11 || (key == 5 || key == 10) && shopCursor == 2) {
                    state = 41;
                } else if (key == 5 || key == 10) {
                    returnState = 48;
                    openScreen(shopCursor == 0 ? 5 : 12);
                }
                break;
            case 50:
                menuScreen.keyPressed(key);
                break;
        }
    }

    public void onKeyUp(int key) {
        if (direction(key) >= 0) {
            heldKeys[direction(key)] = 0;
        }
        if (key == 5) {
            fireHeld = false;
        }
        if (state == 50) {
            menuScreen.keyReleased(key);
        }
    }

    /**
     * Called by the canvas once the billing module has answered a purchase: the wait ends and the
     * buy list returns. The stand-in always answers unpaid, so the purchase failed.
     */
    public void endPurchase() {
        GameCanvas.pendingPurchase = -1;
        showNotice("购买失败");
        state = 50;
    }

    public void paintFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.fontMain);
        switch (state) {
            case 41:
                paintField(g);
                paintOverlay(g);
                GameCanvas.paintSoftKey(g, (byte) 1);
                break;
            case 47:
                menuScreen.paint(g);
                paintDialog(g);
                break;
            case 48:
                paintField(g);
                paintShopMenu(g);
                paintOverlay(g);
                break;
            case 50:
                menuScreen.paint(g);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
    }

    /** Draws the field under GameScreen's panels. */
    public void paintBackground(Graphics g) {
        paintField(g);
    }

    private void paintField(Graphics g) {
        int ls = GameCanvas.lineSpacing;
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.fontMain);
        g.setColor(0x4A7A3A);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x2A2018);
        g.fillRect(0, 0, 240, FIELD_TOP - 4);
        g.setColor(0xFFFFFF);
        g.drawString(GameStrings.locationNames[location], 120, GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        // The exit to the other location.
        int arrow = location == 0 ? 2 : 8;
        UiDraw.drawArrow(g, location == 0 ? 226 : 4, (ls - 10) >> 1, 10, 10, arrow, 0xF0C040, 0xF0C040);
        g.drawString(GameStrings.attributeNames[2] + " " + Settings.hp[0] + "/" + Settings.maxHp[0], 4, ls, Graphics.TOP | Graphics.LEFT);
        g.drawString("金钱 " + Settings.money, 236, ls, Graphics.TOP | Graphics.RIGHT);
        int[] spots = SPOTS[location];
        int near = nearSpot();
        for (int i = 0; i < spots.length; i += 3) {
            int kind = spots[i];
            g.setColor(kind == 0 ? 0xC08040 : kind == 4 ? 0x60A0D0 : 0x808080);
            g.fillRect(spots[i + 1] - 14, spots[i + 2] - 14, 28, 28);
            g.setColor(i == near ? 0xFFFF00 : 0x202020);
            g.drawRect(spots[i + 1] - 14, spots[i + 2] - 14, 27, 27);
            g.setColor(i == near ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(SPOT_NAMES[kind], spots[i + 1], spots[i + 2] + 16, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xF0D040);
        g.fillRect(heroX, heroY, HERO_W, HERO_H);
        g.setColor(0x802010);
        g.fillRect(heroX + 2, heroY + 2, HERO_W - 4, 5);
        // The usable items of slots 2..5 under keys 1, 3, 7, 9.
        for (int slot = 2; slot <= 5; slot++) {
            int x = 120 - 46 + (slot - 2) * 24;
            int y = 298;
            g.setClip(0, 0, 240, 320);
            g.setColor(0x2A2018);
            g.fillRect(x, y, 20, 20);
            int at = Settings.equipSlots[slot];
            if (at >= 0 && Settings.inventory[at].type == 3) {
                UiDraw.drawItemIcon(g, Settings.inventory[at], x + 2, y + 2);
            }
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(slot == 2 ? 1 : slot == 3 ? 3 : slot == 4 ? 7 : 9), x + 10, y - ls + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintShopMenu(Graphics g) {
        int ls = GameCanvas.lineSpacing;
        int h = 20 + ls * 3;
        int x = 240 - 114 >> 1;
        int y = 320 - h >> 1;
        String[] rows = {GameStrings.gameLabelArray[19], GameStrings.gameLabelArray[20], "离开"};
        g.setClip(0, 0, 240, 320);
        UiDraw.drawPopup(g, x, y, h);
        g.setColor(16514043);
        g.drawString(SPOT_NAMES[0], x + 57, y + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        g.setColor(8308732);
        g.fillRect(x + 2, y + 20 + shopCursor * ls + 2, 110, ls - 4);
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            g.drawString(rows[i], x + 57, y + 20 + i * ls + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        }
        GameCanvas.paintSoftKey(g, (byte) 1);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    private void paintDialog(Graphics g) {
        if (dialogText != shownDialog) {
            shownDialog = dialogText;
            dialogBox.setText(dialogText);
        }
        int pad = GameCanvas.pad;
        int h = 20 + dialogBox.contentHeight() + (pad << 1);
        int x = 240 - 114 >> 1;
        int y = 320 - h >> 1;
        g.setClip(0, 0, 240, 320);
        UiDraw.drawPopup(g, x, y, h);
        g.setColor(16514043);
        g.drawString("提示", x + 57, y + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        dialogBox.paint(g, x + pad, y + 20 + pad);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /** Queues a short message that paintOverlay draws over the field and the menu. */
    public static void showNotice(String text) {
        int last = noticeTexts.length - 1;
        for (int i = 0; i < last; i++) {
            noticeTexts[i] = noticeTexts[i + 1];
            noticeTimes[i] = noticeTimes[i + 1];
        }
        noticeTexts[last] = text;
        noticeTimes[last] = NOTICE_FRAMES;
    }

    /** Draws the live notices, oldest on top, fading towards the end of their time. */
    public void paintOverlay(Graphics g) {
        int ls = GameCanvas.lineSpacing;
        int y = 2;
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.fontMain);
        for (int i = 0; i < noticeTexts.length; i++) {
            if (noticeTimes[i] <= 0) {
                continue;
            }
            int w = GameCanvas.fontMain.stringWidth(noticeTexts[i]) + 8;
            g.setColor(0);
            g.fillRect(120 - (w >> 1), y, w, ls);
            int shade = Math.min(16, noticeTimes[i]) * 255 / 16;
            g.setColor(shade << 16 | shade << 8 | shade);
            g.drawString(noticeTexts[i], 120, y + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            y += ls + 2;
        }
    }

    /** A short tone when sound is on; a machine without audio stays silent. */
    public void playSound(int id) {
        if (!GameCanvas.soundOn) {
            return;
        }
        try {
            Manager.playTone(60 + id, 60, GameCanvas.volumeLevel * 9);
        } catch (Exception ignored) {
        }
    }

    /** False for the return charm (item 40) in the town it returns to (location 1). */
    public boolean canUse(Item item) {
        return item.id != 40 || location != 1;
    }

    /**
     * Applies a usable item to the player (the game has one character, so hasTarget does not
     * change the target). Returns false for an item without an effect.
     */
    public boolean useItem(byte hasTarget, Item item) {
        int[] timers = Settings.player.effectTimers;
        switch (item.id) {
            case 28:
                // Life, plus 30 seconds of effect 4 (life regeneration).
                Settings.hp[0] = Math.min(Settings.maxHp[0], Settings.hp[0] + 30 * Math.max(1, item.level));
                timers[4] = 300;
                break;
            case 29:
                Settings.fatigue[0] = Checksum.maxFatigue(0);
                break;
            case 30:
                timers[7] = 0;
                break;
            case 31:
                timers[8] = 0;
                timers[12] = 0;
                break;
            case 40:
                location = 1;
                heroX = 114;
                heroY = 160;
                break;
            default:
                return false;
        }
        return true;
    }

    /** Tells the player an item was used. */
    public void onItemUsed(Item item) {
        showNotice(GameStrings.itemActionArray[0] + Checksum.nameOf(item));
        playSound(12);
    }

    /** A combined piece of equipment (the last recipe group): craft experience rises. */
    public void onCrafted(Item item, int category) {
        Checksum.gainCraftExp(0, item.level, 1);
        playSound(11);
    }

    /** Hands a quest in. */
    public void submitQuest(int quest) {
        if (ProgressData.submit(quest)) {
            showNotice(GameStrings.notices[7]);
            playSound(11);
            save();
        }
    }

    /** Takes a handed-in quest's reward (choice picks one where the quest offers a choice). */
    public void claimReward(int quest, int choice) {
        if (ProgressData.claim(quest, choice)) {
            showNotice(GameStrings.notices[0] + GameStrings.gameLabelArray[36]);
            playSound(11);
            save();
        }
    }

    /** Drops a quest. */
    public void abandonQuest(int quest) {
        ProgressData.abandon(quest);
        showNotice(GameStrings.notices[9]);
        save();
    }

    /** Writes the game to the record last saved or loaded, if any. */
    public void save() {
        if (currentRecord != 0) {
            setSaveSlot(currentRecord);
        }
    }

    /** Writes the player and the location into sessionData and into record (4..8). */
    public static void setSaveSlot(int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(location);
            out.writeShort(heroX);
            out.writeShort(heroY);
            out.writeInt(Settings.money);
            out.writeByte(Settings.level[0]);
            out.writeInt(Settings.exp[0]);
            out.writeInt(Settings.hp[0]);
            out.writeInt(Settings.maxHp[0]);
            for (int i = 0; i < 4; i++) {
                out.writeInt(Settings.stats[0][i]);
            }
            out.writeInt(Settings.alignment[0]);
            out.writeInt(Settings.condition[0]);
            out.writeInt(Settings.fatigue[0]);
            out.writeInt(Settings.craftLevel);
            out.writeInt(Settings.craftExp);
            for (int i = 0; i < Settings.skillExp.length; i++) {
                out.writeInt(Settings.skillExp[i]);
            }
            int n = Settings.inventory == null ? 0 : Settings.inventory.length;
            out.writeByte(n);
            for (int i = 0; i < n; i++) {
                Item item = Settings.inventory[i];
                out.writeShort(item.id);
                out.writeByte(item.attribute);
                out.writeByte(item.quality);
                out.writeByte(item.level);
                out.writeByte(item.count);
            }
            for (int i = 0; i < 6; i++) {
                out.writeByte(Settings.equipSlots[i]);
            }
            out.writeByte(Settings.questCount);
            for (int i = 0; i < Settings.questCount; i++) {
                out.writeInt(Settings.questIds[i]);
                out.writeByte(Settings.questState[i]);
            }
            out.writeShort(Settings.currentQuest);
            for (int i = 0; i < 14; i++) {
                out.writeInt(Settings.player.effectTimers[i]);
            }
        } catch (IOException e) {
        }
        sessionData = bytes.toByteArray();
        GameCanvas.recordStore.write(record, sessionData);
        currentRecord = record;
    }

    /** Reads the game of record (4..8) back and puts the player in the field. */
    public static void loadSlot(int record) {
        byte[] data = GameCanvas.recordStore.read(record);
        Settings.reset();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            location = in.readByte();
            heroX = in.readShort();
            heroY = in.readShort();
            Settings.money = in.readInt();
            Settings.level[0] = in.readByte();
            Settings.exp[0] = in.readInt();
            Settings.hp[0] = in.readInt();
            Settings.maxHp[0] = in.readInt();
            for (int i = 0; i < 4; i++) {
                Settings.stats[0][i] = in.readInt();
            }
            Settings.alignment[0] = in.readInt();
            Settings.condition[0] = in.readInt();
            Settings.fatigue[0] = in.readInt();
            Settings.craftLevel = in.readInt();
            Settings.craftExp = in.readInt();
            for (int i = 0; i < Settings.skillExp.length; i++) {
                Settings.skillExp[i] = in.readInt();
            }
            int n = in.readByte();
            Settings.inventory = null;
            for (int i = 0; i < n; i++) {
                Settings.inventory = UiDraw.appendItem(Settings.inventory,
                        new Item(in.readShort(), in.readByte(), in.readByte(), in.readByte(), in.readByte()));
            }
            for (int i = 0; i < 6; i++) {
                Settings.equipSlots[i] = in.readByte();
            }
            Settings.questCount = in.readByte();
            for (int i = 0; i < Settings.questCount; i++) {
                Settings.questIds[i] = in.readInt();
                Settings.questState[i] = in.readByte();
            }
            Settings.currentQuest = in.readShort();
            for (int i = 0; i < 14; i++) {
                Settings.player.effectTimers[i] = in.readInt();
            }
            sessionData = data;
            currentRecord = record;
        } catch (IOException e) {
            // An unreadable record leaves a new player.
            Settings.reset();
            location = 0;
            heroX = 114;
            heroY = 160;
        }
        Settings.recalcStats();
        GameCanvas.session.state = 41;
    }
}
