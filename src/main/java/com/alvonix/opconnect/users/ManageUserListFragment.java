/*
 * Lets the owner edit the list of other users. Each existing email becomes an ExistingUser row
 * whose radio group marks it unchanged, edited, removed or blocked. The text field either adds a
 * new email row or rewrites the row chosen for editing. The rows, the radio listeners and the
 * editor listener share _displayList, _editPosition, _editUserText and _addEditTextView, so
 * choosing Edit on a row arms the text field and the next accepted entry lands in that row.
 * Nothing reaches OwnerUserManager until the done button sends one pending change per row, calls
 * updateUserList and pops this fragment.
 */
package com.alvonix.opconnect.users;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.OwnerUserManager;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.BrandedRadioButtonGroup;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;

public class ManageUserListFragment extends Fragment
{  
   /**
    * Operation codes handed to ExistingUser.handleRadioButtonOperation. RadioGroupListener picks
    * one by matching the label of the checked button.
    */
   private static final int NO_CHANGES_SELECT  = 0;
   private static final int EDIT_RADIO_SELECT = 1;
   private static final int REMOVE_RADIO_SELECT = 2;
   private static final int BLOCK_RADIO_SELECT = 3;

   private OwnerUserManager _userMgr;

   private EditText  _editUserText;
   private TextView  _addEditUserListLabel;
   private TextView _addEditTextView;
   private ArrayList<ExistingUser>     _displayList;
   private ExistingUserDetailAdapter   _adapter;
   
   /**
    * While _editPosition holds this value, an accepted entry adds a new row. Any other value is
    * the index in _displayList of the row being edited.
    */
   private static final int    NEW_USER_POSITION = -1;
   private int _editPosition = NEW_USER_POSITION;
  
