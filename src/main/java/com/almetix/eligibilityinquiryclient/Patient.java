/*
 * Holds a patient's name and id, filled directly, by Gson through the SerializedName keys, or from
 * org.json objects. fromJson converts a JSON array into a list of patients.
 */
package com.almetix.eligibilityinquiryclient;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Patient {
	@SerializedName("name")
	public String name;
	@SerializedName("id")
	public String id;
	
	public Patient(String name, String id){
		this.name = name;
		this.id = id;
	}
	
	//Constructor to convert JSON object into a Java class instance
	public Patient(JSONObject object){
		// name is read before id, so a missing id leaves the name set and id null.
		try {
			this.name = object.getString("name");
			this.id = object.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Array elements that are not objects are skipped after printing the error, so the list can be
	 * shorter than the array.
	 */
	public static ArrayList<Patient> fromJson(JSONArray jsonObjects) {
		ArrayList<Patient> patients = new ArrayList<Patient>();
		for (int i = 0; i < jsonObjects.length(); i++) {
		  try {
			  patients.add(new Patient(jsonObjects.getJSONObject(i)));
		  } catch (JSONException e) {
		    e.printStackTrace();
		  }
		}
		
		return patients;
	}
}
