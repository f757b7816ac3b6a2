/*
 * Runs a turn-based conquest game on a fixed 176 by 208 canvas. A java.util.Timer calls onTick
 * every 20 ms; onTick advances one step of the state machine in updateState and requests a
 * repaint, and paint draws that step through paintFrame, so logic and drawing take turns through
 * the shared needRepaint flag. Key events only store a game action in the static keyAction, and
 * each handler clears it back to 0 once it has acted on it. state picks the top-level screen,
 * subState the step inside a running game and mode the stage of a duel, and the handlers move
 * between screens by assigning these fields. The player is faction 0, five computer factions
 * compete for 20 cities, and progress and settings persist as single records in the stores
 * dotc.sav and dotcset.sav.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the game's only canvas and also as the listener for nameForm, so confirming a typed
 * name in commandAction switches the display back here and stores the high score.
 */
public final class GameCanvas extends Canvas implements CommandListener {
   /**
    * The pending input as a MIDP game action (UP, LEFT, RIGHT, DOWN or FIRE), or -21. A handler
    * sets it to 0 once it has used it.
    */
   public static int keyAction = 0;
   /**
    * Attached to nameForm in initGame. commandAction reacts only to this instance, so its label
    * plays no part in dispatch.
    */
   private Command confirmCommand = new Command("确认", Command.OK, 1);
   /**
    * Set once by the constructor. The code uses its display to swap between this canvas and
    * nameForm, and calls its exitApp from the exit prompt.
    */
   public static DOTC midlet = null;
   /**
    * Hand-off flag between the timer thread and paint, both guarded by this object's lock. onTick
    * updates and sets it only while it is false, and paint clears it after drawing. That gives at
    * most one state update per painted frame, and a slow paint simply delays the next update
    * instead of letting updates queue up.
    */
   public static boolean needRepaint = false;
   /**
    * Delay in milliseconds after resetIdleTimer before onTick sets idleExpired. resetIdleTimer
    * puts it back to 2000 each time it runs.
    */
   private static int idleTimeoutMs = 2000;
   /**
    * Timestamp from System.currentTimeMillis taken by resetIdleTimer. onTick measures the idle
    * delay from it.
    */
   private static long lastActionTime;
   /**
    * Lets the logo, splash and loading screens advance without a key press once the idle delay has
    * passed. resetIdleTimer clears it and onTick sets it again.
    */
   private static boolean idleExpired = true;
   /**
    * Rebuilt by every startRepaintTimer call. hideNotify cancels it, and a cancelled
    * java.util.Timer accepts no new tasks, which is why showNotify starts a fresh one instead of
    * rescheduling.
    */
   private Timer timer;
   private TimerTask repaintTask;
   /**
    * Used as both the first delay and the period of the repaint task, so onTick is attempted about
    * 50 times a second.
    */
   private int timerPeriodMs = 20;
   /**
    * Set by hideNotify only while a duel fight is on screen. While it is true the timer task does
    * nothing, and showNotify tests it to know that the timer must be restarted.
    */
   public static boolean paused = false;
   /**
    * Pause overlay flag. While it is true, updateState only looks for FIRE or -21 and paintFrame
    * draws just the overlay text. toggleMenu flips it during a duel fight and showNotify raises it
    * when the game resumes.
    */
   public static boolean inMenu = false;
   // menu entries are drawn left-aligned next to the side panel
   private static boolean compactText = false;
   /**
    * True when dotc.sav holds a record. updateMenuRange turns it into the enabled flag of main
    * menu row 1, and handleMenuInput uses it to ask before a new game overwrites the save.
    */
   private boolean hasSavedGame = false;
   /**
    * Set by loadAll once every resource and record has been read. The loading screen waits for it
    * before accepting FIRE or the idle timeout.
    */
   public boolean loaded = false;
   /**
    * Keeps loadAll to a single call, even though loading screen state 2 is updated on every tick.
    */
   public boolean loadingStarted = false;
   /**
    * Counts the first two loading-screen ticks. loadAll runs on the third, so the loading text has
    * been painted at least once before the blocking load begins.
    */
   public int loadCounter = 0;
   /**
    * Fixed to 176 by 208 in initGame rather than read from the device. All layout coordinates and
    * the 11 background tiles assume this size.
    */
   public int screenWidth;
   public int screenHeight;
   /**
    * Half the screen size, computed by shifting in initGame: 88 and 104.
    */
   public int centerX;
   public int centerY;
   /**
    * Reassigned by most painters before they draw. paintFrame resets it to bold medium at the
    * start of every frame.
    */
   public Font font = null;
   /**
    * Pixel step between text lines in every painter. Many positions are derived from it; for
    * example, the overlay hints sit at screenHeight minus two lines plus 5, which is 208 - 40 + 5
    * = 173.
    */
   public int lineHeight = 20;
   /**
    * Scratch index reused by paintMenu and paintHighScores for their row loops.
    */
   public int textIndex = 0;
   /**
    * Scratch y coordinate shared by the painters. paintMap also borrows it to hold a faction index
    * for colouring, and paintBattle to hold a statusLabels index, so its value carries no meaning
    * from one method to the next.
    */
   public int textY = 0;
   /**
    * Created in initGame. randomInt, shuffle and every random decision depend on it, so none of
    * them may run before initGame.
    */
   public static Random random = null;
   /**
    * Holds one splash image and then another: initGame loads the first, leaving state 1 loads the
    * second for the loading screen, and the field is dropped when the main menu first appears.
    */
   private static Image splashImage = null;
   /**
    * Sheet for the side panel and for the fort, flag and army icons on the map. loadRaidImages
    * drops it during a duel, and loadBattleImages or the overlay's -21 path reload it, so map
    * painters test it for null.
    */
   private static Image spriteSheet = null;
   /**
    * Background tile drawn by drawBackground. loadBattleImages reloads it.
    */
   private static Image scrollImage = null;
   /**
    * Map picture drawn at mapOriginX, mapOriginY by paintMap. It is dropped and reloaded together
    * with spriteSheet.
    */
   private static Image mapImage = null;
   /**
    * Strip of 16 pixel unit icons stacked vertically. Painters show one icon by clipping a 16 by
    * 16 window and shifting the image so that the wanted band falls inside it.
    */
   private static Image soldierImage = null;
   /**
    * Shown on state 0 and released together with the splash image when the main menu opens.
    */
   private static Image logoImage = null;
   /**
    * Top-level screen: 0 logo, 1 splash, 2 loading, 4 main menu, 5 in game (see subState), 7 exit
    * prompt, 8 overwrite prompt, 9 about, 10 options, 11 high scores, 12 help pages.
    */
   public static byte state = 0;
   /**
    * Step inside a running game while state is 5. updateSubState dispatches on it and paintFrame
    * chooses the matching screen: for example 1 is the turn menu, 26 the date and income scroll,
    * 27 and 28 the computer round, 5 and 29 battles, 2 the tournament, and 3 or 20 a duel.
    */
   public static byte subState = 0;
   /**
    * Bounds of menuCursor for the menu on screen. handleMenuInput keeps the cursor in this range
    * and drawMenuItems draws options 0 through menuMax, so any code that shows a new menu sets
    * these bounds first.
    */
   public static int menuMin = 0;
   public static int menuMax = 0;
   /**
    * Highlighted row. updateMenuRange resets it to menuMin.
    */
   public static int menuCursor = 0;
   /**
    * Stored in and loaded from the settings record. In the pause overlay, FIRE closes the overlay
    * only when this is 1 and no game is running.
    */
   public static int gameMode = 1;
   /**
    * Only carried through loadSettings and saveSettings.
    */
   public static int optionFlag = 0;
   /**
    * Rows of three strings: a label, an optional second line and an enabled flag of "1" or "0".
    * The flags and empty second lines are tested with ==, which matches only the very same string
    * objects. They must therefore be literals, which Java interns, and not strings built at run
    * time.
    */
   public String[][] menuItems = null;
   /**
    * 0, 1 or 2. The options screen cycles it and the settings record keeps it. At game start it
    * picks the player's leader: 2, 3 or 0.
    */
   public int difficulty = 1;
   /**
    * Current help page. keyPressed moves it on state 12, and paintMenu uses it to pick eight lines
    * of controlsHelpLines or, past the last full page, the unit legend.
    */
   public static int pageIndex = 0;
   /**
    * Changed by 12 for each page turn in paintFrame, and reset to 20 on leaving help.
    */
   public static int listOffsetY = 20;
   /**
    * Gold still to be paid at the start of a turn. endTurn fills it from the player's cities, and
    * subState 26 moves it into unitGold[0] one piece per tick, so a large income visibly counts
    * up.
    */
   public static int incomeLeft = 0;
   /**
    * Date that endTurn computes for the coming turn. paintDate scrolls it in and copies it into
    * currentMonth and year once the scroll ends.
    */
   public static int nextMonth = 0;
   public static int nextYear = 0;
   /**
    * Ticks the current key has been held. Because keyAction stays set until the key is released,
    * this grows by one per tick and sets the step sizes in the transfer and recruit screens.
    */
   public static int holdCount = 0;
   /**
    * Key seen on the previous tick. A different key restarts holdCount. After handleMenuInput it
    * also tells updateBattle that FIRE was pressed, because handleMenuInput clears keyAction
    * itself.
    */
   public static int lastAction = 0;
   /**
    * Units bought on the recruit screen, four types. The gold is paid as each unit is added and
    * refunded when one is removed, and the units reach the home city only when the player
    * confirms.
    */
   public static int[] cartItems = null;
   /**
    * Pixel offset of a scroll. drawCredits advances it by 2 per frame and paintDate by 1, and
    * whatever starts a scroll sets it to 0 together with scrollDone.
    */
   public static int scrollY = 0;
   /**
    * Set by drawCredits or paintDate when their scroll completes. The intro and the date screen
    * wait for it.
    */
   public static boolean scrollDone = false;
   /**
    * Computer faction handled in subState 28. Each tick processes the next of factions 1 to 5, and
    * the tick that reaches 6 hands over to rollEvent.
    */
   public static int slotIndex = 0;
   /**
    * Counts ticks in a battle between two computer factions, so that updateBattle runs only every
    * fifth tick and the map can show the battle.
    */
   public static int waitTicks = 0;
   /**
    * Frame counter for paintMap. blinkOn flips every six frames and makes the attacked city
    * alternate colours.
    */
   public static int blinkTick = 0;
   public static boolean blinkOn = false;
   /**
    * Set to 1 when the move or view map opens. On the view map, a FIRE that no other branch
    * handles returns to the turn menu through it.
    */
   public static int pendingAction = 0;
   /**
    * City under the map cursor. It also names the target of attackSelectedRegion and aiAttack, and
    * it is saved with the game.
    */
   public static int selectedRegion = 0;
   /**
    * Set by rollEvent when a rival calls a tournament. The date screen consumes it and opens
    * subState 2 once the new date has scrolled in.
    */
   public static boolean tournamentPending = false;
   /**
    * Becomes true after a won challenge duel and is saved. While it is true, rollEvent no longer
    * offers the challenge.
    */
   public static boolean princessRescued;
   /**
    * Set by rollEvent when a duel is offered. The date screen consumes it and opens subState 3.
    */
   public static boolean raidPending;
   /**
    * Set by the income event in rollEvent and consumed by the next endTurn, which halves that
    * turn's income.
    */
   public static boolean halfIncome;
   /**
    * Rival that received three extra units in rollEvent, kept so that subState 36 can name its
    * leader.
    */
   public static int pendingTarget;
   public boolean cursorVisible = false;
   public boolean highlightOn = false;
   public int flashCounter = 0;
   public int animTick = 0;
   public int mapOriginX;
   public int mapOriginY;
   /**
    * RGB colours indexed by faction 0 to 5 for the city shapes on the map. Neutral cities, with
    * owner -1, are skipped before this array is read.
    */
   public static final int[] playerColors = {8454143, 65280, 255, 16711935, 16711680, 16776960};
   /**
    * Five names and scores, highest first after sortHighScores. The last slot is the one a new
    * score replaces, and these defaults apply until loadSettings reads a record.
    */
   public static String[] highScoreNames = {"", "", "", "", ""};
   public static int[] highScores = {100, 50, 25, 10, 5};
   /**
    * Player's points: +50 for a battle won by the player's side, -25 for a battle lost (floored at
    * 0), +20 for a tournament hit and +1 for each duel blow. It is saved with the game and
    * compared with the high scores at game over.
    */
   public int score = 0;
   /**
    * Full-screen form holding a text field of at most three characters for the high-score name.
    * submitHighScore shows it.
    */
   public Form nameForm = null;
   public TextField nameField = null;
   /**
    * True while the transfer screen asks whether the army should return home. handleTransfer then
    * runs the yes/no menu instead of moving troops.
    */
   public boolean confirmPending = false;
   /**
    * Share out of 256 that a computer army keeps when redistributeStock reshuffles its troops. It
    * is indexed by cities held minus one and capped at index 7, so one city keeps 128/256 and
    * eight or more keep 64/256.
    */
   public int[] supplyRatios = {128, 120, 112, 104, 96, 88, 80, 72, 64};
   /**
    * Leader index per faction, used with leaderTiers and GameText.leaderNames. setupForces gives
    * factions 0 to 2 leaders 0 to 3 and factions 3 to 5 leaders 4 to 8, and pickRival relies on
    * this to split the rivals into two groups.
    */
   public int[] factionLeaders = null;
   /**
    * Home city per faction. Capturing it hands the attacker every city the faction holds, and the
    * player losing its own ends the game.
    */
   public int[] unitHomes = null;
   /**
    * Leader tier 1 to 3, copied from leaderTiers. It sets how reliably pickTactic chooses the best
    * tactic.
    */
   public int[] unitTier = null;
   /**
    * Gold per faction. The player spends it on recruits and forts, computer factions spend it in
    * collectTax, and duels move all of one side's gold to the other.
    */
   public int[] unitGold = null;
   /**
    * Troops travelling with each faction's army, by four unit types. A type-3 unit lets an army
    * attack fortified cities. startBattle moves these counts into forceStrength and zeroes them
    * until the battle hands the survivors back.
    */
   public int[][] unitStock = null;
   /**
    * City where each faction's army stands. A battle in that city also draws on the army.
    */
   public int[] unitLocation = null;
   /**
    * Moves left this turn. endTurn and initFaction set it to 3, and each move or attack by the
    * player costs one.
    */
   public int[] unitMoves = null;
   /**
    * Per-tactic multipliers by unit type. planTactics reads rows 1 to 3, one per tactic a side can
    * choose. Choice 0 means withdrawal and never enters the score.
    */
   public static final int[][] attackWeights = {{2, 2, 1, 4}, {6, 2, 6, 2}, {4, 2, 10, 2}, {2, 4, 2, 10}};
   /**
    * Free type-0 troops the favor adds to the player's attacking force: half of its type-0 count,
    * at least 2 and at most 50. A positive value inserts battle phase 4, which announces them.
    */
   public static int bonusTroops = 0;
   /**
    * Live troop counts in the current battle by unit type, side 0 the attacker and side 1 the
    * defender. startBattle fills it and the outcome code writes the survivors back.
    */
   public static int[][] forceStrength = null;
   /**
    * Defence multiplier passed to startBattle. planTactics multiplies every defender score by its
    * square, so a factor of 4 makes a defender count sixteen times as much as a factor of 1.
    */
   public static int defenseFactor = 0;
   /**
    * Score per side, per tactic 1 to 3 and per unit type: troops times attackWeights, the
    * defender's also times defenseFactor squared, then halved. resolveRound takes the integer
    * square root of the chosen entry as the number of shots.
    */
   public static int[][][] combatScores = null;
   /**
    * Each computer side's tactics 1 to 3, ranked by planTactics from strongest to weakest total
    * and handed to pickTactic.
    */
   public static int[][] combatOrder = null;
   /**
    * Faction of the attacker and of the city owner; the second is -1 when the city was neutral.
    * The player takes part when either entry is 0.
    */
   public static int[] battleParties = null;
   /**
    * Leader tier per side. A neutral defender uses tier 1.
    */
   public static int[] battleTier = null;
   /**
    * Total troops per side before a round, computed by planTactics. A computer side compares its
    * best tactic total with twice the opponent's total to decide whether it is outmatched.
    */
   public static int[] battleTotal = null;
   /**
    * Tactic per side for the next round: 0 withdraws and 1 to 3 index attackWeights. Both start at
    * 1, and a side keeps its previous choice until something overwrites it.
    */
   public static int[] battleChoice = null;
   /**
    * Battle step: 0 announcement, 1 choosing and fighting rounds, 2 showing a withdrawal's losses,
    * 3 result, 4 favor bonus notice, and 5 a city taken without defenders.
    */
   public static int battlePhase = 0;
   public static int battleCity = 0;
   /**
    * 0 while the battle goes on, 1 when the attacker has won and 2 when the defender has.
    */
   public static int battleOutcome = 0;
   /**
    * Ticks spent in the current battle phase, compared with phaseDuration.
    */
   public static int phaseTimer = 0;
   /**
    * Set when a battle gives the player's home city to someone else, whichever side the player was
    * on. The battle then ends in subState 18, the lost-home game over.
    */
   public static boolean homeCityLost = false;
   /**
    * True when the player is one of the battle parties. Player battles wait for FIRE and draw the
    * full battle screen, while other battles run on timers and are shown on the map.
    */
   public static boolean playerInBattle = false;
   /**
    * Troops lost by each side and type in the last exchange, kept so that paintBattle can count
    * them down over the phase. It is cleared when a phase ends.
    */
   public static int[][] battleLoss = null;
   /**
    * Length in ticks of the current battle phase: 10 for the first tactic choice and after a
    * withdrawal, 3 between rounds, or 8 when either side has fewer than 10 troops.
    */
   public static int phaseDuration = 0;
   /**
    * Set by routSide after a withdrawal and cleared by startBattle.
    */
   public static boolean sideRouted = false;
   /**
    * Set to 0 when a duel against a fortified city starts and to 4 when the player wins the fight.
    * updateRaid passes 4 - raidBonus / 2 to startBattle, so a won fight lowers the defence factor
    * from 4 to 2.
    */
   public static int raidBonus = 0;
   /**
    * Frames of the tournament target animation. Entries 2 and 3 are width and height, and 4 and 5
    * the x and y position read by paintAiming. updateAiming steps through all five rows, one every
    * eight ticks.
    */
   public static final int[][] aimFrames = {{0, 0, 21, 50, 51, 45}, {21, 0, 24, 58, 42, 54}, {45, 0, 25, 65, 34, 55}, {70, 0, 27, 70, 23, 62}, {97, 0, 29, 70, 21, 78}};
   public int aimFrame;
   public int aimFrameTick;
   public int bobTick;
   /**
    * Swings between 0 and 10 in steps of 2 and shifts both the target and the aim arc vertically.
    * checkHit allows for it on both sides of its test.
    */
   public int bobOffset = 0;
   public boolean bobUp = true;
   /**
    * Result of the last tournament shot, from checkHit.
    */
   public boolean eventSuccess = false;
   /**
    * Tournament step used by updateChoice and paintEvent: 10 announcement, 0 intro, 1 choose a
    * rival, 2 choose the stake, 3 choose a city on the map, 7 show the stakes, 4 aiming, 8 judge
    * the shot, 9 success, 6 failure, and 5 no rivals left.
    */
   public static int eventState = 0;
   /**
    * Aim drift speed per axis. updateAiming clamps it to -10..10 and lets it decay toward 0 when
    * no direction is held.
    */
   public static int aimVelocityY = 0;
   public static int aimVelocityX = 0;
   /**
    * Aim offset that moves the arc in paintAiming and decides the hit in checkHit. updateAiming
    * keeps it within -14..14.
    */
   public static int aimX = 0;
   public static int aimY = 0;
   /**
    * Short leader names and faction numbers of the rivals still open to challenge, filled by
    * listEventChoices. There are six slots, though at most five rivals exist.
    */
   public static String[] eventChoices = null;
   public static int[] eventChoiceIds = null;
   /**
    * Number of filled entries in eventChoices.
    */
   public static int choiceCount = 0;
   /**
    * Rival picked for the current tournament round.
    */
   public static int chosenRival = 0;
   /**
    * Per faction, whether it has already been beaten in this tournament. The player's own slot is
    * set so that it never appears as a choice.
    */
   public static boolean[] eventUsed = null;
   /**
    * True when the round is played for a favor rather than for cities: a win adds one favor, up to
    * 5, and a loss removes one.
    */
   public static boolean favorWager = false;
   /**
    * Player city lost to chosenRival if a city wager fails. handleMapCursor picks the player's
    * richest city other than home.
    */
   public static int stakedCity = 0;
   /**
    * Rival city the player wins if a city wager succeeds.
    */
   public static int targetCity = 0;
   /**
    * Rival that announced the tournament, named on the eventState 10 screen.
    */
   public static int pendingPlayerIdx = 0;
   /**
    * Tournament wins so far. The tournament ends after three, or earlier when no rival is left.
    */
   public static int eventCount = 0;
   /**
    * Source rectangles x, y, width and height in raid_gfx.png. Entries 0 to 3 are the player's two
    * walk frames, attack and guard. Entries 4 to 8 are the enemy's two walk frames, attack, guard
    * and defeated pose.
    */
   public static final int[][] spriteRects = {{132, 54, 55, 53}, {0, 54, 56, 53}, {61, 54, 70, 53}, {187, 54, 56, 53}, {110, 1, 55, 53}, {237, 1, 56, 53}, {166, 1, 72, 53}, {55, 1, 56, 53}, {0, 1, 56, 53}};
   /**
    * Per-frame x and y adjustment added to the fighter's position, so that frames of different
    * widths line up.
    */
   public static final int[][] spriteOffsets = {{0, 0}, {0, 0}, {-2, 0}, {-4, 0}, {0, 0}, {-8, 0}, {-10, 0}, {15, 0}, {-10, 35}};
   /**
    * Duel stage: 0 choose a target on the map, 1 intro, 2 fighting, 3 lost, 4 won the defender's
    * gold, 6 won the challenge's cities, and 7 the challenge offer.
    */
   public static int mode = 0;
   /**
    * Loaded only for the fight by loadRaidImages and cleared by loadBattleImages.
    */
   public Image raidSprites = null;
   public Image raidBackground = null;
   /**
    * Faction the duel is fought against. Its gold is what changes hands.
    */
   public static int raidOpponent = 0;
   /**
    * Gold that changed hands in the last duel, shown on the result screen.
    */
   public static int goldGain = 0;
   /**
    * True when the chosen duel target belongs to the player. It selects the message on subState
    * 45.
    */
   public static boolean ownCityTarget = false;
   /**
    * Player fighter position. x moves by 4 pixels per fight step.
    */
   public int spriteX;
   public int spriteY;
   /**
    * Player action: 0 idle or walking, 1 attacking, 2 guarding.
    */
   public int spriteFrameState;
   public int spriteFrameIndex;
   /**
    * Health of player and enemy. Both start at 106, and each bar is drawn half that wide.
    */
   public int meterLeft;
   /**
    * Enemy fighter position. x moves by 2 pixels per step.
    */
   public int enemyX;
   public int enemyY;
   /**
    * Enemy action: 0 idle or walking, 1 attacking, 2 guarding, 3 defeated.
    */
   public int enemyFrame;
   public int enemyFrameIndex;
   public int meterRight;
   /**
    * Counts ticks so that the fight advances only on every third one.
    */
   public int raidTick;
   /**
    * -1 before a duel starts. The first advanceRaid call sets it to 0, and the second ends the
    * duel.
    */
   public int raidPhase;
   /**
    * Steps left in the player's current attack or guard. See updateRaidFight for its cooldown
    * values 0 and -1.
    */
   public int holdTimer;
   public int enemyHoldTimer;
   /**
    * Key-free steps since an action ended. The second one unlocks new actions.
    */
   public int pressCount;
   /**
    * Two intro lines that startRaid picks at random for the challenge screens.
    */
   public static String eventText1 = null;
   public static String eventText2 = null;
   /**
    * Home city of the challenged faction, or -1 for a duel against a fortified city. advanceRaid
    * branches on whether it is above 0.
    */
   public static int targetRegion = 0;
   public static int targetFaction = 0;
   /**
    * Freezes the duel fight. hideNotify sets it and -21 toggles it inside updateRaidFight, while
    * paintRaid shows a hint over the frozen scene.
    */
   public boolean pausedRound = false;
   /**
    * Owner faction per city, or -1 for neutral. Income, attack targets, map colours and the
    * end-of-game checks all read it.
    */
   public static int[] cityOwner = null;
   /**
    * Garrison per city and unit type. Battles move it into forceStrength and zero it, and
    * redistributeStock rebuilds the computer garrisons every round.
    */
   public static int[][] cityStock = null;
   /**
    * A fortified city needs a type-3 unit to be attacked and starts a duel when the player attacks
    * it. Its fort icon is drawn only when it is not a home city.
    */
   public static boolean[] cityFortified = null;
   /**
    * Decremented by endTurn while it is positive, reset to 0 by resetMap and kept in the save.
    */
   public static int turn = 0;
   /**
    * Starts at 685 and is decremented whenever the month list wraps, so it counts down.
    */
   public static int year = 0;
   public static int currentMonth = 0;
   /**
    * Favors in hand. The game starts with 3; they are spent from the turn menu and won or lost in
    * tournaments, where wins raise the count only up to 5 and losses never push it below 0.
    */
   public static int favorCount = 0;
   /**
    * Set when a favor is used this turn and cleared by endTurn. It disables the menu entry and
    * grants bonusTroops to the player's attacks that turn.
    */
   public static boolean favorUsed = false;
   /**
    * Factions that have already fought a defence this round. processFaction skips their attack.
    */
   public boolean[] factionDefended = null;
   /**
    * Per-faction flag, checked in handleCitySelect for factions 1 and 2 only: while it is set,
    * entering their city first asks the yes/no question of subState 16. resetMap clears it, and
    * attacking the owner clears it too.
    */
   public boolean[] unitActive = null;
   /**
    * Top-left corner of the fort icon for each city, relative to the map origin.
    */
   public static final int[][] cityPositions = {{48, 101}, {68, 95}, {99, 95}, {124, 92}, {143, 96}, {41, 84}, {56, 69}, {78, 69}, {114, 77}, {134, 73}, {45, 47}, {50, 38}, {67, 48}, {108, 58}, {68, 23}, {80, 32}, {124, 33}, {71, 3}, {88, 5}, {106, 2}};
   /**
    * Per city, triples of x, y and width. paintMap fills each triple as a bar two pixels high, so
    * a city's area is a stack of bars spaced three pixels apart.
    */
   public static final int[][] cityShapes = {{49, 98, 9, 46, 101, 12, 42, 104, 19, 38, 107, 23, 37, 110, 25, 41, 113, 21}, {68, 90, 7, 68, 93, 9, 63, 96, 13, 60, 99, 25, 62, 102, 26, 63, 105, 26, 64, 108, 27, 64, 111, 22, 64, 114, 15}, {101, 91, 5, 97, 94, 12, 93, 97, 21, 91, 100, 25, 92, 103, 26, 92, 106, 27, 93, 109, 28, 100, 112, 21, 108, 115, 15, 111, 118, 9}, {123, 90, 8, 123, 93, 11, 118, 96, 19, 117, 99, 18, 119, 102, 15, 122, 105, 9, 123, 108, 6, 123, 111, 7}, {138, 96, 18, 138, 99, 18, 136, 102, 19, 135, 105, 20, 133, 108, 22, 138, 111, 21, 141, 114, 15, 144, 117, 8, 147, 120, 4}, {45, 83, 5, 33, 86, 20, 38, 89, 18, 38, 92, 21, 40, 95, 10, 41, 98, 4}, {56, 66, 5, 54, 69, 13, 52, 72, 17, 51, 75, 20, 52, 78, 21, 52, 81, 20, 55, 84, 15, 57, 87, 12, 60, 90, 7}, {78, 66, 14, 71, 69, 21, 72, 72, 23, 74, 75, 28, 75, 78, 29, 74, 81, 29, 73, 84, 30, 76, 87, 26, 78, 90, 21, 79, 93, 16, 86, 96, 6}, {116, 74, 6, 112, 77, 16, 108, 80, 20, 104, 83, 25, 107, 86, 22, 108, 89, 14, 110, 92, 12, 114, 95, 3}, {134, 70, 9, 132, 73, 13, 130, 76, 16, 130, 79, 19, 130, 82, 22, 130, 85, 26, 134, 88, 24, 134, 91, 21}, {53, 37, 6, 53, 40, 10, 41, 43, 25, 39, 46, 26, 39, 49, 24, 38, 52, 25, 29, 55, 31, 29, 58, 30, 27, 61, 31, 27, 64, 28, 26, 67, 26, 26, 70, 25, 26, 73, 24, 27, 76, 23, 28, 79, 22, 29, 82, 13}, {69, 43, 5, 68, 46, 8, 64, 49, 12, 65, 52, 14, 63, 55, 17, 60, 58, 33, 59, 61, 34, 64, 64, 8}, {117, 50, 7, 117, 53, 7, 116, 56, 9, 95, 59, 34, 95, 62, 38, 93, 65, 44, 94, 68, 37, 97, 71, 31, 104, 74, 10, 105, 77, 5}, {77, 15, 3, 74, 18, 7, 71, 21, 9, 67, 24, 13, 55, 27, 22, 55, 30, 22, 58, 33, 16, 63, 36, 11, 66, 39, 7}, {80, 28, 6, 78, 31, 13, 76, 34, 15, 75, 37, 14, 76, 40, 13, 76, 43, 18, 77, 46, 17, 78, 49, 19, 80, 52, 17, 88, 55, 6}, {108, 22, 6, 107, 25, 11, 105, 28, 17, 94, 31, 22, 94, 34, 21, 92, 37, 20, 92, 40, 19, 97, 43, 15, 98, 46, 15, 98, 49, 16, 100, 52, 15, 102, 55, 6}, {141, 27, 5, 137, 30, 16, 118, 33, 32, 117, 36, 30, 113, 39, 33, 112, 42, 31, 114, 45, 26, 125, 48, 9, 125, 51, 9, 126, 54, 7, 131, 57, 3}, {74, 2, 5, 68, 5, 14, 68, 8, 14, 66, 11, 16, 67, 14, 9, 68, 17, 5}, {92, 2, 3, 87, 5, 11, 84, 8, 17, 84, 11, 14, 83, 14, 16, 83, 17, 19, 82, 20, 24, 82, 23, 23, 86, 26, 18, 89, 29, 14}, {107, 1, 5, 105, 4, 26, 103, 7, 30, 102, 10, 24, 102, 13, 23, 103, 16, 16, 108, 19, 7}};
   /**
    * Where the player's army icon is drawn for each city.
    */
   public static final int[][] unitIconPos = {{48, 108}, {71, 107}, {107, 106}, {123, 103}, {144, 110}, {44, 92}, {60, 83}, {84, 87}, {112, 88}, {140, 86}, {36, 68}, {65, 60}, {105, 68}, {65, 32}, {84, 48}, {102, 48}, {127, 42}, {69, 12}, {91, 21}, {108, 13}};
   /**
    * Flag per faction: x, y, and a column in the sprite sheet that is 10 pixels wide.
    */
   public static final int[][] flagPos = {{48, 102, 0}, {78, 70, 0}, {142, 96, 0}, {48, 45, 1}, {88, 7, 1}, {123, 35, 2}};
   /**
    * Cursor neighbour per city in the order up, right, down, left, read by handleMapCursor.
    */
   public static final byte[][] neighbors = {{5, 1, 17, 4}, {6, 2, 17, 0}, {7, 3, 18, 1}, {8, 4, 19, 2}, {9, 0, 15, 3}, {10, 6, 0, 9}, {11, 7, 1, 5}, {11, 8, 2, 6}, {12, 9, 3, 7}, {12, 5, 4, 8}, {13, 11, 5, 12}, {14, 12, 7, 10}, {15, 10, 8, 11}, {17, 14, 11, 16}, {18, 15, 11, 13}, {19, 16, 12, 14}, {19, 13, 12, 15}, {0, 18, 13, 19}, {1, 19, 14, 17}, {2, 17, 15, 18}};
   /**
    * Up to eight neighbouring cities per city, -1 for none. A player move needs the target to list
    * the army's city, and aiAttack targets cities listed by any city the faction owns.
    */
   public static final byte[][] adjacency = {{5, -1, 1, -1, -1, -1, -1, -1}, {6, 7, 2, -1, -1, -1, 0, 5}, {7, 8, 3, -1, -1, -1, 1, -1}, {8, 9, 4, -1, -1, -1, 2, -1}, {9, -1, -1, -1, -1, -1, 3, -1}, {10, -1, 6, 1, 0, -1, -1, -1}, {11, -1, 7, -1, 1, -1, 5, 10}, {11, 12, 8, -1, 2, 1, 6, -1}, {12, -1, 9, -1, 3, 2, 7, -1}, {-1, -1, -1, -1, 4, 3, 8, 12}, {13, -1, 11, 6, 5, -1, -1, -1}, {13, 14, 12, -1, 7, 6, 10, -1}, {15, 16, -1, 9, 8, 7, 11, 14}, {17, 18, 14, -1, 11, 10, -1, -1}, {18, -1, 15, 13, 11, -1, 13, -1}, {19, -1, 16, -1, 12, -1, 14, 18}, {-1, -1, -1, -1, 12, -1, 15, -1}, {-1, -1, 18, -1, 13, -1, -1, -1}, {-1, -1, 19, 15, 14, 13, 17, -1}, {-1, -1, -1, -1, 15, -1, 18, -1}};
   /**
    * Gold each city yields to its owner per turn.
    */
   public static final byte[] cityIncome = {8, 4, 3, 7, 1, 3, 7, 8, 6, 2, 2, 5, 6, 4, 2, 3, 3, 2, 7, 9};
   /**
    * Type-0 garrison a neutral city receives at game start and after both sides withdraw from it.
    */
   public static final byte[] cityGarrison = {0, 2, 2, 4, 1, 0, 4, 0, 3, 1, 1, 3, 0, 2, 0, 2, 0, 1, 1, 1};
   /**
    * Home city candidates: row 0 for factions 0 to 2 and row 1 for factions 3 to 5. Each slot is
    * used once per game.
    */
   public static final byte[][] slotsByGroup = {{10, 18, 16}, {0, 4, 7}};
   /**
    * Tier per leader index 0 to 8.
    */
   public static final byte[] leaderTiers = {3, 2, 2, 1, 2, 1, 1, 3, 2};
   /**
    * Gold per unit of types 0 to 3. Index 4 is the price of a fort.
    */
   public static final byte[] unitPrices = {1, 2, 8, 14, 20};

