/*
 * Lists the users asking for access in a single-choice list. Picking one enables Authorize and
 * Block, and either button takes that user out of the list and passes the name to
 * OwnerUserManager. Done calls updateUserList and pops the fragment. onCreate must build the
 * manager and the display list before the view uses them.
 */
package com.alvonix.opconnect.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.OwnerUserManager;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;

/**
 * Lets the owner of the home charger authorize or block each of the users requesting access;
 * the changes are sent to the back office on Done.
 */
public class RequestingUserListFragment extends Fragment
{
   private OwnerUserManager     _userMgr;
   private ArrayList<String>    _displayList;
   private ArrayAdapter<String> _adapter;
   private BorderListView       _requestingUserList;
   private PrimaryButton        _authorizeButton;
   private SecondaryButton      _blockButton;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      try
      {
         super.onCreate(savedInstanceState);

         _userMgr     = new OwnerUserManager();
         // Copied into a new list, so removals made on this screen change only the copy.
         _displayList = new ArrayList<>(_userMgr.getRequestingUserList());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      try
      {
         super.onCreateView(inflater, container, savedInstanceState);

         final View rootView = inflater.inflate(R.layout.requesting_user_list_fragment, container, false);

         _requestingUserList = rootView.findViewById(R.id.requestingUserList);
         _adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, _displayList);
         _requestingUserList.setLimitedAdapter(_adapter);
         // Each row click re-evaluates whether a user is checked.
         _requestingUserList.setOnItemClickListener((parent, view, position, id) -> enableButtons());

         _authorizeButton = rootView.findViewById(R.id.requestingUserAuthorizeButton);
         _authorizeButton.setOnClickListener(view ->
         {
            _authorizeButton.onButtonClicked();
            _userMgr.addUser(removeSelectedUser());
         });

         _blockButton = rootView.findViewById(R.id.requestingUserBlockButton);
         _blockButton.setOnClickListener(view ->
         {
            _blockButton.onButtonClicked();
            _userMgr.blockUser(removeSelectedUser());
         });

         SecondaryButton doneButton = rootView.findViewById(R.id.requestingUserDoneButton);
         doneButton.setOnClickListener(view ->
         {
            doneButton.onButtonClicked();
            _userMgr.updateUserList();
            MainActivity.getFragmentTabManager().popFragment();
         });

         // Nothing is checked at first, so both buttons start disabled.
         enableButtons();
         return rootView;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
   }

   private String removeSelectedUser()
   {
      // Reached only from the two buttons, which enableButtons leaves enabled only while a row is
      // checked.
      String user = _displayList.remove(_requestingUserList.getCheckedItemPosition());
      // Clearing the choice keeps the checked position from landing on the row that moves up into
      // the removed row's place.
      _requestingUserList.clearChoices();
      _adapter.notifyDataSetChanged();
      enableButtons();
      return user;
   }

   private void enableButtons()
   {
      // Both buttons share one state: enabled exactly when a row is checked.
      boolean userSelected = _requestingUserList.getCheckedItemPosition() != ListView.INVALID_POSITION;
      _authorizeButton.setState(userSelected);
      _blockButton.setState(userSelected);
   }
}
