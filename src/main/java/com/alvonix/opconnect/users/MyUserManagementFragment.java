/*
 * Shows the owner's other users, or a single placeholder phrase when there are none, plus controls
 * for pending access requests. The fragment registers itself as the callback for both
 * OwnerUserManager and HomeChargerManager. Those callbacks rebuild the user list and switch the
 * request widgets between no, one and several requests. When the signed-in user is no longer the
 * owner, they replace this screen with NoneOwnerFragment. The home charger registration is dropped
 * in onPause and made again in onResume, which also asks the user manager to refresh.
 */
package com.alvonix.opconnect.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.HomeChargerManager;
import com.alvonix.manager.OwnerUserManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnChangedUserList;
import com.alvonix.manager.interfaces.IOnChargerAccessListChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;

/**
 * Lets the owner of the home charger view and manage its user list and pending user requests.
 *
 */
public class MyUserManagementFragment extends  Fragment  
                                       implements IOnChangedUserList, IOnChargerAccessListChange
{   
   private SecondaryButton _blockUserButton;
   private PrimaryButton   _requestingUserButton;
   private PrimaryButton   _userAuthButton;
   private ArrayAdapter<String>   _adapter;
   private OwnerUserManager   _userMgr;
   private HomeChargerManager _homeMgr;
   private IOnChangedUserList _userInterface;
   private IOnChargerAccessListChange _homeAccessInterface;
   /**
    * Backing list of _adapter. userAccessListChanged clears and refills it in place, then notifies
    * the adapter.
    */
   private ArrayList<String>  _displayList; 
   private TextView           _requestingUserEmail;
   private TextView           _requestedButtonDefinition;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      try
      {
         super.onCreate(savedInstanceState);
         
         // Kept as fields so that registering and unregistering pass the same references.
         _userInterface = this;   
         _homeAccessInterface = this;
       
         
         _displayList = new ArrayList<>();
         // Placeholder row shown until userAccessListChanged rebuilds the list.
         _displayList.add(getString(R.string.justYouPhrase));
        
         _userMgr = new OwnerUserManager();
         _homeMgr = new HomeChargerManager();
         
         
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
         
         final View rootView = inflater.inflate(R.layout.my_users_list_fragment, container, false);

         BorderListView userListView = rootView.findViewById(R.id.my_user_list);
         // Without an attached context no adapter is built, and _adapter is still null when it is
         // handed to the list view.
         if (getContext() != null)
            _adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, _displayList);
         userListView.setLimitedAdapter(_adapter);

         _userMgr.registerForChanges(_userInterface);
         _homeMgr.registerForUpdates(_homeAccessInterface);
         _userAuthButton = rootView.findViewById(R.id.userAuthButton);
          
         _userAuthButton.setOnClickListener(view ->
         {
            _userAuthButton.onButtonClicked();  
            ManageUserListFragment mgr = new ManageUserListFragment();
            MainActivity.getFragmentTabManager().pushFragment(3,
                                                      mgr,
                                                      ManageUserListFragment.class.getName());
         });
          
         // The request label, the hint and both buttons start hidden, with setState(false) on both
         // buttons, until requestedUserListChanged reveals them.
         _requestingUserEmail           = rootView.findViewById(R.id.requestingUserLabel);
         _requestingUserEmail.setVisibility(View.INVISIBLE);
         _requestedButtonDefinition      = rootView.findViewById(R.id.requestUserTextLabel);
         _requestedButtonDefinition.setVisibility(View.INVISIBLE);
          
         _requestingUserButton     = rootView.findViewById(R.id.requestingUserButton);
         _requestingUserButton.setVisibility(View.INVISIBLE);
         _requestingUserButton.setState(false);
         
         _requestingUserButton.setOnClickListener(view ->
         {
            _requestingUserButton.onButtonClicked();
            // With exactly one request, the button authorizes that user at once and pushes the new
            // list with updateUserList. With more requests, it opens RequestingUserListFragment to
            // choose among them.
            if ((_userMgr.getRequestListSize() == 1))
            {
               _userMgr.addUser(_userMgr.getFirstRequestingUser());
               _userMgr.updateUserList();
            }
            else 
            {       
               RequestingUserListFragment mgr = new RequestingUserListFragment();
               MainActivity.getFragmentTabManager().pushFragment(3,
                                                              mgr,
                                                              RequestingUserListFragment.class.getName());
            }
         }); 
         _blockUserButton            = rootView.findViewById(R.id.blockUserButton);
         _blockUserButton.setVisibility(View.INVISIBLE);
         _blockUserButton.setState(false);
         
         _blockUserButton.setOnClickListener(view ->
         {
            _blockUserButton.onButtonClicked();
            // Blocks only when there is exactly one request. With several,
            // requestedUserListChanged keeps this button hidden.
            if ((_userMgr.getRequestListSize() == 1))
            {
               _userMgr.blockUser(_userMgr.getFirstRequestingUser());
               _userMgr.updateUserList();
            }
         });
          
            
         rootView.getViewTreeObserver().addOnGlobalLayoutListener(() ->
         {
         });
         return rootView;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return null;
  }
   
   @Override
   public void onResume()
   {
      try
      {
         super.onResume();
         
         // Re-enabled on every return to this screen.
         _userAuthButton.setEnabled(true);
         
         _userMgr.refresh(_userInterface);
          // need new home charger manager to handle the fragment
         if (_homeMgr == null)
            _homeMgr = new HomeChargerManager();
         
         // Registered again on each resume because onPause unregisters it.
         _homeMgr.registerForUpdates(_homeAccessInterface);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      if (_homeMgr != null)
         _homeMgr.unregisterForUpdates(_homeAccessInterface);
   }
   
   @Override
   public void stationAccessListChanged()
   {
      if (_homeMgr == null)
         _homeMgr = new HomeChargerManager();
   
      // When the signed-in user no longer owns the charger, this fragment is popped and
      // NoneOwnerFragment is pushed in its place.
      if (!_homeMgr.userIsOwner()) 
      {
         MainActivity.getFragmentTabManager().popFragment();
         NoneOwnerFragment mgr = new NoneOwnerFragment();
         MainActivity.getFragmentTabManager().pushFragment(3,
                                                             mgr,
                                                             NoneOwnerFragment.class.getName());
      }
   }
   @Override
   public void userAccessListChanged()
   {
      _displayList.clear();
      // A size of one or less means the owner alone, so only the placeholder is shown. Otherwise
      // every other user is listed except the signed-in account's email, compared
      // case-insensitively.
      if (_userMgr.getUserListSize() <= 1)
         _displayList.add(getString(R.string.justYouPhrase));
      else
      {
         String[] userList = _userMgr.getOtherUserList().toArray(new String[0]);  
         for (String user: userList)
         {
            if (!new UserAccountService().getEmail().equalsIgnoreCase(user))
               _displayList.add(user);
         }
      }
      _adapter.notifyDataSetChanged();
   }
   
   @Override
   public void  requestedUserListChanged()
   {
    
      // Three layouts follow. No requests hides and disables everything. One request shows its
      // email with an authorize button and a block button. Two or more show a button that opens
      // the full request list and hide the block button.
      int requestedUserCount = _userMgr.getRequestListSize();
      if (requestedUserCount == 0)
      {
         _requestingUserEmail.setVisibility(View.INVISIBLE);
         _requestedButtonDefinition.setVisibility(View.INVISIBLE);
         _requestingUserButton.setVisibility(View.INVISIBLE);
         _requestingUserButton.setEnabled(false);
         _blockUserButton.setVisibility(View.INVISIBLE);
         _blockUserButton.setEnabled(false);
      }
      else if (requestedUserCount == 1)
      {
         _requestingUserEmail.setText(_userMgr.getFirstRequestingUser());
         _requestingUserEmail.setVisibility(View.VISIBLE);
         _requestedButtonDefinition.setVisibility(View.VISIBLE);
         _requestingUserButton.setState(true);
         _requestingUserButton.setText(getString(R.string.clickHereToAuthorizeSentence));
         _requestingUserButton.setVisibility(View.VISIBLE);  
         _blockUserButton.setVisibility(View.VISIBLE);
         _blockUserButton.setState(true);
      }
      else
      {
         _requestingUserEmail.setVisibility(View.INVISIBLE);
         _requestingUserEmail.setVisibility(View.VISIBLE);
         _requestingUserButton.setText(getString(R.string.clickHereToAuthorizeOtherUsersListSentence));
         _requestingUserButton.setVisibility(View.VISIBLE);
         _requestingUserButton.setState(true);
         _blockUserButton.setVisibility(View.INVISIBLE);
         _blockUserButton.setState(false);
      }
   }
   
  
}
