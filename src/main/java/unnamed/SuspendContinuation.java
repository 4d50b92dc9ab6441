/*
 * Continuation for a suspending call that stores the resumed value and re-enters its state
 * machine, passing itself so the state machine can read the saved int and result.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public int savedInt;
    public Object result;
    public int resultFlags;
    public final SuspendStateMachine stateMachine;

    public SuspendContinuation(SuspendStateMachine stateMachine, Continuation completion) {
        super(completion);
        this.stateMachine = stateMachine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of resultFlags before calling back into the state machine, so the flag
        // is present in the continuation it receives.
        this.resultFlags |= Integer.MIN_VALUE;
        return this.stateMachine.invokeSuspend(this);
    }
}
