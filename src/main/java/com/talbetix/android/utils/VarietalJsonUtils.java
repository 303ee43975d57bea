/*
 * Static helpers that read a JSON string holding nested varietalColors (each with varietalTypes,
 * each with varietalTags), priceRanges and varietals, and either flatten one level into a list of
 * JSON strings or gather the entries flagged 1 into a single request body. The get...Flag helpers
 * read an integer flag and return 999 when it is absent or unreadable. The type and tag parsers
 * use that fallback so an entry whose flag cannot be read still counts alongside flag 1. Each
 * method re-parses the whole string and walks down from the top-level arrays. They print and
 * swallow JSONException, returning a partial result instead of an error.
 */
package com.talbetix.android.utils;

import com.talbetix.android.TalbeTixApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VarietalJsonUtils {

	/**
	 * Returns the varietalColorFlag value as an int, or 999 when the key is missing or its value
	 * cannot be read as an int, so callers can test for 1 without handling JSONException.
	 */
	public static int getVarietalColorFlag(JSONObject jsonObject) {
		int varietalColorFlag;
		
		try {
			varietalColorFlag = jsonObject.getInt("varietalColorFlag");
		} catch(JSONException e) {
			varietalColorFlag = 999;
		}
		
		return varietalColorFlag;
	}
	
	/**
	 * Builds a JSON request body from the selections in jsonString plus device values taken from
	 * hv. For each color with flag 1 it writes varietalColor, and for each of that color's types
	 * with flag 1 it writes varietalType and that type's flag-1 tags; a later match overwrites the
	 * same key. Returns null when jsonString cannot be parsed, lacks varietalColors, or that array
	 * is empty, because the result is only assigned inside the color loop.
	 */
	public static String buildRequestPayload(TalbeTixApplication hv, String jsonString) {
		String requestPayload = null;
		
		try {
			JSONObject payload = new JSONObject();
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray varietalColors = jsonObject.getJSONArray("varietalColors");
			
			
			//Get all selected/checked varietal colors
			for (int i = 0; i < varietalColors.length(); i++) {
				JSONObject varietalColor = varietalColors.getJSONObject(i);
				// has() is checked first, so a color without the key is skipped rather than
				// reaching the 999 fallback; only an exact 1 selects it.
				if (varietalColor.has("varietalColorFlag") && getVarietalColorFlag(varietalColor) == 1) {
					//Add current varietal color to request payload
					payload.put("varietalColor", varietalColor.getString("varietalColor"));
					
					//varietal types
					JSONArray varietalTypes = varietalColor.getJSONArray("varietalTypes");
					
					for (int j = 0; j < varietalTypes.length(); j++) {
						JSONObject varietalType = varietalTypes.getJSONObject(j);
						
						// Unlike colors, the type flag is read with getInt directly, so a present
						// but non-integer flag throws and ends the whole build through the outer
						// catch.
						if (varietalType.has("varietalTypeFlag") && varietalType.getInt("varietalTypeFlag") == 1) {
							//Add current varietal type to request payload
							payload.put("varietalType", varietalType.getString("varietalType"));
							
							//varietal tags
							JSONArray varietalTags = varietalType.getJSONArray("varietalTags");
							
							//Collect the selected varietal tags
							ArrayList<String> tags = new ArrayList<String>();
							
							for (int k = 0; k < varietalTags.length(); k++) {
								JSONObject varietalTag = varietalTags.getJSONObject(k);
								
								// No has() guard here: a tag missing varietalTagFlag throws and
								// ends the build, leaving whatever string an earlier color
								// iteration produced.
								if (varietalTag.getInt("varietalTagFlag") == 1) {
									tags.add(varietalTag.getString("varietalTag"));
								}
							}
							// Replaces any tags array written for an earlier selected type, so
							// only the last selected type's tags remain; an empty list still
							// writes an empty array.
							payload.put("varietalTags", new JSONArray(tags));
						}
					}
				}
				
				//Parsing price ranges
				JSONArray priceRanges = jsonObject.getJSONArray("priceRanges");
				// This block sits inside the color loop, so price ranges and device fields are
				// written again for every color, and the returned string reflects the state after
				// the last color.
				for (int x = 0; x < priceRanges.length(); x++) {
					JSONObject priceRangeObject = priceRanges.getJSONObject(x);
					// The flag is read via getString and compared with "1", so any value whose
					// string form is exactly 1 selects the range; with several matches the last
					// one wins.
					if (priceRangeObject.has("priceRangeFlag") && priceRangeObject.getString("priceRangeFlag").equals("1")) {
						//Add current price range to request payload
						payload.put("priceRange", priceRangeObject.getString("priceRange"));
					}
				}
				
				//Attach hvToken, device geolocation, app version to request payload
				payload.put("hvToken", hv.getBridgeToken());
				payload.put("geo", hv.getLocationText());
				payload.put("version", hv.getAppVersion());
				payload.put("osVersion", hv.getOsVersion());
				payload.put("hardwareVersion", hv.getHardwareInfo());
				
				// Pretty-prints with four-space indentation; this assignment runs once per color,
				// so the last color's pass decides the result.
				requestPayload = payload.toString(4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return requestPayload;
	}
	
	/**
	 * Returns one JSON string per varietalColors entry with its name, flag, hex, image, RGB and
	 * full varietalTypes array, without filtering by flag. The single item object is reused, but
	 * each entry overwrites every key before toString, so entries carry no values from one
	 * another. An entry missing a required field is logged and skipped while the rest continue.
	 */
	public static ArrayList<String> parseVarietalColors(String jsonString) {
		JSONObject jsonObject = new JSONObject();
		JSONObject item = new JSONObject();
		ArrayList<String> colorList = new ArrayList<String>();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray varietalColors = jsonObject.getJSONArray("varietalColors");
			
			for (int i = 0; i < varietalColors.length(); i++) {
				try {
					JSONObject varietalColor = varietalColors.getJSONObject(i);
					
					item.put("varietalColor", varietalColor.getString("varietalColor"));
					item.put("varietalColorFlag", getVarietalColorFlag(varietalColor));
					item.put("varietalColorHex", varietalColor.getString("varietalColorHex"));
					item.put("varietalColorImg", varietalColor.getString("varietalColorImg"));
					item.put("varietalColorRGB", varietalColor.getString("varietalColorRGB"));
					item.put("varietalTypes", varietalColor.getJSONArray("varietalTypes"));
					colorList.add(item.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return colorList;
	}
	
	
	/**
	 * Same contract as getVarietalColorFlag for varietalTypeFlag: the int value, or 999 when
	 * missing or not an int.
	 */
	public static int getVarietalTypeFlag(JSONObject jsonObject) {
		int varietalTypeFlag;
		
		try {
			varietalTypeFlag = jsonObject.getInt("varietalTypeFlag");
		} catch (JSONException e) {
			varietalTypeFlag = 999;
		}
		
		return varietalTypeFlag;
	}
	
	/**
	 * Flattens the types of every color whose flag is 1 or 999 into JSON strings with name, flag,
	 * image, hex, RGB and tags. For example, colors flagged 1, 0 and "x" contribute types from the
	 * first and third only, since "x" reads as 999; a color with no flag key is skipped.
	 */
	public static ArrayList<String> parseVarietalTypes(String jsonString) {
		JSONObject jsonObject = new JSONObject();
		JSONObject item = new JSONObject();
		ArrayList<String> typeList = new ArrayList<String>();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray varietalColors = jsonObject.getJSONArray("varietalColors");
		
			for (int i = 0; i < varietalColors.length(); i++) {
				JSONObject varietalColor = varietalColors.getJSONObject(i);
			
				if (!varietalColor.has("varietalColorFlag"))
					continue;
				if ((getVarietalColorFlag(varietalColor) != 1) && getVarietalColorFlag(varietalColor) != 999)
					continue;
			
				JSONArray varietalTypes = varietalColor.getJSONArray("varietalTypes");
			
				for (int j = 0; j < varietalTypes.length(); j++) {
					// The per-type try lets a malformed type be logged and skipped without losing
					// its siblings; a malformed color still ends the remaining colors through the
					// outer catch.
					try {
						JSONObject varietalType = varietalTypes.getJSONObject(j);
					
						item.put("varietalType", varietalType.getString("varietalType"));
						item.put("varietalTypeFlag", getVarietalTypeFlag(varietalType));
						item.put("varietalTypeImg", varietalType.getString("varietalTypeImg"));
						item.put("varietalTypeHex", varietalType.getString("varietalTypeHex"));
						item.put("varietalTypeRGB", varietalType.getString("varietalTypeRGB"));
						item.put("varietalTags", varietalType.getJSONArray("varietalTags"));
					
						typeList.add(item.toString());
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return typeList;
	}
	

	public static int getVarietalTagFlag(JSONObject jsonObject) {
		int varietalTagFlag;
		
		try {
			varietalTagFlag = jsonObject.getInt("varietalTagFlag");
		} catch (JSONException e) {
			varietalTagFlag = 999;
		}
		
		return varietalTagFlag;
	}
	
	/**
	 * Flattens tags under colors passing the same 1-or-999 test and under types whose flag is 1 or
	 * 999. The type check has no has() guard, so a type without a flag passes via the 999
	 * fallback. Each tag yields its name, flag (999 when missing) and image, with no selection
	 * filter on the tags themselves.
	 */
	public static ArrayList<String> parseVarietalTags(String jsonString) {
		JSONObject jsonObject = new JSONObject();
		JSONObject item = new JSONObject();
		ArrayList<String> tagList = new ArrayList<String>();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray varietalColors = jsonObject.getJSONArray("varietalColors");
			
			for (int i = 0; i < varietalColors.length(); i++) {
				JSONObject varietalColor = varietalColors.getJSONObject(i);
				
				if (!varietalColor.has("varietalColorFlag"))
					continue;
				if ((getVarietalColorFlag(varietalColor) != 1) && (getVarietalColorFlag(varietalColor) != 999))
					continue;
				
				JSONArray varietalTypes = varietalColor.getJSONArray("varietalTypes");
				
				for (int j = 0; j < varietalTypes.length(); j++) {
					JSONObject varietalType = varietalTypes.getJSONObject(j);
					
					if ((getVarietalTypeFlag(varietalType) != 1) && (getVarietalTypeFlag(varietalType) != 999))
						continue;
					
					JSONArray varietalTags = varietalType.getJSONArray("varietalTags");
					
					// There is no per-item try here, so one malformed tag, type or color ends
					// parsing and returns the tags collected so far.
					for (int k = 0; k < varietalTags.length(); k++) {
						JSONObject varietalTag = varietalTags.getJSONObject(k);
						
						item.put("varietalTag", varietalTag.getString("varietalTag"));
						item.put("varietalTagFlag", getVarietalTagFlag(varietalTag));
						item.put("varietalTagImg", varietalTag.getString("varietalTagImg"));
						tagList.add(item.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tagList;
	}

	/**
	 * Returns one JSON string per price range, holding its range text and its flag, both read as
	 * strings.
	 */
	public static ArrayList<String> parsePriceRanges(String jsonString) {
		JSONObject jsonObject = null;
		JSONObject item = new JSONObject();
		ArrayList<String> priceRangeList = new ArrayList<String>();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray priceRanges = jsonObject.getJSONArray("priceRanges");
			
			// isNull is true for a JSON null and for any index past the end, so the loop stops at
			// the array's end or at the first null entry; [a, null, b] yields only a.
			for (int i = 0; priceRanges.isNull(i) == false; i++) {
				try {
					JSONObject priceRange = priceRanges.getJSONObject(i);
					item.put("priceRange", priceRange.getString("priceRange"));
					item.put("priceRangeFlag", priceRange.getString("priceRangeFlag"));
					
					priceRangeList.add(item.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return priceRangeList;
	}

	/**
	 * Same pattern as parsePriceRanges over the varietals array: each entry's name, photo and full
	 * brands array become one JSON string, and iteration stops at the end or at the first null
	 * entry.
	 */
	public static ArrayList<String> parseVarietals(String jsonString) {
		JSONObject jsonObject = null;
		JSONObject item = new JSONObject();
		ArrayList<String> varietalList = new ArrayList<String>();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray varietals = jsonObject.getJSONArray("varietals");
			
			for (int i = 0; varietals.isNull(i) == false; i++) {
				try {
					JSONObject varietal = varietals.getJSONObject(i);
					item.put("varietal", varietal.getString("varietal"));
					item.put("varietalPhoto", varietal.getString("varietalPhoto"));
					item.put("brands", varietal.getJSONArray("brands"));
					
					varietalList.add(item.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return varietalList;
	}
	
}
