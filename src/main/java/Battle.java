import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The three table games: 0 cards, 1 the wheel, 2 dice. The frame takes the stake from the gold, pays
 * out, counts the money lines, experience, mood and achievements, draws the table with its dealer and
 * leaves; each game has its own update, draw and touch, called by page. Screen 100 is choosing a bet,
 * 103 a round in play, 0 (cards) choosing what to do with the hand.
 * Cards is blackjack: closest to 21 without going over wins 1:1, an ace and a ten-card dealt first
 * (blackjack) 3:2, a tie gives the stake back; the dealer draws to 17.
 * Dice are a craps table's plain bets on the total of two dice: the field, 7 and 11 are settled by the
 * next roll; big 6 and big 8 (items 39, 40) stay until their number (1:1) or a 7 comes.
 * The wheel has one zero; its bets are the rows of Pending.itemData. A bet covering n numbers pays 36 / n - 1 to 1; chips go
 * on any bets, then the wheel stops on a number drawn and settles them all.
 */
public final class Battle {
    public int screen;
    public int page;
    public int selectedItem;
    public int targetMode = -1;
    public Animation moodAnim;
    public boolean isChallenge;
    // where the dealer stands on the screen: added to its own position (0, 0)
    public int[] offset = {GameCanvas.screenWidth / 2, 100};
    private GameWorld world;
    private int venue;
    private Vector dealers = new Vector();
    private Dialog dealer;
    // the stake on the table; the last round's gain (stake left out) and what it says
    int bet;
    private int won;
    private String result;
    private int streak;
    private int timer;
    // an achievement only the last round's game knows of (best hand, single number, ...), or -1
    private int special = -1;
    private boolean touching;
    private static int[] rounds = new int[3];
    // by game: first win, 3 and 5 wins in a row, $1,000 and $10,000 in one round, $100,000 in total, 100 rounds
    private static final byte[][] GOALS = {{14, 15, 16, 18, 19, 20, 21}, {22, 24, -1, 25, 26, 27, 28}, {29, 32, 33, 34, 35, 36, 37}};
    private static final int[] FELTS = {0x205020, 0x204060, 0x502040};

    // Cards: the bets to choose from, the deck, the hands ([0] the player's, [1] the dealer's), hit (0) or stand (1)
    private static final int[] BETS = {1, 5, 10, 25, 50, 100, 250, 500, 1000, 5000, 10000, 50000, 100000};
    private int[] deck = new int[52];
    private int dealt;
    int[][] hands = new int[2][12];
    int[] counts = new int[2];
    private int choice;
    private Animation card;

