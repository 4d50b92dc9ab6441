package unnamed;

public final class ScheduledRemoval
        extends DelayedTask {
    public final EventLoop target;
    public final ResumableContinuation owner;

    /**
     * target is set before super(delay) and owner after it.
     */
    public ScheduledRemoval(EventLoop target, long delay, ResumableContinuation owner) {
        this.target = target;
        super(delay);
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.resumeOn(this.target);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        return builder.append(this.owner).toString();
    }
}
