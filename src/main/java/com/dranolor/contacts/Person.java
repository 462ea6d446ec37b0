/*
 * Holds one contact's names and its phones, emails and IM handles, each kept in a map keyed by its
 * lower-cased type label, so a later entry with the same label replaces the earlier one.
 * getJSONData lists the keys with a prefix such as "phone:" or "email:", and getFirstDataByType
 * accepts that same prefixed form to return the stored value.
 */
package com.dranolor.contacts;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person {
    public static final String _ID = "_id";
    public static final String DISPLAY_NAME = "display_name";
    public String id;
    public String displayName;
    public String firstName;
    public String lastName;
    public String nickName;
    public boolean hasAnyEmail;
    public boolean hasAnyPhone;
    public HashMap<String, String> phonesTypes = new HashMap<String,String>();
    public HashMap<String, String> emailsTypes = new HashMap<String,String>();
    public HashMap<String, String> imsTypes = new HashMap<String,String>();
       
    public final static String emailsPrefix="email:";
    public final static String phonesPrefix="phone:"; 
    public final static String imsPrefix="im:";
    
    public String lastPhone, lastEmail;

    
    public String getFirstDataByType(String type) {
    	String result = null;
    	// Takes the text after the first colon in lower case: "email:Home" looks up "home" in
    	// emailsTypes. A type without a known prefix returns null.
    	String key = type.substring(type.indexOf(":") + 1).toLowerCase();
    	if (type.startsWith(emailsPrefix)) {
    		result = emailsTypes.get(key);
    	} else if (type.startsWith(phonesPrefix)) {
    		result = phonesTypes.get(key);
    	} else if (type.startsWith(imsPrefix)) {
    		result = imsTypes.get(key);	
    	}
    	
    	return result;
    }
    
    
    public void addNewNumber(String type, String number) {
    	addNewData(phonesTypes, type.toLowerCase(), number);
    	 	
    }
    
    public void addNewIm(String type, String number) {
    	addNewData(imsTypes, type.toLowerCase(), number);
    	 	
    }
    
    public void addNewEmail(String type, String email) {
    	addNewData(emailsTypes, type.toLowerCase(), email);
    	 	
    }
    
    private void addNewData(HashMap<String, String> typesHM, String type, String data) {
        	// put replaces any value already stored under the same type.
        	typesHM.put(type, data);
    }
    
    public JSONObject getJSONData() {
    	JSONObject result = new JSONObject();
    	try {
    		result.put("title", displayName);
    		result.put("id", id);
    		JSONArray datatypes = new JSONArray();
    		for (String s : phonesTypes.keySet()) {
    			if (phonesTypes.get(s) != null)
    				datatypes.put(phonesPrefix + s);
    		}
    		for (String s : emailsTypes.keySet()) {
    			if (emailsTypes.get(s) != null)
    				datatypes.put(emailsPrefix + s);
    		}
    		// Phone types come before email types in "datatypes", each group in HashMap order; IM
    		// types go to "other".
    		result.put("datatypes", datatypes);
    		JSONArray other = new JSONArray();
    		for (String s : imsTypes.keySet()) {
    			if (imsTypes.get(s) != null)
    				other.put(imsPrefix + s);
    		}
    		result.put("other", other);
    	} catch (JSONException e) {
    		// On a JSONException the partly filled object is still returned.
    		e.printStackTrace();
    	}
    	return result;
    }
}
