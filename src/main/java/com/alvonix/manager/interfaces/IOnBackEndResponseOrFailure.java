package com.alvonix.manager.interfaces;

/**
 * One callback covers both outcomes, so the listener cannot tell success from failure.
 */
public interface IOnBackEndResponseOrFailure {
    // no matter what you really just want to know that back end exchange finished
    void responseOrFailureNotification();
}
