/*
 * Checks that Patient.fromJson makes one Patient per JSON object in an array, skips elements that
 * are not objects, and leaves name and id null when the object lacks them.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    @Test
    public void fromJsonSkipsElementsThatAreNoObjects() throws Exception {
        ArrayList<Patient> patients = Patient.fromJson(new JSONArray("[{\"name\":\"Ada Lovelace\",\"id\":\"1\"},5,{\"id\":\"2\"}]"));
        // Two patients out of three elements: the number 5 is dropped.
        assertEquals(2, patients.size());
        assertEquals("Ada Lovelace", patients.get(0).name);
        assertEquals("1", patients.get(0).id);
        assertNull(patients.get(1).name);
        assertNull(patients.get(1).id);
    }
}
