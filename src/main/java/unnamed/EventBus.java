package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Script engine (Game.eventBus). A line is a String[]: [0] is the code "`N", operands start at [1].
 * Lines wait in one queue; processEvents runs them each frame, codes 0-34 here and 35 up in the
 * registered CommandHandler. An operand "`2[n]" reads registers[n].
 *
 * <pre>
 *  0                      end: drop every queued line
 *  1 id                   run event id (the one code 3 defined, else /bin/event&lt;id&gt;.bin, re-runnable)
 *  2 n v                  registers[n] = v
 *  3 id a b [k]           define event id: a=1 starts on, b=1 may run again (a=b=0: runs once); with k
 *                         the next k lines are its script (ToggleButton), else its event file (EventToggle)
 *  4 text p f flip anim   dialogue, 3 lines a page, portrait p (-1 none) frame f; waits for the last page
 *  5 text y frames        full-screen text; waits
 *  6 x y w h speed vertical auto text   scrolling text; waits
 *  7 prompt label value ...             menu; the chosen value goes to selection; waits
 *  8 i text               placeholders[i] = text ("%%i" in a dialogue)
 *  9 src n op v k         skip the next k lines if (src op v); op = ! &lt; &gt;; src 0 result, 1 selection,
 *                         2 registers[n], 3 payStage, 4 event n on (1, else 0)
 * 10 k                    skip the next k lines
 * 11 mode step [r g b]    fade out (1) to the colour or in (0), step alpha a frame; waits
 * 12 pay record skip      pay point (Game.startBillingRequest); then payStage 1 paid, 0 not; waits
 * 13 0/1                  camera lock
 * 14 0/1                  input lock (Game drops keys)
 * 15 frames               wait
 * 16 path loops           play music (MIDI resource, loops -1 = endless)
 * 17 id                   load map id (TileMap.load)
 * 19 text                 message; its first char is a mark (1 = system, no portrait); waits for a key
 * 20 text [0 state]       notice ("\n" breaks); with state, the task notice 1 activated, 2 done; waits
 * </pre>
 * The countdown timeLeft is registers: register 0 holds its seconds (set by 2 or 89, run by 90/91).
 * A CommandHandler line that returns false ends the frame.
 */
public class EventBus {
    public static int[] registers = new int[100];
    /**
     * The same array as registers, so timeLeft[0] and register 0 are one value. Clearing one
     * clears the other.
     */
    public static int[] timeLeft = registers;
    public static String[] placeholders = new String[100];
    public static int result = 0;
    public static int selection = 0;
    public static int fadeMode = 0;
    public static boolean busy = false;
    public static boolean locked = false;
    public static int payStage = 0;
    public static boolean cameraLocked = false;

    public int fadeAlpha = 0;
    private Game game;
    private CommandHandler handler;
    private DataReader reader;
    private StringListBuffer queue = new StringListBuffer();
    /** EventToggle or ToggleButton by event id. */
    private Hashtable events = new Hashtable();
    private int fadeStep = 0;
    private int waitFrames = 0;
    private boolean paying = false;
    private boolean worldActive = true;

    public EventBus() {
    }

    public EventBus(Game game) {
        this.game = game;
    }

    public final void register(CommandHandler handler) {
        this.handler = handler;
    }

    static DataReader getReader(EventBus bus) {
        return bus.reader;
    }

    static void setReader(EventBus bus, DataReader reader) {
        bus.reader = reader;
    }

    /**
     * Queues copies of the lines: first = true puts them before the queued lines (they run next),
     * false after them.
     */
    public final void execute(String[][] lines, boolean first) {
        // at++ keeps the given order in front. Queue [X] with execute([A,B], true) becomes
        // [A,B,X].
        int at = first ? 0 : this.queue.items.size();
        for (int i = 0; i < lines.length; ++i) {
            // Null lines are skipped, so no null ever reaches run.
            if (lines[i] == null) continue;
            // run rewrites "`2[n]" operands in place. Copying keeps a stored event's lines
            // unsubstituted for its next run.
            String[] row = new String[lines[i].length];
            System.arraycopy(lines[i], 0, row, 0, row.length);
            this.queue.insertAt(row, at++);
        }
    }

    /** Toggles event id, creating a re-runnable EventToggle for its file when none is defined. */
    public final void runEvent(int id) {
        // Integer keys compare by value, so a new Integer finds the stored event.
        Object event = this.events.get(new Integer(id));
        if (event == null) {
            // Flags 0,1: starts off and may run again.
            event = new EventToggle(this, id, (byte) 0, (byte) 1);
            this.events.put(new Integer(id), event);
        }
        if (event instanceof EventToggle) {
            ((EventToggle) event).toggle();
        } else {
            ((ToggleButton) event).toggle();
        }
    }

