package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the progress of one suspended StateStore.load call so that load can pick up where it
 * stopped.
 */
public final class StateContinuation extends ContinuationImpl {
	public int label;
	public Object result;
	public boolean savedFlag;
	public StateHolder savedHolder;
	public final StateStore store;

	public StateContinuation(StateStore store, Continuation completion) {
		super(completion);
		this.store = store;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// marks the call as resumed so the suspend method continues from its saved state
		this.label |= Integer.MIN_VALUE;
		return this.store.load(null, this);
	}
}
