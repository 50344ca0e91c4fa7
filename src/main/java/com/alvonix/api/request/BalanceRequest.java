/*
 * Request body for changing an account balance. It names a payment card by ID together with either
 * a one-off amount or a minimum balance and an auto-add amount.
 */
package com.alvonix.api.request;

public class BalanceRequest
{
    /**
     * Wraps the card ID in its own object, so PaymentCard holds a nested ID field rather than a
     * bare number.
     */
    class CardId
    {
        public int ID = 0;

        public CardId()
        {
            this.ID = 0;
        }

        public CardId(int ID)
        {
            this.ID = ID;
        }
    }

    public CardId PaymentCard = null;                       // Cardid
    public String Amount = null;                            // Amount
    public float MinimumAccountBalance = 0.0f;              // Minimum_Account_Threshold
    public float AutoAddAmount = 0.0f;                      // Account_AutoAdd amount



    public BalanceRequest()
    {
        this.PaymentCard = null;
        this.Amount = null;
        this.MinimumAccountBalance = 0;
        this.AutoAddAmount = 0;
    }

    public BalanceRequest(int paymentMethodId, float amount)
    {
        this.PaymentCard = new CardId(paymentMethodId);
        // The float is sent as text, so 25.5f becomes "25.5" and 20f becomes "20.0".
        this.Amount = String.valueOf(amount);
        this.MinimumAccountBalance = 0;
        this.AutoAddAmount = 0;
    }

    public BalanceRequest(int paymentMethodId, float minBalance, float autoAdd)
    {
        this.PaymentCard = new CardId(paymentMethodId);
        // Amount is "0.0" here, not null, when the threshold and auto-add figures are set.
        this.Amount = String.valueOf(0.0f);
        this.MinimumAccountBalance = minBalance;
        this.AutoAddAmount = autoAdd;
    }
}