    // Dice: the bets (items) in the order the arrow keys go, the totals each wins on, what each pays n:1
    private static final byte[] DICE = {0, 1, 2, 39, 40};
    private static final byte[][] WINS = {{2, 3, 4, 9, 10, 11, 12}, {7}, {11}, {6}, {8}};
    private static final int[] PAYS = {1, 4, 15, 1, 1};
    private static final int CHIP = 10;
    int[] dice = new int[2];
    // Wheel: the stakes on its bets, the chip's value (BETS), the number drawn last (-1 none yet), a spin's frames, the pockets in order
    int[] stakes = new int[Pending.itemData.length];
    private int chip;
    int number = -1;
    private static final int SPIN = 50;
    private static final byte[] POCKETS = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31,
        9, 22, 18, 29, 7, 28, 12, 35, 3, 26};

    public Battle(GameWorld world, int kind, int venue, boolean challenge) {
        this.world = world;
        this.page = kind;
        this.venue = venue;
        this.isChallenge = challenge;
        this.screen = 100;
        // the dealer and the tables' sheets: cards, wheel, dice, chips, mood (a challenge comes with none loaded)
        Pending.openArchive(1);
        int[] sheets = {4, 23, 24, 25, 26, 27};
        for (int i = 0; i < sheets.length; i++) {
            if (GameWorld.sprites[sheets[i]] == null) {
                GameWorld.sprites[sheets[i]] = new Animation(Pending.spriteData[sheets[i]]);
            }
        }
        Pending.closeArchive();
        dealer = Dialog.spawn(1, 0, 0);
        dealer.setType(4);
        dealer.anim.set(2, 0);
        dealers.addElement(dealer);
        moodAnim = new Animation(GameWorld.sprites[27]);
        card = new Animation(GameWorld.sprites[23 + page]);
    }

    // what a wheel bet pays to 1
    public static String itemName(int item) {
        return String.valueOf(36 / (Pending.itemData[item].length - 6) - 1);
    }

    public boolean hasAchievement(int id) {
        switch (Pending.indexOf(GOALS[page], id)) {
            case 0:
                return won > 0;
            case 1:
                return streak >= 3;
            case 2:
                return streak >= 5;
            case 3:
                return won >= 1000;
            case 4:
                return won >= 10000;
            case 5:
                return world.itemCounts[2 * page] >= 100000;
            case 6:
                return rounds[page] >= 100;
            default:
                return id == special;
        }
    }

    public void update() {
        world.showHint(6 + page);
        GameWorld.hudFlags |= screen == 103 ? 1 : 3;
        dealer.anim.tick(60);
        moodAnim.tick(60);
        // with no gold and nothing on the table the game is over
        if (Pending.consumeKey(128) || screen == 100 && bet == 0 && world.gold == 0 && ++timer > 25) {
            leave();
        } else if (page == 0) {
            updateCards();
        } else if (page == 1) {
            updateWheel();
        } else if (page == 2) {
            updateDice();
        }
    }

    // takes a stake from the gold; a stake above it is refused. The first one tells of the help key
    private boolean placeBet(int amount) {
        // a popup shown now (the bet refused, or the hint) takes the touch's release
        if (amount > world.gold) {
            world.showMessage(Pending.getString(237));
            touching = false;
            return false;
        }
        world.addGold(-amount, false);
        bet += amount;
        world.showHint(9 + page);
        touching &= world.popup == null;
        return true;
    }

    // ends a round: payout comes back to the gold, stake included
    private void settle(int payout) {
        won = payout - bet;
        world.addGold(payout, false);
        world.itemCounts[2 * page + (won > 0 ? 0 : 1)] += Math.abs(won);
        if (won < 0) {
            streak = 0;
        } else if (won > 0) {
            streak++;
        }
        rounds[page]++;
        bet = 0;
        timer = 0;
        screen = 100;
        result = Pending.formatString(won > 0 ? 239 : won < 0 ? 240 : 241, new String[]{Pending.formatNumber(Math.abs(won))});
        dealer.anim.set(2, 0);
        moodAnim.set(won > 0 ? 1 : won < 0 ? 2 : 0, 0);
        world.changeHealth(won > 0 ? 20 : won < 0 ? -20 : 0);
        if (won > 0 && !isChallenge) {
            world.addExperience(won);
        }
        world.checkAchievements();
    }

    // a stake left on the table is lost
    private void leave() {
        world.itemCounts[2 * page + 1] += bet;
        if (!isChallenge) {
            world.leaveBattle();
            return;
        }
        // the saved game comes back with the challenge menu open on this game
        Pending.pendingChallenge = -1;
        Pending.pendingEpisode = -1;
        Pending.resumeMenuIndex = page;
        Pending.pauseSelection = Pending.pauseMenu.selected;
        Pending.transitionDelay = 50;
    }

    public void draw(Graphics g) {
        int middle = GameCanvas.screenWidth / 2;
        Pending.clear(g, FELTS[venue % FELTS.length]);
        Pending.drawText(1, g, Pending.getString(38 + page), middle, 34, Graphics.HCENTER | Graphics.TOP);
        Dialog[] shown = GameWorld.sortVisible(dealers);
        for (int i = 0; i < shown.length; i++) {
            shown[i].draw(g, offset[0], offset[1]);
        }
        moodAnim.draw(g, 20, 222);
        if (page == 0) {
            drawCards(g);
        } else if (page == 1) {
            drawWheel(g);
        } else if (page == 2) {
            drawDice(g);
        }
        if (bet > 0) {
            Pending.drawText(3, g, "$" + Pending.formatNumber(bet), middle, 242, Graphics.HCENTER | Graphics.TOP);
        }
        if (result != null && screen == 100) {
            Pending.drawText(3, g, result, middle, 166, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void onPointer(int x, int y, boolean pressed) {
        if (pressed && !touching) {
            if (y < 28 && x > GameCanvas.screenWidth - 28) {
                Pending.pressKey(4096);
            } else if (y > GameCanvas.screenHeight - 24 && x > GameCanvas.screenWidth - 48) {
                Pending.pressKey(128);
            } else if (page == 0) {
                touchCards(x, y);
            } else if (page == 1) {
                touchWheel(x, y);
            } else if (page == 2) {
                touchDice(x, y);
            }
        }
        touching = pressed;
    }

    // Cards

    // a hand's value: aces count 1, one of them 11 where that makes no more than 21
    static int value(int[] hand, int count) {
        int sum = 0;
        boolean ace = false;
        for (int i = 0; i < count; i++) {
            sum += Math.min(hand[i] % 13 + 1, 10);
            ace |= hand[i] % 13 == 0;
        }
        return ace && sum <= 11 ? sum + 10 : sum;
    }

    private boolean natural(int who) {
        return counts[who] == 2 && value(hands[who], 2) == 21;
    }

    // what the finished hands pay back, stake included
    int payout() {
        int mine = value(hands[0], counts[0]);
        int theirs = value(hands[1], counts[1]);
        if (natural(0) != natural(1)) {
            return natural(0) ? bet * 5 / 2 : 0;
        }
        return mine > 21 ? 0 : theirs > 21 || mine > theirs ? 2 * bet : mine == theirs ? bet : 0;
    }

    private void deal(int who) {
        hands[who][counts[who]++] = deck[dealt++];
    }

    private void updateCards() {
        if (screen == 100) {
            if (Pending.consumeKey(1) || Pending.consumeKey(8)) {
                selectedItem = Math.min(selectedItem + 1, BETS.length - 1);
            } else if (Pending.consumeKey(2) || Pending.consumeKey(4)) {
                selectedItem = Math.max(selectedItem - 1, 0);
            } else if (Pending.consumeActionKey() && placeBet(BETS[selectedItem])) {
                // a shuffled deck, two cards each; the dealer's second stays hidden while the player chooses
                for (int i = 0; i < 52; i++) {
                    int j = Pending.randomInt(i + 1);
                    deck[i] = deck[j];
                    deck[j] = i;
                }
                dealt = 0;
                counts[0] = 0;
                counts[1] = 0;
                deal(0);
                deal(1);
                deal(0);
                deal(1);
                choice = 0;
                dealer.anim.set(14, 1);
                special = natural(0) ? 17 : -1;
                screen = natural(0) || natural(1) ? 103 : 0;
            }
        } else if (screen == 0) {
            if (Pending.consumeKey(1) || Pending.consumeKey(2) || Pending.consumeKey(4) || Pending.consumeKey(8)) {
                choice ^= 1;
            } else if (Pending.consumeActionKey()) {
                if (choice == 0) {
                    deal(0);
                }
                if (choice == 1 || value(hands[0], counts[0]) >= 21) {
                    screen = 103;
                }
            }
        } else if (++timer % 10 == 0) {
            // the dealer draws to 17 against a hand still standing
            if (value(hands[0], counts[0]) <= 21 && !natural(0) && value(hands[1], counts[1]) < 17) {
                deal(1);
            } else {
                settle(payout());
            }
        }
    }

    private void drawCards(Graphics g) {
        int middle = GameCanvas.screenWidth / 2;
        for (int who = 0; who < 2; who++) {
            int y = who == 0 ? 222 : 150;
            int step = Math.min(28, 180 / Math.max(1, counts[who]));
            int x = middle - (counts[who] - 1) * step / 2;
            boolean hidden = who == 1 && screen == 0;
            for (int i = 0; i < counts[who]; i++, x += step) {
                int rank = hands[who][i] % 13;
                card.set(hidden && i == 1 ? 1 : 0, 0);
                card.draw(g, x, y);
                if (!hidden || i == 0) {
                    Pending.drawText(0, g, rank == 0 ? "A" : rank > 9 ? "JQK".substring(rank - 10, rank - 9) : String.valueOf(rank + 1), x, y - 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            if (counts[who] > 0 && !hidden) {
                Pending.drawText(1, g, String.valueOf(value(hands[who], counts[who])), middle + 100, y - 17, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (screen == 100) {
            Pending.drawText(1, g, "<  $" + Pending.formatNumber(BETS[selectedItem]) + "  >", middle, 242, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; screen == 0 && i < 2; i++) {
            Pending.drawText(i == choice ? 3 : 1, g, Pending.getString(242 + i), middle, 262 + 16 * i, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // the bet's ends lower and raise it, the choices choose; the rest of the table deals or confirms
    private void touchCards(int x, int y) {
        int third = GameCanvas.screenWidth / 3;
        if (screen == 0 && y >= 262 && y < 294) {
            choice = (y - 262) / 16;
        }
        Pending.pressKey(screen == 100 && y >= 236 && y < 260 && x < third ? 4 : screen == 100 && y >= 236 && y < 260 && x > 2 * third ? 8 : 16);
    }

    // Wheel

    static boolean covers(int item, int number) {
        for (int i = 6; i < Pending.itemData[item].length; i++) {
            if (Pending.itemData[item][i] == number) {
                return true;
            }
        }
        return false;
    }

    // what the bets on the table pay back for the number drawn, stakes included
    int wheelPayout(int number) {
        int sum = 0;
        for (int i = 0; i < stakes.length; i++) {
            if (covers(i, number)) {
                sum += stakes[i] * (Integer.parseInt(itemName(i)) + 1);
            }
        }
        return sum;
    }

    // the nearest spot from this one in a direction (0 up, 1 down, 2 left, 3 right), or this one: by the middles' distance that way
    // and four times the distance across to the spot's side; of those alike, the one whose middle is least aside
    static int nextSpot(int from, int direction) {
        int[] a = Pending.itemData[from];
        int axis = direction < 2 ? 1 : 0;
        int found = from;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < Pending.itemData.length; i++) {
            int[] b = Pending.itemData[i];
            int along = (b[axis] + b[axis + 2] / 2 - a[axis] - a[axis + 2] / 2) * (direction % 2 == 0 ? -1 : 1);
            int aside = Math.abs(b[1 - axis] + b[3 - axis] / 2 - a[1 - axis] - a[3 - axis] / 2);
            int score = (along + 4 * Math.max(0, aside - b[3 - axis] / 2)) * 64 + aside;
            if (along > 0 && score < best) {
                found = i;
                best = score;
            }
        }
        return found;
    }

    // the spot at a point: of those whose area holds it, the one whose middle is nearest; -1 none
    static int spotAt(int x, int y) {
        int found = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < Pending.itemData.length; i++) {
            int[] spot = Pending.itemData[i];
            int distance = Math.abs(spot[0] + spot[2] / 2 - x) + Math.abs(spot[1] + spot[3] / 2 - y);
            if (x >= spot[0] && x < spot[0] + spot[2] && y >= spot[1] && y < spot[1] + spot[3] && distance < best) {
                found = i;
                best = distance;
            }
        }
        return found;
    }

    // screen 100: up/down change the chip, fire takes it to the table (targetMode 0), where the arrows move it and fire places it;
    // the left soft key or # spins. Screen 103: the wheel spins; the left soft key skips to its end
    private void updateWheel() {
        if (screen == 103) {
            GameWorld.hudFlags |= 2;
            if (Pending.consumeKey(64)) {
                timer = SPIN;
            }
            if (++timer >= SPIN) {
                special = stakes[number] > 0 ? 23 : -1;
                settle(wheelPayout(number));
                stakes = new int[stakes.length];
            }
        } else if ((Pending.consumeKey(64) | Pending.consumeKey(8192)) && bet > 0) {
            number = Pending.randomInt(37);
            targetMode = -1;
            timer = 0;
            screen = 103;
            dealer.anim.set(14, 1);
        } else if (targetMode == -1) {
            if (Pending.consumeKey(1)) {
                chip = Math.min(chip + 1, BETS.length - 1);
            } else if (Pending.consumeKey(2)) {
                chip = Math.max(chip - 1, 0);
            } else if (Pending.consumeKey(16)) {
                targetMode = 0;
            }
        } else if (Pending.consumeKey(16)) {
            if (placeBet(BETS[chip])) {
                stakes[selectedItem] += BETS[chip];
                result = Pending.getString(236);
            }
            targetMode = -1;
        } else {
            for (int direction = 0; direction < 4; direction++) {
                if (Pending.consumeKey(1 << direction)) {
                    selectedItem = nextSpot(selectedItem, direction);
                }
            }
        }
    }

    private void drawWheel(Graphics g) {
        // the wheel turns until the pocket drawn stands under the pointer at the top
        int left = screen == 103 ? SPIN - timer : 0;
        int turn = 85 - Math.max(0, Pending.indexOf(POCKETS, number)) * 360 / 37 + left * left;
        for (int i = 0; i < 37; i++) {
            g.setColor(Pending.itemData[POCKETS[i]][4]);
            g.fillArc(12, 42, 68, 68, turn + i * 360 / 37, 10);
        }
        g.setColor(0x604020);
        g.fillArc(28, 58, 36, 36, 0, 360);
        g.setColor(0xffffff);
        g.fillTriangle(41, 38, 51, 38, 46, 48);
        if (screen == 100 && number >= 0) {
            Pending.drawText(1, g, String.valueOf(number), 46, 76, Graphics.HCENTER | Graphics.VCENTER);
        }
        // the chip's value
        g.setColor(0xf0c000);
        g.fillArc(188, 48, 24, 24, 0, 360);
        Pending.drawText(targetMode == -1 ? 3 : 1, g, "$" + Pending.formatNumber(BETS[chip]), 200, 86, Graphics.HCENTER | Graphics.VCENTER);
        // the table, its chips, the number drawn and the chip in hand
        for (int i = 0; i < Pending.itemData.length; i++) {
            int[] spot = Pending.itemData[i];
            int numbers = spot.length - 6;
            if (spot[4] != -1) {
                g.setColor(spot[4]);
                g.fillRect(spot[0], spot[1], spot[2], spot[3]);
                g.setColor(0xe0e0e0);
                g.drawRect(spot[0], spot[1], spot[2], spot[3]);
                String label = spot[5] == 1 ? spot[6] + (numbers > 1 ? "-" + spot[5 + numbers] : "") : spot[5] == 2 ? itemName(i) + ":1"
                        : spot[5] > 2 ? Pending.getString(spot[5]) : "";
                Pending.drawText(1, g, label, spot[0] + spot[2] / 2 + 1, spot[1] + spot[3] / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        for (int i = 0; i < stakes.length; i++) {
            if (stakes[i] > 0) {
                drawChip(g, i, 0xf0c000);
            }
        }
        g.setColor(0xffff00);
        if (screen == 100 && number >= 0) {
            int[] spot = Pending.itemData[number];
            g.drawRect(spot[0] + 1, spot[1] + 1, spot[2] - 2, spot[3] - 2);
        }
        if (targetMode != -1) {
            int[] spot = Pending.itemData[selectedItem];
            g.drawRect(spot[0], spot[1], spot[2], spot[3]);
            drawChip(g, selectedItem, 0xffffff);
        }
    }

    private static void drawChip(Graphics g, int item, int colour) {
        int[] spot = Pending.itemData[item];
        g.setColor(colour);
        g.fillArc(spot[0] + spot[2] / 2 - 4, spot[1] + spot[3] / 2 - 4, 9, 9, 0, 360);
        g.setColor(0);
        g.drawArc(spot[0] + spot[2] / 2 - 4, spot[1] + spot[3] / 2 - 4, 9, 9, 0, 360);
    }

    // the wheel and the left soft key spin or skip, the chip's upper and lower half change it, a spot on the table takes the chip there
    private void touchWheel(int x, int y) {
        int spot = spotAt(x, y);
        if (x < 84 && y < 112 || x < 48 && y > GameCanvas.screenHeight - 24) {
            Pending.pressKey(64);
        } else if (x >= 168 && y < 112) {
            targetMode = -1;
            Pending.pressKey(y < 66 ? 1 : 2);
        } else if (spot != -1 && screen == 100) {
            selectedItem = spot;
            targetMode = 0;
            Pending.pressKey(16);
        }
    }

    // Dice

    // what a bet on the table (its place in DICE) gets back from a roll, stake included; -1: it stays
    static int diceReturn(int at, int stake, int total) {
        boolean wins = Pending.indexOf(WINS[at], total) >= 0;
        return !wins && DICE[at] > 2 && total != 7 ? -1 : wins ? stake * (PAYS[at] + 1) : 0;
    }

    private void updateDice() {
        int at = Pending.indexOf(DICE, selectedItem);
        if (screen == 100) {
            // up goes to the field, down to the row below it; left and right go along the spots
            if (Pending.consumeKey(1)) {
                selectedItem = DICE[0];
            } else if (Pending.consumeKey(2)) {
                selectedItem = DICE[Math.max(at, 1)];
            } else if (Pending.consumeKey(4)) {
                selectedItem = DICE[Math.max(at - 1, 0)];
            } else if (Pending.consumeKey(8)) {
                selectedItem = DICE[Math.min(at + 1, DICE.length - 1)];
            } else if (Pending.consumeKey(16) && placeBet(CHIP)) {
                stakes[at] += CHIP;
            } else if ((Pending.consumeKey(64) || Pending.consumeKey(8192)) && bet > 0) {
                dice[0] = Pending.randomInt(6) + 1;
                dice[1] = Pending.randomInt(6) + 1;
                timer = 0;
                dealer.anim.set(14, 1);
                screen = 103;
            }
        } else if (++timer > 20 || Pending.consumeActionKey()) {
            settleDice();
        }
    }

    // the bets the roll decides are settled together; big 6 and 8 left standing stay on the table
    private void settleDice() {
        int stake = 0;
        int payout = 0;
        special = -1;
        for (int i = 0; i < DICE.length; i++) {
            int back = diceReturn(i, stakes[i], dice[0] + dice[1]);
            if (stakes[i] > 0 && back >= 0) {
                stake += stakes[i];
                payout += back;
                stakes[i] = 0;
                // a win on big 6 or big 8: achievements 30, 31
                special = back > 0 && i > 2 ? 27 + i : special;
            }
        }
        int left = bet - stake;
        if (stake == 0) {
            rounds[page]++;
            result = null;
            screen = 100;
        } else {
            bet = stake;
            settle(payout);
        }
        bet = left;
    }

    // a bet's spot: the field across the top row, 7, 11, 6 and 8 below it
    private static int[] spot(int at) {
        return at == 0 ? new int[]{6, 258, 228} : new int[]{6 + 57 * (at - 1), 277, 57};
    }

    private void drawDice(Graphics g) {
        int middle = GameCanvas.screenWidth / 2;
        for (int i = 0; i < 2 && dice[0] > 0; i++) {
            // the table's own sheet, a die here
            card.draw(g, middle - 20 + 40 * i, 150);
            Pending.drawText(0, g, String.valueOf(screen == 103 ? (dice[i] + timer / 2 + 3 * i) % 6 + 1 : dice[i]), middle - 20 + 40 * i, 136,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (screen == 100 && dice[0] > 0) {
            Pending.drawText(1, g, String.valueOf(dice[0] + dice[1]), middle + 70, 136, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int at = 0; at < DICE.length; at++) {
            int[] box = spot(at);
            g.setColor(stakes[at] > 0 ? 0x408040 : 0x306030);
            g.fillRect(box[0], box[1], box[2] - 1, 18);
            g.setColor(DICE[at] == selectedItem && screen == 100 ? 0xffff00 : 0xc0c0c0);
            g.drawRect(box[0], box[1], box[2] - 2, 17);
            StringBuffer label = new StringBuffer();
            for (int i = 0; i < WINS[at].length; i++) {
                label.append(i > 0 ? " " : "").append(WINS[at][i]);
            }
            if (stakes[at] > 0) {
                label.append(" $").append(Pending.formatNumber(stakes[at]));
            }
            Pending.drawText(1, g, label.toString(), box[0] + box[2] / 2, box[1] + 9, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // tapping a spot chooses it, tapping the chosen one places a chip; the rest of the table rolls or skips the roll
    private void touchDice(int x, int y) {
        int at = y >= 258 && y < 296 ? (y < 277 ? 0 : Math.min(4, 1 + Math.max(0, x - 6) / 57)) : -1;
        if (screen == 100 && at >= 0 && DICE[at] != selectedItem) {
            selectedItem = DICE[at];
        } else {
            Pending.pressKey(screen == 100 && at >= 0 ? 16 : 64);
        }
    }
}
