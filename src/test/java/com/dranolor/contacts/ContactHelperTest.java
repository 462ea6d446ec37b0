/*
 * Unit tests of ContactHelper's search over a list of Person objects built in memory, and of
 * Person's typed data lookup. query's results depend on name-ending matches, a fallback to single
 * words, and two flags: one narrows to contacts with a phone, and the other empties the result in
 * the last case.
 */
package com.dranolor.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The contact search rules that the contact instructions rest on. */
public class ContactHelperTest {

    static Person person(String id, String first, String last, String nick) {
        Person p = new Person();
        p.id = id;
        p.firstName = first;
        p.lastName = last;
        p.nickName = nick;
        return p;
    }

    final Person anna = person("21", "Anna", "Smith", null);
    final Person carl = person("3", "Carl", "Jones", "Chuck");
    final ArrayList<Person> contacts = new ArrayList<>(Arrays.asList(anna, carl));

    @Test
    public void queryMatchesNameEndingsThenSingleWords() {
        // "UCK" matches the end of the nickname "Chuck" regardless of case, so only Carl is found.
        assertEquals(Arrays.asList(carl), ContactHelper.query(contacts, "UCK", false, false));
        // No contact's name matches "Anna Jones" as a whole, so each word is tried alone: "Anna"
        // finds Anna and "Jones" finds Carl.
        assertEquals(Arrays.asList(anna, carl), ContactHelper.query(contacts, "Anna Jones", false, false));
        // "Carl Jones" matches Carl's full name, so the single-word fallback is not used and Anna
        // is left out.
        assertEquals(Arrays.asList(carl), ContactHelper.query(contacts, "Carl Jones", false, false));
        anna.hasAnyPhone = true;
        // With the last flag set, only contacts whose hasAnyPhone is true remain, and Carl has
        // none.
        assertEquals(Arrays.asList(anna), ContactHelper.query(contacts, "Anna Jones", false, true));
        assertEquals(0, ContactHelper.query(contacts, "Anna Jones", true, false).size());
    }

    @Test
    public void getByIdMatchesTheWholeId() {
        assertSame(anna, ContactHelper.getById(contacts, "21"));
        // "21" ends with "1" but is not returned, which shows ids are compared whole rather than
        // by their ending.
        assertNull(ContactHelper.getById(contacts, "1"));
        assertNull(ContactHelper.getById(contacts, "4"));
    }

    @Test
    public void dataByTypeReadsThePrefixedMap() {
        anna.addNewNumber("Mobile", "5551001");
        anna.addNewEmail("Work", "anna@work.example");
        // The label after the "phone:" or "email:" prefix matches regardless of case ("MOBILE"
        // finds "Mobile"). A missing label or an unknown prefix gives null.
        assertEquals("5551001", anna.getFirstDataByType("phone:MOBILE"));
        assertEquals("anna@work.example", anna.getFirstDataByType("email:work"));
        assertNull(anna.getFirstDataByType("email:home"));
        assertNull(anna.getFirstDataByType("fax:mobile"));
    }
}
