/*
 * raiseTrigger receives a source code, such as either declared subscription constant.
 */
package com.alvonix.manager.interfaces;

public interface IOnRatingTriggered {


    int SESSION_RATING_SUBSCRIPTION = 13;
    int APPLICATION_RATING_SUBSCRIPTION = 15;

    void raiseTrigger(int source);
}
