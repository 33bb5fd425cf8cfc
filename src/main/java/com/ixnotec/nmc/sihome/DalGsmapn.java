/*
 * Lets native code list, create, delete, read, change and select GSM access point entries through
 * the telephony carriers content provider. Queries that may return nothing yet are retried up to
 * ten times with a 100 ms pause between them. Rows go back to native code one call at a time
 * through the callback methods, with the caller's pUserData and callback values passed through
 * unchanged. Writes are followed by waitForContent, which blocks the calling thread until a query
 * with a matching condition shows the expected state. Selection conditions are built as SQL text
 * with single quotes doubled, and the SIM's MCC and MNC narrow matches on GSM phones.
 */
package com.ixnotec.nmc.sihome;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.concurrent.Semaphore;

public class DalGsmapn
{
    SIHome       m_sihome;

    /**
     * Table of carrier rows that the enumerate, create, delete and attribute methods query and
     * change.
     */
    public final String URI_CONTENT_TELEPHONY_CARRIERS = "content://telephony/carriers";
    /**
     * Preferred APN entry: reading it gives the active APN name, and updating its apn_id selects
     * an APN.
     */
    public final String URI_CONTENT_TELEPHONY_CARRIERS_PREFERAPN = "content://telephony/carriers/preferapn";
    
    /**
     * Last name selected while the data connection reported connected; resetActive selects it
     * again.
     */
    String    m_apnName; 

    // Native methods
    public native boolean CPPinit();
    /**
     * Reports one APN name to native code for each enumerated row.
     */
    public native void CPPGsmApnCallback( String pAPNName,
    		                              long pUserData, long callback);
    /**
     * Reports one column name and its value for one APN row per call.
     */
    public native void CPPGsmApnVerboseCallback( String pAPNName,
    		                                     String pAttributeName,
                                                 String pAttributeValue,
    		                                     long pUserData, long callback);

    public DalGsmapn(SIHome sihome)
    {
      CPPinit();
      m_sihome = sihome;
    }

    /**
     * Returns null on non-GSM phones, or when the SIM operator string has three characters or
     * fewer; for 310260 it returns 310.
     */
    public String getGSMNetSimMCC()
    {
        // get the mcc of sim
        String mcc = null;
        TelephonyManager tm = (TelephonyManager) m_sihome.getSystemService(Context.
                TELEPHONY_SERVICE);
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM)
        {
            return null;
        }

        String mccmnc = tm.getSimOperator();

        if (mccmnc != null && mccmnc.length() > 3)
        {
            mcc = mccmnc.substring(0, 3);
        }

