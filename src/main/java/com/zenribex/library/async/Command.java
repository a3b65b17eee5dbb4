package com.zenribex.library.async;

/**
 * A piece of work. execute() runs executeOnly() and returns the result; a command that computes
 * a value overrides execute(). An after command of {@link Async} gets the work's result before it
 * runs, and reads it with getResult().
 */
public class Command<T> {

    T result;

    public T execute() {
        executeOnly();
        return getResult();
    }

    public void executeOnly() {
    }

    public T getResult() {
        return result;
    }
}
