/*
 * Stores and loads Styling rows in the SQLite table `styling` through Room. The constructor builds
 * four reusable statement helpers on the shared database handle: insert, delete by id, update, and
 * delete all. insert, delete, update and deleteAllStylings each run their helper inside a
 * transaction. getAllStylings reads the whole table with a cursor and rebuilds Styling objects
 * column by column. On both paths, nullable strings map to SQL NULL, the nullable Boolean
 * dark-mode flag is stored as 1, 0 or NULL, and the EventApp value is turned into a string and
 * back through one Converters instance.
 */
package at.fenvaria.eventbert.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.fenvaria.eventbert.data.EventApp;
import at.fenvaria.eventbert.data.Styling;
import at.fenvaria.eventbert.database.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StylingDao_Impl extends StylingDao {
  // Database handle shared by every helper and method; each adapter and the shared statement is
  // bound to it in the constructor, and each public method first asserts it is not inside a
  // suspending transaction.
  private final RoomDatabase __db;

  // Insert helper using INSERT OR REPLACE, so a Styling that clashes with an existing row on a key
  // or unique constraint replaces that row instead of making the insert fail.
  private final EntityInsertionAdapter<Styling> __insertionAdapterOfStyling;

  // One converter instance serves both directions: eventAppToString when binding the eventApp
  // column on insert and update, stringToEventApp when reading rows back.
  private final Converters __converters = new Converters();

  // Delete helper that matches rows only by id, so every other field of the passed Styling is
  // ignored when deleting.
  private final EntityDeletionOrUpdateAdapter<Styling> __deletionAdapterOfStyling;

  // Update helper using UPDATE OR ABORT, so a constraint violation aborts the statement with an
  // error instead of replacing or skipping rows.
  private final EntityDeletionOrUpdateAdapter<Styling> __updateAdapterOfStyling;

  // Parameterless statement that clears the whole table; deleteAllStylings acquires it and must
  // release it back after each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStylings;

  public StylingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStyling = new EntityInsertionAdapter<Styling>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes placeholder indices 1 to 22 used by bind below; adding or
        // moving a column means changing this list and every bind index in step, here and in the
        // update adapter.
        return "INSERT OR REPLACE INTO `styling` (`id`,`title`,`navBarTintColor`,`navBarBackgroundColor`,`navBarTitleColor`,`navBarTitleFontSize`,`tabBarTintColor`,`tabBarBackgroundColor`,`tabBarBarTintColor`,`tabBarItemTextColor`,`tabBarItemFontSize`,`agendaEventTextColor`,`agendaEventTextSize`,`agendaHourHeight`,`splashScreenBackgroundColor`,`splashScreenLogo`,`settingsButtonColor`,`statusBarDarkMode`,`onboardingBackgroundColor`,`onboardingTitleColor`,`onboardingTextColor`,`eventApp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Styling value) {
        // The id is a primitive long, so it is bound directly without a null check; index 1
        // matches the first listed column.
        stmt.bindLong(1, value.getId());
        // Each nullable string field is checked first so a null value becomes SQL NULL through
        // bindNull rather than being passed to bindString; the same pattern repeats for every
        // string column.
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getNavBarTintColor() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNavBarTintColor());
        }
        if (value.getNavBarBackgroundColor() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNavBarBackgroundColor());
        }
        if (value.getNavBarTitleColor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNavBarTitleColor());
        }
        // Font sizes, text size and hour height come back as primitive ints and are bound as longs
        // with no null case.
        stmt.bindLong(6, value.getNavBarTitleFontSize());
        if (value.getTabBarTintColor() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTabBarTintColor());
        }
        if (value.getTabBarBackgroundColor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTabBarBackgroundColor());
        }
        if (value.getTabBarBarTintColor() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTabBarBarTintColor());
        }
        if (value.getTabBarItemTextColor() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTabBarItemTextColor());
        }
        stmt.bindLong(11, value.getTabBarItemFontSize());
        if (value.getAgendaEventTextColor() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAgendaEventTextColor());
        }
        stmt.bindLong(13, value.getAgendaEventTextSize());
        stmt.bindLong(14, value.getAgendaHourHeight());
        if (value.getSplashScreenBackgroundColor() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSplashScreenBackgroundColor());
        }
        if (value.getSplashScreenLogo() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSplashScreenLogo());
        }
        if (value.getSettingsButtonColor() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getSettingsButtonColor());
        }
        // The Boolean is three-valued: null is stored as NULL, true as 1 and false as 0, so for
        // example a Styling with dark mode false writes 0 into column 18.
        final Integer _tmp;
        if (value.getStatusBarDarkMode() == null) {
          _tmp = null;
        } else {
          _tmp = value.getStatusBarDarkMode() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp);
        }
        if (value.getOnboardingBackgroundColor() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getOnboardingBackgroundColor());
        }
        if (value.getOnboardingTitleColor() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getOnboardingTitleColor());
        }
        if (value.getOnboardingTextColor() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOnboardingTextColor());
        }
        // The EventApp is stored as whatever string the converter returns; a null result from the
        // converter is written as NULL in column 22.
        final String _tmp_1 = __converters.eventAppToString(value.getEventApp());
        if (_tmp_1 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_1);
        }
      }
    };
    // Delete helper; its single placeholder is the id, so deleting a Styling whose id has no row
    // removes nothing and raises no error.
    this.__deletionAdapterOfStyling = new EntityDeletionOrUpdateAdapter<Styling>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `styling` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Styling value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update helper that rewrites every column of the row found by id.
    this.__updateAdapterOfStyling = new EntityDeletionOrUpdateAdapter<Styling>(__db) {
      @Override
      public String createQuery() {
        // There are 23 placeholders: 22 SET values in the same order as the insert, plus the WHERE
        // id at index 23; setting `id` to the same value keeps the key unchanged.
        return "UPDATE OR ABORT `styling` SET `id` = ?,`title` = ?,`navBarTintColor` = ?,`navBarBackgroundColor` = ?,`navBarTitleColor` = ?,`navBarTitleFontSize` = ?,`tabBarTintColor` = ?,`tabBarBackgroundColor` = ?,`tabBarBarTintColor` = ?,`tabBarItemTextColor` = ?,`tabBarItemFontSize` = ?,`agendaEventTextColor` = ?,`agendaEventTextSize` = ?,`agendaHourHeight` = ?,`splashScreenBackgroundColor` = ?,`splashScreenLogo` = ?,`settingsButtonColor` = ?,`statusBarDarkMode` = ?,`onboardingBackgroundColor` = ?,`onboardingTitleColor` = ?,`onboardingTextColor` = ?,`eventApp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Styling value) {
        // Indices 1 to 22 are bound exactly as in the insert adapter, including the null checks,
        // the 1/0/NULL flag and the converted EventApp, and must stay aligned with the SET list
        // above.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getNavBarTintColor() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNavBarTintColor());
        }
        if (value.getNavBarBackgroundColor() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNavBarBackgroundColor());
        }
        if (value.getNavBarTitleColor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNavBarTitleColor());
        }
        stmt.bindLong(6, value.getNavBarTitleFontSize());
        if (value.getTabBarTintColor() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTabBarTintColor());
        }
        if (value.getTabBarBackgroundColor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTabBarBackgroundColor());
        }
        if (value.getTabBarBarTintColor() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTabBarBarTintColor());
        }
        if (value.getTabBarItemTextColor() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTabBarItemTextColor());
        }
        stmt.bindLong(11, value.getTabBarItemFontSize());
        if (value.getAgendaEventTextColor() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAgendaEventTextColor());
        }
        stmt.bindLong(13, value.getAgendaEventTextSize());
        stmt.bindLong(14, value.getAgendaHourHeight());
        if (value.getSplashScreenBackgroundColor() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSplashScreenBackgroundColor());
        }
        if (value.getSplashScreenLogo() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSplashScreenLogo());
        }
        if (value.getSettingsButtonColor() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getSettingsButtonColor());
        }
        final Integer _tmp;
        if (value.getStatusBarDarkMode() == null) {
          _tmp = null;
        } else {
          _tmp = value.getStatusBarDarkMode() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp);
        }
        if (value.getOnboardingBackgroundColor() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getOnboardingBackgroundColor());
        }
        if (value.getOnboardingTitleColor() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getOnboardingTitleColor());
        }
        if (value.getOnboardingTextColor() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOnboardingTextColor());
        }
        final String _tmp_1 = __converters.eventAppToString(value.getEventApp());
        if (_tmp_1 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_1);
        }
        // The id is bound a second time for the WHERE clause, so the row is located by the
        // object's own id; if no row has that id, nothing is changed.
        stmt.bindLong(23, value.getId());
      }
    };
    // Shared statement with no parameters that deletes every row of the table.
    this.__preparedStmtOfDeleteAllStylings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM styling";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Styling styling) {
    // Checks that this is not running inside a suspending transaction; the write then runs in its
    // own transaction, which nests into any transaction the caller already has open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replacing row; setTransactionSuccessful is reached
      // only if this call does not throw.
      long _result = __insertionAdapterOfStyling.insertAndReturnId(styling);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs whether or not the insert succeeded: it commits when the transaction was marked
      // successful and rolls back otherwise.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Styling styling) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, but this method discards it, so callers cannot
      // tell whether a row matched.
      __deletionAdapterOfStyling.handle(styling);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Styling styling) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, the count of changed rows is discarded; an id with no row leaves the table
      // as it was.
      __updateAdapterOfStyling.handle(styling);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllStylings() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in the finally block
    // after endTransaction, so it goes back to the shared helper even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStylings.acquire();
    __db.beginTransaction();
    try {
      // Removes all rows; on an empty table this simply affects zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllStylings.release(_stmt);
    }
  }

  @Override
  public List<Styling> getAllStylings() {
    // Reads every row with no filter or order, so the list follows whatever order SQLite returns.
    final String _sql = "SELECT * FROM styling";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the read runs to the end once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; getColumnIndexOrThrow throws
      // if a column is missing, so renaming a column in the table breaks reading until these names
      // change too.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfNavBarTintColor = CursorUtil.getColumnIndexOrThrow(_cursor, "navBarTintColor");
      final int _cursorIndexOfNavBarBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "navBarBackgroundColor");
      final int _cursorIndexOfNavBarTitleColor = CursorUtil.getColumnIndexOrThrow(_cursor, "navBarTitleColor");
      final int _cursorIndexOfNavBarTitleFontSize = CursorUtil.getColumnIndexOrThrow(_cursor, "navBarTitleFontSize");
      final int _cursorIndexOfTabBarTintColor = CursorUtil.getColumnIndexOrThrow(_cursor, "tabBarTintColor");
      final int _cursorIndexOfTabBarBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "tabBarBackgroundColor");
      final int _cursorIndexOfTabBarBarTintColor = CursorUtil.getColumnIndexOrThrow(_cursor, "tabBarBarTintColor");
      final int _cursorIndexOfTabBarItemTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "tabBarItemTextColor");
      final int _cursorIndexOfTabBarItemFontSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tabBarItemFontSize");
      final int _cursorIndexOfAgendaEventTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaEventTextColor");
      final int _cursorIndexOfAgendaEventTextSize = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaEventTextSize");
      final int _cursorIndexOfAgendaHourHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaHourHeight");
      final int _cursorIndexOfSplashScreenBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "splashScreenBackgroundColor");
      final int _cursorIndexOfSplashScreenLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "splashScreenLogo");
      final int _cursorIndexOfSettingsButtonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "settingsButtonColor");
      final int _cursorIndexOfStatusBarDarkMode = CursorUtil.getColumnIndexOrThrow(_cursor, "statusBarDarkMode");
      final int _cursorIndexOfOnboardingBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingBackgroundColor");
      final int _cursorIndexOfOnboardingTitleColor = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingTitleColor");
      final int _cursorIndexOfOnboardingTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingTextColor");
      final int _cursorIndexOfEventApp = CursorUtil.getColumnIndexOrThrow(_cursor, "eventApp");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<Styling> _result = new ArrayList<Styling>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Styling _item;
        final long _tmpId;
        // The id and the int columns are read without a null check because the matching Styling
        // fields are primitives.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTitle;
        // Each nullable string column is checked with isNull first so SQL NULL becomes a Java
        // null; the pattern repeats for every string column below.
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpNavBarTintColor;
        if (_cursor.isNull(_cursorIndexOfNavBarTintColor)) {
          _tmpNavBarTintColor = null;
        } else {
          _tmpNavBarTintColor = _cursor.getString(_cursorIndexOfNavBarTintColor);
        }
        final String _tmpNavBarBackgroundColor;
        if (_cursor.isNull(_cursorIndexOfNavBarBackgroundColor)) {
          _tmpNavBarBackgroundColor = null;
        } else {
          _tmpNavBarBackgroundColor = _cursor.getString(_cursorIndexOfNavBarBackgroundColor);
        }
        final String _tmpNavBarTitleColor;
        if (_cursor.isNull(_cursorIndexOfNavBarTitleColor)) {
          _tmpNavBarTitleColor = null;
        } else {
          _tmpNavBarTitleColor = _cursor.getString(_cursorIndexOfNavBarTitleColor);
        }
        final int _tmpNavBarTitleFontSize;
        _tmpNavBarTitleFontSize = _cursor.getInt(_cursorIndexOfNavBarTitleFontSize);
        final String _tmpTabBarTintColor;
        if (_cursor.isNull(_cursorIndexOfTabBarTintColor)) {
          _tmpTabBarTintColor = null;
        } else {
          _tmpTabBarTintColor = _cursor.getString(_cursorIndexOfTabBarTintColor);
        }
        final String _tmpTabBarBackgroundColor;
        if (_cursor.isNull(_cursorIndexOfTabBarBackgroundColor)) {
          _tmpTabBarBackgroundColor = null;
        } else {
          _tmpTabBarBackgroundColor = _cursor.getString(_cursorIndexOfTabBarBackgroundColor);
        }
        final String _tmpTabBarBarTintColor;
        if (_cursor.isNull(_cursorIndexOfTabBarBarTintColor)) {
          _tmpTabBarBarTintColor = null;
        } else {
          _tmpTabBarBarTintColor = _cursor.getString(_cursorIndexOfTabBarBarTintColor);
        }
        final String _tmpTabBarItemTextColor;
        if (_cursor.isNull(_cursorIndexOfTabBarItemTextColor)) {
          _tmpTabBarItemTextColor = null;
        } else {
          _tmpTabBarItemTextColor = _cursor.getString(_cursorIndexOfTabBarItemTextColor);
        }
        final int _tmpTabBarItemFontSize;
        _tmpTabBarItemFontSize = _cursor.getInt(_cursorIndexOfTabBarItemFontSize);
        final String _tmpAgendaEventTextColor;
        if (_cursor.isNull(_cursorIndexOfAgendaEventTextColor)) {
          _tmpAgendaEventTextColor = null;
        } else {
          _tmpAgendaEventTextColor = _cursor.getString(_cursorIndexOfAgendaEventTextColor);
        }
        final int _tmpAgendaEventTextSize;
        _tmpAgendaEventTextSize = _cursor.getInt(_cursorIndexOfAgendaEventTextSize);
        final int _tmpAgendaHourHeight;
        _tmpAgendaHourHeight = _cursor.getInt(_cursorIndexOfAgendaHourHeight);
        final String _tmpSplashScreenBackgroundColor;
        if (_cursor.isNull(_cursorIndexOfSplashScreenBackgroundColor)) {
          _tmpSplashScreenBackgroundColor = null;
        } else {
          _tmpSplashScreenBackgroundColor = _cursor.getString(_cursorIndexOfSplashScreenBackgroundColor);
        }
        final String _tmpSplashScreenLogo;
        if (_cursor.isNull(_cursorIndexOfSplashScreenLogo)) {
          _tmpSplashScreenLogo = null;
        } else {
          _tmpSplashScreenLogo = _cursor.getString(_cursorIndexOfSplashScreenLogo);
        }
        final String _tmpSettingsButtonColor;
        if (_cursor.isNull(_cursorIndexOfSettingsButtonColor)) {
          _tmpSettingsButtonColor = null;
        } else {
          _tmpSettingsButtonColor = _cursor.getString(_cursorIndexOfSettingsButtonColor);
        }
        // Reverses the write mapping: NULL gives null, 0 gives false and any other integer gives
        // true, so a stored 1 or 2 both read back as true.
        final Boolean _tmpStatusBarDarkMode;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatusBarDarkMode)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatusBarDarkMode);
        }
        if (_tmp == null) {
          _tmpStatusBarDarkMode = null;
        } else {
          _tmpStatusBarDarkMode = _tmp != 0;
        }
        final String _tmpOnboardingBackgroundColor;
        if (_cursor.isNull(_cursorIndexOfOnboardingBackgroundColor)) {
          _tmpOnboardingBackgroundColor = null;
        } else {
          _tmpOnboardingBackgroundColor = _cursor.getString(_cursorIndexOfOnboardingBackgroundColor);
        }
        final String _tmpOnboardingTitleColor;
        if (_cursor.isNull(_cursorIndexOfOnboardingTitleColor)) {
          _tmpOnboardingTitleColor = null;
        } else {
          _tmpOnboardingTitleColor = _cursor.getString(_cursorIndexOfOnboardingTitleColor);
        }
        final String _tmpOnboardingTextColor;
        if (_cursor.isNull(_cursorIndexOfOnboardingTextColor)) {
          _tmpOnboardingTextColor = null;
        } else {
          _tmpOnboardingTextColor = _cursor.getString(_cursorIndexOfOnboardingTextColor);
        }
        final EventApp _tmpEventApp;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEventApp)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfEventApp);
        }
        // The converter also receives null when the column is NULL; the EventApp it returns in
        // that case is what the Styling gets.
        _tmpEventApp = __converters.stringToEventApp(_tmp_1);
        // The constructor takes eventApp before the three onboarding colors, which differs from
        // the column order, so arguments must follow the Styling constructor and not the table
        // layout.
        _item = new Styling(_tmpId,_tmpTitle,_tmpNavBarTintColor,_tmpNavBarBackgroundColor,_tmpNavBarTitleColor,_tmpNavBarTitleFontSize,_tmpTabBarTintColor,_tmpTabBarBackgroundColor,_tmpTabBarBarTintColor,_tmpTabBarItemTextColor,_tmpTabBarItemFontSize,_tmpAgendaEventTextColor,_tmpAgendaEventTextSize,_tmpAgendaHourHeight,_tmpSplashScreenBackgroundColor,_tmpSplashScreenLogo,_tmpSettingsButtonColor,_tmpStatusBarDarkMode,_tmpEventApp,_tmpOnboardingBackgroundColor,_tmpOnboardingTitleColor,_tmpOnboardingTextColor);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released in finally, so both are freed even when
      // reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no required converter classes; the converter used here is the instance created in the
  // field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
