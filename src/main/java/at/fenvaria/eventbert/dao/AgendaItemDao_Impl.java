/*
 * Reads and writes agenda items in a Room SQLite database. It inserts header rows, content rows
 * and the two cross-reference link tables, and reads headers back together with their linked
 * content. Every public method runs inside its own transaction, which begins after a check that no
 * suspending transaction is active and always ends in a finally block. Reads make two passes over
 * one header cursor. The first pass collects each agendaItemId into a LongSparseArray of empty
 * lists, loadContentForAgendaItems then fills those lists through the
 * AgendaItemContentCrossReference junction, and the second pass builds one AgendaItem per row. A
 * single shared Converters instance turns Calendar values into long timestamps on write and back
 * into Calendars on read.
 */
package at.fenvaria.eventbert.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.fenvaria.eventbert.data.ContentObject;
import at.fenvaria.eventbert.data.agendaitem.AgendaItem;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType;
import at.fenvaria.eventbert.database.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the AgendaItemDao contract over one RoomDatabase; the four insertion adapters built
 * in the constructor and the Converters field are shared by every method and hold no per-call
 * state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgendaItemDao_Impl extends AgendaItemDao {
  // The database every adapter and query runs against; it also supplies the begin, success and end
  // transaction calls that each public method wraps its work in.
  private final RoomDatabase __db;

  // Writes one agendaitem_header row per AgendaItemHeader, flattening the embedded AgendaItemType
  // into the last four columns of the same row.
  private final EntityInsertionAdapter<AgendaItemHeader> __insertionAdapterOfAgendaItemHeader;

  // Writes rows of the content table; it is used only by the two-argument insert, together with
  // the header.
  private final EntityInsertionAdapter<ContentObject> __insertionAdapterOfContentObject;

  // Writes agenda-item-to-content link rows, which are the rows the read path joins through.
  private final EntityInsertionAdapter<AgendaItemContentCrossReference> __insertionAdapterOfAgendaItemContentCrossReference;

  // Writes agenda-item-to-room link rows; none of the read methods in this class query that table.
  private final EntityInsertionAdapter<AgendaItemRoomCrossReference> __insertionAdapterOfAgendaItemRoomCrossReference;

  // Used in both directions: calendarToTimestamp when start and end times are bound, and
  // calendarFromTimestamp when they are read back.
  private final Converters __converters = new Converters();

  public AgendaItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAgendaItemHeader = new EntityInsertionAdapter<AgendaItemHeader>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that collides on a unique key replace the existing row
        // instead of failing. The fourteen placeholders map in order onto bind indexes 1 to 14
        // below, so the column list and the bind calls must change together.
        return "INSERT OR REPLACE INTO `agendaitem_header` (`headerImg`,`deleted`,`agendaItemId`,`mStartTime`,`mEndTime`,`mName`,`mLocation`,`mColor`,`mTextColor`,`mAllDay`,`typeId`,`title`,`color`,`viewtype`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemHeader value) {
        // Nullable strings need an explicit bindNull; bindString is only ever given a non-null
        // value here.
        if (value.getHeaderImg() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHeaderImg());
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // read paths turn any non-zero value back into true.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getId());
        // Start and end times are stored as long timestamps, and on read they are rebuilt into
        // Calendar objects by the same Converters instance.
        stmt.bindLong(4, __converters.calendarToTimestamp(value.getStartTime()));
        stmt.bindLong(5, __converters.calendarToTimestamp(value.getEndTime()));
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLocation());
        }
        // Colours are plain ints stored as SQLite integers, with no conversion.
        stmt.bindLong(8, value.getColor());
        stmt.bindLong(9, value.getTextColor());
        final int _tmp_1;
        _tmp_1 = value.isAllDay() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        // The type is embedded: its id, title, colour and viewtype go into columns 11 to 14 of the
        // header row, not into a separate table.
        final AgendaItemType _tmp_2 = value.getType();
        if (_tmp_2 != null) {
          stmt.bindLong(11, _tmp_2.getTypeId());
          if (_tmp_2.getTitle() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmp_2.getTitle());
          }
          stmt.bindLong(13, _tmp_2.getColor());
          if (_tmp_2.getViewtype() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_2.getViewtype());
          }
        } else {
          // A missing type writes NULL into all four type columns. On read, that all-NULL pattern
          // is exactly what brings the type back as null, so a header without a type keeps it
          // across a round trip.
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
      }
    };
    this.__insertionAdapterOfContentObject = new EntityInsertionAdapter<ContentObject>(__db) {
      @Override
      public String createQuery() {
        // Same replace-on-conflict behaviour as the header insert; the eight placeholders follow
        // the bind indexes 1 to 8 below.
        return "INSERT OR REPLACE INTO `content` (`contentId`,`title`,`contentUrl`,`publishDate`,`unpublishDate`,`category`,`headerImg`,`deleted`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContentObject value) {
        // The content id is bound as a long and is never null, unlike the string columns that
        // follow.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getContentUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentUrl());
        }
        if (value.getPublishDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPublishDate());
        }
        if (value.getUnpublishDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUnpublishDate());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCategory());
        }
        if (value.getHeaderImg() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHeaderImg());
        }
        final int _tmp;
        // Stored as 1/0; loadContentForAgendaItems reads any non-zero value back as deleted.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__insertionAdapterOfAgendaItemContentCrossReference = new EntityInsertionAdapter<AgendaItemContentCrossReference>(__db) {
      @Override
      public String createQuery() {
        // Each row links one agenda item to one content row. loadContentForAgendaItems joins
        // through these rows, so content that has no link here is never attached to an item.
        return "INSERT OR REPLACE INTO `AgendaItemContentCrossReference` (`agendaItemId`,`contentId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemContentCrossReference value) {
        stmt.bindLong(1, value.getAgendaItemId());
        stmt.bindLong(2, value.getContentId());
      }
    };
    this.__insertionAdapterOfAgendaItemRoomCrossReference = new EntityInsertionAdapter<AgendaItemRoomCrossReference>(__db) {
      @Override
      public String createQuery() {
        // Links one agenda item to one room, with the same replace-on-conflict rule as the other
        // inserts.
        return "INSERT OR REPLACE INTO `AgendaItemRoomCrossReference` (`agendaItemId`,`roomId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemRoomCrossReference value) {
        stmt.bindLong(1, value.getAgendaItemId());
        stmt.bindLong(2, value.getRoomId());
      }
    };
  }

  @Override
  public void insert(final AgendaItemHeader agendaItemHeader) {
    // Fails fast when called while a suspending transaction is active on this thread, then wraps
    // the single insert in a transaction of its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemHeader.insert(agendaItemHeader);
      // Marks the transaction for commit. If the insert throws, this line is skipped and
      // endTransaction in the finally block rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final AgendaItemHeader agendaItemHeader,
      final List<ContentObject> contentObjectList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The header and every content row commit together or not at all, so an exception on any
      // content row also rolls back the header. An empty list writes only the header. No
      // cross-reference rows are written here, so the content stays unlinked from this header
      // until insert(AgendaItemContentCrossReference) is called for each pair.
      __insertionAdapterOfAgendaItemHeader.insert(agendaItemHeader);
      __insertionAdapterOfContentObject.insert(contentObjectList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final AgendaItemContentCrossReference contentCrossReference) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single link row in its own transaction; the rows it links are not checked here.
      __insertionAdapterOfAgendaItemContentCrossReference.insert(contentCrossReference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final AgendaItemRoomCrossReference roomCrossReference) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Follows the same transaction pattern as the other single-row inserts.
      __insertionAdapterOfAgendaItemRoomCrossReference.insert(roomCrossReference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AgendaItem> getAllAgendaItems() {
    // There is no WHERE clause, so headers flagged deleted are included as well.
    final String _sql = "SELECT * FROM agendaitem_header";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The transaction spans both the header query and the content query inside
    // loadContentForAgendaItems, so both read the same database state.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Column indexes are looked up by name once, before any row is read. getColumnIndexOrThrow
        // throws if the cursor lacks a column, so the table schema and these names must stay in
        // step.
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        // Maps each agendaItemId to the list its content will be appended to. Creating an empty
        // list for every id up front is what tells loadContentForAgendaItems which ids to query.
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          // A repeated id reuses the list already stored for it, so each id ends up with exactly
          // one list.
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        // Rewinds to before the first row so that the second loop starts again at row 0. Without
        // the rewind, the cursor would stay past the end and the result would be empty.
        _cursor.moveToPosition(-1);
        // Fills the lists in place. For example, header ids 7 and 9 with junction rows (7,101),
        // (7,102) and (9,101) leave 7 mapped to content 101 and 102, and 9 mapped to 101.
        loadContentForAgendaItems(_collectionContent);
        // Sized to the row count, because the loop below adds exactly one AgendaItem per cursor
        // row.
        final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItemHeader _item_1;
          // The header becomes null only when all fourteen columns are NULL; a single non-null
          // column is enough to build a header.
          if (_cursor.isNull(_cursorIndexOfHeaderImg) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLocation) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfTextColor) && _cursor.isNull(_cursorIndexOfAllDay) && _cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
            _item_1 = null;
          } else {
            final String _tmpHeaderImg;
            if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
              _tmpHeaderImg = null;
            } else {
              _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // Any non-zero value reads as true, which matches the 1/0 written by bind.
            _tmpDeleted = _tmp != 0;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final java.util.Calendar _tmpMStartTime;
            // The stored long is turned back into a Calendar by the shared Converters, mirroring
            // calendarToTimestamp on the write side.
            _tmpMStartTime = __converters.calendarFromTimestamp(_tmpStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            final java.util.Calendar _tmpMEndTime;
            _tmpMEndTime = __converters.calendarFromTimestamp(_tmpEndTime);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLocation;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final AgendaItemType _tmpType;
            // The embedded type is rebuilt when at least one of its four columns is non-null; all
            // four NULL gives a null type, matching what bind writes for a missing type.
            if (_cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
              _tmpType = null;
            } else {
              final long _tmpTypeId;
              _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final int _tmpType_color;
              _tmpType_color = _cursor.getInt(_cursorIndexOfColor_1);
              final String _tmpType_viewtype;
              if (_cursor.isNull(_cursorIndexOfViewtype)) {
                _tmpType_viewtype = null;
              } else {
                _tmpType_viewtype = _cursor.getString(_cursorIndexOfViewtype);
              }
              _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpType_color,_tmpType_viewtype);
            }
            // The constructor takes neither the text colour nor the all-day flag, so those two
            // values are applied through setters right after construction.
            _item_1 = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpMStartTime,_tmpMEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted);
            final int _tmpTextColor;
            _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
            _item_1.setTextColor(_tmpTextColor);
            final boolean _tmpAllDay;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAllDay);
            _tmpAllDay = _tmp_1 != 0;
            _item_1.setAllDay(_tmpAllDay);
          }
          // Content is looked up by the row's id rather than through the header object, so it is
          // attached even when the header came out null. A missing entry falls back to a new empty
          // list, so the content list is never null.
          final ArrayList<ContentObject> _tmpContentCollection_1 = _collectionContent.get(_cursor.getLong(_cursorIndexOfId));
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          // The third constructor argument is always null here; this read loads nothing from
          // AgendaItemRoomCrossReference.
          final AgendaItem _item = new AgendaItem(_item_1, _tmpContent, null);
          _result.add(_item);
        }
        // Nothing was written, but marking success lets endTransaction commit the read-only
        // transaction rather than roll it back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closes the cursor and returns the pooled RoomSQLiteQuery before the transaction ends,
        // whether the method returns normally or throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AgendaItem> getAllNonDeletedAgendaItems() {
    // deleted != 1 keeps rows whose stored flag is 0. A NULL deleted value compares as NULL in
    // SQL, so such a row is dropped as well. Only headers are filtered; content attached to the
    // kept headers is returned whatever its own deleted flag is.
    final String _sql = "SELECT * FROM agendaitem_header WHERE deleted != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // As in getAllAgendaItems, one transaction covers the filtered header query and the content
    // query.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        // Only headers that pass the filter contribute ids, so content linked only to deleted
        // items is never queried.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        // Rewinds for the second pass, for the same reason as in getAllAgendaItems.
        _cursor.moveToPosition(-1);
        loadContentForAgendaItems(_collectionContent);
        final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItemHeader _item_1;
          // Same all-columns-NULL rule for a null header as in getAllAgendaItems; with the WHERE
          // filter in place, a row with NULL deleted never reaches this point.
          if (_cursor.isNull(_cursorIndexOfHeaderImg) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLocation) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfTextColor) && _cursor.isNull(_cursorIndexOfAllDay) && _cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
            _item_1 = null;
          } else {
            final String _tmpHeaderImg;
            if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
              _tmpHeaderImg = null;
            } else {
              _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final java.util.Calendar _tmpMStartTime;
            _tmpMStartTime = __converters.calendarFromTimestamp(_tmpStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            final java.util.Calendar _tmpMEndTime;
            _tmpMEndTime = __converters.calendarFromTimestamp(_tmpEndTime);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLocation;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final AgendaItemType _tmpType;
            if (_cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
              _tmpType = null;
            } else {
              final long _tmpTypeId;
              _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final int _tmpType_color;
              _tmpType_color = _cursor.getInt(_cursorIndexOfColor_1);
              final String _tmpType_viewtype;
              if (_cursor.isNull(_cursorIndexOfViewtype)) {
                _tmpType_viewtype = null;
              } else {
                _tmpType_viewtype = _cursor.getString(_cursorIndexOfViewtype);
              }
              _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpType_color,_tmpType_viewtype);
            }
            _item_1 = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpMStartTime,_tmpMEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted);
            final int _tmpTextColor;
            _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
            _item_1.setTextColor(_tmpTextColor);
            final boolean _tmpAllDay;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAllDay);
            _tmpAllDay = _tmp_1 != 0;
            _item_1.setAllDay(_tmpAllDay);
          }
          // A missing map entry falls back to an empty list, so every AgendaItem in the result has
          // a non-null content list.
          final ArrayList<ContentObject> _tmpContentCollection_1 = _collectionContent.get(_cursor.getLong(_cursorIndexOfId));
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          // As in the other reads, no room list is loaded, so the third argument is null.
          final AgendaItem _item = new AgendaItem(_item_1, _tmpContent, null);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AgendaItem getAgendaItemById(final long agendaItemId) {
    // A single bound parameter selects the header by its agendaItemId, with no filter on the
    // deleted flag.
    final String _sql = "SELECT * FROM agendaitem_header WHERE agendaItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the id to the first (1-based) placeholder; acquire was given a parameter count of 1 to
    // match.
    _statement.bindLong(_argIndex, agendaItemId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        // The id is collected from every returned row, but each row carries the bound id, so the
        // map ends up with at most one key.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        // Rewinds so that moveToFirst below reads the first row again after the collecting pass.
        _cursor.moveToPosition(-1);
        loadContentForAgendaItems(_collectionContent);
        final AgendaItem _result;
        // moveToFirst returns false when no row matches, which makes the method return null rather
        // than throw. When rows do match, only the first is used.
        if(_cursor.moveToFirst()) {
          final AgendaItemHeader _item;
          if (_cursor.isNull(_cursorIndexOfHeaderImg) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLocation) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfTextColor) && _cursor.isNull(_cursorIndexOfAllDay) && _cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
            _item = null;
          } else {
            final String _tmpHeaderImg;
            if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
              _tmpHeaderImg = null;
            } else {
              _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final java.util.Calendar _tmpMStartTime;
            _tmpMStartTime = __converters.calendarFromTimestamp(_tmpStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            final java.util.Calendar _tmpMEndTime;
            _tmpMEndTime = __converters.calendarFromTimestamp(_tmpEndTime);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLocation;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final AgendaItemType _tmpType;
            if (_cursor.isNull(_cursorIndexOfTypeId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfColor_1) && _cursor.isNull(_cursorIndexOfViewtype)) {
              _tmpType = null;
            } else {
              final long _tmpTypeId;
              _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final int _tmpType_color;
              _tmpType_color = _cursor.getInt(_cursorIndexOfColor_1);
              final String _tmpType_viewtype;
              if (_cursor.isNull(_cursorIndexOfViewtype)) {
                _tmpType_viewtype = null;
              } else {
                _tmpType_viewtype = _cursor.getString(_cursorIndexOfViewtype);
              }
              _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpType_color,_tmpType_viewtype);
            }
            // Built the same way as in the list reads; text colour and all-day are applied
            // afterwards because the constructor does not take them.
            _item = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpMStartTime,_tmpMEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted);
            final int _tmpTextColor;
            _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
            _item.setTextColor(_tmpTextColor);
            final boolean _tmpAllDay;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAllDay);
            _tmpAllDay = _tmp_1 != 0;
            _item.setAllDay(_tmpAllDay);
          }
          // Uses the same lookup-by-id and empty-list fallback as the list reads.
          final ArrayList<ContentObject> _tmpContentCollection_1 = _collectionContent.get(_cursor.getLong(_cursorIndexOfId));
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          _result = new AgendaItem(_item, _tmpContent, null);
        } else {
          _result = null;
        }
        // The transaction is committed even when _result is null; the no-match case is a normal
        // outcome, not an error.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list; the only converter used here, Converters, is created by this class
  // itself in its field initializer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in _map with the ContentObjects linked to that list's key through
  // AgendaItemContentCrossReference. Results are appended to the existing lists, so callers see
  // them through the references they stored. The method starts no transaction of its own and runs
  // inside the caller's.
  private void loadContentForAgendaItems(
      final LongSparseArray<ArrayList<ContentObject>> _map) {
    // An empty map returns before any SQL is built, which would otherwise end in an empty IN ()
    // list.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters per statement, so a map with more keys than
    // MAX_BIND_PARAMETER_CNT is split into batches of that size, and each batch is loaded by a
    // recursive call. With a limit L and 2L + 1 keys, the loop sends batches of L, L and then 1.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<ContentObject>> _tmpInnerMap = new LongSparseArray<ArrayList<ContentObject>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Each batch holds the same list objects as _map, so content added through a batch lands
        // in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full batch is loaded at once, and a fresh map replaces it; the old batch is not
        // reused, so keys never carry over into the next batch.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadContentForAgendaItems(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ContentObject>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Loads the final partial batch; when the key count is an exact multiple of the limit,
      // _tmpIndex is 0 here and nothing more is queried.
      if (_tmpIndex > 0) {
        loadContentForAgendaItems(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the eight content columns plus the junction's agendaItemId, so each result row says
    // which agenda item it belongs to. Content linked to several requested items comes back once
    // per item.
    _stringBuilder.append("SELECT `content`.`contentId` AS `contentId`,`content`.`title` AS `title`,`content`.`contentUrl` AS `contentUrl`,`content`.`publishDate` AS `publishDate`,`content`.`unpublishDate` AS `unpublishDate`,`content`.`category` AS `category`,`content`.`headerImg` AS `headerImg`,`content`.`deleted` AS `deleted`,_junction.`agendaItemId` FROM `AgendaItemContentCrossReference` AS _junction INNER JOIN `content` ON (_junction.`contentId` = `content`.`contentId`) WHERE _junction.`agendaItemId` IN (");
    final int _inputSize = _map.size();
    // Writes one placeholder per key, for example ?,?,? for three keys. The loop below binds the
    // keys in the same index order, starting at 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in ascending order, the order in which LongSparseArray keeps them; each key
    // appears once because the map cannot hold duplicates.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // There is no ORDER BY, so the order of content within each list follows whatever order SQLite
    // returns the joined rows in.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // the junction's agendaItemId is the ninth selected column
      final int _itemKeyIndex = 8;
      final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUrl");
      final int _cursorIndexOfPublishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "publishDate");
      final int _cursorIndexOfUnpublishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "unpublishDate");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A row whose key has no list is skipped. Each matching row builds a new ContentObject, so
        // content shared by two agenda items becomes two separate instances.
        ArrayList<ContentObject> _tmpContentCollection = _map.get(_tmpKey);
        if (_tmpContentCollection != null) {
          final ContentObject _item_1;
          final long _tmpContentId;
          _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(_cursorIndexOfContentUrl)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
          }
          final String _tmpPublishDate;
          if (_cursor.isNull(_cursorIndexOfPublishDate)) {
            _tmpPublishDate = null;
          } else {
            _tmpPublishDate = _cursor.getString(_cursorIndexOfPublishDate);
          }
          final String _tmpUnpublishDate;
          if (_cursor.isNull(_cursorIndexOfUnpublishDate)) {
            _tmpUnpublishDate = null;
          } else {
            _tmpUnpublishDate = _cursor.getString(_cursorIndexOfUnpublishDate);
          }
          final String _tmpCategory;
          if (_cursor.isNull(_cursorIndexOfCategory)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
          }
          final String _tmpHeaderImg;
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          // Any non-zero stored value reads as deleted, matching the 1/0 written by the content
          // adapter.
          _tmpDeleted = _tmp != 0;
          _item_1 = new ContentObject(_tmpContentId,_tmpTitle,_tmpContentUrl,_tmpPublishDate,_tmpUnpublishDate,_tmpCategory,_tmpHeaderImg,_tmpDeleted);
          // Appends to the caller's list in place; nothing is returned, and the filled lists are
          // the only output of this method.
          _tmpContentCollection.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
