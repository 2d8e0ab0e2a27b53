package com.norvatro.shopmanagementalldata;

import android.text.Editable;
import android.text.TextWatcher;

public class PhoneNumberTextWatcher implements TextWatcher {

     public void afterTextChanged(Editable theText) {
      // Format the phone number
      // Get the current text
      String HoldText =  theText.toString();
        
      // Strip out non-digits
      HoldText = HoldText.replaceAll("[^0-9]", "");
        
      // Check for ten digits
      if (HoldText.length() == 10)
      {
       // Build formatted phone number
       HoldText = "(" + HoldText.substring(0, 3) + 
                  ") " + HoldText.substring(3, 6) + 
                  "-" + HoldText.substring(6, 10);
         
       // Replace string only if it changed, since replacing fires this watcher again
       if (!HoldText.equals(theText.toString()))
       {
        theText.clear();
        theText.append(HoldText);
       }
      }
     }
    
     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
     }

     public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
