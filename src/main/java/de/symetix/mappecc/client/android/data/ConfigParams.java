/*
 * Process-wide key/value store for application parameters, kept as one lazily created instance
 * that needs init before any lookup. A lookup of a subject/key pair tries the in-memory override
 * map, then a cache tied to the current default locale, then the SQLite params table, then an
 * Android string resource named subject_0_key in the given package. setParameter writes through to
 * both the table and the cache, and setParameterJSON imports whole subject lists through it. The
 * maps, the locale and database writes are shared state guarded by one static lock.
 */
package de.symetix.mappecc.client.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.util.EqualsUtils;
import de.symetix.mappecc.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This helper class provides synchronized access to the database for loading
 * and storing application parameters. Values not found in the database fall back
 * to string resources; results are cached per locale.
 */
public class ConfigParams
{

  private static final String LOGTAG = ConfigParams.class.getSimpleName();

  /**
   * Lock held by getString, setParameter, putOverrideValue and close; setParameter calls getString
   * while holding it, which works because Java monitors are reentrant.
   */
  private static final Object syncObj = new Object();

  private static ConfigParams INSTANCE = null;

  private Context context;
  private DBHelper dbHelper;
  private SQLiteDatabase db;

  /**
   * Locale the cache was filled under; a lookup under a different default locale empties the cache
   * first, since resource fallbacks depend on the locale.
   */
  private Locale locale;

  /**
   * Joins subject and key into one name used for override keys, cache keys and resource
   * identifiers, e.g. subject auth and key username give auth_0_username.
   */
  @SuppressWarnings("HardCodedStringLiteral")
  public static final String SUBJECT_KEY_SPACER = "_0_";

  /**
   * Values here win over cache, database and resources, even when the stored value is null; they
   * live only in memory and are never written to the table.
   */
  private Map<String, String> overrideValues;
  private String resourcePackageName;
  

/**
 * Maps joined names to resolved values, including null, so a pair found neither in the table nor
 * in resources is not looked up again.
 */
private Map<String, String> cache;


