package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.review.ReviewException;
import dispatch.Dispatcher;

public class TaskTest {
    private final List<String> calls = new ArrayList<>();

    private CompletionDispatcher<Object> onComplete(String name) {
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

        // A source only tries: later outcomes are dropped and listeners run once.
        Dispatcher source = new Dispatcher();
        source.task.listenerQueue.addListener(onComplete("a"));
        source.dispatch("won");
        source.dispatch("lost");
        source.dispatchException(new Exception());
        assertEquals("won", source.task.getResult());
        assertEquals(List.of("a:true"), calls);

        Task<Object> pending = new Task<>();
        assertThrows(IllegalStateException.class, pending::getResult);
    }

    @Test
    public void listenersAddedAfterCompletionRunOnFlushOnce() {
        Task<Object> task = new Task<>();
        task.listenerQueue.addListener(onComplete("before"));
        task.flushListeners();
        assertTrue(calls.isEmpty());

        task.setResult(1);
        task.listenerQueue.addListener(onComplete("after"));
        assertEquals(List.of("before:true"), calls);
        task.flushListeners();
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
        assertEquals(List.of("before:true", "after:true", "outer", "nested:true"), calls);
    }

    @Test
    public void failureAndSuccessReachOnlyTheirListeners() {
        Exception cause = new Exception("no store");
        Task<Object> failed = new Task<>();
        addAll(failed);
        failed.setException(cause);
        assertEquals(List.of("complete:false", "failure:no store"), calls);
        ReviewException thrown = assertThrows(ReviewException.class, failed::getResult);
        assertSame(cause, thrown.getCause());

        calls.clear();
        Task<Object> done = new Task<>();
        addAll(done);
        done.setResult("info");
        assertEquals(List.of("complete:true", "success:info"), calls);
    }

    private void addAll(Task<Object> task) {
        task.listenerQueue.addListener(onComplete("complete"));
        task.listenerQueue.addListener(new CompletionDispatcher<>(TaskExecutors.DIRECT_EXECUTOR,
                (OnFailureListener) e -> calls.add("failure:" + e.getMessage())));
        task.listenerQueue.addListener(new CompletionDispatcher<>(TaskExecutors.DIRECT_EXECUTOR,
                (OnSuccessListener<Object>) result -> calls.add("success:" + result)));
    }
}