   @Override
   public void onCreate(Bundle savedInstanceState)
   {      
      // Any exception is printed and swallowed, leaving the list with only the rows built before
      // it.
      try
      { 
         super.onCreate(savedInstanceState);

         _displayList = new ArrayList<>();
         _userMgr        = new OwnerUserManager();
         String[] existingUserList = _userMgr.getOtherUserList().toArray(new String[0]);

         _editPosition   = NEW_USER_POSITION;
       
         for (String existingUser: existingUserList)
         {
            ExistingUser user = new ExistingUser(existingUser);
            _displayList.add(user);           
         }         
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
         
         final View rootView = inflater.inflate(R.layout.update_users_list_fragment, container, false);

         _addEditUserListLabel      = (TextView) rootView.findViewById(R.id.updateUsersListLabel);
         // Stays hidden until the adapter binds its first non-null row, which makes it visible.
         _addEditUserListLabel.setVisibility(View.INVISIBLE);
         
         final BorderListView          addUserList        = rootView.findViewById(R.id.existing_user_list);
         _adapter                                          = new ExistingUserDetailAdapter(getContext(), _displayList);        
         addUserList.setLimitedAdapter(_adapter);
         
         _addEditTextView = (TextView) rootView.findViewById(R.id.updateUserOperationText);
         _addEditTextView.setText(getString(R.string.addUserViaEmailSentence));
         
         _editUserText     = (EditText) rootView.findViewById(R.id.updatedUserEditText);
         
         _editUserText.setOnEditorActionListener(new EditText.OnEditorActionListener()
         {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
               // Accepts either a hardware Enter key event or the keyboard's Done action. The
               // event is consumed even when the email is rejected below.
               if (((event != null)&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
               {
                  String      newUserEmail      = _editUserText.getText().toString();
                  
                  if (newUserEmail.length() > 7 && newUserEmail.contains("@"))
                  {
                     MainActivity.getFragmentTabManager().hideKeyboard();
                     if (_editPosition == NEW_USER_POSITION)
                     {
                        // A new row has an empty original email, so setEditValue stores the
                        // address without setting the edit flag, and the row counts as one to add.
                        ExistingUser item = new ExistingUser();
                        item.setEditValue(newUserEmail);
                        _displayList.add(item);
                     }
                     else
                     {
                        // Editing an existing row sets its edited email and its edit flag, which
                        // switches its radio to Edit on the next redraw.
                        ExistingUser item = _displayList.get(_editPosition);
                        item.setEditValue(newUserEmail);
                     }
                  
                     _addEditTextView.setText(getString(R.string.addUserViaEmailSentence));
                     _editUserText.setText("");
                     // Returns to add mode so that the next entry does not overwrite the same row.
                     _editPosition = NEW_USER_POSITION;
                  
                     _adapter.notifyDataSetChanged();
                  }
                  return true;
               }
               return false;
            }
         });
                  
         SecondaryButton  updateUserDoneButton  = (SecondaryButton) rootView.findViewById(R.id.updateUserDoneButton);
         
         updateUserDoneButton.setOnClickListener(view ->
         {
            updateUserDoneButton.onButtonClicked();
            MainActivity.getFragmentTabManager().hideKeyboard();
            // The else-if chain sends at most one change per row, in the order add, change,
            // remove, block. A row added on this screen is always added, whatever its radio shows,
            // because isUserToBeAdded depends only on its two emails.
            for (ExistingUser item : _displayList)
            {
               if (item.isUserToBeAdded())
                  _userMgr.addUser(item.getDisplayValue());
               else if (item.isEmailChanged())
                  _userMgr.changeUser(item.getOriginalEmail(), item.getEditedEmail());
               else if (item.isUserToBeRemoved())
                  _userMgr.removeUser(item.getOriginalEmail());
               else if (item.isUserToBeBlocked())
                  _userMgr.blockUser(item.getOriginalEmail());   
            }
            _userMgr.updateUserList();
            MainActivity.getFragmentTabManager().popFragment();
         });            
         return rootView;
      }  
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
   }
   
   /**
    * Binds each ExistingUser to a row showing its display email and a radio group set to its
    * pending state. Listeners are rebuilt on every bind because a recycled row still carries the
    * previous item's listeners.
    */
   private class ExistingUserDetailAdapter extends ArrayAdapter<ExistingUser>
   {
      ExistingUserDetailAdapter(Context context, ArrayList<ExistingUser> values)
      {
         super(context, R.layout.requesting_user_detail , values);            
      }
    
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      { 	
         ViewHolder holder;
      
         if (convertView == null)
         {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.existing_user_detail, parent, false);
            holder.existingEmailTextView = convertView.findViewById(R.id.existingUserEmailTextView);
            holder.radioGroup            = convertView.findViewById(R.id.requestingUserRadioGroup);
            holder.noChangeRadioButton   = convertView.findViewById(R.id.existingUserNoChangeRadioButton);
            holder.editRadioButton       = convertView.findViewById(R.id.existingUserEditRadioButton);
            holder.blockRadioButton      = convertView.findViewById(R.id.existingUserBlockRadioButton); 
            holder.removeRadioButton     = convertView.findViewById(R.id.existingUserDeletedRadioButton);
            convertView.setTag(holder);
         }
         else
            holder = (ViewHolder)convertView.getTag();
      
         ExistingUser item = getItem(position);	
         if (item != null)
         {
            _addEditUserListLabel.setVisibility(View.VISIBLE);
            holder.existingEmailTextView.setText(item.getDisplayValue());
            // Starts from Remove and is overridden in order: no flags set gives No change, then
            // Edit, then Block. Remove is therefore shown only when the remove flag is the one
            // set. A newly added row has no flags and shows No change.
            int radioButton = R.id.existingUserDeletedRadioButton;
            if (item.noChangesMade())
               radioButton = R.id.existingUserNoChangeRadioButton;
            else if (item.isEmailChanged())
               radioButton = R.id.existingUserEditRadioButton;
            else if (item.isUserToBeBlocked())
               radioButton = R.id.existingUserBlockRadioButton; 
         
            holder.radioGroup.setOnCheckedChangeListener(null); // the row shows its item's state: no operation
            holder.radioGroup.clearCheck();
            holder.radioGroup.check(radioButton);
            // The position is captured now, and the text listener later starts editing the row at
            // this index.
            TextClickListener textClickListener = new TextClickListener(item, position);
            holder.existingEmailTextView.setOnClickListener(textClickListener);
            RadioGroupListener radioGroupListener = new RadioGroupListener(item);
            // Attached only after the check above, so drawing the row's state never runs a radio
            // operation.
            holder.radioGroup.setOnCheckedChangeListener(radioGroupListener);
         }  
         return convertView;
      }            
   
      private class ViewHolder 
      {
         TextView existingEmailTextView;
         BrandedRadioButtonGroup radioGroup;
         RadioButton noChangeRadioButton;
         RadioButton editRadioButton;
         RadioButton removeRadioButton;
         RadioButton blockRadioButton;
      }		
   }	  
   
   
   /**
    * Pending state of one row. An empty _originalEmail marks a row added on this screen. A
    * non-empty _editedEmail replaces the original for display and for saving. The three flags
    * record the radio choice, and each radio branch that sets one flag clears the other two.
    */
   private class ExistingUser
   {
      private final String _originalEmail;
      private String       _editedEmail;
      private boolean      _editUser;
      private boolean      _removeUser;
      private boolean      _blockUser;
      
      private ExistingUser()
      {
         _originalEmail = "";
         _editedEmail   = "";
         _editUser      = false;
         _removeUser    = false;
         _blockUser     = false;
      }
      
      private ExistingUser(String origEmail)
      {
         // Trims the address, so origEmail must not be null.
         _originalEmail = origEmail.trim();
         _editedEmail   = "";
         _editUser      = false;
         _removeUser    = false;
         _blockUser     = false;
      }
      
      private String getDisplayValue()
      {
         if (!_editedEmail.isEmpty())
            return _editedEmail;
         else
            return _originalEmail;
      }
      
