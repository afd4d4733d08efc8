/*
 * Holds the patient list that Gson reads from the answer's patients key.
 */
package com.almetix.eligibilityinquiryclient;

import java.util.ArrayList;

/**
 * The GetPatients answer: {"patients":[{"name":...,"id":...},...]}.
 */
public class PatientArray {
    public ArrayList<Patient> patients;
}
