/*
 * Account balance, minimum balance and auto-add amount, each defaulting to zero.
 */
package com.alvonix.api.response;

public class BalanceResponse {
    public float Balance = 0;
    public float MinimumAccountBalance = 0;
    public float AutoAddAmount = 0;
}