   /**
    * Switches to full screen before initGame, so the fixed layout fills the display; initGame then
    * starts the timer.
    */
   public GameCanvas(DOTC midlet) {
      this.setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      this.initGame();
   }

   /**
    * Draws only when onTick has prepared a new frame. Other repaint requests, for example from the
    * platform, draw nothing.
    */
   public final void paint(Graphics graphics) {
      synchronized(this) {
         if (needRepaint) {
            this.paintFrame(graphics);
            needRepaint = false;
         }

      }
   }

   /**
    * Any release cancels the pending action, so a held key acts on every tick until it comes up.
    */
   public final void keyReleased(int keyCode) {
      keyAction = 0;
   }

   /**
    * Translates a key into keyAction. Game actions are tried first, and keys without one fall
    * through to the raw key-code checks below.
    */
   public final void keyPressed(int keyCode) {
      boolean handled = false;
      switch (this.getGameAction(keyCode)) {
         // -22 counts as FIRE and -21 is passed on unchanged. Both codes appear here and again as
         // raw key codes below, so they work whichever way the device reports them.
         case -22:
            keyAction = FIRE;
            handled = true;
            break;
         case -21:
            keyAction = -21;
            handled = true;
            break;
         case UP:
            keyAction = UP;
            handled = true;
            // On the help pages, up turns back a page and is consumed here instead of being left
            // for updateState.
            if (state == 12 && pageIndex > 0) {
               --pageIndex;
               keyAction = 0;
            }
            break;
         case LEFT:
            keyAction = LEFT;
            handled = true;
            break;
         case RIGHT:
            keyAction = RIGHT;
            handled = true;
            break;
         case DOWN:
            keyAction = DOWN;
            handled = true;
            // On the help pages, up and down turn the page here and the key is consumed.
            if (state == 12 && pageIndex < GameText.controlsHelpLines.length / 5) {
               ++pageIndex;
               keyAction = 0;
            }
            break;
         case FIRE:
            keyAction = FIRE;
            handled = true;
            break;
         default:
            break;
      }

      if (!handled) {
         // The digit keys 2, 4, 6 and 8 act as up, left, right and down.
         switch (keyCode) {
            // During a duel fight, the -22 code opens or closes the pause overlay instead of
            // acting as FIRE.
            case -22:
               if (mode == 2 && state == 5 && subState == 3) {
                  toggleMenu();
               } else {
                  keyAction = FIRE;
               }

               return;
            case -21:
               keyAction = -21;
               break;
            case KEY_NUM2:
               keyAction = UP;
               return;
            case KEY_NUM4:
               keyAction = LEFT;
               return;
            case KEY_NUM6:
               keyAction = RIGHT;
               return;
            case KEY_NUM8:
               keyAction = DOWN;
               return;
            default:
               break;
         }
      }

   }

   /**
    * Schedules onTick on a new Timer. The anonymous task holds the canvas in outer and does
    * nothing while paused is set.
    */
   private void startRepaintTimer() {
      this.repaintTask = new TimerTask() {
         private final GameCanvas outer;

         {
            this.outer = GameCanvas.this;
         }

         public final void run() {
            if (!GameCanvas.paused) {
               this.outer.onTick();
            }

         }
      };
      this.timer = new Timer();
      this.timer.schedule(this.repaintTask, this.timerPeriodMs, this.timerPeriodMs);
   }

   /**
    * Runs on the timer thread. The lock shared with paint keeps an update from overlapping a
    * paint. When the last frame has not been painted yet, the tick is skipped entirely, so the
    * game slows down rather than queuing updates.
    */
   public final void onTick() {
      synchronized(this) {
         if (!needRepaint) {
            this.updateState();
            needRepaint = true;
            this.repaint();
         }
      }

      // The idle timeout is checked on every tick, whether or not the update ran.
      if (System.currentTimeMillis() - lastActionTime > idleTimeoutMs) {
         idleExpired = true;
      }

   }

   /**
    * Runs when the name form is confirmed. The canvas is shown again, and the score and typed name
    * are written into the table.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.confirmCommand) {
         midlet.display.setCurrent(this);
         this.recordHighScore();
         inMenu = false;
      }

   }

   /**
    * Leaving the screen during a duel fight stops the timer and marks the game paused, so that
    * showNotify can restart it. In any duel stage, the fight is also frozen through pausedRound.
    */
   public final void hideNotify() {
      if (mode == 2 && state == 5 && subState == 3 && !paused) {
         paused = true;
         inMenu = false;
         this.timer.cancel();
      }

      if (mode == 2) {
         this.pausedRound = true;
      }

   }