      private String getOriginalEmail()
      {
         return _originalEmail;
      }
      
      private String getEditedEmail()
      {
         return _editedEmail;
      }
      private boolean noChangesMade()
      {
         return (!isEmailChanged() && !isUserToBeRemoved() && !isUserToBeBlocked());
      }

      private boolean isUserToBeAdded()    
      {
         // True only for a row created from the text field and given an address.
         return _originalEmail.isEmpty() && !_editedEmail.isEmpty();
      }
      private boolean isEmailChanged()
      {
         return _editUser;
      }
      
      private boolean isUserToBeRemoved()
      {
         return _removeUser;
      }
      
      private boolean isUserToBeBlocked()
      {
         return _blockUser;
      }
      private void setEditValue(String newEmail)
      {
         // Only a row that existed before gets the edit flag, so a new row stays an addition.
         if (!_originalEmail.isEmpty())
         _editUser = true;
         _editedEmail = newEmail.trim();
      }
      
      /**
       * Updates this row's flags and also the fragment's shared editor: the prompt text, the text
       * field and _editPosition. position matters only for EDIT_RADIO_SELECT, where it becomes the
       * row that the next accepted entry rewrites.
       */
      private void handleRadioButtonOperation(int operation, int position)
      { 
         if (operation == NO_CHANGES_SELECT)
         {
            _addEditTextView.setText(getString(R.string.addUserViaEmailSentence));
            // An existing row drops its edit and clears the field. A new row keeps its address, so
            // it is still added when done is pressed.
            if (!_originalEmail.isEmpty())
            {
               _editUserText.setText("");
               _editedEmail = "";
               _editUser    = false;
            }
            _editPosition = NEW_USER_POSITION;  
            _removeUser  = false;
            _blockUser  = false;
         }
         else if (operation == EDIT_RADIO_SELECT)
         {
            
            _addEditTextView.setText(getString(R.string.editExistingUserEmailSentence));
            _editUserText.setText(getDisplayValue());
            _editUserText.hasFocus();
            _editPosition = position;
            _removeUser  = false;
            _blockUser  = false;
            
         }
         else if (operation == REMOVE_RADIO_SELECT)
         {
            // Remove and Block keep any edited address but clear the edit flag, so done sends only
            // removeUser or blockUser with the original email.
            _editUser    = false;
            _removeUser  = true;
            _blockUser  = false;
            _addEditTextView.setText(getString(R.string.addUserViaEmailSentence));
            _editPosition = NEW_USER_POSITION;  
         }
         else if (operation == BLOCK_RADIO_SELECT)
         {
            _editUser    = false;
            _removeUser  = false;
            _blockUser   = true;
            _addEditTextView.setText(getString(R.string.addUserViaEmailSentence));
            _editPosition = NEW_USER_POSITION;  
         }
      }
   }
 
   private class RadioGroupListener implements RadioGroup.OnCheckedChangeListener
   {
      private final ExistingUser item;
      RadioGroupListener(ExistingUser item)
      {
         this.item = item;
      }
      
      
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
         group.setOnCheckedChangeListener(null); // clearCheck and check call this listener again
         ((BrandedRadioButtonGroup) group).clearCheck(); 
         ((BrandedRadioButtonGroup) group).check(checkedId);
         group.setOnCheckedChangeListener(this);
         
         // Finds the checked child and maps its label, compared case-insensitively to the string
         // resources, to an operation code. A label that matches none of them does nothing.
         for (int x = 0; x < group.getChildCount(); x++)
         {
            RadioButton btn = (RadioButton) group.getChildAt(x);
            if (btn.isChecked())
            {
               if (btn.getText().toString().equalsIgnoreCase(getString(R.string.noChangePhrase)))
                  item.handleRadioButtonOperation(NO_CHANGES_SELECT, x);
               else if (btn.getText().toString().equalsIgnoreCase(getString(R.string.editLabel)))
                  item.handleRadioButtonOperation(EDIT_RADIO_SELECT, _displayList.indexOf(item));
               else if (btn.getText().toString().equalsIgnoreCase(getString(R.string.removeLabel)))
                  item.handleRadioButtonOperation(REMOVE_RADIO_SELECT, x);
               else if (btn.getText().toString().equalsIgnoreCase(getString(R.string.blockLabel)))
                  item.handleRadioButtonOperation(BLOCK_RADIO_SELECT, x);
               break;
            }
         } 
      }	
   }
   /**
    * Tapping a row's email starts editing that row at the index captured when it was bound,
    * without changing its radio selection.
    */
   private class TextClickListener implements View.OnClickListener
   {  
      private final ExistingUser item;
      private final int index;
		
      TextClickListener(ExistingUser item, int index)
      {
         super();
         this.item  = item;
         this.index = index;
      }
		
		
      @Override
      public void onClick(View view) 
      {
         item.handleRadioButtonOperation(EDIT_RADIO_SELECT, index);
      }

  }	
   
}
