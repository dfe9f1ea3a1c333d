/*
 * Holds the game's static tables (items, actor types, level rises, skills and formulas, missions
 * and sub missions, achievements and tips), each filled from a binary resource by its own loader
 * through the shared input stream and read through static getters keyed by Integer. Missions move
 * through states in setMissionState: activation checks requirements at once, applyRequirement and
 * tryCompleteMission record progress and lift a mission to state 2, and state 3 grants rewards and
 * follows the nextId chain by storing linkId, so later calls read the active sub mission instead.
 * saveState and loadState write and read only the changeable fields in one fixed order, so the
 * same resources must be loaded before loadState runs. Two Vectors of named entries keep simple
 * counters looked up by linear search.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData {
	/**
	 * Read once when the object is built, so this holds whatever game Midlet.instance referred to
	 * at that moment; setMissionState and tryCompleteMission use it to send events and reach the
	 * shared GameData.
	 */
	private Game game = Midlet.instance.game;
    /**
     * Keyed by the unsigned byte id read in loadItems; each LevelData value carries the static
     * stats arrays plus the count changed by setItemCount and saved by saveState.
     */
    private static Hashtable items = new Hashtable();
    /**
     * Keyed by the unsigned byte id read in loadProperties; values are SpriteData with five short
     * arrays read through getActorTypeField.
     */
    private static Hashtable actorTypes = new Hashtable();
    /**
     * Keyed by level index 0 up to GameConstants.maxLevel - 1; each value wraps nine ints read in
     * loadProperties.
     */
    private static Hashtable levelRises = new Hashtable();
    public static Hashtable imageCache = new Hashtable();
    public static Hashtable tileTypes = new Hashtable();
    /**
     * Keyed by the signed byte id read in loadSkills, so only ids from -128 to 127 can be present.
     */
    private static Hashtable formulas = new Hashtable();
    /**
     * Keyed by the short skill id; loadSkills adds to this table without clearing it first.
     */
    private static Hashtable skills = new Hashtable();
    /**
     * Base missions keyed by id. Mission state, linkId and the completion count in progress live
     * only on these entries, even while a sub mission is the active step.
     */
    private static Hashtable missions = new Hashtable();
    /**
     * Follow-up steps keyed by id and reached through nextId and linkId; only their text, unlock
     * lists, requirement arrays and column 3 progress are used.
     */
    private static Hashtable subMissions = new Hashtable();
    private static Hashtable achievements = new Hashtable();
    private static Hashtable tips = new Hashtable();
    /**
     * One row per mission kind 0 to 3, each holding that kind's base mission ids in ascending
     * order, built at the end of the first part of loadMissions.
     */
    public static int[][] sortedMissionIds;
    /**
     * Four per-kind counters allocated as zeros in loadMissions; resetState writes to it, so
     * loadMissions must have reached that point first.
     */
    private static int[] missionCounts;
    /**
     * Shared by every loader and replaced at the start of each, so two loaders must not run at the
     * same time on one object.
     */
    private DataInputStream input = null;
    /**
     * CountEntry records searched by name in order; one entry exists per distinct name, and
     * adjustCounter removes an entry when its count reaches zero.
     */
    private static Vector counters = new Vector();
    /**
     * FlagEntry records kept the same way as counters, through incrementUseCount, adjustUseCount
     * and getUseCount.
     */
    private static Vector useCounts = new Vector();
    /**
     * Sixteen byte blocks, empty until loadProperties replaces each with the block read from the
     * stream.
     */
    public static byte[][] tileData = new byte[16][0];
    /**
     * Nine rows, one per achievement group: column 0 is the group's first offset, column 1 its
     * count, column 2 the offset last written by setAchievementFlag. Null until loadAchievements
     * runs, and setAchievementFlag, saveState and loadState index it directly.
     */
    public static int[][] achievementGroups = null;
    /**
     * Number of missions that have reached state 2: raised in setMissionState when a mission moves
     * from 1 to 2 and lowered when a mission is completed with state 3; saved and restored with
     * the mission data.
     */
    public static int claimableMissions = 0;

    /**
     * Finds the first entry whose name equals the argument and adds one to its count; when no
     * entry matches, a new CountEntry for the name is appended, with the starting count set by its
     * constructor.
     */
    public final void incrementCounter(String name) {
        int matched = 0;
        for (int i = 0; i < counters.size(); i++) {
            if (((CountEntry) counters.elementAt(i)).name.equals(name)) {
                ((CountEntry) counters.elementAt(i)).count++;
                matched = 1;
                break;
            }
        }
        if (matched == 0) {
            counters.addElement(new CountEntry(name));
        }
    }

    /**
     * Same search as incrementCounter, over the useCounts list and its FlagEntry records.
     */
    public final void incrementUseCount(String name) {
        int matched = 0;
        for (int i = 0; i < useCounts.size(); i++) {
            if (((FlagEntry) useCounts.elementAt(i)).name.equals(name)) {
                ((FlagEntry) useCounts.elementAt(i)).count++;
                matched = 1;
                break;
            }
        }
        if (matched == 0) {
            useCounts.addElement(new FlagEntry(name));
        }
    }

    /**
     * Adds delta to the first entry with this name and stops. An unknown name changes nothing and
     * creates no entry. For example, count 2 with delta -2 reaches 0 and the entry is removed,
     * while delta -3 leaves -1 stored.
     */
    public static void adjustCounter(int delta, String name) {
        int i = 0;
        while (i < counters.size()) {
            if (!((CountEntry) counters.elementAt(i)).name.equals(name)) {
                i++;
            } else {
                ((CountEntry) counters.elementAt(i)).count += delta;
                // Only an exact zero removes the entry, so a later getCounter for the name returns
                // -1 as if it had never been counted.
                if (((CountEntry) counters.elementAt(i)).count == 0) {
                    counters.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * Same rules as adjustCounter, applied to useCounts: unknown names are ignored and an entry
     * reaching exactly zero is removed.
     */
    public static void adjustUseCount(int delta, String name) {
        int i = 0;
        while (i < useCounts.size()) {
            if (!((FlagEntry) useCounts.elementAt(i)).name.equals(name)) {
                i++;
            } else {
                ((FlagEntry) useCounts.elementAt(i)).count += delta;
                if (((FlagEntry) useCounts.elementAt(i)).count == 0) {
                    useCounts.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * Returns -1 for a name with no entry; a stored count of -1, reachable through adjustCounter,
     * gives the same result.
     */
    public static int getCounter(String name) {
        for (int i = 0; i < counters.size(); i++) {
            if (((CountEntry) counters.elementAt(i)).name.equals(name)) {
                return ((CountEntry) counters.elementAt(i)).count;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when no FlagEntry has this name, the same convention as getCounter.
     */
    public static int getUseCount(String name) {
        for (int i = 0; i < useCounts.size(); i++) {
            if (((FlagEntry) useCounts.elementAt(i)).name.equals(name)) {
                return ((FlagEntry) useCounts.elementAt(i)).count;
            }
        }
        return -1;
    }

    /**
     * Loads achievement records and fills achievementGroups with a count and a starting offset per
     * group. group must be in the range 0..8.
     */
    protected final void loadAchievements(String path) {
        // A missing resource returns at once, leaving the previous achievements and
        // achievementGroups as they were.
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        achievementGroups = null;
        achievementGroups = new int[9][3];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                achievementGroups[i][j] = 0;
            }
        }
        // Cleared only after achievementGroups has been replaced, so both start empty before any
        // record is read.
        achievements.clear();
        byte count = 0;
        try {
            // The record count is a signed byte, so a stored count of 128 or more reads as
            // negative and no records load.
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String label = this.input.readUTF();
                String description = this.input.readUTF();
                short category = this.input.readShort();
                short group = this.input.readShort();
                int value = this.input.readInt();
                String effectCodesText = this.input.readUTF();
                String effectAmountsText = this.input.readUTF();
                short level = this.input.readShort();
                // group selects one of the nine rows, and column 1 counts its records. A duplicate
                // id is counted twice here, while the put below keeps only the later record.
                ++achievementGroups[group][1];
                // Each dot-separated effect code in effectCodesText is paired with the amount at the
                // same position in effectAmountsText. effectAmountsText must have no more entries
                // than effectCodesText.
                int effectIdx = 1;
                // The code count is the number of dots plus one; for example "a.b.c" gives three
                // pairs. An empty text still gives one pair whose code stays null.
                for (int idx = 0; idx < effectCodesText.length(); ++idx) {
                    if (effectCodesText.charAt(idx) == '.') {
                        ++effectIdx;
                    }
                }
                String[][] effects = new String[effectIdx][2];
                effectIdx = 0;
                int fieldStart = 0;
                // For example "12.7": at index 2 the dot stores "12" and moves fieldStart to 3,
                // and at index 3, the last character, "7" is stored. A trailing dot stores an
                // empty code in the final slot.
                for (int idx = 0; idx < effectCodesText.length(); ++idx) {
                    if (effectCodesText.charAt(idx) == '.') {
                        effects[effectIdx][0] = effectCodesText.substring(fieldStart, idx);
                        fieldStart = idx + 1;
                        ++effectIdx;
                    }
                    if (idx == effectCodesText.length() - 1) {
                        effects[effectIdx][0] = effectCodesText.substring(fieldStart, idx + 1);
                    }
                }
                effectIdx = 0;
                fieldStart = 0;
                // Amounts fill column 1 in the same way; with fewer amounts than codes, the
                // remaining pairs keep a null amount.
                for (int idx = 0; idx < effectAmountsText.length(); ++idx) {
                    if (effectAmountsText.charAt(idx) == '.') {
                        effects[effectIdx][1] = effectAmountsText.substring(fieldStart, idx);
                        fieldStart = idx + 1;
                        ++effectIdx;
                    }
                    if (idx == effectAmountsText.length() - 1) {
                        effects[effectIdx][1] = effectAmountsText.substring(fieldStart, idx + 1);
                    }
                }
                // Records are keyed by id, so a repeated id replaces the earlier record in the
                // table.
                achievements.put(new Integer(id), new LevelInfo(id, label, description, category, group, value, effects, level));
            }
            // Start offsets are running sums of the counts before each group; counts 3, 2 and 4
            // give starts 0, 3 and 5. An exception while reading skips this step and the starts
            // stay 0.
            achievementGroups[0][0] = 0;
            for (int i = 1; i < 9; i++) {
                achievementGroups[i][0] = achievementGroups[i - 1][0] + achievementGroups[i - 1][1];
            }
        }
        catch (Exception ex) {}
        // The stream is closed whether or not reading succeeded.
        try {
            this.input.close();
            stream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Field numbers 1 to 7 pick label, description, category, group, value, effects and level. Any
     * other number returns null without a lookup, and an unknown id with a valid field throws
     * NullPointerException.
     */
    public static Object getAchievementField(int achievementId, int field) {
        switch (field) {
            case 1: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).label;
            }
            case 2: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).description;
            }
            case 3: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).category;
            }
            case 4: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).group;
            }
            case 5: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).value;
            }
            case 6: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).effects;
            }
            case 7: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).level;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Counts the distinct ids loaded, not the sum of the group counts, which counts duplicates as
     * well.
     */
    public static int achievementCount() {
        return achievements.size();
    }

    /**
     * Flag 1 reads gained and flag 2 reads enabled; any other flag returns false without looking
     * the id up.
     */
    public static boolean getAchievementFlag(int achievementId, int flag) {
        switch (flag) {
            case 1: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).gained;
            }
            case 2: {
                return ((LevelInfo) achievements.get(new Integer(achievementId))).enabled;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Flag 1 writes gained and flag 2 writes enabled. For example, an achievement in a group whose
     * start offset is 3 and whose id is 4 stores 1 in that group's column 2.
     */
    public static void setAchievementFlag(int achievementId, int flag, boolean value) {
        switch (flag) {
            case 1: {
                ((LevelInfo) achievements.get(new Integer(achievementId))).gained = value;
                break;
            }
            case 2: {
                ((LevelInfo) achievements.get(new Integer(achievementId))).enabled = value;
            }
        }
        // Stores the achievement's offset within its group, computed from achievementId minus the
        // group's start. This runs for any flag value, including unknown ones.
        achievementGroups[((LevelInfo) achievements.get(new Integer(achievementId))).group][2] = achievementId - achievementGroups[((LevelInfo) achievements.get(new Integer(achievementId))).group][0];
    }

    /**
     * Reads two tables of missions with the same record layout, base missions first and then sub
     * missions, and then counts each base mission's follow-up chain. Any exception ends loading
     * with no error raised, leaving whatever was read so far.
     */
    protected final void loadMissions(String path) {
        InputStream stream = null;
        // With no resource, the previous mission tables and sortedMissionIds stay as they were.
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        // Both tables are emptied before reading; sortedMissionIds is replaced only once all base
        // missions are read.
        missions.clear();
        subMissions.clear();
        byte count = 0;
        // load base missions
        try {
            // Signed byte count. missionSlots gives every kind room for all count missions, since
            // the number per kind is not known until the loop ends.
            count = this.input.readByte();
            int[][] missionSlots = new int[4][count];
            int[] slotCounts = new int[4];
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String name = this.input.readUTF();
                String description = this.input.readUTF();
                short kind = this.input.readShort();
                short originY = this.input.readShort();
                short nextId = this.input.readShort();
                String unlocksText = this.input.readUTF();
                String reqTypesText = this.input.readUTF();
                String reqTargetsText = this.input.readUTF();
                String rewardTypesText = this.input.readUTF();
                String rewardValuesText = this.input.readUTF();
                int idx = 0;
                // unlocksText is comma-separated ids, so the count is commas plus one. An empty
                // text leaves one entry of 0.
                int unlockCount = 1;
                int fieldStart = 0;
                for (int j = 0; j < unlocksText.length(); ++j) {
                    if (unlocksText.charAt(j) == ',') {
                        ++unlockCount;
                    }
                }
                short[] unlockIds = new short[unlockCount];
                // For example "4,12": the comma at index 1 stores 4 and moves fieldStart to 2, and
                // index 3, the last character, stores 12. A non-numeric field throws
                // NumberFormatException and ends the whole load.
                for (int j = 0; j < unlocksText.length(); ++j) {
                    if (unlocksText.charAt(j) == ',') {
                        unlockIds[idx] = (short) Integer.parseInt(unlocksText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == unlocksText.length() - 1) {
                        unlockIds[idx] = (short) Integer.parseInt(unlocksText.substring(fieldStart, j + 1));
                    }
                }
                // One requirement row per comma-separated type.
                idx = 1;
                for (int j = 0; j < reqTypesText.length(); ++j) {
                    if (reqTypesText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                // Column 0 holds the requirement type, columns 1 and 2 the subtype and target, and
                // column 3 the progress, left at 0 to be filled at runtime. reqTargetsText must have
                // no more entries than reqTypesText, or the loop writes past the array.
                int[][] requirements = new int[idx][4];
                idx = 0;
                fieldStart = 0;
                // Types fill column 0 using the same comma scan as the unlock list.
                for (int j = 0; j < reqTypesText.length(); ++j) {
                    if (reqTypesText.charAt(j) == ',') {
                        requirements[idx][0] = Integer.parseInt(reqTypesText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == reqTypesText.length() - 1) {
                        requirements[idx][0] = Integer.parseInt(reqTypesText.substring(fieldStart, j + 1));
                    }
                }
                idx = 0;
                fieldStart = 0;
                // Each target field is either "subtype/target" or "target". For "5/10,20" the
                // first field gives subtype 5 and target 10, and the last gives subtype -1 and
                // target 20. commaPos always equals j here, because fieldStart starts just after
                // the previous comma.
                for (int j = 0; j < reqTargetsText.length(); ++j) {
                    if (reqTargetsText.charAt(j) == ',') {
                        int slashPos = reqTargetsText.indexOf('/', fieldStart);
                        int commaPos = reqTargetsText.indexOf(',', fieldStart);
                        // slashPos > 0 rejects a slash at position 0 of the whole string only. A
                        // slash at the start of a later field still counts as a split.
                        if (slashPos > 0 && slashPos < commaPos) {
                            requirements[idx][1] = Integer.parseInt(reqTargetsText.substring(fieldStart, slashPos));
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(slashPos + 1, j));
                        } else {
                            // -1 in column 1 marks a requirement that has no subtype part.
                            requirements[idx][1] = -1;
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(fieldStart, j));
                        }
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == reqTargetsText.length() - 1) {
                        int slashPos = reqTargetsText.indexOf('/', fieldStart);
                        // For the last field there is no next comma to compare against, so any
                        // slash from fieldStart onward counts.
                        if (slashPos != -1) {
                            requirements[idx][1] = Integer.parseInt(reqTargetsText.substring(fieldStart, slashPos));
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(slashPos + 1, j + 1));
                        } else {
                            requirements[idx][1] = -1;
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(fieldStart, j + 1));
                        }
                    }
                }
                idx = 1;
                // One reward row per comma-separated reward type.
                for (int j = 0; j < rewardTypesText.length(); ++j) {
                    if (rewardTypesText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                // Column 0 holds the reward type, column 1 its value, and column 2 an optional
                // second value. Column 2 stays 0 when there is no slash.
                int[][] rewards = new int[idx][3];
                idx = 0;
                fieldStart = 0;
                // Reward types fill column 0 using the same comma scan.
                for (int j = 0; j < rewardTypesText.length(); ++j) {
                    if (rewardTypesText.charAt(j) == ',') {
                        rewards[idx][0] = Integer.parseInt(rewardTypesText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == rewardTypesText.length() - 1) {
                        rewards[idx][0] = Integer.parseInt(rewardTypesText.substring(fieldStart, j + 1));
                    }
                }
                idx = 0;
                fieldStart = 0;
                // Values follow the target format without the -1 marker. For example "3/2,50"
                // gives the first reward 3 and 2 and the second reward 50.
                for (int j = 0; j < rewardValuesText.length(); ++j) {
                    if (rewardValuesText.charAt(j) == ',') {
                        int slashPos = rewardValuesText.indexOf('/', fieldStart);
                        int commaPos = rewardValuesText.indexOf(',', fieldStart);
                        if (slashPos > 0 && slashPos < commaPos) {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, slashPos));
                            rewards[idx][2] = Integer.parseInt(rewardValuesText.substring(slashPos + 1, j));
                        } else {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, j));
                        }
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == rewardValuesText.length() - 1) {
                        int slashPos = rewardValuesText.indexOf('/', fieldStart);
                        if (slashPos != -1) {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, slashPos));
                            rewards[idx][2] = Integer.parseInt(rewardValuesText.substring(slashPos + 1, j + 1));
                        } else {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, j + 1));
                        }
                    }
                }
                // kind must be 0 to 3; any other value throws here and ends the load, so the
                // mission is not stored.
                missionSlots[kind][slotCounts[kind]++] = id;
                missions.put(new Integer(id), new AnimationData(id, name, description, kind, originY, nextId, unlockIds, requirements, rewards));
            } // end loop
            // Each row is sized to exactly the number of missions found for its kind.
            sortedMissionIds = new int[4][];
            for (int j = 0; j < 4; j++) {
                sortedMissionIds[j] = new int[slotCounts[j]];
            }
            // sort each kind's ids ascending
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < slotCounts[j]; k++) {
                    sortedMissionIds[j][k] = missionSlots[j][k];
                    for (int m = k + 1; m < slotCounts[j]; m++) {
                        if (sortedMissionIds[j][k] > missionSlots[j][m]) {
                            int swap = sortedMissionIds[j][k];
                            sortedMissionIds[j][k] = missionSlots[j][m];
                            missionSlots[j][m] = swap;
                        }
                    }
                }
            }
            // Four zeroed counters, one per kind; resetState needs this array to exist.
            missionCounts = new int[4];
            // sub missions
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String name = this.input.readUTF();
                String description = this.input.readUTF();
                short kind = this.input.readShort();
                short originY = this.input.readShort();
                short nextId = this.input.readShort();
                String unlocksText = this.input.readUTF();
                String reqTypesText = this.input.readUTF();
                String reqTargetsText = this.input.readUTF();
                String rewardTypesText = this.input.readUTF();
                String rewardValuesText = this.input.readUTF();
                int idx = 0;
                int unlockCount = 1;
                int fieldStart = 0;
                for (int j = 0; j < unlocksText.length(); ++j) {
                    if (unlocksText.charAt(j) == ',') {
                        ++unlockCount;
                    }
                }
                short[] unlockIds = new short[unlockCount];
                for (int j = 0; j < unlocksText.length(); ++j) {
                    if (unlocksText.charAt(j) == ',') {
                        unlockIds[idx] = (short) Integer.parseInt(unlocksText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == unlocksText.length() - 1) {
                        unlockIds[idx] = (short) Integer.parseInt(unlocksText.substring(fieldStart, j + 1));
                    }
                }
                idx = 1;
                for (int j = 0; j < reqTypesText.length(); ++j) {
                    if (reqTypesText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                int[][] requirements = new int[idx][4];
                idx = 0;
                fieldStart = 0;
                for (int j = 0; j < reqTypesText.length(); ++j) {
                    if (reqTypesText.charAt(j) == ',') {
                        requirements[idx][0] = Integer.parseInt(reqTypesText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == reqTypesText.length() - 1) {
                        requirements[idx][0] = Integer.parseInt(reqTypesText.substring(fieldStart, j + 1));
                    }
                }
                idx = 0;
                fieldStart = 0;
                for (int j = 0; j < reqTargetsText.length(); ++j) {
                    if (reqTargetsText.charAt(j) == ',') {
                        int slashPos = reqTargetsText.indexOf('/', fieldStart);
                        int commaPos = reqTargetsText.indexOf(',', fieldStart);
                        if (slashPos > 0 && slashPos < commaPos) {
                            requirements[idx][1] = Integer.parseInt(reqTargetsText.substring(fieldStart, slashPos));
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(slashPos + 1, j));
                        } else {
                            requirements[idx][1] = -1;
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(fieldStart, j));
                        }
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == reqTargetsText.length() - 1) {
                        int slashPos = reqTargetsText.indexOf('/', fieldStart);
                        if (slashPos != -1) {
                            requirements[idx][1] = Integer.parseInt(reqTargetsText.substring(fieldStart, slashPos));
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(slashPos + 1, j + 1));
                        } else {
                            requirements[idx][1] = -1;
                            requirements[idx][2] = Integer.parseInt(reqTargetsText.substring(fieldStart, j + 1));
                        }
                    }
                }
                idx = 1;
                for (int j = 0; j < rewardTypesText.length(); ++j) {
                    if (rewardTypesText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                int[][] rewards = new int[idx][3];
                idx = 0;
                fieldStart = 0;
                for (int j = 0; j < rewardTypesText.length(); ++j) {
                    if (rewardTypesText.charAt(j) == ',') {
                        rewards[idx][0] = Integer.parseInt(rewardTypesText.substring(fieldStart, j));
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == rewardTypesText.length() - 1) {
                        rewards[idx][0] = Integer.parseInt(rewardTypesText.substring(fieldStart, j + 1));
                    }
                }
                idx = 0;
                fieldStart = 0;
                for (int j = 0; j < rewardValuesText.length(); ++j) {
                    if (rewardValuesText.charAt(j) == ',') {
                        int slashPos = rewardValuesText.indexOf('/', fieldStart);
                        int commaPos = rewardValuesText.indexOf(',', fieldStart);
                        if (slashPos > 0 && slashPos < commaPos) {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, slashPos));
                            rewards[idx][2] = Integer.parseInt(rewardValuesText.substring(slashPos + 1, j));
                        } else {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, j));
                        }
                        fieldStart = j + 1;
                        ++idx;
                    }
                    if (j == rewardValuesText.length() - 1) {
                        int slashPos = rewardValuesText.indexOf('/', fieldStart);
                        if (slashPos != -1) {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, slashPos));
                            rewards[idx][2] = Integer.parseInt(rewardValuesText.substring(slashPos + 1, j + 1));
                        } else {
                            rewards[idx][1] = Integer.parseInt(rewardValuesText.substring(fieldStart, j + 1));
                        }
                    }
                }
                // Stored in subMissions by id, reached only through nextId and linkId.
                subMissions.put(new Integer(id), new AnimationData(id, name, description, kind, originY, nextId, unlockIds, requirements, rewards));
            }
            // count the length of each mission's chain of follow-up sub missions
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < sortedMissionIds[i].length; j++) {
                    int nextId = -1;
                    AnimationData ref = (AnimationData) missions.get(new Integer(sortedMissionIds[i][j]));
                    if ((nextId = ref.nextId) != -1) {
                        ref.progress++;
                        while ((nextId = ((AnimationData) subMissions.get(new Integer(nextId))).nextId) != -1) {
                            ref.progress++;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // swallowed
        }
        // Closing runs even after a parse failure, since the parsing block catches every
        // exception.
        try {
            this.input.close();
            stream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Returns null for an unknown base mission. Fields 3 to 5 come back as decimal strings; fields
     * 6 to 8 return the stored arrays themselves, so changes made through them change the tables.
     */
    public static Object getMissionField(int missionId, int field) {
        if (!missions.containsKey(new Integer(missionId))) {
            return null;
        }
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        // linkId -1 means the base mission is itself the active step; otherwise the fields come
        // from that sub mission. For example, linkId 10 returns sub mission 10's name and
        // requirements.
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        switch (field) {
            case 1: {
                return ref.name;
            }
            case 2: {
                return ref.description;
            }
            case 3: {
                return String.valueOf(ref.kind);
            }
            case 4: {
                return String.valueOf(ref.originY);
            }
            case 5: {
                return String.valueOf(ref.nextId);
            }
            case 6: {
                return ref.unlockIds;
            }
            case 7: {
                return ref.requirements;
            }
            case 8: {
                return ref.rewards;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Returns -1 for an unknown id. Seen values: 0 after resetState, 1 active, 2 when every
     * requirement is met, 3 completed.
     */
    public static byte getMissionState(int missionId) {
        if (!missions.containsKey(new Integer(missionId))) {
            return -1;
        }
        return ((AnimationData) missions.get(new Integer(missionId))).state;
    }

    /**
     * progress holds the follow-up chain length counted in loadMissions plus 100 for each
     * completion; for example, a chain of 2 completed once reads 102. Returns -1 for an unknown
     * id.
     */
    public static int getMissionProgress(int missionId) {
        if (!missions.containsKey(new Integer(missionId))) {
            return -1;
        }
        return ((AnimationData) missions.get(new Integer(missionId))).progress;
    }

    /**
     * State 1 activates a mission. Requirements of types 3, 4 and 6 are checked at once against
     * the player's current equipment, skills and stat, and any other type is checked with a value
     * of 0, so already-met requirements can advance the mission straight to state 2. State 3
     * completes the mission, grants the rewards, and activates its follow-up and the missions
     * listed in its unlockIds.
     */
    public final void setMissionState(int missionId, int state) {
        // ref is the active step, so the requirements checked and the rewards and unlocks used
        // below are that step's. An unknown missionId throws here.
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        // The state is set to 1 before the checks because applyRequirement returns false unless
        // the base mission is in state 1.
        if (state == 1) {
            ((AnimationData) missions.get(new Integer(missionId))).state = (byte) state;
            // Read after the active step is resolved, so the event names the current step.
            String missionName = (String) getMissionField(missionId, 1);
            if (state == 1) {
                // Element 0 of GameState.actors is used as the player here and in the reward code,
                // so that list must not be empty.
                GameActor player = (GameActor) GameState.actors.elementAt(0);
                for (int i = 0; i < ref.requirements.length; i++) {
                    if (ref.requirements[i][0] == 3) {
                        int equipId;
                        // Only equipment slot 0 is checked; -1 there means nothing is equipped and
                        // the requirement is left unchecked.
                        if ((equipId = player.equipIds[0]) != -1) {
                            // Entry 11 of the equipped item's stats is the value checked; the
                            // stats must have at least 12 entries.
                            if (applyRequirement(missionId, ref.requirements[i][0], -1, getItemField(equipId, 1)[11])) {
                                setMissionState(missionId, 2);
                            }
                        }
                    } else if (ref.requirements[i][0] == 4) {
                        // Each of the four skill slots holding a skill whose ownerId equals this
                        // mission id reports that skill's value; a later match overwrites the
                        // earlier one because type 4 sets progress rather than adding to it.
                        for (int j = 0; j < 4; j++) {
                            if (player.skillSlots[j] != -1) {
                                SkillDef skill = getSkill(player.skillSlots[j]);
                                if (skill.ownerId == missionId) {
                                    if (applyRequirement(missionId, ref.requirements[i][0], -1, skill.value)) {
                                        setMissionState(missionId, 2);
                                    }
                                }
                            }
                        }
                    } else if (ref.requirements[i][0] == 6) {
                        // The stat value plus one is passed, so stats[9][0] of 4 records 5 against
                        // this requirement.
                        if (applyRequirement(missionId, ref.requirements[i][0], -1, player.stats[9][0] + 1)) {
                            setMissionState(missionId, 2);
                        }
                    } else if (applyRequirement(missionId, ref.requirements[i][0], ref.requirements[i][1], 0)) {
                        setMissionState(missionId, 2);
                    }
                }
            }
            // Sent after the checks, so when activation already met every requirement, the state-2
            // event from the recursive call goes out before this state-1 event.
            this.game.eventBus.execute(new String[][] {{"`20",  missionName, "0", "1"}}, true);
        }
        // The mission moves to 2 only from 1, so repeated completion calls do not raise
        // claimableMissions twice.
        if (((AnimationData) missions.get(new Integer(missionId))).state == 1 && state == 2) {
            String missionName = (String) getMissionField(missionId, 1);
            this.game.eventBus.execute(new String[][] {{"`20",  missionName, "0", "2"}}, true);
            ((AnimationData) missions.get(new Integer(missionId))).state = (byte) state;
            ++claimableMissions;
        } else if (((AnimationData) missions.get(new Integer(missionId))).state != 3 && state == 3) {
            GameState.postEvent(6, 1);
            GameActor player = (GameActor) GameState.actors.elementAt(0);
            // Field 8 reads the current sub-mission's rewards when a follow-up is active; ref was
            // resolved the same way above.
            int[][] rewards = (int[][]) getMissionField(missionId, 8);
            // Types 1 and 2 raise player stats 8 and 7, type 3 adds bonus points, and types 4 and
            // 5 pass columns 1 and 2 to addItem; any other type grants nothing.
            for (int i = 0; i < rewards.length; i++) {
                switch (rewards[i][0]) {
                    case 1: {
                        player.modifyStat(false, true, 8, rewards[i][1]);
                        break;
                    }
                    case 2: {
                        player.modifyStat(false, true, 7, rewards[i][1]);
                        break;
                    }
                    case 3: {
                        player.bonusPoints += rewards[i][1];
                        break;
                    }
                    case 4: {
                        player.addItem(rewards[i][1], rewards[i][2], true);
                        break;
                    }
                    case 5: {
                        player.addItem(rewards[i][1], rewards[i][2], true);
                    }
                }
            }
            ((AnimationData) missions.get(new Integer(missionId))).state = (byte) state;
            ((AnimationData) missions.get(new Integer(missionId))).progress += 100;
            // Lowered on every completion, even when the mission was never counted at state 2.
            --claimableMissions;
            // The follow-up becomes the active step by storing its id in linkId and re-entering
            // with state 1. Because the state is now 3, that call sets it back to 1 and checks the
            // sub mission's requirements. For example, nextId 10 makes getMissionField return sub
            // mission 10's fields.
            if (ref.nextId != -1) {
                ((AnimationData) missions.get(new Integer(missionId))).linkId = ref.nextId;
                setMissionState(missionId, 1);
            }
            // unlockIds come from the step just completed and are base mission ids; negative
            // entries are skipped, and an id with no base mission throws NullPointerException.
            for (int i = 0; i < ref.unlockIds.length; i++) {
                if (ref.unlockIds[i] >= 0) {
                    setMissionState(ref.unlockIds[i], 1);
                }
            }
        }
    }

    /**
     * All requirements of reqType must report complete for the mission to advance, and a mission
     * without one of that type does not. The &= still runs applyRequirement on every matching
     * entry, so progress is recorded for each one.
     */
    public final boolean tryCompleteMission(int missionId, int reqType, int param) {
        boolean result = true;
        boolean matched = false;
        // The requirements are those of the active step, through getMissionField, which also means
        // an unknown mission id gives null and this loop throws.
        int[][] reqs = (int[][]) getMissionField(missionId, 7);
        for (int i = 0; i < reqs.length; i++) {
            if (reqs[i][0] == reqType) {
                matched = true;
                // Each matching entry passes its own subtype, so param is recorded against every
                // subtype of reqType. For example, a type-2 entry with target 5 and progress 4
                // reaches 5 with param 1.
                result &= applyRequirement(missionId, reqType, reqs[i][1], param);
            }
        }
        result &= matched;
        if (result) {
            // The state change goes through the GameData held by game, which only moves the
            // mission to 2 if it is still in state 1.
            this.game.gameData.setMissionState(missionId, 2);
        }
        return result;
    }

    /**
     * Records progress for the requirement that matches reqType and subtype on an active mission
     * (state 1), following any active follow-up. It returns true only if that call matched
     * something and every requirement has then reached its target.
     */
    public static boolean applyRequirement(int missionId, int reqType, int subtype, int value) {
        boolean result = false;
        boolean matched = false;
        if (!missions.containsKey(new Integer(missionId))) {
            return false;
        }
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        // Only an active base mission records progress; its state is not copied to the sub mission
        // that holds the requirements.
        if (ref.state != 1) {
            return false;
        }
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        for (int i = 0; i < ref.requirements.length; i++) {
            if (ref.requirements[i][0] == reqType && ref.requirements[i][1] == subtype) {
                // Types 3, 4 and 6 take the current value; all others add to it. For example,
                // target 10 and progress 8 with value 5 gives 13, which is then capped at 10.
                if (reqType == 3 || reqType == 4 || reqType == 6) {
                    ref.requirements[i][3] = value;
                } else {
                    ref.requirements[i][3] += value;
                }
                matched = true;
                // After capping, the scan stops, so later entries with the same type and subtype
                // are not updated by this call.
                if (ref.requirements[i][3] > ref.requirements[i][2]) {
                    ref.requirements[i][3] = ref.requirements[i][2];
                    break;
                }
            }
        }
        // Completion checks every requirement of the step, not only the matching ones. For
        // example, progress 10 of 10 and 2 of 5 gives false.
        if (matched) {
            result = true;
            for (int i = 0; i < ref.requirements.length; i++) {
                if (ref.requirements[i][3] != ref.requirements[i][2]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Counts base missions only; sub missions are not included.
     */
    public static int missionCount() {
        return missions.size();
    }

    /**
     * One stream holds a formula table first and then the skill table. If the formula part fails,
     * the skill part resumes reading from wherever the stream stopped.
     */
    protected final void loadSkills(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        // Only formulas are cleared; skills keeps entries from earlier loads, and a repeated id
        // replaces its old SkillDef.
        formulas.clear();
        byte count = 0;
        // load formulas
        try {
            // Signed byte count, so 128 or more formulas reads as a negative count and none load.
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                // Formula ids are signed bytes, so the ids stored here range from -128 to 127.
                byte id = this.input.readByte();
                String formula = this.input.readUTF();
                formulas.put(new Integer(id), new String(formula));
            }
        }
        catch (Exception ex) {
            // swallowed
        }
        // load skills
        try {
            // The skill count is also a signed byte.
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                // Read and dropped so the stream moves on to the fields that follow; the same
                // holds for every unassigned read below, since each record has a fixed field
                // order.
                this.input.readUTF();
                short kind = this.input.readShort();
                short rank = this.input.readShort();
                short attackType = this.input.readShort();
                short attackElement = this.input.readShort();
                short mpCost = this.input.readShort();
                short cooldown = this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                short formulaId = this.input.readShort();
                short ownerId = this.input.readShort();
                String actionsText = this.input.readUTF();
                short value = this.input.readShort();
                String animId = this.input.readUTF();
                String name = this.input.readUTF();
                short range = this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                // Last field of the record; the next record starts right after it.
                short designs = this.input.readShort();
                // actionsText must have the form "a/b", where both parts fit in a byte. Without a
                // slash, indexOf gives -1 and substring throws, which aborts the rest of the skill
                // table.
                int slash = actionsText.indexOf("/", 0);
                // For example "3/12": slash is 1, the left part is 3, and the pre-increment moves
                // past the slash so the right part is 12.
                byte actionLeft = Byte.parseByte(actionsText.substring(0, slash));
                byte actionRight = Byte.parseByte(actionsText.substring(++slash, actionsText.length()));
                // The id is used only as the table key; it is not passed to SkillDef.
                skills.put(new Integer(id), new SkillDef(kind, rank, attackType, attackElement, mpCost, cooldown, formulaId, ownerId, actionLeft, actionRight, value, animId, name, range, designs));
            }
        }
        catch (Exception ex) {}
        // The input is closed even when parsing failed.
        try {
            this.input.close();
            stream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Returns null for an id that was not loaded, which includes any id outside -128 to 127.
     */
    public static String getFormula(int id) {
        return (String) formulas.get(new Integer(id));
    }

    /**
     * Returns null for an unknown id; callers such as setMissionState read fields from the result
     * directly.
     */
    public static SkillDef getSkill(int id) {
        if (!skills.containsKey(new Integer(id))) {
            return null;
        }
        return (SkillDef) skills.get(new Integer(id));
    }

    /**
     * Returns the nine ints held for that level, or null for a level outside the loaded range.
     */
    public static int[] getLevelRises(int level) {
        if (!levelRises.containsKey(new Integer(level))) {
            return null;
        }
        return ((IntArrayHolder) levelRises.get(new Integer(level))).values;
    }

    /**
     * Reads the level-rise table, the actor-type table and the 16 tile blocks in this fixed order
     * from one stream. An exception part way through leaves the later tables empty or partly filled,
     * and the stream stays open.
     */
    protected final void loadProperties(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        // tileData is not cleared here; each block is replaced only when the stream reaches it.
        levelRises.clear();
        actorTypes.clear();
        byte count = 0;
        try {
            count = this.input.readByte();
            // The level count is read as a signed byte and masked with & 255, so counts from 128 to
            // 255 are kept as positive. GameConstants.maxLevel is assigned this count as a side
            // effect.
            GameConstants.levelUpExp = new int[GameConstants.maxLevel = count & 255];
            for (int i = 0; i < GameConstants.maxLevel; i++) {
                int[] rises = new int[9];
                for (int j = 0; j < 9; j++) {
                    rises[j] = this.input.readInt();
                    // Entry 7 of each level's rises is also copied into GameConstants.levelUpExp, at
                    // the same index as the level.
                    if (j == 7) {
                        GameConstants.levelUpExp[i] = rises[j];
                    }
                }
                levelRises.put(new Integer(i), new IntArrayHolder(rises));
            }
            // The actor-type count is a signed short; a value read as negative loads none.
            short actorTypeCount = this.input.readShort();
            for (int i = 0; i < actorTypeCount; i++) {
                // Skipped entries consume only the marker string, the same as in loadItems.
                if (this.input.readUTF().equals("skip")) {
                    continue;
                }
                // Actor type ids are unsigned bytes; a repeated id replaces the earlier entry when
                // it is put.
                final int id = this.input.readUnsignedByte();
                final String name = this.input.readUTF();
                // A zero length leaves the array null; a negative length throws and ends the load
                // at this record.
                int length = this.input.readShort();
                short[] baseStats = null;
                if (length != 0) {
                    baseStats = new short[length];
                    for (int j = 0; j < length; j++) {
                        baseStats[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] levelBonus = null;
                if (length != 0) {
                    levelBonus = new short[length];
                    for (int j = 0; j < length; j++) {
                        levelBonus[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] frameY = null;
                if (length != 0) {
                    frameY = new short[length];
                    for (int j = 0; j < length; j++) {
                        frameY[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] frameW = null;
                if (length != 0) {
                    frameW = new short[length];
                    for (int j = 0; j < length; j++) {
                        frameW[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] frameH = null;
                if (length != 0) {
                    frameH = new short[length];
                    for (int j = 0; j < length; j++) {
                        frameH[j] = this.input.readShort();
                    }
                }
                actorTypes.put(new Integer(id), new SpriteData(name, baseStats, levelBonus, frameY, frameW, frameH));
            }
            // Reads exactly as many blocks as tileData has slots. Each value is stored as a short
            // but kept as its low 8 bits; for example 300 becomes 44.
            for (int i = 0; i < tileData.length; i++) {
                int size = this.input.readInt();
                tileData[i] = new byte[size];
                for (int j = 0; j < size; j++) {
                    tileData[i][j] = (byte) this.input.readShort();
                }
            }
            this.input.close();
            stream.close();
        }
        catch (Exception ex) {
            // swallowed
        }
    }

    /**
     * Fields 1 to 5 give base stats, level bonus and the three frame arrays; any of them can be
     * null when its stored length was zero. Other field numbers return null without a lookup.
     */
    public static short[] getActorTypeField(int typeId, int field) {
        switch (field) {
            case 1: {
                return ((SpriteData) actorTypes.get(new Integer(typeId))).baseStats;
            }
            case 2: {
                return ((SpriteData) actorTypes.get(new Integer(typeId))).levelBonus;
            }
            case 3: {
                return ((SpriteData) actorTypes.get(new Integer(typeId))).frameY;
            }
            case 4: {
                return ((SpriteData) actorTypes.get(new Integer(typeId))).frameW;
            }
            case 5: {
                return ((SpriteData) actorTypes.get(new Integer(typeId))).frameH;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * An unknown type id throws NullPointerException, because the table returns null.
     */
    public static String getActorTypeName(int typeId) {
        return ((SpriteData) actorTypes.get(new Integer(typeId))).name;
    }

    /**
     * Only these two tables are emptied; GameConstants.levelUpExp, maxLevel and tileData keep
     * their values.
     */
    protected static void clearProperties() {
        actorTypes.clear();
        levelRises.clear();
    }

    /**
     * Tip ids are shorts and the count a signed byte; the stream is closed only when every tip
     * loads.
     */
    protected final void loadTips(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        tips.clear();
        byte count = 0;
        try {
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                final int id = this.input.readShort();
                final String text = this.input.readUTF();
                // A repeated id replaces the earlier tip.
                tips.put(new Integer(id), new NameHolder(text));
            }
            this.input.close();
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Splits a tip into lines at the two-character sequence backslash followed by n, as
     * written literally in the data rather than as a newline character. Returns null for an
     * unknown id.
     */
    public static String[] getTipLines(int tipId) {
        if (!tips.containsKey(new Integer(tipId))) {
            return null;
        }
        int lineStart = 0;
        int lineCount = 1;
        final String[] lines;
        int lineIdx = 0;
        final StringBuffer textBuffer = new StringBuffer(((NameHolder) tips.get(new Integer(tipId))).text);
        // Each backslash followed by n adds a line; for example, a text with two such markers
        // gives three lines.
        for (int i = 0; i < textBuffer.length(); ++i) {
            if (textBuffer.charAt(i) == '\\') {
                if (textBuffer.charAt(i+1) == 'n'){
                   ++lineCount;
                }
            }
        }
        lines = new String[lineCount];
        // With no marker the whole text is returned as a single line.
        if (lineCount == 1){
        	lines[0] = textBuffer.toString();
        } else{
            for (int i = 0; i < textBuffer.length(); ++i) {
                if (textBuffer.charAt(i) == '\\') {
                    if (textBuffer.charAt(i + 1) == 'n') {
                        // lineStart is set to i, not i+2, because the two marker characters are
                        // deleted right after. The next line therefore starts exactly where the deleted
                        // marker was. For example, "ab\ncd" gives "ab", then the buffer becomes
                        // "abcd" and the rest is "cd".
                        lines[lineIdx] = textBuffer.toString().substring(lineStart, i);
                        lineStart = i;
                        textBuffer.delete(i, i+2);
                        ++lineIdx;
                        // Undoes the loop's increment so the character that moved into position i
                        // is checked next. For a text with "a", two markers and then "b", the
                        // result is "a", an empty line, and "b".
                        --i;
                    }
	             }
	            else if (i == textBuffer.length() - 1) {
	                lines[lineIdx] = textBuffer.toString().substring(lineStart, i + 1);
	            }
            }
        }
        return lines;
    }

    /**
     * The item file starts with a short count. Entries whose leading string is "skip" consume
     * only that string, so such an entry must hold no further fields in the file. Ids are unsigned
     * bytes (0..255), and a repeated id replaces the earlier entry.
     */
    protected final void loadItems(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        // The old item table is cleared first, so item counts from before are lost until loadState
        // or setItemCount sets them again.
        items.clear();
        short count = 0;
        try {
            // A short count, unlike the byte counts of the other loaders.
            count = this.input.readShort();
            for (int i = 0; i < count; i++) {
                if (this.input.readUTF().equals("skip")) {
                    continue;
                }
                final int id = this.input.readUnsignedByte();
                final String name = this.input.readUTF();
                final String description = this.input.readUTF();
                // A zero length leaves the array null rather than empty, so callers of
                // getItemField can get null. The same applies to the two arrays below.
                int length = this.input.readShort();
                short[] stats = null;
                if (length != 0) {
                    stats = new short[length];
                    for (int j = 0; j < length; j++) {
                        stats[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] levelBonus = null;
                if (length != 0) {
                    levelBonus = new short[length];
                    for (int j = 0; j < length; j++) {
                        levelBonus[j] = this.input.readShort();
                    }
                }
                length = this.input.readShort();
                short[] tileSizes = null;
                if (length != 0) {
                    tileSizes = new short[length];
                    for (int j = 0; j < length; j++) {
                        tileSizes[j] = this.input.readShort();
                    }
                }
                // A repeated id replaces the earlier LevelData, including its count.
                items.put(new Integer(id), new LevelData(name, description, id, stats, levelBonus, tileSizes));
            }
            // Closed only when every item loads; an exception leaves the stream open and the items
            // read so far in place.
            this.input.close();
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Field 1 is the stats array that setMissionState reads at entry 11 and saveState at entries
     * 16 and 9, field 2 the level bonus, field 3 the tile sizes. Other field numbers return null.
     */
    public static short[] getItemField(int id, int field) {
        switch (field) {
            case 1: {
                return ((LevelData) items.get(new Integer(id))).stats;
            }
            case 2: {
                return ((LevelData) items.get(new Integer(id))).levelBonus;
            }
            case 3: {
                return ((LevelData) items.get(new Integer(id))).tileSizes;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * An unknown id throws NullPointerException; loadItems must have stored it.
     */
    public static String getItemName(int itemId) {
        return ((LevelData) items.get(new Integer(itemId))).name;
    }

    public static String getItemDescription(int itemId) {
        return ((LevelData) items.get(new Integer(itemId))).description;
    }

    /**
     * Sets or adds to an item's count, capped at GameConstants.maxItemCount. When the result is
     * zero or less, the first matching id is removed from the player's itemIds list and true is
     * returned. Negative counts are not clamped.
     */
    public static boolean setItemCount(int itemId, int amount, boolean byDelta) {
        if (byDelta) {
            ((LevelData) items.get(new Integer(itemId))).count += amount;
        } else {
            ((LevelData) items.get(new Integer(itemId))).count = amount;
        }
        // Upper clamp only; for example, with maxItemCount 99, adding 5 to 97 stores 99.
        if (((LevelData) items.get(new Integer(itemId))).count > GameConstants.maxItemCount){
        	((LevelData) items.get(new Integer(itemId))).count = GameConstants.maxItemCount;
        }
        // The check reads the count stored above, so the removal sees the clamped value.
        if (getItemCount(itemId) <= 0) {
            GameActor player = (GameActor) GameState.actors.elementAt(0);
            int idx = 0;
            // Only the first matching entry is removed, and true is returned even when the
            // player's list held no such id; the item stays in the items table with its count.
            while (idx < player.itemIds.size()) {
               if(((Integer) player.itemIds.elementAt(idx)).intValue() == itemId){
            	   player.itemIds.removeElementAt(idx);
            	   break;
               }
                ++idx;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the count stored on the item entry; an unknown id throws NullPointerException.
     */
    public static int getItemCount(int itemId) {
        return ((LevelData) items.get(new Integer(itemId))).count;
    }

    /**
     * Item ids are looked up as 0..size-1, so this assumes they are dense. loadItems reads
     * ids from the file and may skip entries, and any gap makes get return null.
     */
    private static void resetItemCounts() {
        for (int i = 0; i < items.size(); i++) {
            ((LevelData) items.get(new Integer(i))).count = 0;
        }
    }

    /**
     * Writes the mutable part of the tables only: item counts plus two stat entries each, mission
     * state and requirement progress, sub-mission progress, the claimable count, achievement flags
     * and the 9x3 achievementGroups. Static data is expected to be reloaded from resources before
     * loadState runs.
     */
    public static void saveState(DataOutputStream output) throws IOException {
        // Hashtable enumeration order is not fixed, so every record carries its id, and loadState
        // looks each one up by id instead of by position.
        output.writeInt(items.size());
        Enumeration itemEnum = items.elements();
        while (itemEnum.hasMoreElements()) {
            LevelData element = (LevelData) itemEnum.nextElement();
            output.writeInt(element.id);
            output.writeInt(element.count);
            // Only entries 16 and 9 of each item's stats are saved, so every item's stats must
            // have at least 17 entries or this throws.
            output.writeShort(element.stats[16]);
            output.writeShort(element.stats[9]);
        }
        // Each mission record is its id, state byte, linkId short and progress int, then one
        // progress int per entry of the base mission's own requirements array.
        output.writeInt(missions.size());
        Enumeration missionEnum = missions.elements();
        while (missionEnum.hasMoreElements()) {
            AnimationData element = (AnimationData) missionEnum.nextElement();
            output.writeInt(element.id);
            output.writeByte(element.state);
            output.writeShort(element.linkId);
            output.writeInt(element.progress);
            for (int j = 0; j < element.requirements.length; j++) {
                output.writeInt(element.requirements[j][3]);
            }
        }
        // Sub missions save only their id and the column 3 progress of each requirement; they have
        // no state of their own.
        output.writeInt(subMissions.size());
        missionEnum = subMissions.elements();
        while (missionEnum.hasMoreElements()) {
            AnimationData element = (AnimationData) missionEnum.nextElement();
            output.writeInt(element.id);
            for (int j = 0; j < element.requirements.length; j++) {
                output.writeInt(element.requirements[j][3]);
            }
        }
        // Written between the sub missions and the achievements, the same place loadState reads
        // it.
        output.writeInt(claimableMissions);
        // Each achievement is its id, then enabled, then gained.
        output.writeInt(achievements.size());
        Enumeration achievementEnum = achievements.elements();
        while (achievementEnum.hasMoreElements()) {
            LevelInfo element = (LevelInfo) achievementEnum.nextElement();
            output.writeInt(element.id);
            output.writeBoolean(element.enabled);
            output.writeBoolean(element.gained);
        }
        // Needs achievementGroups allocated by loadAchievements; all 27 ints are written row by
        // row.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                output.writeInt(achievementGroups[i][j]);
            }
        }
    }

    /**
     * Reads exactly the sequence saveState writes. Every saved id must exist in the tables loaded
     * now; an unknown id throws NullPointerException and leaves the state partly restored.
     */
    public static void loadState(DataInputStream input) throws IOException {
        int count = input.readInt();
        // Besides the count, entries 16 and 9 of the loaded item's stats are overwritten with the
        // saved values.
        for (int i = 0; i < count; i++) {
            int id = input.readInt();
            int itemCount = input.readInt();
            ((LevelData) items.get(new Integer(id))).count = itemCount;
            ((LevelData) items.get(new Integer(id))).stats[16] = input.readShort();
            ((LevelData) items.get(new Integer(id))).stats[9] = input.readShort();
        }
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            int id = input.readInt();
            byte state = input.readByte();
            // linkId is restored, so getMissionField and applyRequirement resume at the same sub
            // mission step.
            short linkId = input.readShort();
            ((AnimationData) missions.get(new Integer(id))).state = state;
            ((AnimationData) missions.get(new Integer(id))).linkId = linkId;
            ((AnimationData) missions.get(new Integer(id))).progress = input.readInt();
            // The number of progress ints read per mission comes from the currently loaded
            // requirements array, not from the stream. A mission data file with a different
            // requirement count than the save desynchronises every field that follows.
            for (int j = 0; j < ((AnimationData) missions.get(new Integer(id))).requirements.length; j++) {
                ((AnimationData) missions.get(new Integer(id))).requirements[j][3] = input.readInt();
            }
        }
        // Sub mission progress is read for the ids in the save, with the number of ints taken from
        // the loaded requirements array.
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            int id = input.readInt();
            for (int j = 0; j < ((AnimationData) subMissions.get(new Integer(id))).requirements.length; j++) {
                ((AnimationData) subMissions.get(new Integer(id))).requirements[j][3] = input.readInt();
            }
        }
        // Restored as saved, not recounted from the mission states.
        claimableMissions = input.readInt();
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            // The id read here is the achievement id written by saveState, used as the key into
            // achievements. The enabled and gained flags are read in that order, matching the write
            // order.
            int id = input.readInt();
            boolean enabled = input.readBoolean();
            boolean gained = input.readBoolean();
            ((LevelInfo) achievements.get(new Integer(id))).enabled = enabled;
            ((LevelInfo) achievements.get(new Integer(id))).gained = gained;
        }
        // Overwrites all nine rows in place, so achievementGroups must already be allocated.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                achievementGroups[i][j] = input.readInt();
            }
        }
    }

    /**
     * Puts every mission back to state 0 with no chain link and zeroed requirement progress, then
     * clears item counts and the claimable mission count. Achievement flags and achievementGroups
     * are left untouched.
     */
    public static void resetState() {
        // Missions are looked up by ids 0 up to size-1, the same dense-id assumption as
        // resetItemCounts.
        for (int i = 0; i < missions.size(); i++) {
            ((AnimationData) missions.get(new Integer(i))).state = 0;
            ((AnimationData) missions.get(new Integer(i))).linkId = -1;
            ((AnimationData) missions.get(new Integer(i))).progress = ((AnimationData) missions.get(new Integer(i))).progress % 100;
            for (int j = 0; j < ((AnimationData) missions.get(new Integer(i))).requirements.length; j++) {
                ((AnimationData) missions.get(new Integer(i))).requirements[j][3] = 0;
            }
        }
        // Sub mission progress is zeroed by the same dense-id walk.
        for (int i = 0; i < subMissions.size(); i++) {
            for (int j = 0; j < ((AnimationData) subMissions.get(new Integer(i))).requirements.length; j++) {
                ((AnimationData) subMissions.get(new Integer(i))).requirements[j][3] = 0;
            }
        }
        // Needs the array allocated by loadMissions; otherwise this throws before the item counts
        // and claimableMissions are reset.
        GameData.missionCounts[3] = (GameData.missionCounts[2] = (GameData.missionCounts[1] = (GameData.missionCounts[0] = 0)));
        resetItemCounts();
        // Set to zero directly, matching the missions that all returned to state 0.
        claimableMissions = 0;
    }
}