  /**
   * Creates the instance on first call without locking; init must still run before use, since the
   * maps and the database are created there.
   */
  public static ConfigParams instance()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new ConfigParams();
    }
    return INSTANCE;
  }

  private ConfigParams()
  {
  }

  /**
   * Opens the params database for writing, creating it on first use, and starts with empty
   * override and cache maps; calling it again replaces all of them.
   */
  public void init(Context ctx, String resourcePackageName) throws Exception
  {
    context = ctx;
    this.resourcePackageName = resourcePackageName;

    this.dbHelper = new DBHelper(ctx);
    this.db = this.dbHelper.getWritableDatabase();
    this.overrideValues = new HashMap<String, String>();
    cache = new HashMap<String, String>();
  }

  public String getString(ResourceKey key)
  {
    return getString(key.getBundleName(), key.getKeyName());

  }

  /**
   * Stored names carry a type prefix ending in ';'. sim and msisdn logins and a missing name give
   * an empty string; otherwise the text after the first ';' is returned, so 'x;alice' gives
   * 'alice' and a name with no ';' comes back whole because indexOf returns -1.
   */
  public String getEccUserName()
  {
    String storedUsername = getString(AuthKey.USERNAME);
    if (storedUsername != null && !storedUsername.startsWith("sim;") && !storedUsername.startsWith("msisdn;"))
    {
      return storedUsername.substring(storedUsername.indexOf(';') + 1);
    }
    else
    {
      return "";
    }
  }

  /**
   * Resolves a value in override, cache, then uncached order, and caches the uncached result.
   */
  private String getString(String subject, String key)
  {
    Locale locale = Locale.getDefault();

    synchronized (syncObj)
    {
      if (!EqualsUtils.equals(locale, this.locale))
      {
        this.locale = locale;
        cache.clear();
      }

      final String resourceName = getResourceName(subject, key);
      // check override values.
      String value = overrideValues.get(resourceName);
      // containsKey separates an entry stored as null from an absent one, so a null override or
      // cached miss is returned rather than looked up again.
      if (value != null || overrideValues.containsKey(resourceName))
      {
        return value;
      }

      // check cache
      value = cache.get(resourceName);
      if (value != null || cache.containsKey(resourceName))
      {
        return value;
      }

      value = getStringUncached(subject, key);
      putInCache(resourceName, value);

      return value;
    }
  }

  private void putInCache(String resourceName, String value)
  {
    cache.put(resourceName, value);
  }

  public Integer getInteger(ResourceKey key)
  {
    return getInteger(key.getBundleName(), key.getKeyName());
  }

  /**
   * Returns null for null, empty or non-numeric text, logging only the non-numeric case.
   */
  private Integer getInteger(String subject, String key)
  {
    Integer integer = null;
    String paramAsString = getString(subject, key);
    if (!StringUtils.isNullOrEmpty(paramAsString))
    {
      try
      {
        integer = new Integer(paramAsString);
      }
      catch (NumberFormatException e)
      {
        Log.e(LOGTAG, "ERROR: incorrect Number - subject and key are synonymous for '" + paramAsString + "'.");
      }
    }
    return integer;
  }

  public boolean setParameter(ResourceKey key, String value)
  {
    return setParameter(key.getBundleName(), key.getKeyName(), value);
  }

  /**
   * Returns false for a null subject or key, or when the insert fails. An unchanged value returns
   * true without touching the table.
   */
  public boolean setParameter(String subject, String key, String value)
  {
    boolean success = true;
    if (subject == null || key == null)
    {
      success = false;
    }
    else
    {
      synchronized (syncObj)
      {

        // The comparison uses the full lookup chain, so a value equal to an override or resource
        // default is not written to the table.
        String currentValue = getString(subject, key);
        if (!EqualsUtils.equals(value, currentValue))
        {
          Log.v(LOGTAG, "deleting parameter:  " + subject + "::" + key);
          String whereClause = "subject = ? and key = ?";
          String[] whereArgs =
          { subject, key };
          // Deleting before inserting keeps one row per subject/key pair for rows written here,
          // since the table has no unique constraint on the pair.
          db.delete("params", whereClause, whereArgs);

          Log.v(LOGTAG, "inserting parameter:  " + subject + "::" + key);
          ContentValues row = new ContentValues();
          row.put("subject", subject);
          row.put("key", key);
          row.put("value", value);
          // SQLiteDatabase.insert returns -1 on failure.
          long result = db.insert("params", null, row);
          if ("auth".equals(subject))
          {
            Log.i("auth", "subject=" + subject + ",key=" + key);
          }
          // The cache is updated even when the insert failed, so later lookups see the new value
          // until the locale changes.
          putInCache(getResourceName(subject, key), value);

          if (result <= 0)
          {
            success = false;
          }
        }
      }
    }

    return success;
  }

  /**
   * Expects {"conf":{"subjects":[{"name":..,"properties":[{"key":..,"value":..}]}]}}. Returns true
   * when conf is present and parses, even with no subjects; returns false when conf is missing or
   * parsing fails, and entries written before the failure stay written.
   */
  public boolean setParameterJSON(JSONObject paramsJson)
  {
    boolean handled = false;
    if (paramsJson.has("conf"))
    {
      try
      {
        JSONArray allParamsList = paramsJson.getJSONObject("conf").optJSONArray("subjects");
        if (allParamsList == null)
        {
          handled = true;
        }
        else
        {
          for (int i = 0; i < allParamsList.length(); ++i)
          {
            addSubjectParameters(allParamsList.getJSONObject(i));
          }
          handled = true;
        }
      }
      catch (JSONException e)
      {
        Log.e(LOGTAG, "ERROR: Could't parse JSON for setting parameters", e);
      }
    }

    return handled;
  }

  public void close()
  {
    synchronized (syncObj)
    {
      db.close();
    }
  }

  /**
   * Helper database class
   */
  private class DBHelper extends SQLiteOpenHelper
  {
    private static final String logTag = "data.ConfigParams.DBHelper";

    public static final String DATABASE_NAME = "mscAndroidClientConfigParams";
    public static final int DATABASE_VERSION = 1;

    /**
     * Pairs are not unique at the schema level, and value may be null.
     */
    public static final String CREATE_TABLE_PARAMS = //
    "create table params (_id integer primary key autoincrement, " + "subject text not null, key text not null, value text);";

    DBHelper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase paramDB)
    {
      Log.v(logTag, "Creating a new parameter database with version " + DATABASE_VERSION);
      paramDB.execSQL(CREATE_TABLE_PARAMS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase paramDB, int oldVersion, int newVersion)
    {
      // Only logs, so the schema stays as first created.
      Log.v(logTag, "Upgrading parameter database from version " + oldVersion + " to version " + newVersion);
    }
  }

  /**
   * Internal class to store db result
   */
  private static class Item
  {
    /**
     * Wrapping the column value lets a row whose value is null be told apart from no row at all.
     */
    public final String value;

    public Item(String value)
    {
      this.value = value;
    }

  }

  /**
   * Reads at most one row and returns null when there is none or on SQLException; the cursor is
   * closed on every path.
   */
  private Item getStringFromDB(String subject, String key)
  {
    Cursor c = null;
    try
    {
      c = db.query("params", new String[]
      { "value" }, "subject = ? and key = ?", new String[]
      { subject, key }, null, null, null, "1");

      if (c.moveToFirst())
      {
        return new Item(c.getString(0));
      }
    }
    catch (SQLException e)
    {
      Log.e(LOGTAG, "ERROR: ConfigParams SQLDatabase Error!", e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }
    return null;
  }

  private void addSubjectParameters(JSONObject subjectJson) throws JSONException
  {
    // optString yields an empty string for a missing name, key or value, so such entries are
    // stored under empty text rather than skipped.
    String subjectName = subjectJson.optString("name");
    if (subjectName != null)
    {
      JSONArray allEntriesList = subjectJson.optJSONArray("properties");
      if (allEntriesList != null)
      {
        for (int i = 0; i < allEntriesList.length(); ++i)
        {
          JSONObject entry = allEntriesList.getJSONObject(i);
          if (entry != null)
          {
            String key = entry.optString("key");
            if (key != null)
            {
              String value = entry.optString("value");
              setParameter(subjectName, key, value);
            }
          }
        }
      }
    }
  }

  
  /**
   * Takes effect on the next lookup and is not persisted.
   */
  public void putOverrideValue(ResourceKey key, String value)
  {
    synchronized(syncObj)
    {
    	overrideValues.put(getResourceName(key.getBundleName(), key.getKeyName()), value); 
    }
  }

public void setTokenRequestReason(TokenRequestReason reason)
{
  setParameter(AuthKey.REASON, reason.toString());
}

public TokenRequestReason getTokenRequestReason()
{
  String reasonAsString = getString(AuthKey.REASON);
  // With nothing stored, initial authentication is reported.
  return reasonAsString != null ? TokenRequestReason.fromString(reasonAsString) : TokenRequestReason.INITAL_AUTHENTICATION;
}

public boolean isTokenFromSimLogon()
{
  return getString(AuthKey.USERNAME).startsWith("sim;");
}

public void setTermsOfUseNotFinished()
{
  setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, Boolean.FALSE.toString());
}

