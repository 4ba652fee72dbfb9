/*
 * A one-shot future for a single notification's response: setResponse stores the result and
 * releases a latch that get blocks on, while a future built with an exception fails every get at
 * once. Cancellation is not supported, so cancel always returns false.
 */
package io.github.evrania.apns.http2.impl.model;

import io.github.evrania.apns.http2.NotificationResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResponseFuture implements Future<NotificationResponse> {

    private CountDownLatch latch;
    /**
     * Volatile so a get on another thread sees the value written by setResponse.
     */
    private volatile NotificationResponse response;
    private Exception exception;

    public ResponseFuture() {
        this.latch = new CountDownLatch(1);
        this.response = null;
        this.exception = null;
    }

    public ResponseFuture(Exception exception) {
        this.latch = new CountDownLatch(1);
        this.response = null;
        this.exception = exception;
    }

    public void setResponse(NotificationResponse response) {
        this.response = response;
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        if (response != null || exception != null) {
            return true;
        }
        return false;
    }

    @Override
    public NotificationResponse get() throws InterruptedException {
        if (exception != null) {
            // A stored error surfaces as InterruptedException carrying its message, not as
            // ExecutionException.
            throw new InterruptedException("Interrupt by error!" + exception.getMessage());
        }
        if (response == null) {
            latch.await();
        }
        return response;
    }

    @Override
    public NotificationResponse get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (exception != null) {
            throw new InterruptedException("Interrupt by error!" + exception.getMessage());
        }
        // A response already set skips the wait; otherwise a false from await means the timeout
        // elapsed, so get(5, SECONDS) with no reply throws after five seconds.
        if (response == null && !latch.await(timeout, unit)) {
            throw new TimeoutException("No response within " + timeout + " " + unit);
        }
        return response;
    }
}
