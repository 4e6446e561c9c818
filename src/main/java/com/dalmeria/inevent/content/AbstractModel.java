package com.dalmeria.inevent.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public abstract class AbstractModel {
	
	protected Activity activity = null;
	
	/**
	 * Decomposes accented letters to a base letter plus a combining mark, then strips every
	 * non-ASCII char, so "Ção" becomes "cao". A null input makes Normalizer throw; the catch
	 * swallows it and null is returned.
	 */
	public static String getAsAscii(String str){
		try {
			str = Normalizer.normalize(str, Normalizer.Form.NFD);
			//drop every non-ASCII character (the decomposed accents) and pass to lowercase
			str = str.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		} catch (Exception e) {
		}
		
		return str;
	}
	
	/**
	 * Returns the {@link SharedPreferences} shared by all models of this package.
	 */
	protected static SharedPreferences prepareGenericLoad(Activity act) throws NullPointerException {
		// Every model shares one preferences file named after this package, so keys must carry a
		// class prefix to avoid clashes.
		return act.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Loads the stored representation of the model of the given class and id,
	 * or {@code null} if none was stored.
	 */
	protected static String prepareLoad(int id, Activity act, Class<?> clazz) throws NullPointerException {
		
		SharedPreferences preferences = act.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE);
		// Key format is "." + class name + "." + id, so each class and id pair maps to one stored
		// string.
		return preferences.getString("." + clazz.getName() + "." + id, null);
	}
	
	/**
	 * Automates the preparations for a {@link SharedPreferences} insertion and
	 * returns the editor ready to be used. Remember to call commit() at the end
	 * of your insertion method, since it is responsible for effectively storing the data.
	 * <br/>
	 * @see {@link SharedPreferences.Editor#commit()}}
	 */
	protected SharedPreferences.Editor prepareInsert(Activity activity) throws NullPointerException {
		// The first non-null activity is kept on the instance; later calls do not replace it. The
		// editor is still built from the argument, so a null argument throws here even when the
		// field is set.
		if(this.activity == null) {
			if(activity == null) {
				throw new NullPointerException();
			} else {
				this.activity = activity;
			}
		}

		SharedPreferences preferences = activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE);
		return preferences.edit();
	}
	
	/**
	 * JSON Element to String Extractor with Error Handling. It gets the value out of
	 * a {@code JSONObject} and returns the String representation of it. Useful when
	 * you are unsure that your {@code JSONObject} has the required tag.
	 * @param jsonItem
	 * @param mapTag
	 * @return String of this tag or "" if none could be found
	 */
	protected String getWithEH(final JSONObject jsonItem, final String mapTag) {
		String e = "";
		try {
			// A missing tag throws JSONException and yields "". A present JSON null comes back as
			// the string form of JSONObject.NULL, not "".
			e = jsonItem.get(mapTag).toString();
		} catch (JSONException ex) {}
		return e;
	}

	protected static String getWithEH(final JsonObject jsonItem, final String mapTag) {
		String e = "";
		try {
			// Catches everything: a missing tag gives a null element (NPE) and a non-primitive
			// value makes getAsString throw; both give "".
			e = jsonItem.get(mapTag).getAsString();
		} catch (Exception ex) {}

		return e;
	}
	
	/**
	 * Uses Java's Reflection API to collect the value of a field declared
	 * <b>inside</b> its extender, private ones included.
	 * @param tag name of the field
	 * @return {@link Object} value of the field searched object
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException 
	 */
	protected Object getValueOfField(String tag) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> c = getClass();
		// getDeclaredField only searches the runtime class itself, so fields inherited from an
		// intermediate superclass throw NoSuchFieldException.
		Field field = c.getDeclaredField(tag);
		field.setAccessible(true);
		Object valueToReturn = field.get(AbstractModel.this);
		// Accessibility is turned off again only when get succeeds; if get throws, the field stays
		// accessible.
		field.setAccessible(false);
		return valueToReturn;
	}
	
	/**
	 * Method that returns a normalized String, which means it is in lowercase and the
	 * diacritical marks have been removed.
	 * @param search
	 * @return
	 */
	protected String normalize(String search) {
		// Unlike getAsAscii, only combining marks are removed, so other non-ASCII characters
		// survive, and null input throws.
		return Normalizer.normalize(search, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}

	/**
	 * Method that tries to parse an Integer and return the default Value if errored.
	 * @param toBeParsed
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String toBeParsed, int defaultValue) {
		try {
			// Null or non-numeric input makes parseInt throw NumberFormatException and leaves the
			// default, e.g. ("x", 5) gives 5.
			defaultValue = Integer.parseInt(toBeParsed);
		} catch (NumberFormatException ignored) {}
		return defaultValue;
	}
	
	/**
	 * Method that tries to parse a Long and return the default Value if errored.
	 * @param toBeParsed
	 * @param defaultValue
	 * @return
	 */
	long parseLong(String toBeParsed, long defaultValue) {
		try {
			defaultValue = Long.parseLong(toBeParsed);
		} catch (NumberFormatException ignored) {}
		return defaultValue;
	}
	
}