   /**
    * Restarts only what hideNotify stopped. keyAction is cleared so that a stale key does not act,
    * the overlay is raised, and a repaint is requested and flushed.
    */
   public final void showNotify() {
      if (paused) {
         paused = false;
         keyAction = 0;
         inMenu = true;
         this.startRepaintTimer();
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Flips the overlay and swallows the key that did it.
    */
   private static void toggleMenu() {
      if (inMenu) {
         inMenu = false;
      } else {
         inMenu = true;
      }

      keyAction = 0;
   }

   /**
    * Sets the fixed screen metrics, loads the first two images, builds the name form and starts
    * the timer. The game is left on state 0 with a fresh idle delay, and the heavier resources
    * wait for loadAll on the loading screen.
    */
   private void initGame() {
      cartItems = new int[4];
      random = new Random();
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;

      // A failure to load is ignored and leaves the field null.
      try {
         splashImage = Image.createImage("/gfx/dblogo.png");
         logoImage = Image.createImage("/gfx/logo.png");
      } catch (Exception e) {
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      keyAction = 0;
      this.mapOriginX = 4;
      this.mapOriginY = 29;
      // The form takes its title and field label from statusLabels. The field accepts at most
      // three characters of any kind.
      this.nameForm = new Form(GameText.statusLabels[16]);
      this.nameField = new TextField(GameText.statusLabels[15], "", 3, TextField.ANY);
      this.nameForm.append(this.nameField);
      this.nameForm.addCommand(this.confirmCommand);
      this.nameForm.setCommandListener(this);
      // The timer starts last, so the first onTick sees every field above already set.
      this.startRepaintTimer();
      this.loadingStarted = false;
      state = 0;
      resetIdleTimer();
   }

   /**
    * Order matters: the images and arrays must exist before the settings and the save are read
    * into them. The save is only checked for existence here; its contents are read when the player
    * picks continue.
    */
   private void loadAll() {
      this.loadBattleImages();
      this.resetGameArrays();
      initArrays();
      initEvents();
      this.clearBackground();
      // loadSettings(true) only reports whether a record exists, and the second call parses it.
      if (this.loadSettings(true)) {
         this.loadSettings(false);
      }

      this.hasSavedGame = this.loadGame(true);
      this.loaded = true;
   }

   /**
    * Drops every large image and asks for collection before loading, so the old and new copies are
    * not held at the same time. A failed load is ignored and leaves that image null.
    */
   private void loadBattleImages() {
      this.raidBackground = null;
      this.raidSprites = null;
      spriteSheet = null;
      mapImage = null;
      soldierImage = null;
      System.gc();

      try {
         spriteSheet = Image.createImage("/gfx/gen_gfx.png");
         scrollImage = Image.createImage("/gfx/scroll.png");
         mapImage = Image.createImage("/gfx/map_england.png");
         soldierImage = Image.createImage("/gfx/Solders.png");
         Image.createImage("/gfx/jiantou.png");
      } catch (Exception e) {
      }
   }

   /**
    * Frees the map images before loading the fight graphics. The map images come back through
    * loadBattleImages or the overlay's -21 path.
    */
   private void loadRaidImages() {
      spriteSheet = null;
      mapImage = null;
      System.gc();

      try {
         this.raidSprites = Image.createImage("/gfx/raid_gfx.png");
         this.raidBackground = Image.createImage("/gfx/raid_bg1.png");
      } catch (Exception e) {
      }

   }

   /**
    * Restarts the idle delay from now.
    */
   private static void resetIdleTimer() {
      idleTimeoutMs = 2000;
      idleExpired = false;
      lastActionTime = System.currentTimeMillis();
   }

   /**
    * One tick of game logic, chosen by state. Each branch clears keyAction when it acts on it, so
    * the same press is not seen again on the next tick.
    */
   private void updateState() {
      // The overlay captures all input, and nothing behind it advances while it is up.
      if (inMenu) {
         if (keyAction == FIRE) {
            if (gameMode == 1 && state != 5) {
               inMenu = false;
            }

            keyAction = 0;
         }

         // -21 abandons whatever was running and returns to the main menu. It restores the map
         // images a duel may have released and resets mode, so the next game starts from a clean
         // duel state.
         if (keyAction == -21) {
            inMenu = false;
            this.raidSprites = null;
            this.raidBackground = null;

            try {
               spriteSheet = Image.createImage("/gfx/gen_gfx.png");
               mapImage = Image.createImage("/gfx/map_england.png");
            } catch (Exception e) {
            }

            state = 4;
            mode = 0;
            subState = 1;
            this.menuItems = GameText.mainMenuItems;
            this.updateMenuRange();
            keyAction = 0;
         }

         return;
      }

      switch (state) {
         // Logo screen: it moves on after the idle delay or on FIRE, and restarts the delay for
         // the splash.
         case 0:
            if (!idleExpired && keyAction != FIRE) {
               break;
            }

            resetIdleTimer();
            state = 1;
            keyAction = 0;
            return;
         case 1:
            // Splash: the same rule applies, and then the second splash image is loaded for the
            // loading screen.
            if (!idleExpired && keyAction != FIRE) {
               break;
            }

            this.loadCounter = 0;
            resetIdleTimer();
            state = 2;

            try {
               splashImage = Image.createImage("/gfx/dotcsplash.png");
            } catch (Exception e) {
            }

            keyAction = 0;
            return;
         // Loading: the first two ticks only let the loading text appear, the third runs loadAll,
         // and from then on the idle delay or FIRE enters the main menu.
         case 2:
            if (this.loadCounter < 2) {
               ++this.loadCounter;
            } else if (!this.loadingStarted) {
               this.loaded = false;
               this.loadingStarted = true;
               this.loadAll();
            }

            // Entering the main menu frees the logo and splash images.
            if (this.loaded && (idleExpired || keyAction == FIRE)) {
               state = 4;
               this.menuItems = GameText.mainMenuItems;
               this.updateMenuRange();
               keyAction = 0;
               logoImage = null;
               splashImage = null;
               System.gc();
               return;
            }
            break;
         case 4:
            this.handleMenuInput();
            return;
         case 5:
            this.updateSubState();
            return;
         case 6:
            if (keyAction == FIRE) {
               state = 4;
               keyAction = 0;
            }

            if (scrollDone) {
               state = 4;
               return;
            }
            break;
         case 7:
            this.handleMenuInput();
            break;
         case 8:
            this.handleMenuInput();
            return;
         // The about, high score and help screens return to the main menu on -21.
         case 9:
            if (keyAction == -21) {
               state = 4;
               keyAction = 0;
               return;
            }
            break;
         case 10:
            this.handleMenuInput();
            return;
         case 11:
            if (keyAction == -21) {
               state = 4;
               keyAction = 0;
               return;
            }
            break;
         case 12:
            if (keyAction == -21) {
               state = 4;
               pageIndex = 0;
               keyAction = 0;
               return;
            }
            break;
         case 13:
            if (keyAction == FIRE) {
               state = 12;
               keyAction = 0;
               return;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Starts a new player turn. It clears factionDefended, restores 3 moves for every faction,
    * queues the player's income and sets up the date scroll.
    */
   private void endTurn() {
      // factionDefended is cleared first, so every faction may attack again in the coming computer
      // round.
      for(int faction = 0; faction < 6; ++faction) {
         this.factionDefended[faction] = false;
      }

      incomeLeft = 0;

      // Income is the sum of cityIncome over the player's cities. For example, cities 0 and 7 give
      // 8 + 8 = 16, which halfIncome cuts to 8.
      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == 0) {
            incomeLeft += cityIncome[city];
         }
      }

      if (halfIncome) {
         incomeLeft >>= 1;
         halfIncome = false;
      }

      for(int faction = 0; faction < 6; ++faction) {
         this.unitMoves[faction] = 3;
      }

      scrollDone = false;
      scrollY = 0;
      // When the month list wraps, nextMonth returns to 0 and nextYear becomes year - 1.
      nextMonth = currentMonth + 1;
      if (nextMonth >= GameText.monthNames.length) {
         nextMonth = 0;
         nextYear = year - 1;
      } else {
         nextYear = year;
      }

      // subState 26 pays incomeLeft and scrolls the date. Moves and the favor are restored for the
      // new player turn.
      subState = 26;
      keyAction = 0;
      favorUsed = false;
      if (turn > 0) {
         --turn;
      }

   }

   /**
    * Ends the computer round. A lost army position is reported first (30). Next comes game over
    * when no rival holds a city (19). Otherwise one turn in 10 draws one of four events, each with
    * a screen whose fire press calls endTurn. When no event is drawn, one turn in 10 a rival calls
    * a tournament and one turn in 10 a raid is offered: the princess challenge while no princess
    * has been rescued and both groups of rivals hold a city, otherwise a raid target on the map.
    * Either starts once the new date has scrolled in.
    */
   private void rollEvent() {
      keyAction = 0;
      // Checked first: the army is standing in a city the player no longer owns.
      if (cityOwner[this.unitLocation[0]] != 0) {
         subState = 30;
      } else if (this.pickRival(2) == -1) {
         subState = 19;
      } else {
         int eventRoll = randomInt(10);
         if (eventRoll == 0) {
            // Each event has a one-in-four chance: 0 halves the next income, 1 gives a rival led
            // by leader 4 or higher three type-2 units, 2 gives the player three, and 3 takes one
            // type-3 unit from the player's army. Events 1 and 3 end the turn directly when they
            // cannot apply.
            int eventKind = randomInt(4);
            if (eventKind == 0) {
               subState = 35;
               halfIncome = true;
            } else if (eventKind == 1) {
               pendingTarget = this.pickRival(1);
               if (pendingTarget > 0) {
                  subState = 36;
                  this.unitStock[pendingTarget][2] += 3;
               } else {
                  this.endTurn();
               }
            } else if (eventKind == 2) {
               subState = 37;
               this.unitStock[0][2] += 3;
            } else if (this.unitStock[0][3] > 0) {
               --this.unitStock[0][3];
               subState = 38;
            } else {
               this.endTurn();
            }
         } else {
            // Rolls 1 and 2 only mark what the date screen should open next. endTurn below still
            // starts the new turn.
            if (eventRoll == 1) {
               pendingPlayerIdx = this.pickRival(2);
               eventState = 10;
               tournamentPending = true;
            } else if (eventRoll == 2) {
               int ally = this.pickRival(0);
               int captor = this.pickRival(1);
               // The challenge needs one rival from each group: the ally, led by a leader below 4,
               // and the captor, led by 4 or above. The map is centred on the captor's home city.
               if (!princessRescued && ally > 0 && captor > 0) {
                  selectedRegion = this.unitHomes[captor];
                  this.startRaid(ally, captor);
               } else {
                  // When no challenge is possible, a plain duel is prepared, and mode 0 makes it
                  // begin with picking a target on the map.
                  this.startRaid(-1, -1);
                  mode = 0;
               }

               raidPending = true;
            }

            this.endTurn();
         }
      }

   }

   /**
    * Picks a random faction from 1 to 5 that still holds a city. Filter 2 accepts any such
    * faction, 1 only those led by leader 4 or higher, and any other value only those below 4. It
    * returns -1 when none qualify.
    */
   private int pickRival(int filter) {
      int[] candidates = new int[5];
      int count = 0;
      int faction;
      if (filter == 2) {
         for(faction = 1; faction < 6; ++faction) {
            if (countCities(faction) > 0) {
               candidates[count++] = faction;
            }
         }
      } else if (filter == 1) {
         for(faction = 1; faction < 6; ++faction) {
            if (countCities(faction) > 0 && this.factionLeaders[faction] >= 4) {
               candidates[count++] = faction;
            }
         }
      } else {
         for(faction = 1; faction < 6; ++faction) {
            if (countCities(faction) > 0 && this.factionLeaders[faction] < 4) {
               candidates[count++] = faction;
            }
         }
      }

      // randomInt(count) lies in 0..count-1, so every candidate is equally likely.
      return count <= 0 ? -1 : candidates[randomInt(count)];
   }

   /**
    * Sets the cursor bounds for the menu that state and subState are about to show, and puts the
    * cursor on menuMin. On the main menu it also refreshes the enabled flag of the continue entry
    * from hasSavedGame.
    */
   private void updateMenuRange() {
      if (state == 4) {
         menuMin = 0;
         if (this.hasSavedGame) {
            GameText.mainMenuItems[1][2] = "1";
         } else {
            GameText.mainMenuItems[1][2] = "0";
         }

         menuMax = GameText.mainMenuItems.length - 1;
      }

      if (state == 12) {
         menuMax = GameText.helpTopics.length - 1;
      }

      if (state == 10) {
         menuMin = 0;
         menuMax = GameText.difficultyOptions.length - 1;
      }

      if (state == 5) {
         menuMin = 0;
         // The turn menu rows come from recruitMenuItems. The transfer and recruit screens have
         // four or five item rows plus a final confirm row, hence 0..4 and 0..5.
         if (subState == 1) {
            menuMax = GameText.recruitMenuItems.length - 1;
         } else if (subState == 11) {
            menuMax = 4;
         } else if (subState == 12) {
            menuMax = 5;
         } else if (subState == 20) {
            menuMax = 6;
         }
      }

      menuCursor = menuMin;
   }

   /**
    * A computer faction's turn: it always collects income and buys units, and it attacks only if
    * it has not had to defend this round.
    */
   private void processFaction(int faction) {
      this.collectTax(faction);
      if (!this.factionDefended[faction]) {
         this.aiAttack(faction);
      }

   }

   /**
    * Game logic for state 5, one tick per call. Most screens are message pages that FIRE dismisses
    * into a fixed next subState, and the rest hand the tick to the handler for their screen. The
    * early blocks do not return, so more than one of them can run in the same call.
    */
   private void updateSubState() {
      // Game-over page: back to the main menu, forget the save flag and check the score table.
      if (subState == 19 && keyAction == FIRE) {
         state = 4;
         this.menuItems = GameText.mainMenuItems;
         this.hasSavedGame = false;
         this.updateMenuRange();
         this.checkHighScore();
         keyAction = 0;
      }

      // Each event page leads into endTurn once it is dismissed.
      if ((subState == 37 || subState == 38 || subState == 35 || subState == 36) && keyAction == FIRE) {
         this.endTurn();
      }

      // The army goes home, and the rest of the computer round's close follows.
      if (subState == 30 && keyAction == FIRE) {
         this.resetUnitLocation(0);
         this.rollEvent();
      }

      // Fire, or the end of the intro scroll, starts a new game. difficulty 0, 1 and 2 give the
      // player leaders 2, 3 and 0. applyNameChoices must follow the same mapping.
      if (subState == 42 && (keyAction == FIRE || scrollDone)) {
         if (this.difficulty == 0) {
            this.setupForces(2);
         } else if (this.difficulty == 1) {
            this.setupForces(3);
         } else {
            this.setupForces(0);
         }

         this.applyNameChoices();
         selectedRegion = this.unitHomes[0];
         // A new game shows the date page first and then the turn menu.
         subState = 43;
         keyAction = 0;
         this.score = 0;
      }

      // Leaving the date page saves the game, so every new turn starts with a fresh save.
      if (subState == 43 && keyAction == FIRE) {
         this.menuItems = GameText.recruitMenuItems;
         subState = 1;
         this.updateMenuRange();
         keyAction = 0;
         this.saveGame();
      }

      if (subState == 44 && keyAction == FIRE) {
         subState = 1;
         this.updateMenuRange();
         keyAction = 0;
      }

      if (subState == 45 && keyAction == FIRE) {
         subState = 1;
         this.updateMenuRange();
         keyAction = 0;
      }

      // 27 starts the computer round. From then on, each tick in 28 handles the next faction from
      // 1 to 5, and reaching 6 ends the round in rollEvent. A faction's attack switches to battle
      // subState 29, and the end of that battle returns to 28 for the next faction.
      if (subState == 27) {
         slotIndex = 0;
         subState = 28;
      } else if (subState == 28) {
         ++slotIndex;
         if (slotIndex == 6) {
            this.rollEvent();
            return;
         }

         this.processFaction(slotIndex);
         return;
      }

      if (subState == 26) {
         // Pays one gold per tick until incomeLeft is empty. It then waits for the date scroll
         // before opening a pending tournament, a pending duel or the date page.
         if (incomeLeft > 0) {
            ++this.unitGold[0];
            --incomeLeft;
            return;
         }

         if (scrollDone) {
            if (tournamentPending) {
               subState = 2;
               tournamentPending = false;
               return;
            }

            if (raidPending) {
               subState = 3;
               raidPending = false;
               return;
            }

            subState = 43;
            keyAction = 0;
         }
      } else {
         // Before the turn menu runs, row 2 is enabled only when the army carries troops, and row
         // 4 only while the favor is unused this turn.
         if (subState == 1) {
            if (this.totalTroops() == 0) {
               GameText.recruitMenuItems[2][2] = "0";
            } else {
               GameText.recruitMenuItems[2][2] = "1";
            }

            if (favorUsed) {
               GameText.recruitMenuItems[4][2] = "0";
            } else {
               GameText.recruitMenuItems[4][2] = "1";
            }

            this.handleMenuInput();
            return;
         }

         // The view, move and fort placement maps share the cursor handler.
         if (subState == 9 || subState == 13 || subState == 21) {
            this.handleMapCursor();
            return;
         }

         // Transfer works only in a city the player owns. Anywhere else the screen is a message
         // that FIRE dismisses.
         if (subState == 11) {
            if (cityOwner[this.unitLocation[0]] == 0) {
               this.handleTransfer();
               return;
            }

            if (keyAction == FIRE) {
               subState = 1;
               this.updateMenuRange();
               keyAction = 0;
            }
         } else {
            if (subState == 12) {
               this.handleRecruit();
               return;
            }

            if (subState == 14) {
               this.handleCitySelect();
               return;
            }

            if (subState == 16) {
               this.handleMenuInput();
               return;
            }

            // The fortified-city notice returns to the move map, so another target can be chosen.
            if (subState == 15) {
               if (keyAction == FIRE) {
                  subState = 13;
                  keyAction = 0;
               }
            } else if (subState != 22 && subState != 24 && subState != 23) {
               if (subState != 5 && subState != 29) {
                  if (subState == 7) {
                     if (keyAction == FIRE) {
                        subState = 1;
                        this.updateMenuRange();
                        keyAction = 0;
                     }
                  } else {
                     if (subState == 20) {
                        this.updateRaid();
                        return;
                     }

                     if (subState != 4 && subState != 32 && subState != 25 && subState != 33 && subState != 34) {
                        if (subState == 2) {
                           this.updateChoice();
                           return;
                        }

                        if (subState == 3) {
                           this.updateRaid();
                           return;
                        }

                        if (subState == 18) {
                           if (keyAction == FIRE) {
                              state = 4;
                              this.hasSavedGame = false;
                              this.menuItems = GameText.mainMenuItems;
                              this.updateMenuRange();
                              this.checkHighScore();
                              keyAction = 0;
                           }
                        } else if (subState == 41 && keyAction == FIRE) {
                           subState = 1;
                           keyAction = 0;
                           this.updateMenuRange();
                        }
                     } else if (keyAction == FIRE) {
                        subState = 1;
                        keyAction = 0;
                        this.updateMenuRange();
                     }
                  }
               } else {
                  // Player battles update every tick. Computer-only battles update every fifth
                  // tick, so the map can show them.
                  if (playerInBattle) {
                     this.updateBattle();
                     return;
                  }

                  ++waitTicks;
                  if (waitTicks > 4) {
                     this.updateBattle();
                     waitTicks = 0;
                  }
               }
            } else if (keyAction == FIRE) {
               // Reached for 22, 23 and 24. The fort placement outcome pages return to the recruit
               // screen.
               subState = 12;
               this.updateMenuRange();
               keyAction = 0;
            }
         }
      }
   }

   /**
    * Resolves a move or attack on selectedRegion from the move map. With no moves left it shows
    * subState 7. Otherwise neutral cities are attacked and own cities entered. Rival cities are
    * attacked when they are unfortified or the army carries a type-3 unit; otherwise subState 15
    * reports the fort.
    */
   private void handleCitySelect() {
      if (this.unitMoves[0] < 1) {
         selectedRegion = this.unitLocation[0];
         subState = 7;
      } else if (cityOwner[selectedRegion] < 0) {
         --this.unitMoves[0];
         this.attackSelectedRegion();
      } else if (cityOwner[selectedRegion] == 0) {
         --this.unitMoves[0];
         this.unitLocation[0] = selectedRegion;
         // Reaching home returns to the turn menu. Any other own city leaves the move map open for
         // the next step.
         if (this.unitHomes[0] == selectedRegion) {
            subState = 1;
            this.updateMenuRange();
            keyAction = 0;
         } else {
            subState = 13;
         }
      } else {
         // Cities of factions 1 and 2 with unitActive set get a yes/no question first: 0 walks in
         // without fighting and 1 attacks.
         if (cityOwner[selectedRegion] == 1 && this.unitActive[1] || cityOwner[selectedRegion] == 2 && this.unitActive[2]) {
            menuMin = 0;
            menuMax = 1;
            menuCursor = 0;
            subState = 16;
            return;
         }

         if (cityOwner[selectedRegion] != 0) {
            if (this.unitStock[0][3] > 0 || !cityFortified[selectedRegion]) {
               // Attacking clears the defender's unitActive, so the question is not asked again.
               if (cityOwner[selectedRegion] >= 1) {
                  this.unitActive[cityOwner[selectedRegion]] = false;
               }

               this.attackSelectedRegion();
               return;
            }

            subState = 15;
         }
      }

   }

   /**
    * Moves troops between the city the army stands in and the army, one unit type per row, with
    * steps that speed up while a key is held. The last row (menuMax 4) closes the screen, asking
    * first if an empty army would be left away from home.
    */
   private void handleTransfer() {
      // During the question the yes/no menu runs. Answer 0 sends the army home, and either answer
      // returns to the turn menu.
      if (this.confirmPending) {
         this.handleMenuInput();
         if (keyAction == FIRE) {
            if (menuCursor == 0) {
               this.unitLocation[0] = this.unitHomes[0];
            }

            this.confirmPending = false;
            subState = 1;
            this.updateMenuRange();
         }

         keyAction = 0;
         return;
      }

      // holdCount is 1 on the first tick of a press and grows while the same key stays down.
      if (keyAction != lastAction) {
         holdCount = 1;
      } else {
         ++holdCount;
      }

      // held keys move troops faster after a short delay
      int step;
      // Step per tick: 1 on the first tick, 0 on ticks 2 to 4, 1 on ticks 5 to 9, 2 on ticks 10 to
      // 19, and 5 after that. Holding right for 12 ticks therefore moves 1 + 5 × 1 + 3 × 2 = 12
      // units.
      if (holdCount > 1 && holdCount < 5) {
         step = 0;
      } else if (holdCount < 10) {
         step = 1;
      } else if (holdCount < 20) {
         step = 2;
      } else {
         step = 5;
      }

      int location = this.unitLocation[0];
      // Up and down wrap around and are consumed. Left and right stay in keyAction, which is what
      // makes holding them repeat.
      if (keyAction == UP) {
         --menuCursor;
         if (menuCursor < menuMin) {
            menuCursor = menuMax;
         }

         keyAction = 0;
      } else if (keyAction == DOWN) {
         ++menuCursor;
         if (menuCursor > menuMax) {
            menuCursor = menuMin;
         }

         keyAction = 0;
      } else if (keyAction == RIGHT && menuCursor != menuMax) {
         // When a step is larger than what remains, only the remainder moves, so no count goes
         // negative.
         if (cityStock[location][menuCursor] > 0) {
            if (cityStock[location][menuCursor] >= step) {
               this.unitStock[0][menuCursor] += step;
               cityStock[location][menuCursor] -= step;
            } else {
               this.unitStock[0][menuCursor] += cityStock[location][menuCursor];
               cityStock[location][menuCursor] = 0;
            }
         }
      } else if (keyAction == LEFT && menuCursor != menuMax) {
         if (this.unitStock[0][menuCursor] > 0) {
            if (this.unitStock[0][menuCursor] >= step) {
               this.unitStock[0][menuCursor] -= step;
               cityStock[location][menuCursor] += step;
            } else {
               cityStock[location][menuCursor] += this.unitStock[0][menuCursor];
               this.unitStock[0][menuCursor] = 0;
            }
         }
      } else if (keyAction == FIRE && menuCursor == menuMax) {
         // Leaving an empty army outside home asks whether it should return. Otherwise the screen
         // closes at once.
         if (this.unitStock[0][0] == 0 && this.unitStock[0][1] == 0 && this.unitStock[0][2] == 0 && this.unitStock[0][3] == 0 && this.unitLocation[0] != this.unitHomes[0]) {
            this.confirmPending = true;
            menuMin = 0;
            menuMax = 1;
            menuCursor = 0;
         } else {
            this.confirmPending = false;
            subState = 1;
            this.updateMenuRange();
         }

         keyAction = 0;
      }

      // Saved after the key handling, so a consumed up or down is recorded as 0 and the next press
      // of it restarts holdCount.
      lastAction = keyAction;
   }

   /**
    * Troops in the player's army across the four unit types.
    */
   private int totalTroops() {
      int total = 0;

      for(int type = 0; type < 4; ++type) {
         total += this.unitStock[0][type];
      }

      return total;
   }

   /**
    * Buys units into cartItems with the same speed-up steps as handleTransfer. Row 4 buys a fort
    * by opening the placement map, and the last row delivers the cart to the home city.
    */
   private void handleRecruit() {
      if (keyAction != lastAction) {
         holdCount = 1;
      } else {
         ++holdCount;
      }

      int step;
      if (holdCount > 1 && holdCount < 5) {
         step = 0;
      } else if (holdCount < 10) {
         step = 1;
      } else if (holdCount < 20) {
         step = 2;
      } else {
         step = 5;
      }

      if (keyAction == UP) {
         --menuCursor;
         if (menuCursor < menuMin) {
            menuCursor = menuMax;
         }

         keyAction = 0;
      } else if (keyAction == DOWN) {
         ++menuCursor;
         if (menuCursor > menuMax) {
            menuCursor = menuMin;
         }

         keyAction = 0;
      } else if (keyAction == RIGHT && menuCursor != menuMax && menuCursor != 4) {
         // When the gold cannot cover a full step, as many units as it can pay for are bought.
         // With 10 gold, a step of 2 and price 8, the 16 needed is too much, so 10 / 8 = 1 unit is
         // bought and 2 gold remain.
         if (this.unitGold[0] > 0) {
            if (this.unitGold[0] >= unitPrices[menuCursor] * step) {
               this.unitGold[0] -= unitPrices[menuCursor] * step;
               cartItems[menuCursor] += step;
            } else {
               int affordable = this.unitGold[0] / unitPrices[menuCursor];
               this.unitGold[0] -= unitPrices[menuCursor] * affordable;
               cartItems[menuCursor] += affordable;
            }
         }
      } else if (keyAction == LEFT && menuCursor != menuMax && menuCursor != 4) {
         // Removing a unit refunds its full price.
         if (cartItems[menuCursor] > 0) {
            if (cartItems[menuCursor] >= step) {
               cartItems[menuCursor] -= step;
               this.unitGold[0] += unitPrices[menuCursor] * step;
            } else {
               this.unitGold[0] += unitPrices[menuCursor] * cartItems[menuCursor];
               cartItems[menuCursor] = 0;
            }
         }
      } else if (keyAction == FIRE && menuCursor == 4) {
         // The fort price is checked before the map opens, and the placement map checks it again.
         if (this.unitGold[0] >= unitPrices[4]) {
            subState = 21;
            selectedRegion = this.unitHomes[0];
         } else {
            subState = 22;
         }

         keyAction = 0;
         this.updateMenuRange();
      } else if (keyAction == FIRE && menuCursor == menuMax) {
         subState = 1;

         // Confirming only adds the cart to the home garrison. The cart is cleared when the
         // recruit screen is opened again from the turn menu.
         for(int type = 0; type < 4; ++type) {
            cityStock[this.unitHomes[0]][type] += cartItems[type];
         }

         keyAction = 0;
         this.updateMenuRange();
      }

      lastAction = keyAction;
   }

   /**
    * Shared cursor handler for every map screen. Directions follow the neighbors table, and -21
    * leaves the view and move maps. FIRE acts according to subState: place a fort (21), choose a
    * move target (13), choose a duel target (3) or choose a tournament target (2).
    */
   private void handleMapCursor() {
      // The cursor outline blinks, toggling every second tick.
      ++this.flashCounter;
      if (this.flashCounter > 1) {
         this.flashCounter = 0;
         this.cursorVisible = !this.cursorVisible;
      }

      if (keyAction == UP) {
         if (neighbors[selectedRegion][0] != -1) {
            selectedRegion = neighbors[selectedRegion][0];
         }
      } else if (keyAction == DOWN) {
         if (neighbors[selectedRegion][2] != -1) {
            selectedRegion = neighbors[selectedRegion][2];
         }
      } else if (keyAction == LEFT) {
         if (neighbors[selectedRegion][3] != -1) {
            selectedRegion = neighbors[selectedRegion][3];
         }
      } else if (keyAction == RIGHT) {
         if (neighbors[selectedRegion][1] != -1) {
            selectedRegion = neighbors[selectedRegion][1];
         }
      } else if (keyAction == -21) {
         if (subState == 9 || subState == 13) {
            subState = 1;
            this.updateMenuRange();
            keyAction = 0;
         }
      } else if (keyAction == FIRE) {
         if (subState == 21) {
            // A fort can go on any unfortified player city, and the gold is taken only when it is
            // placed.
            if (cityOwner[selectedRegion] == 0 && !cityFortified[selectedRegion]) {
               if (this.unitGold[0] >= unitPrices[4]) {
                  cityFortified[selectedRegion] = true;
                  subState = 23;
                  this.unitGold[0] -= unitPrices[4];
               } else {
                  subState = 22;
               }
            } else {
               subState = 24;
            }
         } else if (subState == 13) {
            boolean adjacent = false;

            // A target is reachable when it lists the army's city among its neighbours. The home
            // city is always reachable, so a distant army can go straight home.
            for(int direction = 0; direction < 8; ++direction) {
               if (this.unitLocation[0] == adjacency[selectedRegion][direction]) {
                  adjacent = true;
                  break;
               }
            }

            if (this.unitHomes[0] == selectedRegion) {
               subState = 14;
            } else if (adjacent) {
               subState = 14;
            } else {
               subState = 44;
            }
         } else if (subState == 3) {
            // Only a fortified city owned by someone else can be dueled, and the duel intro then
            // starts with the owner as opponent. Any other choice shows subState 45, with a
            // different text for the player's own cities.
            if (cityOwner[selectedRegion] != 0 && cityFortified[selectedRegion]) {
               raidOpponent = cityOwner[selectedRegion];
               mode = 1;
            } else {
               if (cityOwner[selectedRegion] == 0) {
                  ownCityTarget = true;
               } else {
                  ownCityTarget = false;
               }

               subState = 45;
            }

            this.highlightOn = false;
         } else if (subState == 2) {
            // A tournament wager must name a city of the chosen rival that is not its home.
            if (cityOwner[selectedRegion] == chosenRival && this.unitHomes[chosenRival] != selectedRegion) {
               targetCity = selectedRegion;
               byte bestIncome = 0;

               // The stake is the player's highest-income city other than home. bestIncome starts
               // at 0 and every city income is positive, so any such city qualifies. If there is
               // none, stakedCity keeps its previous value.
               for(int city = 0; city < 20; ++city) {
                  if (cityOwner[city] == 0 && this.unitHomes[0] != city && cityIncome[city] > bestIncome) {
                     bestIncome = cityIncome[city];
                     stakedCity = city;
                  }
               }

               eventState = 7;
            }
         } else if (pendingAction == 1) {
            subState = (byte)pendingAction;
            this.updateMenuRange();
         }
      }

      keyAction = 0;
   }

   /**
    * Generic menu driver. Up or left and down or right move the cursor without wrapping and then
    * skip disabled rows, wrapping if they have to. FIRE performs the action of the highlighted row
    * according to state and subState.
    */
   private void handleMenuInput() {
      if (keyAction != UP && keyAction != LEFT) {
         if (keyAction != DOWN && keyAction != RIGHT) {
            if (keyAction == FIRE) {
               if (state == 4) {
                  // New game: when a save exists, the overwrite prompt (state 8) comes first, with
                  // the cursor on row 1.
                  if (menuCursor == 0) {
                     if (this.hasSavedGame) {
                        menuMin = 0;
                        menuMax = 1;
                        menuCursor = 1;
                        state = 8;
                        keyAction = 0;
                        return;
                     }

                     scrollDone = false;
                     scrollY = 0;
                     state = 5;
                     subState = 42;
                     keyAction = 0;
                     return;
                  }

                  // Continue reads the save and shows the date page. This row is disabled when no
                  // save exists.
                  if (menuCursor == 1) {
                     this.loadGame(false);
                     keyAction = 0;
                     state = 5;
                     subState = 43;
                     return;
                  }

                  if (menuCursor == 2) {
                     this.menuItems = GameText.difficultyOptions;
                     state = 10;
                     this.updateMenuRange();
                     // Row 0 of the options menu shows the current difficulty as its second line.
                     GameText.difficultyOptions[0][1] = GameText.difficultyNames[this.difficulty];
                     keyAction = 0;
                     return;
                  }

                  if (menuCursor == 3) {
                     state = 11;
                     keyAction = 0;
                     return;
                  }

                  if (menuCursor == 4) {
                     scrollDone = false;
                     scrollY = 0;
                     state = 12;
                     keyAction = 0;
                     return;
                  }

                  if (menuCursor == 5) {
                     scrollDone = false;
                     scrollY = 0;
                     state = 9;
                     keyAction = 0;
                     return;
                  }

                  // Exit asks first, with the cursor on row 1.
                  if (menuCursor == 6) {
                     menuMin = 0;
                     menuMax = 1;
                     menuCursor = 1;
                     state = 7;
                     keyAction = 0;
                     return;
                  }
               } else if (state == 10) {
                  if (menuCursor == 0) {
                     // difficulty cycles 0, 1, 2. It selects the player's leader in setupForces
                     // and is stored in the settings record.
                     ++this.difficulty;
                     if (this.difficulty > 2) {
                        this.difficulty = 0;
                     }

                     GameText.difficultyOptions[0][1] = GameText.difficultyNames[this.difficulty];
                     keyAction = 0;
                     return;
                  }

                  if (menuCursor == 1) {
                     this.menuItems = GameText.mainMenuItems;
                     state = 4;
                     this.updateMenuRange();
                     this.saveSettings();
                     keyAction = 0;
                     return;
                  }
               } else if (state == 7) {
                  // Row 0 of the exit prompt leaves the application.
                  if (menuCursor == 0) {
                     midlet.exitApp();
                     return;
                  }

                  if (menuCursor == 1) {
                     this.menuItems = GameText.mainMenuItems;
                     state = 4;
                     this.updateMenuRange();
                     keyAction = 0;
                     return;
                  }
               } else if (state == 8) {
                  if (menuCursor == 0) {
                     scrollDone = false;
                     scrollY = 0;
                     subState = 42;
                     state = 5;
                     keyAction = 0;
                     return;
                  }

                  if (menuCursor == 1) {
                     this.menuItems = GameText.mainMenuItems;
                     state = 4;
                     this.updateMenuRange();
                     keyAction = 0;
                     return;
                  }
               } else if (state == 12) {
                  if (keyAction == -21 || keyAction == -22) {
                     System.out.println("zhi xing dao le");
                     state = 4;
                     this.menuItems = GameText.mainMenuItems;
                     this.updateMenuRange();
                  }
               } else if (state == 5) {
                  if (subState == 1) {
                     // Turn menu rows: 0 recruit with an empty cart, 1 transfer, 2 march, 3 view
                     // the map, 4 use a favor, 5 end the turn, and 6 save and quit to the main
                     // menu.
                     if (menuCursor == 0) {
                        for(int type = 0; type < 4; ++type) {
                           cartItems[type] = 0;
                        }

                        subState = 12;
                        this.updateMenuRange();
                     } else if (menuCursor == 1) {
                        subState = 11;
                        this.updateMenuRange();
                     } else if (menuCursor == 2) {
                        subState = 13;
                        pendingAction = 1;
                        selectedRegion = this.unitLocation[0];
                        this.highlightOn = false;
                     } else if (menuCursor == 3) {
                        selectedRegion = this.unitLocation[0];
                        subState = 9;
                        pendingAction = 1;
                        this.highlightOn = false;
                     } else if (menuCursor == 4) {
                        // A favor can be used once per turn and only while favorCount is positive.
                        // Each outcome has its own page.
                        if (favorUsed) {
                           subState = 33;
                        } else if (favorCount > 0) {
                           --favorCount;
                           favorUsed = true;
                           subState = 25;
                        } else {
                           subState = 32;
                        }
                     } else if (menuCursor == 5) {
                        subState = 27;
                     } else if (menuCursor == 6) {
                        state = 4;
                        this.menuItems = GameText.mainMenuItems;
                        this.updateMenuRange();
                        keyAction = 0;
                        this.saveGame();
                     }
                  } else if (subState == 9) {
                     subState = 1;
                     this.updateMenuRange();
                     keyAction = 0;
                  } else if (subState == 16) {
                     // Answer to the walk-in question: 0 spends a move and enters the city.
                     // Otherwise the city is attacked, unless it is fortified and the army has no
                     // type-3 unit.
                     if (menuCursor == 0) {
                        --this.unitMoves[0];
                        this.unitLocation[0] = selectedRegion;
                        subState = 13;
                     } else if (this.unitStock[0][3] <= 0 && cityFortified[selectedRegion]) {
                        subState = 15;
                     } else {
                        this.attackSelectedRegion();
                     }
                  }
               }
            }
         } else {
            // The cursor stops at menuMax instead of wrapping. Only the skip over disabled rows
            // below wraps around.
            if (menuCursor < menuMax) {
               ++menuCursor;
            }

            // skip disabled entries
            if ((state == 4 || subState == 1 || state == 10) && this.menuItems[menuCursor][2] == "0") {
               while(this.menuItems[menuCursor][2] != "1") {
                  ++menuCursor;
                  if (menuCursor > menuMax) {
                     menuCursor = menuMin;
                  }
               }
            }
         }
      } else {
         if (menuCursor > menuMin) {
            --menuCursor;
         }

         if ((state == 4 || subState == 1 || state == 10) && this.menuItems[menuCursor][2] == "0") {
            while(this.menuItems[menuCursor][2] != "1") {
               --menuCursor;
               if (menuCursor < menuMin) {
                  menuCursor = menuMax;
               }
            }
         }
      }

      // lastAction records the key before it is cleared, which is how updateBattle sees FIRE after
      // this call.
      lastAction = keyAction;
      // keyAction is kept for the tournament and duel screens and for the transfer question,
      // because their callers test it after this call.
      if (subState != 2 && subState != 3 && (!this.confirmPending || subState != 11)) {
         keyAction = 0;
      }
   }

   /**
    * Attacking a fortified city owned by someone else first starts a duel (subState 20) against
    * its owner. Any other target goes straight into a player battle with defence factor 1.
    */
   private void attackSelectedRegion() {
      if (cityFortified[selectedRegion] && cityOwner[selectedRegion] != 0) {
         subState = 20;
         this.startRaid(-1, -1);
         raidOpponent = cityOwner[selectedRegion];
         this.updateMenuRange();
         return;
      }

      this.startBattle(selectedRegion, 0, 1);
      subState = 5;
   }

   private void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Draws the screen for the current state and subState. The overlay replaces everything else,
    * and each screen returns once it has been drawn. Some paths, such as the date scroll and the
    * help page keys, also change game state here.
    */
   private void paintFrame(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      graphics.setFont(this.font);
      // The overlay draws only its text and two hints near the bottom corners over the tiled
      // background.
      if (inMenu) {
         this.drawBackground(graphics);
         graphics.setColor(16777215);
         graphics.drawString(GameText.statusLabels[17], this.centerX, this.centerY, 17);
         graphics.drawString(GameText.statusLabels[18], 40, this.screenHeight - this.lineHeight * 2 + 5, 24);
         graphics.drawString("\u8fd4\u56de", this.screenWidth - 21, this.screenHeight - this.lineHeight * 2 + 5, 24);
         return;
      }

      if (state == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(logoImage, 0, 0, 20);
         return;
      }

      if (state == 1) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(splashImage, 0, 0, 20);
         return;
      }

      if (state == 2) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (splashImage != null) {
            graphics.drawImage(splashImage, this.centerX, this.centerY, 3);
         }

         graphics.setColor(16777215);
         graphics.drawString("\u8bfb\u53d6...", this.centerX, this.screenHeight - this.lineHeight * 2, 17);
         return;
      }

      if (state != 4 && state != 10) {
         if (state == 11) {
            this.drawBackground(graphics);
            this.paintHighScores(graphics);
            return;
         }

         if (state == 9) {
            this.drawBackground(graphics);
            this.drawTextLines(graphics, GameText.aboutLines, 15, 16777215, this.lineHeight);
            return;
         }

         if (state == 7) {
            this.drawBackground(graphics);
            graphics.setColor(16777215);
            graphics.drawString(GameText.commonLabels[0], this.centerX, this.centerY - this.lineHeight * 3 + 2, 17);
            graphics.drawString(GameText.commonLabels[3], this.centerX, this.centerY - this.lineHeight * 2 + 3, 17);
            this.drawMenuItems(graphics, GameText.yesNoOptions, this.centerY);
            return;
         }

         if (state == 8) {
            this.drawBackground(graphics);
            graphics.setColor(16777215);
            graphics.drawString(GameText.commonLabels[1], this.centerX, this.centerY - this.lineHeight * 4, 17);
            graphics.drawString(GameText.commonLabels[2], this.centerX, this.centerY - this.lineHeight * 3, 17);
            graphics.drawString(GameText.commonLabels[3], this.centerX, this.centerY - this.lineHeight * 2, 17);
            this.drawMenuItems(graphics, GameText.yesNoOptions, this.centerY + 3);
            return;
         }

         // Keys that reach paint on the help screen also turn pages. Leaving help from here also
         // resets pageIndex and listOffsetY.
         if (state == 12) {
            if (keyAction == -21) {
               state = 4;
               this.menuItems = GameText.mainMenuItems;
               this.updateMenuRange();
               pageIndex = 0;
               listOffsetY = 20;
            } else if (keyAction == UP) {
               if (pageIndex > 0) {
                  --pageIndex;
                  listOffsetY -= 12;
               }
            } else if (keyAction == DOWN && pageIndex < GameText.controlsHelpLines.length / 5) {
               ++pageIndex;
               listOffsetY += 12;
            }

            this.drawBackground(graphics);
            this.paintMenu(graphics);
            return;
         }

         if (state == 5) {
            // These map-based substates all draw through paintMap, which adds their captions.
            if (subState == 9 || subState == 13 || subState == 7 || subState == 16 || subState == 15 || subState == 21 || subState == 23) {
               this.paintMap(graphics);
               return;
            }

            if (subState == 20) {
               this.paintRaidScreen(graphics);
               return;
            }

            if (subState == 3) {
               this.paintRaidScreen(graphics);
               return;
            }

            if (subState == 5 || subState == 29) {
               this.paintBattle(graphics);
               return;
            }

            if (subState == 42) {
               this.drawBackground(graphics);
               this.drawCredits(graphics, GameText.introLines);
               return;
            }

            // Every remaining screen except subState 28 starts from the tiled background.
            if (subState != 28) {
               this.drawBackground(graphics);
            }

            if (subState == 19) {
               this.drawTextLines(graphics, GameText.gameOverLines, 20, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 4) {
               this.drawTextLines(graphics, GameText.waitLines, 20, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 43 || subState == 26) {
               this.paintDate(graphics);
               return;
            }

            // The turn menu draws the side panel from the sprite sheet and the menu left-aligned
            // beside it.
            if (subState == 1) {
               compactText = true;
               graphics.setClip(this.screenWidth - 81, this.screenHeight - 111, 84, 111);
               graphics.drawImage(spriteSheet, this.screenWidth - 81, this.screenHeight - 111 - 18, 20);
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               this.paintMenu(graphics);
               return;
            }

            if (subState == 34) {
               this.drawTextLines(graphics, GameText.favorInfoLines, this.centerY - this.lineHeight * 3, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 11) {
               this.paintTransfer(graphics);
               return;
            }

            if (subState == 12) {
               this.paintRecruit(graphics);
               return;
            }

            if (subState == 2) {
               this.paintEvent(graphics);
               return;
            }

            if (subState == 18) {
               this.resetClip(graphics);
               this.drawTextLines(graphics, GameText.homeLostLines, 20, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 44) {
               this.drawTextLines(graphics, GameText.notAdjacentLines, this.centerY - this.lineHeight * 2, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 45) {
               if (ownCityTarget) {
                  this.drawTextLines(graphics, GameText.ownCityLines, this.centerY - this.lineHeight * 2, 16777215, this.lineHeight);
               } else {
                  this.drawTextLines(graphics, GameText.cannotRaidLines, this.centerY - this.lineHeight * 2, 16777215, this.lineHeight);
               }

               this.drawFooter(graphics);
               return;
            }

            if (subState == 30) {
               this.drawTextLines(graphics, GameText.positionLostLines, 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 24) {
               this.drawTextLines(graphics, GameText.cannotFortifyLines, 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 22) {
               this.drawTextLines(graphics, GameText.noGoldLines, 45, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 25) {
               this.drawTextLines(graphics, GameText.favorMessages[0], 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 33) {
               this.drawTextLines(graphics, GameText.favorMessages[1], 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 32) {
               this.drawTextLines(graphics, GameText.favorMessages[2], 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 37) {
               this.drawTextLines(graphics, GameText.playerBonusLines, 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 36) {
               this.drawTextLines(graphics, GameText.rivalBonusLines, 30, 16777215, this.lineHeight);
               graphics.setColor(16777215);
               graphics.drawString(GameText.leaderNames[this.factionLeaders[pendingTarget]], this.centerX, 30 + this.lineHeight * 4, 17);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 38) {
               this.drawTextLines(graphics, GameText.generalLostLines, 20, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 35) {
               this.drawTextLines(graphics, GameText.halfIncomeLines, 30, 16777215, this.lineHeight);
               this.drawFooter(graphics);
               return;
            }

            if (subState == 41) {
               this.drawBackground(graphics);
               this.drawTextLines(graphics, GameText.noticeLines, this.centerY - this.lineHeight * 3, 16777215, this.lineHeight);
               this.drawFooter(graphics);
            }
         }

         return;
      }

      // Main menu and options: centred menu text on the tiled background.
      compactText = false;
      this.drawBackground(graphics);
      this.paintMenu(graphics);
   }

   /**
    * Transfer screen: for each unit type, the city's stock on the left and the army's on the
    * right, or the return-home question, or a message when the city is not the player's.
    */
   private void paintTransfer(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.textY = 14;
      if (this.confirmPending) {
         this.drawTextLines(graphics, GameText.leaveHomeLines, this.textY + 20, 16777215, this.lineHeight);
         this.drawMenuItems(graphics, GameText.yesNoOptions, this.textY + 20 + this.lineHeight * 3);
         return;
      }

      if (cityOwner[this.unitLocation[0]] != 0) {
         this.drawTextLines(graphics, GameText.notOwnCityLines, this.textY, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      graphics.setColor(16777215);
      graphics.drawString(GameText.statusLabels[3], this.screenWidth - 1, 1, 24);
      graphics.drawString(GameText.cityNames[this.unitLocation[0]], 1, 1, 20);
      graphics.drawString(GameText.statusLabels[5], 1, this.screenHeight - 5, 36);
      graphics.drawString(GameText.statusLabels[4], this.screenWidth - 1, this.screenHeight - 5, 40);
      // Each clip shows one 16 by 16 band of soldierImage. The image is drawn 14 pixels lower for
      // each row while the clip moves down 30, so row k shows image rows 16k to 16k + 15.
      graphics.setClip((this.screenWidth - 16) / 2, 30, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth / 2, 30, 17);
      graphics.setClip((this.screenWidth - 16) / 2, 60, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth / 2, 44, 17);
      graphics.setClip((this.screenWidth - 16) / 2, 90, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth / 2, 58, 17);
      graphics.setClip((this.screenWidth - 16) / 2, 120, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth / 2, 72, 17);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = this.textY + this.lineHeight + 2;
      int rowY = 32;

      for(int type = 0; type < 4; ++type) {
         if (menuCursor == type) {
            graphics.drawRect(0, 30 + type * 30, this.screenWidth, 18);
            graphics.setColor(65280);
            graphics.drawString("<  ", (this.screenWidth - 16) / 2, 32 + 30 * type, 24);
            graphics.drawString("  >", (this.screenWidth + 16) / 2, 32 + 30 * type, 20);
         } else {
            graphics.setColor(16777215);
         }

         graphics.drawString(new StringBuffer().append(cityStock[this.unitLocation[0]][type]).append("").toString(), 1, rowY, 20);
         graphics.drawString(new StringBuffer().append(this.unitStock[0][type]).append("").toString(), this.screenWidth - 1, rowY, 24);
         rowY += 30;
      }

      if (menuCursor == menuMax) {
         graphics.setColor(65280);
      } else {
         graphics.setColor(16777215);
      }

      graphics.drawString(GameText.statusLabels[11], this.centerX, 150, 17);
   }

   /**
    * Recruit screen: price and cart count per unit type, a fort row at index 4 with no count, the
    * player's gold, and the description of the highlighted row.
    */
   private void paintRecruit(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = 12;
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY += this.lineHeight;
      graphics.drawString(GameText.statusLabels[0], 1, this.screenHeight - 3, 36);
      graphics.drawString(new StringBuffer().append(this.unitGold[0]).append("\u91d1").toString(), this.screenWidth - 1, this.screenHeight - 3, 40);
      this.textY = this.textY + this.lineHeight + 2;
      graphics.drawString(GameText.statusLabels[12], this.screenWidth / 2, 1, 17);
      graphics.drawString(GameText.statusLabels[4], this.screenWidth - 1, 1, 24);
      this.textY += this.lineHeight;
      int rowY = 32;
      graphics.setClip(5, 30, 16, 16);
      graphics.drawImage(soldierImage, 5, 30, 20);
      graphics.setClip(5, 60, 16, 16);
      graphics.drawImage(soldierImage, 5, 44, 20);
      graphics.setClip(5, 90, 16, 16);
      graphics.drawImage(soldierImage, 5, 58, 20);
      graphics.setClip(5, 120, 16, 16);
      graphics.drawImage(soldierImage, 5, 72, 20);
      graphics.setClip(5, 150, 16, 16);
      graphics.drawImage(soldierImage, 5, 86, 20);
      graphics.setClip(this.centerX - 5, 90, 10, 6);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (menuCursor < 5) {
         graphics.drawString(GameText.unitDescriptions[menuCursor], 2, 1, 20);
      }

      for(int item = 0; item < 5; ++item) {
         if (menuCursor == item) {
            graphics.drawRect(0, 29 + item * 30, this.screenWidth, 18);
            graphics.setColor(65280);
         } else {
            graphics.setColor(16777215);
         }

         graphics.drawString(new StringBuffer().append(unitPrices[item]).append("\u91d1").toString(), this.screenWidth / 2, rowY - 1, 17);
         if (item < 4) {
            graphics.drawString(new StringBuffer().append("< ").append(cartItems[item]).append(" >").toString(), this.screenWidth - 1, rowY - 1, 24);
         }

         rowY += 30;
      }

      graphics.setColor(16777215);
      if (menuCursor == menuMax) {
         graphics.setColor(65280);
      } else {
         graphics.setColor(16777215);
      }

      graphics.drawString(GameText.statusLabels[11], this.centerX, 180, 17);
   }

   /**
    * Draws the map with cities coloured by owner, fort icons except on home cities, faction flags
    * and the army icon, then the blinking cursor and the caption of the current map screen.
    */
   private void paintMap(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      graphics.setFont(this.font);
      if (mapImage != null) {
         graphics.drawImage(mapImage, this.mapOriginX, this.mapOriginY, 20);
      }

      ++blinkTick;
      if (blinkTick > 5) {
         blinkTick = 0;
         blinkOn = !blinkOn;
      }

      this.textY = 0;

      for(int city = 0; city < cityPositions.length; ++city) {
         // textY holds the faction whose colour is used. Neutral cities, with a negative owner,
         // are not drawn.
         this.textY = cityOwner[city];
         if (this.textY >= 0) {
            // the attacked city blinks between attacker and defender colours
            if (subState == 29 && city == selectedRegion) {
               if (blinkOn) {
                  if (battleParties[1] < 0) {
                     continue;
                  }

                  this.textY = battleParties[1];
               } else {
                  this.textY = battleParties[0];
               }
            } else if (subState == 2) {
               if (cityOwner[city] != chosenRival || this.unitHomes[chosenRival] == city) {
                  continue;
               }

               this.textY = chosenRival;
            } else {
               this.textY = cityOwner[city];
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(playerColors[this.textY]);

            for(int part = 0; part < cityShapes[city].length; part += 3) {
               graphics.fillRect(this.mapOriginX + cityShapes[city][part], this.mapOriginY + cityShapes[city][part + 1], cityShapes[city][part + 2], 2);
            }

            if (cityFortified[city]) {
               boolean isHome = false;

               for(int faction = 0; faction < 6; ++faction) {
                  if (this.unitHomes[faction] == city) {
                     isHome = true;
                     break;
                  }
               }

               // Home cities get no fort icon even though they are fortified. highlightOn shifts
               // the sheet by 8 pixels to show the alternate icon.
               if (!isHome) {
                  graphics.setClip(this.mapOriginX + cityPositions[city][0], this.mapOriginY + cityPositions[city][1], 10, 8);
                  if (spriteSheet != null) {
                     if (this.highlightOn) {
                        graphics.drawImage(spriteSheet, this.mapOriginX + cityPositions[city][0] - 30, this.mapOriginY + cityPositions[city][1] - 8, 20);
                        continue;
                     }

                     graphics.drawImage(spriteSheet, this.mapOriginX + cityPositions[city][0] - 30, this.mapOriginY + cityPositions[city][1], 20);
                  }
               }
            }
         }
      }

      // Flags and the army icon are hidden on the tournament map.
      if (subState != 2) {
         for(int faction = 0; faction < 6; ++faction) {
            graphics.setClip(this.mapOriginX + flagPos[faction][0], this.mapOriginY + flagPos[faction][1], 10, 8);
            if (spriteSheet != null) {
               if (this.highlightOn) {
                  graphics.drawImage(spriteSheet, this.mapOriginX + flagPos[faction][0] - flagPos[faction][2] * 10, this.mapOriginY + flagPos[faction][1] - 8, 20);
               } else {
                  graphics.drawImage(spriteSheet, this.mapOriginX + flagPos[faction][0] - flagPos[faction][2] * 10, this.mapOriginY + flagPos[faction][1], 20);
               }
            }
         }

         int location = this.unitLocation[0];
         graphics.setClip(this.mapOriginX + unitIconPos[location][0], this.mapOriginY + unitIconPos[location][1], 10, 8);
         if (spriteSheet != null) {
            graphics.drawImage(spriteSheet, this.mapOriginX + unitIconPos[location][0] - 40, this.mapOriginY + unitIconPos[location][1], 20);
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.cursorVisible && subState != 29 && subState != 23) {
         graphics.setColor(16777215);

         for(int part = 0; part < cityShapes[selectedRegion].length; part += 3) {
            graphics.fillRect(this.mapOriginX + cityShapes[selectedRegion][part], this.mapOriginY + cityShapes[selectedRegion][part + 1], cityShapes[selectedRegion][part + 2], 2);
         }
      }

      if (subState == 9) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.cityNames[selectedRegion], this.screenWidth - 1, this.screenHeight - 3, 40);
         graphics.drawString(new StringBuffer().append(GameText.statusLabels[1]).append(" ").append(cityIncome[selectedRegion]).toString(), 1, this.screenHeight - 3, 36);
         // The view map shows the owner's leader name, or a statusLabels text for a neutral city.
         int leader = cityOwner[selectedRegion] >= 0 ? this.factionLeaders[cityOwner[selectedRegion]] : -1;
         graphics.drawString(leader >= 0 ? GameText.leaderNames[leader] : GameText.statusLabels[2], this.centerX, 1, 17);
         return;
      }

      if (subState == 7) {
         this.drawBackground(graphics);
         this.drawTextLines(graphics, GameText.noMovesLines, 60, 16777215, this.lineHeight);
         return;
      }

      if (subState == 16) {
         this.drawBackground(graphics);
         graphics.setColor(16777215);
         graphics.drawString(GameText.statusLabels[6], this.centerX, 40, 17);
         this.drawMenuItems(graphics, GameText.yesNoOptions, this.centerY + 10);
         return;
      }

      if (subState == 15) {
         this.drawBackground(graphics);
         this.drawTextLines(graphics, GameText.fortifiedLines, 40, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      if (subState == 3) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.mapTitles[0], this.screenWidth, 0, 24);
         graphics.drawString(GameText.cityNames[selectedRegion], 0, this.screenHeight - 3, 36);
         return;
      }

      if (subState == 2) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.mapTitles[1], this.screenWidth, 0, 24);
         graphics.drawString(GameText.cityNames[selectedRegion], 0, this.screenHeight - 3, 36);
         return;
      }

      if (subState == 29) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.mapTitles[2], this.centerX, 0, 17);
      }
   }

   /**
    * Draws the lines centred on the screen, starting at y and spacing pixels apart.
    */
   private void drawTextLines(Graphics graphics, String[] lines, int y, int color, int spacing) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(color);

      for(int line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], this.centerX, y, 17);
         y += spacing;
      }

   }

   /**
    * Scrolls the lines upward 2 pixels per frame inside a clip, starting at y 118. scrollDone is
    * set once scrollY reaches the screen height plus lines × lineHeight, so ten lines finish after
    * (208 + 200) / 2 = 204 frames.
    */
   private void drawCredits(Graphics graphics, String[] lines) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setClip(0, 16, this.screenWidth, 168);
      this.textY = 118;
      graphics.setColor(16777215);
      int totalHeight = lines.length * this.lineHeight;

      for(int line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], this.centerX, this.textY - scrollY, 17);
         this.textY += this.lineHeight + 5;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (scrollY < this.screenHeight + totalHeight) {
         scrollY += 2;
         return;
      }

      scrollDone = true;
   }

   /**
    * Date page. In subState 26 the old date slides down and the next one comes in from above, one
    * pixel per frame. After lineHeight frames (20) the scroll is done and the next date becomes
    * the current one. Gold, current income and score follow below.
    */
   private void paintDate(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(16777215);
      int dateY = this.centerY - 45;
      if (subState == 26) {
         // the new date scrolls in from above
         graphics.setClip(0, dateY, this.screenWidth, this.lineHeight);
         if (scrollY < this.lineHeight) {
            ++scrollY;
            graphics.drawString(new StringBuffer().append(GameText.monthNames[currentMonth]).append(" ").append("\u524d").append(year).append("\u5e74").toString(), this.centerX, dateY + scrollY, 17);
            graphics.drawString(new StringBuffer().append(GameText.monthNames[nextMonth]).append(" ").append("\u524d").append(nextYear).append("\u5e74").toString(), this.centerX, dateY + scrollY - this.lineHeight, 17);
         } else {
            // Finishing the scroll here, in paint, is what commits the new date. updateSubState
            // only waits for scrollDone.
            scrollDone = true;
            currentMonth = nextMonth;
            year = nextYear;
            graphics.drawString(new StringBuffer().append(GameText.monthNames[currentMonth]).append(" ").append("\u524d").append(year).append("\u5e74").toString(), this.centerX, dateY, 17);
         }
      } else {
         graphics.drawString(new StringBuffer().append(GameText.monthNames[currentMonth]).append(" ").append("\u524d").append(year).append("\u5e74").toString(), this.centerX, dateY, 17);
      }

      this.textY = this.lineHeight + dateY;
      graphics.setClip(this.screenWidth - 81, this.screenHeight - 111, 81, 111);
      if (spriteSheet != null) {
         graphics.drawImage(spriteSheet, this.screenWidth - 81, this.screenHeight - 111 - 18, 20);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY += 46;
      graphics.drawString(new StringBuffer().append(GameText.statusLabels[0]).append(" ").append(this.unitGold[0]).toString(), 5, this.centerY - 3, 20);
      // Income is recomputed here from the player's cities, so it does not reflect halfIncome.
      int income = 0;

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == 0) {
            income += cityIncome[city];
         }
      }

      this.textY += this.lineHeight;
      graphics.drawString(new StringBuffer().append(GameText.statusLabels[1]).append(" ").append(income).toString(), 5, this.centerY + 20, 20);
      this.textY += this.lineHeight;
      graphics.drawString(new StringBuffer().append(GameText.statusLabels[13]).append(" ").append(this.score).toString(), 5, this.screenHeight - 30, 20);
   }

   /**
    * On help pages, draws eight lines per page or, past the last full page, the unit legend.
    * Otherwise it centres menuItems vertically, drawing enabled rows in white, disabled rows in a
    * second colour and the cursor row in green.
    */
   private void paintMenu(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      if (state == 12) {
         graphics.setColor(16777215);
         // controlsHelpLines.length / 8 full pages exist. For 20 lines that is pages 0 and 1, and
         // page 2 shows the legend.
         if (pageIndex <= GameText.controlsHelpLines.length / 8 - 1) {
            for(int line = pageIndex * 8; line <= pageIndex * 8 + 7; ++line) {
               graphics.drawString(GameText.controlsHelpLines[line], this.centerX, (line - pageIndex * 8 + 1) * 20, 17);
            }

            graphics.drawString("\u4e0b\u9875", this.centerX, this.screenHeight - 4, 33);
         } else {
            graphics.drawString("\u5175\u79cd\u8868\u793a\u5982\u4e0b\uff1a", 20, 10, 20);
            graphics.setClip(20, 40, this.screenWidth, 18);
            graphics.drawImage(soldierImage, 20, 40, 20);
            graphics.drawString("-\u6b65\u5175", 40, 40, 20);
            graphics.setClip(20, 70, this.screenWidth, 18);
            graphics.drawImage(soldierImage, 20, 54, 20);
            graphics.drawString("-\u5f13\u7bad\u624b", 40, 70, 20);
            graphics.setClip(20, 100, this.screenWidth, 18);
            graphics.drawImage(soldierImage, 20, 68, 20);
            graphics.drawString("-\u9a91\u5175", 40, 100, 20);
            graphics.setClip(20, 130, this.screenWidth, 18);
            graphics.drawImage(soldierImage, 20, 82, 20);
            graphics.drawString("-\u6b66\u5c06", 40, 130, 20);
            graphics.setClip(20, 160, this.screenWidth, 18);
            graphics.drawImage(soldierImage, 20, 96, 20);
            graphics.drawString("-\u592a\u5b88", 40, 160, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawString("\u5c3e\u9875", this.centerX, this.screenHeight - 4, 33);
         }

         this.textY = (this.screenHeight - this.textY + 20) / 2;
         return;
      }

      graphics.setFont(this.font);
      this.textY = 0;
      this.textIndex = 0;

      // measure the menu height to centre it
      while(this.textIndex < this.menuItems.length) {
         // Each row takes lineHeight + 2, plus lineHeight - 3 when it has a second line. Half of
         // the remaining screen height becomes the top margin.
         this.textY += this.lineHeight;
         if (this.menuItems[this.textIndex][1] != "") {
            this.textY = this.textY + this.lineHeight - 3;
         }

         this.textY += 2;
         ++this.textIndex;
      }

      this.textY = (this.screenHeight - this.textY) / 2;
      this.textIndex = 0;

      while(this.textIndex < this.menuItems.length) {
         if (this.menuItems[this.textIndex][2] == "1") {
            graphics.setColor(16777215);
         }

         if (this.menuItems[this.textIndex][2] == "0") {
            graphics.setColor(14851454);
         }

         if (menuCursor == this.textIndex) {
            graphics.setColor(65280);
         }

         if (state == 10) {
            graphics.drawString(this.menuItems[this.textIndex][0], this.centerX, this.textY - 10, 17);
            if (this.menuItems[this.textIndex][1] != "") {
               this.textY += this.lineHeight;
            }

            graphics.drawString(this.menuItems[this.textIndex][1], this.centerX, this.textY - 8, 17);
            this.textY = this.textY + this.lineHeight + 10;
         } else {
            if (!compactText) {
               graphics.drawString(this.menuItems[this.textIndex][0], this.centerX, this.textY, 17);
            } else {
               graphics.drawString(this.menuItems[this.textIndex][0], 10, this.textY, 20);
            }

            if (this.menuItems[this.textIndex][1] != "") {
               this.textY += this.lineHeight;
               graphics.drawString(this.menuItems[this.textIndex][1], this.centerX, this.textY, 17);
            }
         }

         this.textY = this.textY + this.lineHeight + 2;
         ++this.textIndex;
      }

   }

   /**
    * Centres the title and five entries as if eight rows of lineHeight + 3 were shown. Names are
    * right-aligned at x 45 and scores left-aligned at x 80.
    */
   private void paintHighScores(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(16777215);
      this.textY = 0;
      this.textIndex = 0;

      while(this.textIndex < highScoreNames.length + 3) {
         this.textY += this.lineHeight;
         this.textY += 3;
         ++this.textIndex;
      }

      this.textY = (this.screenHeight - this.textY) / 2;
      graphics.drawString(GameText.statusLabels[14], this.centerX, this.textY, 17);
      this.textY += this.lineHeight * 2;
      this.textIndex = 0;

      while(this.textIndex < highScoreNames.length) {
         String scoreText = new Integer(highScores[this.textIndex]).toString();
         graphics.drawString(highScoreNames[this.textIndex], 45, this.textY, 24);
         graphics.drawString(scoreText, 80, this.textY, 20);
         this.textY = this.textY + this.lineHeight + 3;
         ++this.textIndex;
      }

      this.drawFooter(graphics);
   }

   /**
    * Shows the name form. Control returns through commandAction.
    */
   private void submitHighScore() {
      midlet.display.setCurrent(this.nameForm);
      inMenu = false;
   }

   /**
    * A score above the lowest table entry asks for a name. Otherwise the table is shown directly.
    */
   private void checkHighScore() {
      if (this.score > highScores[highScores.length - 1]) {
         this.submitHighScore();
         return;
      }

      state = 11;
      keyAction = 0;
   }

   /**
    * Overwrites the lowest entry with the current score and the name typed into nameForm, then
    * sorts and saves.
    */
   private void recordHighScore() {
      highScores[highScores.length - 1] = this.score;
      highScoreNames[highScores.length - 1] = this.nameField.getString();
      sortHighScores();
      this.saveSettings();
      state = 11;
      keyAction = 0;
   }

   /**
    * Bubble sort, highest first, that moves names along with their scores. Equal scores never
    * swap, so a new score lands below older equal ones.
    */
   private static void sortHighScores() {
      for(int last = highScores.length - 1; last >= 1; --last) {
         for(int rank = 1; rank <= last; ++rank) {
            if (highScores[rank - 1] < highScores[rank]) {
               int scoreValue = highScores[rank - 1];
               String name = highScoreNames[rank - 1];
               highScores[rank - 1] = highScores[rank];
               highScoreNames[rank - 1] = highScoreNames[rank];
               highScores[rank] = scoreValue;
               highScoreNames[rank] = name;
            }
         }
      }

   }

   /**
    * Green prompt near the bottom, used by every message page.
    */
   private void drawFooter(Graphics graphics) {
      this.resetClip(graphics);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(65280);
      graphics.drawString(GameText.commonLabels[5], this.centerX, this.screenHeight - 20, 17);
   }

   /**
    * Draws options 0 through menuMax with the cursor row marked. options must have at least
    * menuMax + 1 entries.
    */
   private void drawMenuItems(Graphics graphics, String[] options, int y) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int item = 0; item <= menuMax; ++item) {
         if (item == menuCursor) {
            graphics.setColor(65280);
            graphics.drawString(new StringBuffer().append("> ").append(options[item]).append(" <").toString(), this.centerX, y + this.lineHeight * item, 17);
         } else {
            graphics.setColor(16777215);
            graphics.drawString(options[item], this.centerX, y + this.lineHeight * item, 17);
         }
      }

   }

   /**
    * Black screen with the scroll tile repeated 11 times at 16 pixel spacing, which covers the 176
    * pixel width.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

      for(int tile = 0; tile < 11; ++tile) {
         graphics.drawImage(scrollImage, tile * 16, 0, 20);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Returns a value in 0..bound-1. The remainder of a random int lies in -(bound-1)..bound-1, and
    * negative results are flipped. bound must be positive.
    */
   private static int randomInt(int bound) {
      int value = random.nextInt() % bound;
      if (value < 0) {
         value = -value;
      }

      return value;
   }

   /**
    * Restores the default names, then gives the player's leader slot the name stored at index 10.
    * The slot follows difficulty the same way setupForces does: 0 uses leader 2, 1 leader 3 and 2
    * leader 0.
    */
   private void applyNameChoices() {
      for(int leader = 0; leader < GameText.defaultLeaderNames.length; ++leader) {
         GameText.leaderNames[leader] = GameText.defaultLeaderNames[leader];
         GameText.leaderShortNames[leader] = GameText.defaultLeaderShortNames[leader];
      }

      if (this.difficulty == 0) {
         GameText.leaderNames[2] = GameText.leaderNames[10];
         GameText.leaderShortNames[2] = GameText.leaderShortNames[10];
         return;
      }

      if (this.difficulty == 1) {
         GameText.leaderNames[3] = GameText.leaderNames[10];
         GameText.leaderShortNames[3] = GameText.leaderShortNames[10];
         return;
      }

      if (this.difficulty == 2) {
         GameText.leaderNames[0] = GameText.leaderNames[10];
         GameText.leaderShortNames[0] = GameText.leaderShortNames[10];
      }
   }

   /**
    * Starts a new game. The player's leader fixes the leaders of factions 0 to 2, and factions 3
    * to 5 get distinct leaders from 4 to 8. Each faction draws a home city from its group's slots
    * in random order, and resetMap then rebuilds the map around them.
    */
   private void setupForces(int playerLeader) {
      int[] leaders = new int[6];
      switch (playerLeader) {
         case 0:
            leaders[0] = 0;
            leaders[1] = 3;
            leaders[2] = 2;
            break;
         case 1:
            leaders[0] = 1;
            leaders[1] = 2;
            leaders[2] = 0;
            break;
         case 2:
            leaders[0] = 2;
            leaders[1] = 3;
            leaders[2] = 0;
            break;
         case 3:
            leaders[0] = 3;
            leaders[1] = 0;
            leaders[2] = 2;
            break;
         default:
            break;
      }

      // The first draws use 4..7. A duplicate is redrawn from 4..8 until all three differ.
      leaders[3] = randomInt(4) + 4;
      leaders[4] = randomInt(4) + 4;
      leaders[5] = randomInt(4) + 4;

      while(leaders[3] == leaders[4]) {
         leaders[4] = randomInt(5) + 4;
      }

      while(leaders[3] == leaders[5] || leaders[4] == leaders[5]) {
         leaders[5] = randomInt(5) + 4;
      }

      // Each group's three slots are used once: a slot already taken is redrawn until a free one
      // comes up.
      boolean[][] usedSlots = new boolean[2][3];

      for(int faction = 0; faction < 6; ++faction) {
         int slot;
         if (faction <= 2) {
            do {
               slot = randomInt(3);
            } while(usedSlots[0][slot]);

            this.initFaction(leaders[faction], slotsByGroup[0][slot], faction);
            usedSlots[0][slot] = true;
         } else {
            do {
               slot = randomInt(3);
            } while(usedSlots[1][slot]);

            this.initFaction(leaders[faction], slotsByGroup[1][slot], faction);
            usedSlots[1][slot] = true;
         }
      }

      this.resetMap();
   }

   /**
    * A computer faction's economy for one round. It adds its city income, spends up to half its
    * gold on a randomly chosen mix, then spreads its troops over its cities and army. A faction
    * with no cities does nothing.
    */
   private void collectTax(int faction) {
      int income = 0;

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == faction) {
            income += cityIncome[city];
         }
      }

      if (income == 0) {
         return;
      }

      this.unitGold[faction] += income;
      // budget is half the gold after income. For example, 30 gold gives 15.
      int budget = this.unitGold[faction] >> 1;
      int choice;
      // Small budgets, and any faction with fewer than 15 type-0 troops, choose between nothing
      // and plain type-0 units. Richer factions draw from more options, and the richest buy a
      // type-3 unit first whenever they have none.
      if (budget < 4) {
         choice = randomInt(2);
      } else if (budget < 12) {
         if (this.unitStock[faction][0] < 15) {
            choice = randomInt(2);
         } else {
            choice = randomInt(5);
         }
      } else if (budget < 20) {
         if (this.unitStock[faction][0] < 15) {
            choice = randomInt(2);
         } else {
            choice = randomInt(6);
         }
      } else if (this.unitStock[faction][0] < 15) {
         choice = randomInt(2);
      } else if (this.unitStock[faction][3] <= 0) {
         choice = 5;
      } else {
         choice = randomInt(7);
      }

      // Choices: 0 buys nothing, 1 spends the budget on type 0, 2 and 6 split it between types 0
      // and 1, 3 and 4 spend it on type 2 and any rest on type 0 or 1, and 5 buys one type-3 unit
      // and the rest as type 0. Example for case 2 with budget 15: 7 type-0 units cost 7, then the
      // remaining 8 buys 4 type-1 units.
      switch (choice) {
         case 1:
            this.buyUnits(faction, 0, budget);
            break;
         case 2:
            this.buyUnits(faction, 1, budget - this.buyUnits(faction, 0, budget >> 1));
            break;
         case 3:
            this.buyUnits(faction, 0, budget - this.buyUnits(faction, 2, budget));
            break;
         case 4:
            this.buyUnits(faction, 1, budget - this.buyUnits(faction, 2, budget));
            break;
         case 5:
            this.buyUnits(faction, 0, budget - this.buyUnits(faction, 3, unitPrices[3]));
            break;
         case 6:
            this.buyUnits(faction, 1, budget - this.buyUnits(faction, 0, budget >> 1));
            break;
         default:
            break;
      }

      this.redistributeStock(faction);
   }

   /**
    * Buys as many units of the type as the budget covers and returns the gold spent, or 0 when not
    * even one fits. For type 4 it places a fort instead, and refunds the cost when no city could
    * take one.
    */
   private int buyUnits(int faction, int type, int budget) {
      if (budget < unitPrices[type]) {
         return 0;
      }

      int count = budget / unitPrices[type];
      if (type <= 3) {
         this.unitStock[faction][type] += count;
      }

      int cost = count * unitPrices[type];
      this.unitGold[faction] -= cost;
      if (type == 4 && !this.fortifyRandomCity(faction)) {
         this.unitGold[faction] += cost;
         return 0;
      }

      return cost;
   }

   /**
    * Collects the faction's unfortified cities into a 20-slot array with -1 elsewhere and shuffles
    * it. It takes the first entry that is not -1 and fortifies that city when its index is above
    * 0.
    */
   private boolean fortifyRandomCity(int faction) {
      int[] candidates = new int[20];

      for(int city = 0; city < 20; ++city) {
         candidates[city] = -1;
         if (cityOwner[city] == faction && !cityFortified[city]) {
            candidates[city] = city;
         }
      }

      shuffle(candidates);

      int index;
      for(index = 0; index < 20 && candidates[index] < 0; ++index) {
      }

      if (index < 20 && candidates[index] > 0) {
         cityFortified[candidates[index]] = true;
         return true;
      }

      return false;
   }

   /**
    * Pools the faction's garrisons and army by type and deals them out again. The army keeps
    * supplyRatios[cities - 1]/256, the home city gets half of the rest, every owned city gets an
    * equal share of what then remains, and the army takes back the remainder. With 40 type-0
    * troops and 2 cities: army 40 × 120 >> 8 = 18, home 22 >> 1 = 11, each city 11 / 2 = 5, army
    * +1. That ends at army 19, home 16 and the other city 5.
    */
   private void redistributeStock(int faction) {
      int[] pool = new int[4];
      int ownedCities = 0;

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == faction) {
            ++ownedCities;

            for(int type = 0; type < 4; ++type) {
               pool[type] += cityStock[city][type];
               cityStock[city][type] = 0;
            }
         }
      }

      // A faction without cities keeps its army untouched.
      if (ownedCities <= 0) {
         return;
      }

      for(int type = 0; type < 4; ++type) {
         pool[type] += this.unitStock[faction][type];
      }

      int[] perCity = new int[4];
      int ratioIndex = ownedCities >= 8 ? 7 : ownedCities - 1;

      // the army keeps a share that shrinks with the number of cities held
      for(int type = 0; type < 4; ++type) {
         this.unitStock[faction][type] = pool[type] * this.supplyRatios[ratioIndex] >> 8;
         pool[type] -= this.unitStock[faction][type];
      }

      for(int type = 0; type < 4; ++type) {
         cityStock[this.unitHomes[faction]][type] = pool[type] >> 1;
         pool[type] -= cityStock[this.unitHomes[faction]][type];
         perCity[type] = pool[type] / ownedCities;
      }

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == faction) {
            for(int type = 0; type < 4; ++type) {
               cityStock[city][type] += perCity[type];
               pool[type] -= perCity[type];
            }
         }
      }

      for(int type = 0; type < 4; ++type) {
         this.unitStock[faction][type] += pool[type];
      }

   }