    /**
     * Writes each event (id, flags, then -1 for a file event or an inline event's lines), the
     * registers and whether the countdown runs; load reads them back in the same order.
     */
    public final void save(DataOutputStream out) throws IOException {
        // Hashtable order is arbitrary; load keys each entry by id, so the order does not matter.
        out.writeShort(this.events.size());
        for (Enumeration e = this.events.elements(); e.hasMoreElements();) {
            Object event = e.nextElement();
            if (event instanceof EventToggle) {
                out.writeInt(((EventToggle) event).eventId);
                out.writeByte(((EventToggle) event).flags);
                // A count of -1 marks a file event; load tests count < 0.
                out.writeShort(-1);
            } else {
                ToggleButton button = (ToggleButton) event;
                out.writeInt(button.eventId);
                out.writeByte(button.flags);
                out.writeShort(button.lines.length);
                for (int i = 0; i < button.lines.length; ++i) {
                    out.writeByte(button.lines[i].length);
                    for (int j = 0; j < button.lines[i].length; ++j) {
                        out.writeUTF(button.lines[i][j]);
                    }
                }
            }
        }
        for (int i = 0; i < registers.length; ++i) {
            out.writeInt(registers[i]);
        }
        out.writeBoolean(CommandHandler.timerRunning);
    }

    /** Puts back the events that save wrote, over those of the same id, and the registers. */
    public final void load(DataInputStream in) throws IOException {
        for (int n = in.readShort(); n > 0; --n) {
            int id = in.readInt();
            byte flags = in.readByte();
            int count = in.readShort();
            Object event;
            if (count < 0) {
                // Bit 0 of flags is passed as on, bit 1 as again.
                event = new EventToggle(this, id, (byte) (flags & 1), (byte) (flags & 2));
            } else {
                String[][] lines = new String[count][];
                for (int i = 0; i < count; ++i) {
                    lines[i] = new String[in.readByte()];
                    for (int j = 0; j < lines[i].length; ++j) {
                        lines[i][j] = in.readUTF();
                    }
                }
                event = new ToggleButton(this, id, (byte) (flags & 1), (byte) (flags & 2), lines);
            }
            // Events of other ids already defined stay as they are.
            this.events.put(new Integer(id), event);
        }
        for (int i = 0; i < registers.length; ++i) {
            registers[i] = in.readInt();
        }
        CommandHandler.timerRunning = in.readBoolean();
    }

    /** Idle: nothing queued, nothing shown, no wait. */
    public final boolean isReady() {
        return this.queue.items.size() == 0 && this.waitFrames == 0 && this.fadeStep == 0 && !this.paying
                && this.game.hudOverlay.isFinished();
    }

    /** True while the world runs: no script line pending and no serial actor holding it. */
    public final boolean isWorldActive() {
        return this.worldActive && this.isReady();
    }

    public final void holdWorld() {
        this.worldActive = false;
    }

    public final void releaseWorld() {
        this.worldActive = true;
    }

    /** Aborts every script and clears the fade, the countdown and the input blocks. */
    public final void close() {
        this.queue.clear();
        fadeMode = 0;
        this.fadeAlpha = 0;
        this.fadeStep = 0;
        timeLeft[0] = 0;
        CommandHandler.timerRunning = false;
        busy = false;
        locked = false;
        this.waitFrames = 0;
        this.paying = false;
        this.worldActive = true;
    }

    /** One frame: steps a fade, holds while a wait lasts, else runs lines until one yields. */
    public final void processEvents() {
        if (this.fadeStep != 0) {
            // Example: a step of 17 from 0 reaches 255 after 15 frames. A fade out stays at 255
            // with fadeMode 1, so the screen stays covered. Only a fade in ending at 0 clears
            // fadeMode.
            this.fadeAlpha += this.fadeStep;
            if (this.fadeAlpha > 0 && this.fadeAlpha < 255) {
                return;
            }
            if (this.fadeAlpha <= 0) {
                this.fadeAlpha = 0;
                fadeMode = 0;
            } else {
                this.fadeAlpha = 255;
            }
            this.fadeStep = 0;
        }
        // Hold while the overlay still shows something, or a pay request is still at payStage 3.
        if (!this.game.hudOverlay.isFinished() || this.paying && payStage == 3) {
            return;
        }
        this.paying = false;
        // the line after "wait n" runs n frames after it
        if (this.waitFrames > 0 && --this.waitFrames > 0) {
            return;
        }
        String[] line;
        // poll removes the line before it runs, so a line that yields is not run again.
        while ((line = this.queue.poll()) != null && this.run(line)) {
        }
    }

