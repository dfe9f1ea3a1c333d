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
	private Game game = Midlet.instance.game;
    private static Hashtable buildings = new Hashtable();
    private static Hashtable items = new Hashtable();
    private static Hashtable techs = new Hashtable();
    public static Hashtable unitTypes = new Hashtable();
    public static Hashtable tileTypes = new Hashtable();
    private static Hashtable texts = new Hashtable();
    private static Hashtable units = new Hashtable();
    private static Hashtable missions = new Hashtable();
    private static Hashtable subMissions = new Hashtable();
    private static Hashtable levels = new Hashtable();
    private static Hashtable messages = new Hashtable();
    public static int[][] sortedMissionIds;
    private static int[] missionCounts;
    private DataInputStream input = null;
    private static Vector counters = new Vector();
    private static Vector flags = new Vector();
    public static byte[][] tileData = new byte[16][0];
    public static int[][] levelStats = null;
    public static int activeMissions = 0;

    /**
     * Increments a named counter, or adds it with the starting value set by CountEntry. Names are
     * matched exactly, and each name appears at most once.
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

    public final void incrementFlag(String name) {
        int matched = 0;
        for (int i = 0; i < flags.size(); i++) {
            if (((FlagEntry) flags.elementAt(i)).name.equals(name)) {
                ((FlagEntry) flags.elementAt(i)).count++;
                matched = 1;
                break;
            }
        }
        if (matched == 0) {
            flags.addElement(new FlagEntry(name));
        }
    }

    /**
     * Changes an existing counter and removes it when the result is exactly zero, so a later
     * getCounter returns -1. A name that does not exist is ignored, and counts that go past zero
     * into negatives are kept.
     */
    public static void adjustCounter(int delta, String name) {
        int i = 0;
        while (i < counters.size()) {
            if (!((CountEntry) counters.elementAt(i)).name.equals(name)) {
                i++;
            } else {
                ((CountEntry) counters.elementAt(i)).count += delta;
                if (((CountEntry) counters.elementAt(i)).count == 0) {
                    counters.removeElementAt(i);
                }
                return;
            }
        }
    }

    public static void adjustFlag(int delta, String name) {
        int i = 0;
        while (i < flags.size()) {
            if (!((FlagEntry) flags.elementAt(i)).name.equals(name)) {
                i++;
            } else {
                ((FlagEntry) flags.elementAt(i)).count += delta;
                if (((FlagEntry) flags.elementAt(i)).count == 0) {
                    flags.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * -1 means the name is absent, and it cannot be told apart from a stored count of -1.
     */
    public static int getCounter(String name) {
        for (int i = 0; i < counters.size(); i++) {
            if (((CountEntry) counters.elementAt(i)).name.equals(name)) {
                return ((CountEntry) counters.elementAt(i)).count;
            }
        }
        return -1;
    }

    public static int getFlag(String name) {
        for (int i = 0; i < flags.size(); i++) {
            if (((FlagEntry) flags.elementAt(i)).name.equals(name)) {
                return ((FlagEntry) flags.elementAt(i)).count;
            }
        }
        return -1;
    }

    /**
     * Loads level records and fills levelStats with a count and a starting offset per group. group
     * must be in the range 0..8.
     */
    protected final void loadLevels(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        levelStats = null;
        levelStats = new int[9][3];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                levelStats[i][j] = 0;
            }
        }
        levels.clear();
        byte count = 0;
        try {
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String label = this.input.readUTF();
                String description = this.input.readUTF();
                short category = this.input.readShort();
                short group = this.input.readShort();
                int value = this.input.readInt();
                String namesA = this.input.readUTF();
                String namesB = this.input.readUTF();
                short level = this.input.readShort();
                ++levelStats[group][1];
                // Each dot-separated name in namesA is paired with the name at the same position
                // in namesB. namesB must have no more entries than namesA.
                int nameIdx = 1;
                for (int idx = 0; idx < namesA.length(); ++idx) {
                    if (namesA.charAt(idx) == '.') {
                        ++nameIdx;
                    }
                }
                String[][] names = new String[nameIdx][2];
                nameIdx = 0;
                int sidx = 0;
                for (int idx = 0; idx < namesA.length(); ++idx) {
                    if (namesA.charAt(idx) == '.') {
                        names[nameIdx][0] = namesA.substring(sidx, idx);
                        sidx = idx + 1;
                        ++nameIdx;
                    }
                    if (idx == namesA.length() - 1) {
                        names[nameIdx][0] = namesA.substring(sidx, idx + 1);
                    }
                }
                nameIdx = 0;
                sidx = 0;
                for (int idx = 0; idx < namesB.length(); ++idx) {
                    if (namesB.charAt(idx) == '.') {
                        names[nameIdx][1] = namesB.substring(sidx, idx);
                        sidx = idx + 1;
                        ++nameIdx;
                    }
                    if (idx == namesB.length() - 1) {
                        names[nameIdx][1] = namesB.substring(sidx, idx + 1);
                    }
                }
                levels.put(new Integer(id), new LevelInfo(id, label, description, category, group, value, names, level));
            }
            levelStats[0][0] = 0;
            // Prefix sums give each group's first position in the overall order. For example,
            // counts 2, 3, 1 give offsets 0, 2, 5.
            for (int i = 1; i < 9; i++) {
                levelStats[i][0] = levelStats[i - 1][0] + levelStats[i - 1][1];
            }
        }
        catch (Exception ex) {}
        try {
            this.input.close();
            stream.close();
        }
        catch (IOException ex) {}
    }

    public static Object getLevelField(int levelId, int field) {
        switch (field) {
            case 1: {
                return ((LevelInfo) levels.get(new Integer(levelId))).label;
            }
            case 2: {
                return ((LevelInfo) levels.get(new Integer(levelId))).description;
            }
            case 3: {
                return ((LevelInfo) levels.get(new Integer(levelId))).category;
            }
            case 4: {
                return ((LevelInfo) levels.get(new Integer(levelId))).group;
            }
            case 5: {
                return ((LevelInfo) levels.get(new Integer(levelId))).value;
            }
            case 6: {
                return ((LevelInfo) levels.get(new Integer(levelId))).names;
            }
            case 7: {
                return ((LevelInfo) levels.get(new Integer(levelId))).level;
            }
            default: {
                return null;
            }
        }
    }

    public static int levelCount() {
        return levels.size();
    }

    public static boolean getLevelFlag(int levelId, int flag) {
        switch (flag) {
            case 1: {
                return ((LevelInfo) levels.get(new Integer(levelId))).visible;
            }
            case 2: {
                return ((LevelInfo) levels.get(new Integer(levelId))).enabled;
            }
            default: {
                return false;
            }
        }
    }

    public static void setLevelFlag(int levelId, int flag, boolean value) {
        switch (flag) {
            case 1: {
                ((LevelInfo) levels.get(new Integer(levelId))).visible = value;
                break;
            }
            case 2: {
                ((LevelInfo) levels.get(new Integer(levelId))).enabled = value;
            }
        }
        // Stores the level's offset within its group, computed from levelId minus the group's
        // start. This runs for any flag value, including unknown ones.
        levelStats[((LevelInfo) levels.get(new Integer(levelId))).group][2] = levelId - levelStats[((LevelInfo) levels.get(new Integer(levelId))).group][0];
    }

    /**
     * The missions file holds a base-mission table followed by a sub-mission table, and both use
     * the same record layout. Any parse error silently stops loading and leaves the tables partly
     * filled. sortedMissionIds may also keep values from an earlier call.
     */
    protected final void loadMissions(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        missions.clear();
        subMissions.clear();
        byte count = 0;
        // load base missions
        try {
            count = this.input.readByte();
            // kind indexes the four per-kind slots, so every base mission's kind must be in the
            // range 0..3 or the loop throws.
            int[][] missionSlots = new int[4][count];
            int[] slotCounts = new int[4];
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String label = this.input.readUTF();
                String clipName = this.input.readUTF();
                short kind = this.input.readShort();
                short originX = this.input.readShort();
                short originY = this.input.readShort();
                String namesA = this.input.readUTF();
                String namesB = this.input.readUTF();
                String costsText = this.input.readUTF();
                String transText = this.input.readUTF();
                String branchText = this.input.readUTF();
                int idx = 0;
                // The number of comma-separated entries is the comma count plus one. An empty
                // string still allocates one slot, which is left at 0.
                int sidx = 1;
                int nameSeq = 0;
                for (int j = 0; j < namesA.length(); ++j) {
                    if (namesA.charAt(j) == ',') {
                        ++sidx;
                    }
                }
                short[] mapregions = new short[sidx];
                for (int j = 0; j < namesA.length(); ++j) {
                    if (namesA.charAt(j) == ',') {
                        mapregions[idx] = (short) Integer.parseInt(namesA.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == namesA.length() - 1) {
                        mapregions[idx] = (short) Integer.parseInt(namesA.substring(nameSeq, j + 1));
                    }
                }
                idx = 1;
                for (int j = 0; j < namesB.length(); ++j) {
                    if (namesB.charAt(j) == ',') {
                        ++idx;
                    }
                }
                // Column 0 holds the region id, columns 1 and 2 hold the split cost, and column 3
                // is left at 0 to be filled at runtime. The costs string must have no more entries
                // than namesB, or the loop writes past the array.
                int[][] linkSlots = new int[idx][4];
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < namesB.length(); ++j) {
                    if (namesB.charAt(j) == ',') {
                        linkSlots[idx][0] = Integer.parseInt(namesB.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == namesB.length() - 1) {
                        linkSlots[idx][0] = Integer.parseInt(namesB.substring(nameSeq, j + 1));
                    }
                }
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < costsText.length(); ++j) {
                    int commaPos = -1;
                    if (costsText.charAt(j) == ',') {
                        // The slash is looked up from the start of the current field. A slash in a
                        // later field is ignored here, because it must come before the next comma.
                        // For example, "2/5,7" gives [2,5] and then [-1,7].
                        int mark1 = costsText.indexOf(47, nameSeq); // '/'
                        int mark2 = costsText.indexOf(44, nameSeq); // ','
                        // mark1 > 0 rejects a slash at position 0 of the whole string only. A
                        // slash at the start of a later field still counts as a split.
                        if (mark1 > 0 && mark1 < mark2) {
                            linkSlots[idx][1] = Integer.parseInt(costsText.substring(nameSeq, mark1));
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(mark1 + 1, j));
                        } else {
                            // -1 in column 1 marks a cost entry that has no left-hand part.
                            linkSlots[idx][1] = -1;
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(nameSeq, j));
                        }
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == costsText.length() - 1) {
                        int mark1 = costsText.indexOf(47, nameSeq); // '/'
                        // For the last field there is no next comma to compare against, so any
                        // slash from nameSeq onward counts.
                        if (mark1 != -1) {
                            linkSlots[idx][1] = Integer.parseInt(costsText.substring(nameSeq, mark1));
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(mark1 + 1, j + 1));
                        } else {
                            linkSlots[idx][1] = -1;
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(nameSeq, j + 1));
                        }
                    }
                }
                idx = 1;
                for (int j = 0; j < transText.length(); ++j) {
                    if (transText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                // Column 0 holds the requirement type, column 1 the subtype or target, and column
                // 2 an optional second value. Column 2 stays 0 when there is no slash.
                int[][] bwreq = new int[idx][3];
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < transText.length(); ++j) {
                    if (transText.charAt(j) == ',') {
                        bwreq[idx][0] = Integer.parseInt(transText.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == transText.length() - 1) {
                        bwreq[idx][0] = Integer.parseInt(transText.substring(nameSeq, j + 1));
                    }
                }
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < branchText.length(); ++j) {
                    int commaPos = -1;
                    if (branchText.charAt(j) == ',') {
                        int mark1 = branchText.indexOf(47, nameSeq); // '/'
                        int mark2 = branchText.indexOf(44, nameSeq); // ','
                        if (mark1 > 0 && mark1 < mark2) {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, mark1));
                            bwreq[idx][2] = Integer.parseInt(branchText.substring(mark1 + 1, j));
                        } else {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, j));
                        }
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == branchText.length() - 1) {
                        int mark1 = branchText.indexOf(47, nameSeq); // '/'
                        if (mark1 != -1) {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, mark1));
                            bwreq[idx][2] = Integer.parseInt(branchText.substring(mark1 + 1, j + 1));
                        } else {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, j + 1));
                        }
                    }
                }
                missionSlots[kind][slotCounts[kind]++] = id;
                missions.put(new Integer(id), new AnimationData(id, label, clipName, kind, originX, originY, mapregions, linkSlots, bwreq));
            } // end loop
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
            // Allocated only here, so resetState depends on loadMissions having run first.
            missionCounts = new int[4];
            // sub missions
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                String label = this.input.readUTF();
                String clipName = this.input.readUTF();
                short kind = this.input.readShort();
                short originX = this.input.readShort();
                short originY = this.input.readShort();
                String namesA = this.input.readUTF();
                String namesB = this.input.readUTF();
                String costsText = this.input.readUTF();
                String transText = this.input.readUTF();
                String branchText = this.input.readUTF();
                int idx = 0;
                int sidx = 1;
                int nameSeq = 0;
                for (int j = 0; j < namesA.length(); ++j) {
                    if (namesA.charAt(j) == ',') {
                        ++sidx;
                    }
                }
                short[] mapregions = new short[sidx];
                for (int j = 0; j < namesA.length(); ++j) {
                    if (namesA.charAt(j) == ',') {
                        mapregions[idx] = (short) Integer.parseInt(namesA.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == namesA.length() - 1) {
                        mapregions[idx] = (short) Integer.parseInt(namesA.substring(nameSeq, j + 1));
                    }
                }
                idx = 1;
                for (int j = 0; j < namesB.length(); ++j) {
                    if (namesB.charAt(j) == ',') {
                        ++idx;
                    }
                }
                int[][] linkSlots = new int[idx][4];
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < namesB.length(); ++j) {
                    if (namesB.charAt(j) == ',') {
                        linkSlots[idx][0] = Integer.parseInt(namesB.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == namesB.length() - 1) {
                        linkSlots[idx][0] = Integer.parseInt(namesB.substring(nameSeq, j + 1));
                    }
                }
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < costsText.length(); ++j) {
                    int commaPos = -1;
                    if (costsText.charAt(j) == ',') {
                        int mark1 = costsText.indexOf(47, nameSeq); // '/'
                        int mark2 = costsText.indexOf(44, nameSeq); // ','
                        if (mark1 > 0 && mark1 < mark2) {
                            linkSlots[idx][1] = Integer.parseInt(costsText.substring(nameSeq, mark1));
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(mark1 + 1, j));
                        } else {
                            linkSlots[idx][1] = -1;
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(nameSeq, j));
                        }
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == costsText.length() - 1) {
                        int mark1 = costsText.indexOf(47, nameSeq); // '/'
                        if (mark1 != -1) {
                            linkSlots[idx][1] = Integer.parseInt(costsText.substring(nameSeq, mark1));
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(mark1 + 1, j + 1));
                        } else {
                            linkSlots[idx][1] = -1;
                            linkSlots[idx][2] = Integer.parseInt(costsText.substring(nameSeq, j + 1));
                        }
                    }
                }
                idx = 1;
                for (int j = 0; j < transText.length(); ++j) {
                    if (transText.charAt(j) == ',') {
                        ++idx;
                    }
                }
                int[][] bwreq = new int[idx][3];
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < transText.length(); ++j) {
                    if (transText.charAt(j) == ',') {
                        bwreq[idx][0] = Integer.parseInt(transText.substring(nameSeq, j));
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == transText.length() - 1) {
                        bwreq[idx][0] = Integer.parseInt(transText.substring(nameSeq, j + 1));
                    }
                }
                idx = 0;
                nameSeq = 0;
                for (int j = 0; j < branchText.length(); ++j) {
                    int commaPos = -1;
                    if (branchText.charAt(j) == ',') {
                        int mark1 = branchText.indexOf(47, nameSeq); // '/'
                        int mark2 = branchText.indexOf(44, nameSeq); // ','
                        if (mark1 > 0 && mark1 < mark2) {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, mark1));
                            bwreq[idx][2] = Integer.parseInt(branchText.substring(mark1 + 1, j));
                        } else {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, j));
                        }
                        nameSeq = j + 1;
                        ++idx;
                    }
                    if (j == branchText.length() - 1) {
                        int mark1 = branchText.indexOf(47, nameSeq); // '/'
                        if (mark1 != -1) {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, mark1));
                            bwreq[idx][2] = Integer.parseInt(branchText.substring(mark1 + 1, j + 1));
                        } else {
                            bwreq[idx][1] = Integer.parseInt(branchText.substring(nameSeq, j + 1));
                        }
                    }
                }
                subMissions.put(new Integer(id), new AnimationData(id, label, clipName, kind, originX, originY, mapregions, linkSlots, bwreq));
            }
            // count the length of each mission's chain of follow-up sub missions
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < sortedMissionIds[i].length; j++) {
                    int nextId = -1;
                    AnimationData ref = (AnimationData) missions.get(new Integer(sortedMissionIds[i][j]));
                    if ((nextId = ref.hitFlags) != -1) {
                        ref.loaded++;
                        while ((nextId = ((AnimationData) subMissions.get(new Integer(nextId))).hitFlags) != -1) {
                            ref.loaded++;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // swallowed
        }
        try {
            this.input.close();
            stream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Returns null for an unknown mission. When a follow-up is active (linkId not -1), the fields
     * come from that sub-mission instead of the base entry.
     */
    public static Object getMissionField(int missionId, int field) {
        if (!missions.containsKey(new Integer(missionId))) {
            return null;
        }
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        switch (field) {
            case 1: {
                return ref.clipName;
            }
            case 2: {
                return ref.label;
            }
            case 3: {
                return String.valueOf(ref.originX);
            }
            case 4: {
                return String.valueOf(ref.originY);
            }
            case 5: {
                return String.valueOf(ref.hitFlags);
            }
            case 6: {
                return ref.sequence;
            }
            case 7: {
                return ref.transitions;
            }
            case 8: {
                return ref.branches;
            }
            default: {
                return null;
            }
        }
    }

    public static byte getMissionState(int missionId) {
        if (!missions.containsKey(new Integer(missionId))) {
            return -1;
        }
        return ((AnimationData) missions.get(new Integer(missionId))).kind;
    }

    public static int getMissionProgress(int missionId) {
        if (!missions.containsKey(new Integer(missionId))) {
            return -1;
        }
        return ((AnimationData) missions.get(new Integer(missionId))).loaded;
    }

    /**
     * State 1 activates a mission. Requirements of types 3, 4 and 6 are checked at once against
     * the player's current equipment, skills and stat, and any other type is checked with a value
     * of 0, so already-met requirements can advance the mission straight to state 2. State 3
     * completes the mission, grants the rewards, and activates its follow-up and the missions
     * listed in its sequence.
     */
    public final void setMissionState(int missionId, int state) {
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        if (state == 1) {
            ((AnimationData) missions.get(new Integer(missionId))).kind = (byte) state;
            String missionName = (String) getMissionField(missionId, 1);
            // Always true here because the enclosing test already checked state == 1.
            if (state == 1) {
                GameActor playerRef = (GameActor) GameState.actors.elementAt(0);
                for (int i = 0; i < ref.transitions.length; i++) {
                    if (ref.transitions[i][0] == 3) {
                        int equipId;
                        if ((equipId = playerRef.equipIds[0]) != -1) {
                            // Entry 11 of the equipped building's first short array is the value
                            // checked; the array must have at least 12 entries.
                            if (applyRequirement(missionId, ref.transitions[i][0], -1, getBuildingField(equipId, 1)[11])) {
                                setMissionState(missionId, 2);
                            }
                        }
                    } else if (ref.transitions[i][0] == 4) {
                        for (int j = 0; j < 4; j++) {
                            if (playerRef.skillSlots[j] != -1) {
                                SkillDef unitsRef = getUnit(playerRef.skillSlots[j]);
                                if (unitsRef.ownerId == missionId) {
                                    if (applyRequirement(missionId, ref.transitions[i][0], -1, unitsRef.value)) {
                                        setMissionState(missionId, 2);
                                    }
                                }
                            }
                        }
                    } else if (ref.transitions[i][0] == 6) {
                        if (applyRequirement(missionId, ref.transitions[i][0], -1, playerRef.stats[9][0] + 1)) {
                            setMissionState(missionId, 2);
                        }
                    } else if (applyRequirement(missionId, ref.transitions[i][0], ref.transitions[i][1], 0)) {
                        setMissionState(missionId, 2);
                    }
                }
            }
            this.game.eventBus.showText(new String[][] {{"`20",  missionName, "0", "1"}}, true);
        }
        // The mission moves to 2 only from 1, so repeated completion calls do not raise
        // activeMissions twice.
        if (((AnimationData) missions.get(new Integer(missionId))).kind == 1 && state == 2) {
            String missionName = (String) getMissionField(missionId, 1);
            this.game.eventBus.showText(new String[][] {{"`20",  missionName, "0", "2"}}, true);
            ((AnimationData) missions.get(new Integer(missionId))).kind = (byte) state;
            ++activeMissions;
        } else if (((AnimationData) missions.get(new Integer(missionId))).kind != 3 && state == 3) {
            this.game.uiManager.find("UI_1");
            GameState.setState(6, 1);
            GameActor playerRef = (GameActor) GameState.actors.elementAt(0);
            // Field 8 reads the current sub-mission's branches when a follow-up is active; ref was
            // resolved the same way above.
            int[][] rewards = (int[][]) getMissionField(missionId, 8);
            for (int i = 0; i < rewards.length; i++) {
                switch (rewards[i][0]) {
                    case 1: {
                        playerRef.modifyStat(false, true, 8, rewards[i][1]);
                        break;
                    }
                    case 2: {
                        playerRef.modifyStat(false, true, 7, rewards[i][1]);
                        break;
                    }
                    case 3: {
                        playerRef.bonusPoints += rewards[i][1];
                        break;
                    }
                    case 4: {
                        playerRef.addSkill(rewards[i][1], rewards[i][2], true);
                        break;
                    }
                    case 5: {
                        playerRef.addSkill(rewards[i][1], rewards[i][2], true);
                    }
                }
            }
            ((AnimationData) missions.get(new Integer(missionId))).kind = (byte) state;
            ((AnimationData) missions.get(new Integer(missionId))).loaded += 100;
            --activeMissions;
            // If ref has a next link, the base mission switches to that sub-mission and restarts
            // at state 1. The state 3 written just above is overwritten by the recursive call.
            if (ref.hitFlags != -1) {
                ((AnimationData) missions.get(new Integer(missionId))).linkId = ref.hitFlags;
                setMissionState(missionId, 1);
            }
            for (int i = 0; i < ref.sequence.length; i++) {
                if (ref.sequence[i] >= 0) {
                    setMissionState(ref.sequence[i], 1);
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
        int[][] reqs = (int[][]) getMissionField(missionId, 7);
        for (int i = 0; i < reqs.length; i++) {
            if (reqs[i][0] == reqType) {
                matched = true;
                result &= applyRequirement(missionId, reqType, reqs[i][1], param);
            }
        }
        result &= matched;
        if (result) {
            this.game.gameData.setMissionState(missionId, 2);
        }
        return result;
    }

    /**
     * Records progress for the requirement that matches reqType and subtype on an active mission
     * (kind 1), following any active follow-up. It returns true only if that call matched
     * something and every requirement has then reached its target.
     */
    public static boolean applyRequirement(int missionId, int reqType, int subtype, int value) {
        boolean result = false;
        boolean matched = false;
        if (!missions.containsKey(new Integer(missionId))) {
            return false;
        }
        AnimationData ref = (AnimationData) missions.get(new Integer(missionId));
        if (ref.kind != 1) {
            return false;
        }
        if (ref.linkId != -1) {
            ref = (AnimationData) subMissions.get(new Integer(ref.linkId));
        }
        for (int i = 0; i < ref.transitions.length; i++) {
            if (ref.transitions[i][0] == reqType && ref.transitions[i][1] == subtype) {
                // Types 3, 4 and 6 are absolute values and overwrite progress, while other types
                // add to it. For example, progress 3 plus 4 against a target of 5 is clamped to 5.
                if (reqType == 3 || reqType == 4 || reqType == 6) {
                    ref.transitions[i][3] = value;
                } else {
                    ref.transitions[i][3] += value;
                }
                matched = true;
                if (ref.transitions[i][3] > ref.transitions[i][2]) {
                    ref.transitions[i][3] = ref.transitions[i][2];
                    break;
                }
            }
        }
        if (matched) {
            result = true;
            for (int i = 0; i < ref.transitions.length; i++) {
                if (ref.transitions[i][3] != ref.transitions[i][2]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public static int missionCount() {
        return missions.size();
    }

    /**
     * One stream holds a text table first and then the unit table. If the text part fails, the
     * unit part resumes reading from wherever the stream stopped.
     */
    protected final void loadUnits(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        texts.clear();
        byte count = 0;
        // load texts
        try {
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                // Text ids are signed bytes, so the ids stored here range from -128 to 127.
                byte id = this.input.readByte();
                String label = this.input.readUTF();
                texts.put(new Integer(id), new String(label));
            }
        }
        catch (Exception ex) {
            // swallowed
        }
        // load units
        try {
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                short id = this.input.readShort();
                // Fields that are read but not stored still have to be consumed to keep the fixed
                // record layout aligned.
                this.input.readUTF();
                short hitpoints = this.input.readShort();
                short reputation = this.input.readShort();
                short bankruptcy = this.input.readShort();
                short campaigns = this.input.readShort();
                short energyCost = this.input.readShort();
                short defenseBonus = this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                short corpseValue = this.input.readShort();
                short turnBuild = this.input.readShort();
                String infoText = this.input.readUTF();
                short turnRepair = this.input.readShort();
                String projectile = this.input.readUTF();
                String estimatedPositions = this.input.readUTF();
                short casterRange = this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                this.input.readShort();
                short tdesigns = this.input.readShort();
                final String infoName = infoText;
                // infoText must have the form "a/b", where both parts fit in a byte. Without a
                // slash, indexOf gives -1 and substring throws, which aborts the rest of the unit
                // table.
                int separator = infoText.indexOf("/", 0);
                byte buildLimit = Byte.parseByte(infoName.substring(0, separator));
                byte researchLimit = Byte.parseByte(infoName.substring(++separator, infoName.length()));
                units.put(new Integer(id), new SkillDef(hitpoints, reputation, bankruptcy, campaigns, energyCost, defenseBonus, corpseValue, turnBuild, buildLimit, researchLimit, turnRepair, projectile, estimatedPositions, casterRange, tdesigns));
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

    public static String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    public static SkillDef getUnit(int id) {
        if (!units.containsKey(new Integer(id))) {
            return null;
        }
        return (SkillDef) units.get(new Integer(id));
    }

    public static int[] getTechLevels(int id) {
        if (!techs.containsKey(new Integer(id))) {
            return null;
        }
        return ((IntArrayHolder) techs.get(new Integer(id))).values;
    }

    /**
     * Reads the tech table, the item sprite table and the 16 tile blocks in this fixed order from
     * one stream. An exception part way through leaves the later tables empty or partly filled,
     * and the stream stays open.
     */
    protected final void loadItems(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        techs.clear();
        items.clear();
        byte count = 0;
        try {
            count = this.input.readByte();
            // The tech count is read as a signed byte and masked with & 255, so counts from 128 to
            // 255 are kept as positive. GameConstants.maxLevel is assigned this count as a side
            // effect.
            GameConstants.keyBuffer = new int[GameConstants.maxLevel = count & 255];
            for (int i = 0; i < GameConstants.maxLevel; i++) {
                int[] buildList = new int[9];
                for (int j = 0; j < 9; j++) {
                    buildList[j] = this.input.readInt();
                    // Field 7 of each tech record is also copied into GameConstants.keyBuffer, at
                    // the same index as the tech id.
                    if (j == 7) {
                        GameConstants.keyBuffer[i] = buildList[j];
                    }
                }
                techs.put(new Integer(i), new IntArrayHolder(buildList));
            }
            // Item count is a signed short; a value read as negative loads no items.
            short numItems = this.input.readShort();
            for (int i = 0; i < numItems; i++) {
                // Skipped entries consume only the marker string, the same as in loadBuildings.
                if (this.input.readUTF().equals("skip")) {
                    continue;
                }
                final int id = this.input.readUnsignedByte();
                final String name = this.input.readUTF();
                int ordinalValue = this.input.readShort();
                short[] frames = null;
                if (ordinalValue != 0) {
                    frames = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        frames[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] displayXOffset = null;
                if (ordinalValue != 0) {
                    displayXOffset = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        displayXOffset[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] displayYOffset = null;
                if (ordinalValue != 0) {
                    displayYOffset = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        displayYOffset[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] displayCount = null;
                if (ordinalValue != 0) {
                    displayCount = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        displayCount[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] tileIds = null;
                if (ordinalValue != 0) {
                    tileIds = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        tileIds[j] = this.input.readShort();
                    }
                }
                items.put(new Integer(id), new SpriteData(name, frames, displayXOffset, displayYOffset, displayCount, tileIds));
            }
            for (int i = 0; i < tileData.length; i++) {
                int size = this.input.readInt();
                tileData[i] = new byte[size];
                for (int j = 0; j < size; j++) {
                    // Each tile byte is stored as a short in the file and narrowed to a byte, so
                    // values outside -128..127 wrap around.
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

    public static short[] getItemField(int itemId, int field) {
        switch (field) {
            case 1: {
                return ((SpriteData) items.get(new Integer(itemId))).frames;
            }
            case 2: {
                return ((SpriteData) items.get(new Integer(itemId))).frameX;
            }
            case 3: {
                return ((SpriteData) items.get(new Integer(itemId))).frameY;
            }
            case 4: {
                return ((SpriteData) items.get(new Integer(itemId))).frameW;
            }
            case 5: {
                return ((SpriteData) items.get(new Integer(itemId))).frameH;
            }
            default: {
                return null;
            }
        }
    }

    public static String getItemName(int itemId) {
        return ((SpriteData) items.get(new Integer(itemId))).name;
    }

    protected static void clearItems() {
        items.clear();
        techs.clear();
    }

    protected final void loadMessages(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        messages.clear();
        byte count = 0;
        try {
            count = this.input.readByte();
            for (int i = 0; i < count; i++) {
                final int id = this.input.readShort();
                final String text = this.input.readUTF();
                messages.put(new Integer(id), new NameHolder(text));
            }
            this.input.close();
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Splits a message into lines at the two-character sequence backslash followed by n, as
     * written literally in the data rather than as a newline character. Returns null for an
     * unknown id.
     */
    public static String[] getMessageLines(int messageId) {
        if (!messages.containsKey(new Integer(messageId))) {
            return null;
        }
        int sidx = 0;
        int nameIdx = 1;
        final String[] nameList;
        int idx = 0;
        final StringBuffer nameBuffer = new StringBuffer(((NameHolder) messages.get(new Integer(messageId))).name);
        for (int i = 0; i < nameBuffer.length(); ++i) {
            // A backslash as the last character makes charAt(i+1) throw
            // StringIndexOutOfBoundsException.
            if (nameBuffer.charAt(i) == '\\') {
                if (nameBuffer.charAt(i+1) == 'n'){
                   ++nameIdx;
                }
            }
        }
        nameList = new String[nameIdx];
        if (nameIdx == 1){
        	nameList[0] = nameBuffer.toString();
        } else{
            for (int i = 0; i < nameBuffer.length(); ++i) {
                if (nameBuffer.charAt(i) == '\\') {
                    if (nameBuffer.charAt(i + 1) == 'n') {
                        // sidx is set to i, not i+2, because the two marker characters are deleted
                        // right after. The next line therefore starts exactly where the deleted
                        // marker was. For example, "ab\ncd" gives "ab", then the buffer becomes
                        // "abcd" and the rest is "cd".
                        nameList[idx] = nameBuffer.toString().substring(sidx, i);
                        sidx = i;
                        nameBuffer.delete(i, i+2);
                        ++idx;
                        // Steps back one position so the character that slides into position i
                        // after the delete is examined again.
                        --i;
                    }
	             }
	            else if (i == nameBuffer.length() - 1) {
	                nameList[idx] = nameBuffer.toString().substring(sidx, i + 1);
	            }
            }
        }
        return nameList;
    }

    /**
     * The buildings file starts with a short count. Entries whose leading string is "skip" consume
     * only that string, so such an entry must hold no further fields in the file. Ids are unsigned
     * bytes (0..255), and a repeated id replaces the earlier entry.
     */
    protected final void loadBuildings(String path) {
        InputStream stream = null;
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        this.input = new DataInputStream(stream);
        buildings.clear();
        short count = 0;
        try {
            count = this.input.readShort();
            for (int i = 0; i < count; i++) {
                if (this.input.readUTF().equals("skip")) {
                    continue;
                }
                final int id = this.input.readUnsignedByte();
                final String name = this.input.readUTF();
                final String description = this.input.readUTF();
                // A zero length leaves the array null rather than empty, so callers of
                // getBuildingField can get null. The same applies to the two offset arrays below.
                int ordinalValue = this.input.readShort();
                short[] spriteData = null;
                if (ordinalValue != 0) {
                    spriteData = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        spriteData[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] displayXOffset = null;
                if (ordinalValue != 0) {
                    displayXOffset = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        displayXOffset[j] = this.input.readShort();
                    }
                }
                ordinalValue = this.input.readShort();
                short[] displayYOffset = null;
                if (ordinalValue != 0) {
                    displayYOffset = new short[ordinalValue];
                    for (int j = 0; j < ordinalValue; j++) {
                        displayYOffset[j] = this.input.readShort();
                    }
                }
                buildings.put(new Integer(id), new LevelData(name, description, id, spriteData, displayXOffset, displayYOffset));
            }
            this.input.close();
            stream.close();
        }
        catch (Exception ex) {}
    }

    public static short[] getBuildingField(int id, int field) {
        switch (field) {
            case 1: {
                return ((LevelData) buildings.get(new Integer(id))).tileIndexes;
            }
            case 2: {
                return ((LevelData) buildings.get(new Integer(id))).tileFlags;
            }
            case 3: {
                return ((LevelData) buildings.get(new Integer(id))).tileSizes;
            }
            default: {
                return null;
            }
        }
    }

    public static String getBuildingName(int type) {
        return ((LevelData) buildings.get(new Integer(type))).name;
    }

    public static String getBuildingDescription(int type) {
        return ((LevelData) buildings.get(new Integer(type))).filePath;
    }

    /**
     * Sets or adds to a building's count, capped at GameConstants.screenTick. When the result is
     * zero or less, the first matching id is removed from the player's skillIds list and true is
     * returned. Negative counts are not clamped.
     */
    public static boolean setBuildingCount(int buildingId, int amount, boolean byDelta) {
        if (byDelta) {
            ((LevelData) buildings.get(new Integer(buildingId))).loadState += amount;
        } else {
            ((LevelData) buildings.get(new Integer(buildingId))).loadState = amount;
        }
        // Upper clamp only; for example, with screenTick 99, adding 5 to 97 stores 99.
        if (((LevelData) buildings.get(new Integer(buildingId))).loadState > GameConstants.screenTick){
        	((LevelData) buildings.get(new Integer(buildingId))).loadState = GameConstants.screenTick;
        }
        // The removal happens on every call that leaves the count at or below zero, not only the
        // call that crosses zero. It removes at most one occurrence because of the break.
        if (getBuildingCount(buildingId) <= 0) {
            GameActor playerRef = (GameActor) GameState.actors.elementAt(0);
            int idx = 0;
            while (idx < playerRef.skillIds.size()) {
               if(((Integer) playerRef.skillIds.elementAt(idx)).intValue() == buildingId){
            	   playerRef.skillIds.removeElementAt(idx);
            	   break;
               }
                ++idx;
            }
            return true;
        }
        return false;
    }

    public static int getBuildingCount(int buildingId) {
        return ((LevelData) buildings.get(new Integer(buildingId))).loadState;
    }

    /**
     * Building ids are looked up as 0..size-1, so this assumes they are dense. loadBuildings reads
     * ids from the file and may skip entries, and any gap makes get return null.
     */
    private static void resetBuildingCounts() {
        for (int i = 0; i < buildings.size(); i++) {
            ((LevelData) buildings.get(new Integer(i))).loadState = 0;
        }
    }

    /**
     * Writes the mutable part of the tables only: building counts plus two tile entries each,
     * mission state and requirement progress, sub-mission progress, the active count, level flags
     * and the 9x3 levelStats. Static data is expected to be reloaded from resources before
     * loadState runs.
     */
    public static void saveState(DataOutputStream output) throws IOException {
        output.writeInt(buildings.size());
        Enumeration e = buildings.elements();
        while (e.hasMoreElements()) {
            LevelData element = (LevelData) e.nextElement();
            output.writeInt(element.id);
            output.writeInt(element.loadState);
            // Only entries 16 and 9 of each building's first short array are saved, so every
            // building's array must have at least 17 entries or this throws.
            output.writeShort(element.tileIndexes[16]);
            output.writeShort(element.tileIndexes[9]);
        }
        output.writeInt(missions.size());
        Enumeration missionEnum = missions.elements();
        while (missionEnum.hasMoreElements()) {
            AnimationData element = (AnimationData) missionEnum.nextElement();
            output.writeInt(element.index);
            output.writeByte(element.kind);
            output.writeShort(element.linkId);
            output.writeInt(element.loaded);
            for (int j = 0; j < element.transitions.length; j++) {
                output.writeInt(element.transitions[j][3]);
            }
        }
        output.writeInt(subMissions.size());
        missionEnum = subMissions.elements();
        while (missionEnum.hasMoreElements()) {
            AnimationData element = (AnimationData) missionEnum.nextElement();
            output.writeInt(element.index);
            for (int j = 0; j < element.transitions.length; j++) {
                output.writeInt(element.transitions[j][3]);
            }
        }
        output.writeInt(activeMissions);
        output.writeInt(levels.size());
        Enumeration levelEnum = levels.elements();
        while (levelEnum.hasMoreElements()) {
            LevelInfo element = (LevelInfo) levelEnum.nextElement();
            output.writeInt(element.progress);
            output.writeBoolean(element.enabled);
            output.writeBoolean(element.visible);
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                output.writeInt(levelStats[i][j]);
            }
        }
    }

    /**
     * Reads the exact layout written by saveState, in the same order. Each section's count comes
     * from the stream, and every id read must already exist in the loaded tables or the lookup
     * throws.
     */
    public static void loadState(DataInputStream input) throws IOException {
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            int idx = input.readInt();
            int loadState = input.readInt();
            ((LevelData) buildings.get(new Integer(idx))).loadState = loadState;
            ((LevelData) buildings.get(new Integer(idx))).tileIndexes[16] = input.readShort();
            ((LevelData) buildings.get(new Integer(idx))).tileIndexes[9] = input.readShort();
        }
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            int idx = input.readInt();
            byte kind = input.readByte();
            // linkId is written as a short, so a sub-mission link must fit in 16 bits to survive a
            // save round trip.
            short linkId = input.readShort();
            ((AnimationData) missions.get(new Integer(idx))).kind = kind;
            ((AnimationData) missions.get(new Integer(idx))).linkId = linkId;
            ((AnimationData) missions.get(new Integer(idx))).loaded = input.readInt();
            // The number of progress ints read per mission comes from the currently loaded
            // transitions array, not from the stream. A mission data file with a different
            // requirement count than the save desynchronises every field that follows.
            for (int idxb = 0; idxb < ((AnimationData) missions.get(new Integer(idx))).transitions.length; idxb++) {
                ((AnimationData) missions.get(new Integer(idx))).transitions[idxb][3] = input.readInt();
            }
        }
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            int idx = input.readInt();
            for (int idxb = 0; idxb < ((AnimationData) subMissions.get(new Integer(idx))).transitions.length; idxb++) {
                ((AnimationData) subMissions.get(new Integer(idx))).transitions[idxb][3] = input.readInt();
            }
        }
        activeMissions = input.readInt();
        count = input.readInt();
        for (int i = 0; i < count; i++) {
            // The index read here is the level's progress field written by saveState, used as the
            // key into levels. The enabled and visible flags are read in that order, matching the
            // write order.
            int idx = input.readInt();
            boolean enabled = input.readBoolean();
            boolean visible = input.readBoolean();
            ((LevelInfo) levels.get(new Integer(idx))).enabled = enabled;
            ((LevelInfo) levels.get(new Integer(idx))).visible = visible;
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 3; j++) {
                levelStats[i][j] = input.readInt();
            }
        }
    }

    /**
     * Puts every mission back to kind 0 with no chain link and zeroed requirement progress, then
     * clears building counts and the active mission count. Level flags and levelStats are left
     * untouched.
     */
    public static void resetState() {
        // Missions are looked up by keys 0..size-1, so this assumes mission ids are exactly the
        // numbers 0 to count-1; any gap makes get return null and throws.
        for (int i = 0; i < missions.size(); i++) {
            ((AnimationData) missions.get(new Integer(i))).kind = 0;
            ((AnimationData) missions.get(new Integer(i))).linkId = -1;
            ((AnimationData) missions.get(new Integer(i))).loaded = ((AnimationData) missions.get(new Integer(i))).loaded % 100;
            for (int j = 0; j < ((AnimationData) missions.get(new Integer(i))).transitions.length; j++) {
                ((AnimationData) missions.get(new Integer(i))).transitions[j][3] = 0;
            }
        }
        // Same dense-id assumption as above, applied to sub-mission ids.
        for (int i = 0; i < subMissions.size(); i++) {
            for (int j = 0; j < ((AnimationData) subMissions.get(new Integer(i))).transitions.length; j++) {
                ((AnimationData) subMissions.get(new Integer(i))).transitions[j][3] = 0;
            }
        }
        // All four per-kind mission counters are zeroed; the chained assignment evaluates
        // innermost first, so index 0 is set before 1, 2 and 3. This requires loadMissions to have
        // run, since missionCounts is only allocated there and stays null until then.
        GameData.missionCounts[3] = (GameData.missionCounts[2] = (GameData.missionCounts[1] = (GameData.missionCounts[0] = 0)));
        resetBuildingCounts();
        activeMissions = 0;
    }
}
