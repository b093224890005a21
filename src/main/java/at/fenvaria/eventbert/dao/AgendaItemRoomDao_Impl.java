/*
 * Stores and reads room records in a Room-managed SQLite database: room headers, beacon regions,
 * and the cross-reference rows that link them. Each write goes through one of three insertion
 * adapters built in the constructor and runs in its own transaction, so a failure rolls back
 * everything that call wrote. The three room readers share one two-pass pattern. They collect the
 * roomIds of the result rows as keys, fill a region list per key with one joined query through the
 * cross-reference table, then rewind and build one AgendaItemRoom per row.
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

import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader;
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AgendaItemRoomDao over the database handed to the constructor. Its only state is that
 * handle and three adapters, all fixed at construction, so nothing is kept between calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgendaItemRoomDao_Impl extends AgendaItemRoomDao {
  // One handle for every query and transaction here; the adapters are bound to the same instance,
  // so their writes join the transactions these methods open.
  private final RoomDatabase __db;

  // Writes room_header rows, storing the header's boolean deleted flag as the integer 1 or 0.
  private final EntityInsertionAdapter<AgendaItemRoomHeader> __insertionAdapterOfAgendaItemRoomHeader;

  // Writes room_beacon_region rows; these reach the readers only through the cross-reference join.
  private final EntityInsertionAdapter<RoomBeaconRegion> __insertionAdapterOfRoomBeaconRegion;

  // Writes the junction rows pairing a roomId with a beaconRegionId, which is the only link the
  // readers follow from a room to its regions.
  private final EntityInsertionAdapter<AgendaItemRoomBeaconRegionCrossReference> __insertionAdapterOfAgendaItemRoomBeaconRegionCrossReference;

  // Only builds the adapters; no SQL runs until an insert or query method is called.
  public AgendaItemRoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAgendaItemRoomHeader = new EntityInsertionAdapter<AgendaItemRoomHeader>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row whose key conflicts is deleted and the new row inserted, so
        // re-inserting a header overwrites all seven columns, including turning a field to NULL
        // when its getter now returns null.
        return "INSERT OR REPLACE INTO `room_header` (`roomId`,`title`,`plan`,`description`,`onEnterMessage`,`onLeaveMessage`,`deleted`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemRoomHeader value) {
        // Parameter indices must follow the column order in createQuery above: 1 is roomId from
        // getId, 7 is deleted.
        stmt.bindLong(1, value.getId());
        // Each nullable string gets an explicit bindNull branch, because a missing value has to be
        // written as SQL NULL.
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getPlan() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPlan());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getOnEnterMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOnEnterMessage());
        }
        if (value.getOnLeaveMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOnLeaveMessage());
        }
        final int _tmp;
        // true is written as 1 and false as 0; readers turn any nonzero value back into true, and
        // getAllNonDeletedRooms filters on deleted != 1.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__insertionAdapterOfRoomBeaconRegion = new EntityInsertionAdapter<RoomBeaconRegion>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `room_beacon_region` (`conference_room`,`beaconRegionId`,`uuid`,`major`,`minor`,`distance`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomBeaconRegion value) {
        // conference_room comes first and beaconRegionId second because that is the column order
        // in the INSERT; readers look these columns up by name, so the order matters only here.
        stmt.bindLong(1, value.getConference_room());
        stmt.bindLong(2, value.getId());
        if (value.getUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUuid());
        }
        // major and minor have no null branch, so they are always written as numbers.
        stmt.bindLong(4, value.getMajor());
        stmt.bindLong(5, value.getMinor());
        if (value.getDistance() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDistance());
        }
      }
    };
    this.__insertionAdapterOfAgendaItemRoomBeaconRegionCrossReference = new EntityInsertionAdapter<AgendaItemRoomBeaconRegionCrossReference>(__db) {
      @Override
      public String createQuery() {
        // A region appears in a room's list only when a row here pairs their two ids; replacing an
        // identical pair leaves the link unchanged.
        return "INSERT OR REPLACE INTO `AgendaItemRoomBeaconRegionCrossReference` (`roomId`,`beaconRegionId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemRoomBeaconRegionCrossReference value) {
        stmt.bindLong(1, value.getRoomId());
        stmt.bindLong(2, value.getBeaconRegionId());
      }
    };
  }

  // Writes the header and then every region in one transaction. An exception from either insert
  // skips setTransactionSuccessful, so endTransaction rolls both back. It writes no
  // cross-reference rows, so these regions show up in the readers only once insert(crossReference)
  // links them.
  @Override
  public void insert(final AgendaItemRoomHeader agendaItemRoomHeader,
      final List<RoomBeaconRegion> roomBeaconRegions) {
    // Room's guard against a blocking call made inside a suspending transaction; it must run
    // before beginTransaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemRoomHeader.insert(agendaItemRoomHeader);
      __insertionAdapterOfRoomBeaconRegion.insert(roomBeaconRegions);
      // Marking success only after both inserts is what makes the header and the regions land
      // together or not at all.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Upserts a lone header in its own transaction without touching any regions or links.
  @Override
  public void insert(final AgendaItemRoomHeader agendaItemRoomHeader) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemRoomHeader.insert(agendaItemRoomHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Upserts one room-to-region link; the next read of that room then includes the region, provided
  // a room_beacon_region row with that beaconRegionId exists for the join to match.
  @Override
  public void insert(final AgendaItemRoomBeaconRegionCrossReference agendaItemRoomWithBeaconRegionCrossRef) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemRoomBeaconRegionCrossReference.insert(agendaItemRoomWithBeaconRegionCrossRef);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every header row with its regions, deleted rows included; an empty table gives an
  // empty list.
  @Override
  public List<AgendaItemRoom> getAllRooms() {
    final String _sql = "SELECT * FROM room_header";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The header query and the region query run in one transaction so both see the same data.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "plan");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfOnEnterMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onEnterMessage");
        final int _cursorIndexOfOnLeaveMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onLeaveMessage");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        // Maps each roomId to the list that the region query will fill; the same list objects are
        // handed to AgendaItemRoom later.
        final LongSparseArray<ArrayList<RoomBeaconRegion>> _collectionRoomBeaconRegion = new LongSparseArray<ArrayList<RoomBeaconRegion>>();
        // First pass only gathers keys. Duplicate roomIds share one list, so ids 3, 7, 3 give two
        // keys.
        while (_cursor.moveToNext()) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_cursorIndexOfRoomId);
          ArrayList<RoomBeaconRegion> _tmpRelation = _collectionRoomBeaconRegion.get(_tmpKey);
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<RoomBeaconRegion>();
            _collectionRoomBeaconRegion.put(_tmpKey, _tmpRelation);
          }
        }
        // Rewinds to before the first row; without this the second moveToNext loop would start
        // past the end and return nothing.
        _cursor.moveToPosition(-1);
        // Fills the lists inside the map in place; nothing is returned.
        __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(_collectionRoomBeaconRegion);
        final List<AgendaItemRoom> _result = new ArrayList<AgendaItemRoom>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItemRoom _item;
          final AgendaItemRoomHeader _tmpAgendaItemRoom;
          // A null header is used only when all seven columns are NULL; any single non-null column
          // produces a header, with each NULL string kept as null.
          if (!(_cursor.isNull(_cursorIndexOfRoomId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfPlan) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfOnEnterMessage) && _cursor.isNull(_cursorIndexOfOnLeaveMessage) && _cursor.isNull(_cursorIndexOfDeleted))) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfRoomId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpPlan;
            if (_cursor.isNull(_cursorIndexOfPlan)) {
              _tmpPlan = null;
            } else {
              _tmpPlan = _cursor.getString(_cursorIndexOfPlan);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpOnEnterMessage;
            if (_cursor.isNull(_cursorIndexOfOnEnterMessage)) {
              _tmpOnEnterMessage = null;
            } else {
              _tmpOnEnterMessage = _cursor.getString(_cursorIndexOfOnEnterMessage);
            }
            final String _tmpOnLeaveMessage;
            if (_cursor.isNull(_cursorIndexOfOnLeaveMessage)) {
              _tmpOnLeaveMessage = null;
            } else {
              _tmpOnLeaveMessage = _cursor.getString(_cursorIndexOfOnLeaveMessage);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // The integer flag becomes a boolean by != 0, so 1 gives true and 0 gives false.
            _tmpDeleted = _tmp != 0;
            _tmpAgendaItemRoom = new AgendaItemRoomHeader(_tmpId,_tmpTitle,_tmpPlan,_tmpDescription,_tmpOnEnterMessage,_tmpOnLeaveMessage,_tmpDeleted);
          }  else  {
            _tmpAgendaItemRoom = null;
          }
          ArrayList<RoomBeaconRegion> _tmpRoomBeaconRegionsList;
          final long _tmpKey_1;
          // Looks the list up again by the same roomId; every key was put in the map by the first
          // pass.
          _tmpKey_1 = _cursor.getLong(_cursorIndexOfRoomId);
          _tmpRoomBeaconRegionsList = _collectionRoomBeaconRegion.get(_tmpKey_1);
          // Fallback so AgendaItemRoom always receives a list, never null.
          if (_tmpRoomBeaconRegionsList == null) {
            _tmpRoomBeaconRegionsList = new ArrayList<RoomBeaconRegion>();
          }
          _item = new AgendaItemRoom(_tmpAgendaItemRoom,_tmpRoomBeaconRegionsList);
          _result.add(_item);
        }
        // Marked successful before returning. The finally blocks then close the cursor, release
        // the statement and end the transaction, in that order, on both success and exception.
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

  // Same two-pass build as getAllRooms, limited to rows the SQL filter keeps.
  @Override
  public List<AgendaItemRoom> getAllNonDeletedRooms() {
    // In SQL, NULL != 1 is not true, so rows with a NULL deleted value are also dropped, as well
    // as those marked 1.
    final String _sql = "SELECT * FROM room_header WHERE deleted != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "plan");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfOnEnterMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onEnterMessage");
        final int _cursorIndexOfOnLeaveMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onLeaveMessage");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final LongSparseArray<ArrayList<RoomBeaconRegion>> _collectionRoomBeaconRegion = new LongSparseArray<ArrayList<RoomBeaconRegion>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_cursorIndexOfRoomId);
          ArrayList<RoomBeaconRegion> _tmpRelation = _collectionRoomBeaconRegion.get(_tmpKey);
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<RoomBeaconRegion>();
            _collectionRoomBeaconRegion.put(_tmpKey, _tmpRelation);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(_collectionRoomBeaconRegion);
        final List<AgendaItemRoom> _result = new ArrayList<AgendaItemRoom>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItemRoom _item;
          final AgendaItemRoomHeader _tmpAgendaItemRoom;
          if (!(_cursor.isNull(_cursorIndexOfRoomId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfPlan) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfOnEnterMessage) && _cursor.isNull(_cursorIndexOfOnLeaveMessage) && _cursor.isNull(_cursorIndexOfDeleted))) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfRoomId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpPlan;
            if (_cursor.isNull(_cursorIndexOfPlan)) {
              _tmpPlan = null;
            } else {
              _tmpPlan = _cursor.getString(_cursorIndexOfPlan);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpOnEnterMessage;
            if (_cursor.isNull(_cursorIndexOfOnEnterMessage)) {
              _tmpOnEnterMessage = null;
            } else {
              _tmpOnEnterMessage = _cursor.getString(_cursorIndexOfOnEnterMessage);
            }
            final String _tmpOnLeaveMessage;
            if (_cursor.isNull(_cursorIndexOfOnLeaveMessage)) {
              _tmpOnLeaveMessage = null;
            } else {
              _tmpOnLeaveMessage = _cursor.getString(_cursorIndexOfOnLeaveMessage);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _tmpAgendaItemRoom = new AgendaItemRoomHeader(_tmpId,_tmpTitle,_tmpPlan,_tmpDescription,_tmpOnEnterMessage,_tmpOnLeaveMessage,_tmpDeleted);
          }  else  {
            _tmpAgendaItemRoom = null;
          }
          ArrayList<RoomBeaconRegion> _tmpRoomBeaconRegionsList;
          final long _tmpKey_1;
          _tmpKey_1 = _cursor.getLong(_cursorIndexOfRoomId);
          _tmpRoomBeaconRegionsList = _collectionRoomBeaconRegion.get(_tmpKey_1);
          if (_tmpRoomBeaconRegionsList == null) {
            _tmpRoomBeaconRegionsList = new ArrayList<RoomBeaconRegion>();
          }
          _item = new AgendaItemRoom(_tmpAgendaItemRoom,_tmpRoomBeaconRegionsList);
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

  // Reads a single column from a different cross-reference table, keyed by agenda item, with no
  // relation loading and no transaction. The result has one entry per matching row, in cursor
  // order, and is empty when nothing matches.
  @Override
  public List<Long> getRoomIdsForAgendaItem(final long agendaItemId) {
    final String _sql = "SELECT roomId FROM agendaitemroomcrossreference WHERE agendaItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, agendaItemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // Column 0 is the only selected column, roomId. A NULL there becomes a null entry instead
        // of being skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same two-pass build as getAllRooms, for the rows whose roomId equals the argument.
  @Override
  public AgendaItemRoom getRoomById(final long roomId) {
    final String _sql = "SELECT * FROM room_header WHERE roomId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, roomId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "plan");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfOnEnterMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onEnterMessage");
        final int _cursorIndexOfOnLeaveMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "onLeaveMessage");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final LongSparseArray<ArrayList<RoomBeaconRegion>> _collectionRoomBeaconRegion = new LongSparseArray<ArrayList<RoomBeaconRegion>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_cursorIndexOfRoomId);
          ArrayList<RoomBeaconRegion> _tmpRelation = _collectionRoomBeaconRegion.get(_tmpKey);
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<RoomBeaconRegion>();
            _collectionRoomBeaconRegion.put(_tmpKey, _tmpRelation);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(_collectionRoomBeaconRegion);
        final AgendaItemRoom _result;
        // Only the first row is turned into a result; if no row matches, this is false and the
        // method returns null.
        if (_cursor.moveToFirst()) {
          final AgendaItemRoomHeader _tmpAgendaItemRoom;
          if (!(_cursor.isNull(_cursorIndexOfRoomId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfPlan) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfOnEnterMessage) && _cursor.isNull(_cursorIndexOfOnLeaveMessage) && _cursor.isNull(_cursorIndexOfDeleted))) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfRoomId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpPlan;
            if (_cursor.isNull(_cursorIndexOfPlan)) {
              _tmpPlan = null;
            } else {
              _tmpPlan = _cursor.getString(_cursorIndexOfPlan);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpOnEnterMessage;
            if (_cursor.isNull(_cursorIndexOfOnEnterMessage)) {
              _tmpOnEnterMessage = null;
            } else {
              _tmpOnEnterMessage = _cursor.getString(_cursorIndexOfOnEnterMessage);
            }
            final String _tmpOnLeaveMessage;
            if (_cursor.isNull(_cursorIndexOfOnLeaveMessage)) {
              _tmpOnLeaveMessage = null;
            } else {
              _tmpOnLeaveMessage = _cursor.getString(_cursorIndexOfOnLeaveMessage);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _tmpAgendaItemRoom = new AgendaItemRoomHeader(_tmpId,_tmpTitle,_tmpPlan,_tmpDescription,_tmpOnEnterMessage,_tmpOnLeaveMessage,_tmpDeleted);
          }  else  {
            _tmpAgendaItemRoom = null;
          }
          ArrayList<RoomBeaconRegion> _tmpRoomBeaconRegionsList;
          final long _tmpKey_1;
          _tmpKey_1 = _cursor.getLong(_cursorIndexOfRoomId);
          _tmpRoomBeaconRegionsList = _collectionRoomBeaconRegion.get(_tmpKey_1);
          if (_tmpRoomBeaconRegionsList == null) {
            _tmpRoomBeaconRegionsList = new ArrayList<RoomBeaconRegion>();
          }
          _result = new AgendaItemRoom(_tmpAgendaItemRoom,_tmpRoomBeaconRegionsList);
        } else {
          // No matching row: null is returned, and the transaction is still marked successful.
          _result = null;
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

  // No type converters are needed because the only non-string column, deleted, is converted inline
  // to and from 1/0.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // For every roomId key in _map, adds each region that a junction row links to that room into the
  // key's list. Lists are changed in place, so callers see the results through the map they passed
  // in. Requested rooms with no links keep their empty lists.
  private void __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(
      final LongSparseArray<ArrayList<RoomBeaconRegion>> _map) {
    // No keys means no query; an IN () list with no values would be invalid SQL anyway.
    if (_map.isEmpty()) {
      return;
    }
    // Splits oversized key sets into chunks of at most the bind cap. The inner maps hold the same
    // list objects as _map, so each recursive call fills the caller's lists. With a cap of 999 and
    // 2,100 keys, the calls take 999, 999 and 102 keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RoomBeaconRegion>> _tmpInnerMap = new LongSparseArray<ArrayList<RoomBeaconRegion>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A chunk that has reached the cap is queried now, and a fresh map is started for the next
        // keys.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RoomBeaconRegion>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last, partly filled chunk; it is empty only when the key count is an exact
      // multiple of the cap.
      if (_tmpIndex > 0) {
        __fetchRelationshiproomBeaconRegionAsatFenvariaEventbertDataAgendaitemRoomBeaconRegion(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the six region columns plus the junction's roomId as the seventh column. A region
    // linked to two requested rooms comes back twice, once for each room, and is added to both
    // lists.
    _stringBuilder.append("SELECT `room_beacon_region`.`conference_room` AS `conference_room`,`room_beacon_region`.`beaconRegionId` AS `beaconRegionId`,`room_beacon_region`.`uuid` AS `uuid`,`room_beacon_region`.`major` AS `major`,`room_beacon_region`.`minor` AS `minor`,`room_beacon_region`.`distance` AS `distance`,_junction.`roomId` FROM `AgendaItemRoomBeaconRegionCrossReference` AS _junction INNER JOIN `room_beacon_region` ON (_junction.`beaconRegionId` = `room_beacon_region`.`beaconRegionId`) WHERE _junction.`roomId` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key, so three keys give "?,?,?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The key placeholders are the only parameters, so the argument count equals the key count.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in keyAt order starting at index 1, matching the placeholders one to one.
    for (int i = 0; i < _map.size(); i++) {
      long _item;
      _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // No transaction of its own; it runs inside the reading method's transaction.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // the junction's roomId is the seventh selected column
      final int _itemKeyIndex = 6;
      final int _cursorIndexOfConference_room = CursorUtil.getColumnIndexOrThrow(_cursor, "conference_room");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconRegionId");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
      final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        // The grouping key is the junction's roomId, not the region's own conference_room column;
        // the two can differ.
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RoomBeaconRegion> _tmpRelation = _map.get(_tmpKey);
        // Rows whose key is not in this map are skipped.
        if (_tmpRelation != null) {
          final RoomBeaconRegion _item_1;
          final int _tmpConference_room;
          _tmpConference_room = _cursor.getInt(_cursorIndexOfConference_room);
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final int _tmpMajor;
          _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
          final int _tmpMinor;
          _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
          final String _tmpDistance;
          if (_cursor.isNull(_cursorIndexOfDistance)) {
            _tmpDistance = null;
          } else {
            _tmpDistance = _cursor.getString(_cursorIndexOfDistance);
          }
          // The constructor takes its arguments in a different order from the SELECT: id, uuid,
          // major, minor, distance, then conference_room last.
          _item_1 = new RoomBeaconRegion(_tmpId,_tmpUuid,_tmpMajor,_tmpMinor,_tmpDistance,_tmpConference_room);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
