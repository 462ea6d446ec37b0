/*
 * Reads the visible contacts from the Android contacts provider into Person objects and searches
 * them by name. getContacts runs one query for the contacts, then for each contact separate
 * queries for the structured name, nickname, phones, emails and IM entries, closing each cursor
 * before the next. Phones are only queried when the contact's HAS_PHONE_NUMBER column is "1".
 * query and getById then work on the list that getContacts returns, matching names by a
 * case-insensitive suffix and filtering on whether an email or phone exists.
 */
package com.dranolor.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

public class ContactHelper {
    
    private Context ctx;
    
    public static ArrayList<Person> getContacts(Context c) {
        ContentResolver cntResolver = c.getContentResolver();
        final Resources resources = c.getResources();

        ArrayList<Person> result = new ArrayList<Person>();
        
        // Keeps only contacts in a visible group; the value is placed in the selection string
        // itself instead of being passed as an argument.
        String where = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
        
       Cursor cursor = cntResolver.query(ContactsContract.Contacts.CONTENT_URI, 
                                               null, 
                                               where, 
                                               null, 
                                               null);  
        
        while (cursor.moveToNext()) {

            
            Person person = new Person();
            
            String contactID = cursor.getString(cursor.getColumnIndex(Person._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(Person.DISPLAY_NAME));
            boolean hasAnyPhone=false;
            String has_number = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // Any value other than "1" leaves hasAnyPhone false, and then no phone query is made
            // for this contact.
            if (   has_number.compareTo("1") == 0) {
            	hasAnyPhone=true;
            }
        
            person.id = contactID;
            person.displayName = displayName;
            
            String[] nameParameters = {"" + contactID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            // Shared by the name, nickname and IM queries: the two placeholders take the contact
            // id and the MIME type of the row kind wanted.
            String whereData = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ";
            Cursor nameCursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereData, nameParameters, null);
            // If several structured-name rows exist, the given and family names of the last row
            // read are kept.
            while(nameCursor.moveToNext()) {
            	 person.firstName =   nameCursor.getString(nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
            	 person.lastName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
            }
            nameCursor.close();
            String[] nicknameParameters = {"" + contactID, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            Cursor nicknameCursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereData, nicknameParameters, null);
            while(nicknameCursor.moveToNext()) {
            	 person.nickName = nicknameCursor.getString(nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
            }
            nicknameCursor.close();
            
            if( hasAnyPhone == true) {
                 Cursor pNumber = cntResolver.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                                         null, 
                                                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "='" + contactID + "'", 
                                                         null, 
                                                         null); 
                 while (pNumber.moveToNext()) {
                      String phoneNumber = pNumber.getString(pNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                      
                      
                      // The type code is parsed and turned into a localized label, which
                      // addNewNumber lower-cases as its key; two numbers with the same label, such
                      // as two "Mobile" entries, leave only the later one in phonesTypes.
                      final String nType = pNumber.getString(pNumber.getColumnIndex(Phone.TYPE));
        				String type = "Mobile";//default value
        				if (nType != null) {
        					type = Phone.getTypeLabel(resources,
        							Integer.parseInt(nType), "unknown").toString();

        				}
        				person.addNewNumber(type, phoneNumber);
          				// Set from the rows themselves, so a contact flagged as having a phone but
          				// returning no rows stays without one.
          				person.hasAnyPhone = true;
          				person.lastPhone = phoneNumber;
                 }
                 pNumber.close();
            }
            
             // Only the address and its type are fetched; the type label is resolved the same way
             // as for phones but defaults to "Work" when the column is null.
             Cursor emails = c.getContentResolver().query( ContactsContract.CommonDataKinds.Email.CONTENT_URI,    
            		 new String[] { Email.DATA, Email.TYPE },
                                                             ContactsContract.CommonDataKinds.Email.CONTACT_ID + "='" + contactID + "'", 
                                                             null, null);
             
             while (emails.moveToNext()) {
              	person.hasAnyEmail = true;
                String email = emails.getString(emails.getColumnIndex(Email.DATA));
 				final String nType = emails.getString(emails.getColumnIndex(Email.TYPE));
 				String type = "Work";//default value
 				if (nType != null) {
 					type = Email.getTypeLabel(resources,
 							Integer.parseInt(nType), "unknown").toString();

 				}
 				person.addNewEmail(type, email);
 				person.lastEmail = email;
            }
            
             emails.close();

            // Get GTalk/Skype stuff
            String[] imParameters = { "" + contactID,
                                              ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
              Cursor imCursor = c.getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    null,
                                    whereData,
                                    imParameters,
                                    null);
              while (imCursor.moveToNext())
              {
                  final String chatData = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                  // IM rows with null or empty data are skipped; the label comes from the protocol
                  // column, not the IM type.
                  if (chatData != null && chatData.length() > 0){
                	  final String nType = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
           				String type = "unknown";//default value
           				if (nType != null) {
           					type = ContactsContract.CommonDataKinds.Im.getProtocolLabel(resources,
           							Integer.parseInt(nType), "unknown").toString();

           				}
           				person.addNewIm(type, chatData);
                  }
              }
              imCursor.close();
 
            result.add(person);
        }

        cursor.close();
        return result;
    }
    
    private static boolean compareString(String a, String b) {
    	// Case-insensitive suffix match: "Johnson" and "son" give true, and a null name gives
    	// false, so contacts missing a field just don't match on it.
    	return a != null && a.toLowerCase().endsWith(b.toLowerCase());
    }
    
    /**
     * Returns the first contact in list order whose id is the given id, so "2" does not match
     * "12". Returns null if none match.
     */
    public static Person getById(ArrayList<Person> contacts, String id) {
    	Person person = null;
    	for (Person p : contacts) {
    		if (id.equals(p.id)) {
    			person = p;
    			break;
    		}
    	}
    	return person;
    }
    
    public static ArrayList<Person> query(ArrayList<Person> contacts, String query, boolean needEmail, boolean needPhone) {
    	ArrayList<Person> result = new ArrayList<Person>();
    	for (Person p : contacts) {
    		// First pass tries the whole query against first, last and nick name.
    		if (compareString(p.firstName, query)
    			|| compareString(p.lastName, query)
    			|| compareString(p.nickName, query)) {
    				boolean skip = false;
    				// && binds tighter than ||, so a person is skipped when an email is required
    				// but none exists, or a phone is required but none exists.
    				if (needEmail && !p.hasAnyEmail || needPhone && !p.hasAnyPhone) skip = true;
    				if (!skip) result.add(p);
    		}
    	}
    	// if not found -> split name by parts (split by space simbol, like "Nick Lastname") and find again.
    	if (result.size() == 0) {
    		final String[] names = query.split(" ");
    		for (Person p : contacts) {
    			for (String q : names) {
    				if (compareString(p.firstName, q)
    					|| compareString(p.lastName, q)
    					|| compareString(p.nickName, q)) {
    					boolean skip = false;
    					if (needEmail && !p.hasAnyEmail || needPhone && !p.hasAnyPhone) skip = true;
    					if (!skip) result.add(p);
    					// Stops after the first matching part, so each person is added at most
    					// once in this pass, whether or not they were skipped.
    					break;
    			}
    		}
        	}

    	}
    	return result;
    }
    
}