   /**
    * Swaps each position with a randomly chosen one.
    */
   private static void shuffle(int[] values) {
      for(int index = 0; index < values.length; ++index) {
         int pick = randomInt(values.length);
         int temp = values[pick];
         values[pick] = values[index];
         values[index] = temp;
      }

   }

   /**
    * Number of cities whose owner is faction. Faction 0 counts the player's cities.
    */
   private static int countCities(int faction) {
      int count = 0;

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == faction) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Lists every city bordering the faction's territory that it does not own, each once, leaving
    * out fortified ones unless the army has a type-3 unit. One is picked at random and attacked
    * under subState 29. A fortified target gets a defence factor from 1 to 4, an unfortified one
    * 1.
    */
   private void aiAttack(int faction) {
      int[] targets = new int[20];
      int count = 0;

      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == faction) {
            for(int direction = 0; direction < 8; ++direction) {
               byte neighbour = adjacency[city][direction];
               if (neighbour >= 0 && cityOwner[neighbour] != faction && (this.unitStock[faction][3] > 0 || !cityFortified[neighbour])) {
                  boolean listed = false;

                  // The duplicate check keeps a city that borders several owned cities from being
                  // more likely to be picked.
                  for(int known = 0; known < count; ++known) {
                     if (targets[known] == neighbour) {
                        listed = true;
                     }
                  }

                  if (!listed) {
                     targets[count++] = neighbour;
                  }
               }
            }
         }
      }

      if (count == 0) {
         return;
      }

      selectedRegion = targets[randomInt(count)];
      subState = 29;
      if (cityFortified[selectedRegion]) {
         this.startBattle(selectedRegion, faction, randomInt(4) + 1);
      } else {
         this.startBattle(selectedRegion, faction, 1);
      }

      blinkOn = false;
   }

   /**
    * Allocates the per-faction arrays for six factions and four unit types.
    */
   private void allocateFactionArrays() {
      this.factionLeaders = new int[6];
      this.unitHomes = new int[6];
      this.unitTier = new int[6];
      this.unitGold = new int[6];
      this.unitStock = new int[6][4];
      this.unitLocation = new int[6];
      this.unitMoves = new int[6];
   }

   /**
    * Sends a faction's army back to its home city.
    */
   private void resetUnitLocation(int faction) {
      this.unitLocation[faction] = this.unitHomes[faction];
   }

   /**
    * Gives a faction its leader and home, 10 gold, an empty army at home, 15 type-0 troops in the
    * home garrison and 3 moves.
    */
   private void initFaction(int leader, int homeCity, int faction) {
      this.factionLeaders[faction] = leader;
      this.unitHomes[faction] = homeCity;
      this.unitLocation[faction] = homeCity;
      this.unitGold[faction] = 10;
      this.unitStock[faction][0] = 0;
      this.unitStock[faction][1] = 0;
      this.unitStock[faction][2] = 0;
      this.unitStock[faction][3] = 0;
      // The other types of the home garrison are set explicitly because cityStock is allocated
      // once in loadAll and may still hold a previous game.
      cityStock[this.unitHomes[faction]][0] = 15;
      cityStock[this.unitHomes[faction]][1] = 0;
      cityStock[this.unitHomes[faction]][2] = 0;
      cityStock[this.unitHomes[faction]][3] = 0;
      this.unitMoves[faction] = 3;
      this.unitTier[faction] = leaderTiers[leader];
   }

   /**
    * Allocates the two-sided battle arrays. Every battle reuses them.
    */
   private static void initArrays() {
      forceStrength = new int[2][4];
      combatScores = new int[2][4][4];
      combatOrder = new int[2][3];
      battleParties = new int[2];
      battleTier = new int[2];
      battleTotal = new int[2];
      battleChoice = new int[2];
      battleLoss = new int[2][4];
   }

   /**
    * Moves the attacker's army and the city's garrison into forceStrength, zeroing their sources,
    * and adds the defender's army if it stands in the city. It then applies the favor bonus and,
    * when the player takes part, prepares the tactic menu. In a player battle, an empty defence
    * jumps to phase 5, which hands the city over on the next FIRE.
    */
   private void startBattle(int city, int attacker, int defense) {
      battleOutcome = 0;
      battleCity = city;
      battleParties[0] = attacker;
      battleParties[1] = cityOwner[city];

      for(int type = 0; type < 4; ++type) {
         forceStrength[0][type] = this.unitStock[battleParties[0]][type];
         this.unitStock[battleParties[0]][type] = 0;
         forceStrength[1][type] = cityStock[city][type];
         cityStock[city][type] = 0;
         battleLoss[0][type] = 0;
         battleLoss[1][type] = 0;
      }

      // the defender's army joins in when it stands in the city
      if (battleParties[1] >= 0 && this.unitLocation[battleParties[1]] == battleCity) {
         // Marks the defending faction as having fought, so processFaction skips its attack for the
         // rest of this round. endTurn clears the mark.
         this.factionDefended[battleParties[1]] = true;

         for(int type = 0; type < 4; ++type) {
            forceStrength[1][type] += this.unitStock[battleParties[1]][type];
            this.unitStock[battleParties[1]][type] = 0;
         }
      }

      battleTier[0] = this.unitTier[battleParties[0]];
      // A neutral city fights with tier 1.
      battleTier[1] = battleParties[1] >= 0 ? this.unitTier[battleParties[1]] : 1;
      defenseFactor = defense;
      battlePhase = 0;
      // With the favor used this turn, the player's attack gets bonusTroops extra type-0 troops.
      // 30 type-0 troops give 15, 2 give the minimum of 2, and 200 give the cap of 50.
      if (battleParties[0] == 0 && favorUsed) {
         bonusTroops = forceStrength[0][0] >> 1;
         if (bonusTroops <= 1) {
            bonusTroops = 2;
         }

         if (bonusTroops > 50) {
            bonusTroops = 50;
         }

         forceStrength[0][0] += bonusTroops;
      } else {
         bonusTroops = 0;
      }

      // Battles between computer factions start without a menu and run on waitTicks.
      if (battleParties[0] != 0 && battleParties[1] != 0) {
         playerInBattle = false;
         waitTicks = 0;
      } else {
         menuMin = 0;
         // When the player defends its own home city, menuMin 1 removes option 0 (withdraw).
         if (battleParties[1] == 0 && battleCity == this.unitHomes[battleParties[1]]) {
            menuMin = 1;
         }

         // Tactic menu rows 0 to 3 with row 1 preselected. Row 0 withdraws.
         menuMax = 3;
         menuCursor = 1;
         playerInBattle = true;
         phaseDuration = 10;
         if (forceStrength[1][0] == 0 && forceStrength[1][1] == 0 && forceStrength[1][2] == 0 && forceStrength[1][3] == 0) {
            battlePhase = 5;
         }
      }

      battleChoice[0] = 1;
      battleChoice[1] = 1;
      homeCityLost = false;
      battleOutcome = 0;
      sideRouted = false;
   }

   /**
    * Scores every tactic for both sides, then lets each computer side decide. It keeps its choice
    * when its best tactic total reaches twice the enemy's head count. Otherwise it withdraws when
    * a faction defends and the side is the attacker or the city is not the defender's home, and in
    * the remaining cases it picks a tactic by tier.
    */
   private void planTactics() {
      int[][] tacticTotals = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         battleTotal[side] = 0;

         for(int tactic = 1; tactic < 4; ++tactic) {
            for(int type = 0; type < 4; ++type) {
               // Example: 10 type-0 defenders with tactic 1 (weight 6) and defence factor 2 score
               // 10 × 6 × 4 >> 1 = 120.
               combatScores[side][tactic][type] = forceStrength[side][type] * attackWeights[tactic][type];
               if (side == 1) {
                  combatScores[side][tactic][type] *= defenseFactor * defenseFactor;
               }

               combatScores[side][tactic][type] >>= 1;
               tacticTotals[side][tactic] += combatScores[side][tactic][type];
            }
         }

         for(int type = 0; type < 4; ++type) {
            battleTotal[side] += forceStrength[side][type];
         }
      }

      // rank the three tactics of each computer side by strength
      for(int side = 0; side < 2; ++side) {
         // Only strict orderings match. When two totals are equal, no branch applies and
         // combatOrder keeps what it held before.
         if (battleParties[side] != 0) {
            if (tacticTotals[side][1] > tacticTotals[side][2] && tacticTotals[side][2] > tacticTotals[side][3]) {
               combatOrder[side][0] = 1;
               combatOrder[side][1] = 2;
               combatOrder[side][2] = 3;
            } else if (tacticTotals[side][1] > tacticTotals[side][3] && tacticTotals[side][3] > tacticTotals[side][2]) {
               combatOrder[side][0] = 1;
               combatOrder[side][1] = 3;
               combatOrder[side][2] = 2;
            } else if (tacticTotals[side][2] > tacticTotals[side][1] && tacticTotals[side][1] > tacticTotals[side][3]) {
               combatOrder[side][0] = 2;
               combatOrder[side][1] = 1;
               combatOrder[side][2] = 3;
            } else if (tacticTotals[side][2] > tacticTotals[side][3] && tacticTotals[side][3] > tacticTotals[side][1]) {
               combatOrder[side][0] = 2;
               combatOrder[side][1] = 3;
               combatOrder[side][2] = 1;
            } else if (tacticTotals[side][3] > tacticTotals[side][1] && tacticTotals[side][1] > tacticTotals[side][2]) {
               combatOrder[side][0] = 3;
               combatOrder[side][1] = 1;
               combatOrder[side][2] = 2;
            } else if (tacticTotals[side][3] > tacticTotals[side][2] && tacticTotals[side][2] > tacticTotals[side][1]) {
               combatOrder[side][0] = 3;
               combatOrder[side][1] = 2;
               combatOrder[side][2] = 1;
            }
         }
      }

      for(int side = 0; side < 2; ++side) {
         // Example: a best total of 30 against 20 enemy troops is below 40, so the side counts as
         // outmatched.
         if (battleParties[side] != 0 && tacticTotals[side][combatOrder[side][0]] < battleTotal[side == 0 ? 1 : 0] << 1) {
            if (battleParties[1] >= 0 && (side == 0 || this.unitHomes[battleParties[1]] != battleCity)) {
               battleChoice[side] = 0;
            } else {
               battleChoice[side] = pickTactic(battleTier[side], combatOrder[side]);
            }
         }
      }

   }

   /**
    * Returns the best-ranked tactic with probability 50, 65 or 80 percent for tiers 1, 2 and 3,
    * the second with 30, 25 or 15 percent, and the third otherwise. Any other tier always takes
    * the best.
    */
   private static int pickTactic(int tier, int[] order) {
      int roll = randomInt(100);
      if (tier == 1) {
         if (roll < 50) {
            return order[0];
         }

         if (roll < 80) {
            return order[1];
         }

         return order[2];
      }

      if (tier == 2) {
         if (roll < 65) {
            return order[0];
         }

         if (roll < 90) {
            return order[1];
         }

         return order[2];
      }

      if (tier == 3) {
         if (roll < 80) {
            return order[0];
         }

         if (roll < 95) {
            return order[1];
         }

         return order[2];
      }

      return order[0];
   }

   /**
    * One exchange of blows. Each side fires isqrt of its chosen tactic score per unit type. A shot
    * does 1 damage on a roll of 51 to 90 and 2 on 91 to 99, against an enemy unit type picked in
    * proportion to its numbers. Both sides' losses are applied together afterwards. Returns 1 when
    * the defender is wiped out, 2 when the attacker is, else 0; if both fall, 1 wins.
    */
   private int resolveRound() {
      int[][] hits = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         for(int type = 0; type < 4; ++type) {
            // A score of 100 gives 10 shots, at about 0.4 × 1 + 0.09 × 2 = 0.58 damage per shot on
            // average.
            hits[side][type] = isqrt(combatScores[side][battleChoice[side]][type]);
         }
      }

      int[][] losses = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         for(int type = 0; type < 4; ++type) {
            for(int hit = 0; hit < hits[side][type]; ++hit) {
               int roll = randomInt(100);
               int damage = 0;
               if (roll > 50) {
                  ++damage;
               }

               if (roll > 90) {
                  ++damage;
               }

               if (damage > 0) {
                  int enemy = side == 0 ? 1 : 0;
                  int enemyTotal = forceStrength[enemy][0] + forceStrength[enemy][1] + forceStrength[enemy][2] + forceStrength[enemy][3];
                  if (enemyTotal > 0) {
                     // the victim's unit type is picked in proportion to its numbers
                     int victim = randomInt(enemyTotal);
                     if (victim < forceStrength[enemy][0]) {
                        losses[enemy][0] += damage;
                     } else if (victim < forceStrength[enemy][0] + forceStrength[enemy][1]) {
                        losses[enemy][1] += damage;
                     } else if (victim < forceStrength[enemy][0] + forceStrength[enemy][1] + forceStrength[enemy][2]) {
                        losses[enemy][2] += damage;
                     } else if (victim < forceStrength[enemy][0] + forceStrength[enemy][1] + forceStrength[enemy][2] + forceStrength[enemy][3]) {
                        losses[enemy][3] += damage;
                     }
                  }
               }
            }
         }
      }

      boolean[] alive = new boolean[2];

      // battleLoss ends up as the troops actually lost, which never exceeds what each type had.
      for(int side = 0; side < 2; ++side) {
         for(int type = 0; type < 4; ++type) {
            battleLoss[side][type] = forceStrength[side][type];
            forceStrength[side][type] -= losses[side][type];
            if (forceStrength[side][type] <= 0) {
               forceStrength[side][type] = 0;
            } else {
               alive[side] = true;
            }

            battleLoss[side][type] -= forceStrength[side][type];
         }
      }

      if (!alive[1]) {
         return 1;
      }

      if (!alive[0]) {
         return 2;
      }

      return 0;
   }

   /**
    * Integer square root by the bit-by-bit method, starting from 4^14 and fixing one result bit
    * per pass. Values 1 and 2 shortcut to 1. Example: 10 yields 3.
    */
   private static int isqrt(int value) {
      if (value == 0) {
         return 0;
      }

      if (value < 3) {
         return 1;
      }

      int root = 0;

      for(int bit = 268435456; bit > 0; bit >>= 2) {
         int trial = root + bit;
         root >>= 1;
         if (trial <= value) {
            value -= trial;
            root += bit;
         }
      }

      return root;
   }

   /**
    * Advances the current battle by one tick through its phases (see battlePhase). A finished
    * battle writes the survivors back, changes owners and picks the next subState: 27 after a
    * player attack, 28 inside the computer round, and 18 whenever the player's home was lost.
    */
   private void updateBattle() {
      if (battlePhase == 5) {
         // the city was undefended and falls without a fight
         if (keyAction == FIRE) {
            cityOwner[battleCity] = battleParties[0];
            this.unitLocation[battleParties[0]] = battleCity;

            for(int type = 0; type < 4; ++type) {
               this.unitStock[battleParties[0]][type] = forceStrength[0][type];
            }

            // Only the player's own home is tracked, and losing it ends the game.
            if (battleCity == this.unitHomes[0]) {
               homeCityLost = true;
            }

            // Taking a faction's home city hands over every city that faction still owns.
            if (battleParties[1] >= 0 && this.unitHomes[battleParties[1]] == battleCity) {
               for(int city = 0; city < 20; ++city) {
                  if (cityOwner[city] == battleParties[1]) {
                     cityOwner[city] = battleParties[0];
                  }
               }
            }

            if (subState == 5) {
               if (homeCityLost) {
                  subState = 18;
               } else {
                  subState = 27;
               }
            } else if (homeCityLost) {
               subState = 18;
            } else {
               subState = 28;
            }
         }

         keyAction = 0;
         return;
      }

      if (battlePhase == 0) {
         // Player battles wait on the announcement until FIRE, while others start at once.
         if (playerInBattle && keyAction != FIRE) {
            return;
         }

         phaseTimer = 0;
         battlePhase = 1;
         keyAction = 0;
         // A favor bonus adds notice phase 4, which FIRE leaves for phase 1.
         if (bonusTroops > 0) {
            battlePhase = 4;
         }
      }

      if (battlePhase == 4 && keyAction == FIRE) {
         battlePhase = 1;
         keyAction = 0;
      }

      // Result phase: computer battles end after 4 ticks, and player battles end on a FIRE after
      // phaseDuration ticks.
      if (battlePhase == 3) {
         ++phaseTimer;
         if (!playerInBattle && phaseTimer >= 4 || keyAction == FIRE && phaseTimer >= phaseDuration) {
            // A battle in which the player defended came from the computer round, so the round
            // continues.
            if (playerInBattle && battleParties[1] == 0) {
               subState = 28;
            }

            if (subState == 5) {
               if (homeCityLost) {
                  subState = 18;
               } else {
                  subState = 27;
               }
            } else if (homeCityLost) {
               subState = 18;
            } else {
               subState = 28;
            }
         }

         keyAction = 0;
         return;
      }

      if (battlePhase == 1) {
         // The player's tactic: menuCursor is recorded only on the tick FIRE was pressed, which
         // shows up in lastAction. Until then the previous choice stands.
         this.handleMenuInput();
         if (playerInBattle && lastAction == FIRE) {
            int playerSide = battleParties[0] == 0 ? 0 : 1;
            battleChoice[playerSide] = menuCursor;
            keyAction = 0;
         }

         // The player gets phaseDuration ticks to choose before each round is fought.
         if (playerInBattle) {
            ++phaseTimer;
            if (phaseTimer < phaseDuration) {
               return;
            }

            phaseTimer = 0;
         }

         this.planTactics();
         phaseDuration = 3;
         // Rounds come every 3 ticks, or every 8 once a side is down to fewer than 10 troops.
         if (battleTotal[0] < 10 || battleTotal[1] < 10) {
            phaseDuration = 8;
         }

         // both sides withdraw and the city becomes neutral
         if (battleChoice[0] == 0 && battleChoice[1] == 0) {
            // Both armies go home with their survivors, and the city becomes neutral and open with
            // no owner to collect its income. A defender's garrison survivors go to its home city.
            cityOwner[battleCity] = -1;
            cityFortified[battleCity] = false;
            this.unitLocation[battleParties[0]] = this.unitHomes[battleParties[0]];

            for(int type = 0; type < 4; ++type) {
               this.unitStock[battleParties[0]][type] = forceStrength[0][type];
            }

            if (battleParties[1] >= 0) {
               for(int type = 0; type < 4; ++type) {
                  if (this.unitLocation[battleParties[1]] == battleCity) {
                     this.unitStock[battleParties[1]][type] = forceStrength[1][type];
                  } else {
                     cityStock[this.unitHomes[battleParties[1]]][type] += forceStrength[1][type];
                  }
               }

               this.unitLocation[battleParties[1]] = this.unitHomes[battleParties[1]];
            }

            cityStock[battleCity][0] = cityGarrison[battleCity];

            for(int type = 1; type < 4; ++type) {
               cityStock[battleCity][type] = 0;
            }

            battlePhase = 3;
            phaseTimer = 0;
            return;
         }

         // A one-sided withdrawal lets the opponent fire a last volley through routSide and gives
         // the battle to the side that stayed. The longer phaseDuration leaves time to show the
         // losses.
         if (battleChoice[0] == 0) {
            this.routSide(0);
            battleOutcome = 2;
            phaseDuration = 10;
         } else if (battleChoice[1] == 0) {
            this.routSide(1);
            battleOutcome = 1;
            phaseDuration = 10;
         } else {
            // When neither side is wiped out, battleOutcome stays 0 and the next round follows.
            battleOutcome = this.resolveRound();
         }
      }

      // Withdrawal display: player battles wait phaseDuration ticks here before the outcome below
      // is applied.
      if (battlePhase == 2) {
         ++phaseTimer;
         if (playerInBattle && phaseTimer < phaseDuration) {
            return;
         }

         battlePhase = 3;
         phaseTimer = 0;

         for(int side = 0; side < 2; ++side) {
            for(int type = 0; type < 4; ++type) {
               battleLoss[side][type] = 0;
            }
         }
      }

      if (battleOutcome > 0) {
         if (battleOutcome == 1) {
            // read before the defender's army is sent home
            boolean defenderInCity = battleParties[1] >= 0 && this.unitLocation[battleParties[1]] == battleCity;
            cityOwner[battleCity] = battleParties[0];
            this.unitLocation[battleParties[0]] = battleCity;
            // A defender army that stood in the city goes home with its survivors.
            if (defenderInCity) {
               this.resetUnitLocation(battleParties[1]);

               for(int type = 0; type < 4; ++type) {
                  this.unitStock[battleParties[1]][type] = forceStrength[1][type];
               }
            }

            // The attacker's survivors become its army in the captured city.
            for(int type = 0; type < 4; ++type) {
               this.unitStock[battleParties[0]][type] = forceStrength[0][type];
            }

            if (battleCity == this.unitHomes[0]) {
               homeCityLost = true;
            }

            if (battleParties[1] >= 0 && this.unitHomes[battleParties[1]] == battleCity) {
               for(int city = 0; city < 20; ++city) {
                  if (cityOwner[city] == battleParties[1]) {
                     cityOwner[city] = battleParties[0];
                  }
               }
            }

            // sideRouted is set only after a withdrawal. In that case, if the defender's army was
            // elsewhere, the garrison survivors move to its home city.
            if (sideRouted && battleParties[1] >= 0 && !defenderInCity) {
               for(int type = 0; type < 4; ++type) {
                  cityStock[this.unitHomes[battleParties[1]]][type] += forceStrength[1][type];
               }
            }
         } else if (battleOutcome == 2) {
            // Failed attack: the attacker goes home with its survivors. The defender's survivors
            // return to its army if it was in the city, or otherwise to the city's garrison.
            this.resetUnitLocation(battleParties[0]);

            for(int type = 0; type < 4; ++type) {
               this.unitStock[battleParties[0]][type] += forceStrength[0][type];
            }

            if (battleParties[1] >= 0 && this.unitLocation[battleParties[1]] == battleCity) {
               for(int type = 0; type < 4; ++type) {
                  this.unitStock[battleParties[1]][type] = forceStrength[1][type];
               }
            } else {
               for(int type = 0; type < 4; ++type) {
                  cityStock[battleCity][type] += forceStrength[1][type];
               }
            }
         }

         // The score changes only in battles involving the player. Losing costs 25 but is floored
         // at 0, and winning gives 50; for example, 30 drops to 5 and 10 drops to 0.
         if (playerInBattle) {
            if (battleOutcome == 1 && battleParties[0] != 0 || battleOutcome == 2 && battleParties[1] != 0) {
               this.score -= 25;
               if (this.score < 0) {
                  this.score = 0;
               }
            } else {
               this.score += 50;
            }
         }

         battlePhase = 3;
         phaseTimer = 0;

         for(int side = 0; side < 2; ++side) {
            for(int type = 0; type < 4; ++type) {
               battleLoss[side][type] = 0;
            }
         }
      }

   }

   /**
    * The withdrawing side takes one volley from the opponent's single highest tactic-and-type
    * score, with the same hit and damage rolls as resolveRound. Phase 2 then shows the losses.
    */
   private void routSide(int side) {
      int attacker = side == 0 ? 1 : 0;
      int bestScore = 0;
      int bestType = 0;
      int bestTactic = 0;

      for(int tactic = 1; tactic < 4; ++tactic) {
         for(int type = 0; type < 4; ++type) {
            if (combatScores[attacker][tactic][type] > bestScore) {
               bestScore = combatScores[attacker][tactic][type];
               bestType = type;
               bestTactic = tactic;
            }
         }
      }

      int hits = isqrt(combatScores[attacker][bestTactic][bestType]);
      int[] losses = new int[4];

      for(int hit = 0; hit < hits; ++hit) {
         int roll = randomInt(100);
         int damage = 0;
         if (roll > 50) {
            ++damage;
         }

         if (roll > 90) {
            ++damage;
         }

         if (damage > 0) {
            int total = forceStrength[side][0] + forceStrength[side][1] + forceStrength[side][2] + forceStrength[side][3];
            if (total > 0) {
               int victim = randomInt(total);
               if (victim < forceStrength[side][0]) {
                  losses[0] += damage;
               } else if (victim < forceStrength[side][0] + forceStrength[side][1]) {
                  losses[1] += damage;
               } else if (victim < forceStrength[side][0] + forceStrength[side][1] + forceStrength[side][2]) {
                  losses[2] += damage;
               } else if (victim < forceStrength[side][0] + forceStrength[side][1] + forceStrength[side][2] + forceStrength[side][3]) {
                  losses[3] += damage;
               }
            }
         }
      }

      for(int type = 0; type < 4; ++type) {
         battleLoss[side][type] = forceStrength[side][type];
         forceStrength[side][type] -= losses[type];
         if (forceStrength[side][type] <= 0) {
            forceStrength[side][type] = 0;
         }

         battleLoss[side][type] -= forceStrength[side][type];
      }

      battlePhase = 2;
      // sideRouted switches the battle footer to the result text. It also lets the outcome code
      // send a routed defender's garrison survivors to its home city.
      sideRouted = true;
   }

   /**
    * Computer battles are drawn on the map. Player battles show, by phase, the announcement, the
    * favor notice, the troop table with the tactic selector, or the result text.
    */
   private void paintBattle(Graphics graphics) {
      if (!playerInBattle) {
         this.paintMap(graphics);
         return;
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.drawBackground(graphics);
      graphics.setColor(16777215);
      if (battlePhase == 5) {
         // The undefended-city text uses battleMessages[5][0] when a rival takes a player city and
         // index 3 when the player takes one.
         int messageOffset = 0;
         if (battleParties[0] == 0) {
            messageOffset = 3;
         }

         graphics.drawString(GameText.battleMessages[5][messageOffset], this.centerX, 33, 17);
         graphics.drawString(new StringBuffer().append(GameText.cityNames[battleCity]).append(".").toString(), this.centerX, this.lineHeight + 33, 17);
         graphics.drawString(new StringBuffer().append(GameText.battleMessages[5][2]).append(".").toString(), this.centerX, 33 + (this.lineHeight << 1), 17);
         this.drawFooter(graphics);
         return;
      }

      if (battlePhase == 0) {
         // Player defending: names the city and the attacking leader, and adds a note when the
         // player's army stands in the city.
         if (battleParties[1] == 0) {
            int lineY = this.centerY - (this.lineHeight << 2);
            graphics.drawString(GameText.battleMessages[0][0], this.centerX, lineY, 17);
            lineY += this.lineHeight;
            graphics.drawString(GameText.cityNames[battleCity], this.centerX, lineY, 17);
            lineY += this.lineHeight;
            graphics.drawString(GameText.battleMessages[0][1], this.centerX, lineY, 17);
            lineY += this.lineHeight;
            graphics.drawString(GameText.battleMessages[0][2], this.centerX, lineY, 17);
            lineY += this.lineHeight;
            graphics.drawString(new StringBuffer().append("\u8fdb\u653b\u8005").append(GameText.leaderNames[this.factionLeaders[battleParties[0]]]).append(".").toString(), this.centerX, lineY, 17);
            if (this.unitLocation[0] == battleCity) {
               lineY += this.lineHeight;
               graphics.drawString(GameText.battleMessages[2][0], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.battleMessages[2][1], this.centerX, lineY, 17);
            }
         } else if (battleParties[0] == 0) {
            if (battleParties[1] >= 0) {
               int lineY = this.centerY - (this.lineHeight << 2);
               graphics.drawString(GameText.battleMessages[1][0], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.battleMessages[1][1], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.leaderNames[this.factionLeaders[battleParties[1]]], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.battleMessages[1][2], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(new StringBuffer().append(GameText.cityNames[battleCity]).append(".").toString(), this.centerX, lineY, 17);
               if (this.unitLocation[battleParties[1]] == battleCity) {
                  lineY += this.lineHeight;
                  graphics.drawString(GameText.battleMessages[3][0], this.centerX, lineY, 17);
                  lineY += this.lineHeight;
                  graphics.drawString(GameText.battleMessages[3][1], this.centerX, lineY, 17);
               }
            } else {
               int lineY = this.centerY - (this.lineHeight << 1);
               graphics.drawString(GameText.battleMessages[4][0], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.battleMessages[4][1], this.centerX, lineY, 17);
               lineY += this.lineHeight;
               graphics.drawString(GameText.cityNames[battleCity], this.centerX, lineY, 17);
            }
         }

         this.drawFooter(graphics);
         return;
      }

      if (battlePhase == 4) {
         this.textY = this.centerY - (this.lineHeight << 2);
         graphics.drawString(new StringBuffer().append(GameText.favorMessages[3][0]).append(" ").append(bonusTroops).toString(), this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         graphics.drawString(GameText.favorMessages[3][1], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         graphics.drawString(GameText.favorMessages[3][2], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         graphics.drawString(GameText.favorMessages[3][3], this.centerX, this.textY, 17);
         this.drawFooter(graphics);
         return;
      }

      // Phase 3 keeps showing the troop table until phaseDuration ticks have passed, and then the
      // win or loss label.
      if (battlePhase != 1 && battlePhase != 2 && (battlePhase != 3 || phaseTimer >= phaseDuration)) {
         if (battlePhase == 3) {
            this.textY = 9;
            if (battleOutcome == 1 && battleParties[0] != 0 || battleOutcome == 2 && battleParties[1] != 0) {
               this.textY = 10;
            }

            graphics.drawString(GameText.statusLabels[this.textY], this.centerX, this.centerY, 17);
            this.drawFooter(graphics);
         }

         return;
      }

      // The player's side is always drawn on the left, whichever side it is on.
      int playerSide = battleParties[0] == 0 ? 0 : 1;
      graphics.drawString(GameText.statusLabels[7], 1, 1, 20);
      graphics.drawString(GameText.statusLabels[8], this.screenWidth - 1, 1, 24);
      graphics.setClip(1, 21, 16, 16);
      graphics.drawImage(soldierImage, 1, 21, 20);
      graphics.setClip(1, 41, 16, 16);
      graphics.drawImage(soldierImage, 1, 25, 20);
      graphics.setClip(1, 61, 16, 16);
      graphics.drawImage(soldierImage, 1, 29, 20);
      graphics.setClip(1, 81, 16, 16);
      graphics.drawImage(soldierImage, 1, 33, 20);
      graphics.setClip(this.screenWidth - 17, 21, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth - 1, -59, 24);
      graphics.setClip(this.screenWidth - 17, 41, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth - 1, -55, 24);
      graphics.setClip(this.screenWidth - 17, 61, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth - 1, -51, 24);
      graphics.setClip(this.screenWidth - 17, 81, 16, 16);
      graphics.drawImage(soldierImage, this.screenWidth - 1, -47, 24);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      int rowY = 23;
      this.textY = this.lineHeight + 18;

      for(int type = 0; type < 4; ++type) {
         // losses count down over the phase
         int attackerFade = (battleLoss[0][type] << 8) / phaseDuration * (phaseDuration - phaseTimer) >> 8;
         // The value shown is the survivors plus the losses scaled by the part of the phase still
         // to run. Losing 6 in a phase of 3 shows 6 × 2/3 = 4 extra one tick in, falling to 0 by
         // the end.
         int defenderFade = (battleLoss[1][type] << 8) / phaseDuration * (phaseDuration - phaseTimer) >> 8;
         if (playerSide == 0) {
            graphics.drawString(new StringBuffer().append(forceStrength[0][type] + attackerFade).append("").toString(), 27, rowY, 20);
            graphics.drawString(new StringBuffer().append(forceStrength[1][type] + defenderFade).append("").toString(), this.screenWidth - 17 - 10, rowY, 24);
         } else {
            graphics.drawString(new StringBuffer().append(forceStrength[0][type] + attackerFade).append("").toString(), this.screenWidth - 17 - 10, rowY, 24);
            graphics.drawString(new StringBuffer().append(forceStrength[1][type] + defenderFade).append("").toString(), 27, rowY, 20);
         }

         rowY += 20;
         this.textY += this.lineHeight;
      }

      // The tactic selector shows until a withdrawal. After that, the result text tells whether
      // the player's side won.
      if (battlePhase != 2 && !sideRouted) {
         graphics.drawString(new StringBuffer().append("\u6218\u672f: < ").append(GameText.tacticNames[menuCursor]).append(" >").toString(), this.screenWidth / 2, 103, 17);
      } else if (battleOutcome == 1 && battleParties[0] == 0 || battleOutcome == 2 && battleParties[1] == 0) {
         graphics.drawString(GameText.battleResultLines[0], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         graphics.drawString(GameText.battleResultLines[1], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
      } else {
         graphics.drawString(GameText.battleResultLines[2], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
      }
   }

   /**
    * Six slots, one per faction.
    */
   private static void initEvents() {
      eventChoiceIds = new int[6];
      eventChoices = new String[6];
      eventUsed = new boolean[6];
   }

   /**
    * Random starting offsets of -16..16 and -10..10 for the aim, and the target animation from its
    * first frame.
    */
   private void resetAim() {
      aimX = randomInt(33) - 16;
      aimY = randomInt(21) - 10;
      this.aimFrame = 0;
      this.aimFrameTick = 0;
      this.bobTick = 0;
   }

   /**
    * Tournament logic per tick. The announcement and intro wait for FIRE, which lists the rivals.
    * Choosing a rival and a stake leads to the aiming game, and each judged shot settles the wager
    * before the next rival or the end.
    */
   private void updateChoice() {
      if (eventState != 0 && eventState != 10) {
         if (eventState == 1) {
            this.handleEventChoice();
            return;
         }

         if (eventState == 2) {
            this.handleEventChoice();
            return;
         }

         if (eventState == 3) {
            this.handleMapCursor();
            return;
         }

         if (eventState == 7) {
            if (keyAction == FIRE) {
               this.resetAim();
               eventState = 4;
               keyAction = 0;
            }
         } else {
            if (eventState == 4) {
               this.updateAiming();
               return;
            }

            if (eventState == 8) {
               // The wager is settled at once. A win takes targetCity or adds a favor and marks
               // the rival as beaten; a loss gives stakedCity to the rival or removes a favor.
               if (this.checkHit()) {
                  this.eventSuccess = true;
               } else {
                  this.eventSuccess = false;
               }

               if (this.eventSuccess) {
                  eventUsed[chosenRival] = true;
                  if (favorWager) {
                     if (favorCount < 5) {
                        ++favorCount;
                     }
                  } else {
                     cityOwner[targetCity] = 0;
                  }

                  eventState = 9;
               } else {
                  if (favorWager) {
                     if (favorCount > 0) {
                        --favorCount;
                     }
                  } else {
                     cityOwner[stakedCity] = chosenRival;
                  }

                  eventState = 6;
               }

               keyAction = 0;
               return;
            }

            if (eventState == 9) {
               if (keyAction == FIRE) {
                  this.listEventChoices();
                  ++eventCount;
                  // After a win the next rival can be picked, unless three wins are reached or no
                  // rival is left.
                  if (eventCount < 3 && choiceCount > 0) {
                     eventState = 1;
                  } else {
                     eventState = 5;
                  }

                  keyAction = 0;
               }
            } else if ((eventState == 6 || eventState == 5) && keyAction == FIRE) {
               // Ending the tournament restores the map images and runs the end-of-round logic of
               // rollEvent.
               this.loadBattleImages();
               this.rollEvent();
               keyAction = 0;
            }
         }
      } else if (keyAction == FIRE) {
         // Starting the tournament marks only the player's slot as used, so every rival holding a
         // city is on offer.
         eventUsed[0] = true;

         for(int faction = 1; faction < 6; ++faction) {
            eventUsed[faction] = false;
         }

         this.listEventChoices();
         eventCount = 0;
         keyAction = 0;
      }
   }

   /**
    * Draws the tournament screen for eventState. eventState 3 reuses the map, and 4 and 8 the
    * aiming view.
    */
   private void paintEvent(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      if (eventState == 4 || eventState == 8) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(16777215);
      }

      if (eventState == 10) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.leaderNames[this.factionLeaders[pendingPlayerIdx]], this.centerX, 25, 17);
         this.drawTextLines(graphics, GameText.eventRewardLines, 25 + this.lineHeight, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = 25;
      if (eventState == 0) {
         this.drawTextLines(graphics, GameText.eventIntroLines, this.textY, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      if (eventState == 1) {
         this.drawTextLines(graphics, GameText.eventChooseLines, this.textY - 5, 16777215, this.lineHeight);
         this.drawMenuItems(graphics, eventChoices, this.textY + this.lineHeight * 3 + 2);
         return;
      }

      if (eventState == 2) {
         this.drawTextLines(graphics, GameText.eventQuestionLines, this.textY, 16777215, this.lineHeight);
         this.drawMenuItems(graphics, GameText.eventAnswerOptions, this.textY + this.lineHeight * 4);
         return;
      }

      if (eventState == 3) {
         this.paintMap(graphics);
         return;
      }

      if (eventState == 7) {
         graphics.setColor(16777215);
         graphics.drawString(GameText.eventResultLabels[0], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         graphics.drawString(GameText.leaderNames[this.factionLeaders[chosenRival]], this.centerX, this.textY, 17);
         this.textY += this.lineHeight;
         if (favorWager) {
            graphics.drawString(GameText.eventResultLabels[1], this.centerX, this.textY, 17);
         } else {
            graphics.drawString(new StringBuffer().append(GameText.eventResultLabels[2]).append(GameText.cityNames[targetCity]).append(".").toString(), this.centerX, this.textY, 17);
            this.textY += this.lineHeight;
            graphics.drawString(GameText.eventResultLabels[3], this.centerX, this.textY, 17);
            this.textY += this.lineHeight;
            graphics.drawString(new StringBuffer().append(GameText.eventResultLabels[2]).append(GameText.cityNames[stakedCity]).append(".").toString(), this.centerX, this.textY, 17);
         }

         this.drawFooter(graphics);
         return;
      }

      if (eventState != 4 && eventState != 8) {
         if (eventState == 9) {
            graphics.setColor(16777215);
            graphics.drawString("\u5e72\u5f97\u597d\uff0c\u5927\u4eba\uff01", this.centerX, this.textY, 17);
         } else if (eventState == 6) {
            this.drawTextLines(graphics, GameText.eventFailLines, this.textY, 16777215, this.lineHeight);
         } else if (eventState == 5) {
            this.drawTextLines(graphics, GameText.eventEndLines, this.textY, 16777215, this.lineHeight);
         }

         this.drawFooter(graphics);
         return;
      }

      this.paintAiming(graphics);
   }

   /**
    * Clears the screen and draws the aim as a 10 degree slice of a 200 pixel circle whose position
    * follows aimX, aimY and bobOffset. The slice is drawn inside a view from y 11 down to the
    * bottom margin.
    */
   private void paintAiming(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int viewHeight = this.screenHeight - 10 - 12;
      graphics.setClip(0, 11, this.screenWidth, viewHeight);
      int frameY = 6 + aimFrames[this.aimFrame][5] + this.bobOffset;
      if (frameY + aimFrames[this.aimFrame][3] > viewHeight) {
         graphics.setClip(aimFrames[this.aimFrame][4], frameY, aimFrames[this.aimFrame][2], viewHeight - frameY + 11);
      } else {
         graphics.setClip(aimFrames[this.aimFrame][4], frameY, aimFrames[this.aimFrame][2], aimFrames[this.aimFrame][3]);
      }

      graphics.setClip(0, 11, this.screenWidth, viewHeight);
      graphics.setColor(16777215);
      graphics.fillArc(-50 + aimX, aimY + this.bobOffset - 10, 200, 200, 310 - aimX / 2, 10);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Per tick, holding a direction accelerates the aim by 1 up to 10, and releasing lets it slow
    * by 1. The target frame advances every eight ticks, and running past the last frame triggers
    * judging (eventState 8). Random jitter is added, and the aim is clamped to -14..14.
    */
   private void updateAiming() {
      if (keyAction == UP) {
         --aimVelocityY;
         if (aimVelocityY < -10) {
            aimVelocityY = -10;
         }
      } else if (keyAction == DOWN) {
         ++aimVelocityY;
         if (aimVelocityY > 10) {
            aimVelocityY = 10;
         }
      } else if (aimVelocityY < 0) {
         ++aimVelocityY;
      } else if (aimVelocityY > 0) {
         --aimVelocityY;
      }

      if (keyAction == LEFT) {
         --aimVelocityX;
         if (aimVelocityX < -10) {
            aimVelocityX = -10;
         }
      } else if (keyAction == RIGHT) {
         ++aimVelocityX;
         if (aimVelocityX > 10) {
            aimVelocityX = 10;
         }
      } else if (aimVelocityX < 0) {
         ++aimVelocityX;
      } else if (aimVelocityX > 0) {
         --aimVelocityX;
      }

      // Five frames of eight ticks give the player about 40 ticks to aim.
      ++this.aimFrameTick;
      if (this.aimFrameTick > 7) {
         this.aimFrameTick = 0;
         ++this.aimFrame;
         if (this.aimFrame >= aimFrames.length) {
            eventState = 8;
            this.aimFrame = aimFrames.length - 1;
         }
      }

      // bobOffset moves by 2 every second tick, bouncing between 0 and 10.
      ++this.bobTick;
      if (this.bobTick > 1) {
         this.bobTick = 0;
         if (this.bobUp) {
            this.bobOffset -= 2;
            if (this.bobOffset <= 0) {
               this.bobUp = false;
            }
         } else {
            this.bobOffset += 2;
            if (this.bobOffset >= 10) {
               this.bobUp = true;
            }
         }
      }

      // random jitter makes the aim drift
      aimVelocityY += randomInt(3) - 1;
      aimVelocityX += randomInt(3) - 1;
      aimY += randomInt(3) - 1;
      aimX += randomInt(3) - 1;
      aimY += aimVelocityY;
      if (aimY < -14) {
         aimY = -14;
      }

      if (aimY > 14) {
         aimY = 14;
      }

      aimX += aimVelocityX;
      if (aimX < -14) {
         aimX = -14;
      }

      if (aimX > 14) {
         aimX = 14;
      }

   }

   /**
    * Lists the rivals that hold a city and are not yet beaten as the menu for eventState 1. With
    * none left, menuMax becomes -1.
    */
   private void listEventChoices() {
      choiceCount = 0;

      for(int faction = 1; faction < 6; ++faction) {
         if (countCities(faction) > 0 && !eventUsed[faction]) {
            eventChoices[choiceCount] = GameText.leaderShortNames[this.factionLeaders[faction]];
            eventChoiceIds[choiceCount++] = faction;
         }
      }

      menuMin = 0;
      menuMax = choiceCount - 1;
      menuCursor = 0;
      eventState = 1;
   }

   /**
    * Wrapping cursor for the rival and stake menus. FIRE on a rival either asks about the stake
    * or, when either side holds exactly one city, goes straight to a favor wager. On the stake
    * question, row 0 wagers cities and opens the map to pick the target, and row 1 wagers a favor.
    */
   private void handleEventChoice() {
      if (keyAction != UP && keyAction != LEFT) {
         if (keyAction == DOWN || keyAction == RIGHT) {
            ++menuCursor;
            if (menuCursor > menuMax) {
               menuCursor = menuMin;
            }
         }
      } else {
         --menuCursor;
         if (menuCursor < menuMin) {
            menuCursor = menuMax;
         }
      }

      if (keyAction == FIRE) {
         if (eventState == 1) {
            chosenRival = eventChoiceIds[menuCursor];
            // When either side holds exactly one city, there is no city to wager. The favor wager
            // (favorWager) is then used without asking.
            if (countCities(chosenRival) != 1 && countCities(0) != 1) {
               eventState = 2;
               menuMin = 0;
               menuMax = 1;
               menuCursor = 0;
            } else {
               favorWager = true;
               eventState = 7;
            }
         } else if (eventState == 2) {
            if (menuCursor == 0) {
               favorWager = false;
               this.loadBattleImages();
               eventState = 3;
            } else {
               favorWager = true;
               eventState = 7;
            }
         }
      }

      keyAction = 0;
   }

   /**
    * The arc's circle centre must fall in a small window: x from 35 to 46 and y from 83 to 94
    * above the bob line, where bobOffset cancels out. So aimX must be -15..-4 and aimY -7..4; for
    * example aimX -10 with aimY 0 is a hit worth 20 points.
    */
   private boolean checkHit() {
      int arcX = -50 + aimX + 100;
      int arcY = aimY + this.bobOffset - 10 + 100;
      if (arcX > 34 && arcX < 47 && arcY > 82 + this.bobOffset && arcY < 82 + this.bobOffset + 13) {
         this.score += 20;
         return true;
      }

      return false;
   }

   /**
    * Drops the duel background.
    */
   private void clearBackground() {
      this.raidBackground = null;
   }

   /**
    * Prepares the duel. A positive faction starts the challenge to take all of that faction's
    * cities (mode 7), with raidOpponent as the defender. Otherwise the fight against the defender
    * of a fortified city starts at its intro (mode 1). Both meters start at 106.
    */
   private void startRaid(int faction, int defender) {
      if (faction > 0) {
         targetFaction = faction;
         targetRegion = this.unitHomes[faction];
         mode = 7;
         int pick = randomInt(4);
         eventText1 = GameText.raidIntroPairs[pick][0];
         eventText2 = GameText.raidIntroPairs[pick][1];
         menuMin = 0;
         menuMax = 1;
         menuCursor = 0;
         raidOpponent = defender;
      } else {
         mode = 1;
         raidBonus = 0;
         targetRegion = -1;
         targetFaction = -1;
      }

      keyAction = 0;
      goldGain = 0;
      this.raidTick = 0;
      this.raidPhase = -1;
      this.meterLeft = 106;
      // With raidPhase at -1, this first advanceRaid call only places the fighters and fills the
      // enemy meter.
      this.advanceRaid();
      ownCityTarget = false;
      if (favorUsed) {
         this.meterLeft = 106;
      }

   }

   /**
    * The second call ends the duel. It happens when the enemy meter is empty and the player has
    * walked past the right edge. A challenge captures every city of targetFaction (mode 6). A raid
    * takes all of the defender's gold for the player (mode 4).
    */
   private void advanceRaid() {
      ++this.raidPhase;
      if (this.raidPhase >= 1) {
         this.loadBattleImages();
         this.raidPhase = 0;
         if (targetRegion > 0) {
            mode = 6;
            captureFactionCities();
            princessRescued = true;
         } else {
            goldGain = this.unitGold[raidOpponent];
            this.unitGold[raidOpponent] = 0;
            this.unitGold[0] += goldGain;
            mode = 4;
         }

         keyAction = 0;
         return;
      }

      // First call: the fighters take their start positions at x 10 and screenWidth - 60 = 116,
      // and the enemy meter is full.
      this.spriteFrameState = 0;
      this.spriteX = 10;
      this.spriteY = 156;
      this.spriteFrameIndex = 0;
      this.enemyFrame = 0;
      this.enemyX = this.screenWidth - 60;
      this.enemyY = 156;
      this.enemyFrameIndex = 0;
      this.meterRight = 106;
   }

   /**
    * One duel tick. Mode 7 runs the challenge question, 0 the target map with a blinking
    * highlight, and 1 waits for FIRE to load the fight graphics. Mode 2 fights, and the result
    * pages lead on FIRE into a battle for selectedRegion with defence factor 4, or 2 after a won
    * fight.
    */
   private void updateRaid() {
      if (mode == 7) {
         this.handleRaidChallenge();
         keyAction = 0;
         return;
      }

      if (mode == 0) {
         this.handleMapCursor();
         ++this.animTick;
         if (this.animTick > 12) {
            this.animTick = 0;
            this.highlightOn = !this.highlightOn;
         }

         keyAction = 0;
         return;
      }

      if (mode == 1) {
         if (keyAction == FIRE) {
            this.loadRaidImages();
            this.holdTimer = 0;
            this.enemyHoldTimer = 0;
            mode = 2;
            this.highlightOn = false;
         }

         keyAction = 0;
         return;
      }

      if (mode == 2) {
         this.updateRaidFight();
         return;
      }

      if ((mode == 4 || mode == 3 || mode == 6) && keyAction == FIRE) {
         this.loadBattleImages();
         this.startBattle(selectedRegion, 0, 4 - raidBonus / 2);
         subState = 5;
         keyAction = 0;
      }

   }

   /**
    * Draws the fight: the background, the enemy and player frames cut from raidSprites, and the
    * two health bars, which grow outward from x 59 and x 116. When the fight is frozen, the same
    * scene gets a resume hint.
    */
   private void paintRaid(Graphics graphics) {
      if (!this.pausedRound) {
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.raidBackground != null) {
            graphics.drawImage(this.raidBackground, 0, 1, 20);
         }

         int enemySprite;
         // A defeated enemy, with its meter at 0, always shows frame 8.
         if (this.meterRight > 0) {
            if (this.enemyFrame == 1) {
               enemySprite = 6;
            } else if (this.enemyFrame == 2) {
               enemySprite = 7;
            } else {
               enemySprite = 4 + this.enemyFrameIndex;
            }
         } else {
            enemySprite = 8;
            this.enemyFrame = 3;
         }

         graphics.setClip(this.enemyX + spriteOffsets[enemySprite][0], this.enemyY + spriteOffsets[enemySprite][1], spriteRects[enemySprite][2], spriteRects[enemySprite][3]);
         if (this.raidSprites != null) {
            graphics.drawImage(this.raidSprites, this.enemyX + spriteOffsets[enemySprite][0] - spriteRects[enemySprite][0], this.enemyY + spriteOffsets[enemySprite][1] - spriteRects[enemySprite][1] - 3, 20);
         }

         int playerSprite;
         if (this.spriteFrameState == 1) {
            playerSprite = 2;
         } else if (this.spriteFrameState == 2) {
            playerSprite = 3;
         } else {
            playerSprite = this.spriteFrameIndex;
         }

         graphics.setClip(this.spriteX + spriteOffsets[playerSprite][0], this.spriteY + spriteOffsets[playerSprite][1], spriteRects[playerSprite][2], spriteRects[playerSprite][3]);
         if (this.raidSprites != null) {
            graphics.drawImage(this.raidSprites, this.spriteX + spriteOffsets[playerSprite][0] - spriteRects[playerSprite][0], this.spriteY + spriteOffsets[playerSprite][1] - spriteRects[playerSprite][1] - 3, 20);
         }

         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.textY = 5;
         graphics.setColor(2728703);
         graphics.fillRect(59 - this.meterLeft / 2, this.textY, this.meterLeft / 2, 2);
         graphics.setColor(3267583);
         graphics.fillRect(59 - this.meterLeft / 2, this.textY + 2, this.meterLeft / 2, 1);
         graphics.setColor(2716085);
         graphics.fillRect(59 - this.meterLeft / 2, this.textY + 3, this.meterLeft / 2, 2);
         graphics.setColor(16745001);
         graphics.fillRect(116, this.textY, this.meterRight / 2, 2);
         graphics.setColor(16755282);
         graphics.fillRect(116, this.textY + 2, this.meterRight / 2, 1);
         graphics.setColor(15681841);
         graphics.fillRect(116, this.textY + 3, this.meterRight / 2, 2);
         return;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.raidBackground != null) {
         graphics.drawImage(this.raidBackground, 0, 1, 20);
      }

      int enemySprite;
      if (this.meterRight > 0) {
         if (this.enemyFrame == 1) {
            enemySprite = 6;
         } else if (this.enemyFrame == 2) {
            enemySprite = 7;
         } else {
            enemySprite = 4 + this.enemyFrameIndex;
         }
      } else {
         enemySprite = 8;
         this.enemyFrame = 3;
      }

      graphics.setClip(this.enemyX + spriteOffsets[enemySprite][0], this.enemyY + spriteOffsets[enemySprite][1], spriteRects[enemySprite][2], spriteRects[enemySprite][3]);
      if (this.raidSprites != null) {
         graphics.drawImage(this.raidSprites, this.enemyX + spriteOffsets[enemySprite][0] - spriteRects[enemySprite][0], this.enemyY + spriteOffsets[enemySprite][1] - spriteRects[enemySprite][1] - 3, 20);
      }

      int playerSprite;
      if (this.spriteFrameState == 1) {
         playerSprite = 2;
      } else if (this.spriteFrameState == 2) {
         playerSprite = 3;
      } else {
         playerSprite = this.spriteFrameIndex;
      }

      graphics.setClip(this.spriteX + spriteOffsets[playerSprite][0], this.spriteY + spriteOffsets[playerSprite][1], spriteRects[playerSprite][2], spriteRects[playerSprite][3]);
      if (this.raidSprites != null) {
         graphics.drawImage(this.raidSprites, this.spriteX + spriteOffsets[playerSprite][0] - spriteRects[playerSprite][0], this.spriteY + spriteOffsets[playerSprite][1] - spriteRects[playerSprite][1] - 3, 20);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(65280);
      graphics.drawString("\u5de6\u8f6f\u952e\u7ee7\u7eed", this.screenWidth / 2, this.screenHeight / 2, 33);
      this.textY = 5;
      graphics.setColor(2728703);
      graphics.fillRect(59 - this.meterLeft / 2, this.textY, this.meterLeft / 2, 2);
      graphics.setColor(3267583);
      graphics.fillRect(59 - this.meterLeft / 2, this.textY + 2, this.meterLeft / 2, 1);
      graphics.setColor(2716085);
      graphics.fillRect(59 - this.meterLeft / 2, this.textY + 3, this.meterLeft / 2, 2);
      graphics.setColor(16745001);
      graphics.fillRect(116, this.textY, this.meterRight / 2, 2);
      graphics.setColor(16755282);
      graphics.fillRect(116, this.textY + 2, this.meterRight / 2, 1);
      graphics.setColor(15681841);
      graphics.fillRect(116, this.textY + 3, this.meterRight / 2, 2);
   }

   /**
    * Runs the fight on every third tick: raidTick counts 0 and 1, then the third tick acts. The
    * player attacks with FIRE and guards with DOWN for 4 steps and walks 4 pixels with left and
    * right, while the enemy walks, attacks or guards by distance. Once the enemy's meter is empty,
    * walking off the right edge wins.
    */
   private void updateRaidFight() {
      if (!this.pausedRound) {
         if (keyAction == -21) {
            keyAction = 0;
            this.pausedRound = true;
            return;
         }

         if (this.raidTick > 1) {
            this.raidTick = 0;
            // holdTimer counts down the action. At 0 an attack is dropped, and each key-free step
            // adds to pressCount until the second lowers holdTimer to -1, the only state in which
            // FIRE or DOWN starts a new action. Holding DOWN past the 4 steps keeps the guard up
            // with holdTimer at 0, which checkRaidHits treats as a weaker guard.
            if (this.holdTimer > 0 && (this.spriteFrameState == 1 || this.spriteFrameState == 2)) {
               --this.holdTimer;
            } else if (this.holdTimer == 0) {
               if (this.spriteFrameState == 1) {
                  keyAction = 0;
               }

               if (keyAction == 0) {
                  this.spriteFrameState = 0;
                  ++this.pressCount;
                  if (this.pressCount > 1) {
                     --this.holdTimer;
                  }
               }
            } else if (keyAction == FIRE) {
               this.spriteFrameState = 1;
               this.holdTimer = 4;
               this.pressCount = 0;
            } else if (keyAction == DOWN) {
               this.spriteFrameState = 2;
               this.holdTimer = 4;
               this.pressCount = 0;
            } else {
               this.spriteFrameState = 0;
            }

            if (keyAction == RIGHT && this.spriteFrameState == 0 && this.spriteX < this.screenWidth - 20) {
               this.spriteX += 4;
               this.togglePlayerFrame();
            }

            if (keyAction == LEFT && this.spriteFrameState == 0 && this.spriteX > 0) {
               this.spriteX -= 4;
               this.togglePlayerFrame();
            }

            // Enemy behaviour: more than 40 pixels away it approaches 2 pixels with chance 3/5. At
            // 30 to 40 it attacks with chance 3/7, and with chance 2/7 it guards for 4 steps if
            // the player is attacking. Closer than 30 it backs off with chance 3/5 and otherwise
            // guards.
            if (this.meterRight > 0) {
               int distance = this.enemyX - this.spriteX;
               if (distance > 40) {
                  int roll = randomInt(5);
                  if (roll <= 2) {
                     this.enemyX -= 2;
                     this.toggleEnemyFrame();
                  }

                  this.enemyFrame = 0;
               } else if (distance >= 30 && distance <= 40) {
                  if (this.enemyHoldTimer > 0 && (this.enemyFrame == 1 || this.enemyFrame == 2)) {
                     --this.enemyHoldTimer;
                  } else {
                     int roll = randomInt(7);
                     if (roll <= 2) {
                        this.enemyFrame = 1;
                     } else if (roll != 3 && roll != 4) {
                        this.enemyFrame = 0;
                     } else if (this.spriteFrameState == 1) {
                        this.enemyFrame = 2;
                        this.enemyHoldTimer = 4;
                     } else {
                        this.enemyFrame = 0;
                        this.enemyHoldTimer = 4;
                     }
                  }
               } else if (distance < 30) {
                  int roll = randomInt(5);
                  if (roll <= 2) {
                     this.enemyX += 2;
                     this.toggleEnemyFrame();
                     this.enemyFrame = 0;
                  } else {
                     this.enemyFrame = 2;
                  }
               }
            }

            // Winning sets raidBonus to 4, which lowers the defence of the battle that follows.
            if (this.spriteX > this.screenWidth - 22 && this.meterRight <= 0) {
               raidBonus = 4;
               this.advanceRaid();
            }

            this.checkRaidHits();
            return;
         }

         ++this.raidTick;
         return;
      }

      // While frozen, only -21 is handled, and it resumes the fight.
      if (keyAction == -21) {
         keyAction = 0;
         this.pausedRound = false;
      }

   }

   /**
    * Blows land only at 30 to 40 pixels. A player attack takes 3 from the enemy meter and adds 1
    * point unless the enemy guards, so 106 needs 36 blows. An enemy attack takes 2 from the
    * player's meter, 1 through a guard held past its 4 steps, and nothing during them.
    */
   private void checkRaidHits() {
      int distance = this.enemyX - this.spriteX;
      if (distance >= 30 && distance <= 40) {
         if (this.spriteFrameState == 1 && this.enemyFrame != 2) {
            if (this.meterRight > 0) {
               this.meterRight -= 3;
               ++this.score;
            } else {
               this.meterRight = 0;
            }
         }

         if (this.enemyFrame == 1) {
            if (this.holdTimer == 0 && this.spriteFrameState == 2) {
               --this.meterLeft;
            } else if (this.spriteFrameState != 2) {
               this.meterLeft -= 2;
            }
         }
      }

      // Losing the duel hands all the player's gold to the opponent in raidOpponent and shows mode
      // 3.
      if (this.meterLeft <= 0) {
         this.loadBattleImages();
         goldGain = this.unitGold[0];
         this.unitGold[0] = 0;
         this.unitGold[raidOpponent] += goldGain;
         mode = 3;
         keyAction = 0;
      }

   }

   /**
    * Alternates the walk frame between 0 and 1.
    */
   private void togglePlayerFrame() {
      if (this.spriteFrameIndex == 0) {
         this.spriteFrameIndex = 1;
         return;
      }

      this.spriteFrameIndex = 0;
   }

   private void toggleEnemyFrame() {
      if (this.enemyFrameIndex == 0) {
         this.enemyFrameIndex = 1;
         return;
      }

      this.enemyFrameIndex = 0;
   }

   /**
    * Gives every city of targetFaction to the player.
    */
   private static void captureFactionCities() {
      for(int city = 0; city < 20; ++city) {
         if (cityOwner[city] == targetFaction) {
            cityOwner[city] = 0;
         }
      }

   }

   /**
    * Draws the duel stage over the tiled background: the target map, the intro with the opponent's
    * leader and home, the loss with the gold lost, the win with the gold taken, the capture texts,
    * or the challenge question.
    */
   private void paintRaidScreen(Graphics graphics) {
      if (mode == 2) {
         this.paintRaid(graphics);
         return;
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.drawBackground(graphics);
      this.resetClip(graphics);
      this.textY = 18;
      if (mode == 0) {
         this.paintMap(graphics);
         return;
      }

      if (mode == 1) {
         this.drawTextLines(graphics, GameText.raidStartMessages[0], this.textY, 16777215, this.lineHeight);
         graphics.drawString(new StringBuffer().append(GameText.leaderNames[this.factionLeaders[raidOpponent]]).append(",").toString(), this.centerX, this.textY + this.lineHeight * 2, 17);
         this.drawTextLines(graphics, GameText.raidStartMessages[1], this.textY + this.lineHeight * 3, 16777215, this.lineHeight);
         graphics.drawString(new StringBuffer().append(GameText.cityNames[this.unitHomes[raidOpponent]]).append(".").toString(), this.centerX, this.textY + this.lineHeight * 4, 17);
         this.drawTextLines(graphics, GameText.raidStartMessages[2], this.textY + this.lineHeight * 5, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      if (mode == 3) {
         graphics.setColor(16777215);
         graphics.drawString("\u4f60\u5931\u8d25\u4e86\uff0c\u635f\u5931", this.centerX, this.textY + this.lineHeight * 3, 17);
         graphics.drawString(new StringBuffer().append("").append(goldGain).append("\u91d1").toString(), this.centerX, this.textY + this.lineHeight * 4, 17);
         this.drawFooter(graphics);
         return;
      }

      if (mode == 4) {
         this.drawTextLines(graphics, GameText.raidWinMessages[0], this.textY, 16777215, this.lineHeight);
         graphics.drawString(new StringBuffer().append("").append(goldGain).append(" \u91d1.").toString(), this.centerX, this.textY + this.lineHeight * 7, 17);
         this.drawTextLines(graphics, GameText.raidWinMessages[1], this.textY + this.lineHeight * 4, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      if (mode == 6) {
         this.drawTextLines(graphics, GameText.raidCaptureMessages[0], this.textY, 16777215, this.lineHeight);
         graphics.drawString(eventText1, this.centerX, this.textY + this.lineHeight, 17);
         graphics.drawString(eventText2, this.centerX, this.textY + this.lineHeight * 2, 17);
         this.drawTextLines(graphics, GameText.raidCaptureMessages[1], this.textY + this.lineHeight * 3, 16777215, this.lineHeight);
         this.drawFooter(graphics);
         return;
      }

      if (mode == 7) {
         graphics.setColor(16777215);
         graphics.drawString(eventText1, this.centerX, this.textY, 17);
         graphics.drawString(eventText2, this.centerX, this.textY + 2, 17);
         graphics.drawString(GameText.raidChallengeLabels[0], this.centerX - 30, this.textY + this.lineHeight + 2, 17);
         graphics.drawString(GameText.leaderNames[this.factionLeaders[raidOpponent]], this.centerX + 3, this.textY + this.lineHeight + 2, 17);
         graphics.drawString(GameText.raidChallengeLabels[1], this.centerX, this.textY + (this.lineHeight * 2 + 3), 17);
         graphics.drawString(GameText.raidChallengeLabels[2], this.centerX, this.textY + (this.lineHeight * 3 + 4), 17);
         this.drawMenuItems(graphics, GameText.yesNoOptions, this.textY + this.lineHeight * 6);
      }

   }

   /**
    * Yes/no for the challenge: yes starts the duel intro and no returns to the turn menu.
    */
   private void handleRaidChallenge() {
      this.handleMenuInput();
      if (keyAction == FIRE && mode == 7) {
         if (menuCursor == 0) {
            mode = 1;
         } else {
            subState = 1;
            this.updateMenuRange();
         }
      }

      keyAction = 0;
   }

   /**
    * Allocates all map and faction arrays. It is called from loadAll, so later new games reuse
    * them.
    */
   private void resetGameArrays() {
      this.factionDefended = new boolean[6];
      this.unitActive = new boolean[6];
      cityOwner = new int[20];
      cityStock = new int[20][4];
      cityFortified = new boolean[20];
      this.allocateFactionArrays();
   }

   /**
    * Every city starts neutral except the six home cities, which start fortified. Every other
    * city's garrison starts again from cityGarrison, type 0 only.
    */
   private void resetMap() {
      for(int city = 0; city < 20; ++city) {
         cityOwner[city] = -1;
      }

      // Home cities get their owners, and every faction's flags are cleared.
      for(int faction = 0; faction < 6; ++faction) {
         cityOwner[this.unitHomes[faction]] = faction;
         this.unitActive[faction] = false;
         this.factionDefended[faction] = false;
      }

      for(int city = 0; city < 20; ++city) {
         // Fortified exactly when owned, which at this point means only the home cities.
         cityFortified[city] = cityOwner[city] >= 0;
         if (cityOwner[city] < 0) {
            cityStock[city][0] = cityGarrison[city];

            for(int type = 1; type < 4; ++type) {
               cityStock[city][type] = 0;
            }
         }
      }

      // A new game starts at month 3 of year 685 with 3 favors.
      turn = 0;
      year = 685;
      currentMonth = 3;
      favorCount = 3;
      favorUsed = false;
      princessRescued = false;
   }

   /**
    * Reads the only record in "dotc.sav". With checkOnly set, it just reports whether a record
    * exists. Layout, with each value followed by a comma: for each of the 6 factions, leader, home,
    * tier, gold, location, moves and 4 stock (60 values); for cities 0 to 17, owner, 4 stock and a
    * fortified flag (108); then selectedRegion, princessRescued, turn, year, currentMonth,
    * favorCount, favorUsed and score (8); then cities 18 and 19 (12). That is 188 values, the
    * size of values. saveGame must write exactly this order.
    */
   private boolean loadGame(boolean checkOnly) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // The store is created if missing, so an empty store just yields no record.
         store = RecordStore.openRecordStore("dotc.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() > 0) {
            data = store.getRecord(enumeration.nextRecordId());
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (checkOnly) {
         if (data == null) {
            return false;
         }

         return true;
      }

      try {
         if (data == null) {
            return false;
         }

         int pos = 0;
         String text = new String(data, 0, data.length);
         String token = "";
         int count = 0;
         int[] values = new int[188];

         // the save is a comma separated list of integers
         for(int index = 0; index < text.length(); ++index) {
            // Every comma closes a value, so any text after the last comma is ignored. The whole
            // record is parsed before any field is assigned, so a malformed number or more than
            // 188 values returns false with the game untouched, while fewer values leave the rest
            // 0.
            if (text.substring(index, index + 1).equals(",")) {
               values[count] = Integer.parseInt(token);
               ++count;
               token = "";
            } else {
               token = new StringBuffer().append(token).append(text.substring(index, index + 1)).toString();
            }
         }

         for(int faction = 0; faction < 6; ++faction) {
            this.factionLeaders[faction] = values[pos++];
            this.unitHomes[faction] = values[pos++];
            this.unitTier[faction] = values[pos++];
            this.unitGold[faction] = values[pos++];
            this.unitLocation[faction] = values[pos++];
            this.unitMoves[faction] = values[pos++];

            for(int type = 0; type < 4; ++type) {
               this.unitStock[faction][type] = values[pos++];
            }
         }

         // Cities 18 and 19 are stored after the scalar fields, not together with the other
         // cities.
         for(int city = 0; city < 18; ++city) {
            cityOwner[city] = values[pos++];

            for(int type = 0; type < 4; ++type) {
               cityStock[city][type] = values[pos++];
            }

            cityFortified[city] = values[pos++] == 1;
         }

         selectedRegion = values[pos++];
         princessRescued = values[pos++] == 1;
         turn = values[pos++];
         year = values[pos++];
         currentMonth = values[pos++];
         favorCount = values[pos++];
         favorUsed = values[pos++] == 1;
         this.score = values[pos++];

         for(int city = 18; city < 20; ++city) {
            cityOwner[city] = values[pos++];

            for(int type = 0; type < 4; ++type) {
               cityStock[city][type] = values[pos++];
            }

            cityFortified[city] = values[pos++] == 1;
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      // Leader names are not stored in the save. They are rebuilt from difficulty, which comes
      // from the settings record.
      this.applyNameChoices();
      return true;
   }

   /**
    * Writes the layout that loadGame reads into the store's first record, adding a record if the
    * store is empty. factionDefended, unitActive, cartItems and battle state are not saved.
    */
   private void saveGame() {
      try {
         // Reuses the first record when there is one, so the store keeps a single save.
         RecordStore store = RecordStore.openRecordStore("dotc.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         boolean isNew = false;
         int recordId;
         if (enumeration.numRecords() == 0) {
            recordId = store.getNextRecordID();
            isNew = true;
         } else {
            recordId = enumeration.nextRecordId();
         }

         String data = "";

         // Each value is followed by a comma, which is what loadGame splits on, and the order must
         // stay in step with loadGame.
         for(int faction = 0; faction < 6; ++faction) {
            data = new StringBuffer().append(data).append(this.factionLeaders[faction]).append(",").append(this.unitHomes[faction]).append(",").append(this.unitTier[faction]).append(",").append(this.unitGold[faction]).append(",").append(this.unitLocation[faction]).append(",").append(this.unitMoves[faction]).append(",").toString();

            for(int type = 0; type < 4; ++type) {
               data = new StringBuffer().append(data).append(this.unitStock[faction][type]).append(",").toString();
            }
         }

         for(int city = 0; city < 18; ++city) {
            data = new StringBuffer().append(data).append(cityOwner[city]).append(",").toString();

            for(int type = 0; type < 4; ++type) {
               data = new StringBuffer().append(data).append(cityStock[city][type]).append(",").toString();
            }

            data = new StringBuffer().append(data).append(cityFortified[city] ? 1 : 0).append(",").toString();
         }

         data = new StringBuffer().append(data).append(selectedRegion).append(",").append(princessRescued ? 1 : 0).append(",").append(turn).append(",").append(year).append(",").append(currentMonth).append(",").append(favorCount).append(",").append(favorUsed ? 1 : 0).append(",").append(this.score).append(",").toString();

         for(int city = 18; city < 20; ++city) {
            data = new StringBuffer().append(data).append(cityOwner[city]).append(",").toString();

            for(int type = 0; type < 4; ++type) {
               data = new StringBuffer().append(data).append(cityStock[city][type]).append(",").toString();
            }

            data = new StringBuffer().append(data).append(cityFortified[city] ? 1 : 0).append(",").toString();
         }

         // Uses the default platform encoding. The content is only digits, minus signs and commas.
         byte[] bytes = data.getBytes();
         if (isNew) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(recordId, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         // Enables continue on the next visit to the main menu.
         this.hasSavedGame = true;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the settings record. For each of the 5 ranks there is a score as 6 ASCII digits and a
    * 3-byte name (45 bytes). Then difficulty, gameMode and optionFlag follow as single bytes, 48
    * bytes in all. With checkOnly set, it only reports whether a record exists.
    */
   private boolean loadSettings(boolean checkOnly) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("dotcset.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() > 0) {
            data = store.getRecord(enumeration.nextRecordId());
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (checkOnly) {
         if (data == null) {
            return false;
         }

         return true;
      }

      try {
         if (data == null) {
            return false;
         }

         int pos = 0;

         // each entry is a six digit score followed by a three byte name
         for(int rank = 0; rank < highScores.length; ++rank) {
            // Scores are read as six ASCII digits and names as three bytes in the default
            // encoding, giving a 45-byte table before the three setting bytes.
            String scoreText = new String(data, pos, 6);
            highScores[rank] = Integer.parseInt(scoreText);
            pos += 6;
            highScoreNames[rank] = new String(data, pos, 3);
            pos += 3;
         }

         // The bytes are signed, but difficulty 0 to 2 and the small flag values fit.
         this.difficulty = data[pos++];
         gameMode = data[pos++];
         optionFlag = data[pos];
         System.gc();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the same 48-byte layout that loadSettings reads into the first record of dotcset.sav,
    * adding a record when the store is empty.
    */
   private void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("dotcset.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         boolean isNew = false;
         int recordId;
         if (enumeration.numRecords() == 0) {
            recordId = store.getNextRecordID();
            isNew = true;
         } else {
            recordId = enumeration.nextRecordId();
         }

         byte[] data = new byte[48];
         int pos = 0;

         for(int rank = 0; rank < highScores.length; ++rank) {
            String scoreText = new Integer(highScores[rank]).toString();
            String padding = "";

            // Left-pads with zeros to six digits, so 100 becomes 000100.
            for(int digit = 0; digit < 6 - scoreText.length(); ++digit) {
               padding = new StringBuffer().append(padding).append("0").toString();
            }

            byte[] scoreBytes = new StringBuffer().append(padding).append(scoreText).toString().getBytes();

            for(int index = 0; index < scoreBytes.length; ++index) {
               data[pos++] = scoreBytes[index];
            }

            byte[] nameBytes = highScoreNames[rank].getBytes();

            int index;
            for(index = 0; index < nameBytes.length; ++index) {
               data[pos++] = nameBytes[index];
            }

            // Short names are filled with spaces up to three bytes.
            for(int fill = index; fill < 3; ++fill) {
               data[pos++] = 32;
            }
         }

         data[pos++] = (byte)this.difficulty;
         data[pos++] = (byte)gameMode;
         data[pos++] = (byte)optionFlag;
         if (isNew) {
            store.addRecord(data, 0, pos);
         } else {
            store.setRecord(recordId, data, 0, pos);
         }

         store.closeRecordStore();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
