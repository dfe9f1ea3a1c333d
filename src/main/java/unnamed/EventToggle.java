/*
 * Holds an event's state in two flag bits, 0x1 for on and 0x2 for may toggle again, and runs the
 * event's script on each allowed toggle. toggle flips bit 0x1, reads /bin/event<eventId>.bin (for
 * id 7, /bin/event7.bin) as a string table through the owner's shared reader slot, and hands it to
 * owner.execute.
 */
package unnamed;

final class EventToggle {
    public byte flags;
    public int eventId;
    private final EventBus owner;

    public EventToggle(EventBus owner, int eventId, byte on, byte again) {
        this.owner = owner;
        this.flags = 0;
        this.eventId = eventId;
        if (on != 0) {
            this.flags |= 0x1;
        }
        if (again != 0) {
            this.flags |= 0x2;
        }
    }

    public final void toggle() {
        // Once on, a toggle without 0x2 is locked and later calls do nothing.
        if ((this.flags & 0x1) != 0x0 && (this.flags & 0x2) == 0x0) {
            return;
        }
        if ((this.flags & 0x1) == 0x0) {
            this.flags |= 0x1;
        } else {
            this.flags &= ~0x1;
        }
        final String path = new StringBuffer().append("/bin/event").append(this.eventId).append(".bin").toString();
        EventBus.setReader(this.owner, new DataReader());
        String[][] lines = null;
        if (EventBus.getReader(this.owner).open(path)) {
            lines = EventBus.getReader(this.owner).readStringTable();
            EventBus.getReader(this.owner).close();
            EventBus.setReader(this.owner, null);
        }
        // If the file can't be opened the bit still flips, but no script runs.
        if (lines != null) {
            this.owner.execute(lines, true);
            for (int i = 0; i < lines.length; ++i) {
                lines[i] = null;
            }
        }
    }

    public final boolean isActive() {
        return (this.flags & 0x1) != 0x0;
    }
}