    /** Runs one line; false ends this frame's run. */
    private boolean run(String[] line) {
        // Skips the backquote: "`12" gives code 12.
        int code = Integer.parseInt(line[0].substring(1));
        // Handler codes get their operands before "`2[n]" substitution, so they see the raw text.
        if (code >= 35) {
            boolean go = this.handler.execute(code, line);
            if (CommandHandler.forceEnd) {
                // #93 ends the script: the queued lines are dropped
                CommandHandler.forceEnd = false;
                this.queue.clear();
            }
            return go;
        }
        for (int i = 1; i < line.length; ++i) {
            if (line[i].startsWith("`2[")) {
                // Example: "`2[7]" becomes the decimal text of registers[7].
                line[i] = String.valueOf(registers[Integer.parseInt(line[i].substring(3, line[i].indexOf(']')))]);
            }
        }
        hudOverlay overlay = this.game.hudOverlay;
        switch (code) {
            case 0:
                this.queue.clear();
                return false;
            case 1:
                this.runEvent(arg(line, 1));
                break;
            case 2:
                registers[arg(line, 1)] = arg(line, 2);
                break;
            case 3: {
                Integer id = new Integer(arg(line, 1));
                byte on = (byte) arg(line, 2);
                byte again = (byte) arg(line, 3);
                // The next k queued lines are taken out here, so they are stored for the event and
                // not run now.
                if (line.length > 4) {
                    String[][] lines = new String[arg(line, 4)][];
                    for (int i = 0; i < lines.length; ++i) {
                        lines[i] = this.queue.poll();
                    }
                    this.events.put(id, new ToggleButton(this, id.intValue(), on, again, lines));
                } else {
                    this.events.put(id, new EventToggle(this, id.intValue(), on, again));
                }
                break;
            }
            case 4:
                overlay.showPortraitText(line[1], arg(line, 2), arg(line, 3), arg(line, 4) == 1, arg(line, 5) == 1);
                return false;
            case 5:
                overlay.showFullScreenText(line[1], arg(line, 2), arg(line, 3));
                return false;
            case 6:
                overlay.showScrollingText(arg(line, 1), arg(line, 2), arg(line, 3), arg(line, 4), arg(line, 5),
                        arg(line, 6) == 1, arg(line, 7) == 1, line[8]);
                return false;
            case 7: {
                // Operands after the prompt form label/value pairs; an odd last operand is
                // ignored. A line of length 6 gives 2 items.
                String[][] items = new String[(line.length - 2) / 2][];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = new String[]{line[2 + 2 * i], line[3 + 2 * i]};
                }
                overlay.showMenu(line[1], items);
                return false;
            }
            case 8:
                placeholders[arg(line, 1)] = line[2];
                break;
            case 9:
                if (this.test(line)) {
                    this.skip(arg(line, 5));
                }
                break;
            case 10:
                this.skip(arg(line, 1));
                break;
            case 11:
                if (line.length > 5) {
                    this.game.fadeColor[0] = arg(line, 3);
                    this.game.fadeColor[1] = arg(line, 4);
                    this.game.fadeColor[2] = arg(line, 5);
                }
                if (arg(line, 1) == 1) {
                    // A fade out starts from clear only when no fade is on; otherwise it continues
                    // from the current alpha.
                    if (fadeMode == 0) {
                        this.fadeAlpha = 0;
                    }
                    this.fadeStep = arg(line, 2);
                } else {
                    this.fadeStep = -arg(line, 2);
                }
                fadeMode = 1;
                return false;
            case 12:
                if (this.game.startBillingRequest(line)) {
                    this.game.state = 7;
                    this.paying = true;
                    return false;
                }
                // the point was bought before: the check returns false with payStage still 3
                if (payStage == 3) {
                    payStage = 1;
                }
                break;
            case 13:
                cameraLocked = arg(line, 1) == 1;
                break;
            case 14:
                locked = arg(line, 1) == 1;
                break;
            case 15:
                // The frame of the wait counts as its own frame; processEvents counts the rest
                // down.
                this.waitFrames = arg(line, 1);
                return false;
            case 16:
                try {
                    // A missing or unplayable resource leaves the music unchanged and the script
                    // goes on.
                    this.game.musicPlayer.play(this.getClass().getResourceAsStream(line[1]), "audio/midi", null, arg(line, 2));
                } catch (Exception e) {
                }
                break;
            case 17:
                this.game.tileMap.load(arg(line, 1));
                break;
            case 19:
                // The first char is the mark and is not shown.
                overlay.showPortraitText(line[1].substring(1), -1, 0, false, false);
                return false;
            case 20:
                if (line.length > 3) {
                    overlay.showTaskText(line[1], arg(line, 3));
                } else {
                    overlay.showText(line[1], -1);
                }
                return false;
        }
        return true;
    }

    private static int arg(String[] line, int i) {
        return Integer.parseInt(line[i]);
    }

    private void skip(int count) {
        for (int i = 0; i < count; ++i) {
            this.queue.poll();
        }
    }

    /** The condition of code 9. */
    private boolean test(String[] line) {
        int value;
        switch (arg(line, 1)) {
            case 0:
                value = result;
                break;
            case 1:
                value = selection;
                break;
            case 2:
                value = registers[arg(line, 2)];
                break;
            case 3:
                value = payStage;
                break;
            default: {
                Object event = this.events.get(new Integer(arg(line, 2)));
                // An id with no event counts as 0.
                value = (event instanceof EventToggle ? ((EventToggle) event).isActive()
                        : event instanceof ToggleButton && ((ToggleButton) event).isActive()) ? 1 : 0;
            }
        }
        int other = arg(line, 4);
        // Only the first char of op counts; anything other than ! < > tests equality.
        switch (line[3].charAt(0)) {
            case '!':
                return value != other;
            case '<':
                return value < other;
            case '>':
                return value > other;
        }
        return value == other;
    }
}
