/*
 * Keeps an in-memory set of regex rules mirrored from the regex table and tests message text
 * against them. init or initSynchronous must run first, since they set sDataHandler, which add and
 * remove use. load clears the set and refills it from the table while holding the set's lock. add
 * and remove write to the table first and change the set only when the database reports an
 * affected row. matches normalizes the text and returns true when any pattern matches it whole,
 * compiling each pattern once, on first use.
 */
package com.quadeno.callsmsblocker.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.db.RegexDataHandler;
import com.quadeno.callsmsblocker.db.SQLiteQuery;
import com.quadeno.callsmsblocker.util.Commons;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
  private static RegexDataHandler sDataHandler;
  private static final String     TAG = "Regex";

  /**
   * Guarded by its own monitor. Regex does not override equals or hashCode, so two objects with
   * the same string are kept as separate entries.
   */
  private static HashSet<Regex>   sRegexSet = new HashSet<Regex>();
  private Pattern                 mPattern;

  private String                  mRegex;

  public static synchronized void add(String regex) {
    if (TextUtils.isEmpty(regex)) {
      return;
    }

    // The set changes only when the insert returns a positive row id.
    if (sDataHandler.insert(regex) > 0) {
      synchronized (sRegexSet) {
        sRegexSet.add(new Regex(regex));
      }
    }
  }

  public Regex(String regex) {
    mRegex = regex;
    mPattern = null;
  }

  /**
   * Loading runs on a low-priority background thread, so until that thread takes the set's lock,
   * matches still sees the set's earlier contents.
   */
  public static void init(final Context context) {
    sDataHandler = new RegexDataHandler(context);
    Thread myThread = new Thread(new Runnable() {
      @Override
      public void run() {
        load(context);
      }
    });
    myThread.setPriority(Thread.MIN_PRIORITY);
    myThread.start();
  }

  /**
   * Loads on the calling thread and returns only when the set is filled.
   */
  public static void initSynchronous(final Context context) {
    load(context);
  }

  private static void load(Context context) {
    sDataHandler = new RegexDataHandler(context);

    // The set is locked, cleared and then filled from the regex table.
    synchronized (sRegexSet) {
      sRegexSet.clear();
      SQLiteQuery rgxQuery = new SQLiteQuery.Builder()
          .select("regex")
          .from("regex")
          .build();

      for (String regex : sDataHandler.execute(rgxQuery)) {
        sRegexSet.add(new Regex(regex));
      }
    }
  }

  public static boolean matches(String text) {
    // Text is lowercased with the Vietnamese locale before matching, so a pattern that spells out
    // uppercase letters only matches if it ignores case itself.
    text = text.toLowerCase(Commons.LOCALE_VI);
    text = StringUtils.removeSpecCharsInMsgContent(text);
    if (TextUtils.isEmpty(text)) {
      Log.e(TAG, "After remove spec chars - text is null.");
      return false;
    }

    synchronized (sRegexSet) {
      for (Regex rgx : sRegexSet) {
        try {
          Pattern p = rgx.getPattern();
          Matcher m = p.matcher(text);
          // matches() needs the whole text to fit: pattern "win" fails on "you win", while
          // ".*win.*" succeeds.
          if (m.matches()) {
            return true;
          }

        } catch (Exception e) {
          // A pattern that failed to compile leaves getPattern returning null, so matcher throws
          // here; the error is logged and the loop goes on to the next pattern.
          Log.e(TAG, e.toString());
        }
      }

      return false;
    }
  }

  public static synchronized void remove(String regex) {
    if (TextUtils.isEmpty(regex)) {
      return;
    }

    // The rule text is quoted with sqlEscapeString before it goes into the where clause.
    if (sDataHandler.delete("regex=" + DatabaseUtils.sqlEscapeString(regex), null) > 0) {
      // remove in RAM
      synchronized (sRegexSet) {
        Iterator<Regex> iter = sRegexSet.iterator();
        while (iter.hasNext()) {
          // Case is ignored here, and every matching copy is removed, as the database delete does.
          if (iter.next().mRegex.equalsIgnoreCase(regex)) {
            iter.remove();
          }
        }
      }
    }
  }

  /**
   * On a compile failure the error is logged and mPattern stays null, so the next call tries to
   * compile again.
   */
  public Pattern getPattern() {
    if (mPattern == null) {
      try {
        mPattern = Pattern.compile(mRegex);
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
    }

    return mPattern;
  }

  public String getRegex() {
    return mRegex;
  }
}
