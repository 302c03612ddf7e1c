/*
 * Unit tests of Task: it completes once with a result or an exception, and its listener queue runs
 * each listener on a flush after completion, exactly once, even when a listener adds another and
 * flushes again.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TaskTest {
    private final List<String> calls = new ArrayList<>();

    private CompletionDispatcher<Object> onComplete(String name) {
        // The direct executor runs the listener on the calling thread, so each call is recorded
        // before flushListeners returns.
        return new CompletionDispatcher<>(TaskExecutors.DIRECT_EXECUTOR,
                (OnCompleteListener<Object>) task -> calls.add(name + ":" + task.isSuccessful()));
    }

    @Test
    public void aTaskCompletesOnlyOnce() {
        Task<Object> task = new Task<>();
        task.setResult("first");
        assertThrows(IllegalStateException.class, () -> task.setResult("second"));
        assertThrows(IllegalStateException.class, () -> task.setException(new Exception()));
        assertEquals("first", task.getResult());

        Task<Object> pending = new Task<>();
        assertThrows(IllegalStateException.class, pending::getResult);
    }

    @Test
    public void listenersAddedAfterCompletionRunOnFlushOnce() {
        Task<Object> task = new Task<>();
        task.listenerQueue.addListener(onComplete("before"));
        // Flushing before completion runs nothing.
        task.flushListeners();
        assertTrue(calls.isEmpty());

        task.setResult(1);
        task.listenerQueue.addListener(onComplete("after"));
        // A listener added after completion does not run until the next flush.
        assertEquals(List.of("before:true"), calls);
        task.flushListeners();
        // The second flush runs nothing again, so each listener runs once.
        task.flushListeners();
        assertEquals(List.of("before:true", "after:true"), calls);

        // A listener that adds another and drains again: the nested drain returns, the outer loop runs it.
        task.listenerQueue.addListener(new CompletionDispatcher<>(TaskExecutors.DIRECT_EXECUTOR,
                (OnCompleteListener<Object>) t -> {
                    task.listenerQueue.addListener(onComplete("nested"));
                    task.flushListeners();
                    calls.add("outer");
                }));
        task.flushListeners();
        // The nested flush returns without running "nested"; the outer flush runs it after
        // "outer".
        assertEquals(List.of("before:true", "after:true", "outer", "nested:true"), calls);
    }
}
