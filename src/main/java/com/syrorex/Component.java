package com.syrorex;

import org.picocontainer.Startable;

/**
 * Wrapper for picocontainer Startable.
 */
public interface Component extends Startable {
}