public void setTermsOfUsePending()
{
  setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING, Boolean.TRUE.toString());
}

public boolean isTermsOfUseAcceptanceFinished()
{
  return Boolean.TRUE.toString().equals(getString(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED));
}

public boolean isTermsOfUseAcceptancePending()
{
  return Boolean.TRUE.toString().equals(getString(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING));
}
  
  private String getResourceName(String subject, String key)
  {
    return subject + SUBJECT_KEY_SPACER + key;
  }
  

  /**
   * A table row wins even when its value is null, so resources are consulted only when no row
   * exists; a resource id of 0 means no such resource and gives null.
   */
  private String getStringUncached(String subject, String key)
  {
    
    String value = null;
    Item fromDB = getStringFromDB(subject, key);
    if (fromDB != null)
    {
    	value = fromDB.value;
    }
    else
    {
	      Resources resources = context.getResources();
	      final String resourceName = getResourceName(subject, key);
	      int resourceId = resources.getIdentifier(resourceName, "string", resourcePackageName);
	      if (resourceId == 0)
	      {
	        // -> not found
	      }
	      else
	      {
	        value = resources.getString(resourceId);
	      }
    }
    return value;
  }

/**
 * Only the Arabic language counts as right-to-left here.
 */
public static boolean isLayoutRtl()
{
  boolean isRtl = false;
  try
  {
    Locale locale = Locale.getDefault();
    if (locale != null && locale.getLanguage().equals(new Locale("ar", "", "").getLanguage()))
    {
      isRtl = true;
    }
  }
  catch (Exception ex)
  {
    Log.e(LOGTAG, "Error while checking rtl layout", ex);
  }
  return isRtl;
}

/**
 * Each pair that currently resolves to non-null gets a null-valued row. Later lookups then return
 * null from the table without falling back to resources.
 */
public void clearAuthenticationState()
{

  setParameter(AuthKey.AUTHENTICATED_UNTIL, null);
  setParameter(AuthKey.TOKEN, null);
  setParameter(AuthKey.AUTHENTICATED_SIM_HASH, null);
  setParameter(AuthKey.USERNAME, null);
  setParameter(UserProperty.MSISDN, null);
}

}
