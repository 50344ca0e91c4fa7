package com.alvonix.opconnect.pay;

/**
 * Callback reporting a start or stop result code, listed below, with extra text.
 */
public interface IOnStatusAnnouncementChange {

    int STOP_SUCCESS = 60;
    int STOP_FAILURE = 70;
    int START_SUCCESS = 40;
    int START_FAILURE = 50;
    int IN_PROGRESS = 30;


    void announceStatusChange(int result, String additionalInfo);

}
