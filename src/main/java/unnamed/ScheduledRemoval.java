/*
 * A delayed event-loop task. When run() is called, it resumes the stored continuation with Unit
 * through resumeUndispatched, naming the owning event loop as the dispatcher.
 */
package unnamed;

import kotlin.Unit;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.EventLoopImplBase;

public final class ScheduledRemoval
        extends EventLoopImplBase.DelayedTask {
    public final EventLoopImplBase target;
    public final CancellableContinuation owner;

    /**
     * target and owner are set once super(delay) has run.
     */
    public ScheduledRemoval(EventLoopImplBase target, long delay, CancellableContinuation owner) {
        super(delay);
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.resumeUndispatched(this.target, Unit.INSTANCE);
    }

    @Override
    public final String toString() {
        // Adds the continuation to the base task's description, which keeps delayed tasks apart in
        // logs.
        StringBuilder builder = new StringBuilder(super.toString());
        return builder.append(this.owner).toString();
    }
}
