/*
 * Keeps the app's local state in the preferences file named after this package, which
 * AbstractModel also uses, under keys built from a leading dot and class names. The signed-in
 * Person and the current Event are stored as their toString() text and read back by parsing it as
 * JSON. Smaller flags cover per-event password state, bluetooth, check-in mode and a company
 * record. A sync queue is kept as numbered entries plus a length counter. The ORMLite
 * DatabaseHelper this class holds gives batch() its connection, on which it runs caller operations
 * over a list inside a savepoint.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentHelper {
	
	/**
	 * Taken from OpenHelperManager when the instance is built; it is the only instance state, so
	 * every preference method works from the Context passed in.
	 */
	private DatabaseHelper dbHelper;
	
	private ContentHelper(Context ctx) {
		dbHelper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class); 
	}
		
	/**
	 * Each call builds a new instance, which asks OpenHelperManager for the helper again.
	 */
	public static ContentHelper getContentHelper(Context ctx) {
		return new ContentHelper(ctx);
	}
	
	/**
	 * Builds a short-lived ContentHelper just to hand back its helper; batch() reaches the
	 * database this way.
	 */
	public static DatabaseHelper getDbHelper(Context ctx) {
		return (new ContentHelper(ctx)).dbHelper;
	}
	
	/**
	 * Stores the authenticated user and saves it to the database.
	 * @param usr
	 */
	public void insertAuthenticatedUser(Person usr, Context ctx) {
		SharedPreferences sp;
		// The old entry is removed and committed before the new one is written, so each write is a
		// separate synchronous commit.
		ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Person.class.getName() + ".current").commit();
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// getAuthenticatedUser parses this value with new JSONObject, so Person.toString() has to
		// yield JSON text for the user to be read back.
		sp.edit().putString("." + Person.class.getName() + ".current", usr.toString()).commit();
		// Besides the preference, the in-memory copy and the database row are updated, so all
		// three hold the same user after this call.
		GlobalContents.authenticatedUser = usr;
		usr.saveToBD(ctx);
	}
	
	public Person getAuthenticatedUser(Context ctx) {
		Person usr = null;
		// Returns null for a null Context, a missing entry, or text that fails to parse as JSON. A
		// parse failure is only printed. GlobalContents is neither read nor set here.
		if (ctx != null) {
			String userJson = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE)
					.getString("." + Person.class.getName() + ".current", null);

			if(userJson != null) {
				try {
					usr = new Person(new JSONObject(userJson));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return usr;
	}
	
	/** Define that this device will ignore bluetooth.
	 * 
	 * setIgnoreBluetooth(Context)
	 * @param ctx
	 */
	public static void setIgnoreBluetooth(Context ctx) {
		 // apply() writes asynchronously, unlike the commit() calls elsewhere in this class, so
		 // the flag can reach disk after this method returns.
		 ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).edit().putBoolean(".bluetooth.ignore", true).apply();
	}
	
	/** Ignore bluetooth or not?
	 * 
	 * isIgnoreBluetooth(Context)
	 * @param ctx
	 * @return {@code true} if yes, {@code false} if no
	 */
	public static boolean isIgnoreBluetooth(Context ctx) {
		return ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).getBoolean(".bluetooth.ignore", false);
	}

	/**
	 * Define that this device will be used as a controller of
	 * software in <i>Checkin Controller</i> mode.
	 * @param ctx
     */
	public static void setCheckInController(Context ctx) {
		ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).edit()
				.putBoolean(".checkincontroller", true).apply();
	}

	public static void destroyCheckInController(Context ctx) {
		// Writes false instead of removing the key; isCheckInController returns false in both
		// cases.
		ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).edit()
				.putBoolean(".checkincontroller", false).apply();
	}
	
	public static boolean isCheckInController(Context ctx) {
		return ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).getBoolean(".checkincontroller", false);
	}

	/**
	 * destroyAuthenticatedUser(Context)
	 * @param ctx
	 */
	public void destroyAuthenticatedUser(Context ctx) {
		// Only the preference is removed. GlobalContents.authenticatedUser keeps its value, unlike
		// destroyCurrentEvent, which clears GlobalContents.currentEvent.
		ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Person.class.getName() + ".current").apply();
	}

	public void setHasGivenCorrectPassword(Context ctx, Event ev) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// Scoped by event id: for event 42 the key is
		// ".com.dalmeria.inevent.content.Event.42.password".
		sp.edit().putBoolean("." + Event.class.getName() + "." + ev.getEventID() + ".password", true).commit();
	}

	public static void setKey(Context ctx, String name, String value) {
		ctx.getSharedPreferences(
				ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.edit().putString("." + Event.class.getName() + ".keys." + name, value).commit();
	}

	public static void removeKey(Context ctx, String name) {
		ctx.getSharedPreferences(
				ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.edit().remove("." + Event.class.getName() + ".keys." + name).commit();
	}

	public static String getKey(Context ctx, String name) {
		if (ctx != null) {
			return ctx.getSharedPreferences(
					ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
					.getString("." + Event.class.getName() + ".keys." + name, null);
		} else {
			return null;
		}
	}

	/**
	 * Saves the Company ID of a non-whitelabeled Company.
	 * @param ctx
	 * @param compID
	 */
	public static void setNonWlCompanyID(Context ctx, int compID) {
		ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.edit().putInt(".inevent.companyID", compID).apply();
	}

	/**
	 * Retrieves the Company ID of a non-whitelabeled Company.
	 * @param ctx
     * @return
     */
	public static int getNonWlCompanyID(Context ctx) {
		return ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.getInt(".inevent.companyID", -1);
	}

	/**
	 * Save the Company of a non-whitelabeled Company in JsonForm
	 * @param ctx
	 * @param compJson
     */
	public static void setNonWlCompany(Context ctx, JsonObject compJson) {
		ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.edit().putString(".inevent.company.json", compJson.toString()).apply();
	}

	/**
	 * Load the Company of a non-whitelabeled Company in JsonForm
	 * @param ctx
     * @return
     */
	public static JsonObject getNonWlCompany(Context ctx) {
		String compJson = ctx.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE)
				.getString(".inevent.company.json", "{}");
		return new JsonParser().parse(compJson).getAsJsonObject();
	}
	
	public void setTriesForPassword(Context ctx, Event ev, int tries) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		sp.edit().putInt("." + Event.class.getName() + "." + ev.getEventID() + ".tries", tries).commit();
	}
	
	public int getTriesForPassword(Context ctx, Event ev) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// Returns 0 for an event whose tries were never set.
		return sp.getInt("." + Event.class.getName() + "." + ev.getEventID() + ".tries", 0);
	}
	
	public boolean hasGivenCorrectPassword(Context ctx, Event ev) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		return sp.getBoolean("." + Event.class.getName() + "." + ev.getEventID() + ".password", false);
	}
	
	public Event getCurrentEvent(Context ctx) {
		Event ev = null;
		// Unlike getAuthenticatedUser there is no null check on ctx. The result is null when
		// nothing is stored or the JSON fails to parse.
		SharedPreferences sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		String eAsJSON = sp.getString("." + Event.class.getName() + ".current", null);
		if(eAsJSON != null) {
			try {
				ev = new Event(new JSONObject(eAsJSON));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ev;
	}
	
	/**
	 * 
	 * @param ev
	 */
	public void insertCurrentEvent(Event ev, Context ctx) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// Same remove-then-put sequence as insertAuthenticatedUser, but
		// GlobalContents.currentEvent is not set here.
		sp.edit().remove("." + Event.class.getName() + ".current").commit();
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		sp.edit().putString("." + Event.class.getName() + ".current", ev.toString()).commit();
	}
	
	public void destroyCurrentEvent(Context ctx) {
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		sp.edit().remove("." + Event.class.getName() + ".current").commit();
		GlobalContents.currentEvent = null;
	}
	
	/**
	 * Queues a serialized object to be synchronized with the API.
	 * 
	 * @param entityFrom
	 * @return the position of the queued object
	 */
	public Integer insertObjectToSynchronize(final String entityFrom, Context ctx) {
		SharedPreferences sp;
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// The queue length is a decimal string, and entry i lives under ".net.APISynchronizer.i",
		// so slots 0 to length-1 hold the entries. A missing length counts as zero.
		String currentSize = sp.getString(".net.APISynchronizer.length", null);
		if(currentSize == null) currentSize = "0";
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		// The length is raised and committed before the entry is written. From an empty queue,
		// currentSize "0" makes the length "1", the object goes to slot 0, and 0 is returned.
		// Between the two commits the counted slot still reads as null.
		sp.edit().putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(currentSize) + 1)).commit();
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		sp.edit().putString(".net.APISynchronizer." + currentSize, entityFrom).commit();
		Log.d("APISync.insert", "Size: " + (Integer.parseInt(currentSize) + 1) + ", Obj: " + entityFrom);

		return Integer.parseInt(currentSize);
	}
	
	public Integer countObjectToSynchronize(Context ctx) {
		SharedPreferences sp;
		Integer returnable = 0;
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		String currentSize = sp.getString(".net.APISynchronizer.length", null);
		// 0 when the counter was never written; otherwise the stored string is parsed as is.
		if(currentSize == null) returnable = 0;
		else {
			Log.d("APISync.count", "Size: " + currentSize);
			returnable = Integer.parseInt(currentSize);
		}
		return returnable;
	}
	
	public String loadObjectToSynchronize(Integer pos, Context ctx) {
		SharedPreferences sp;
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		String currentSize = sp.getString(".net.APISynchronizer.length", null);
		String returnable = null;
		// Returns null for an absent or "0" length, or for pos at or past the length. A negative
		// pos passes the bound check but names a slot that insert never writes, so the lookup also
		// yields null.
		if(currentSize == null || currentSize.equals("0")) return returnable; 
		else {
			if(pos < Integer.parseInt(currentSize)) {
			returnable = sp.getString(".net.APISynchronizer." + pos, null);
			Log.d("APISync.load", "Size: " + (Integer.parseInt(currentSize) + 1) + ", Object: " + returnable);
			
			}
		}
		
		return returnable;
	}
	
	public void destroyObjectToSynchronize(Integer pos, Context ctx) {
		SharedPreferences sp;
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		String currentSize = sp.getString(".net.APISynchronizer.length", null);
		
		// An empty queue or a pos at or past the length leaves storage untouched.
		if(currentSize == null || currentSize.equals("0")) return;
		else {
			if(pos < Integer.parseInt(currentSize)) {
				sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
				// Destroying shifts the following items down one slot and decrements the length,
				// so every remaining item stays reachable by load.
				int size = Integer.parseInt(currentSize);
				SharedPreferences.Editor editor = sp.edit();
				// Reads come from sp, which still holds the committed values, while writes wait in
				// the single editor. Each source slot is therefore read before it is overwritten.
				// With length 3 and pos 0: slot0 gets slot1, slot1 gets slot2, slot2 is removed,
				// and the length becomes "2", all in one commit.
				for(int a = pos; a < size - 1; a++) {
					editor.putString(".net.APISynchronizer." + a, sp.getString(".net.APISynchronizer." + (a + 1), null));
				}
				editor.remove(".net.APISynchronizer." + (size - 1));
				editor.putString(".net.APISynchronizer.length", String.valueOf(size - 1));
				editor.commit();
				
				Log.d("APISync.destroy", "Size: " + (Integer.parseInt(currentSize)));
			}
		}
	}
	
	public void destroyAllObjectToSynchronize(Context ctx) {
		SharedPreferences sp;
		
		sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		String currentSize = sp.getString(".net.APISynchronizer.length", null);
		
		if(!(currentSize == null || currentSize.equals("0"))) {
			int count = Integer.parseInt(currentSize);
			for(int a = 0; a < count; a++) {
				sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
				// Each slot is removed with its own commit. The length is then set to "0" rather
				// than removed; count, load and destroy all treat "0" as empty.
				sp.edit().remove(".net.APISynchronizer." + a).commit();
			}
			sp = ctx.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
			sp.edit().putString(".net.APISynchronizer.length", "0").commit();
		}
	}

	/**
	 * Interface to perform Batch Operations on an Object that are outside the standard provided by ORMLite
	 * @param <T>
     */
	public interface BatchOps<T> {
		/**
		 * Called once per list element with the same DAO. batch() discards the returned value.
		 */
		T operations(T t, Dao<T, Integer> dao) throws SQLException;
	}

	/**
	 * Quick Access method to batch tasks together.
	 * @param ctx
	 * @param objs
	 * @param clazz
	 * @param batchOps
	 * @param <T>
     * @return
     */
	public static <T> T batch(final Context ctx, final List<T> objs, final Class<T> clazz, final BatchOps<T> batchOps) throws SQLException{

		// Returns null without touching the database when either the Context or its application
		// Context is null.
		if(ctx == null) return null;

		final Dao<T, Integer> dao;
		ConnectionSource connectionSource;
		DatabaseConnection databaseConnection = null;
		boolean autoCommitReset = false;
		Savepoint savepoint = null;
		T callReturn;

		try {
			if(ctx.getApplicationContext() == null) return null;
			dao = DaoManager.createDao(
					ContentHelper.getDbHelper(
							ctx.getApplicationContext()).getConnectionSource(), clazz);
			connectionSource = dao.getConnectionSource();

			databaseConnection = connectionSource.getReadWriteConnection();
			// Set before auto-commit is turned off, so the finally block restores auto-commit even
			// if setAutoCommit(false) throws.
			autoCommitReset = true;
			databaseConnection.setAutoCommit(false);
			// The savepoint marks the start of the work. The catch block uses a null savepoint to
			// tell a failure during setup from one during the operations.
			savepoint = databaseConnection.setSavePoint("save");

			callReturn = dao.callBatchTasks(new Callable<T>() {
				@Override
				public T call() throws Exception {
					if(objs != null) {
						for (int i = 0; i < objs.size(); i++) {
							batchOps.operations(objs.get(i), dao);
						}
						// On success the result is a new default-constructed T, not the output of
						// any operation. T therefore needs an accessible no-argument constructor,
						// or the call fails and the work is rolled back. A null list yields null.
						return clazz.newInstance();
					} else {
						return null;
					}
				}
			});

			databaseConnection.commit(savepoint);
		} catch (Exception e) {
			// A failure before the savepoint exists, such as in DAO creation or connection setup,
			// becomes a new SQLException without the original exception. Later failures roll back
			// to the savepoint and return null. A rollback error is logged and rethrown.
			if(savepoint == null) throw new SQLException();
			try {
				databaseConnection.rollback(savepoint);
				databaseConnection.setAutoCommit(true);
			} catch (SQLException e1) {
				Log.e("BATCH", "", e1);
				throw e1;
			}
			return null;
		} finally {
			// Runs after success and failure alike. Auto-commit is reset again even after the
			// catch block already did so. An error here is only logged, so it never replaces the
			// method's result or exception.
			if(databaseConnection != null) {
				if(autoCommitReset) {
					try {
						databaseConnection.setAutoCommit(true);
					} catch (SQLException e) {
						Log.e("BATCH", "", e);
					}
				}
			}
		}

		return callReturn;
	}
}