        return mcc;
    }

    /**
     * Get the MNC of SIM
     */
    public String getGSMNetSimMNC()
    {
        // get the mnc of sim
        String mnc = null;
        TelephonyManager tm = (TelephonyManager) m_sihome.getSystemService(Context.
                TELEPHONY_SERVICE);
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM)
        {
            return null;
        }

        String mccmnc = tm.getSimOperator();
        if (mccmnc != null && mccmnc.length() > 3)
        {
            // Takes everything after the first three characters: 310260 gives 260, and 31026 gives
            // 26.
            mnc = mccmnc.substring(3, mccmnc.length());
        }

        return mnc;
    }

    /**
     * Builds a WHERE clause with the name's single quotes doubled; the closing quote is appended
     * last so both branches end alike. For name a'b, mcc 310 and mnc 26 it yields name='a''b' AND
     * mcc='310' AND mnc='26' AND numeric='31026'. With either code null it yields only
     * name='a''b'. A null name becomes the text null through String.valueOf.
     */
    private String getCondition(String apnName, String mcc, String mnc)
    {
      String condition;

      condition = "name='" + String.valueOf(apnName).replace("'", "''");
      if ( (mcc != null) && (mnc != null) )
      {
         condition = condition.concat("' AND " + 
                                      "mcc='" + mcc + "' AND " +
                                      "mnc='" + mnc + "' AND " +
                                      "numeric='" + mcc + mnc);
      }
      condition = condition.concat("'");

      return condition;
    }

    /**
     * Waits briefly before retrying a provider query
     */
    private void pause()
    {
        try
        {
            // Sleeps 100 ms; an interrupt is only logged, and the caller's retry loop carries on.
            Thread.sleep(100, 0);
        }
        catch (InterruptedException e)
        {
           SiLog.e(e.getMessage());
        }
    }

    /**
     * Enumerates all GSM APNs available in Android
     */
    public void JNI_DAL_GSMApnEnumerate( long pUserData, long callback )
    {
       SiLog.enter("JNI_DAL_GSMApnEnumerate");

       int count = 0;
       int retry = 0;
       // Retries while the provider returns no rows. Retry values 0 to 9 pass the test, which
       // allows at most ten queries, with a pause after each empty or null result.
       while ((count == 0) && (retry++ < 10))
       {
          // Only rows with current=1 are listed, and only their name column is fetched, so column
          // index 0 is the name.
          Cursor cursor = m_sihome.getContentResolver().query(
                              Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS),
                              new String[] { "name" },
                              "current=1",
                              null, null);
          if (null != cursor)
          {
             try
             {
                count = cursor.getCount();
                SiLog.d("count = " + count );
                if (cursor.moveToFirst()) 
                {
                   int nameIndex = 0;

                   do
                   {
                      String name = cursor.getString(nameIndex);
                      if (name == null)
                      {
                         // A null name is sent as an empty string, so native code never receives
                         // null.
                         name = "";
                      }

                      SiLog.i("JNI_DAL_GSMApnEnumerate - " + "enumerating: " + name + 
                                           " pUserData: " + pUserData +
                                           " callback: " + callback);

                      CPPGsmApnCallback( name, pUserData, callback );
                   }
                   while (cursor.moveToNext()); 
                }
             } 
             finally
             {
                cursor.close();
             }
          }
          if ( count == 0 )
          {
             pause();
          }
       }

       SiLog.exit("JNI_DAL_GSMApnEnumerate count=" + count + " retry=" + retry);
    }

    /**
     * Enumerate all GSM APNs available in Android with verbose additional parameters
     */
    public void JNI_DAL_GSMApnEnumerateVerbose( long pUserData, long callback )
    {
       SiLog.enter("JNI_DAL_GSMApnEnumerateVerbose");

       int count = 0;
       int retry = 0;
       // Uses the same retry scheme as JNI_DAL_GSMApnEnumerate, but reports every column of each
       // row.
       while ((count == 0) && (retry++ < 10))
       {
          Cursor cursor = m_sihome.getContentResolver().query(
                                 Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS),
                                 new String[] { "*" },
                                 "current=1",
                                 null, null);
          if (null != cursor)
          {
             try
             {
                String columnName;
                String columnValue;
                int colCount = cursor.getColumnCount();
                // The name column is looked up by name because the * projection follows the
                // provider's own column order.
                int nameIndex = cursor.getColumnIndex("name");

                count = cursor.getCount();
                SiLog.d("count = " + count );
                if (cursor.moveToFirst()) 
                {
                   do
                   {
                      String name = cursor.getString(nameIndex);
                      if (name == null)
                      {
                         name = "";
                      }

                      SiLog.d("JNI_DAL_GSMApnEnumerate - " + "(" + colCount + ") enumerating: " + name );
                      // One callback is made per column, so a row with N columns produces N calls,
                      // each tagged with that row's name.
                      for ( int i = 0; i < colCount; i++ )
                      {
                         columnName = cursor.getColumnName(i);
                         if (columnName == null)
                         {
                            columnName = "";
                         }
                         columnValue = cursor.getString(i);
                         if (columnValue == null)
                         {
                            columnValue = "";
                         }

                         if ( columnName.equals("apn") )
                         {
                            // Report the apn column under the attribute name used by callers
                            columnName = "GPRSInfoAccessPointName";
                         }

                         SiLog.i("[" + columnName + "] = '" + columnValue + 
                                              "' name: " + name +
                                              " pUserData: " + pUserData +
                                              " callback: " + callback);

                         CPPGsmApnVerboseCallback( name, 
                                      columnName, columnValue, pUserData, callback );
                      }
                   }
                   while (cursor.moveToNext()); 
                }
             } 
             finally
             {
                cursor.close();
             }
             SiLog.exit("JNI_DAL_GSMApnEnumerateVerbose");
          }
          if ( count == 0 )
          {
             pause();
          }
       }
    }

    /**
     * activate an APNs in Android
     */
    public boolean JNI_DAL_GSMApnSetActive(String apnName)
    {
       // Selection happens first. The name is remembered only if selection succeeded and the data
       // connection then reports connected. The non-short-circuit & queries the connection state
       // even when rv is false.
       boolean rv = setActive(apnName);

       if ( ("connected".equalsIgnoreCase( 
    		             m_sihome.m_dalDataConnection.JNI_DAL_DataConnectionGetState())) 
    		            & rv )
       {
    	   m_apnName = apnName;
       }

       return rv;
    }

    public boolean resetActive()
    {
        // Without a remembered name, nothing is selected and false is returned.
        if (m_apnName == null)
            return false;
         
        return setActive(m_apnName);
    }

    /**
     * Looks up the _id of the current row with this name and writes it as apn_id to the preferred
     * APN entry. It then waits until that entry reports the same _id, and sleeps one second at a
     * time for up to ten rounds while the data connection still reports connected. Returns false
     * at once if the update changes no row, and false after ten empty lookups.
     */
    public boolean setActive(String apnName)
    {
       SiLog.enter("In: JNI_DAL_GSMApnSetActive - apnName=" + apnName);
       boolean retval = false;
       String id = null;
       Uri uri = null;

       int count = 0;
       int retry = 0;
       while ((count == 0) && (retry++ < 10))
       { 
         Cursor cursor = m_sihome.getContentResolver().query(
                                 Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS),
                                 new String[] { "_id" }, 
                                 "name='" + String.valueOf(apnName).replace("'", "''") + "' AND current=1", 
                                 null, null);
         if( null != cursor)
         {
            try
            {
               count = cursor.getCount();
               SiLog.d("count = " + count );
               if (cursor.moveToFirst()) 
               {
                   id = cursor.getString(0);
                   uri = Uri.parse( URI_CONTENT_TELEPHONY_CARRIERS_PREFERAPN );
                   ContentResolver resolver = m_sihome.getContentResolver();
                   ContentValues values = new ContentValues(); 
                   values.put("apn_id", id ); 
                   int num = resolver.update(uri,values, null, null);
                   if (num > 0) 
                   {
                       retval = true;
                   }
                   else
                   {
                      SiLog.e("Out: JNI_DAL_GSMApnSetActive - failed");
                      return false;
                   }
               }
            } 
            finally
            {
               cursor.close();
            }
         }
         if ( count == 0 )
         {
            pause();
         }
       }

       if ( retval )
       {
          // Synchronize 
          SiLog.d ("     JNI_DAL_GSMApnSetActive - waiting") ; 
          waitForContent( true, "_id=" + id, uri );

          // Wait up to 10 seconds while the data connection still reports connected
          int i = 0;
          // i++ < 10 allows sleeps for i values 0 to 9; the loop ends early once the state text
          // differs from connected, ignoring case.
          while ( (i++ < 10) && 
                  ("connected".equalsIgnoreCase( 
                    m_sihome.m_dalDataConnection.JNI_DAL_DataConnectionGetState())) )
          {
             try 
             {
                 Thread.sleep( 1 * 1000 );
             } 
             catch (InterruptedException e)
             {
                 e.printStackTrace();
             }
          }

          SiLog.exit("Out: JNI_DAL_GSMApnSetActive - true");
          return true;
       }
       else
       {
          SiLog.e("Out: JNI_DAL_GSMApnSetActive - failed" );
          return false;
       }
    }

    /**
     * Reads the name of the preferred APN. An empty result is retried up to ten times, after which
     * an empty string is returned rather than null.
     */
    public String JNI_DAL_GSMApnGetActive()
    {
      SiLog.enter("JNI_DAL_GSMApnGetActive");

      int count = 0;
      int retry = 0;
      while ((count == 0) && (retry++ < 10))
      {
         Cursor cursor = m_sihome.getContentResolver().query(
                                 Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS_PREFERAPN),
                                 new String[] { "name" }, 
                                 null, null, null);
         if (null != cursor)
         {
            try
            {
               count = cursor.getCount();
               SiLog.d("count = " + count );
               if (cursor.moveToFirst()) 
               {
                 SiLog.exit("JNI_DAL_GSMApnGetActive returning " + 
                                                               cursor.getString(0));
                 return cursor.getString(0);
               }
            } 
            finally
            {
               cursor.close();
            }
         }
         if ( count == 0 )
         {
            pause();
         }
      }

      SiLog.exit("JNI_DAL_GSMApnGetActive returning empty string");
      return "";
    }

    public boolean JNI_DAL_GSMApnCreateAPN( String apnName )
    {
      SiLog.enter("JNI_DAL_GSMApnCreateAPN with " + apnName ); 

      int count = 0;
      int retry = 0;
      // Runs two existence checks, each followed by a 100 ms pause when nothing matches, since
      // count stays at 0. Any current row with this name ends the method with true, and nothing is
      // inserted.
      while ((count == 0) && (retry++ < 2))
      {
         // check whether already exist or not
         Cursor cursor = m_sihome.getContentResolver().query(
                                 Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS), 
                                 new String[] { "*" }, 
                                 "name='" + String.valueOf(apnName).replace("'", "''") + "' AND current=1", 
                                 null, null);
         if (null != cursor)
         {
             if (cursor.getCount() > 0)
             {
                 SiLog.e("JNI_DAL_GSMApnCreateAPN failed 1, count=" + cursor.getCount()); 
                 cursor.close();
                 return true;
             }
             cursor.close();
         }
         if ( count == 0 )
         {
            pause();
         }
      }

      // create an APN
      ContentValues values = new ContentValues();
      values.put("name", apnName );
      values.put("apn", " "); // default value

      // When either code is null, getCondition matches on name alone in the wait below.
      String mcc = getGSMNetSimMCC();
      String mnc = getGSMNetSimMNC();
      values.put("mcc", mcc);
      values.put("mnc", mnc);
      values.put("numeric", (mcc == null || mnc == null) ? null : mcc + mnc);
      values.put("current", 1 ); 

      Uri uri = Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS);
      Uri rowUri= m_sihome.getContentResolver().insert(uri,values);
      boolean result;
      if (rowUri== null) 
      {
          SiLog.e("JNI_DAL_GSMApnCreateAPN failed 2");
          result = false;
      }
      else
      {
          // Synchronize 
          SiLog.d ("     JNI_DAL_GSMApnCreateAPN - waiting") ; 
          // Blocks until a row matching the name and codes appears in the carriers table.
          waitForContent( true, getCondition(apnName, mcc, mnc), uri );

          SiLog.exit("JNI_DAL_GSMApnCreateAPN success");
          result = true; 
      }
      return result;
    }

    /**
     * Deletes the rows matching getCondition and returns false when none were removed; otherwise
     * it waits until no row matches and returns true.
     */
    public boolean JNI_DAL_GSMApnDeleteAPN( String apnName )
    {
      SiLog.enter("JNI_DAL_GSMApnDeleteAPN with " + apnName );
       
      Uri uri = Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS);

      String mcc = getGSMNetSimMCC();
      String mnc = getGSMNetSimMNC();

      int num = m_sihome.getContentResolver().delete(
                        uri, getCondition(apnName, mcc, mnc), null);
      boolean result;
      if (num == 0)
      {
    	 SiLog.exit("JNI_DAL_GSMApnDeleteAPN failed");
         result = false;
      }
      else
      {
         // Synchronize 
         SiLog.d ("     JNI_DAL_GSMApnDeleteAPN - waiting") ; 
         waitForContent( false, getCondition(apnName, mcc, mnc), uri );

         SiLog.exit("JNI_DAL_GSMApnDeleteAPN success");
         result = true; 
      }
      return result;
    }

    /**
     * Returns the named column of the first current row with this name. It returns an empty string
     * when no row matches, when the cursor is null, or when the query throws, for instance on an
     * unknown column name. GPRSInfoAccessPointName is read from the apn column, matching the
     * renaming in JNI_DAL_GSMApnEnumerateVerbose.
     */
    public String JNI_DAL_GSMApnGetAttribute( String apnName, String attributeName  )
    {
       SiLog.enter("JNI_DAL_GSMApnGetAttribute with " + apnName + ", " + attributeName ); 

       try
       {
          String key;
          if (attributeName.equals("GPRSInfoAccessPointName") )
          {
             key = "apn"; 
          }
          else
          {
             key = attributeName; 
          }

          Cursor cursor = m_sihome.getContentResolver().query(
                 Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS), 
                 new String[] { key }, 
                 "name='" + String.valueOf(apnName).replace("'", "''") + "' AND current=1", 
                 null, null );
          if(null != cursor)
          {
             SiLog.d("cursor count = " + cursor.getCount()); 
             try 
             {
                if (cursor.moveToFirst()) 
                {
                   SiLog.exit("JNI_DAL_GSMApnGetAttribute returning '" + 
                                                               cursor.getString(0) + "'");
                   return cursor.getString(0);
                }
             }
             finally 
             {
                  cursor.close();
             }
          }
       }
       catch (Exception e) 
       {
           SiLog.e("JNI_DAL_GSMApnGetAttribute failed: " + e.toString() +
                                         " : " + e.getMessage());
       } 

       SiLog.exit("JNI_DAL_GSMApnGetAttribute returning empty");
       return "";
    }

    /**
     * Updates one column of the rows matching getCondition, with the same
     * GPRSInfoAccessPointName-to-apn mapping. Returns false when no row changes or when the update
     * throws.
     */
    public boolean JNI_DAL_GSMApnSetAttribute( String apnName, 
                                              String attributeName,
                                              String attributeValue )
    {
      SiLog.enter("JNI_DAL_GSMApnSetAttribute with " + apnName +
                                    	          ", " + attributeName +
                                                  ", " + attributeValue );

      Uri uri = Uri.parse(URI_CONTENT_TELEPHONY_CARRIERS);

      String mcc = getGSMNetSimMCC();
      String mnc = getGSMNetSimMNC();

      String key=attributeName;

      try 
      {
          if (key.equals("GPRSInfoAccessPointName") )
          {
            key = "apn";
          }

          ContentValues resolverValues = new ContentValues();
          resolverValues.put(key, attributeValue);

          int num = m_sihome.getContentResolver().update(
                        uri,
                        resolverValues,
                        getCondition(apnName, mcc, mnc), 
                        null);
          if (num == 0) 
          { 
            SiLog.i("JNI_DAL_GSMApnSetAttribute failed 1"); 
            return false; 
          }
      }
      catch (Exception e) 
      {
          SiLog.e("JNI_DAL_GSMApnSetAttribute failed 2"); 
          return false; 
      }
      
      // Synchronize 
      SiLog.d ("     JNI_DAL_GSMApnSetAttribute - waiting") ; 

      // Waits for a row that holds the new value (NULL for null) and the name and codes it has
      // after the update: a new name alone, or the name alone when a code changes; for key apn and
      // value x, the clause starts apn='x' AND name=.
      boolean codeChanged = key.equals("mcc") || key.equals("mnc") || key.equals("numeric");
      waitForContent( true, 
                  key + (attributeValue == null ? " IS NULL" : "='" + attributeValue.replace("'", "''") + "'")
                  + (key.equals("name") ? "" : " AND " + getCondition(apnName, codeChanged ? null : mcc, mnc)),
                  uri );

      SiLog.exit("JNI_DAL_GSMApnSetAttribute success");
      return true;
    }

    /**
     * Does nothing when SIHome.m_handler is null; otherwise it returns only after the observer
     * sees the expected state, with no timeout.
     */
    public void waitForContent(boolean shouldExist, String condition, Uri uri)
    {
        if ( null != SIHome.m_handler)
        {
            // Create the content sync observer. This will block until the content 
            // matches the expected state.
            ContentSyncObserver syncObs = new ContentSyncObserver( SIHome.m_handler );
            syncObs.set(shouldExist, condition, uri);
        }
    }

    /**
     * One-shot observer used for a single set call. The calling thread waits on the semaphore
     * while onChange checks the condition, first through one direct call and then on each
     * notification delivered through the handler.
     */
    class ContentSyncObserver extends ContentObserver
    {
        /**
         * Starts with no permits, so acquire waits for the release made in onChange.
         */
        Semaphore m_semaphore;
        boolean   m_shouldExist;
        Uri       m_uri;
        /**
         * Keeps onChange from querying before set has stored the condition, and is cleared once
         * the state is found so later notifications release nothing more.
         */
        boolean   m_initialized = false;
        String    m_condition;

        public ContentSyncObserver(Handler handler)
        {
            super(handler);
        }

        public void set(boolean shouldExist, String condition, Uri uri)
        {
           m_semaphore = new Semaphore(0);

           m_shouldExist = shouldExist;
           m_condition   = condition;
           m_uri         = uri;
           m_initialized = true;

           // Passing true also watches descendant URIs, so changes to rows under the table trigger
           // onChange as well.
           m_sihome.getContentResolver().registerContentObserver( 
                                    m_uri, true, this );
           try
           {
              // Checking once before waiting covers a state reached before registration; a release
              // here leaves a permit that acquire takes at once.
              this.onChange(false);
              m_semaphore.acquire();
           }
           catch ( InterruptedException ex )
           {
                   SiLog.e("Error in SMSMonitorsMutex.acquire(); -> " + ex.getMessage());
           }
           // Unregistered after the wait ends, including after an interrupt.
           m_sihome.getContentResolver().unregisterContentObserver(this);

           m_semaphore = null;
        }

        @Override public void onChange(boolean selfChange)
        {
            boolean found = false;
            if (m_initialized)
            {
                Cursor cursor = 
                    m_sihome.getContentResolver().query( 
                      m_uri, new String[] { "*" }, m_condition, null, null );
                if(null != cursor)
                {
                    try 
                    {
                        // found is set when a row exists and one is expected, or when no row
                        // exists and absence is expected; a null cursor counts as not found.
                        if (cursor.moveToFirst())
                        { 
                            if (m_shouldExist)
                            { 
                                found = true;
                            }
                        }
                        else
                        { 
                            if (!m_shouldExist)
                            {
                                found = true; 
                            }
                        }
                    }
                    finally 
                    {
                            cursor.close();
                    }
                }
            }

            if (found)
            {
               m_initialized = false;
               if (m_semaphore != null)
               {
                   SiLog.d("Releasing mutex for content semaphore");
                   m_semaphore.release();
               }
            }
        }
    }
}
