/*
 * Runs the in-game menu: a main list of status tabs that opens screens for the character summary,
 * equipment, inventory, quests, help and settings, plus the crafting, category, buy and sell
 * screens that are reached through screenId. Each screen has an enter method that fills the shared
 * GameCanvas.recordList and messageBox, a paint method and a key handler. enterScreen runs the
 * enter method for screenId and only then updates shownScreenId, which paint and keyPressed
 * dispatch on. Within a screen, subMode (and overlayState on two screens) selects the current view
 * or popup, and fields such as labels, textWidths, candidateIdx and cardIndex are scratch state
 * whose meaning changes per screen. Results are written into Settings or passed to the owning
 * GameSession, which also saves and takes over when a handler assigns owner.state.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    /**
     * One main-menu row per status tab. handleMainKey uses this as the modulus for wrapping, and
     * the tab text of row i is also the title that the screen opened from row i draws.
     */
    private final int menuCount = GameStrings.statusTabs.length;
    /**
     * Session that plays sounds, saves, applies item use and quest actions, and paints the
     * background and overlay. Handlers assign owner.state (41, 44, 47, 48 or owner.returnState)
     * instead of a screen id when an action ends outside these screens.
     */
    private GameSession owner;
    private int cooldownTicks;
    /**
     * A text box kept apart from GameCanvas.messageBox, so the crafting list can show the current
     * recipe's ingredient text while the shared box holds a popup. paintCrafting draws one page of
     * it, chosen by GameCanvas.pageIndex.
     */
    private MessageBox recipeText;
    /**
     * While nonzero, the main menu, summary, equipment and inventory handlers ignore keys. tick
     * moves it one step toward zero each call, and a positive value that reaches 1 triggers
     * enterScreen, which clears it to 0.
     */
    private int transitionTimer;
    /**
     * Fixed panel size, set only in the constructor. Every screen lays out its rows, popups and
     * clips inside this rectangle.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Top-left corner of the panel, centred on the 240 by 320 screen: (240 - 176) >> 1 = 32 and
     * (320 - 220) >> 1 = 50.
     */
    private int panelX;
    private int panelY;
    /**
     * Half the gap between the panel width and the nameIds[1] image width. Most insets are
     * multiples of it: an image 160 wide gives (176 - 160) >> 1 = 8, and the inner rows then span
     * 176 - 4 * 8 = 144 pixels.
     */
    public int padding;
    /**
     * Rectangle of the popup or reward row being drawn. Paint methods overwrite it for each popup,
     * and enterScreen resets it to the panel. On the quest detail screen, drawX and drawWidth are
     * set by the key handler and read by paint to centre the reward row.
     */
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    /**
     * One flag per crafting row, parallel to itemList. It is null when no recipe is listed.
     */
    private boolean[] affordable;
    /**
     * The screen being painted and receiving keys. Only open() sets it to -1; otherwise it holds
     * the last screen whose entry method finished.
     */
    public int shownScreenId;
    /**
     * Screen requested next. Handlers set it and then call enterScreen, and open() enters whatever
     * the caller left here.
     */
    public int screenId;
    /**
     * Selected equipment slot. It runs 0 to 5 on the equipment screen, but the slot choice screen
     * keeps it between 2 and 5.
     */
    public int slotIndex;
    /**
     * Highlighted main-menu row. It survives returns from sub-screens and is reset only when the
     * menu is opened fresh.
     */
    private int selectedIndex;
    /**
     * Layout widths computed by enter and layout methods and read by paint. Their meaning changes
     * per screen: colWidth is the label column on summary pages, the chart square on the stats
     * page, the icon column on crafting, and the cost-label cell in shop popups.
     */
    public int colWidth;
    public int valueWidth;
    public int labelWidth;
    public int barWidth;
    /**
     * Quantity in the crafting, buy and sell popups. Keys step it by 1 or 10, clamped between 1
     * and the current limit (maxCount, or the held count when selling).
     */
    private int multiplier;
    /**
     * View within the current screen, such as list, description pager, option popup or quantity
     * popup. Each screen gives the values its own meaning, and every enter method sets it before
     * painting starts.
     */
    public byte subMode;
    /**
     * Popup layer on the equipment and crafting screens: 1 and 2 are shown. The equipment screen
     * closes its popup by setting -1, which neither paint (testing == 1) nor the key guards
     * (testing > 0) treat as open.
     */
    public byte overlayState;
    /**
     * The inventory view to go back to when a description pager closes, either the plain list (0)
     * or the action menu (10 or 11) that opened it.
     */
    private byte lastSubMode;
    /**
     * Scratch arrays handed to recordList.addRow as row texts and wrap widths. The inventory and
     * quest detail popups also read labels as their option texts, so rebuilding a list there
     * replaces the popup options.
     */
    private String[] labels;
    private int[] textWidths;
    /**
     * The inventory item that the inventory action menu acts on. It is set when the menu opens and
     * used for describe, use and equip.
     */
    private Item selectedItem;
    /**
     * On the inventory and slot choice screens, the inventory index of the chosen item. On the
     * crafting screen, the recipe id of the current row, which indexes Recipes.ingredients and
     * Recipes.products and is compared with Recipes.groupStarts.
     */
    private int cardIndex;
    /**
     * Amount shown in the buy or sell quantity popup. It is recomputed whenever multiplier changes
     * and is moved into or out of Settings.money on confirm.
     */
    private int totalCost;
    /**
     * Crafting category id. It indexes categoryNames for the crafting title and is passed to
     * Checksum.recipesFor. Category 0 sends key 11 from crafting straight back to
     * owner.returnState instead of the category menu.
     */
    private byte category;
    /**
     * Passed to owner.useItem through owner.menuScreen.hasTarget, and read by enterQuestDetail to
     * pick its first view: 0 opens subMode 0, anything else opens subMode 1.
     */
    public byte hasTarget;
    /**
     * On the crafting screen, one product per listed recipe, in row order. On the quest detail
     * screen, the reward choices of the current quest.
     */
    private Item[] itemList;
    private Item[] candidateItems;
    /**
     * The two crafting slots, each holding an inventory item or null. buildRecipeList replaces the
     * array with an empty one every time it runs.
     */
    private Item[] slotItems;
    /**
     * Int list reused per screen, null when empty: active effect ids on the summary page,
     * inventory indexes of eligible items in the equipment picker, and the recipe id of each row
     * on the crafting list.
     */
    private int[] candidateIdx;
    /**
     * Inventory index of each material row offered for the selected crafting slot, null when
     * nothing matches. handleCraftKey reads it at the list cursor to fill the slot.
     */
    private int[] candidateIndices;
    /**
     * Crafting focus in subMode 1: false while choosing which of the two slots to fill, true while
     * the cursor moves in the material list below.
     */
    private boolean slotFilled;
    /**
     * List position saved before leaving a list so it can be restored: by the inventory around
     * item use and slot choice, by crafting around material picking, and by the quest list around
     * quest detail.
     */
    private int savedCursor;
    private int savedScroll;
    /**
     * Settings row to restore the next time showSettings builds its list, or -1 for none. It is
     * cleared once it has been applied.
     */
    private int pendingCursor;
    /**
     * Category menu position saved on selection and restored by openCategoryMenu when coming back
     * from the crafting screen.
     */
    private int savedMenuCursor;
    private int savedMenuScroll;
    /**
     * Highlight flag for the row being drawn. Paint loops write it per row and pass it to the row
     * frame and text calls.
     */
    private boolean highlight;
    /**
     * Rows drawn this frame: the smaller of the list's row count and its visible rows, so short
     * lists draw no empty frames.
     */
    private int visibleCount;
    /**
     * Per-row flags. On the inventory they mark equipped items (indexed by inventory index), in
     * the equipment picker the candidates already worn, and on the quest list the finished quests
     * that get an extra icon.
     */
    private boolean[] ownedFlags;
    /**
     * Texts of the equipment option popup (subMode 3). handleEquipmentKey matches the chosen text
     * against itemActionArray entries to decide the action.
     */
    private String[] options;
    private byte optionCursor;
    /**
     * Shop price of one unit of the selected stock item, used to compute totalCost and the
     * affordable limit.
     */
    private int unitPrice;
    /**
     * Upper bound for multiplier. In crafting it is the number of batches the two slot stacks
     * allow, reduced to fit a 99 stack; in buying it is the room left in a stack, further limited
     * by money.
     */
    private int maxCount;
    /**
     * Crafting result built when both slots are filled and key 10 is pressed. On confirm it gets
     * its final count, is added to the inventory, and the field is cleared.
     */
    private Item previewItem;
    /**
     * Set to true whenever equipment slot 0 changes in this class. Only the constructor clears it
     * here.
     */
    public static boolean dirty;

    /**
     * Needs ImageStore images and GameCanvas.fontMain loaded first, since padding is taken from
     * the nameIds[1] image width and recipeText uses the font.
     */
    public GameScreen(GameSession owner) {
        this.owner = owner;
        recipeText = new MessageBox();
        recipeText.setFont(GameCanvas.fontMain);
        recipeText.setTextColor(3098456);
        panelWidth = 176;
        panelHeight = 220;
        int frameWidth = ImageStore.images[GameCanvas.nameIds[1]].getWidth();
        // Shift binds looser than subtraction, so this reads (240 - panelWidth) >> 1. The next
        // line and the padding line below follow the same rule.
        panelX = 240 - panelWidth >> 1;
        panelY = 320 - panelHeight >> 1;
        padding = panelWidth - frameWidth >> 1;
        dirty = false;
        // -1 means showSettings has no row to restore on its first build.
        pendingCursor = -1;
    }

    /**
     * Drops the arrays and text box this screen holds and clears the settings restore. recipeText
     * is created only in the constructor, and enterCrafting and enterQuestDetail both use it.
     */
    public void release() {
        recipeText = null;
        itemList = null;
        slotItems = null;
        candidateIdx = null;
        labels = null;
        textWidths = null;
        candidateItems = null;
        pendingCursor = -1;
    }

    public void enterScreen() {
        // Zero unblocks the key handlers that return early on a running timer. When tick calls
        // this at timer 1, it also ends the countdown.
        transitionTimer = 0;
        // Each screen starts with the popup rectangle equal to the panel. Paint methods move it
        // when they draw a popup.
        drawWidth = panelWidth;
        drawHeight = panelHeight;
        drawX = panelX;
        drawY = panelY;
        // Each screen id has its own entry method, which prepares the shared recordList,
        // messageBox, labels, textWidths and subMode. An id without a case only updates
        // shownScreenId, and paint and keyPressed have no case for it either.
        switch (screenId) {
            case 0:
                // Only open() sets shownScreenId to -1, so the menu selection resets on a fresh
                // open and is kept when returning from a sub-screen.
                if (shownScreenId == -1)
                    selectedIndex = 0;
                break;
            case 1:
                openSummary();
                break;
            case 2:
                enterInventory();
                break;
            case 10:
                enterSlotChoice();
                break;
            case 11:
                openCategoryMenu();
                break;
            case 4:
                enterCrafting();
                break;
            case 14:
                enterHelp();
                break;
            case 7:
                enterQuestDetail();
                break;
            case 9:
                openEquipment();
                break;
            case 6:
                enterQuestList();
                break;
            case 5:
                enterBuyList();
                break;
            case 12:
                enterSellList();
                break;
            case 3:
                showSettings();
                break;
            default:
                break;
        }
        // shownScreenId is updated only after the entry method has run, so during that method it
        // still holds the screen being left. enterInventory, openCategoryMenu and enterQuestList read
        // it to decide whether to restore a saved cursor, and moving this line above the switch
        // would break those restores. paint and keyPressed dispatch on shownScreenId, so a screen
        // is drawn and receives keys only once its entry method has finished.
        shownScreenId = screenId;
    }

    /**
     * Draws one button per status tab, centred vertically, with the selected button bobbing up and
     * down by one pixel.
     */
    private void paintMainMenu(Graphics g) {
        g.setFont(GameCanvas.fontMain);
        g.setColor(15919576);
        drawX = 60;
        // Centres the block of buttons: 26 pixels each plus 4-pixel gaps. With 6 tabs, (320 - 156
        // - 20) >> 1 = 72, so the rows start at 72 and the last one ends at 248, leaving 72 pixels
        // below.
        drawY = 320 - menuCount * 26 - (menuCount - 1 << 2) >> 1;

        // Rows are 30 pixels apart: the 26-pixel button plus its 4-pixel gap.
        for (int row = menuCount - 1; row >= 0; --row) {
            int bob = 0;
            if (selectedIndex == row) {
                // (frameTick >> 1 & 3) runs 0, 1, 2, 3 every 8 frames, which gives |v - 2| - 1 =
                // 1, 0, -1, 0. Only the selected row gets this offset.
                bob = Math.abs((GameCanvas.frameTick >> 1 & 3) - 2) - 1;
            }

            // Columns 0 to 119 of the nameIds[14] image are the plain button. The clip keeps the
            // rest of the image hidden.
            g.setClip(drawX, drawY + 30 * row + bob, 120, 26);
            g.drawImage(ImageStore.images[GameCanvas.nameIds[14]], drawX, drawY + 30 * row + bob, 0);
            if (selectedIndex == row) {
                // For the selected row, the image is drawn 120 pixels further left, inside a
                // 94-pixel clip starting 13 pixels in, so columns 120 to 213 of the same image are
                // laid over the button one pixel higher.
                g.setClip(drawX + 13, drawY + 30 * row - 2 + bob, 94, 26);
                g.drawImage(ImageStore.images[GameCanvas.nameIds[14]], drawX + 13 - 120, drawY + 30 * row - 1 + bob, Graphics.TOP | Graphics.LEFT);
            }

            // The label is centred on x = 120, the screen middle, and vertically centred in the
            // 26-pixel button.
            g.drawString(GameStrings.statusTabs[row], 120, drawY + 30 * row + bob + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }

        GameCanvas.paintSoftKey(g, (byte) 6);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Main menu keys: 2 and 8 step the selection with wrap-around, 5 opens the screen for the row,
     * and 11 hands off to owner.state 41.
     */
    private void handleMainKey(int key) {
        if (transitionTimer != 0) {
            return;
        }

        switch (key) {
            case 2:
                // Adding menuCount before the modulus keeps the value non-negative: from row 0
                // with 6 tabs, (0 + 6 - 1) % 6 = 5.
                selectedIndex = (selectedIndex + menuCount - 1) % menuCount;
                owner.playSound(17);
                break;
            case 5:
                // Rows map to screens in tab order: 0 summary (1), 1 equipment (9), 2 quests (6),
                // 3 inventory (2), 4 help (14), 5 settings (3). Each of those screens draws
                // statusTabs of the same row as its title.
                switch (selectedIndex) {
                    case 0:
                        screenId = 1;
                        break;
                    case 1:
                        screenId = 9;
                        break;
                    case 2:
                        screenId = 6;
                        break;
                    case 3:
                        screenId = 2;
                        break;
                    case 4:
                        screenId = 14;
                        break;
                    case 5:
                        screenId = 3;
                }

                // A row with no case leaves screenId at 0, so the menu is re-entered. Since
                // shownScreenId is then 0, not -1, the selection is kept.
                enterScreen();
                owner.playSound(18);
                break;
            case 8:
                selectedIndex = (selectedIndex + 1) % menuCount;
                owner.playSound(17);
                break;
            case 11:
                owner.state = 41;
        }

    }

    /**
     * The summary always opens on page 0 with its effect list rebuilt.
     */
    private void openSummary() {
        layoutSummaryPage();
    }

    /**
     * Prepares page 0 of the summary: level, experience and hp rows, followed by a browser over
     * the active status effects.
     */
    private void layoutSummaryPage() {
        GameCanvas.selectedOption = 0;
        subMode = 0;
        colWidth = 0;

        // The label column fits the widest of attributeNames 0 to 10, plus 4 pixels on each side.
        // Pages 0 and 1 both size their labels this way.
        for (int i = 10; i >= 0; --i) {
            colWidth = Math.max(colWidth, GameCanvas.fontMain.stringWidth(GameStrings.attributeNames[i]));
        }

        colWidth += 8;
        candidateIdx = null;

        // Lists the effects whose timer is positive, scanning ids 13 down to 0. If none is active,
        // candidateIdx stays null and paintSummary shows two placeholder lines instead.
        for (int i = 13; i >= 0; --i) {
            if (Settings.player.effectTimers[i] > 0) {
                candidateIdx = UiDraw.appendInt(candidateIdx, i);
            }
        }

        // Half the inner width minus the label column. With padding 8 and colWidth 48, that is
        // (144 >> 1) - 48 = 24.
        labelWidth = (panelWidth - (padding << 2) >> 1) - colWidth;
        // At least wide enough for a value like "888/888" plus 8 pixels of margin.
        valueWidth = Math.max(labelWidth, GameCanvas.fontMain.stringWidth("888/888") + 8);
        barWidth = panelWidth - (padding << 2);
    }

    /**
     * Page 1: a two-column grid of four attribute pairs. The label widths are recomputed because
     * the stats page reuses colWidth and labelWidth for other sizes.
     */
    private void layoutDetailPage() {
        GameCanvas.selectedOption = 0;
        subMode = 1;
        colWidth = 0;

        for (int i = 10; i >= 0; --i) {
            colWidth = Math.max(colWidth, GameCanvas.fontMain.stringWidth(GameStrings.attributeNames[i]));
        }

        colWidth += 8;
        labelWidth = (panelWidth - (padding << 2) >> 1) - colWidth;
    }

    /**
     * Page 2: the stats chart, per-stat levels and gauges, the alignment bar, and the condition
     * and fatigue row.
     */
    private void layoutStatsPage() {
        subMode = 2;
        colWidth = 80;
        labels = new String[1];
        // Alignment is cut into bands of 40, truncated toward zero. For example, -85 gives -2,
        // which shows label 22 with the number 2; 85 shows label 23 with 2; anything from -39 to
        // 39 shows label 24 alone.
        int i = Settings.alignment[0] / 40;
        if (i < 0) {
            labels[0] = new StringBuffer().append(GameStrings.gameLabelArray[22]).append(GameStrings.attributeNames[0]).append(-i).toString();
        } else if (i > 0) {
            labels[0] = new StringBuffer().append(GameStrings.gameLabelArray[23]).append(GameStrings.attributeNames[0]).append(i).toString();
        } else {
            labels[0] = GameStrings.gameLabelArray[24];
        }

        // valueWidth is the width of the icon-and-level cell on each stat row. labelWidth fits the
        // wider of the two box labels. barWidth fits attributeNames[0] followed by one digit.
        valueWidth = (padding << 1) + 29;
        labelWidth = (padding << 1) + Math.max(GameCanvas.fontMain.stringWidth(GameStrings.attributeNames[11]), GameCanvas.fontMain.stringWidth(GameStrings.attributeNames[12]));
        barWidth = (padding << 1) + GameCanvas.fontMain.stringWidth(new StringBuffer().append(GameStrings.attributeNames[0]).append("8").toString());
    }

    /**
     * Draws the current summary page. The header shows the page number (subMode + 1) between two
     * arrows, and subMode selects which of the three layouts fills the body.
     */
    private void paintSummary(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16777215);
        g.drawString(GameStrings.statusTabs[0], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        // The arrows and page number are right-aligned in the 20-pixel band under the title. The
        // second arrow's x is found by measuring the page text.
        int arrowX = panelX + panelWidth - padding - 10 - GameCanvas.halfLine;
        int headerY = panelY + 26;
        UiDraw.drawArrow(g, arrowX, headerY + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16777215, 16777215);
        arrowX -= 4;
        g.drawString(new StringBuffer().append("\u9875\u7801").append(subMode + 1).toString(), arrowX, headerY + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        UiDraw.drawArrow(g, arrowX - (GameCanvas.fontMain.stringWidth(new StringBuffer().append("\u9875\u7801").append(subMode + 1).toString()) + 4 + GameCanvas.halfLine), headerY + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16777215, 16777215);
        int left = panelX + (padding << 1);
        int top = headerY + (20 + padding);
        if (subMode == 0) {
            int rowX = panelX + (padding << 1);

            // Three framed rows for level, experience and hp. The value column starts half the
            // inner width to the right of the label centre.
            for (int row = 0; row < 3; ++row) {
                UiDraw.drawRowFrame(g, rowX, top + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, colWidth, 0, false);
            }

            g.setColor(16514043);
            // Separators in the label column at the bottom of rows 0 and 1.
            g.fillRect(rowX, top + GameCanvas.lineSpacing - 1, colWidth, 1);
            g.fillRect(rowX, top + (GameCanvas.lineSpacing << 1) - 1, colWidth, 1);
            int labelX = rowX + (colWidth >> 1);
            g.setColor(1904640);
            g.drawString(GameStrings.attributeNames[0], labelX, top + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Settings.level[0]).append("").toString(), labelX + (panelWidth - (padding << 2) >> 1), top + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            int rowY = top + GameCanvas.lineSpacing;
            g.drawString(GameStrings.attributeNames[1], labelX, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Settings.exp[0]).append("").toString(), labelX + (panelWidth - (padding << 2) >> 1), rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            rowY += GameCanvas.lineSpacing;
            g.drawString(GameStrings.attributeNames[2], labelX, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Settings.hp[0]).append("/").append(Settings.maxHp[0]).toString(), labelX + (panelWidth - (padding << 2) >> 1), rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            int effectX = panelX + (padding << 1);
            int effectY = rowY + (GameCanvas.lineSpacing + padding);
            g.setColor(1904640);
            // Without active effects, two fixed labels fill the effect area.
            if (candidateIdx == null) {
                g.drawString(GameStrings.gameLabelArray[32], panelX + (barWidth >> 1), effectY + (GameCanvas.lineSpacing >> 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameStrings.gameLabelArray[33], panelX + (barWidth >> 1), effectY + (GameCanvas.lineSpacing >> 1) + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Shows the effect at position selectedOption of the active list: its icon, its
                // name, and the remaining time below.
                UiDraw.drawEffectIcon(g, (byte) candidateIdx[GameCanvas.selectedOption], effectX, effectY + (GameCanvas.lineSpacing >> 1) + (GameCanvas.lineSpacing - 16 >> 1));
                g.setClip(0, 0, 240, 320);
                g.drawString(GameStrings.statusEffectNames[candidateIdx[GameCanvas.selectedOption]], effectX + padding + 16, effectY + (GameCanvas.lineSpacing >> 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
                // The timer is shown in tenths: a timer of 57 reads 5.7.
                g.drawString(new StringBuffer().append("\u5269\u4f59\u65f6\u95f4\uff1a").append(Settings.player.effectTimers[candidateIdx[GameCanvas.selectedOption]] / 10).append(".").append(Settings.player.effectTimers[candidateIdx[GameCanvas.selectedOption]] % 10).toString(), effectX, effectY + (GameCanvas.lineSpacing >> 1) + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
                // The arrows only appear when there are more effects after or before the current
                // one, matching the limits that handlePageKey enforces.
                if (GameCanvas.selectedOption < candidateIdx.length - 1) {
                    UiDraw.drawArrow(g, effectX + (barWidth >> 1) - (GameCanvas.halfLine >> 1), effectY + (GameCanvas.lineSpacing * 5 >> 1) + ((GameCanvas.lineSpacing >> 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
                }

                if (GameCanvas.selectedOption > 0) {
                    UiDraw.drawArrow(g, effectX + (barWidth >> 1) - (GameCanvas.halfLine >> 1), effectY + ((GameCanvas.lineSpacing >> 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
                }
            }
        } else if (subMode == 1) {
            // Centres the four grid rows in the space under the header. With padding 8 and
            // lineSpacing 20, (220 - 26 - 20 - 16 - 80) >> 1 = 39 extra pixels go above the grid.
            int gridTop = panelY + 26 + 20 + padding + (panelHeight - 26 - 20 - (padding << 1) - (GameCanvas.lineSpacing << 2) >> 1);

            for (int row = 3; row >= 0; --row) {
                // labelWidth was defined as half the inner width minus colWidth, so left +
                // colWidth + labelWidth is exactly where the right half starts.
                UiDraw.drawRowFrame(g, left, gridTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2) >> 1, GameCanvas.lineSpacing, colWidth, 1, false);
                UiDraw.drawRowFrame(g, left + colWidth + labelWidth, gridTop + GameCanvas.lineSpacing * row, colWidth + labelWidth, GameCanvas.lineSpacing, colWidth, 1, false);
            }

            g.setColor(16514043);
            int labelX = left + (colWidth >> 1);

            // Cells alternate columns: even cells go left and odd cells go right, both on row cell
            // >> 1. So attributeNames 3 to 10 fill the grid row by row.
            for (int cell = 7; cell >= 0; --cell) {
                if ((cell & 1) == 0) {
                    g.drawString(GameStrings.attributeNames[3 + cell], labelX, gridTop + GameCanvas.lineSpacing * (cell >> 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(GameStrings.attributeNames[3 + cell], labelX + colWidth + labelWidth, gridTop + GameCanvas.lineSpacing * (cell >> 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
                }
            }

            g.setColor(1904640);
            // The value cell centre: labelX already sits at half the label column, so adding half
            // of colWidth + labelWidth lands in the middle of the value part.
            int valueX = labelX + (colWidth + labelWidth >> 1);
            g.drawString(new StringBuffer().append(Settings.attack).append("").toString(), valueX, gridTop + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            // The left column shows the Settings values; the right column shows the Checksum base
            // plus bonus for the same attribute.
            g.drawString(new StringBuffer().append(Checksum.attackBase() + Checksum.attackBonus(0)).append("").toString(), valueX + colWidth + labelWidth, gridTop + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            int rowY = gridTop + GameCanvas.lineSpacing;
            g.drawString(new StringBuffer().append(Settings.defense).append("").toString(), valueX, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Checksum.defenseBase() + Checksum.defenseBonus(0)).append("").toString(), valueX + colWidth + labelWidth, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            rowY += GameCanvas.lineSpacing;
            g.drawString(new StringBuffer().append(Settings.agility).append("").toString(), valueX, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Checksum.agilityBase() + Checksum.agilityBonus(0)).append("").toString(), valueX + colWidth + labelWidth, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            rowY += GameCanvas.lineSpacing;
            g.drawString(new StringBuffer().append(Settings.luck).append("").toString(), valueX, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append(Checksum.luckBase() + Checksum.luckBonus(0)).append("").toString(), valueX + colWidth + labelWidth, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(16514043);
            g.fillRect(left, top, colWidth, colWidth);
            // Chart values are the stat's level: stat / 40 + 1, so 0 to 39 gives 1 and 95 gives 3.
            int stat0 = Settings.stats[0][0] / 40 + 1;
            int stat1 = Settings.stats[0][1] / 40 + 1;
            int stat2 = Settings.stats[0][2] / 40 + 1;
            int stat3 = Settings.stats[0][3] / 40 + 1;
            drawPieChart(g, left + (colWidth >> 1), top + (colWidth >> 1), colWidth - 26, stat0, stat1, stat2, stat3);
            g.setClip(0, 0, 240, 320);
            g.setColor(11049600);
            g.drawRect(left, top, colWidth, colWidth);
            int statX = left + (colWidth + padding);

            for (int row = 3; row >= 0; --row) {
                // One framed row per stat, 20 pixels apart. The first valueWidth pixels hold the
                // icon and level, and the rest holds the gauge.
                UiDraw.drawRowFrame(g, statX, top + 20 * row + 2, panelWidth - padding * 5 - colWidth, 16, valueWidth, 2, false);
            }

            for (int row = 3; row >= 0; --row) {
                g.setClip(statX, top + 20 * row + 2, 16, 16);
                // Stat icons are 16-pixel cells of the ui2 image. Row r shows columns r * 16 to r
                // * 16 + 15.
                g.drawImage(ImageStore.images[GameCanvas.ui2Id], statX - (row << 4), top + 20 * row + 2, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 240, 320);

            for (int row = 3; row >= 0; --row) {
                // Columns 40 to 48 of the nameIds[9] strip are drawn first. The level digit that
                // follows is a 4-pixel cell at column level * 4, so level 3 shows columns 12 to
                // 15.
                g.setClip(statX + padding + 16, top + 20 * row + 9, 9, 5);
                g.drawImage(ImageStore.images[GameCanvas.nameIds[9]], statX + padding - 24, top + 20 * row + 9, Graphics.TOP | Graphics.LEFT);
                g.setClip(statX + padding + 25, top + 20 * row + 9, 4, 5);
                g.drawImage(ImageStore.images[GameCanvas.nameIds[9]], statX + padding + 25 - (Settings.stats[0][row] / 40 + 1 << 2), top + 20 * row + 9, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                // The gauge shows progress within the current level, stat % 40 out of 40: a stat
                // of 95 fills 15 of 40.
                UiDraw.drawGauge(g, statX + valueWidth + padding, top + 20 * row + 7, panelX + panelWidth - (padding << 2) - statX - valueWidth, 5, 7360141, 16768512, 16768512, Settings.stats[0][row] % 40, 40);
            }

            int boxX = panelX + (padding << 1);
            int boxY = top + (colWidth + padding);
            // A three-line box: the alignment text on top, the alignment bar in the middle, and
            // condition plus remaining fatigue at the bottom.
            UiDraw.drawRowFrame(g, boxX, boxY, panelWidth - (padding << 2), GameCanvas.lineSpacing, labelWidth, 1, false);
            UiDraw.drawRowFrame(g, boxX, boxY + (GameCanvas.lineSpacing << 1), panelWidth - (padding << 2), GameCanvas.lineSpacing, labelWidth, 1, false);
            g.setColor(11189147);
            g.fillRect(boxX + labelWidth, boxY + GameCanvas.lineSpacing, panelWidth - (padding << 2) - labelWidth, 1);
            g.fillRect(boxX + labelWidth, boxY + (GameCanvas.lineSpacing << 1), panelWidth - (padding << 2) - labelWidth, 1);
            g.fillRect(boxX + labelWidth + barWidth, boxY + (GameCanvas.lineSpacing << 1), 1, GameCanvas.lineSpacing);
            g.setColor(4796180);
            g.drawRect(boxX, boxY, panelWidth - (padding << 2) - 1, GameCanvas.lineSpacing * 3);
            // The 120-pixel alignment bar is centred in the panel and vertically centred in the
            // middle line.
            drawAlignmentBar(g, panelX + (panelWidth - 120 >> 1), boxY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - 5 >> 1));
            g.setColor(16514043);
            g.drawString(GameStrings.attributeNames[11], boxX + (labelWidth >> 1), boxY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString(GameStrings.attributeNames[12], boxX + (labelWidth >> 1), boxY + (GameCanvas.lineSpacing << 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.setColor(1904640);
            // labels[0] is set by layoutStatsPage. handlePageKey always calls that method before
            // switching to page 2.
            g.drawString(labels[0], boxX + labelWidth + (panelWidth - (padding << 2) - labelWidth >> 1), boxY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            int conditionX = boxX + labelWidth;
            g.drawString(new StringBuffer().append(GameStrings.attributeNames[0]).append(Settings.condition[0]).toString(), conditionX + (barWidth >> 1), boxY + (GameCanvas.lineSpacing << 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            int remainingX = conditionX + (barWidth + padding);
            // Remaining fatigue is the maximum minus the current value. The same pair drives the
            // gauge to its right.
            int remaining = Checksum.maxFatigue(0) - Settings.fatigue[0];
            g.drawString(new StringBuffer().append(remaining).append("").toString(), remainingX, boxY + (GameCanvas.lineSpacing << 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            // The gauge starts after the measured text of the number and stretches to 3 * padding
            // from the panel's right edge.
            int gaugeX = remainingX + (GameCanvas.fontMain.stringWidth(new StringBuffer().append(remaining).append("").toString()) + padding);
            UiDraw.drawGauge(g, gaugeX, boxY + (GameCanvas.lineSpacing << 1) + (GameCanvas.lineSpacing - 5 >> 1), panelX + panelWidth - padding * 3 - gaugeX, 5, 7360141, 16768512, 16768512, remaining, Checksum.maxFatigue(0));
        }

        GameCanvas.paintSoftKey(g, (byte) 6);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Draws a four-value chart on the panel diagonals: each value moves its corner outward from
     * the centre, and the four corners are joined and filled.
     */
    private void drawPieChart(Graphics g, int centerX, int centerY, int size, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // Pixels per value step along each axis. With colWidth 80, size is 54, half is 27 and the
        // unit is 27 / 6 = 4, so a value of 3 puts its corner 12 pixels out on both axes.
        int unit = (size >> 1) / 6;
        int tl = topLeft * unit;
        int tr = topRight * unit;
        int bl = bottomLeft * unit;
        int br = bottomRight * unit;
        g.setClip(0, 0, 240, 320);
        g.setColor(10801034);
        // Two triangles sharing the top-left to bottom-right diagonal cover the quadrilateral
        // through the four corners.
        g.fillTriangle(centerX - tl, centerY - tl, centerX + tr, centerY - tr, centerX + br, centerY + br);
        g.fillTriangle(centerX - tl, centerY - tl, centerX - bl, centerY + bl, centerX + br, centerY + br);
        g.setColor(11049600);
        g.drawLine(centerX - tl, centerY - tl, centerX + tr, centerY - tr);
        g.drawLine(centerX + tr, centerY - tr, centerX + br, centerY + br);
        g.drawLine(centerX + br, centerY + br, centerX - bl, centerY + bl);
        g.drawLine(centerX - bl, centerY + bl, centerX - tl, centerY - tl);
        g.setColor(11049600);
        // The full-size diagonals serve as axes behind the outline.
        g.drawLine(centerX - (size >> 1), centerY - (size >> 1), centerX + (size >> 1), centerY + (size >> 1));
        g.drawLine(centerX - (size >> 1), centerY + (size >> 1), centerX + (size >> 1), centerY - (size >> 1));
        // Each corner gets a 9 by 9 icon from the nameIds[7] strip. The draw offsets select
        // columns 0, 9, 18 and 27 for top-left, top-right, bottom-left and bottom-right.
        g.setClip(centerX - (size >> 1) - 11, centerY - (size >> 1) - 11, 9, 9);
        g.drawImage(ImageStore.images[GameCanvas.nameIds[7]], centerX - (size >> 1) - 11, centerY - (size >> 1) - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + (size >> 1) + 2, centerY - (size >> 1) - 11, 9, 9);
        g.drawImage(ImageStore.images[GameCanvas.nameIds[7]], centerX + (size >> 1) - 7, centerY - (size >> 1) - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX - (size >> 1) - 11, centerY + (size >> 1) + 2, 9, 9);
        g.drawImage(ImageStore.images[GameCanvas.nameIds[7]], centerX - (size >> 1) - 29, centerY + (size >> 1) + 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + (size >> 1) + 2, centerY + (size >> 1) + 2, 9, 9);
        g.drawImage(ImageStore.images[GameCanvas.nameIds[7]], centerX + (size >> 1) - 25, centerY + (size >> 1) + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Summary keys: 4 and 6 cycle pages in opposite directions, 2 and 8 step through active
     * effects on page 0, and 11 returns to the main menu.
     */
    private void handlePageKey(int key) {
        if (transitionTimer != 0) {
            return;
        }

        switch (key) {
            case 2:
                // Effects can only be browsed on page 0, and only within the list's bounds.
                if (subMode == 0 && candidateIdx != null && GameCanvas.selectedOption > 0) {
                    --GameCanvas.selectedOption;
                }
                break;
            // Key 4 goes 1 to 0, 2 to 1 and 0 to 2. Each layout method recomputes the widths its
            // page reads, so changing pages without it would draw with another page's sizes.
            case 4:
                if (subMode == 1) {
                    subMode = 0;
                    layoutSummaryPage();
                } else if (subMode == 2) {
                    subMode = 1;
                    layoutDetailPage();
                } else if (subMode == 0) {
                    subMode = 2;
                    layoutStatsPage();
                }
                break;
            // Key 6 cycles the other way: 0 to 1, 1 to 2 and 2 to 0.
            case 6:
                if (subMode == 0) {
                    subMode = 1;
                    layoutDetailPage();
                } else if (subMode == 1) {
                    subMode = 2;
                    layoutStatsPage();
                } else if (subMode == 2) {
                    subMode = 0;
                    layoutSummaryPage();
                }
                break;
            case 8:
                if (subMode == 0 && candidateIdx != null && GameCanvas.selectedOption < candidateIdx.length - 1) {
                    ++GameCanvas.selectedOption;
                }
                break;
            case 11:
                screenId = 0;
                enterScreen();
        }

    }

    /**
     * Opens the equipment screen on the slot grid with slot 0 selected. The shared message box is
     * prepared for the description and notice popups.
     */
    private void openEquipment() {
        subMode = 0;
        GameCanvas.selectedOption = 0;
        slotIndex = 0;
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        // Width is the popup's 114 pixels less its padding. Height is the panel less the header
        // bands, popup title, padding and one line.
        GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - (padding << 1) - GameCanvas.lineSpacing);
        GameCanvas.messageBox.setTextColor(0);
        GameCanvas.resetScroll();
        refreshEquipSlots();
    }

    private void refreshEquipSlots() {
        // There is one row per equipment slot, with ids 0 to 5 in order. paintEquipment uses
        // rows[slot].id to index equipSlots, so the ids must stay equal to slot numbers.
        GameCanvas.recordList.setup(145, GameCanvas.lineSpacing * 6, GameCanvas.fontMain, 145, GameCanvas.lineSpacing, 0, 1);
        labels = new String[1];
        textWidths = new int[1];
        // Name width inside the 145-pixel slot row after the icon cell: with padding 8, 129 - 32 =
        // 97.
        textWidths[0] = 129 - (padding << 2);

        for (int slot = 0; slot < 6; ++slot) {
            // -1 marks an empty slot. Otherwise the slot holds an inventory index, whose item name
            // labels the row.
            if (Settings.equipSlots[slot] != -1) {
                labels[0] = Checksum.nameOf(Settings.inventory[Settings.equipSlots[slot]]);
            } else {
                labels[0] = GameStrings.gameLabelArray[34];
            }

            GameCanvas.recordList.addRow(slot, labels, textWidths);
        }

    }

    /**
     * Fills candidateIdx with the inventory indexes of items that fit the selected slot and meet
     * their requirements, and rebuilds the list as a picker when any are found.
     */
    private void collectCandidates() {
        candidateIdx = null;
        int i;
        // Slot 0 takes type 0, slot 1 takes type 1, and every other slot takes type 7 or 3. This
        // matches the inventory screen, which sends type 0 to slot 0, type 1 to slot 1, and other
        // equippable types to the slot choice screen.
        switch (slotIndex) {
            case 0:
                if (Settings.inventory != null) {
                    for (i = 0; i < Settings.inventory.length; ++i) {
                        if (Settings.inventory[i].type == 0 && Checksum.meetsRequirement(Settings.inventory[i])) {
                            candidateIdx = UiDraw.appendInt(candidateIdx, i);
                        }
                    }
                }
                break;
            case 1:
                if (Settings.inventory != null) {
                    for (i = 0; i < Settings.inventory.length; ++i) {
                        if (Settings.inventory[i].type == 1 && Checksum.meetsRequirement(Settings.inventory[i])) {
                            candidateIdx = UiDraw.appendInt(candidateIdx, i);
                        }
                    }
                }
                break;
            default:
                if (Settings.inventory != null) {
                    for (i = 0; i < Settings.inventory.length; ++i) {
                        if ((Settings.inventory[i].type == 7 || Settings.inventory[i].type == 3) && Checksum.meetsRequirement(Settings.inventory[i])) {
                            candidateIdx = UiDraw.appendInt(candidateIdx, i);
                        }
                    }
                }
                break;
        }

        // When nothing fits, candidateIdx stays null and the list keeps the slot rows. The callers
        // then show a notice instead of the picker.
        if (candidateIdx != null) {
            GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing - (padding << 2), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
            labels = new String[1];
            // Marks candidates already worn in any slot, so the picker can draw a marker on them.
            ownedFlags = new boolean[candidateIdx.length];
            textWidths = new int[1];
            // Room for the name after the icon cell and insets: with padding 8, 176 - 64 - 16 =
            // 96.
            textWidths[0] = panelWidth - (padding << 3) - 16;

            for (i = 0; i < candidateIdx.length; ++i) {
                for (int slot = 0; slot < 6; ++slot) {
                    if (Settings.equipSlots[slot] == candidateIdx[i]) {
                        ownedFlags[i] = true;
                        break;
                    }
                }

                labels[0] = Checksum.nameOf(Settings.inventory[candidateIdx[i]]);
                GameCanvas.recordList.addRow(i, labels, textWidths);
            }

        }
    }

    /**
     * Draws the equipment screen: money in the header, then either the candidate picker (subMode
     * 1) or the six-slot grid, followed by any popup.
     */
    private void paintEquipment(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[1], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u94b1    ").append(Settings.money).toString(), panelX + (padding << 1), headerY, Graphics.TOP | Graphics.LEFT);
        // Picker view. Any other subMode draws the slot grid, so the option and notice popups
        // appear over the grid.
        if (subMode == 1) {
            if (GameCanvas.recordList.count > 0) {
                g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY, Graphics.TOP | Graphics.RIGHT);
            }

            int rowY = panelY + 26 + 20 + padding;
            // A header row above the list, with a left label only.
            drawRow(g, rowY, GameStrings.gameLabelArray[2], null);
            int listTop = rowY + GameCanvas.lineSpacing;
            g.setColor(13881784);

            // Separators between the visible rows. Row 0 needs none because the outer frame draws
            // its top edge.
            for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; --row) {
                g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
            }

            g.setColor(4796180);
            g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
            visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);

            for (int row = visibleCount - 1; row >= 0; --row) {
                int index = row + GameCanvas.recordList.scroll;
                if (index == GameCanvas.recordList.cursor) {
                    highlight = true;
                } else {
                    highlight = false;
                }

                UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
                // A row id is a position in candidateIdx, which holds the inventory index. So the
                // icon comes from inventory[candidateIdx[id]].
                UiDraw.drawItemIcon(g, Settings.inventory[candidateIdx[GameCanvas.recordList.rows[index].id]], panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
                if (ownedFlags[GameCanvas.recordList.rows[index].id]) {
                    drawCheckmark(g, panelX + padding * 3 + 16 - 5, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1) + 16 - 7);
                } else {
                    g.setColor(0);
                }

                RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 5 + 16, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                g.setClip(0, 0, 240, 320);
            }

            // Scroll arrows sit at the panel's left and right edges, each shown only when rows lie
            // beyond that side of the view.
            if (GameCanvas.recordList.scroll > 0) {
                UiDraw.drawArrow(g, panelX, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            }

            if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
                UiDraw.drawArrow(g, panelX + panelWidth - GameCanvas.halfLine, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
            }
        } else {
            // The 145-pixel grid is centred horizontally. Vertically, the 20-pixel header image
            // and six rows are centred in the space below the header: with padding 8 and
            // lineSpacing 20, (220 - 66 - 24 - 120) >> 1 = 5.
            int slotX = panelX + (panelWidth - 145 >> 1);
            int slotY = panelY + 26 + 20 + padding + (panelHeight - 26 - 20 - 20 - padding * 3 - GameCanvas.lineSpacing * 6 >> 1);
            g.drawImage(ImageStore.images[GameCanvas.nameIds[3]], slotX, slotY, Graphics.TOP | Graphics.LEFT);
            slotY += 20;

            for (int slot = 5; slot >= 0; --slot) {
                if (slot == slotIndex) {
                    highlight = true;
                } else {
                    highlight = false;
                }

                UiDraw.drawRowFrame(g, slotX, slotY + GameCanvas.lineSpacing * slot, 145, GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
                // Row ids are slot numbers (see refreshEquipSlots), so this reads the slot's
                // inventory index.
                if (Settings.equipSlots[GameCanvas.recordList.rows[slot].id] > -1) {
                    UiDraw.drawItemIcon(g, Settings.inventory[Settings.equipSlots[GameCanvas.recordList.rows[slot].id]], slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1));
                    g.setColor(0);
                } else {
                    g.setColor(0);
                    // An empty slot gets a black 16 by 16 square instead of an icon.
                    g.setClip(slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1), 16, 16);
                    g.fillRect(slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1), 16, 16);
                }

                if (Settings.equipSlots[GameCanvas.recordList.rows[slot].id] > -1) {
                    // Names of filled slots are left-aligned. The empty-slot label uses the
                    // centred anchor at the same x.
                    RecordList.drawText(g, GameCanvas.recordList.rows[slot].textIds[0], slotX + padding * 3 + 16, slotY + GameCanvas.lineSpacing * slot + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                } else {
                    RecordList.drawText(g, GameCanvas.recordList.rows[slot].textIds[0], slotX + padding * 3 + 16, slotY + GameCanvas.lineSpacing * slot + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.HCENTER, highlight);
                }

                g.setClip(0, 0, 240, 320);
            }
        }

        if (overlayState == 1) {
            drawPager(g);
        }

        // The option popup grows with the option count: a 20-pixel title band plus one line per
        // option.
        if (subMode == 3) {
            drawWidth = 114;
            drawHeight = 20 + GameCanvas.lineSpacing * options.length;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);

            for (int option = 0; option < options.length; ++option) {
                if (option == optionCursor) {
                    g.setColor(8308732);
                    g.fillRect(drawX + 1, drawY + 20 + GameCanvas.lineSpacing * option + 1, drawWidth - 2, GameCanvas.lineSpacing - 2);
                }

                g.setColor(0);
                g.drawString(options[option], panelX + (panelWidth >> 1), drawY + 20 + GameCanvas.textBaseline + GameCanvas.lineSpacing * option, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (subMode == 4) {
            drawWidth = 114;
            drawHeight = 20 + (GameCanvas.lineSpacing << 1);
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            GameCanvas.tickScroll();
            g.setClip(drawX + padding, drawY + 20 + padding, drawWidth - (padding << 1), GameCanvas.lineSpacing << 1);
            GameCanvas.messageBox.paint(g, drawX + padding, drawY + 20 + padding - GameCanvas.scrollOffset);
        }

        // The left soft key changes when key 5 has an action: on a filled slot in the grid, and
        // always in the picker.
        if (subMode == 0 && Settings.equipSlots[slotIndex] > -1 || subMode == 1) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Equipment keys. An open description (overlayState 1) takes keys 2 and 8 for scrolling, and
     * the > 0 guards make the other keys ignore the screen behind it, except key 11 which closes
     * it.
     */
    private void handleEquipmentKey(int key) {
        if (transitionTimer != 0) {
            return;
        }

        switch (key) {
            case 2:
                if (overlayState == 1) {
                    GameCanvas.scrollBy(true);
                } else if (subMode == 0) {
                    if (slotIndex > 0) {
                        --slotIndex;
                        owner.playSound(17);
                    }
                } else if (subMode == 1) {
                    GameCanvas.recordList.moveCursor(2);
                    owner.playSound(17);
                } else if (subMode == 3 && optionCursor > 0) {
                    --optionCursor;
                    owner.playSound(17);
                }
                break;
            case 4:
                if (overlayState > 0) {
                    return;
                }

                if (subMode == 1) {
                    // Pages back one screenful. For example, with cursor 9, scroll 7 and 5 visible
                    // rows, the cursor becomes 4 and scroll becomes 2.
                    GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.max(0, GameCanvas.recordList.scroll - GameCanvas.recordList.visibleRows);
                    owner.playSound(17);
                }
                break;
            case 5:
                if (overlayState > 0) {
                    return;
                }

                // On an empty slot, key 5 opens the picker straight away. On a filled slot it
                // opens a three-option popup first.
                if (subMode == 0) {
                    if (Settings.equipSlots[slotIndex] == -1) {
                        collectCandidates();
                        if (candidateIdx != null) {
                            subMode = 1;
                        } else {
                            GameCanvas.resetScroll();
                            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[6]);
                            subMode = 4;
                        }
                    } else {
                        // The popup options are itemActionArray 1, 3 and 2. The subMode 3 branch
                        // below recognises them by text: 1 re-picks, 3 empties the slot, and
                        // anything else cancels.
                        options = new String[3];
                        options[0] = GameStrings.itemActionArray[1];
                        options[1] = GameStrings.itemActionArray[3];
                        options[2] = GameStrings.itemActionArray[2];
                        optionCursor = 0;
                        subMode = 3;
                    }
                } else if (subMode == 1) {
                    // Changing slot 0 marks the static dirty flag, here and when the slot is
                    // emptied.
                    if (slotIndex == 0) {
                        dirty = true;
                    }

                    // The slot stores the inventory index of the chosen row, as a short. As on
                    // the inventory's slot screen, the item first leaves the slot holding it.
                    // recalcStats must follow every slot change, and refreshEquipSlots refreshes
                    // the names.
                    for (int slot = Settings.equipSlots.length - 1; slot >= 0; slot--) {
                        if (Settings.equipSlots[slot] == candidateIdx[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id]) {
                            Settings.equipSlots[slot] = -1;
                            break;
                        }
                    }

                    // The slot gets the inventory index of the row under the cursor, read through
                    // candidateIdx.
                    Settings.equipSlots[slotIndex] = candidateIdx[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id];
                    Settings.recalcStats();
                    subMode = 0;
                    refreshEquipSlots();
                } else if (subMode == 3) {
                    // Re-pick goes through the same candidate search as an empty slot, including
                    // the notice when nothing fits.
                    if (options[optionCursor].equals(GameStrings.itemActionArray[1])) {
                        collectCandidates();
                        if (candidateIdx != null) {
                            subMode = 1;
                        } else {
                            GameCanvas.resetScroll();
                            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[6]);
                            subMode = 4;
                        }
                    } else if (options[optionCursor].equals(GameStrings.itemActionArray[3])) {
                        if (slotIndex == 0) {
                            dirty = true;
                        }

                        // Emptying a slot needs recalcStats and a refresh of the slot names, just
                        // like equipping.
                        Settings.equipSlots[slotIndex] = -1;
                        Settings.recalcStats();
                        subMode = 0;
                        refreshEquipSlots();
                    } else {
                        // The remaining option cancels: back to the grid with the names refreshed.
                        subMode = 0;
                        refreshEquipSlots();
                    }
                }
                break;
            case 6:
                if (overlayState > 0) {
                    return;
                }

                if (subMode == 1) {
                    // Pages forward, clamped so the cursor stays on the last row and the scroll
                    // never passes count - visibleRows. With 12 rows, cursor 4, scroll 2 and 5
                    // visible rows, the result is cursor 9 and scroll 7.
                    GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.count - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.min(Math.max(0, GameCanvas.recordList.count - GameCanvas.recordList.visibleRows), GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows);
                    owner.playSound(17);
                }
                break;
            case 8:
                if (overlayState == 1) {
                    GameCanvas.scrollBy(false);
                } else if (subMode == 0) {
                    if (slotIndex < Settings.equipSlots.length - 1) {
                        ++slotIndex;
                        owner.playSound(17);
                    }
                } else if (subMode == 1) {
                    GameCanvas.recordList.moveCursor(8);
                    owner.playSound(17);
                } else if (subMode == 3 && optionCursor < options.length - 1) {
                    ++optionCursor;
                    owner.playSound(17);
                }
                break;
            case 10:
                if (overlayState > 0) {
                    return;
                }

                // Description of the worn item, or of the picker row under the cursor. It opens as
                // a scrolling overlay over the current view.
                if (subMode == 0 && Settings.equipSlots[slotIndex] > -1) {
                    GameCanvas.resetScroll();
                    GameCanvas.messageBox.setText(Checksum.describe(Settings.inventory[Settings.equipSlots[slotIndex]]));
                    overlayState = 1;
                } else if (subMode == 1) {
                    GameCanvas.resetScroll();
                    GameCanvas.messageBox.setText(Checksum.describe(Settings.inventory[candidateIdx[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id]]));
                    overlayState = 1;
                }
                break;
            case 11:
                if (overlayState > 0) {
                    // -1 hides the overlay without counting as open for the > 0 guards.
                    overlayState = -1;
                } else if (subMode == 0) {
                    screenId = 0;
                    enterScreen();
                } else {
                    // From the picker or either popup, key 11 returns to the slot grid and
                    // rebuilds the slot rows, replacing any picker rows.
                    subMode = 0;
                    refreshEquipSlots();
                }
        }

    }

    /**
     * Lists the whole inventory, with equipped items marked and counts on the right. The list
     * position is restored when coming back from the slot choice screen.
     */
    private void enterInventory() {
        subMode = 0;
        lastSubMode = subMode;
        slotIndex = 0;
        // The list fills the panel below the header band and one header row.
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing - (padding << 2), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        GameCanvas.recordList.cursor = 0;
        GameCanvas.messageBox.reset();
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - GameCanvas.lineSpacing - (padding << 1));
        labels = new String[1];
        textWidths = new int[1];
        ownedFlags = null;
        if (Settings.inventory != null) {
            // The name column leaves room for the icon cell and a two-digit count: with padding 8,
            // 176 - 72 - 16 minus the width of "88".
            textWidths[0] = panelWidth - padding * 9 - 16 - GameCanvas.fontMain.stringWidth("88");
            ownedFlags = new boolean[Settings.inventory.length];

            // Row ids are inventory indexes, and ownedFlags is indexed the same way.
            for (int item = 0; item < Settings.inventory.length; ++item) {
                for (int slot = 0; slot < 6; ++slot) {
                    if (Settings.equipSlots[slot] == item) {
                        ownedFlags[item] = true;
                        break;
                    }
                }

                labels[0] = Checksum.nameOf(Settings.inventory[item]);
                GameCanvas.recordList.addRow(item, labels, textWidths);
            }
        }

        // Only a return from screen 10 restores the position. Any other entry starts at the top
        // because the cursor was set to 0 above.
        if (shownScreenId == 10) {
            GameCanvas.recordList.cursor = savedCursor;
            GameCanvas.recordList.scroll = savedScroll;
        }

    }

    /**
     * Draws the inventory list with icons, equipped markers and counts, and then the popup that
     * subMode selects.
     */
    private void paintInventory(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[3], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        drawRow(g, panelY + 26 + 20 + padding, GameStrings.gameLabelArray[2], GameStrings.gameLabelArray[3]);
        g.setColor(16777215);
        int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u94b1    ").append(Settings.money).toString(), panelX + (padding << 1), headerY, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.recordList.count > 0) {
            g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY, Graphics.TOP | Graphics.RIGHT);
        }

        int listTop = panelY + 26 + 20 + GameCanvas.lineSpacing + padding;
        g.setColor(13881784);

        for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; --row) {
            g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
        }

        g.setColor(4796180);
        g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
        visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);

        for (int row = visibleCount - 1; row >= 0; --row) {
            int index = row + GameCanvas.recordList.scroll;
            // The cursor row is highlighted only while the plain list has focus.
            if (index == GameCanvas.recordList.cursor && subMode == 0) {
                highlight = true;
            } else {
                highlight = false;
            }

            UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
            UiDraw.drawItemIcon(g, Settings.inventory[GameCanvas.recordList.rows[index].id], panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
            g.setClip(0, 0, 240, 320);
            // Equipped items get a small marker in the icon's lower-right corner.
            if (ownedFlags[GameCanvas.recordList.rows[index].id]) {
                drawCheckmark(g, panelX + padding * 3 + 16 - 5, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1) + 16 - 7);
            } else {
                g.setColor(0);
            }

            RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 5 + 16, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
            g.setClip(0, 0, 240, 320);
            // The stack count is right-aligned in the column that enterInventory reserved.
            g.drawString(new StringBuffer().append(Settings.inventory[GameCanvas.recordList.rows[index].id].count).append("").toString(), panelX + panelWidth - padding * 3, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        }

        if (GameCanvas.recordList.scroll > 0) {
            UiDraw.drawArrow(g, panelX, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
        }

        if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
            UiDraw.drawArrow(g, panelX + panelWidth - GameCanvas.halfLine, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
        }

        // subMode 1 is the description pager, 4 a notice popup, and 10 or more the action menu
        // built from labels.
        if (subMode == 1) {
            drawPager(g);
        } else if (subMode == 4) {
            drawWidth = 114;
            drawHeight = panelHeight - 52 - 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            GameCanvas.tickScroll();
            g.setClip(drawX + padding, drawY + 20 + padding, drawWidth, drawHeight - 20 - (padding << 1));
            GameCanvas.messageBox.paint(g, drawX + padding, drawY + 20 + padding - GameCanvas.scrollOffset);
        } else if (subMode >= 10) {
            // In the three-option menu, option 1 is greyed while effectTimers[2] is positive. The
            // key handler skips it under the same condition.
            boolean greyEquip = false;
            if (subMode == 10) {
                if (Settings.player.effectTimers[2] > 0) {
                    greyEquip = true;
                } else {
                    greyEquip = false;
                }
            }

            drawWidth = 114;
            // The popup height follows the option count: 20 for the title band plus one line per
            // option.
            drawHeight = 20 + GameCanvas.lineSpacing * labels.length;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);

            for (int option = 0; option < labels.length; ++option) {
                if (option == GameCanvas.selectedOption) {
                    g.setColor(8308732);
                    g.fillRect(drawX + 1, drawY + 20 + GameCanvas.lineSpacing * option + 1, drawWidth - 3, GameCanvas.lineSpacing - 2);
                }

                if (greyEquip && option == 1) {
                    g.setColor(8355711);
                } else {
                    g.setColor(0);
                }

                g.drawString(labels[option], panelX + (panelWidth >> 1), drawY + 20 + GameCanvas.textBaseline + GameCanvas.lineSpacing * option, Graphics.TOP | Graphics.HCENTER);
            }
        }

        GameCanvas.paintSoftKey(g, (byte) 6);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Inventory keys: the list moves with 2 and 8 and pages with 4 and 6, key 5 acts, and key 11
     * backs out one level. The pager, menu and notice views each take the keys they need.
     */
    private void handleInventoryKey(int key) {
        if (transitionTimer != 0) {
            return;
        }

        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(2);
                    this.owner.playSound(17);
                } else if (subMode == 1) {
                    GameCanvas.scrollBy(true);
                } else if (subMode == 10) {
                    if (GameCanvas.selectedOption > 0) {
                        --GameCanvas.selectedOption;
                        this.owner.playSound(17);
                    }

                    // Option 1 of the three-entry menu cannot be reached while effectTimers[2] is
                    // positive. Landing on it moves once more in the same direction, so going up
                    // from option 2 ends on option 0. paintInventory greys the same entry under
                    // the same condition.
                    if (GameCanvas.selectedOption == 1 && Settings.player.effectTimers[2] > 0) {
                        --GameCanvas.selectedOption;
                    }
                } else if (subMode > 10 && GameCanvas.selectedOption > 0) {
                    --GameCanvas.selectedOption;
                    this.owner.playSound(17);
                }
                break;
            case 4:
                // Pages back one screenful, just as on the equipment screen.
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.max(0, GameCanvas.recordList.scroll - GameCanvas.recordList.visibleRows);
                    this.owner.playSound(17);
                }
                break;
            case 5:
                if (subMode == 0) {
                    if (Settings.inventory != null) {
                        cardIndex = GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id;
                        selectedItem = Settings.inventory[cardIndex];
                        // Types 0, 1 and 7 get describe and equip (subMode 11). Type 3 gets
                        // describe, use and equip (subMode 10). Any other type goes straight to
                        // its description, with lastSubMode 0 so key 11 returns to the list.
                        switch (selectedItem.type) {
                            case 0:
                            case 1:
                            case 7:
                                labels = new String[2];
                                labels[0] = GameStrings.itemActionArray[4];
                                labels[1] = GameStrings.itemActionArray[1];
                                subMode = 11;
                                break;
                            case 3:
                                labels = new String[3];
                                labels[0] = GameStrings.itemActionArray[4];
                                labels[1] = GameStrings.itemActionArray[0];
                                labels[2] = GameStrings.itemActionArray[1];
                                subMode = 10;
                                break;
                            default:
                                GameCanvas.messageBox.setText(Checksum.describe(selectedItem));
                                GameCanvas.resetScroll();
                                lastSubMode = subMode;
                                subMode = 1;
                        }

                        // Each menu opens on option 0.
                        GameCanvas.selectedOption = 0;
                    }
                } else if (subMode == 10) {
                    // lastSubMode remembers this menu, so closing a description returns to it.
                    lastSubMode = subMode;
                    // The options follow the labels order: 0 describes, 1 uses, 2 equips.
                    switch (GameCanvas.selectedOption) {
                        case 0:
                            if (selectedItem != null) {
                                GameCanvas.messageBox.setText(Checksum.describe(selectedItem));
                                GameCanvas.resetScroll();
                            }

                            subMode = 1;
                            break;
                        case 1:
                            // Failing requirements shows them in a notice instead of using the
                            // item.
                            if (Checksum.meetsRequirement(selectedItem)) {
                                savedCursor = GameCanvas.recordList.cursor;
                                savedScroll = GameCanvas.recordList.scroll;
                                // When owner.canUse refuses, a notice is shown (notice 14 for item
                                // id 40, notice 6 otherwise) and the menu stays open. Nothing is
                                // saved.
                                if (!this.owner.canUse(selectedItem)) {
                                    if (selectedItem.id == 40) {
                                        GameSession.showNotice(GameStrings.notices[14]);
                                    } else {
                                        GameSession.showNotice(GameStrings.notices[6]);
                                    }

                                    return;
                                }

                                // After a successful use, owner.onItemUsed runs. While the
                                // inventory holds an item matching the id-71 template, the used
                                // item is not removed.
                                if (this.owner.useItem(this.owner.menuScreen.hasTarget, selectedItem)) {
                                    this.owner.onItemUsed(selectedItem);
                                    if (UiDraw.indexOf(Settings.inventory, new Item((short) 71, (byte) -10, (byte) -20, (byte) -10, 1)) < 0 && Settings.removeItem(selectedItem, 1)) {
                                        // A true result from removeItem is treated, here and on
                                        // the sell screen, as the stack leaving the inventory. Row
                                        // ids are inventory indexes, so the list and ownedFlags
                                        // are rebuilt from scratch.
                                        GameCanvas.recordList.clear();
                                        labels = new String[2];
                                        if (Settings.inventory != null) {
                                            for (int item = 0; item < Settings.inventory.length; ++item) {
                                                ownedFlags[item] = false;
                                                for (int slot = 0; slot < 6; ++slot) {
                                                    ownedFlags[item] |= Settings.equipSlots[slot] == item;
                                                }
                                                labels[0] = Checksum.nameOf(Settings.inventory[item]);
                                                GameCanvas.recordList.addRow(item, labels, textWidths);
                                            }
                                        }
                                    }
                                }

                                // If the list shrank past the saved row, the cursor and a
                                // scrolled list both step back one row. Example: with 4 rows left
                                // and a saved cursor of 4, the cursor moves to 3.
                                if (savedCursor < GameCanvas.recordList.count) {
                                    GameCanvas.recordList.cursor = savedCursor;
                                    GameCanvas.recordList.scroll = savedScroll;
                                } else {
                                    GameCanvas.recordList.cursor = savedCursor - 1;
                                    GameCanvas.recordList.scroll = Math.max(0, savedScroll - 1);
                                }

                                // The position is restored and the game saved whether or not
                                // useItem succeeded, and the view returns to the list.
                                this.owner.save();
                                subMode = 0;
                            } else {
                                // The notice lists the unmet requirements after label 25.
                                GameCanvas.resetScroll();
                                GameCanvas.messageBox.setText(new StringBuffer().append(GameStrings.gameLabelArray[25]).append("%n%").append(Checksum.formatRequirements(Checksum.requirementsOf(selectedItem), false)).toString());
                                subMode = 4;
                            }
                            break;
                        case 2:
                            if (!Checksum.meetsRequirement(selectedItem)) {
                                GameCanvas.resetScroll();
                                GameCanvas.messageBox.setText(new StringBuffer().append(GameStrings.gameLabelArray[25]).append("%n%").append(Checksum.formatRequirements(Checksum.requirementsOf(selectedItem), false)).toString());
                                subMode = 4;
                                return;
                            }

                            // Type 0 goes to slot 0 and type 1 to slot 1. The previously worn
                            // item's marker is cleared before the new one is set, then stats are
                            // recalculated.
                            if (selectedItem.type == 0) {
                                dirty = true;
                                if (Settings.equipSlots[0] > -1) {
                                    ownedFlags[Settings.equipSlots[0]] = false;
                                }

                                ownedFlags[cardIndex] = true;
                                Settings.equipSlots[0] = cardIndex;
                                Settings.recalcStats();
                                subMode = 0;
                            } else if (selectedItem.type == 1) {
                                if (Settings.equipSlots[1] > -1) {
                                    ownedFlags[Settings.equipSlots[1]] = false;
                                }

                                ownedFlags[cardIndex] = true;
                                Settings.equipSlots[1] = cardIndex;
                                Settings.recalcStats();
                                subMode = 0;
                            } else {
                                // Other equippable types pick their slot on screen 10. The list
                                // position is saved so enterInventory can restore it on return.
                                screenId = 10;
                                savedCursor = GameCanvas.recordList.cursor;
                                savedScroll = GameCanvas.recordList.scroll;
                                enterScreen();
                            }
                    }
                } else if (subMode == 11) {
                    // The two-option menu: 0 describes and 1 equips, following the same equip
                    // rules as option 2 of the three-option menu.
                    lastSubMode = subMode;
                    switch (GameCanvas.selectedOption) {
                        case 0:
                            if (selectedItem != null) {
                                GameCanvas.messageBox.setText(Checksum.describe(selectedItem));
                                GameCanvas.resetScroll();
                            }

                            subMode = 1;
                            break;
                        case 1:
                            if (!Checksum.meetsRequirement(selectedItem)) {
                                GameCanvas.resetScroll();
                                GameCanvas.messageBox.setText(new StringBuffer().append(GameStrings.gameLabelArray[25]).append("%n%").append(Checksum.formatRequirements(Checksum.requirementsOf(selectedItem), false)).toString());
                                subMode = 4;
                                return;
                            }

                            if (selectedItem.type == 0) {
                                dirty = true;
                                if (Settings.equipSlots[0] > -1) {
                                    ownedFlags[Settings.equipSlots[0]] = false;
                                }

                                ownedFlags[cardIndex] = true;
                                Settings.equipSlots[0] = cardIndex;
                                Settings.recalcStats();
                                subMode = 0;
                            } else if (selectedItem.type == 1) {
                                if (Settings.equipSlots[1] > -1) {
                                    ownedFlags[Settings.equipSlots[1]] = false;
                                }

                                ownedFlags[cardIndex] = true;
                                Settings.equipSlots[1] = cardIndex;
                                Settings.recalcStats();
                                subMode = 0;
                            } else {
                                // Types that are neither 0 nor 1 (type 7 here) go to the slot
                                // choice screen, with the list position saved for the return.
                                savedCursor = GameCanvas.recordList.cursor;
                                savedScroll = GameCanvas.recordList.scroll;
                                screenId = 10;
                                enterScreen();
                            }
                    }
                }
                break;
            case 6:
                // Pages forward with the same clamping as the equipment screen.
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.count - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.min(Math.max(0, GameCanvas.recordList.count - GameCanvas.recordList.visibleRows), GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows);
                    this.owner.playSound(17);
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(8);
                    this.owner.playSound(17);
                } else if (subMode == 1) {
                    GameCanvas.scrollBy(false);
                } else if (subMode == 10) {
                    // Option 1 is skipped going down as well: from option 0 with effectTimers[2]
                    // positive, the selection lands on 2.
                    if (GameCanvas.selectedOption < labels.length - 1) {
                        ++GameCanvas.selectedOption;
                        this.owner.playSound(17);
                    }

                    if (GameCanvas.selectedOption == 1 && Settings.player.effectTimers[2] > 0) {
                        ++GameCanvas.selectedOption;
                    }
                } else if (subMode > 10 && GameCanvas.selectedOption < labels.length - 1) {
                    ++GameCanvas.selectedOption;
                    this.owner.playSound(17);
                }
                break;
            case 11:
                // Leaving the list resets savedCursor and returns to the main menu.
                if (subMode == 0) {
                    savedCursor = 0;
                    screenId = 0;
                    enterScreen();
                } else if (subMode == 1) {
                    // A description returns to where it was opened from: the list, or the action
                    // menu it came from.
                    subMode = lastSubMode;
                } else if (subMode == 4) {
                    subMode = 0;
                } else if (subMode >= 10) {
                    subMode = 0;
                }
                break;
            default:
                return;
        }

    }

    /**
     * Prepares the crafting screen for the current category: the recipe list, the recipe text box
     * and the two material slots. If no recipe can be listed, a notice is shown, and closing it
     * leaves the screen.
     */
    private void enterCrafting() {
        subMode = 0;
        overlayState = 0;
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        recipeText.setFont(GameCanvas.fontMain);
        // The recipe text is two lines tall and narrower than the inner width by two half-line
        // gutters, where paintCrafting draws its page arrows.
        recipeText.setSize(panelWidth - (padding << 2) - (GameCanvas.halfLine << 1), GameCanvas.lineSpacing << 1);
        recipeText.setTextColor(0);
        GameCanvas.pageIndex = 0;
        // The list leaves room for the header band, a header row and the two-line recipe box at
        // the bottom, four lines in all.
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing * 4 - (padding << 1), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        labels = new String[1];
        textWidths = new int[1];
        textWidths[0] = panelWidth - (padding << 3) - 16;
        // Text ids of the slot names, filled by refreshMaterialList and drawn by paintCrafting.
        GameCanvas.slotTextIds = new int[3];
        // Icon column width: a 16-pixel icon with padding on both sides.
        colWidth = 16 + (padding << 1);
        buildRecipeList();
        if (itemList == null) {
            overlayState = 1;
            GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[25]);
        }
    }

    /**
     * Draws the crafting screen: in subMode 0 the recipe list with its ingredient text; in
     * subModes 1 and 2 the two slots over the material list; then the quantity popup and any
     * overlay.
     */
    private void paintCrafting(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.categoryNames[category], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        int contentTop = panelY + 26 + 20;
        // The list view needs itemList. When none exists, only the title and the notice overlay
        // are drawn.
        if (subMode == 0 && itemList != null) {
            int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
            g.setColor(16777215);
            g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY, Graphics.TOP | Graphics.RIGHT);
            int rowY = panelY + 26 + 20 + padding;
            g.setClip(0, 0, 240, 320);
            drawRow(g, rowY, GameStrings.gameLabelArray[2], null);
            visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);
            int listTop = rowY + GameCanvas.lineSpacing;

            for (int row = visibleCount - 1; row >= 0; --row) {
                int index = row + GameCanvas.recordList.scroll;
                if (index == GameCanvas.recordList.cursor) {
                    highlight = true;
                } else {
                    highlight = false;
                }

                g.setClip(0, 0, 240, 320);
                UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, colWidth, 1, highlight);
                UiDraw.drawItemIcon(g, itemList[GameCanvas.recordList.rows[index].id], panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
                // Recipes the inventory cannot cover are drawn in a second colour. Row ids equal
                // row positions here, so index selects both the row and its flag.
                if (affordable[index]) {
                    g.setColor(0);
                } else {
                    g.setColor(8487297);
                }

                RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 5 + 16, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, 0, highlight);
            }

            g.setClip(0, 0, 240, 320);
            // The recipe box sits three lines above the panel bottom and is two lines tall.
            int recipeY = panelY + panelHeight - GameCanvas.lineSpacing * 3;
            g.setColor(16514043);
            g.fillRect(panelX + (padding << 1), recipeY, panelWidth - (padding << 2), GameCanvas.lineSpacing << 1);
            g.setColor(4796180);
            g.drawRect(panelX + (padding << 1), recipeY, panelWidth - (padding << 2) - 1, (GameCanvas.lineSpacing << 1) - 1);
            recipeText.paintPage(g, panelX + (padding << 1) + GameCanvas.halfLine, recipeY, GameCanvas.pageIndex);
            // Page arrows appear only for multi-page text, and each one only when a page exists in
            // its direction.
            if (recipeText.pageCount() > 1) {
                if (GameCanvas.pageIndex > 0) {
                    UiDraw.drawArrow(g, panelX + (padding << 1), recipeY + ((GameCanvas.lineSpacing << 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
                }

                if (GameCanvas.pageIndex < recipeText.pageCount() - 1) {
                    UiDraw.drawArrow(g, panelX + panelWidth - (padding << 1) - GameCanvas.halfLine, recipeY + ((GameCanvas.lineSpacing << 1) - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
                }
            }
        } else if (subMode == 1 || subMode == 2) {
            int slotTop = contentTop + padding;

            // Slot 1 is drawn first, then slot 0. The slot under selectedOption is highlighted.
            for (int slot = 1; slot >= 0; --slot) {
                if (slot == GameCanvas.selectedOption) {
                    highlight = true;
                } else {
                    highlight = false;
                }

                g.setClip(0, 0, 240, 320);
                UiDraw.drawRowFrame(g, panelX + (padding << 1), slotTop + GameCanvas.lineSpacing * slot, panelWidth - (padding << 2), GameCanvas.lineSpacing, colWidth, 1, highlight);
                // Filled slots show the item's icon and the name text added by
                // refreshMaterialList. Empty ones show a black square.
                if (slotItems[slot] != null) {
                    UiDraw.drawItemIcon(g, slotItems[slot], panelX + padding * 3, slotTop + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1));
                    g.setColor(0);
                    RecordList.drawText(g, GameCanvas.slotTextIds[slot], panelX + colWidth + padding * 3, slotTop + GameCanvas.lineSpacing * slot + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                } else {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(panelX + padding * 3, slotTop + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1), 16, 16);
                }
            }

            int headerRowY = slotTop + ((GameCanvas.lineSpacing << 1) + padding);
            g.setClip(0, 0, 240, 320);
            drawRow(g, headerRowY, GameStrings.gameLabelArray[2], GameStrings.gameLabelArray[3]);
            g.setClip(0, 0, 240, 320);
            int listTop = headerRowY + GameCanvas.lineSpacing;
            visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);
            // The same name width that refreshMaterialList gave the rows, leaving room for the
            // count.
            int nameWidth = panelWidth - padding * 9 - 16 - GameCanvas.fontMain.stringWidth("88");

            for (int row = visibleCount - 1; row >= 0; --row) {
                int index = row + GameCanvas.recordList.scroll;
                // List rows are highlighted only while the list has focus.
                if (slotFilled && index == GameCanvas.recordList.cursor) {
                    highlight = true;
                } else {
                    highlight = false;
                }

                UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, colWidth, 1, highlight);
                UiDraw.drawItemIcon(g, Settings.inventory[GameCanvas.recordList.rows[index].id], panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
                g.setColor(0);
                RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 3 + colWidth, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, nameWidth, GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                g.setClip(0, 0, 240, 320);
                g.drawString(new StringBuffer().append(Settings.inventory[GameCanvas.recordList.rows[index].id].count).append("").toString(), panelX + panelWidth - padding * 3, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
            }

            // The scroll arrows sit in the header row above the list, left and right of centre. A
            // direction with nothing more to show gets the second colour pair.
            int arrowY = listTop - GameCanvas.lineSpacing + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1);
            g.setClip(0, 0, 240, 320);
            if (GameCanvas.recordList.scroll > 0) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine - padding, arrowY, GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine - padding, arrowY, GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
            }

            if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) + padding, arrowY, GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) + padding, arrowY, GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
            }
        }

        // The quantity popup. Its arrows dim at 1 and at maxCount, the limits the key handler
        // enforces.
        if (subMode == 2) {
            drawWidth = 114;
            drawHeight = (GameCanvas.lineSpacing << 1) + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            g.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(GameStrings.gameLabelArray[3], drawX + padding, drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            if (multiplier > 1) {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
            }

            if (multiplier < maxCount) {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
            }

            g.setColor(0);
            g.drawString(new StringBuffer().append(multiplier).append("").toString(), drawX + (drawWidth >> 1), drawY + 20 + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        }

        // Overlay 1 is a short notice drawn with paintWrapped, and overlay 2 is the scrolling
        // description pager.
        if (overlayState == 1) {
            drawWidth = 114;
            drawHeight = GameCanvas.lineSpacing * 3 + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            g.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            GameCanvas.messageBox.paintWrapped(g, drawX + padding, drawY + 20, 20, 0, true);
        } else if (overlayState == 2) {
            drawPager(g);
        }

        // In subMode 1, the left soft key changes once both slots are filled, which is when key 10
        // can build a preview.
        if (subMode == 0) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else if (subMode == 1) {
            if (slotItems[0] != null && slotItems[1] != null) {
                GameCanvas.paintSoftKey(g, (byte) 1);
            } else {
                GameCanvas.paintSoftKey(g, (byte) 6);
            }
        } else if (subMode == 2) {
            GameCanvas.paintSoftKey(g, (byte) 1);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Crafting keys. Unlike several other screens there is no transition guard. Overlays take keys
     * first, so only their scroll keys work while one is open, and key 11 closes them.
     */
    private void handleCraftKey(int key) {
        switch (key) {
            case 2:
                if (overlayState > 0) {
                    if (overlayState == 2) {
                        GameCanvas.scrollBy(true);
                    }
                    return;
                }

                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    this.owner.playSound(17);
                    // candidateIdx maps the row to its recipe id, and itemList gives the product.
                    // Both follow row order, so the text stays in step with the cursor. The page
                    // resets to 0 for the new text.
                    cardIndex = candidateIdx[GameCanvas.recordList.cursor];
                    recipeText.setText(describeRecipe(Recipes.ingredients[cardIndex][0], Recipes.ingredients[cardIndex][1], itemList[GameCanvas.recordList.cursor]));
                    GameCanvas.pageIndex = 0;
                    break;
                }

                // Without list focus, keys 2 and 8 switch between slot 0 and slot 1, and the
                // material list is rebuilt for the new slot.
                if (subMode == 1) {
                    if (!slotFilled) {
                        if (GameCanvas.selectedOption == 1) {
                            GameCanvas.selectedOption = 0;
                            this.owner.playSound(17);
                            refreshMaterialList();
                        }
                        break;
                    }

                    GameCanvas.recordList.moveCursor(key);
                    break;
                }

                // Key 2 adds 10 up to maxCount, and key 8 below subtracts 10 down to 1. For
                // example, with maxCount 8, key 2 takes 3 to 8 and key 8 then takes 8 to 1.
                if (subMode == 2 && this.multiplier < maxCount) {
                    this.multiplier = Math.min(this.multiplier + 10, maxCount);
                }
                break;
            case 4:
                if (overlayState > 0) {
                    return;
                }

                // In the list view, keys 4 and 6 page through the recipe text.
                if (subMode == 0) {
                    if (GameCanvas.pageIndex > 0) {
                        GameCanvas.pageIndex--;
                    }
                    break;
                }

                if (subMode == 2 && this.multiplier > 1) {
                    this.multiplier--;
                }
                break;
            case 5:
                if (overlayState > 0) {
                    return;
                }

                if (subMode == 0) {
                    // An unaffordable recipe shows notice 25 instead of opening the slots.
                    if (!affordable[GameCanvas.recordList.cursor]) {
                        overlayState = 1;
                        GameCanvas.messageBox.reset();
                        GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 2);
                        GameCanvas.messageBox.setText(GameStrings.gameLabelArray[25]);
                        GameCanvas.resetScroll();
                        break;
                    }

                    // The list position is saved, because leaving subMode 1 or 2 rebuilds the list
                    // and restores it from these fields.
                    savedCursor = GameCanvas.recordList.cursor;
                    savedScroll = GameCanvas.recordList.scroll;
                    slotItems[0] = null;
                    slotItems[1] = null;
                    slotFilled = false;
                    GameCanvas.selectedOption = 0;
                    refreshMaterialList();
                    subMode = 1;
                    break;
                }

                if (subMode == 1) {
                    if (!slotFilled) {
                        // The first key 5 moves focus into the material list, but only when it has
                        // entries.
                        if (candidateIndices != null) {
                            slotFilled = true;
                        }
                        break;
                    }

                    slotFilled = false;
                    // The row under the cursor fills the selected slot. Focus returns to the
                    // slots, and the list is rebuilt because the other slot's filter can depend on
                    // this one.
                    slotItems[GameCanvas.selectedOption] = Settings.inventory[candidateIndices[GameCanvas.recordList.cursor]];
                    refreshMaterialList();
                    break;
                }

                if (subMode == 2) {
                    // Recipe ids are grouped by Recipes.groupStarts boundaries 1, 6, 7 and 10.
                    // Each group has its own result count and extra effects.
                    if (cardIndex < Recipes.groupStarts[1]) {
                        // The first group grants skill experience once per batch, except for
                        // attributes 5 and -10. The total is announced with the skill's name,
                        // attributeNames[14 + attribute].
                        if (previewItem.attribute != 5 && previewItem.attribute != -10) {
                            int gained = 0;
                            for (int times = this.multiplier; times > 0; times--) {
                                gained += Checksum.gainSkillExp(0, previewItem.attribute, previewItem.quality);
                            }

                            if (gained > 0) {
                                GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(GameStrings.attributeNames[14 + previewItem.attribute]).append(GameStrings.gameLabelArray[12]).append(gained).toString());
                            }
                        }

                        int amount = this.multiplier;
                        int existing = UiDraw.indexOf(Settings.inventory, previewItem);
                        if (existing >= 0) {
                            // The amount never overfills a held stack of the same item. With 95
                            // held and multiplier 8, the amount becomes min(8, 4) = 4.
                            amount = Math.min(amount, 99 - Settings.inventory[existing].count);
                        }

                        if (amount == 1) {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).toString());
                        } else {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).append("\u00d7").append(amount).toString());
                        }

                        // The byte cast is safe because the amount is at most 99 - held or
                        // multiplier, and multiplier never exceeds maxCount, which stays under 100
                        // once it has been capped.
                        previewItem.count = (byte) amount;
                    } else if (cardIndex < Recipes.groupStarts[6]) {
                        // The yield depends on the product's third requirement, negated and
                        // floored at 0: a requirement of -3 passes 3, and a positive one passes 0.
                        int amount = Checksum.yieldFor(0, Math.max(0, -Checksum.requirementsOf(previewItem)[2]), this.multiplier);
                        int existing = UiDraw.indexOf(Settings.inventory, previewItem);
                        if (existing >= 0) {
                            amount = Math.min(amount, 99 - Settings.inventory[existing].count);
                        }

                        if (amount == 1) {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).toString());
                        } else {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).append("\u00d7").append(amount).toString());
                        }

                        previewItem.count = (byte) amount;
                    } else if (cardIndex < Recipes.groupStarts[7]) {
                        // The second argument is (id - 28) & 3, since & binds looser than -. For
                        // example, id 30 gives 2 and id 33 gives 5 & 3 = 1.
                        int amount = Checksum.brewYield(0, previewItem.id - 28 & 3, previewItem.level, this.multiplier);
                        int existing = UiDraw.indexOf(Settings.inventory, previewItem);
                        if (existing >= 0) {
                            amount = Math.min(amount, 99 - Settings.inventory[existing].count);
                        }

                        if (amount == 1) {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).toString());
                        } else {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).append("\u00d7").append(amount).toString());
                        }

                        previewItem.count = (byte) amount;
                    } else if (cardIndex < Recipes.groupStarts[10]) {
                        // This group grants crafting experience by the product's level and the
                        // batch count, then yields one item per batch.
                        Checksum.gainCraftExp(0, previewItem.level, this.multiplier);
                        int amount = this.multiplier;
                        int existing = UiDraw.indexOf(Settings.inventory, previewItem);
                        if (existing >= 0) {
                            amount = Math.min(amount, 99 - Settings.inventory[existing].count);
                        }

                        if (amount == 1) {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).toString());
                        } else {
                            GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).append("\u00d7").append(amount).toString());
                        }

                        previewItem.count = (byte) amount;
                    } else {
                        // The last group hands the product to owner.onCrafted with the category
                        // and sets its count to multiplier, with no stack cap.
                        GameSession.showNotice(new StringBuffer().append(GameStrings.notices[0]).append(Checksum.nameOf(previewItem)).toString());
                        this.owner.onCrafted(previewItem, category);
                        previewItem.count = (byte) this.multiplier;
                    }

                    // Ingredients are taken per batch times multiplier from the two slot stacks.
                    // For example, 2 and 1 per batch with multiplier 4 removes 8 and 4.
                    Settings.removeItem(slotItems[0], Recipes.ingredients[cardIndex][0].count * this.multiplier);
                    Settings.removeItem(slotItems[1], Recipes.ingredients[cardIndex][1].count * this.multiplier);
                    Settings.addItem(previewItem);
                    previewItem = null;
                    this.owner.save();
                    subMode = 0;
                    GameCanvas.pageIndex = 0;
                    GameCanvas.selectedOption = 0;
                    // The list is resized and cleared before buildRecipeList, which only appends
                    // rows. The affordability flags are recomputed against the new inventory.
                    GameCanvas.recordList.resize(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing * 4 - (padding << 1));
                    GameCanvas.recordList.clear();
                    selectedItem = null;
                    buildRecipeList();
                    // buildRecipeList read cardIndex and set the text from the cursor left by
                    // clear. The saved row is restored after it, so both are read again for that
                    // row.
                    GameCanvas.recordList.cursor = savedCursor;
                    GameCanvas.recordList.scroll = savedScroll;
                    cardIndex = candidateIdx[GameCanvas.recordList.cursor];
                    recipeText.setText(describeRecipe(Recipes.ingredients[cardIndex][0], Recipes.ingredients[cardIndex][1], itemList[GameCanvas.recordList.cursor]));
                }
                break;
            case 6:
                if (overlayState > 0) {
                    return;
                }

                // Pages forward in the recipe text, up to its last page.
                if (subMode == 0) {
                    if (GameCanvas.pageIndex < recipeText.pageCount() - 1) {
                        GameCanvas.pageIndex++;
                    }
                    break;
                }

                if (subMode == 2 && this.multiplier < maxCount) {
                    this.multiplier++;
                }
                break;
            case 8:
                if (overlayState > 0) {
                    if (overlayState == 2) {
                        GameCanvas.scrollBy(false);
                    }
                    return;
                }

                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    this.owner.playSound(17);
                    cardIndex = candidateIdx[GameCanvas.recordList.cursor];
                    recipeText.setText(describeRecipe(Recipes.ingredients[cardIndex][0], Recipes.ingredients[cardIndex][1], itemList[GameCanvas.recordList.cursor]));
                    GameCanvas.pageIndex = 0;
                    break;
                }

                if (subMode == 1) {
                    if (!slotFilled) {
                        if (GameCanvas.selectedOption == 0) {
                            GameCanvas.selectedOption = 1;
                            this.owner.playSound(17);
                            refreshMaterialList();
                        }
                        break;
                    }

                    GameCanvas.recordList.moveCursor(key);
                    break;
                }

                if (subMode == 2 && this.multiplier > 1) {
                    this.multiplier = Math.max(1, this.multiplier - 10);
                }
                break;
            case 10:
                if (overlayState > 0) {
                    return;
                }

                // Shows the product's description in the scrolling pager (overlay 2).
                if (subMode == 0) {
                    overlayState = 2;
                    GameCanvas.messageBox.reset();
                    GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - GameCanvas.lineSpacing - (padding << 1));
                    GameCanvas.messageBox.setText(Checksum.describe(itemList[GameCanvas.recordList.cursor]));
                    GameCanvas.resetScroll();
                    break;
                }

                if (subMode == 1) {
                    if (slotItems[0] != null && slotItems[1] != null) {
                        this.multiplier = 1;
                        // When both slots need the same ingredient, one stack pays for both parts:
                        // 10 held with 2 + 1 per batch gives 3 batches. Otherwise the scarcer slot
                        // limits the count.
                        if (Item.compare(Recipes.ingredients[cardIndex][0], Recipes.ingredients[cardIndex][1]) == 0) {
                            maxCount = slotItems[0].count / (Recipes.ingredients[cardIndex][0].count + Recipes.ingredients[cardIndex][1].count);
                        } else {
                            maxCount = Math.min(slotItems[0].count / Recipes.ingredients[cardIndex][0].count, slotItems[1].count / Recipes.ingredients[cardIndex][1].count);
                        }

                        // The preview is built per recipe group: forge and combine work from the
                        // slot items, and the other groups make a fixed product from
                        // Recipes.products with set attribute and quality.
                        previewItem = null;
                        if (cardIndex < Recipes.groupStarts[1]) {
                            previewItem = Checksum.forge(0, Recipes.products[cardIndex][0], slotItems);
                        } else if (cardIndex < Recipes.groupStarts[6]) {
                            previewItem = new Item(Recipes.products[cardIndex][0], (byte) -10, (byte) -20, (byte) Recipes.products[cardIndex][1], 1);
                        } else if (cardIndex < Recipes.groupStarts[7]) {
                            previewItem = new Item(Recipes.products[cardIndex][0], (byte) -10, (byte) -20, (byte) Recipes.products[cardIndex][1], 1);
                        } else if (cardIndex < Recipes.groupStarts[10]) {
                            previewItem = new Item(Recipes.products[cardIndex][0], (byte) 5, (byte) 15, (byte) Recipes.products[cardIndex][1], 1);
                        } else {
                            previewItem = Checksum.combine(slotItems);
                        }

                        // A null result shows notice 34 and stays in subMode 1.
                        if (previewItem == null) {
                            overlayState = 1;
                            GameCanvas.messageBox.reset();
                            GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 2);
                            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[34]);
                            GameCanvas.resetScroll();
                            return;
                        }

                        // A full stack of 99 blocks crafting with notice 28. A partial stack
                        // lowers maxCount to the room left in it.
                        int existing = UiDraw.indexOf(Settings.inventory, previewItem);
                        if (existing < 0) {
                            subMode = 2;
                            break;
                        }

                        if (Settings.inventory[existing].count < 99) {
                            subMode = 2;
                            maxCount = Math.min(maxCount, 99 - Settings.inventory[existing].count);
                            break;
                        }

                        overlayState = 1;
                        GameCanvas.messageBox.reset();
                        GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 2);
                        GameCanvas.messageBox.setText(GameStrings.gameLabelArray[28]);
                        GameCanvas.resetScroll();
                    }
                    break;
                }

                // In the quantity popup, key 10 confirms exactly as key 5 does.
                if (subMode == 2) {
                    handleCraftKey(5);
                }
                break;
            case 11:
                // Closing an overlay also leaves the screen when nothing was listed, because the
                // list view has nothing to show.
                if (overlayState > 0) {
                    overlayState = 0;
                    if (itemList == null) {
                        if (category == 0) {
                            this.owner.state = this.owner.returnState;
                        } else {
                            screenId = 11;
                            enterScreen();
                        }
                    }
                    return;
                }

                // Category 0 has no category menu to go back to, so it returns to
                // owner.returnState.
                if (subMode == 0) {
                    if (category == 0) {
                        this.owner.state = this.owner.returnState;
                        break;
                    }

                    screenId = 11;
                    enterScreen();
                    break;
                }

                if (subMode != 1 && subMode != 2) {
                    break;
                }

                // Going back from the slots or the quantity popup rebuilds the recipe list. The
                // cursor is restored before buildRecipeList so that its cardIndex and recipe text
                // match the saved row.
                subMode = 0;
                GameCanvas.selectedOption = 0;
                GameCanvas.recordList.resize(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing * 4 - (padding << 1));
                GameCanvas.recordList.clear();
                GameCanvas.recordList.cursor = savedCursor;
                GameCanvas.recordList.scroll = savedScroll;
                selectedItem = null;
                buildRecipeList();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the shared list as the material choices for the selected slot. The slot names are
     * re-added first, because paintCrafting draws them by text id from the same list.
     */
    private void refreshMaterialList() {
        int[] widths = new int[1];
        widths[0] = panelWidth - padding * 9 - 16 - GameCanvas.fontMain.stringWidth("88");
        // Clearing drops the previous material rows and the old slot texts, so both are re-added
        // below.
        GameCanvas.recordList.clear();
        for (int slot = 0; slot < 2; slot++) {
            if (slotItems[slot] != null) {
                GameCanvas.slotTextIds[slot] = GameCanvas.recordList.addText(Checksum.nameOf(slotItems[slot]), textWidths[0]);
            } else {
                GameCanvas.slotTextIds[slot] = GameCanvas.recordList.addText(" ", textWidths[0]);
            }
        }

        // Both candidate arrays restart empty (null). They stay null when the inventory is missing
        // or nothing matches.
        candidateItems = null;
        candidateIndices = null;
        if (Settings.inventory != null) {
            // 0: any matching item, 1: quality must match the second slot, 2: quality limited by skill level
            int filter = 0;
            // The ingredient template for the selected slot. The branches below may replace it
            // with a copy whose attribute or quality is narrowed.
            Item wanted = Recipes.ingredients[cardIndex][GameCanvas.selectedOption];
            // Recipes 0 and 1 use the skill-based quality filter for slot 1. Every other case goes
            // through the attribute or quality narrowing first.
            if (cardIndex != 0 && cardIndex != 1 || GameCanvas.selectedOption != 1) {
                if (cardIndex == 3) {
                    // The index of the other slot: (0 + 1) & 1 = 1 and (1 + 1) & 1 = 0.
                    int other = GameCanvas.selectedOption + 1 & 1;
                    byte attribute = -10;
                    if (slotItems[other] != null) {
                        // Recipe 3 pairs attributes that sum to 3: a filled other slot with
                        // attribute 1 asks for 2. An empty other slot keeps -10 in the template.
                        attribute = (byte) (3 - slotItems[other].attribute);
                    }

                    wanted = new Item(wanted.id, attribute, wanted.quality, wanted.level, wanted.count);
                } else if (category == 10) {
                    if (GameCanvas.selectedOption == 1 && slotItems[0] != null) {
                        // In category 10, slot 1 asks for quality min(2, level / 3) of slot 0's
                        // item: level 7 gives 2.
                        wanted = new Item(wanted.id, wanted.attribute, (byte) Math.min(2, slotItems[0].level / 3), wanted.level, wanted.count);
                    } else if (GameCanvas.selectedOption == 0 && slotItems[1] != null) {
                        // The reverse direction can't narrow the template, so filter 1 checks each
                        // candidate's level against slot 1's quality instead.
                        filter = 1;
                    }
                }
            } else {
                filter = 2;
            }

            // The inventory is scanned from the end. List rows, candidateItems and
            // candidateIndices are appended in the same order, so index i means the same item in
            // all three. handleCraftKey relies on this when it turns the cursor into an inventory
            // index.
            for (int item = Settings.inventory.length - 1; item >= 0; item--) {
                // Every filter also needs the held count to cover one batch of the ingredient.
                if (Item.compare(Settings.inventory[item], wanted) == 0) {
                    if (filter == 0) {
                        if (Settings.inventory[item].count >= wanted.count) {
                            labels[0] = Checksum.nameOf(Settings.inventory[item]);
                            GameCanvas.recordList.addRow(item, labels, widths);
                            candidateItems = UiDraw.appendItem(candidateItems, Settings.inventory[item]);
                            candidateIndices = UiDraw.appendInt(candidateIndices, item);
                        }
                    } else if (filter == 1) {
                        // The same level-to-quality rule as above, checked from the slot 0 side: a
                        // level 4 item gives 1 and matches only quality 1.
                        if (Math.min(2, Settings.inventory[item].level / 3) == slotItems[1].quality && Settings.inventory[item].count >= wanted.count) {
                            labels[0] = Checksum.nameOf(Settings.inventory[item]);
                            GameCanvas.recordList.addRow(item, labels, widths);
                            candidateItems = UiDraw.appendItem(candidateItems, Settings.inventory[item]);
                            candidateIndices = UiDraw.appendInt(candidateIndices, item);
                        }
                    } else if (filter == 2) {
                        // Skill level sets the highest usable quality: 5 or more allows quality 2,
                        // 3 or more allows quality 1, and quality 0 is always allowed. Higher
                        // qualities never pass.
                        byte skill = Checksum.skillLevel(0, Settings.inventory[item].attribute);
                        if ((skill >= 5 && Settings.inventory[item].quality == 2 || skill >= 3 && Settings.inventory[item].quality == 1
                                || Settings.inventory[item].quality == 0) && Settings.inventory[item].count >= wanted.count) {
                            labels[0] = Checksum.nameOf(Settings.inventory[item]);
                            GameCanvas.recordList.addRow(item, labels, widths);
                            candidateItems = UiDraw.appendItem(candidateItems, Settings.inventory[item]);
                            candidateIndices = UiDraw.appendInt(candidateIndices, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the category menu for the current crafting station: one row per category, then an
     * exit row. A station with a single category goes straight to crafting.
     */
    private void openCategoryMenu() {
        int[] categories = Checksum.categoriesFor(GameSession.craftStation);
        String[] texts = new String[1];
        textWidths = new int[1];
        textWidths[0] = 114 - (padding << 1);
        // The list is 114 pixels wide and tall enough for every category row, with no scrolling.
        GameCanvas.recordList.setup(114, categories.length * GameCanvas.lineSpacing, GameCanvas.fontMain, textWidths[0], GameCanvas.lineSpacing, 0, 1);
        for (int i = 0; i < categories.length; i++) {
            texts[0] = GameStrings.categoryNames[categories[i]];
            GameCanvas.recordList.addRow(i, texts, textWidths);
        }

        // The exit row's id is categories.length, one past the last category row.
        texts[0] = GameStrings.itemActionArray[2];
        GameCanvas.recordList.addRow(categories.length, texts, textWidths);
        // With only one category the menu is skipped. Category 0 is used, and crafting is entered
        // through a nested enterScreen. The outer enterScreen then sets shownScreenId to 4 again,
        // so the result is the same.
        if (categories.length == 1) {
            category = 0;
            screenId = 4;
            enterScreen();
            return;
        }

        // Returning from crafting (shownScreenId still 4) restores the menu position saved on
        // selection.
        if (shownScreenId == 4) {
            GameCanvas.recordList.cursor = savedMenuCursor;
            GameCanvas.recordList.scroll = savedMenuScroll;
        }
    }

    /**
     * Draws the category popup at a fixed height of 48, with a highlight bar behind the cursor row
     * and every row drawn.
     */
    private void paintCategoryMenu(Graphics g) {
        // With the 114-pixel list, 208 > 134 holds and the popup sits at x = 16. The centred form
        // applies only to lists 188 or more pixels wide.
        if (208 > 20 + GameCanvas.recordList.width) {
            drawX = 16;
        } else {
            drawX = 220 - GameCanvas.recordList.width >> 1;
        }

        drawY = 48;
        drawHeight = 20 + GameCanvas.lineSpacing * GameCanvas.recordList.count;
        drawWidth = 114;
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.fontMain);
        UiDraw.drawPopup(g, drawX, drawY, drawHeight);
        int listTop = drawY + 20;
        g.setColor(8308732);
        // The highlight is placed by cursor alone, since all rows are drawn from row 0 with no
        // scroll offset.
        g.fillRect(drawX + 2, drawY + 20 + GameCanvas.lineSpacing * GameCanvas.recordList.cursor + 2, GameCanvas.recordList.width - 4, GameCanvas.lineSpacing - 4);
        g.setColor(0);
        for (int row = 0; row < GameCanvas.recordList.count; row++) {
            boolean selected;
            if (row == GameCanvas.recordList.cursor) {
                selected = true;
            } else {
                selected = false;
            }

            RecordList.drawText(g, GameCanvas.recordList.rows[row].textIds[0], drawX + padding, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.HCENTER, selected);
        }

        GameCanvas.paintSoftKey(g, (byte) 6);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    private void handleCategoryKey(int key) {
        switch (key) {
            case 2:
                GameCanvas.recordList.moveCursor(key);
                owner.playSound(17);
                break;
            case 5:
                // The position is saved before leaving, so openCategoryMenu can restore it.
                savedMenuCursor = GameCanvas.recordList.cursor;
                savedMenuScroll = GameCanvas.recordList.scroll;
                // Each table maps a menu row to a category and must follow the order returned by
                // categoriesFor for that station, because the row labels come from
                // categoryNames[categories[i]]. The row just past the categories is the exit row
                // added in openCategoryMenu.
                switch (GameSession.craftStation) {
                    // Station 0 offers categories 1 to 5, and row 5 is the exit row.
                    case 0:
                        switch (GameCanvas.recordList.cursor) {
                            case 0:
                                category = 1;
                                break;
                            case 1:
                                category = 2;
                                break;
                            case 2:
                                category = 3;
                                break;
                            case 3:
                                category = 4;
                                break;
                            case 4:
                                category = 5;
                                break;
                            case 5:
                                owner.state = owner.returnState;
                                return;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Station 1 offers categories 9 to 11 (exit at row 3) while toolLevel(0)
                        // is negative, and 7 to 11 (exit at row 5) otherwise.
                        if (Checksum.toolLevel(0) < 0) {
                            switch (GameCanvas.recordList.cursor) {
                                case 0:
                                    category = 9;
                                    break;
                                case 1:
                                    category = 10;
                                    break;
                                case 2:
                                    category = 11;
                                    break;
                                case 3:
                                    owner.state = owner.returnState;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        }

                        switch (GameCanvas.recordList.cursor) {
                            case 0:
                                category = 7;
                                break;
                            case 1:
                                category = 8;
                                break;
                            case 2:
                                category = 9;
                                break;
                            case 3:
                                category = 10;
                                break;
                            case 4:
                                category = 11;
                                break;
                            case 5:
                                owner.state = owner.returnState;
                                return;
                            default:
                                break;
                        }
                        break;
                    // Station 2 always crafts in category 0, whichever row is chosen.
                    case 2:
                        category = 0;
                        break;
                    // A row with no case keeps the previous category and still opens crafting.
                    default:
                        break;
                }

                screenId = 4;
                enterScreen();
                break;
            case 8:
                GameCanvas.recordList.moveCursor(key);
                owner.playSound(17);
                break;
            case 11:
                owner.state = owner.returnState;
                break;
            default:
                break;
        }
    }

    /**
     * Lists the quests with ids of 50 and up, restores the position when coming back from quest
     * detail, and shows a notice view when no quest is listed.
     */
    private void enterQuestList() {
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing - (padding << 2), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        String[] texts = new String[1];
        textWidths = new int[1];
        // ownedFlags is sized by questCount and indexed by quest index, matching the row ids.
        ownedFlags = new boolean[Settings.questCount];

        for (int i = 0; i < Settings.questCount; ++i) {
            // Only quest ids of 50 and up are listed, labelled questNames[id - 50]. Finished
            // quests of type 2 or 3 get a narrower name column to make room for the nameIds[5]
            // icon.
            if (Settings.questIds[i] >= 50) {
                texts[0] = GameStrings.questNames[Settings.questIds[i] - 50];
                if ((ProgressData.quests[Settings.questIds[i]].type != 2 && ProgressData.quests[Settings.questIds[i]].type != 3) || !ProgressData.isComplete(Settings.questIds[i])) {
                    ownedFlags[i] = false;
                    textWidths[0] = panelWidth - padding * 8 - 16;
                } else {
                    ownedFlags[i] = true;
                    textWidths[0] = panelWidth - padding * 9 - 32;
                }

                // Row ids are quest indexes, as ownedFlags is, so skipped quests shift neither.
                GameCanvas.recordList.addRow(i, texts, textWidths);
            }
        }

        // Abandoning a quest shrinks the list, so the restored cursor and scroll each step back
        // one when they would point past the end. With 3 rows left and a saved cursor of 3, the
        // cursor becomes 2.
        if (shownScreenId == 7) {
            GameCanvas.recordList.cursor = savedCursor;
            GameCanvas.recordList.scroll = savedScroll;
            if (savedCursor + 1 > GameCanvas.recordList.count) {
                --GameCanvas.recordList.cursor;
            }

            // With a saved scroll of 1 and cursor 3 over 3 rows, 1 + 3 > 3, so the scroll drops to
            // 0.
            if (savedScroll + savedCursor > GameCanvas.recordList.count) {
                --GameCanvas.recordList.scroll;
            }
        }

        subMode = 0;
        // An empty list switches to subMode 1, which only shows the notice. Keys 5 and 10 do
        // nothing there.
        if (GameCanvas.recordList.count == 0) {
            subMode = 1;
            GameCanvas.messageBox.reset();
            GameCanvas.messageBox.setTextColor(0);
            GameCanvas.messageBox.setSize(panelWidth - (padding << 2), panelHeight - 26 - 20 - (padding << 2));
            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[15]);
        }

    }

    /**
     * Draws the quest list: the position counter, scroll arrows in the header row, a decorative
     * square icon per row, and an extra icon for finished quests.
     */
    private void paintQuestList(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[2], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        int headerY = panelY + 26;
        if (GameCanvas.recordList.count > 0) {
            g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        }

        int rowY = headerY + (20 + padding);
        if (subMode == 0) {
            // Both scroll arrows are always drawn. The one with nothing in its direction uses the
            // second colour pair.
            drawRow(g, rowY, GameStrings.gameLabelArray[2], null);
            if (GameCanvas.recordList.scroll > 0) {
                UiDraw.drawArrow(g, panelX + panelWidth - padding * 3 - GameCanvas.halfLine, rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + panelWidth - padding * 3 - GameCanvas.halfLine, rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
            }

            if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
                UiDraw.drawArrow(g, panelX + panelWidth - (padding << 2) - (GameCanvas.halfLine << 1), rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + panelWidth - (padding << 2) - (GameCanvas.halfLine << 1), rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
            }

            int listTop = rowY + GameCanvas.lineSpacing;
            g.setColor(13881784);

            for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; --row) {
                g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
            }

            g.setColor(4796180);
            g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
            visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);

            for (int row = visibleCount - 1; row >= 0; --row) {
                int index = row + GameCanvas.recordList.scroll;
                if (index == GameCanvas.recordList.cursor) {
                    highlight = true;
                    g.setColor(8308732);
                    // The highlight covers only the text area to the right of the icon column.
                    g.fillRect(panelX + 16 + (padding << 2) + 1, listTop + GameCanvas.lineSpacing * row + 1, panelWidth - padding * 6 - 16 - 2, GameCanvas.lineSpacing - 2);
                } else {
                    highlight = false;
                }

                int iconX = panelX + padding * 3;
                int iconY = listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1);
                g.setColor(8543288);
                g.drawRect(iconX, iconY, 16, 16);
                g.drawRect(iconX + 2, iconY + 2, 12, 12);
                g.drawRect(iconX + 4, iconY + 4, 8, 8);
                g.drawRect(iconX + 5, iconY + 5, 6, 6);
                g.setColor(0);
                // Marked rows use the narrower width that enterQuestList gave them and draw the
                // nameIds[5] icon at the right edge.
                if (ownedFlags[GameCanvas.recordList.rows[index].id]) {
                    RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + 16 + padding * 5, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, panelWidth - padding * 9 - 32, GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(ImageStore.images[GameCanvas.nameIds[5]], panelX + panelWidth - padding * 3 - 16, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + 16 + padding * 5, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, panelWidth - padding * 8 - 16, GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                    g.setClip(0, 0, 240, 320);
                }
            }
        } else if (subMode == 1) {
            // The empty-list notice is drawn with paintWrapped inside the panel.
            g.setColor(0);
            GameCanvas.messageBox.paintWrapped(g, panelX + (padding << 1), panelY + 26 + 20 + padding, 3, 0, true);
        }

        if (subMode == 0) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Quest list keys: 2 and 8 move, 5 or 10 opens the quest under the cursor, and 11 returns to
     * the main menu.
     */
    private void handleQuestListKey(int key) {
        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                }
                break;
            case 5:
            case 10:
                if (subMode == 0) {
                    savedCursor = GameCanvas.recordList.cursor;
                    savedScroll = GameCanvas.recordList.scroll;
                    // hasTarget 1 makes enterQuestDetail open in subMode 1.
                    hasTarget = 1;
                    // The row id is the quest index, so this reads the quest id that
                    // enterQuestDetail and the detail handlers work on.
                    Settings.currentQuest = (short) Settings.questIds[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id];
                    screenId = 7;
                    enterScreen();
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                }
                break;
            case 11:
                screenId = 0;
                enterScreen();
        }

    }

    /**
     * Loads the quest text for Settings.currentQuest into the message box, resets scrolling, and
     * prepares the list to hold the single reward-name row used by the reward picker.
     */
    private void enterQuestDetail() {
        recipeText.setFont(GameCanvas.fontMain);
        recipeText.setTextColor(0);
        recipeText.setSize(114, GameCanvas.lineSpacing << 2);
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        // The text area is 168 pixels wide less padding, and as tall as the panel below the header
        // bands.
        GameCanvas.messageBox.setSize(168 - (padding << 1), panelHeight - 26 - 20 - (padding << 2));
        GameCanvas.messageBox.setText(Checksum.questText(Settings.currentQuest));
        GameCanvas.resetScroll();
        GameCanvas.recordList.setup(panelWidth, panelHeight - (GameCanvas.lineSpacing << 1), GameCanvas.fontMain, panelWidth - 10, GameCanvas.lineSpacing, 0, 1);
        // hasTarget 0 opens the submit or claim view (subMode 0). Any other value opens the view
        // with the abandon option (subMode 1).
        if (hasTarget == 0) {
            subMode = 0;
        } else {
            subMode = 1;
        }

    }

    /**
     * Draws the quest text with scroll arrows. In subMode 2 the text moves down two lines to make
     * room for a title line and the reward choice row, and subMode 3 adds the abandon
     * confirmation.
     */
    private void paintQuestDetail(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[2], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        drawY = panelY + 26 + 20;
        // Scroll arrows appear only when the text is taller than its view, each dimmed at its end.
        if (GameCanvas.messageBox.contentHeight() > GameCanvas.messageBox.viewHeight) {
            if (GameCanvas.scrollOffset > 0) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine, panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine, panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
            }

            if (GameCanvas.scrollOffset + GameCanvas.messageBox.viewHeight < GameCanvas.messageBox.contentHeight()) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
            }
        }

        GameCanvas.tickScroll();
        if (subMode != 2) {
            g.setClip(panelX + padding, drawY + padding, panelWidth - (padding << 1), panelHeight - 26 - 20 - (padding << 2));
            GameCanvas.messageBox.paint(g, panelX + padding, drawY + padding - GameCanvas.scrollOffset);
        } else {
            // In the reward picker the text starts two lines lower, and its clip shrinks by the
            // same amount.
            g.setClip(panelX + padding, drawY + padding + (GameCanvas.lineSpacing << 1), panelWidth - (padding << 1), panelHeight - 26 - 20 - (padding << 2) - (GameCanvas.lineSpacing << 1));
            GameCanvas.messageBox.paint(g, panelX + padding, drawY + (GameCanvas.lineSpacing << 1) + padding - GameCanvas.scrollOffset);
        }

        if (subMode == 2) {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            // A short reward name is centred as one block of arrow, icon, name and arrow starting
            // at drawX. A long one falls back to icon and name at the left, with the arrows at the
            // panel edges.
            if (drawWidth < textWidths[0] - GameCanvas.halfLine - padding) {
                UiDraw.drawItemIcon(g, itemList[GameCanvas.selectedOption], drawX + padding + GameCanvas.halfLine, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - 16 >> 1));
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                if (GameCanvas.selectedOption > 0) {
                    UiDraw.drawArrow(g, drawX, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
                }

                if (GameCanvas.selectedOption < itemList.length - 1) {
                    UiDraw.drawArrow(g, drawX + padding * 3 + drawWidth + GameCanvas.halfLine + 16, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
                }

                g.setColor(0);
                RecordList.drawText(g, GameCanvas.recordList.rows[0].textIds[0], drawX + (padding << 1) + GameCanvas.halfLine + 16, drawY + GameCanvas.lineSpacing + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, true);
            } else {
                UiDraw.drawItemIcon(g, itemList[GameCanvas.selectedOption], panelX + (padding << 1) + GameCanvas.halfLine, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - 16 >> 1));
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                if (GameCanvas.selectedOption > 0) {
                    UiDraw.drawArrow(g, panelX + padding, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
                }

                if (GameCanvas.selectedOption < itemList.length - 1) {
                    UiDraw.drawArrow(g, panelX + panelWidth - padding - GameCanvas.halfLine, drawY + GameCanvas.lineSpacing + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
                }

                g.setColor(0);
                RecordList.drawText(g, GameCanvas.recordList.rows[0].textIds[0], panelX + padding * 3 + GameCanvas.halfLine + 16, drawY + GameCanvas.lineSpacing + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, true);
            }

            g.setClip(panelX, panelY, panelWidth, panelHeight);
            // The title line above the reward row uses label 41.
            g.drawString(GameStrings.gameLabelArray[41], panelX + (panelWidth >> 1), drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        } else if (subMode == 3) {
            // The confirmation popup is four lines tall, with the options starting one line below
            // its top.
            drawHeight = GameCanvas.lineSpacing << 2;
            drawWidth = 114;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);

            for (int option = 0; option < labels.length; ++option) {
                if (GameCanvas.selectedOption == option) {
                    g.setColor(3695746);
                    g.fillRect(drawX + 2, drawY + GameCanvas.lineSpacing * (option + 1) + 1, drawWidth - 4, GameCanvas.lineSpacing - 2);
                }

                g.setColor(0);
                g.drawString(labels[option], drawX + (drawWidth >> 1), drawY + GameCanvas.lineSpacing * (option + 1) + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // In subMode 0 the soft key shown depends on whether the quest can be submitted, is
        // complete, or neither.
        if (subMode == 0) {
            if (ProgressData.canSubmit(Settings.currentQuest)) {
                GameCanvas.paintSoftKey(g, (byte) 1);
            } else if (ProgressData.isComplete(Settings.currentQuest)) {
                GameCanvas.paintSoftKey(g, (byte) 9);
            } else {
                GameCanvas.paintSoftKey(g, (byte) 1);
            }
        } else if (subMode == 1) {
            GameCanvas.paintSoftKey(g, (byte) 1);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        // The reward picker shows soft key 7 instead of 2 on the right.
        if (subMode != 2) {
            GameCanvas.paintSoftKey(g, (byte) 2);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 7);
        }

    }

    /**
     * Quest detail keys. In subModes 0 to 2, keys 2 and 8 scroll the text; 4 and 6 change the
     * reward choice; 5 acts on the view; 11 backs out.
     */
    private void handleQuestDetailKey(int key) {
        switch (key) {
            case 2:
                if (subMode <= 2) {
                    GameCanvas.scrollBy(true);
                } else if (subMode == 3) {
                    // The confirmation options wrap around in both directions.
                    --GameCanvas.selectedOption;
                    if (GameCanvas.selectedOption < 0) {
                        GameCanvas.selectedOption = labels.length - 1;
                    }
                }
                break;
            case 4:
                // Each reward step rebuilds the one-row list with the new name, reloads the
                // description from the top, and recentres the row.
                if (subMode == 2 && itemList != null && GameCanvas.selectedOption > 0) {
                    --GameCanvas.selectedOption;
                    GameCanvas.recordList.clear();
                    labels[0] = Checksum.nameOf(itemList[GameCanvas.selectedOption]);
                    GameCanvas.recordList.addRow(0, labels, textWidths);
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.messageBox.reset();
                    GameCanvas.messageBox.setSize(168 - (padding << 1), panelHeight - 26 - 20 - (GameCanvas.lineSpacing << 1) - (padding << 2));
                    GameCanvas.messageBox.setText(Checksum.describe(itemList[GameCanvas.selectedOption]));
                    drawWidth = GameCanvas.fontMain.stringWidth(Checksum.nameOf(itemList[GameCanvas.selectedOption]));
                    // Centres the block of name, icon, arrows and insets. With panelWidth 176,
                    // name width 60, padding 8 and halfLine 6, the block is 60 + 24 + 16 + 12 =
                    // 112 wide and starts (176 - 112) >> 1 = 32 pixels into the panel.
                    drawX = panelX + (panelWidth - (drawWidth + padding * 3 + 16 + (GameCanvas.halfLine << 1)) >> 1);
                }
                break;
            case 5:
                // The confirmation opens on option 1, so a quick key 5 doesn't abandon the quest.
                if (subMode == 1) {
                    labels = new String[2];
                    labels[0] = GameStrings.gameLabelArray[42];
                    labels[1] = GameStrings.itemActionArray[2];
                    GameCanvas.selectedOption = 1;
                    subMode = 3;
                } else if (subMode == 2) {
                    // Claims the reward at the picker's position and hands off to owner.state 41.
                    owner.claimReward(Settings.currentQuest, GameCanvas.selectedOption);
                    owner.state = 41;
                } else if (subMode == 3) {
                    // Option 0 abandons the quest and returns to the list, which then clamps its
                    // restored position to the shorter list.
                    if (GameCanvas.selectedOption == 0) {
                        owner.abandonQuest(Settings.currentQuest);
                        screenId = 6;
                        enterScreen();
                    } else {
                        subMode = 1;
                    }
                } else if (subMode == 0) {
                    // Submitting takes priority. A complete quest either opens the reward picker
                    // (rewardMode 2) or claims directly.
                    if (ProgressData.canSubmit(Settings.currentQuest)) {
                        owner.submitQuest(Settings.currentQuest);
                        owner.state = 41;
                    } else if (ProgressData.isComplete(Settings.currentQuest)) {
                        if (ProgressData.quests[Settings.currentQuest].rewardMode == 2) {
                            GameCanvas.selectedOption = 0;
                            itemList = ProgressData.quests[Settings.currentQuest].rewards;
                            GameCanvas.scrollOffset = 0;
                            GameCanvas.messageBox.reset();
                            GameCanvas.messageBox.setSize(168 - (padding << 1), panelHeight - 26 - 20 - (GameCanvas.lineSpacing << 1) - (padding << 2));
                            GameCanvas.messageBox.setText(Checksum.describe(itemList[GameCanvas.selectedOption]));
                            subMode = 2;
                            GameCanvas.recordList.clear();
                            labels = new String[1];
                            labels[0] = Checksum.nameOf(itemList[GameCanvas.selectedOption]);
                            textWidths = new int[1];
                            // The name width leaves room for the icon, two half-line arrows and
                            // five paddings.
                            textWidths[0] = panelWidth - (padding * 5 + (GameCanvas.halfLine << 1) + 16);
                            GameCanvas.recordList.addRow(0, labels, textWidths);
                            drawWidth = GameCanvas.fontMain.stringWidth(Checksum.nameOf(itemList[GameCanvas.selectedOption]));
                            drawX = panelX + (panelWidth - (drawWidth + padding * 3 + 16 + (GameCanvas.halfLine << 1)) >> 1);
                        } else {
                            owner.claimReward(Settings.currentQuest, GameCanvas.selectedOption);
                            owner.state = 41;
                        }
                    }
                }
                break;
            case 6:
                if (subMode == 2 && itemList != null && GameCanvas.selectedOption < itemList.length - 1) {
                    ++GameCanvas.selectedOption;
                    GameCanvas.recordList.clear();
                    labels[0] = Checksum.nameOf(itemList[GameCanvas.selectedOption]);
                    GameCanvas.recordList.addRow(0, labels, textWidths);
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.messageBox.reset();
                    GameCanvas.messageBox.setSize(168 - (padding << 1), panelHeight - 26 - 20 - (GameCanvas.lineSpacing << 1) - (padding << 2));
                    GameCanvas.messageBox.setText(Checksum.describe(itemList[GameCanvas.selectedOption]));
                    drawWidth = GameCanvas.fontMain.stringWidth(Checksum.nameOf(itemList[GameCanvas.selectedOption]));
                    drawX = panelX + (panelWidth - (drawWidth + padding * 3 + 16 + (GameCanvas.halfLine << 1)) >> 1);
                }
                break;
            case 8:
                if (subMode <= 2) {
                    GameCanvas.scrollBy(false);
                } else if (subMode == 3) {
                    ++GameCanvas.selectedOption;
                    if (GameCanvas.selectedOption > labels.length - 1) {
                        GameCanvas.selectedOption = 0;
                    }
                }
                break;
            case 10:
                // Key 10 repeats key 5 only in subModes 0 and 1, so it cannot claim from the
                // picker or confirm the abandon popup.
                if (subMode != 0 && subMode != 1) {
                    return;
                }

                handleQuestDetailKey(5);
                break;
            case 11:
                // subMode 0 hands off to owner.state 41, subMode 1 returns to the quest list, and
                // the confirmation returns to subMode 1. The reward picker ignores key 11.
                if (subMode == 0) {
                    owner.state = 41;
                } else if (subMode == 1) {
                    screenId = 6;
                    enterScreen();
                } else if (subMode == 3) {
                    subMode = 1;
                }
                break;
            default:
                return;
        }

    }

    /**
     * Lists the current shop's stock. Row ids are stock indexes, built from the last item to the
     * first.
     */
    private void enterBuyList() {
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - (GameCanvas.lineSpacing << 1) - (padding << 1), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        GameCanvas.recordList.cursor = 0;
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        textWidths = new int[1];
        labels = new String[1];
        // The name column leaves room for the icon and a five-digit price.
        textWidths[0] = panelWidth - padding * 9 - 16 - GameCanvas.fontMain.stringWidth("88888");
        if (Checksum.shopStock[GameSession.shopId] != null) {
            for (int item = Checksum.shopStock[GameSession.shopId].length - 1; item >= 0; --item) {
                // Items below id 71 are always listed. Items from 71 up appear only while no
                // matching item is held.
                if (Checksum.shopStock[GameSession.shopId][item].id < 71 || UiDraw.indexOf(Settings.inventory, Checksum.shopStock[GameSession.shopId][item]) < 0) {
                    labels[0] = Checksum.nameOf(Checksum.shopStock[GameSession.shopId][item]);
                    GameCanvas.recordList.addRow(item, labels, textWidths);
                }
            }
        }

        // The width of the label drawn in the popup's cost row, plus padding on both sides. It
        // sizes the shaded cell behind that label.
        colWidth = GameCanvas.fontMain.stringWidth("\u91d1\u989d") + (padding << 1);
        subMode = 0;
        multiplier = 1;
    }

    /**
     * Draws the shop list with unit prices. subMode 1 adds the quantity and cost popup, 2 the
     * description pager, and 3 a notice.
     */
    private void paintBuyList(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setClip(0, 0, 240, 320);
        g.setColor(16514043);
        g.drawString(GameStrings.gameLabelArray[19], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        drawRow(g, panelY + 26 + 20 + padding, GameStrings.gameLabelArray[2], GameStrings.gameLabelArray[4]);
        g.setColor(16777215);
        int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u94b1    ").append(Settings.money).toString(), panelX + (padding << 1), headerY, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.recordList.count > 0) {
            g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY, Graphics.TOP | Graphics.RIGHT);
        }

        int listTop = panelY + 26 + 20 + GameCanvas.lineSpacing + padding;
        g.setColor(13881784);

        for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; --row) {
            g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
        }

        g.setColor(4796180);
        g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
        visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);

        for (int row = visibleCount - 1; row >= 0; --row) {
            int index = row + GameCanvas.recordList.scroll;
            if (index == GameCanvas.recordList.cursor && subMode == 0) {
                highlight = true;
            } else {
                highlight = false;
            }

            UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
            // The row id indexes the shop's stock for the icon, and again for the price drawn at
            // the right edge.
            UiDraw.drawItemIcon(g, Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[index].id], panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
            g.setColor(0);
            int rowY = listTop + GameCanvas.lineSpacing * row;
            g.setClip(0, 0, 240, 320);
            RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 5 + 16, rowY + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
            g.setClip(0, 0, 240, 320);
            g.drawString(new StringBuffer().append(Checksum.priceOf(Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[index].id])).append("").toString(), panelX + panelWidth - padding * 3, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        }

        if (GameCanvas.recordList.scroll > 0) {
            UiDraw.drawArrow(g, panelX, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
        }

        if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
            UiDraw.drawArrow(g, panelX + panelWidth - GameCanvas.halfLine, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
        }

        if (subMode == 1) {
            drawWidth = 114;
            drawHeight = GameCanvas.lineSpacing * 3 + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(GameStrings.gameLabelArray[3], drawX + padding, drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            if (multiplier > 1) {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
            }

            if (multiplier < maxCount) {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
            }

            g.setColor(13881784);
            // A shaded cell behind the cost label, with rules above and below the cost row.
            g.fillRect(drawX, drawY + GameCanvas.lineSpacing + 20, colWidth - 1, GameCanvas.lineSpacing);
            g.setColor(11189147);
            g.fillRect(drawX, drawY + GameCanvas.lineSpacing + 20, 112, 1);
            g.fillRect(drawX, drawY + (GameCanvas.lineSpacing << 1) + 20, 112, 1);
            g.setColor(0);
            g.drawString(new StringBuffer().append(multiplier).append("").toString(), drawX + (drawWidth >> 1), drawY + 20 + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u91d1\u989d", drawX + padding, drawY + 20 + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append(totalCost).append("").toString(), drawX + drawWidth - (padding << 1), drawY + 20 + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        } else if (subMode == 2) {
            drawPager(g);
        } else if (subMode == 3) {
            drawWidth = 114;
            drawHeight = GameCanvas.lineSpacing * 3 + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            GameCanvas.messageBox.paintWrapped(g, drawX + padding, drawY + 20, 20, 0, true);
        }

        if (subMode == 0) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else if (subMode == 1) {
            GameCanvas.paintSoftKey(g, (byte) 1);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Buy keys. In the list, 2 and 8 move and 4 and 6 page. In the quantity popup they change the
     * count by 10 or 1 and recompute totalCost each time.
     */
    private void handleBuyKey(int key) {
        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    this.owner.playSound(17);
                    break;
                }

                if (subMode == 1) {
                    if (multiplier < maxCount) {
                        multiplier = Math.min(multiplier + 10, maxCount);
                        totalCost = unitPrice * multiplier;
                    }
                    break;
                }

                if (subMode == 2) {
                    GameCanvas.scrollBy(true);
                }
                break;
            case 4:
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.max(0, GameCanvas.recordList.scroll - GameCanvas.recordList.visibleRows);
                    this.owner.playSound(17);
                    break;
                }

                if (subMode == 1 && multiplier > 1) {
                    multiplier--;
                    totalCost = unitPrice * multiplier;
                }
                break;
            case 5:
                if (subMode == 0) {
                    Item stock = Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id];
                    unitPrice = Checksum.priceOf(stock);
                    // The unit price must be within the money held. Otherwise the owner shows
                    // dialog 123 through state 47.
                    if (unitPrice <= Settings.money) {
                        // Items from id 71 up are bought one at a time. A held stack of the same
                        // item lowers the limit to the room left below 99.
                        if (stock.id >= 71) {
                            maxCount = 1;
                        } else {
                            maxCount = 99;
                        }

                        if (Settings.inventory != null) {
                            for (int item = Settings.inventory.length - 1; item >= 0; item--) {
                                if (Item.compare(Settings.inventory[item], stock) == 0) {
                                    maxCount = 99 - Settings.inventory[item].count;
                                    break;
                                }
                            }
                        }

                        // No room at all shows notice 28 instead of the popup.
                        if (maxCount == 0) {
                            GameCanvas.messageBox.reset();
                            GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
                            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[28]);
                            subMode = 3;
                            break;
                        }

                        subMode = 1;
                        multiplier = 1;
                        totalCost = unitPrice;
                        // The limit also respects money: a price of 30 with 100 money and 95
                        // already held gives min(4, 100 / 30) = 3.
                        maxCount = Math.min(maxCount, Settings.money / unitPrice);
                        break;
                    }

                    this.owner.dialogType = 123;
                    this.owner.dialogText = new StringBuffer().append("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1\uff0c%n%").append(GameStrings.keyHints[1]).append(GameCanvas.keyMap.keyName(0)).toString();
                    this.owner.state = 47;
                    break;
                }

                if (subMode == 1) {
                    // totalCost already equals unitPrice * multiplier, so the deduction matches
                    // the popup.
                    Settings.money -= totalCost;
                    selectedItem = Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id];
                    Item stock = Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id];
                    // A new Item with the chosen count is added, separate from the shop's stock
                    // object.
                    Item bought = new Item(stock.id, stock.attribute, stock.quality, stock.level, multiplier);
                    Settings.addItem(bought);
                    // Items from id 71 upward are bought one at a time, and their row is removed
                    // because enterBuyList lists them only while not owned. Ids 74 and 75 also
                    // take effect at once: 74 restores condition and fatigue, and 75 sets all four
                    // stats to 200.
                    if (bought.id >= 71) {
                        if (bought.id == 74) {
                            Settings.condition[0] = 10;
                            Settings.fatigue[0] = Checksum.maxFatigue(0);
                        } else if (bought.id == 75) {
                            for (int stat = 3; stat >= 0; stat--) {
                                Settings.stats[0][stat] = 200;
                            }
                            Settings.recalcStats();
                        }

                        GameCanvas.recordList.removeRow(GameCanvas.recordList.cursor);
                    }

                    // Each purchase is saved at once, and the view returns to the list.
                    this.owner.save();
                    subMode = 0;
                }
                break;
            case 6:
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.count - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.min(Math.max(0, GameCanvas.recordList.count - GameCanvas.recordList.visibleRows), GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows);
                    this.owner.playSound(17);
                    break;
                }

                if (subMode == 1 && multiplier < maxCount) {
                    multiplier++;
                    totalCost = unitPrice * multiplier;
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    this.owner.playSound(17);
                    break;
                }

                if (subMode == 1) {
                    if (multiplier > 1) {
                        multiplier = Math.max(1, multiplier - 10);
                        totalCost = unitPrice * multiplier;
                    }
                    break;
                }

                if (subMode == 2) {
                    GameCanvas.scrollBy(false);
                }
                break;
            case 10:
                // Opens the description pager for the stock item under the cursor.
                if (subMode == 0) {
                    GameCanvas.messageBox.reset();
                    GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - (padding << 1) - GameCanvas.lineSpacing);
                    GameCanvas.messageBox.setText(Checksum.describe(Checksum.shopStock[GameSession.shopId][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id]));
                    GameCanvas.resetScroll();
                    subMode = 2;
                    break;
                }

                if (subMode == 1) {
                    handleBuyKey(5);
                }
                break;
            case 11:
                // Leaving the list hands off to owner.state 48. Key 11 in any other subMode
                // returns to the list.
                if (subMode == 0) {
                    this.owner.state = 48;
                    break;
                }

                subMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Lists the held items that have a price and an id below 71. Row ids are inventory indexes. An
     * empty result or a missing inventory opens notice label 6 (subMode 3), from which key 11
     * leaves the screen.
     */
    private void enterSellList() {
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - (GameCanvas.lineSpacing << 1) - (padding << 1), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        GameCanvas.recordList.cursor = 0;
        GameCanvas.messageBox.reset();
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - (padding << 1) - GameCanvas.lineSpacing);
        textWidths = new int[1];
        labels = new String[1];
        textWidths[0] = panelWidth - padding * 9 - 16 - GameCanvas.fontMain.stringWidth("88888");
        if (Settings.inventory != null) {
            for (int item = 0; item < Settings.inventory.length; item++) {
                // Only sellable items are listed: those with a positive price and an id below 71,
                // the range the shop always stocks.
                if (Checksum.priceOf(Settings.inventory[item]) > 0 && Settings.inventory[item].id < 71) {
                    labels[0] = Checksum.nameOf(Settings.inventory[item]);
                    GameCanvas.recordList.addRow(item, labels, textWidths);
                }
            }

            if (GameCanvas.recordList.count == 0) {
                subMode = 3;
                GameCanvas.messageBox.reset();
                GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
                GameCanvas.messageBox.setText(GameStrings.gameLabelArray[6]);
                return;
            }

            colWidth = GameCanvas.fontMain.stringWidth("\u91d1\u989d") + (padding << 1);
            subMode = 0;
            multiplier = 1;
            return;
        }

        // With no inventory at all, the same notice view as an empty list is used.
        subMode = 3;
        GameCanvas.messageBox.reset();
        GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
        GameCanvas.messageBox.setText(GameStrings.gameLabelArray[6]);
    }

    /**
     * Draws the sell list with each stack's count over its icon, and the same popups as the buy
     * screen.
     */
    private void paintSellList(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setClip(0, 0, 240, 320);
        g.setColor(16514043);
        g.drawString(GameStrings.gameLabelArray[20], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        drawRow(g, panelY + 26 + 20 + padding, GameStrings.gameLabelArray[2], GameStrings.gameLabelArray[4]);
        g.setColor(16777215);
        int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u94b1    ").append(Settings.money).toString(), panelX + (padding << 1), headerY, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.recordList.count > 0) {
            g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY, Graphics.TOP | Graphics.RIGHT);
        }

        int listTop = panelY + 26 + 20 + GameCanvas.lineSpacing + padding;
        g.setColor(13881784);
        for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; row--) {
            g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
        }

        g.setColor(4796180);
        g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
        visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);
        for (int row = visibleCount - 1; row >= 0; row--) {
            int index = row + GameCanvas.recordList.scroll;
            if (index == GameCanvas.recordList.cursor && subMode == 0) {
                highlight = true;
            } else {
                highlight = false;
            }

            Item item = Settings.inventory[GameCanvas.recordList.rows[index].id];
            UiDraw.drawRowFrame(g, panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
            UiDraw.drawItemIcon(g, item, panelX + padding * 3, listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1));
            // Count digits come from the n1Id strip in 5-pixel cells. A count of 37 shows cell 7
            // (offset 35), then cell 3 (offset 15) one cell to the left; counts below 10 draw one
            // digit.
            int digitX = panelX + padding * 3 + 16 - 5;
            int digitY = listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1) + 16 - 7;
            g.setClip(digitX, digitY, 5, 7);
            g.drawImage(ImageStore.images[GameCanvas.n1Id], digitX - item.count % 10 * 5, digitY, Graphics.TOP | Graphics.LEFT);
            if (item.count >= 10) {
                digitX -= 5;
                g.setClip(digitX, digitY, 5, 7);
                g.drawImage(ImageStore.images[GameCanvas.n1Id], digitX - item.count / 10 * 5, digitY, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0);
            int rowY = listTop + GameCanvas.lineSpacing * row;
            g.setClip(0, 0, 240, 320);
            RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 5 + 16, rowY + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
            g.setClip(0, 0, 240, 320);
            // The list shows priceOf / 10. The popup total is computed in the key handler with
            // UiDraw.sellPrice.
            g.drawString(new StringBuffer().append(Checksum.priceOf(item) / 10).append("").toString(), panelX + panelWidth - padding * 3, rowY + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        }

        if (GameCanvas.recordList.scroll > 0) {
            UiDraw.drawArrow(g, panelX, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
        }

        if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
            UiDraw.drawArrow(g, panelX + panelWidth - GameCanvas.halfLine, listTop + (GameCanvas.recordList.height - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
        }

        if (subMode == 1) {
            drawWidth = 114;
            drawHeight = GameCanvas.lineSpacing * 3 + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(GameStrings.gameLabelArray[3], drawX + padding, drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            if (multiplier > 1) {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + (padding << 1), drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 1, 0);
            }

            // The increase arrow is active while the quantity is below the held count, the same
            // limit the key handler uses.
            if (multiplier < Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id].count) {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, drawX + drawWidth - (padding << 1) - GameCanvas.halfLine, drawY + 20 + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 1, 0);
            }

            g.setColor(13881784);
            g.fillRect(drawX, drawY + GameCanvas.lineSpacing + 20, colWidth - 1, GameCanvas.lineSpacing);
            g.setColor(11189147);
            g.fillRect(drawX, drawY + GameCanvas.lineSpacing + 20, 112, 1);
            g.fillRect(drawX, drawY + (GameCanvas.lineSpacing << 1) + 20, 112, 1);
            g.setColor(0);
            g.drawString(new StringBuffer().append(multiplier).append("").toString(), drawX + (drawWidth >> 1), drawY + 20 + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u91d1\u989d", drawX + padding, drawY + 20 + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append(totalCost).append("").toString(), drawX + drawWidth - (padding << 1), drawY + 20 + GameCanvas.lineSpacing + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        } else if (subMode == 2) {
            drawPager(g);
        } else if (subMode == 3) {
            drawWidth = 114;
            drawHeight = GameCanvas.lineSpacing * 3 + 20;
            drawX = panelX + (panelWidth - drawWidth >> 1);
            drawY = panelY + (panelHeight - drawHeight >> 1);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            GameCanvas.messageBox.paintWrapped(g, drawX + padding, drawY + 20, 20, 0, true);
        }

        if (subMode == 0) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else if (subMode == 1) {
            GameCanvas.paintSoftKey(g, (byte) 1);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Sell keys mirror the buy keys, but the quantity is capped by the held count and the total
     * uses UiDraw.sellPrice of the unit price.
     */
    private void handleSellKey(int key) {
        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                    break;
                }

                if (subMode == 1) {
                    if (multiplier < Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id].count) {
                        multiplier = Math.min(multiplier + 10, Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id].count);
                        totalCost = UiDraw.sellPrice(Checksum.priceOf(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id])) * multiplier;
                    }
                    break;
                }

                if (subMode == 2) {
                    GameCanvas.scrollBy(true);
                }
                break;
            case 4:
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.max(0, GameCanvas.recordList.cursor - GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.max(0, GameCanvas.recordList.scroll - GameCanvas.recordList.visibleRows);
                    owner.playSound(17);
                    break;
                }

                if (subMode == 1 && multiplier > 1) {
                    multiplier--;
                    totalCost = UiDraw.sellPrice(Checksum.priceOf(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id])) * multiplier;
                }
                break;
            case 5:
                if (subMode == 0) {
                    // The quantity popup opens at 1, with its total computed for one unit.
                    subMode = 1;
                    multiplier = 1;
                    totalCost = UiDraw.sellPrice(Checksum.priceOf(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id])) * multiplier;
                    break;
                }

                if (subMode == 1) {
                    // Money is added before the items are removed. A removal that empties the
                    // stack also removes its row.
                    Settings.money += totalCost;
                    if (Settings.removeItem(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id], multiplier)) {
                        // the item is gone, so later rows point one slot lower in the inventory
                        for (int row = GameCanvas.recordList.count - 1; row >= 0; row--) {
                            if (GameCanvas.recordList.rows[row].id > GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id) {
                                GameCanvas.recordList.rows[row].id--;
                            }
                        }

                        // The id shift reads the cursor row's id, so it must run before that row
                        // is removed.
                        GameCanvas.recordList.removeRow(GameCanvas.recordList.cursor);
                        // When rows remain, the view returns to the list. Selling the last row
                        // switches to the empty notice.
                        if (GameCanvas.recordList.count > 0) {
                            GameCanvas.messageBox.setText(Checksum.describe(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id]));
                            subMode = 0;
                        } else {
                            GameCanvas.messageBox.reset();
                            GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
                            GameCanvas.messageBox.setText(GameStrings.gameLabelArray[6]);
                            subMode = 3;
                        }
                    } else {
                        subMode = 0;
                    }

                    // Every sale is saved, whether or not the stack emptied.
                    owner.save();
                }
                break;
            case 6:
                if (subMode == 0) {
                    GameCanvas.recordList.cursor = Math.min(GameCanvas.recordList.count - 1, GameCanvas.recordList.cursor + GameCanvas.recordList.visibleRows);
                    GameCanvas.recordList.scroll = Math.min(Math.max(0, GameCanvas.recordList.count - GameCanvas.recordList.visibleRows), GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows);
                    owner.playSound(17);
                    break;
                }

                if (subMode == 1 && multiplier < Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id].count) {
                    multiplier++;
                    totalCost = UiDraw.sellPrice(Checksum.priceOf(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id])) * multiplier;
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                    break;
                }

                if (subMode == 1) {
                    if (multiplier > 1) {
                        multiplier = Math.max(1, multiplier - 10);
                        totalCost = UiDraw.sellPrice(Checksum.priceOf(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id])) * multiplier;
                    }
                    break;
                }

                if (subMode == 2) {
                    GameCanvas.scrollBy(false);
                }
                break;
            case 10:
                if (subMode == 0) {
                    GameCanvas.messageBox.reset();
                    GameCanvas.messageBox.setSize(114 - (padding << 1), panelHeight - 52 - 20 - 20 - (padding << 1) - GameCanvas.lineSpacing);
                    GameCanvas.messageBox.setText(Checksum.describe(Settings.inventory[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].id]));
                    GameCanvas.resetScroll();
                    subMode = 2;
                    break;
                }

                if (subMode == 1) {
                    handleSellKey(5);
                }
                break;
            case 11:
                if (subMode == 0) {
                    owner.state = owner.returnState;
                    break;
                }

                if (subMode == 1) {
                    subMode = 0;
                    break;
                }

                if (subMode == 2) {
                    subMode = 0;
                    break;
                }

                // Key 11 from the empty notice leaves the shop, just as from the list.
                if (subMode == 3) {
                    owner.state = owner.returnState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the slot picker for the item chosen on the inventory screen (cardIndex), starting at
     * slot 2.
     */
    private void enterSlotChoice() {
        GameCanvas.selectedOption = 0;
        // Slots 0 and 1 are filled directly by the inventory screen, so this picker starts and
        // stays at 2 or above.
        slotIndex = 2;
        refreshEquipSlots();
    }

    /**
     * Draws the six slots exactly as the equipment grid does, using the rows built by
     * refreshEquipSlots.
     */
    private void paintSlotChoice(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[1], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        int headerY = panelY + 26 + (20 - GameCanvas.lineHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u94b1    ").append(Settings.money).toString(), panelX + (padding << 1), headerY, Graphics.TOP | Graphics.LEFT);
        int slotX = panelX + (panelWidth - 145 >> 1);
        int slotY = panelY + 26 + 20 + padding + (panelHeight - 26 - 20 - 20 - padding * 3 - GameCanvas.lineSpacing * 6 >> 1);
        g.drawImage(ImageStore.images[GameCanvas.nameIds[3]], slotX, slotY, Graphics.TOP | Graphics.LEFT);
        slotY += 20;
        for (int slot = 5; slot >= 0; slot--) {
            if (slot == slotIndex) {
                highlight = true;
            } else {
                highlight = false;
            }

            UiDraw.drawRowFrame(g, slotX, slotY + GameCanvas.lineSpacing * slot, 145, GameCanvas.lineSpacing, 16 + (padding << 1), 1, highlight);
            if (Settings.equipSlots[GameCanvas.recordList.rows[slot].id] > -1) {
                UiDraw.drawItemIcon(g, Settings.inventory[Settings.equipSlots[GameCanvas.recordList.rows[slot].id]], slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1));
                g.setColor(0);
            } else {
                g.setColor(0);
                g.setClip(slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1), 16, 16);
                g.fillRect(slotX + padding, slotY + GameCanvas.lineSpacing * slot + (GameCanvas.lineSpacing - 16 >> 1), 16, 16);
            }

            if (Settings.equipSlots[GameCanvas.recordList.rows[slot].id] > -1) {
                RecordList.drawText(g, GameCanvas.recordList.rows[slot].textIds[0], slotX + padding * 3 + 16, slotY + GameCanvas.lineSpacing * slot + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
            } else {
                RecordList.drawText(g, GameCanvas.recordList.rows[slot].textIds[0], slotX + padding * 3 + 16, slotY + GameCanvas.lineSpacing * slot + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.HCENTER, highlight);
            }

            g.setClip(0, 0, 240, 320);
        }

        GameCanvas.paintSoftKey(g, (byte) 6);
        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    private void handleSlotChoiceKey(int key) {
        switch (key) {
            case 2:
                // The lower bound of 2 keeps slots 0 and 1 out of reach here.
                if (slotIndex > 2) {
                    slotIndex--;
                    owner.playSound(17);
                }
                break;
            case 5:
                // The item first leaves any slot already holding it, so one inventory index is
                // never worn twice.
                for (int slot = Settings.equipSlots.length - 1; slot >= 0; slot--) {
                    if (Settings.equipSlots[slot] == cardIndex) {
                        Settings.equipSlots[slot] = -1;
                        break;
                    }
                }

                Settings.equipSlots[slotIndex] = cardIndex;
                Settings.recalcStats();
                // Returning to screen 2 restores the saved list position because shownScreenId is
                // still 10 while enterInventory runs.
                screenId = 2;
                enterScreen();
                break;
            case 8:
                if (slotIndex < Settings.equipSlots.length - 1) {
                    slotIndex++;
                    owner.playSound(17);
                }
                break;
            // Cancelling also returns through enterInventory, so the saved list position is
            // restored there as well.
            case 11:
                screenId = 2;
                enterScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the three two-line settings rows and prepares the message box for the quit question.
     * It is also called to close popups, since it sets subMode back to 0.
     */
    public void showSettings() {
        subMode = 0;
        // Each row is two lines tall. The extra arguments differ from the single-line lists on
        // other screens.
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - (padding << 2), GameCanvas.fontMain, panelWidth - (padding << 1), GameCanvas.lineSpacing << 1, padding, 2);
        labels = new String[2];
        textWidths = new int[2];
        textWidths[0] = panelWidth - padding * 6 - GameCanvas.lineSpacing;
        textWidths[1] = textWidths[0];
        labels[0] = GameStrings.gameLabelArray[0];
        labels[1] = new StringBuffer().append("\u5f53\u524d\u97f3\u91cf: ").append(GameCanvas.volumeLevel).toString();
        // Every row gets id 0. handleSettingsKey decides by cursor position, not by id.
        GameCanvas.recordList.addRow(0, labels, textWidths);
        labels[0] = GameStrings.gameLabelArray[26];
        labels[1] = GameStrings.gameLabelArray[27];
        GameCanvas.recordList.addRow(0, labels, textWidths);
        labels[0] = GameStrings.gameLabelArray[1];
        labels[1] = "\u9000\u51fa\u6e38\u620f";
        GameCanvas.recordList.addRow(0, labels, textWidths);
        // The row saved when key 5 was pressed is restored once, then cleared.
        if (pendingCursor != -1) {
            GameCanvas.recordList.cursor = pendingCursor;
            pendingCursor = -1;
        }

        // The quit question is loaded here, so the confirmation popup (subMode 2) only has to draw
        // it.
        GameCanvas.messageBox.reset();
        GameCanvas.messageBox.setSize(114 - (padding << 1), GameCanvas.lineSpacing << 1);
        GameCanvas.messageBox.setTextColor(0);
        GameCanvas.messageBox.setText("\u9000\u51fa\u6e38\u620f\uff1f");
    }

    /**
     * Draws the settings rows with the position counter. subMode 1 adds the volume popup and
     * subMode 2 the quit confirmation.
     */
    private void paintSettings(Graphics g) {
        g.setFont(GameCanvas.fontMain);
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setColor(16514043);
        g.drawString(GameStrings.statusTabs[5], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        int headerY = panelY + 26;
        g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        int listTop = headerY + (20 + padding);
        visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);
        for (int row = visibleCount - 1; row >= 0; row--) {
            int index = row + GameCanvas.recordList.scroll;
            if (index == GameCanvas.recordList.cursor) {
                highlight = true;
            } else {
                highlight = false;
            }

            g.setClip(0, 0, 240, 320);
            // Rows are spaced by their two-line height plus one padding.
            drawSettingRow(g, panelX + (padding << 1), listTop + row * ((GameCanvas.lineSpacing << 1) + padding), highlight);
            g.setColor(16777215);
            RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + padding * 3 + GameCanvas.lineSpacing, listTop + row * ((GameCanvas.lineSpacing << 1) + padding) + GameCanvas.textBaseline, textWidths[0], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
            g.setColor(0);
            RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[1], panelX + padding * 3 + GameCanvas.lineSpacing, listTop + row * ((GameCanvas.lineSpacing << 1) + padding) + GameCanvas.lineSpacing + GameCanvas.textBaseline, textWidths[1], GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
        }

        if (subMode == 1) {
            drawWidth = 114;
            drawHeight = 20 + (GameCanvas.lineSpacing << 1);
            drawX = 240 - drawWidth >> 1;
            drawY = 320 - drawHeight >> 1;
            g.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(GameStrings.settingLabels[2], drawX + padding, drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
            g.setColor(3098456);
            // Eleven volume cells share the popup width less 32: (114 - 32) / 11 = 7 pixels each,
            // starting 16 pixels in.
            int cellWidth = (drawWidth - 32) / 11;
            for (int level = 10; level >= 0; level--) {
                // Cells below the level are filled and the rest outlined. Volume 4 fills cells 0
                // to 3, and 11 fills all eleven.
                if (level < GameCanvas.volumeLevel) {
                    g.fillRect(drawX + 16 + cellWidth * level + 1, drawY + 20 + ((GameCanvas.lineSpacing << 1) - 16 >> 1), cellWidth - 2, 16);
                } else {
                    g.drawRect(drawX + 16 + cellWidth * level + 1, drawY + 20 + ((GameCanvas.lineSpacing << 1) - 16 >> 1), cellWidth - 2, 16);
                }
            }
        } else if (subMode == 2) {
            drawWidth = 114;
            drawHeight = 20 + (GameCanvas.lineSpacing << 1);
            drawX = 240 - drawWidth >> 1;
            drawY = 320 - drawHeight >> 1;
            g.setClip(0, 0, 240, 320);
            UiDraw.drawPopup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            GameCanvas.messageBox.paintWrapped(g, drawX + padding, drawY + 20, 20, 0, true);
        }

        if (subMode == 2) {
            GameCanvas.paintSoftKey(g, (byte) 1);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Settings keys. In the list, 2 and 8 move and 5 picks a row. In the volume popup, 4 and 6
     * change the level from 0 to 11 and apply it live, while 5 or 11 keep it. In the quit popup, 5
     * or 10 confirm and 11 cancels.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                }
                break;
            case 4:
                if (subMode == 1 && GameCanvas.volumeLevel > 0) {
                    GameCanvas.volumeLevel--;
                    GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                }
                break;
            case 5:
                if (subMode == 0) {
                    // The row is saved before acting, so the next showSettings returns the cursor
                    // to it.
                    pendingCursor = GameCanvas.recordList.cursor;
                    switch (GameCanvas.recordList.cursor) {
                        case 0:
                            subMode = 1;
                            return;
                        case 1:
                            // Row 1 hands off to the canvas with menuKind 1 and nextState
                            // -11.
                            owner.canvas.menuKind = 1;
                            GameCanvas.nextState = -11;
                            return;
                        case 2:
                            subMode = 2;
                            return;
                        default:
                            return;
                    }
                }

                // Volume 0 turns sound off, and any other level turns it on.
                if (subMode == 1) {
                    if (GameCanvas.volumeLevel == 0) {
                        GameCanvas.soundOn = false;
                    } else {
                        GameCanvas.soundOn = true;
                    }

                    // The volume is stored in saveData[0] and written as record 2.
                    GameCanvas.musicState = 2;
                    GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                    GameCanvas.saveData[0] = GameCanvas.volumeLevel;
                    GameCanvas.recordStore.write(2, GameCanvas.saveData);
                    // Rebuilding the rows refreshes the volume text in row 0 and returns to the
                    // list on the saved row.
                    showSettings();
                    break;
                }

                // Confirming the quit question hands off to owner.state 44.
                if (subMode == 2) {
                    owner.state = 44;
                }
                break;
            case 6:
                if (subMode == 1 && GameCanvas.volumeLevel < 11) {
                    GameCanvas.volumeLevel++;
                    GameCanvas.soundManager.setVolume(GameCanvas.volumeLevel);
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                }
                break;
            case 10:
                if (subMode == 2) {
                    handleSettingsKey(5);
                }
                break;
            case 11:
                if (subMode == 0) {
                    screenId = 0;
                    enterScreen();
                    break;
                }

                // Closing the volume popup keeps the new level, exactly as key 5 does.
                if (subMode == 1) {
                    handleSettingsKey(5);
                    break;
                }

                // From the quit popup, rebuilding the list cancels it.
                showSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Lists the help topics and prepares the message box used to read a topic's text.
     */
    private void enterHelp() {
        GameCanvas.recordList.setup(panelWidth - (padding << 2), panelHeight - 26 - 20 - GameCanvas.lineSpacing - (padding << 2), GameCanvas.fontMain, panelWidth - (padding << 2), GameCanvas.lineSpacing, 0, 1);
        String[] texts = new String[1];
        textWidths = new int[1];
        textWidths[0] = panelWidth - (padding << 2);
        for (int i = 0; i < GameStrings.helpTopics.length; i++) {
            texts[0] = GameStrings.helpTopics[i];
            GameCanvas.recordList.addRow(i, texts, textWidths);
        }

        GameCanvas.messageBox.reset();
        GameCanvas.messageBox.setFont(GameCanvas.fontMain);
        GameCanvas.messageBox.setTextColor(0);
        // The text area is 168 pixels wide less padding, and as tall as the panel below the header
        // bands.
        GameCanvas.messageBox.setSize(168 - (padding << 1), panelHeight - 26 - 20 - (padding << 2));
        subMode = 0;
    }

    /**
     * Draws the topic list, or the chosen topic's text with scroll arrows and the topic name as
     * the title.
     */
    private void paintHelp(Graphics g) {
        UiDraw.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        g.setFont(GameCanvas.fontMain);
        if (subMode == 0) {
            g.setColor(16514043);
            g.drawString(GameStrings.statusTabs[4], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            int headerY = panelY + 26;
            if (GameCanvas.recordList.count > 0) {
                g.drawString(new StringBuffer().append(GameCanvas.recordList.cursor + 1).append("/").append(GameCanvas.recordList.count).toString(), panelX + panelWidth - (padding << 1), headerY + (20 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
            }

            int rowY = headerY + (20 + padding);
            drawRow(g, rowY, GameStrings.gameLabelArray[2], null);
            if (GameCanvas.recordList.scroll > 0) {
                UiDraw.drawArrow(g, panelX + panelWidth - padding * 3 - GameCanvas.halfLine, rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + panelWidth - padding * 3 - GameCanvas.halfLine, rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
            }

            if (GameCanvas.recordList.scroll + GameCanvas.recordList.visibleRows < GameCanvas.recordList.count) {
                UiDraw.drawArrow(g, panelX + panelWidth - (padding << 2) - (GameCanvas.halfLine << 1), rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
            } else {
                UiDraw.drawArrow(g, panelX + panelWidth - (padding << 2) - (GameCanvas.halfLine << 1), rowY + (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
            }

            int listTop = rowY + GameCanvas.lineSpacing;
            g.setColor(13881784);
            for (int row = GameCanvas.recordList.visibleRows - 1; row > 0; row--) {
                g.fillRect(panelX + (padding << 1), listTop + GameCanvas.lineSpacing * row, panelWidth - (padding << 2), 1);
            }

            g.setColor(4796180);
            g.drawRect(panelX + (padding << 1), listTop, panelWidth - (padding << 2) - 1, GameCanvas.recordList.visibleRows * GameCanvas.lineSpacing - 1);
            visibleCount = Math.min(GameCanvas.recordList.count, GameCanvas.recordList.visibleRows);
            for (int row = visibleCount - 1; row >= 0; row--) {
                int index = row + GameCanvas.recordList.scroll;
                if (index == GameCanvas.recordList.cursor) {
                    highlight = true;
                    g.setColor(8308732);
                    g.fillRect(panelX + 16 + (padding << 2) + 1, listTop + GameCanvas.lineSpacing * row + 1, panelWidth - padding * 6 - 16 - 2, GameCanvas.lineSpacing - 2);
                } else {
                    highlight = false;
                }

                int iconX = panelX + padding * 3;
                int iconY = listTop + GameCanvas.lineSpacing * row + (GameCanvas.lineSpacing - 16 >> 1);
                g.setColor(8543288);
                g.drawRect(iconX, iconY, 16, 16);
                g.drawRect(iconX + 2, iconY + 2, 12, 12);
                g.drawRect(iconX + 4, iconY + 4, 8, 8);
                g.drawRect(iconX + 5, iconY + 5, 6, 6);
                g.setColor(0);
                RecordList.drawText(g, GameCanvas.recordList.rows[index].textIds[0], panelX + 16 + padding * 5, listTop + GameCanvas.lineSpacing * row + GameCanvas.textBaseline, panelWidth - padding * 8 - 16, GameCanvas.lineSpacing, Graphics.TOP | Graphics.LEFT, highlight);
                g.setClip(0, 0, 240, 320);
            }
        } else if (subMode == 1) {
            g.setColor(16514043);
            // The title is the topic under the list cursor, which stays in place while the text is
            // shown.
            g.drawString(GameStrings.helpTopics[GameCanvas.recordList.cursor], panelX + (panelWidth >> 1), panelY + (26 - GameCanvas.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            drawY = panelY + 26 + 20;
            if (GameCanvas.messageBox.contentHeight() > GameCanvas.messageBox.viewHeight) {
                if (GameCanvas.scrollOffset > 0) {
                    UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine, panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
                } else {
                    UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - GameCanvas.halfLine, panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
                }

                if (GameCanvas.scrollOffset + GameCanvas.messageBox.viewHeight < GameCanvas.messageBox.contentHeight()) {
                    UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
                } else {
                    UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
                }
            }

            GameCanvas.tickScroll();
            g.setClip(panelX + padding, drawY + padding, panelWidth - (padding << 1), panelHeight - 26 - 20 - (padding << 2));
            GameCanvas.messageBox.paint(g, panelX + padding, drawY + padding - GameCanvas.scrollOffset);
        }

        if (subMode == 0) {
            GameCanvas.paintSoftKey(g, (byte) 5);
        } else {
            GameCanvas.paintSoftKey(g, (byte) 6);
        }

        GameCanvas.paintSoftKey(g, (byte) 2);
    }

    /**
     * Help keys. In the list, 2 and 8 move and 5 or 10 opens a topic. In the text, 2 and 8 scroll
     * and 11 returns to the list.
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case 2:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                    break;
                }

                GameCanvas.scrollBy(true);
                break;
            case 5:
            case 10:
                if (subMode == 0) {
                    // Row 0 shows Checksum.introText(). Later rows use helpTexts shifted by one,
                    // so row 3 shows helpTexts[2].
                    if (GameCanvas.recordList.cursor == 0) {
                        GameCanvas.messageBox.setText(Checksum.introText());
                        GameCanvas.resetScroll();
                        subMode = 1;
                        break;
                    }

                    GameCanvas.messageBox.setText(GameStrings.helpTexts[GameCanvas.recordList.cursor - 1]);
                    GameCanvas.resetScroll();
                    subMode = 1;
                }
                break;
            case 8:
                if (subMode == 0) {
                    GameCanvas.recordList.moveCursor(key);
                    owner.playSound(17);
                    break;
                }

                GameCanvas.scrollBy(false);
                break;
            case 11:
                if (subMode == 0) {
                    screenId = 0;
                    enterScreen();
                    break;
                }

                subMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the menu fresh on the screen in screenId. The -1 marks a fresh open, so the main menu
     * resets its selection.
     */
    public void open() {
        shownScreenId = -1;
        slotIndex = 0;
        subMode = 0;
        selectedIndex = 0;
        // -1 is the initial saved position. Handlers overwrite it before any restore reads it.
        savedCursor = -1;
        enterScreen();
    }

    /**
     * Called once per tick of the game loop. It drives transitionTimer, whose countdown ends in
     * re-entering screenId or in a hand-off to owner.state 41.
     */
    public void tick() {
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }

        if (transitionTimer > 0) {
            transitionTimer--;
            // A positive timer acts on reaching 1. For example, from 5 it reaches 1 on the fourth
            // call, and enterScreen then sets it to 0.
            if (transitionTimer == 1) {
                // screenId 41 is not a screen here. It hands off to owner.state 41 and sets
                // GameCanvas.fadeStep to -7.
                if (screenId == 41) {
                    owner.state = 41;
                    GameCanvas.fadeStep = -7;
                    return;
                }

                enterScreen();
            }
        } else if (transitionTimer < 0) {
            // A negative timer only counts back up to 0, keeping the guarded key handlers blocked
            // until then.
            transitionTimer++;
        }
    }

    /**
     * Paints the background, the current screen chosen by shownScreenId, and then the owner's
     * overlay on top.
     */
    public void paint(Graphics g) {
        // With the fixed 176 by 220 panel the size test always holds, so the background is painted
        // under every screen.
        if (shownScreenId == 0 || panelWidth < 240 || panelHeight < 320) {
            owner.paintBackground(g);
        }

        switch (shownScreenId) {
            case 0:
                paintMainMenu(g);
                break;
            case 1:
                paintSummary(g);
                break;
            case 2:
                paintInventory(g);
                break;
            case 3:
                paintSettings(g);
                break;
            case 4:
                paintCrafting(g);
                break;
            case 5:
                paintBuyList(g);
                break;
            case 6:
                paintQuestList(g);
                break;
            case 7:
                paintQuestDetail(g);
                break;
            case 9:
                paintEquipment(g);
                break;
            case 10:
                paintSlotChoice(g);
                break;
            case 11:
                paintCategoryMenu(g);
                break;
            case 12:
                paintSellList(g);
                break;
            case 14:
                paintHelp(g);
                break;
            default:
                break;
        }

        owner.paintOverlay(g);
    }

    /**
     * Sends the key to the handler of the screen being shown, not to screenId, so a key pressed
     * during a switch reaches the screen that is visible.
     */
    public void keyPressed(int key) {
        switch (shownScreenId) {
            case 0:
                handleMainKey(key);
                break;
            case 1:
                handlePageKey(key);
                break;
            case 2:
                handleInventoryKey(key);
                break;
            case 3:
                handleSettingsKey(key);
                break;
            case 4:
                handleCraftKey(key);
                break;
            case 5:
                handleBuyKey(key);
                break;
            case 6:
                handleQuestListKey(key);
                break;
            case 7:
                handleQuestDetailKey(key);
                break;
            case 9:
                handleEquipmentKey(key);
                break;
            case 10:
                handleSlotChoiceKey(key);
                break;
            case 11:
                handleCategoryKey(key);
                break;
            case 12:
                handleSellKey(key);
                break;
            case 14:
                handleHelpKey(key);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {}

    /**
     * Draws a 120-pixel alignment bar of ten colour cells with end ticks, and places a marker on
     * it for the current alignment.
     */
    private void drawAlignmentBar(Graphics g, int x, int y) {
        int width = 120;
        int colorStep = 25;
        // Ten cells of 120 / 10 = 12 pixels.
        int cellWidth = width / 10;
        int height = 5;
        g.setColor(0);
        g.drawRoundRect(x - 3, y - 2, width + 5, height + 3, 6, 6);
        for (int cell = 9; cell >= 0; cell--) {
            // Red rises and blue falls across the cells: cell 0 is (25, 0, 250) and cell 9 is
            // (250, 0, 25).
            g.setColor((cell + 1) * colorStep, 0, (10 - cell) * colorStep);
            g.fillRect(x + cell * cellWidth, y, cellWidth, 5);
        }

        // The end ticks are pure blue (255) on the left and pure red (16711680) on the right,
        // matching the gradient's ends.
        g.setColor(255);
        g.fillRect(x - 1, y + 1, 1, 3);
        g.setColor(16711680);
        g.fillRect(x + width, y + 1, 1, 3);
        // This maps alignment -200 to 200 onto 0 to 120 pixels. Example: 0 lands at 60 and 100 at
        // 90. The HCENTER anchor centres the marker on that point.
        g.drawImage(ImageStore.images[GameCanvas.nameIds[4]], x + width * (Settings.alignment[0] + 200) / 400, y + (5 - ImageStore.images[GameCanvas.nameIds[4]].getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a 5 by 7 marker in the lower-right corner of an item icon: a white interior, a black
     * outline and two short black bars.
     */
    private void drawCheckmark(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 3, 5);
        g.setColor(0);
        g.drawRect(x, y, 4, 6);
        g.fillRect(x + 2, y + 2, 2, 1);
        g.fillRect(x + 2, y + 4, 2, 1);
    }

    /**
     * Draws the description pager: a popup with title label 9, the scrolled message box, and up
     * and down arrows in a bottom strip. It recomputes the popup rectangle each call.
     */
    private void drawPager(Graphics g) {
        drawWidth = 114;
        // The pager is the panel height less 72: 148 pixels for the 220-pixel panel.
        drawHeight = panelHeight - 52 - 20;
        drawX = panelX + (panelWidth - drawWidth >> 1);
        drawY = panelY + (panelHeight - drawHeight >> 1);
        GameCanvas.tickScroll();
        UiDraw.drawPopup(g, drawX, drawY, drawHeight);
        g.setColor(16777215);
        g.drawString(GameStrings.gameLabelArray[9], drawX + (drawWidth >> 1), drawY + GameCanvas.textBaseline, Graphics.TOP | Graphics.HCENTER);
        // Each arrow uses the second colour pair when the text cannot scroll further in its
        // direction.
        if (GameCanvas.scrollOffset > 0) {
            UiDraw.drawArrow(g, drawX + (drawWidth >> 1) - GameCanvas.halfLine - padding, drawY + drawHeight - GameCanvas.halfLine - (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 16776960, 0);
        } else {
            UiDraw.drawArrow(g, drawX + (drawWidth >> 1) - GameCanvas.halfLine - padding, drawY + drawHeight - GameCanvas.halfLine - (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 1, 1, 0);
        }

        if (GameCanvas.scrollOffset + GameCanvas.messageBox.viewHeight < GameCanvas.messageBox.contentHeight()) {
            UiDraw.drawArrow(g, drawX + (drawWidth >> 1) + padding, drawY + drawHeight - GameCanvas.halfLine - (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
        } else {
            UiDraw.drawArrow(g, drawX + (drawWidth >> 1) + padding, drawY + drawHeight - GameCanvas.halfLine - (GameCanvas.lineSpacing - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 4, 1, 0);
        }

        g.setColor(11189147);
        g.fillRect(drawX, drawY + drawHeight - GameCanvas.lineSpacing, drawWidth, 1);
        g.setColor(0);
        // The text is clipped between the title band and the bottom arrow strip, and shifted up by
        // the current scroll offset.
        g.setClip(drawX + padding, drawY + 20 + padding, drawWidth - (padding << 1), drawHeight - 20 - GameCanvas.lineSpacing - (padding << 1));
        GameCanvas.messageBox.paint(g, drawX + padding, drawY + 20 + padding - GameCanvas.scrollOffset);
    }

    /**
     * Draws a header row across the inner panel width: a white band with a decorative square icon,
     * an optional label after the icon, and an optional label at the right edge.
     */
    private void drawRow(Graphics g, int y, String leftText, String rightText) {
        int x = panelX + (padding << 1);
        int width = panelWidth - (padding << 2);
        // Top offset that centres the 16-pixel icon in one line.
        int iconTop = GameCanvas.lineSpacing - 16 >> 1;
        g.setColor(16777215);
        g.fillRect(x, y, width, GameCanvas.lineSpacing);
        g.setColor(8543288);
        g.drawRect(x + padding, y + iconTop, 16, 16);
        g.drawRect(x + padding + 2, y + iconTop + 2, 12, 12);
        g.drawRect(x + padding + 4, y + iconTop + 4, 8, 8);
        g.drawRect(x + padding + 5, y + iconTop + 5, 6, 6);
        g.setColor(0);
        g.drawRect(x, y, width - 1, GameCanvas.lineSpacing);
        if (leftText != null) {
            g.drawString(leftText, x + padding * 3 + 16, y + GameCanvas.textBaseline, Graphics.TOP | Graphics.LEFT);
        }

        if (rightText != null) {
            g.drawString(rightText, x + width - padding, y + GameCanvas.textBaseline, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a settings row: a top band coloured by selection over a lighter bottom band, with a
     * white icon cell showing nameIds[11] when selected and nameIds[10] otherwise.
     */
    private void drawSettingRow(Graphics g, int x, int y, boolean selected) {
        int width = panelWidth - (padding << 2);
        g.setFont(GameCanvas.fontMain);
        if (selected) {
            g.setColor(3695746);
        } else {
            g.setColor(8543288);
        }

        g.fillRect(x, y, width, GameCanvas.lineSpacing);
        g.setColor(16183003);
        g.fillRect(x, y + GameCanvas.lineSpacing, width, GameCanvas.lineSpacing);
        g.setColor(4796180);
        g.drawRect(x, y, width - 1, (GameCanvas.lineSpacing << 1) - 1);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, GameCanvas.lineSpacing - 2, GameCanvas.lineSpacing - 2);
        if (selected) {
            g.drawImage(ImageStore.images[GameCanvas.nameIds[11]], x + (GameCanvas.lineSpacing - 16 >> 1), y + (GameCanvas.lineSpacing - 16 >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageStore.images[GameCanvas.nameIds[10]], x + (GameCanvas.lineSpacing - 16 >> 1), y + (GameCanvas.lineSpacing - 16 >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds the crafting list for the current category: the products, their recipe ids, and one
     * affordability flag per row. It then sets cardIndex and the recipe text for the row under the
     * cursor. The list must already be set up and empty, since rows are only appended.
     */
    private void buildRecipeList() {
        int[] recipeIds = null;
        candidateItems = null;
        candidateIndices = null;
        itemList = null;
        candidateIdx = null;
        // The slots are emptied on every rebuild, including after a craft and when backing out of
        // the slots.
        slotItems = new Item[2];
        // A craftLevel of 0 or a missing inventory leaves itemList, affordable and candidateIdx
        // null. Callers test itemList for null before using any of them.
        if (Settings.craftLevel != 0 && Settings.inventory != null) {
            // categories 9, 10 and 11 list every recipe, the others only unlocked ones
            boolean checkUnlock;
            if (category != 9 && category != 10 && category != 11) {
                checkUnlock = true;
            } else {
                checkUnlock = false;
            }

            // Recipes come in the order recipesFor returns. Rows, itemList, recipeIds and
            // candidateIdx all keep that order.
            int[] categoryRecipes = Checksum.recipesFor(category);
            for (int i = 0; i < categoryRecipes.length; i++) {
                Item product;
                // Products of recipe ids below 88, other than 3, are built with attribute -10 and
                // quality -20. Recipe 3 and ids from 88 up use 5 and 15.
                if (categoryRecipes[i] < 88 && categoryRecipes[i] != 3) {
                    product = new Item(Recipes.products[categoryRecipes[i]][0], (byte) -10, (byte) -20, (byte) Recipes.products[categoryRecipes[i]][1], 1);
                } else {
                    product = new Item(Recipes.products[categoryRecipes[i]][0], (byte) 5, (byte) 15, (byte) Recipes.products[categoryRecipes[i]][1], 1);
                }

                if (!checkUnlock || Checksum.isUnlocked(product)) {
                    recipeIds = UiDraw.appendInt(recipeIds, categoryRecipes[i]);
                    itemList = UiDraw.appendItem(itemList, product);
                }
            }

            // affordable stays null when no recipe is listed. It is otherwise one flag per row,
            // parallel to itemList.
            affordable = null;
            if (itemList == null) {
                return;
            }

            // Every flag starts false and is set true only when a check below finds enough
            // materials.
            affordable = new boolean[itemList.length];
            for (int i = affordable.length - 1; i >= 0; i--) {
                affordable[i] = false;
            }

            if (Settings.inventory != null) {
                for (int i = itemList.length - 1; i >= 0; i--) {
                    Item first = Recipes.ingredients[recipeIds[i]][0];
                    Item second = Recipes.ingredients[recipeIds[i]][1];
                    // Outside categories 9 to 11 a recipe must also meet its product's
                    // requirements to be affordable. In those three categories this check is
                    // skipped as well.
                    if (!checkUnlock || Checksum.meetsRequirement(itemList[i])) {
                        // When both parts are the same ingredient, one stack must cover both: for
                        // counts of 2 and 1, a held count of 3 or more.
                        if (Item.compare(first, second) == 0) {
                            int found = UiDraw.indexOf(Settings.inventory, first);
                            if (found >= 0 && Settings.inventory[found].count >= first.count + second.count) {
                                affordable[i] = true;
                            }
                        } else if (recipeIds[i] >= 124 && recipeIds[i] <= 128) {
                            // For recipes 124 to 128, each sufficient stack of the first
                            // ingredient sets the second's quality to min(2, level / 3) before the
                            // search. This writes into the shared Recipes.ingredients object, so
                            // later reads see the last value set here.
                            for (int a = Settings.inventory.length - 1; a >= 0; a--) {
                                if (Item.compare(Settings.inventory[a], first) == 0 && Settings.inventory[a].count >= first.count) {
                                    second.quality = (byte) Math.min(2, Settings.inventory[a].level / 3);
                                    for (int b = Settings.inventory.length - 1; b >= 0; b--) {
                                        if (Item.compare(Settings.inventory[b], second) == 0 && Settings.inventory[b].count >= second.count) {
                                            affordable[i] = true;
                                            break;
                                        }
                                    }

                                    if (affordable[i]) {
                                        break;
                                    }
                                }
                            }
                        } else if (recipeIds[i] >= 129 && recipeIds[i] <= 133) {
                            // For recipes 129 to 133, any sufficient stack of each ingredient is
                            // enough. Each part is searched over the whole inventory.
                            for (int a = Settings.inventory.length - 1; a >= 0; a--) {
                                if (Item.compare(Settings.inventory[a], first) == 0 && Settings.inventory[a].count >= first.count) {
                                    for (int b = Settings.inventory.length - 1; b >= 0; b--) {
                                        if (Item.compare(Settings.inventory[b], second) == 0 && Settings.inventory[b].count >= second.count) {
                                            affordable[i] = true;
                                            break;
                                        }
                                    }

                                    if (affordable[i]) {
                                        break;
                                    }
                                }
                            }
                        } else if (recipeIds[i] != 0 && recipeIds[i] != 1) {
                            // Recipe 3 pairs attributes that sum to 3: a first stack with
                            // attribute 1 needs a second with attribute 2. Like the quality above,
                            // this writes into the shared ingredient object.
                            if (recipeIds[i] == 3) {
                                for (int a = Settings.inventory.length - 1; a >= 0; a--) {
                                    if (Item.compare(Settings.inventory[a], first) == 0 && Settings.inventory[a].count >= first.count) {
                                        second.attribute = (byte) (3 - Settings.inventory[a].attribute);
                                        for (int b = Settings.inventory.length - 1; b >= 0; b--) {
                                            if (Item.compare(Settings.inventory[b], second) == 0 && Settings.inventory[b].count >= second.count) {
                                                affordable[i] = true;
                                                break;
                                            }
                                        }

                                        if (affordable[i]) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The remaining recipes, except 0 and 1, check the first matching
                                // stack of each ingredient as found by indexOf.
                                int foundFirst = UiDraw.indexOf(Settings.inventory, first);
                                if (foundFirst >= 0 && Settings.inventory[foundFirst].count >= first.count) {
                                    int foundSecond = UiDraw.indexOf(Settings.inventory, second);
                                    if (foundSecond >= 0 && Settings.inventory[foundSecond].count >= second.count) {
                                        affordable[i] = true;
                                    }
                                }
                            }
                        } else {
                            // Recipes 0 and 1 check the second ingredient with the same
                            // skill-based quality limit that refreshMaterialList applies as filter
                            // 2.
                            int foundFirst = UiDraw.indexOf(Settings.inventory, first);
                            if (foundFirst >= 0 && Settings.inventory[foundFirst].count >= first.count) {
                                for (int b = Settings.inventory.length - 1; b >= 0; b--) {
                                    if (Item.compare(Settings.inventory[b], second) == 0) {
                                        byte skill = Checksum.skillLevel(0, Settings.inventory[b].attribute);
                                        if ((skill >= 5 && Settings.inventory[b].quality == 2
                                                || skill >= 3 && Settings.inventory[b].quality == 1 || Settings.inventory[b].quality == 0)
                                                && Settings.inventory[b].count >= second.count) {
                                            affordable[i] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Slot selection restarts at slot 0 for the next material pick.
            GameCanvas.selectedOption = 0;
            for (int i = 0; i < itemList.length; i++) {
                candidateIdx = UiDraw.appendInt(candidateIdx, recipeIds[i]);
                labels[0] = Checksum.nameOf(itemList[i]);
                GameCanvas.recordList.addRow(i, labels, textWidths);
            }

            // Uses the row under recordList.cursor at the time of the call. handleCraftKey
            // restores its saved cursor and reads cardIndex again afterwards when it needs the
            // saved row.
            cardIndex = recipeIds[GameCanvas.recordList.cursor];
            recipeText.setText(describeRecipe(Recipes.ingredients[cardIndex][0], Recipes.ingredients[cardIndex][1], itemList[GameCanvas.recordList.cursor]));
            return;
        }
    }

    /**
     * Builds the ingredient text for a recipe. Each ingredient shows its name (or partNames[2] for
     * the second part of product id 6) and count, and parts the player lacks are wrapped in %c1%
     * and %c% markers. The parts are joined by %n% and end with %p%. Requirements are appended for
     * products whose level is not -10. The first two branches read Settings.inventory.length, so
     * the inventory must exist; buildRecipeList only lists recipes when it does.
     */
    public String describeRecipe(Item first, Item second, Item product) {
        String prefix = "";
        Checksum.toolLevel(0);
        String text;
        // For product 6 the second part follows recipe 3's rule: it must have attribute 3 minus
        // that of a sufficient first stack. The branch writes that attribute into the shared
        // ingredient object while searching.
        if (product.id == 6) {
            boolean haveFirst = false;
            for (int i = Settings.inventory.length - 1; i >= 0; i--) {
                if (Item.compare(Settings.inventory[i], first) == 0 && Settings.inventory[i].count >= first.count) {
                    haveFirst = true;
                    break;
                }
            }

            if (haveFirst) {
                boolean haveSecond = false;
                text = new StringBuffer().append(prefix).append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count).append("%n%")
                        .toString();
                for (int i = Settings.inventory.length - 1; i >= 0; i--) {
                    if (Item.compare(Settings.inventory[i], first) == 0 && Settings.inventory[i].count >= first.count) {
                        second.attribute = (byte) (3 - Settings.inventory[i].attribute);
                        for (int j = Settings.inventory.length - 1; j >= 0; j--) {
                            if (Item.compare(Settings.inventory[j], second) == 0 && Settings.inventory[j].count >= second.count) {
                                haveSecond = true;
                                text = new StringBuffer().append(text).append(GameStrings.partNames[2]).append(" \u00d7 ").append(second.count)
                                        .append("%p%").toString();
                                break;
                            }
                        }
                    }

                    if (haveSecond) {
                        break;
                    }
                }

                // If no first stack has a matching partner, the second part is marked as lacking.
                if (!haveSecond) {
                    text = new StringBuffer().append(text).append("%c1%").append(GameStrings.partNames[2]).append(" \u00d7 ").append(second.count)
                            .append("%c%%p%").toString();
                }
            } else {
                // Without a sufficient first stack, the first part is marked, and the second is
                // checked against the template as it stands.
                String firstLine = new StringBuffer().append(prefix).append("%c1%").append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count)
                        .append("%c%").append("%n%").toString();
                boolean haveSecond = false;
                for (int i = Settings.inventory.length - 1; i >= 0; i--) {
                    if (Item.compare(Settings.inventory[i], second) == 0 && Settings.inventory[i].count >= second.count) {
                        haveSecond = true;
                        break;
                    }
                }

                if (haveSecond) {
                    text = new StringBuffer().append(firstLine).append(GameStrings.partNames[2]).append(" \u00d7 ").append(second.count).append("%p%")
                            .toString();
                } else {
                    text = new StringBuffer().append(firstLine).append("%c1%").append(GameStrings.partNames[2]).append(" \u00d7 ").append(second.count)
                            .append("%c%%p%").toString();
                }
            }
        } else if (product.level == -10) {
            // Products at level -10 check each part on its own, searching the whole inventory for
            // any stack that covers its count.
            boolean haveFirst = false;
            for (int i = Settings.inventory.length - 1; i >= 0; i--) {
                if (Item.compare(Settings.inventory[i], first) == 0 && Settings.inventory[i].count >= first.count) {
                    haveFirst = true;
                    break;
                }
            }

            String firstLine;
            if (haveFirst) {
                firstLine = new StringBuffer().append(prefix).append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count).append("%n%")
                        .toString();
            } else {
                firstLine = new StringBuffer().append(prefix).append("%c1%").append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count)
                        .append("%c%").append("%n%").toString();
            }

            boolean haveSecond = false;
            for (int i = Settings.inventory.length - 1; i >= 0; i--) {
                if (Item.compare(Settings.inventory[i], second) == 0 && Settings.inventory[i].count >= second.count) {
                    haveSecond = true;
                    break;
                }
            }

            if (haveSecond) {
                text = new StringBuffer().append(firstLine).append(Checksum.nameOf(second)).append(" \u00d7 ").append(second.count).append("%p%")
                        .toString();
            } else {
                text = new StringBuffer().append(firstLine).append("%c1%").append(Checksum.nameOf(second)).append(" \u00d7 ").append(second.count)
                        .append("%c%%p%").toString();
            }
        } else {
            // Other products use indexOf. A recipe with the same ingredient twice shows one
            // combined part, needing first.count + second.count in a single stack.
            int foundFirst = UiDraw.indexOf(Settings.inventory, first);
            if (Item.compare(first, second) == 0) {
                if (foundFirst >= 0 && Settings.inventory[foundFirst].count >= first.count + second.count) {
                    text = new StringBuffer().append(prefix).append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count + second.count)
                            .append("%n%").toString();
                } else {
                    text = new StringBuffer().append(prefix).append("%c1%").append(Checksum.nameOf(first)).append(" \u00d7 ")
                            .append(first.count + second.count).append("%c%").append("%n%").toString();
                }
            } else {
                String firstLine;
                if (foundFirst >= 0 && Settings.inventory[foundFirst].count >= first.count) {
                    firstLine = new StringBuffer().append(prefix).append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count).append("%n%")
                            .toString();
                } else {
                    firstLine = new StringBuffer().append(prefix).append("%c1%").append(Checksum.nameOf(first)).append(" \u00d7 ").append(first.count)
                            .append("%c%").append("%n%").toString();
                }

                int foundSecond = UiDraw.indexOf(Settings.inventory, second);
                if (foundSecond >= 0 && Settings.inventory[foundSecond].count >= second.count) {
                    text = new StringBuffer().append(firstLine).append(Checksum.nameOf(second)).append(" \u00d7 ").append(second.count).append("%p%")
                            .toString();
                } else {
                    text = new StringBuffer().append(firstLine).append("%c1%").append(Checksum.nameOf(second)).append(" \u00d7 ").append(second.count)
                            .append("%c%%p%").toString();
                }
            }
        }

        // Only products whose level is not -10 list requirements. A null requirement set, or a
        // null formatted result, leaves the text as built.
        if (product.level != -10) {
            if (Checksum.requirementsOf(product) == null) {
                return text;
            }

            // Requirements follow the ingredients under detailLabels[10], separated by %n%.
            String requirements = Checksum.formatRequirements(Checksum.requirementsOf(product), true);
            if (requirements != null) {
                text = new StringBuffer().append(text).append(GameStrings.detailLabels[10]).append("%n%").append(requirements).toString();
            }
        }

        return text;
    }
}
