/*
 * Shows the user's favorite charging stations as a drag-and-drop list with an edit/save toggle,
 * and opens a station's detail when its title is tapped. The list adapter wraps the ArrayList
 * owned by the shared favorites list, so removals and reorders made through
 * MainActivity.getFavoriteList() appear once the adapter is notified. The action button's text
 * acts as the mode switch: rows show delete and reorder controls only while it reads the save
 * label. A drag first records the dragged item's URI in onItemDrag, and onItemDrop then moves that
 * item in the backing list and resets the adapter's position mapping. onPause writes the list to
 * the store.
 */
package com.alvonix.opconnect.likes;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.map.ChargingStationDetailFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;

/**
 * The Fragment that displays the Favorite Stations of the user
 */
@SuppressWarnings("WeakerAccess")
public class FavoriteLocationFragment extends Fragment implements DragNDropListView.OnItemDragNDropListener {

    private TextView _titleLabel;
    private PrimaryButton _actionButton = null;
    /**
     * URI of the item picked up by the latest drag; onItemDrag sets it and every drop clears it,
     * so the cleared value means no drag is pending.
     */
    private String _reorderUri=EMPTY_STRING;
    private FavoriteStationAdapter _adapter = null;
    /**
     * Tracks the button mode and outlives view recreation within this fragment instance, so a
     * rebuilt view gets back the right label; getView decides by the button text, not by this
     * flag.
     */
    private boolean _actionButtonIsEdit = true;
    /**
     * Replaced in onCreateView by the favorites list's own ArrayList, which the adapter then
     * wraps.
     */
    private ArrayList<FavoriteLocationItem> _detailList = new ArrayList<>();

    private static final String EMPTY_STRING = "";
    /**
     * Length of the adapter's display-to-list position map.
     */
    private static final int FAVORITE_LIST_SIZE_LIMIT = 100;

