/*
 * Keeps two flag bits, 0x1 for on and 0x2 for may toggle again, and runs its stored script lines
 * through owner.execute whenever a toggle is allowed.
 */
package unnamed;

final class ToggleButton {
    public byte flags;
    public int eventId;
    public String[][] lines;
    private final EventBus owner;

    public ToggleButton(EventBus owner, int eventId, byte on, byte again, String[][] lines) {
        this.owner = owner;
        this.flags = 0;
        this.eventId = eventId;
        if (on != 0) {
            this.flags |= 0x1;
        }
        if (again != 0) {
            this.flags |= 0x2;
        }
        this.lines = lines;
    }

    public final void toggle() {
        // With 0x2 clear, lines run only on the switch from off to on; after that the toggle is
        // locked.
        if ((this.flags & 0x1) != 0x0 && (this.flags & 0x2) == 0x0) {
            return;
        }
        if ((this.flags & 0x1) == 0x0) {
            this.flags |= 0x1;
        } else {
            this.flags &= ~0x1;
        }
        // The stored lines are passed unchanged, so the same script runs on every allowed toggle.
        this.owner.execute(this.lines, true);
    }

    public final boolean isActive() {
        return (this.flags & 0x1) != 0x0;
    }
}
