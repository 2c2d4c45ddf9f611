/*
 * Holds one route position: a name, optional numeric values kept as nullable boxed types, a pass
 * time, TC, start and finish flags, and calculated fields that start unset as -1 or null.
 * Positions are built from arguments, a JSON string or a JSONObject, and toJSON writes the input
 * fields only, so calculated values are not saved. toString gives that JSON text, or an empty
 * string when serialisation fails.
 */
package com.melbelix.pro;

import org.json.JSONException;
import org.json.JSONObject;

public class Position
{
	public String name;
	/**
	 * Null means the value is absent, which the JSON reader and writer keep as a missing key.
	 */
	public Double distance;
	public Double distanceDelta;
	public Double vDS;
	public Integer percent;
	public Integer pause;	
	public int hms_passTime;
	public boolean isTC;
	public boolean isStart;
	public boolean isFinish;
	
	// calculated values
	public int hms_perfectTime;
	public Double calculatedDistance;
	public Double calculatedDistanceDelta;
	
	
	
	public Position(String a_name, 
			Double a_distance, Double a_distanceDelta, 
			Double a_vDS, Integer a_percent, 
			Integer a_pause, int a_passTime,
			boolean a_isTC, boolean a_isStart, boolean a_isFinish)
	{
		name = a_name;
		distance = a_distance;
		distanceDelta = a_distanceDelta;
		vDS = a_vDS;
		percent = a_percent;
		pause = a_pause;
		hms_passTime = a_passTime;
		isTC = a_isTC;
		isStart = a_isStart; 
		isFinish = a_isFinish;		
		hms_perfectTime = -1;
		
		calculatedDistance = null;
		calculatedDistanceDelta = null;
	}
	
	
	
	
	// JSON format: { name, distance, distanceDelta, v(W)DS, percent, pause, hms_passTime, isTC, isStart, isFinish }
	public Position(String json)
	{
		try 
		{
			JSONObject jsonPos = new JSONObject(json);
			
			this.name = jsonPos.optString("name");

			// The has check turns a missing key into null instead of a JSONException.
			this.distance = jsonPos.has("distance")
					? jsonPos.getDouble("distance") : null;
			
			this.distanceDelta = jsonPos.has("distanceDelta")
					? jsonPos.getDouble("distanceDelta") : null;
							
			this.vDS = jsonPos.has("vDS")
					? jsonPos.getDouble("vDS") : null;
			
			this.percent = jsonPos.has("percent") 
					? jsonPos.getInt("percent") : null;
					
			this.pause = jsonPos.has("pause")
					? jsonPos.getInt("pause") : null;
						
			// These four keys are required; a missing one throws and ends construction through the
			// catch below.
			this.hms_passTime = jsonPos.getInt("hms_passTime");
			this.isTC = jsonPos.getBoolean("isTC");
			this.isStart = jsonPos.getBoolean("isStart");
			this.isFinish = jsonPos.getBoolean("isFinish");
			
			this.hms_perfectTime = -1;
			this.calculatedDistance = null;
			this.calculatedDistanceDelta = null;
		} 
		catch (JSONException e) 
		{
		}
	}

	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonPos = new JSONObject();
		
		jsonPos.put("name", this.name);
		
		// In org.json, putting a null value removes the key, so absent optional fields are left
		// out of the output and read back as null.
		jsonPos.put("distance", this.distance);
		jsonPos.put("distanceDelta", this.distanceDelta);
		jsonPos.put("vDS", this.vDS);
		jsonPos.put("percent", this.percent);
		jsonPos.put("pause", this.pause);
		
		jsonPos.put("hms_passTime", this.hms_passTime);
		
		jsonPos.put("isTC", this.isTC);
		jsonPos.put("isStart", this.isStart);
		jsonPos.put("isFinish", this.isFinish);
		
		return jsonPos;
	}
	
	
	/**
	 * Same field rules as the string constructor, minus the parsing step.
	 */
	public Position(JSONObject jsonPos)
	{		
		try 
		{
			this.name = jsonPos.optString("name");

			this.distance = jsonPos.has("distance")
					? jsonPos.getDouble("distance") : null;
			
			this.distanceDelta = jsonPos.has("distanceDelta")
					? jsonPos.getDouble("distanceDelta") : null;
			
			this.vDS = jsonPos.has("vDS")
					? jsonPos.getDouble("vDS") : null;
			
			this.percent = jsonPos.has("percent") 
					? jsonPos.getInt("percent") : null;
			
			this.pause = jsonPos.has("pause")
					? jsonPos.getInt("pause") : null;
			
			this.hms_passTime = jsonPos.getInt("hms_passTime");
			this.isTC = jsonPos.getBoolean("isTC");
			this.isStart = jsonPos.getBoolean("isStart");
			this.isFinish = jsonPos.getBoolean("isFinish");
			
			this.hms_perfectTime = -1;
			this.calculatedDistance = null;
			this.calculatedDistanceDelta = null;
		} 
		catch (JSONException e) 
		{			
		}
	}
	
	@Override
	public String toString()
	{
		// Stays empty when toJSON throws.
		String result = "";
		
		try
		{			
			JSONObject jsonPos = this.toJSON();
			result = jsonPos.toString();
		}
		catch(JSONException ex)
		{			
		}
				
		return result;
	}
	
}