    public FavoriteLocationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Each new fragment instance starts in display mode, with the edit label shown and no
            // drag pending.
            _actionButtonIsEdit =true;
            _reorderUri =EMPTY_STRING;
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.favorite_station_fragment, container, false);
            DragNDropListView dndListView;
            UserAccountService accountService = new UserAccountService();

            dndListView = (DragNDropListView) rootView.findViewById(R.id.listFavoriteStationStatus);
            _titleLabel = rootView.findViewById(R.id.labelFavoriteStations);
            // customize the title size for language 3
            if (accountService.getUserSelectedLanguage() == 3) {
                _titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            _actionButton = (PrimaryButton) rootView.findViewById(R.id.favoriteStationEditButton);
            if (_actionButtonIsEdit== true) {
                _actionButton.setText(getText(R.string.editLabel));
            }
            else {
                _actionButton.setText(getText(R.string.saveLabel));
            }

            // Switches between the two labels, comparing text without regard to case; notifying
            // the adapter redraws every row, so getView shows or hides the delete and reorder
            // controls for the new mode.
            _actionButton.setOnClickListener(buttonView -> {
                if (_actionButton.getText().toString().equalsIgnoreCase(getString(R.string.editLabel))) {
                    _actionButton.setText(getText(R.string.saveLabel));
                    _actionButtonIsEdit =false;
                }
                else {
                    _actionButton.setText(getString(R.string.editLabel));
                    _actionButtonIsEdit = true;
                }
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            });

            // getFavoriteList returns its live internal list, not a copy, so the adapter sees
            // later removals and reorders made through the favorites list.
            _detailList = MainActivity.getFavoriteList().getFavoriteList();
            FragmentActivity parent = getActivity();
            // The adapter is built only while the fragment is attached to an activity; it gets the
            // application context and uses the reorder image's id as the drag handle.
            if (parent != null) {
                _adapter = new FavoriteStationAdapter(parent.getApplicationContext(), _detailList,R.id.reorderFavoriteStationButton);
                dndListView.setDragNDropAdapter(_adapter);
                dndListView.setOnItemDragNDropListener(this);
            }

            return rootView;
        }
        catch(Exception err){
            // Any failure while building the view is printed and null is returned, which leaves
            // the fragment without a view.
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Updates the language of the UI components in this Fragment
     */
    @SuppressWarnings("ConstantConditions")
    public void updateLanguageUI(){

        _titleLabel.setText(this.getResources().getString(R.string.favoriteStationsPhrase));
        // The button goes back to the edit label, so rows drawn after this hide the delete and
        // reorder controls.
        _actionButton.setText(this.getResources().getString(R.string.editLabel));

    }

    /** Opens the charging station detail for a favorite location
     *
     *  @param uri  the location uri of the charging station
     */
    private void launchStationDetail (String uri) {

        ChargingStationDetailFragment detailFragment = new ChargingStationDetailFragment();
        detailFragment.defineChargingStation(uri);
        // Expects a URI whose second slash-separated segment is the numeric station id; for
        // example abc/42 gives stationId 42.
        String parts[] = uri.split("/");
        detailFragment.stationId = Integer.parseInt(parts[1]);
        // The detail fragment is pushed onto the tab manager's stack under its class name.
        MainActivity.getFragmentTabManager().pushFragment(detailFragment, ChargingStationDetailFragment.class.getName());
    }

    /**
     * Wraps the live favorites list and adds a display-position-to-list-index permutation,
     * _position. getItem, getItemId, getItemViewType, isEnabled and getDropDownView all read
     * through it, so a drop can reorder rows without changing the backing list.
     */
    private class FavoriteStationAdapter extends ArrayAdapter<FavoriteLocationItem> implements DragNDropAdapter {

        /**
         * Holds the identity mapping after setup(); onItemDrop permutes it.
         */
        int[] _position;
        /**
         * View id of the drag handle inside each row, returned by getDragHandler.
         */
        int _handler;

        public FavoriteStationAdapter(Context context, ArrayList<FavoriteLocationItem> detailList, int handlerId) {
            super(context, R.layout.favorite_station_detail, detailList);
            _handler = handlerId;
            setup();
        }

        /**
         * Resets the mapping to identity, where entry i holds i. The fragment calls this after
         * reordering the backing list, because that list then holds the new order and a leftover
         * permutation would move rows a second time.
         */
        private void setup() {

            _position = new int[FAVORITE_LIST_SIZE_LIMIT];
            for (int i = 0; i < FAVORITE_LIST_SIZE_LIMIT; ++i) {
                _position[i] = i;
            }
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Rows are recycled: a new row inflates the layout and caches its child views in a
            // ViewHolder tag, and a reused row reads them back from the tag.
            if ( convertView == null ) {
                holder = new ViewHolder();
                final Context context = getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.favorite_station_detail, parent, false);

                holder.titleTextView = convertView.findViewById(R.id.FavoriteListDetailStationName);
                holder.titleTextView.setTextColor(Color.BLACK);
                holder.deleteButton = convertView.findViewById(R.id.deleteFavoriteStationButton);
                holder.reorderImage = convertView.findViewById(R.id.reorderFavoriteStationButton);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Goes through the position mapping, so the row shows the mapped item.
            final FavoriteLocationItem item = getItem(position);

            if (item != null) {

                holder.titleTextView.setText(item.getDescription());
                // Mode is read from the button text: the save label means editing, so delete and
                // reorder controls are shown.
                if (_actionButton.getText().toString().equalsIgnoreCase(getString(R.string.saveLabel))) {
                    //enable delete and reorder
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setClickable(true);
                    holder.reorderImage.setVisibility((View.VISIBLE));
                }
                else{
                    //disable delete and reorder buttons
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                    holder.deleteButton.setClickable(false);
                    holder.reorderImage.setVisibility((View.INVISIBLE));
                }

                holder.titleTextView.setOnClickListener( (View view) -> {
                        TextView text = (TextView)view;
                        String textValue = text.getText().toString();
                        // Maps the visible title back to a URI by description; getUriOf ignores
                        // case and returns the last matching item, so two favorites with the same
                        // title both open the later one.
                        String uri=MainActivity.getFavoriteList().getUriOf(textValue);
                        launchStationDetail(uri);
                    });

                // The delete button carries the row item's URI, which its click handler reads
                // back.
                holder.deleteButton.setTag(item.getLocationUri());
                holder.deleteButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        ImageButton deleteButton = (ImageButton) view;
                        //don't remove if this is a display mode button
                        if (deleteButton.isClickable() == true) {
                            String tagValue = (String) deleteButton.getTag();

                            // Removes every favorite whose URI matches without regard to case and
                            // renumbers the rest; because the adapter wraps the same list,
                            // notifyDataSetChanged is enough to redraw it.
                            MainActivity.getFavoriteList().remove(tagValue);
                            notifyDataSetChanged();
                        }
                    }
                });

                holder.reorderImage.setTag(item.getLocationUri());
            }

            return (convertView);
        }


        @Override
        public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {
            return (super.getDropDownView(_position[position], convertView, parent));
        }

        @Override
        public FavoriteLocationItem getItem (final int position) {
            return (super.getItem(_position[position]));
        }

        @Override
        public int getItemViewType (final int position) {
            return (super.getItemViewType(_position[position]));
        }

        @Override
        public long getItemId (final int position) {
            return (super.getItemId(_position[position]));
        }

        @Override
        public boolean isEnabled (final int position) {
            return (super.isEnabled(_position[position]));
        }

        @Override
        public void onItemDrag (final DragNDropListView parent, final View view, final int position, final long id) {
        } // onItemDrag method

        @Override
        public void onItemDrop (final DragNDropListView parent, final View view, final int startPosition, final int endPosition, final long id) {
            // Shifts the entries between the two positions by one and puts the moved entry at the
            // target. Example: with mapping [0,1,2,3], dropping position 1 on 3 gives [0,2,3,1],
            // and dropping 3 on 1 gives [0,3,1,2].
            final int startValue = _position[startPosition];
            // Nothing happens if the item is dropped on its original position
            if (startPosition < endPosition) {
                for (int idx = startPosition; idx < endPosition; ++idx) {
                    _position[idx] = _position[idx + 1];
                }
            }
            else if (endPosition < startPosition) {
                for (int idx = startPosition; idx > endPosition; --idx) {
                    _position[idx] = _position[idx - 1];
                }
            }
            _position[endPosition] = startValue;
        } // onItemDrop method

        @Override
        public int getDragHandler () {
            return (_handler);
        } // getDragHandler method
        private class ViewHolder {
            ImageButton deleteButton;
            TextView titleTextView;
            ImageView reorderImage;
        }
    } // FavoriteStationAdapter class

    /**
     * Updates the Adapter with from the Favorite List
     */
    public void touchData(){
        // The adapter keeps the list it was built with, and reassigning _detailList does not
        // rebind it, so the redraw shows changes made to that same list.
        try {
            _detailList = MainActivity.getFavoriteList().getFavoriteList();
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
        catch(Exception err){
            err.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Writes the in-memory favorites to the store whenever the fragment pauses, so deletes and
        // reorders made here persist.
        MainActivity.getFavoriteList().save();
    }

    @Override
    public void onItemDrag (final DragNDropListView parent, final View view, final int position, final long id) {
        //Know what item was dragged (we only have pos not item). Need to save.

        if (position > -1 && position < MainActivity.getFavoriteList().getFavoriteList().size()) {
            // Only a position inside the favorites list records a URI, and any other position
            // clears it; the position indexes the favorites list directly, not through the
            // adapter's mapping.
            FavoriteLocationItem item = MainActivity.getFavoriteList().getAt(position);
            _reorderUri =item.getLocationUri();
        }
        else{
            _reorderUri =EMPTY_STRING;
        }

    } // onItemDrag method

    @Override
    public void onItemDrop (final DragNDropListView parent, final View view, final int startPosition, final int endPosition, final long id) {
        // A drop acts only if onItemDrag recorded a URI. The favorites list moves that item to
        // endPosition, then the adapter's mapping is reset to identity and every row is redrawn.
        // The pending URI is cleared after every drop.
        if (_reorderUri.length() > 1) {
            MainActivity.getFavoriteList().reorder(_reorderUri, endPosition);
            _adapter.setup();
            _adapter.notifyDataSetChanged();
        }
        _reorderUri =EMPTY_STRING;
    }
}
