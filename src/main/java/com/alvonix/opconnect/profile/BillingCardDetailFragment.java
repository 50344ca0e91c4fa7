/*
 * Shows the details of one billing card, with a branded logo at the top. onCreateView looks up the
 * text views and, when the fragment is being recreated, restores their saved text from the Bundle.
 * onResume then refills every field from BillingManager's detail card, so the manager's data
 * replaces the restored text. onSaveInstanceState writes the same keys that onCreateView reads
 * back.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.api.data.BillingCard;
import com.alvonix.manager.BillingManager;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;

public class BillingCardDetailFragment extends Fragment {

    private  TextView _title = null;
    private TextView _cardName = null;
    private TextView _cardNumber = null;
    private TextView _expirationDate = null;
    private TextView _isPrimaryCard = null;
    /**
     * Set through defineUpdateListener and carried across recreation in the saved state; nothing
     * else in this class reads it.
     */
    private String _otherTagName = "";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; if the two sides used different
     * keys, the restore would silently fall back to empty strings.
     */
    private static final String CARD_NAME_STRING = "CARD_DETAIL_NAME";
    private static final String CARD_NUM_STRING = "CARD_DETAIL_NUM";
    private static final String EXP_DATE_STRING = "CARD_DETAIL_EXP_DATE";
    private static final String OTHER_TAG_STRING = "CARD_DETAIL_TAG_NAME";

    protected void defineUpdateListener(String tagName)
    {
        _otherTagName = tagName;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Reads the text views directly, so it depends on onCreateView having assigned them.
        outState.putString(CARD_NAME_STRING, _cardName.getText().toString());
        outState.putString(CARD_NUM_STRING, _cardNumber.getText().toString());
        outState.putString(EXP_DATE_STRING, _expirationDate.getText().toString());
        outState.putString(OTHER_TAG_STRING, _otherTagName);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View billingCardDetailView = null;

        try {
            super.onCreateView(inflater, container, savedInstanceState);

            // inflate layout for this fragment
            billingCardDetailView = inflater.inflate(R.layout.billing_card_detail_fragment, container, false);

            _title = billingCardDetailView.findViewById(R.id.billingCardTitle);
            _cardName = billingCardDetailView.findViewById(R.id.billingCardCardNameTitle);
            _cardNumber = billingCardDetailView.findViewById(R.id.billingCardCardNumberTitle);
            _expirationDate = billingCardDetailView.findViewById(R.id.billingCardExpirationDataTitle);
            _isPrimaryCard = billingCardDetailView.findViewById(R.id.billingCardPrimaryCardTitle);
            // The logo resource is picked from the application type held in OpConnectApplication.
            BrandedApplication _brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
            ImageView logoImageView = billingCardDetailView.findViewById(R.id.opConnectLogo);
            logoImageView.setImageResource(_brandedApplication.getLogoImage());

            // The Bundle is non-null only when the fragment is recreated; the "" defaults keep a
            // missing key from setting null text.
            if (savedInstanceState != null)
            {
                _cardName.setText(savedInstanceState.getString(CARD_NAME_STRING, ""));
                _cardNumber.setText(savedInstanceState.getString(CARD_NUM_STRING, ""));
                _expirationDate.setText(savedInstanceState.getString(EXP_DATE_STRING, ""));
                defineUpdateListener(savedInstanceState.getString(OTHER_TAG_STRING, ""));
            }
        }
        catch (Exception e)
        {
            // Any failure while inflating or looking up views makes this return null, so the
            // fragment gets no view.
            e.printStackTrace();
            return  null;
        }

        return  billingCardDetailView;
    }

    @Override
    public void onResume() {
        try
        {
            super.onResume();

            BillingManager billingManager = new BillingManager();
            // Runs after onCreateView, so these values overwrite anything restored from the saved
            // state.
            BillingCard billingCard = billingManager.getDetailBillingCard();
            // The title shows the card number, the same value as the card number field.
            _title.setText(billingCard.CardNumber);
            _cardName.setText(billingCard.CardName);
            _cardNumber.setText(billingCard.CardNumber);
            // The expiration is stored without a separator, so "1227" becomes "12/27"; a value
            // shorter than two characters throws, and the catch leaves the primary-card text
            // unchanged.
            _expirationDate.setText(billingCard.ExpirationDate.substring(0, 2) + "/" + billingCard.ExpirationDate.substring(2));
            if (billingCard.IsPrimaryForCharging)
                _isPrimaryCard.setText(getText(R.string.primaryPaymentCardSentence));
            else
                _isPrimaryCard.setText(getText(R.string.notPrimaryPaymentSentence));
        }
        catch (Exception exception)
        {exception.printStackTrace();}
    }
}
