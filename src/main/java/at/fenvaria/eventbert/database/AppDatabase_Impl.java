/*
 * Defines the app's SQLite schema for Room and binds the DAO implementations to it.
 * createOpenHelper wraps a RoomOpenHelper.Delegate whose hooks create or drop the 34 entity
 * tables, turn on foreign keys each time the database opens, and compare every table's columns,
 * foreign keys and indices against an expected description before any DAO runs.
 * createInvalidationTracker lists the same 34 tables so observers hear about writes, and
 * clearAllTables empties them in one transaction. Each DAO accessor builds its implementation on
 * first call and caches it in a volatile field. A new table has to be added to the CREATE, DROP,
 * validation, DELETE and tracker lists alike.
 */
package at.fenvaria.eventbert.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao;
import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao_Impl;
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao;
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao_Impl;
import at.fenvaria.eventbert.dao.AgendaItemDao;
import at.fenvaria.eventbert.dao.AgendaItemDao_Impl;
import at.fenvaria.eventbert.dao.AgendaItemRoomDao;
import at.fenvaria.eventbert.dao.AgendaItemRoomDao_Impl;
import at.fenvaria.eventbert.dao.BeaconRegionDao;
import at.fenvaria.eventbert.dao.BeaconRegionDao_Impl;
import at.fenvaria.eventbert.dao.BlogDao;
import at.fenvaria.eventbert.dao.BlogDao_Impl;
import at.fenvaria.eventbert.dao.CalendarDao;
import at.fenvaria.eventbert.dao.CalendarDao_Impl;
import at.fenvaria.eventbert.dao.CalendarEventDao;
import at.fenvaria.eventbert.dao.CalendarEventDao_Impl;
import at.fenvaria.eventbert.dao.CollectionDao;
import at.fenvaria.eventbert.dao.CollectionDao_Impl;
import at.fenvaria.eventbert.dao.ContentObjectDao;
import at.fenvaria.eventbert.dao.ContentObjectDao_Impl;
import at.fenvaria.eventbert.dao.MapViewItemDao;
import at.fenvaria.eventbert.dao.MapViewItemDao_Impl;
import at.fenvaria.eventbert.dao.MenuItemDao;
import at.fenvaria.eventbert.dao.MenuItemDao_Impl;
import at.fenvaria.eventbert.dao.NotificationDao;
import at.fenvaria.eventbert.dao.NotificationDao_Impl;
import at.fenvaria.eventbert.dao.QuizDao;
import at.fenvaria.eventbert.dao.QuizDao_Impl;
import at.fenvaria.eventbert.dao.StylingDao;
import at.fenvaria.eventbert.dao.StylingDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the abstract DAO getters of AppDatabase and the schema hooks of the Room base class.
 * The base class calls createOpenHelper, createInvalidationTracker and getRequiredTypeConverters
 * during setup rather than application code, so they must not depend on any DAO field being set.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is written at most once, by its accessor below, inside a block
   * synchronized on this database. volatile makes the fully built instance visible to threads that
   * read the field on the unsynchronized fast path, so they never see a half-constructed object.
   */
  private volatile AgendaItemDao _agendaItemDao;

  /**
   * Cache for mapViewItemDao(); filled on first call and never reset.
   */
  private volatile MapViewItemDao _mapViewItemDao;

  /**
   * Cache for menuItemDao(); follows the same once-only rule as the other DAO fields.
   */
  private volatile MenuItemDao _menuItemDao;

  /**
   * Cache for contentObjectDao().
   */
  private volatile ContentObjectDao _contentObjectDao;

  /**
   * Cache for the AgendaItemRoomDao that the accessor named roomDao() returns; the field name and
   * the accessor name differ.
   */
  private volatile AgendaItemRoomDao _agendaItemRoomDao;

  /**
   * Cache for stylingDao().
   */
  private volatile StylingDao _stylingDao;

  /**
   * Cache for quizDao().
   */
  private volatile QuizDao _quizDao;

  /**
   * Cache for beaconRegionDao().
   */
  private volatile BeaconRegionDao _beaconRegionDao;

  /**
   * Cache for collectionDao().
   */
  private volatile CollectionDao _collectionDao;

  /**
   * Cache for roomBeaconRegionDao(); its type comes from the apiclient package, unlike most DAO
   * types here.
   */
  private volatile RoomBeaconRegionDao _roomBeaconRegionDao;

  /**
   * Cache for challengeBeaconRegionDao(); its type also comes from the apiclient package.
   */
  private volatile ChallengeBeaconRegionDao _challengeBeaconRegionDao;

  /**
   * Cache for blogDao().
   */
  private volatile BlogDao _blogDao;

  /**
   * Cache for notificationDao().
   */
  private volatile NotificationDao _notificationDao;

  /**
   * Cache for calendarDao().
   */
  private volatile CalendarDao _calendarDao;

  /**
   * Cache for calendarEventDao(), the last of the fifteen lazily built DAOs.
   */
  private volatile CalendarEventDao _calendarEventDao;

  /**
   * Builds the SQLite helper through which the base class opens every connection. The
   * RoomOpenHelper callback carries table creation, the destructive reset, migration hooks,
   * foreign-key setup and schema validation. The factory in the configuration turns that callback
   * into the concrete helper, so the schema code does not depend on which SQLite implementation is
   * used.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper joins the delegate with the two hash strings passed after it. When the
    // database opens, it compares the hash stored in room_master_table with them and refuses to
    // open a file whose hash matches neither. The 26 given to Delegate is the schema version. A
    // file at another version needs a migration from the configuration, or a permitted destructive
    // fallback that runs dropAllTables and then createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(26) {
      // Runs when the helper creates a new database file, and again after dropAllTables on a
      // destructive reset. Every statement uses IF NOT EXISTS, so a table or index that already
      // exists is left alone instead of raising an error. The column lists must agree exactly with
      // the expectations in onValidateSchema, which checks this schema right after creation.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // menuItemId is a plain INTEGER primary key without AUTOINCREMENT, so each row's id comes
        // from the caller's data rather than from SQLite. Two join tables further down declare
        // foreign keys into this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `menuitem_header` (`menuItemId` INTEGER NOT NULL, `title` TEXT NOT NULL, `icon` TEXT, `seqnbr` INTEGER NOT NULL, `type` TEXT NOT NULL, `url` TEXT, `headerImg` TEXT, `deleted` INTEGER NOT NULL, `publishDate` TEXT, `unpublishDate` TEXT, PRIMARY KEY(`menuItemId`))");
        // Join table with a composite key (menuItemId, blogId), so each pair can be stored only
        // once. It declares no foreign keys, so SQLite accepts ids that have no row in
        // menuitem_header or blog_header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemBlogCrossReference` (`menuItemId` INTEGER NOT NULL, `blogId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `blogId`))");
        // The composite primary key already gives an implicit index that starts with menuItemId.
        // This index starts with blogId, so lookups from the blog side do not scan the table. It
        // is non-unique, matching the false flag expected in validation.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemBlogCrossRefIndex` ON `MenuItemBlogCrossReference` (`blogId`, `menuItemId`)");
        // Same shape as the blog join table: composite key, no foreign keys, so calendar ids are
        // not checked against eventbertcalendar_header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemCalendarCrossReference` (`menuItemId` INTEGER NOT NULL, `calendarId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `calendarId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemCalendarCrossRefIndex` ON `MenuItemCalendarCrossReference` (`calendarId`, `menuItemId`)");
        // Same shape again for collections: one row per (menuItemId, collectionId) pair and no
        // foreign keys into collection_header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemCollectionCrossReference` (`menuItemId` INTEGER NOT NULL, `collectionId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `collectionId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemCollectionCrossRefIndex` ON `MenuItemCollectionCrossReference` (`collectionId`, `menuItemId`)");
        // Unlike the three join tables above, this one enforces foreign keys to menuitem_header
        // and content. Because onOpen turns foreign_keys on and the action is NO ACTION, inserting
        // a pair whose menu item or content row is missing fails, and so does deleting a parent
        // row that is still referenced. content is created further down; SQLite accepts the
        // forward reference because foreign keys are only checked on writes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemContentCrossReference` (`menuItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `contentId`), FOREIGN KEY(`menuItemId`) REFERENCES `menuitem_header`(`menuItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // The reverse-direction index, led by contentId, also covers the content foreign key, so
        // deletes in content can find referencing rows without a full scan.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemContentCrossRefIndex` ON `MenuItemContentCrossReference` (`contentId`, `menuItemId`)");
        // Enforced foreign keys to menuitem_header and quiz, with the same NO ACTION behaviour as
        // the content join table. quiz is also created later in this method.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemQuizCrossReference` (`menuItemId` INTEGER NOT NULL, `quizId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `quizId`), FOREIGN KEY(`menuItemId`) REFERENCES `menuitem_header`(`menuItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`quizId`) REFERENCES `quiz`(`quizId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemQuizCrossRefIndex` ON `MenuItemQuizCrossReference` (`quizId`, `menuItemId`)");
        // One row per id, holding display settings. Colour values are stored as TEXT and sizes as
        // INTEGER. Every column up to agendaHourHeight is NOT NULL, so inserting a row with any of
        // them null fails. The columns from splashScreenBackgroundColor onward may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `styling` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `navBarTintColor` TEXT NOT NULL, `navBarBackgroundColor` TEXT NOT NULL, `navBarTitleColor` TEXT NOT NULL, `navBarTitleFontSize` INTEGER NOT NULL, `tabBarTintColor` TEXT NOT NULL, `tabBarBackgroundColor` TEXT NOT NULL, `tabBarBarTintColor` TEXT NOT NULL, `tabBarItemTextColor` TEXT NOT NULL, `tabBarItemFontSize` INTEGER NOT NULL, `agendaEventTextColor` TEXT NOT NULL, `agendaEventTextSize` INTEGER NOT NULL, `agendaHourHeight` INTEGER NOT NULL, `splashScreenBackgroundColor` TEXT, `splashScreenLogo` TEXT, `settingsButtonColor` TEXT, `statusBarDarkMode` INTEGER, `onboardingBackgroundColor` TEXT, `onboardingTitleColor` TEXT, `onboardingTextColor` TEXT, `eventApp` TEXT, PRIMARY KEY(`id`))");
        // The only table whose key is AUTOINCREMENT, so SQLite assigns id when an insert leaves it
        // unset. It records the highest id used in sqlite_sequence and never reuses an id, even
        // after the rows are deleted. clearAllTables deletes rows but does not touch
        // sqlite_sequence, so numbering continues from the old maximum.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER, `title` TEXT, `description` TEXT, `icon` TEXT, `buttonLink` TEXT, `image` TEXT, `type` TEXT NOT NULL, `isRead` INTEGER NOT NULL)");
        // content is the target of five enforced foreign keys: the menu item, agenda item,
        // calendar event, blog and map view item join tables. Deleting a content row fails while
        // any of them still references it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `content` (`contentId` INTEGER NOT NULL, `title` TEXT NOT NULL, `contentUrl` TEXT NOT NULL, `publishDate` TEXT, `unpublishDate` TEXT, `category` TEXT NOT NULL, `headerImg` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`contentId`))");
        // The key is agendaItemId even though it is not the first column; SQLite and the
        // validation compare columns by name, so the order does not matter. mStartTime and
        // mEndTime are nullable INTEGERs. The colour columns and mAllDay are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `agendaitem_header` (`headerImg` TEXT, `deleted` INTEGER NOT NULL, `agendaItemId` INTEGER NOT NULL, `mStartTime` INTEGER, `mEndTime` INTEGER, `mName` TEXT, `mLocation` TEXT, `mColor` INTEGER NOT NULL, `mTextColor` INTEGER NOT NULL, `mAllDay` INTEGER NOT NULL, `typeId` INTEGER NOT NULL, `title` TEXT NOT NULL, `color` INTEGER NOT NULL, `viewtype` TEXT, PRIMARY KEY(`agendaItemId`))");
        // Enforced foreign keys from agenda items to content, with NO ACTION on update and delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemContentCrossReference` (`agendaItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`agendaItemId`, `contentId`), FOREIGN KEY(`agendaItemId`) REFERENCES `agendaitem_header`(`agendaItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemContentCrossRefIndex` ON `AgendaItemContentCrossReference` (`contentId`, `agendaItemId`)");
        // Join table between agenda items and rooms with a composite key but no foreign keys, so
        // roomId is not checked against room_header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemRoomCrossReference` (`agendaItemId` INTEGER NOT NULL, `roomId` INTEGER NOT NULL, PRIMARY KEY(`agendaItemId`, `roomId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemRoomCrossRefIndex` ON `AgendaItemRoomCrossReference` (`roomId`, `agendaItemId`)");
        // roomId is the key, and it is the only thing another table references: the foreign key in
        // AgendaItemRoomBeaconRegionCrossReference points here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_header` (`roomId` INTEGER NOT NULL, `title` TEXT NOT NULL, `plan` TEXT, `description` TEXT, `onEnterMessage` TEXT, `onLeaveMessage` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`roomId`))");
        // Keyed by beaconRegionId alone. conference_room is a NOT NULL INTEGER outside the key, so
        // a region id can be linked to only one conference_room value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_beacon_region` (`conference_room` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // Despite its name, this table links roomId in room_header to beaconRegionId in
        // room_beacon_region, not to agenda items. Both foreign keys are enforced.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemRoomBeaconRegionCrossReference` (`roomId` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, PRIMARY KEY(`roomId`, `beaconRegionId`), FOREIGN KEY(`roomId`) REFERENCES `room_header`(`roomId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`beaconRegionId`) REFERENCES `room_beacon_region`(`beaconRegionId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemRoomBeaconRegionCrossRefIndex` ON `AgendaItemRoomBeaconRegionCrossReference` (`beaconRegionId`, `roomId`)");
        // Has the same uuid, major, minor and distance columns as room_beacon_region and
        // challenge_beacon_region, but no owner column. It is referenced by no foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beacon_region` (`beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // The challenges column is a nullable TEXT inside the quiz row itself. The quiz row is
        // referenced by the menu item and collection join tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quiz` (`quizId` INTEGER NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `image` TEXT, `deleted` INTEGER NOT NULL, `challenges` TEXT, PRIMARY KEY(`quizId`))");
        // The four prefixed column groups (active_region_, anser_region_, active_beacon_,
        // answer_region_) each store one nested object inline. Every column in these groups is
        // nullable, so a nested object that is absent is stored as all nulls. The names must stay
        // exactly as spelled, because validation matches columns by name and a renamed column
        // fails the open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `challenge` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `type` TEXT NOT NULL, `getReadyMessage` TEXT NOT NULL, `hideTitle` INTEGER NOT NULL, `text` TEXT NOT NULL, `question` TEXT NOT NULL, `points` INTEGER NOT NULL, `seqnbr` INTEGER NOT NULL, `successMessage` TEXT NOT NULL, `failMessage` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `active_region_id` INTEGER, `active_region_latitude` REAL, `active_region_longitude` REAL, `active_region_range` REAL, `active_region_address` TEXT, `active_region_challenge` INTEGER, `anser_region_id` INTEGER, `anser_region_latitude` REAL, `anser_region_longitude` REAL, `anser_region_range` REAL, `anser_region_address` TEXT, `anser_region_challenge` INTEGER, `active_beacon_beaconRegionId` INTEGER, `active_beacon_uuid` TEXT, `active_beacon_major` INTEGER, `active_beacon_minor` INTEGER, `active_beacon_distance` TEXT, `answer_region_beaconRegionId` INTEGER, `answer_region_uuid` TEXT, `answer_region_major` INTEGER, `answer_region_minor` INTEGER, `answer_region_distance` TEXT, PRIMARY KEY(`id`))");
        // Holds the same fields as the active_region_ group of challenge, but all NOT NULL. The
        // challenge column is a plain INTEGER with no foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `region` (`id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `range` REAL NOT NULL, `address` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by beaconRegionId, like room_beacon_region, with a NOT NULL challenge column where
        // that table has conference_room.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `challenge_beacon_region` (`challenge` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // Score bands stored as REAL minValue and maxValue plus INTEGER points. Each row names its
        // challenge by id, without a foreign key or index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `estimation_answer` (`id` INTEGER NOT NULL, `minValue` REAL NOT NULL, `maxValue` REAL NOT NULL, `points` INTEGER NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Each row carries its challenge id; with no index on that column, selecting the choices
        // of one challenge scans the table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `choice` (`id` INTEGER NOT NULL, `choice` TEXT NOT NULL, `accepted` INTEGER NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Same layout as choice without the accepted flag: an id, the text and the owning
        // challenge id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `answer` (`id` INTEGER NOT NULL, `answer` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Hints follow the same pattern, each tied to a challenge by a plain INTEGER column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hint` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // numPages and deleted are NOT NULL INTEGERs; headerImg is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `collection_header` (`collectionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `contentCollectionUrl` TEXT NOT NULL, `headerImg` TEXT, `numPages` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`collectionId`))");
        // Enforced foreign keys from collections to quizzes. A quiz cannot be deleted while a
        // collection still lists it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CollectionQuizCrossReference` (`collectionId` INTEGER NOT NULL, `quizId` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `quizId`), FOREIGN KEY(`collectionId`) REFERENCES `collection_header`(`collectionId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`quizId`) REFERENCES `quiz`(`quizId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `collectionQuizCrossRefIndex` ON `CollectionQuizCrossReference` (`quizId`, `collectionId`)");
        // Calendar header keyed by calendarId, with seqnbr and deleted NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eventbertcalendar_header` (`calendarId` INTEGER NOT NULL, `title` TEXT NOT NULL, `headerImg` TEXT, `icon` TEXT, `seqnbr` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`calendarId`))");
        // Join table between calendars and calendar events with no foreign keys, so neither id is
        // checked against its header table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EventbertCalendarCalendarEventCrossReference` (`calendarId` INTEGER NOT NULL, `calendarEventId` INTEGER NOT NULL, PRIMARY KEY(`calendarId`, `calendarEventId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `eventbertCalendarCalendarEventCrossRefIndex` ON `EventbertCalendarCalendarEventCrossReference` (`calendarEventId`, `calendarId`)");
        // startDate and endDate are stored as nullable TEXT, not as INTEGER timestamps like the
        // agenda item times.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calendarevent_header` (`calendarEventId` INTEGER NOT NULL, `title` TEXT NOT NULL, `startDate` TEXT, `endDate` TEXT, `allDay` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`calendarEventId`))");
        // Enforced foreign keys from calendar events to content, with the same NO ACTION rules as
        // the other content join tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CalendarEventContentCrossReference` (`calendarEventId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`calendarEventId`, `contentId`), FOREIGN KEY(`calendarEventId`) REFERENCES `calendarevent_header`(`calendarEventId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `calendarEventContentCrossRefIndex` ON `CalendarEventContentCrossReference` (`contentId`, `calendarEventId`)");
        // The smallest header table: id, title, optional header image and the deleted column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blog_header` (`blogId` INTEGER NOT NULL, `title` TEXT NOT NULL, `headerImg` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`blogId`))");
        // Enforced foreign keys from blogs to content, plus a reverse index led by contentId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlogContentCrossReference` (`blogId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`blogId`, `contentId`), FOREIGN KEY(`blogId`) REFERENCES `blog_header`(`blogId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `blogContentCrossRefIndex` ON `BlogContentCrossReference` (`contentId`, `blogId`)");
        // latitude, longitude and range are NOT NULL REALs, so inserting a map item without
        // coordinates fails. created_at and updated_at are nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mapviewitem_header` (`mapViewItemId` INTEGER NOT NULL, `title` TEXT, `address` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `range` REAL NOT NULL, `onLeaveMessage` TEXT, `onEnterMessage` TEXT, `publishDate` TEXT, `unpublishDate` TEXT, `created_at` TEXT, `updated_at` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`mapViewItemId`))");
        // Last entity table: enforced foreign keys from map view items to content.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MapViewItemContentCrossReference` (`mapViewItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`mapViewItemId`, `contentId`), FOREIGN KEY(`mapViewItemId`) REFERENCES `mapviewitem_header`(`mapViewItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `mapViewItemContentCrossRefIndex` ON `MapViewItemContentCrossReference` (`contentId`, `mapViewItemId`)");
        // Room's bookkeeping table for the schema hash. It is not validated, cleared, dropped or
        // tracked by any of the lists in this class, so it survives both clearAllTables and
        // dropAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on key id overwrites any earlier row, so after a destructive reset the
        // stored hash becomes the current one instead of causing a conflict. The string must equal
        // the first hash passed to RoomOpenHelper, or the next open is refused.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '31e8bd3082069f8204665a15be4ff365')");
      }

      // Runs on the destructive path, when no migration covers the version change and fallback is
      // allowed. Dropping a table also drops its indices, so no DROP INDEX is needed.
      // room_master_table is kept, and createAllTables refills its row afterwards.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `menuitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemBlogCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemCalendarCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemCollectionCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemQuizCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `styling`");
        _db.execSQL("DROP TABLE IF EXISTS `notification`");
        _db.execSQL("DROP TABLE IF EXISTS `content`");
        _db.execSQL("DROP TABLE IF EXISTS `agendaitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemRoomCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `room_header`");
        _db.execSQL("DROP TABLE IF EXISTS `room_beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemRoomBeaconRegionCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `quiz`");
        _db.execSQL("DROP TABLE IF EXISTS `challenge`");
        _db.execSQL("DROP TABLE IF EXISTS `region`");
        _db.execSQL("DROP TABLE IF EXISTS `challenge_beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `estimation_answer`");
        _db.execSQL("DROP TABLE IF EXISTS `choice`");
        _db.execSQL("DROP TABLE IF EXISTS `answer`");
        _db.execSQL("DROP TABLE IF EXISTS `hint`");
        _db.execSQL("DROP TABLE IF EXISTS `collection_header`");
        _db.execSQL("DROP TABLE IF EXISTS `CollectionQuizCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `eventbertcalendar_header`");
        _db.execSQL("DROP TABLE IF EXISTS `EventbertCalendarCalendarEventCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `calendarevent_header`");
        _db.execSQL("DROP TABLE IF EXISTS `CalendarEventContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `blog_header`");
        _db.execSQL("DROP TABLE IF EXISTS `BlogContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `mapviewitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `MapViewItemContentCrossReference`");
        // mCallbacks holds the callbacks registered on the database builder, or null when there
        // are none. Each one learns of the destructive migration after all tables are gone and
        // before createAllTables rebuilds them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables has built a new file, so registered callbacks can already
      // read and write every table.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Same null check and index loop as in the other hooks; callbacks run in registration
        // order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs every time the database is opened, after any create or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite leaves foreign-key enforcement off on each new connection, so it is switched on
        // at every open. Without this, the FOREIGN KEY clauses above would be stored but never
        // checked.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the change tracking that the InvalidationTracker from createInvalidationTracker
        // uses on this connection, before user callbacks get control.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // RoomOpenHelper calls this before running migrations. It removes any FTS sync triggers so
      // migration statements do not fire them. The current schema defines no FTS table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Empty: with no FTS tables in this schema, there are no sync triggers to restore after
      // migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the tables one at a time, in creation order, and returns at the first mismatch, so
      // the message names only the first bad table. For each table it describes the expected
      // columns, foreign keys and indices, reads the live layout with TableInfo.read, and compares
      // the two with equals. RoomOpenHelper runs this after creating a new database and after
      // migrations, and a false result stops the open.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The initial capacity equals the number of columns put below, ten for menuitem_header.
        final HashMap<String, TableInfo.Column> _columnsMenuitemHeader = new HashMap<String, TableInfo.Column>(10);
        // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (0 when
        // not part of it), default value (none here), and where the column comes from. Position 1
        // makes menuItemId the sole key column.
        _columnsMenuitemHeader.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: menuitem_header must have no foreign keys and no created indices. An extra
        // one found in the live table makes equals fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMenuitemHeader = new TableInfo("menuitem_header", _columnsMenuitemHeader, _foreignKeysMenuitemHeader, _indicesMenuitemHeader);
        final TableInfo _existingMenuitemHeader = TableInfo.read(_db, "menuitem_header");
        // equals compares the table name, the columns by name, the foreign keys and the indices of
        // the expected and found descriptions.
        if (! _infoMenuitemHeader.equals(_existingMenuitemHeader)) {
          // RoomOpenHelper turns a false result into an exception carrying this text. The entity
          // class name and both descriptions are included, so the failing column is visible in the
          // message.
          return new RoomOpenHelper.ValidationResult(false, "menuitem_header(at.fenvaria.eventbert.data.menuitem.MenuItemHeader).\n"
                  + " Expected:\n" + _infoMenuitemHeader + "\n"
                  + " Found:\n" + _existingMenuitemHeader);
        }
        // Positions 1 and 2 fix the composite key order as (menuItemId, blogId). If the PRIMARY
        // KEY clause lists the columns the other way round, validation fails.
        final HashMap<String, TableInfo.Column> _columnsMenuItemBlogCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemBlogCrossReference.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemBlogCrossReference.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemBlogCrossReference = new HashSet<TableInfo.ForeignKey>(0);
        // Only indices made with CREATE INDEX are listed. The implicit index behind the composite
        // primary key is not read back as one, so it is not expected here.
        final HashSet<TableInfo.Index> _indicesMenuItemBlogCrossReference = new HashSet<TableInfo.Index>(1);
        // Expected non-unique index with columns in the order (blogId, menuItemId), exactly as in
        // the CREATE INDEX statement. Swapping the order in either place fails validation.
        _indicesMenuItemBlogCrossReference.add(new TableInfo.Index("menuItemBlogCrossRefIndex", false, Arrays.asList("blogId", "menuItemId")));
        final TableInfo _infoMenuItemBlogCrossReference = new TableInfo("MenuItemBlogCrossReference", _columnsMenuItemBlogCrossReference, _foreignKeysMenuItemBlogCrossReference, _indicesMenuItemBlogCrossReference);
        final TableInfo _existingMenuItemBlogCrossReference = TableInfo.read(_db, "MenuItemBlogCrossReference");
        if (! _infoMenuItemBlogCrossReference.equals(_existingMenuItemBlogCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemBlogCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemBlogCrossReference + "\n"
                  + " Found:\n" + _existingMenuItemBlogCrossReference);
        }
        // Same checks as the blog join table: composite key in the order (menuItemId, calendarId),
        // no foreign keys, one reverse index.
        final HashMap<String, TableInfo.Column> _columnsMenuItemCalendarCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemCalendarCrossReference.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemCalendarCrossReference.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemCalendarCrossReference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuItemCalendarCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemCalendarCrossReference.add(new TableInfo.Index("menuItemCalendarCrossRefIndex", false, Arrays.asList("calendarId", "menuItemId")));
        final TableInfo _infoMenuItemCalendarCrossReference = new TableInfo("MenuItemCalendarCrossReference", _columnsMenuItemCalendarCrossReference, _foreignKeysMenuItemCalendarCrossReference, _indicesMenuItemCalendarCrossReference);
        final TableInfo _existingMenuItemCalendarCrossReference = TableInfo.read(_db, "MenuItemCalendarCrossReference");
        if (! _infoMenuItemCalendarCrossReference.equals(_existingMenuItemCalendarCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemCalendarCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemCalendarCrossReference + "\n"
                  + " Found:\n" + _existingMenuItemCalendarCrossReference);
        }
        // Collection join table, validated the same way with the key (menuItemId, collectionId).
        final HashMap<String, TableInfo.Column> _columnsMenuItemCollectionCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemCollectionCrossReference.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemCollectionCrossReference.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemCollectionCrossReference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuItemCollectionCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemCollectionCrossReference.add(new TableInfo.Index("menuItemCollectionCrossRefIndex", false, Arrays.asList("collectionId", "menuItemId")));
        final TableInfo _infoMenuItemCollectionCrossReference = new TableInfo("MenuItemCollectionCrossReference", _columnsMenuItemCollectionCrossReference, _foreignKeysMenuItemCollectionCrossReference, _indicesMenuItemCollectionCrossReference);
        final TableInfo _existingMenuItemCollectionCrossReference = TableInfo.read(_db, "MenuItemCollectionCrossReference");
        if (! _infoMenuItemCollectionCrossReference.equals(_existingMenuItemCollectionCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemCollectionCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemCollectionCrossReference + "\n"
                  + " Found:\n" + _existingMenuItemCollectionCrossReference);
        }
        // First table whose expected foreign-key set is non-empty; both references must be present
        // in the live table.
        final HashMap<String, TableInfo.Column> _columnsMenuItemContentCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemContentCrossReference.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemContentCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemContentCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. A live key with CASCADE instead of
        // NO ACTION would not match.
        _foreignKeysMenuItemContentCrossReference.add(new TableInfo.ForeignKey("menuitem_header", "NO ACTION", "NO ACTION", Arrays.asList("menuItemId"), Arrays.asList("menuItemId")));
        _foreignKeysMenuItemContentCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesMenuItemContentCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemContentCrossReference.add(new TableInfo.Index("menuItemContentCrossRefIndex", false, Arrays.asList("contentId", "menuItemId")));
        final TableInfo _infoMenuItemContentCrossReference = new TableInfo("MenuItemContentCrossReference", _columnsMenuItemContentCrossReference, _foreignKeysMenuItemContentCrossReference, _indicesMenuItemContentCrossReference);
        final TableInfo _existingMenuItemContentCrossReference = TableInfo.read(_db, "MenuItemContentCrossReference");
        if (! _infoMenuItemContentCrossReference.equals(_existingMenuItemContentCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemContentCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemContentCrossReference + "\n"
                  + " Found:\n" + _existingMenuItemContentCrossReference);
        }
        // Two foreign keys, to menuitem_header and to quiz, plus the quizId-led index.
        final HashMap<String, TableInfo.Column> _columnsMenuItemQuizCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemQuizCrossReference.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemQuizCrossReference.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemQuizCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMenuItemQuizCrossReference.add(new TableInfo.ForeignKey("menuitem_header", "NO ACTION", "NO ACTION", Arrays.asList("menuItemId"), Arrays.asList("menuItemId")));
        _foreignKeysMenuItemQuizCrossReference.add(new TableInfo.ForeignKey("quiz", "NO ACTION", "NO ACTION", Arrays.asList("quizId"), Arrays.asList("quizId")));
        final HashSet<TableInfo.Index> _indicesMenuItemQuizCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemQuizCrossReference.add(new TableInfo.Index("menuItemQuizCrossRefIndex", false, Arrays.asList("quizId", "menuItemId")));
        final TableInfo _infoMenuItemQuizCrossReference = new TableInfo("MenuItemQuizCrossReference", _columnsMenuItemQuizCrossReference, _foreignKeysMenuItemQuizCrossReference, _indicesMenuItemQuizCrossReference);
        final TableInfo _existingMenuItemQuizCrossReference = TableInfo.read(_db, "MenuItemQuizCrossReference");
        if (! _infoMenuItemQuizCrossReference.equals(_existingMenuItemQuizCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemQuizCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemQuizCrossReference + "\n"
                  + " Found:\n" + _existingMenuItemQuizCrossReference);
        }
        // Twenty-two columns. The NOT NULL flags must match the CREATE statement one by one: true
        // up to agendaHourHeight, false from splashScreenBackgroundColor on.
        final HashMap<String, TableInfo.Column> _columnsStyling = new HashMap<String, TableInfo.Column>(22);
        _columnsStyling.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTintColor", new TableInfo.Column("navBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarBackgroundColor", new TableInfo.Column("navBarBackgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTitleColor", new TableInfo.Column("navBarTitleColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTitleFontSize", new TableInfo.Column("navBarTitleFontSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarTintColor", new TableInfo.Column("tabBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarBackgroundColor", new TableInfo.Column("tabBarBackgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarBarTintColor", new TableInfo.Column("tabBarBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarItemTextColor", new TableInfo.Column("tabBarItemTextColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarItemFontSize", new TableInfo.Column("tabBarItemFontSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaEventTextColor", new TableInfo.Column("agendaEventTextColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaEventTextSize", new TableInfo.Column("agendaEventTextSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaHourHeight", new TableInfo.Column("agendaHourHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("splashScreenBackgroundColor", new TableInfo.Column("splashScreenBackgroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("splashScreenLogo", new TableInfo.Column("splashScreenLogo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("settingsButtonColor", new TableInfo.Column("settingsButtonColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // statusBarDarkMode is the only nullable INTEGER in styling; its false flag matches the
        // missing NOT NULL in the CREATE statement.
        _columnsStyling.put("statusBarDarkMode", new TableInfo.Column("statusBarDarkMode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingBackgroundColor", new TableInfo.Column("onboardingBackgroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingTitleColor", new TableInfo.Column("onboardingTitleColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingTextColor", new TableInfo.Column("onboardingTextColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("eventApp", new TableInfo.Column("eventApp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStyling = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStyling = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStyling = new TableInfo("styling", _columnsStyling, _foreignKeysStyling, _indicesStyling);
        final TableInfo _existingStyling = TableInfo.read(_db, "styling");
        if (! _infoStyling.equals(_existingStyling)) {
          return new RoomOpenHelper.ValidationResult(false, "styling(at.fenvaria.eventbert.data.Styling).\n"
                  + " Expected:\n" + _infoStyling + "\n"
                  + " Found:\n" + _existingStyling);
        }
        // id is described as a plain INTEGER key. AUTOINCREMENT is not part of what TableInfo
        // reads, so it is neither required nor checked here.
        final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(9);
        _columnsNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("buttonLink", new TableInfo.Column("buttonLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotification = new TableInfo("notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
        final TableInfo _existingNotification = TableInfo.read(_db, "notification");
        if (! _infoNotification.equals(_existingNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "notification(at.fenvaria.eventbert.data.Notification).\n"
                  + " Expected:\n" + _infoNotification + "\n"
                  + " Found:\n" + _existingNotification);
        }
        // content has no foreign keys of its own; the five references into it are checked in the
        // join-table blocks instead.
        final HashMap<String, TableInfo.Column> _columnsContent = new HashMap<String, TableInfo.Column>(8);
        _columnsContent.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("contentUrl", new TableInfo.Column("contentUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContent = new TableInfo("content", _columnsContent, _foreignKeysContent, _indicesContent);
        final TableInfo _existingContent = TableInfo.read(_db, "content");
        if (! _infoContent.equals(_existingContent)) {
          return new RoomOpenHelper.ValidationResult(false, "content(at.fenvaria.eventbert.data.ContentObject).\n"
                  + " Expected:\n" + _infoContent + "\n"
                  + " Found:\n" + _existingContent);
        }
        // Columns are keyed by name in a HashMap, so the unusual column order of
        // agendaitem_header, with headerImg first and the key third, does not affect the
        // comparison.
        final HashMap<String, TableInfo.Column> _columnsAgendaitemHeader = new HashMap<String, TableInfo.Column>(14);
        _columnsAgendaitemHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mStartTime", new TableInfo.Column("mStartTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mEndTime", new TableInfo.Column("mEndTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mName", new TableInfo.Column("mName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mLocation", new TableInfo.Column("mLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mColor", new TableInfo.Column("mColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mTextColor", new TableInfo.Column("mTextColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mAllDay", new TableInfo.Column("mAllDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("typeId", new TableInfo.Column("typeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("viewtype", new TableInfo.Column("viewtype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAgendaitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAgendaitemHeader = new TableInfo("agendaitem_header", _columnsAgendaitemHeader, _foreignKeysAgendaitemHeader, _indicesAgendaitemHeader);
        final TableInfo _existingAgendaitemHeader = TableInfo.read(_db, "agendaitem_header");
        if (! _infoAgendaitemHeader.equals(_existingAgendaitemHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "agendaitem_header(at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader).\n"
                  + " Expected:\n" + _infoAgendaitemHeader + "\n"
                  + " Found:\n" + _existingAgendaitemHeader);
        }
        // Agenda item to content join, with two foreign keys and the contentId-led index.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemContentCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemContentCrossReference.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemContentCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemContentCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysAgendaItemContentCrossReference.add(new TableInfo.ForeignKey("agendaitem_header", "NO ACTION", "NO ACTION", Arrays.asList("agendaItemId"), Arrays.asList("agendaItemId")));
        _foreignKeysAgendaItemContentCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesAgendaItemContentCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemContentCrossReference.add(new TableInfo.Index("agendaItemContentCrossRefIndex", false, Arrays.asList("contentId", "agendaItemId")));
        final TableInfo _infoAgendaItemContentCrossReference = new TableInfo("AgendaItemContentCrossReference", _columnsAgendaItemContentCrossReference, _foreignKeysAgendaItemContentCrossReference, _indicesAgendaItemContentCrossReference);
        final TableInfo _existingAgendaItemContentCrossReference = TableInfo.read(_db, "AgendaItemContentCrossReference");
        if (! _infoAgendaItemContentCrossReference.equals(_existingAgendaItemContentCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemContentCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemContentCrossReference + "\n"
                  + " Found:\n" + _existingAgendaItemContentCrossReference);
        }
        // Agenda item to room join; the foreign-key set is empty, matching the CREATE statement
        // that declares none.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemRoomCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemRoomCrossReference.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemRoomCrossReference.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemRoomCrossReference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAgendaItemRoomCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemRoomCrossReference.add(new TableInfo.Index("agendaItemRoomCrossRefIndex", false, Arrays.asList("roomId", "agendaItemId")));
        final TableInfo _infoAgendaItemRoomCrossReference = new TableInfo("AgendaItemRoomCrossReference", _columnsAgendaItemRoomCrossReference, _foreignKeysAgendaItemRoomCrossReference, _indicesAgendaItemRoomCrossReference);
        final TableInfo _existingAgendaItemRoomCrossReference = TableInfo.read(_db, "AgendaItemRoomCrossReference");
        if (! _infoAgendaItemRoomCrossReference.equals(_existingAgendaItemRoomCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemRoomCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemRoomCrossReference + "\n"
                  + " Found:\n" + _existingAgendaItemRoomCrossReference);
        }
        // Seven columns; roomId is the key, title and deleted are NOT NULL, and the four text
        // fields are nullable.
        final HashMap<String, TableInfo.Column> _columnsRoomHeader = new HashMap<String, TableInfo.Column>(7);
        _columnsRoomHeader.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("plan", new TableInfo.Column("plan", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("onEnterMessage", new TableInfo.Column("onEnterMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("onLeaveMessage", new TableInfo.Column("onLeaveMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomHeader = new TableInfo("room_header", _columnsRoomHeader, _foreignKeysRoomHeader, _indicesRoomHeader);
        final TableInfo _existingRoomHeader = TableInfo.read(_db, "room_header");
        if (! _infoRoomHeader.equals(_existingRoomHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "room_header(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader).\n"
                  + " Expected:\n" + _infoRoomHeader + "\n"
                  + " Found:\n" + _existingRoomHeader);
        }
        // conference_room is NOT NULL but has key position 0; only beaconRegionId, at position 1,
        // forms the key.
        final HashMap<String, TableInfo.Column> _columnsRoomBeaconRegion = new HashMap<String, TableInfo.Column>(6);
        _columnsRoomBeaconRegion.put("conference_room", new TableInfo.Column("conference_room", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomBeaconRegion = new TableInfo("room_beacon_region", _columnsRoomBeaconRegion, _foreignKeysRoomBeaconRegion, _indicesRoomBeaconRegion);
        final TableInfo _existingRoomBeaconRegion = TableInfo.read(_db, "room_beacon_region");
        if (! _infoRoomBeaconRegion.equals(_existingRoomBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "room_beacon_region(at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion).\n"
                  + " Expected:\n" + _infoRoomBeaconRegion + "\n"
                  + " Found:\n" + _existingRoomBeaconRegion);
        }
        // Validates the room-to-beacon-region join: composite key (roomId, beaconRegionId),
        // foreign keys to room_header and room_beacon_region.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemRoomBeaconRegionCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemRoomBeaconRegionCrossReference.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemRoomBeaconRegionCrossReference.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemRoomBeaconRegionCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysAgendaItemRoomBeaconRegionCrossReference.add(new TableInfo.ForeignKey("room_header", "NO ACTION", "NO ACTION", Arrays.asList("roomId"), Arrays.asList("roomId")));
        _foreignKeysAgendaItemRoomBeaconRegionCrossReference.add(new TableInfo.ForeignKey("room_beacon_region", "NO ACTION", "NO ACTION", Arrays.asList("beaconRegionId"), Arrays.asList("beaconRegionId")));
        final HashSet<TableInfo.Index> _indicesAgendaItemRoomBeaconRegionCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemRoomBeaconRegionCrossReference.add(new TableInfo.Index("agendaItemRoomBeaconRegionCrossRefIndex", false, Arrays.asList("beaconRegionId", "roomId")));
        final TableInfo _infoAgendaItemRoomBeaconRegionCrossReference = new TableInfo("AgendaItemRoomBeaconRegionCrossReference", _columnsAgendaItemRoomBeaconRegionCrossReference, _foreignKeysAgendaItemRoomBeaconRegionCrossReference, _indicesAgendaItemRoomBeaconRegionCrossReference);
        final TableInfo _existingAgendaItemRoomBeaconRegionCrossReference = TableInfo.read(_db, "AgendaItemRoomBeaconRegionCrossReference");
        if (! _infoAgendaItemRoomBeaconRegionCrossReference.equals(_existingAgendaItemRoomBeaconRegionCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemRoomBeaconRegionCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemRoomBeaconRegionCrossReference + "\n"
                  + " Found:\n" + _existingAgendaItemRoomBeaconRegionCrossReference);
        }
        // Five columns, all NOT NULL, keyed by beaconRegionId.
        final HashMap<String, TableInfo.Column> _columnsBeaconRegion = new HashMap<String, TableInfo.Column>(5);
        _columnsBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconRegion = new TableInfo("beacon_region", _columnsBeaconRegion, _foreignKeysBeaconRegion, _indicesBeaconRegion);
        final TableInfo _existingBeaconRegion = TableInfo.read(_db, "beacon_region");
        if (! _infoBeaconRegion.equals(_existingBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "beacon_region(at.fenvaria.eventbert.data.agendaitem.BeaconRegion).\n"
                  + " Expected:\n" + _infoBeaconRegion + "\n"
                  + " Found:\n" + _existingBeaconRegion);
        }
        // Six columns; image and challenges may be null.
        final HashMap<String, TableInfo.Column> _columnsQuiz = new HashMap<String, TableInfo.Column>(6);
        _columnsQuiz.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("challenges", new TableInfo.Column("challenges", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuiz = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuiz = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuiz = new TableInfo("quiz", _columnsQuiz, _foreignKeysQuiz, _indicesQuiz);
        final TableInfo _existingQuiz = TableInfo.read(_db, "quiz");
        if (! _infoQuiz.equals(_existingQuiz)) {
          return new RoomOpenHelper.ValidationResult(false, "quiz(at.fenvaria.eventbert.data.Quiz).\n"
                  + " Expected:\n" + _infoQuiz + "\n"
                  + " Found:\n" + _existingQuiz);
        }
        // Thirty-five columns: thirteen base columns followed by twenty-two nullable ones in four
        // prefixed groups. All prefixed columns pass false for NOT NULL, matching the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsChallenge = new HashMap<String, TableInfo.Column>(35);
        _columnsChallenge.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("getReadyMessage", new TableInfo.Column("getReadyMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("hideTitle", new TableInfo.Column("hideTitle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("question", new TableInfo.Column("question", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("successMessage", new TableInfo.Column("successMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("failMessage", new TableInfo.Column("failMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_id", new TableInfo.Column("active_region_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_latitude", new TableInfo.Column("active_region_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_longitude", new TableInfo.Column("active_region_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_range", new TableInfo.Column("active_region_range", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_address", new TableInfo.Column("active_region_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_challenge", new TableInfo.Column("active_region_challenge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // These anser_region_ names must match the CREATE statement exactly, since columns are
        // compared by name.
        _columnsChallenge.put("anser_region_id", new TableInfo.Column("anser_region_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_latitude", new TableInfo.Column("anser_region_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_longitude", new TableInfo.Column("anser_region_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_range", new TableInfo.Column("anser_region_range", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_address", new TableInfo.Column("anser_region_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_challenge", new TableInfo.Column("anser_region_challenge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_beaconRegionId", new TableInfo.Column("active_beacon_beaconRegionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_uuid", new TableInfo.Column("active_beacon_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_major", new TableInfo.Column("active_beacon_major", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_minor", new TableInfo.Column("active_beacon_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_distance", new TableInfo.Column("active_beacon_distance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_beaconRegionId", new TableInfo.Column("answer_region_beaconRegionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_uuid", new TableInfo.Column("answer_region_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_major", new TableInfo.Column("answer_region_major", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_minor", new TableInfo.Column("answer_region_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_distance", new TableInfo.Column("answer_region_distance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChallenge = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChallenge = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChallenge = new TableInfo("challenge", _columnsChallenge, _foreignKeysChallenge, _indicesChallenge);
        final TableInfo _existingChallenge = TableInfo.read(_db, "challenge");
        if (! _infoChallenge.equals(_existingChallenge)) {
          return new RoomOpenHelper.ValidationResult(false, "challenge(at.fenvaria.eventbert.data.Challenge).\n"
                  + " Expected:\n" + _infoChallenge + "\n"
                  + " Found:\n" + _existingChallenge);
        }
        // Every region column is NOT NULL, unlike the nullable copies inside challenge.
        final HashMap<String, TableInfo.Column> _columnsRegion = new HashMap<String, TableInfo.Column>(6);
        _columnsRegion.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("range", new TableInfo.Column("range", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegion = new TableInfo("region", _columnsRegion, _foreignKeysRegion, _indicesRegion);
        final TableInfo _existingRegion = TableInfo.read(_db, "region");
        if (! _infoRegion.equals(_existingRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "region(at.fenvaria.eventbert.data.Region).\n"
                  + " Expected:\n" + _infoRegion + "\n"
                  + " Found:\n" + _existingRegion);
        }
        // Like room_beacon_region, but with a challenge column outside the key.
        final HashMap<String, TableInfo.Column> _columnsChallengeBeaconRegion = new HashMap<String, TableInfo.Column>(6);
        _columnsChallengeBeaconRegion.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChallengeBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChallengeBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChallengeBeaconRegion = new TableInfo("challenge_beacon_region", _columnsChallengeBeaconRegion, _foreignKeysChallengeBeaconRegion, _indicesChallengeBeaconRegion);
        final TableInfo _existingChallengeBeaconRegion = TableInfo.read(_db, "challenge_beacon_region");
        if (! _infoChallengeBeaconRegion.equals(_existingChallengeBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "challenge_beacon_region(at.fenvaria.eventbert.data.ChallengeBeaconRegion).\n"
                  + " Expected:\n" + _infoChallengeBeaconRegion + "\n"
                  + " Found:\n" + _existingChallengeBeaconRegion);
        }
        // minValue and maxValue are REAL, so bands can have fractional bounds; points is an
        // INTEGER.
        final HashMap<String, TableInfo.Column> _columnsEstimationAnswer = new HashMap<String, TableInfo.Column>(5);
        _columnsEstimationAnswer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("minValue", new TableInfo.Column("minValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("maxValue", new TableInfo.Column("maxValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEstimationAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEstimationAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEstimationAnswer = new TableInfo("estimation_answer", _columnsEstimationAnswer, _foreignKeysEstimationAnswer, _indicesEstimationAnswer);
        final TableInfo _existingEstimationAnswer = TableInfo.read(_db, "estimation_answer");
        if (! _infoEstimationAnswer.equals(_existingEstimationAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "estimation_answer(at.fenvaria.eventbert.data.EstimationAnswer).\n"
                  + " Expected:\n" + _infoEstimationAnswer + "\n"
                  + " Found:\n" + _existingEstimationAnswer);
        }
        // Four columns, all NOT NULL, keyed by id; accepted is an INTEGER.
        final HashMap<String, TableInfo.Column> _columnsChoice = new HashMap<String, TableInfo.Column>(4);
        _columnsChoice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("choice", new TableInfo.Column("choice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("accepted", new TableInfo.Column("accepted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChoice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChoice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChoice = new TableInfo("choice", _columnsChoice, _foreignKeysChoice, _indicesChoice);
        final TableInfo _existingChoice = TableInfo.read(_db, "choice");
        if (! _infoChoice.equals(_existingChoice)) {
          return new RoomOpenHelper.ValidationResult(false, "choice(at.fenvaria.eventbert.data.Choice).\n"
                  + " Expected:\n" + _infoChoice + "\n"
                  + " Found:\n" + _existingChoice);
        }
        // Three NOT NULL columns; no foreign key ties answer.challenge to the challenge table.
        final HashMap<String, TableInfo.Column> _columnsAnswer = new HashMap<String, TableInfo.Column>(3);
        _columnsAnswer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("answer", new TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnswer = new TableInfo("answer", _columnsAnswer, _foreignKeysAnswer, _indicesAnswer);
        final TableInfo _existingAnswer = TableInfo.read(_db, "answer");
        if (! _infoAnswer.equals(_existingAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "answer(at.fenvaria.eventbert.data.Answer).\n"
                  + " Expected:\n" + _infoAnswer + "\n"
                  + " Found:\n" + _existingAnswer);
        }
        // Four NOT NULL columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsHint = new HashMap<String, TableInfo.Column>(4);
        _columnsHint.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHint = new TableInfo("hint", _columnsHint, _foreignKeysHint, _indicesHint);
        final TableInfo _existingHint = TableInfo.read(_db, "hint");
        if (! _infoHint.equals(_existingHint)) {
          return new RoomOpenHelper.ValidationResult(false, "hint(at.fenvaria.eventbert.data.Hint).\n"
                  + " Expected:\n" + _infoHint + "\n"
                  + " Found:\n" + _existingHint);
        }
        // contentCollectionUrl and numPages are NOT NULL; only headerImg may be null.
        final HashMap<String, TableInfo.Column> _columnsCollectionHeader = new HashMap<String, TableInfo.Column>(6);
        _columnsCollectionHeader.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("contentCollectionUrl", new TableInfo.Column("contentCollectionUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("numPages", new TableInfo.Column("numPages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionHeader = new TableInfo("collection_header", _columnsCollectionHeader, _foreignKeysCollectionHeader, _indicesCollectionHeader);
        final TableInfo _existingCollectionHeader = TableInfo.read(_db, "collection_header");
        if (! _infoCollectionHeader.equals(_existingCollectionHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_header(at.fenvaria.eventbert.data.collection.CollectionHeader).\n"
                  + " Expected:\n" + _infoCollectionHeader + "\n"
                  + " Found:\n" + _existingCollectionHeader);
        }
        // Foreign keys to collection_header and quiz, and the index led by quizId.
        final HashMap<String, TableInfo.Column> _columnsCollectionQuizCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsCollectionQuizCrossReference.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionQuizCrossReference.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionQuizCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCollectionQuizCrossReference.add(new TableInfo.ForeignKey("collection_header", "NO ACTION", "NO ACTION", Arrays.asList("collectionId"), Arrays.asList("collectionId")));
        _foreignKeysCollectionQuizCrossReference.add(new TableInfo.ForeignKey("quiz", "NO ACTION", "NO ACTION", Arrays.asList("quizId"), Arrays.asList("quizId")));
        final HashSet<TableInfo.Index> _indicesCollectionQuizCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesCollectionQuizCrossReference.add(new TableInfo.Index("collectionQuizCrossRefIndex", false, Arrays.asList("quizId", "collectionId")));
        final TableInfo _infoCollectionQuizCrossReference = new TableInfo("CollectionQuizCrossReference", _columnsCollectionQuizCrossReference, _foreignKeysCollectionQuizCrossReference, _indicesCollectionQuizCrossReference);
        final TableInfo _existingCollectionQuizCrossReference = TableInfo.read(_db, "CollectionQuizCrossReference");
        if (! _infoCollectionQuizCrossReference.equals(_existingCollectionQuizCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "CollectionQuizCrossReference(at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference).\n"
                  + " Expected:\n" + _infoCollectionQuizCrossReference + "\n"
                  + " Found:\n" + _existingCollectionQuizCrossReference);
        }
        // Six columns, with seqnbr and deleted NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsEventbertcalendarHeader = new HashMap<String, TableInfo.Column>(6);
        _columnsEventbertcalendarHeader.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventbertcalendarHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventbertcalendarHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventbertcalendarHeader = new TableInfo("eventbertcalendar_header", _columnsEventbertcalendarHeader, _foreignKeysEventbertcalendarHeader, _indicesEventbertcalendarHeader);
        final TableInfo _existingEventbertcalendarHeader = TableInfo.read(_db, "eventbertcalendar_header");
        if (! _infoEventbertcalendarHeader.equals(_existingEventbertcalendarHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "eventbertcalendar_header(at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader).\n"
                  + " Expected:\n" + _infoEventbertcalendarHeader + "\n"
                  + " Found:\n" + _existingEventbertcalendarHeader);
        }
        // The local variable names drop a word, but the strings passed to TableInfo and read use
        // the full table name from the CREATE statement, which is what is compared.
        final HashMap<String, TableInfo.Column> _columnsEventbertCalendarEventCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsEventbertCalendarEventCrossReference.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertCalendarEventCrossReference.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventbertCalendarEventCrossReference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventbertCalendarEventCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesEventbertCalendarEventCrossReference.add(new TableInfo.Index("eventbertCalendarCalendarEventCrossRefIndex", false, Arrays.asList("calendarEventId", "calendarId")));
        final TableInfo _infoEventbertCalendarEventCrossReference = new TableInfo("EventbertCalendarCalendarEventCrossReference", _columnsEventbertCalendarEventCrossReference, _foreignKeysEventbertCalendarEventCrossReference, _indicesEventbertCalendarEventCrossReference);
        final TableInfo _existingEventbertCalendarEventCrossReference = TableInfo.read(_db, "EventbertCalendarCalendarEventCrossReference");
        if (! _infoEventbertCalendarEventCrossReference.equals(_existingEventbertCalendarEventCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "EventbertCalendarCalendarEventCrossReference(at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference).\n"
                  + " Expected:\n" + _infoEventbertCalendarEventCrossReference + "\n"
                  + " Found:\n" + _existingEventbertCalendarEventCrossReference);
        }
        // startDate and endDate are expected as nullable TEXT; allDay and deleted are NOT NULL
        // INTEGERs.
        final HashMap<String, TableInfo.Column> _columnsCalendareventHeader = new HashMap<String, TableInfo.Column>(6);
        _columnsCalendareventHeader.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("allDay", new TableInfo.Column("allDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendareventHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalendareventHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalendareventHeader = new TableInfo("calendarevent_header", _columnsCalendareventHeader, _foreignKeysCalendareventHeader, _indicesCalendareventHeader);
        final TableInfo _existingCalendareventHeader = TableInfo.read(_db, "calendarevent_header");
        if (! _infoCalendareventHeader.equals(_existingCalendareventHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "calendarevent_header(at.fenvaria.eventbert.data.calendar.CalendarEventHeader).\n"
                  + " Expected:\n" + _infoCalendareventHeader + "\n"
                  + " Found:\n" + _existingCalendareventHeader);
        }
        // Calendar event to content join with two enforced foreign keys.
        final HashMap<String, TableInfo.Column> _columnsCalendarEventContentCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsCalendarEventContentCrossReference.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarEventContentCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarEventContentCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCalendarEventContentCrossReference.add(new TableInfo.ForeignKey("calendarevent_header", "NO ACTION", "NO ACTION", Arrays.asList("calendarEventId"), Arrays.asList("calendarEventId")));
        _foreignKeysCalendarEventContentCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesCalendarEventContentCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesCalendarEventContentCrossReference.add(new TableInfo.Index("calendarEventContentCrossRefIndex", false, Arrays.asList("contentId", "calendarEventId")));
        final TableInfo _infoCalendarEventContentCrossReference = new TableInfo("CalendarEventContentCrossReference", _columnsCalendarEventContentCrossReference, _foreignKeysCalendarEventContentCrossReference, _indicesCalendarEventContentCrossReference);
        final TableInfo _existingCalendarEventContentCrossReference = TableInfo.read(_db, "CalendarEventContentCrossReference");
        if (! _infoCalendarEventContentCrossReference.equals(_existingCalendarEventContentCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "CalendarEventContentCrossReference(at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference).\n"
                  + " Expected:\n" + _infoCalendarEventContentCrossReference + "\n"
                  + " Found:\n" + _existingCalendarEventContentCrossReference);
        }
        // Four columns keyed by blogId.
        final HashMap<String, TableInfo.Column> _columnsBlogHeader = new HashMap<String, TableInfo.Column>(4);
        _columnsBlogHeader.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlogHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlogHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlogHeader = new TableInfo("blog_header", _columnsBlogHeader, _foreignKeysBlogHeader, _indicesBlogHeader);
        final TableInfo _existingBlogHeader = TableInfo.read(_db, "blog_header");
        if (! _infoBlogHeader.equals(_existingBlogHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "blog_header(at.fenvaria.eventbert.data.blog.BlogHeader).\n"
                  + " Expected:\n" + _infoBlogHeader + "\n"
                  + " Found:\n" + _existingBlogHeader);
        }
        // Blog to content join with two enforced foreign keys and the contentId-led index.
        final HashMap<String, TableInfo.Column> _columnsBlogContentCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsBlogContentCrossReference.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogContentCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlogContentCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysBlogContentCrossReference.add(new TableInfo.ForeignKey("blog_header", "NO ACTION", "NO ACTION", Arrays.asList("blogId"), Arrays.asList("blogId")));
        _foreignKeysBlogContentCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesBlogContentCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesBlogContentCrossReference.add(new TableInfo.Index("blogContentCrossRefIndex", false, Arrays.asList("contentId", "blogId")));
        final TableInfo _infoBlogContentCrossReference = new TableInfo("BlogContentCrossReference", _columnsBlogContentCrossReference, _foreignKeysBlogContentCrossReference, _indicesBlogContentCrossReference);
        final TableInfo _existingBlogContentCrossReference = TableInfo.read(_db, "BlogContentCrossReference");
        if (! _infoBlogContentCrossReference.equals(_existingBlogContentCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "BlogContentCrossReference(at.fenvaria.eventbert.data.blog.BlogContentCrossReference).\n"
                  + " Expected:\n" + _infoBlogContentCrossReference + "\n"
                  + " Found:\n" + _existingBlogContentCrossReference);
        }
        // Thirteen columns; the three REAL location columns and deleted are NOT NULL, and
        // everything else may be null.
        final HashMap<String, TableInfo.Column> _columnsMapviewitemHeader = new HashMap<String, TableInfo.Column>(13);
        _columnsMapviewitemHeader.put("mapViewItemId", new TableInfo.Column("mapViewItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("range", new TableInfo.Column("range", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("onLeaveMessage", new TableInfo.Column("onLeaveMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("onEnterMessage", new TableInfo.Column("onEnterMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapviewitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapviewitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMapviewitemHeader = new TableInfo("mapviewitem_header", _columnsMapviewitemHeader, _foreignKeysMapviewitemHeader, _indicesMapviewitemHeader);
        final TableInfo _existingMapviewitemHeader = TableInfo.read(_db, "mapviewitem_header");
        if (! _infoMapviewitemHeader.equals(_existingMapviewitemHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "mapviewitem_header(at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader).\n"
                  + " Expected:\n" + _infoMapviewitemHeader + "\n"
                  + " Found:\n" + _existingMapviewitemHeader);
        }
        // Last table checked: map view item to content join with two enforced foreign keys.
        final HashMap<String, TableInfo.Column> _columnsMapViewItemContentCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMapViewItemContentCrossReference.put("mapViewItemId", new TableInfo.Column("mapViewItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapViewItemContentCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapViewItemContentCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMapViewItemContentCrossReference.add(new TableInfo.ForeignKey("mapviewitem_header", "NO ACTION", "NO ACTION", Arrays.asList("mapViewItemId"), Arrays.asList("mapViewItemId")));
        _foreignKeysMapViewItemContentCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesMapViewItemContentCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMapViewItemContentCrossReference.add(new TableInfo.Index("mapViewItemContentCrossRefIndex", false, Arrays.asList("contentId", "mapViewItemId")));
        final TableInfo _infoMapViewItemContentCrossReference = new TableInfo("MapViewItemContentCrossReference", _columnsMapViewItemContentCrossReference, _foreignKeysMapViewItemContentCrossReference, _indicesMapViewItemContentCrossReference);
        final TableInfo _existingMapViewItemContentCrossReference = TableInfo.read(_db, "MapViewItemContentCrossReference");
        if (! _infoMapViewItemContentCrossReference.equals(_existingMapViewItemContentCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MapViewItemContentCrossReference(at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference).\n"
                  + " Expected:\n" + _infoMapViewItemContentCrossReference + "\n"
                  + " Found:\n" + _existingMapViewItemContentCrossReference);
        }
        // Reached only when all 34 tables match; the null message means there is nothing to
        // report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "31e8bd3082069f8204665a15be4ff365", "dac8c14fea41d95263925e26c10a1da3");
    // Names the database file from the builder configuration and attaches the RoomOpenHelper, so
    // its create, upgrade and open hooks run whenever the helper opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory also comes from the configuration, so the SQLite implementation can be changed
    // without touching the schema code.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Tells the tracker which tables exist, so observers can be notified when any of them changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the same 34 tables in creation order. A table left out of this list would never
    // produce change notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "menuitem_header","MenuItemBlogCrossReference","MenuItemCalendarCrossReference","MenuItemCollectionCrossReference","MenuItemContentCrossReference","MenuItemQuizCrossReference","styling","notification","content","agendaitem_header","AgendaItemContentCrossReference","AgendaItemRoomCrossReference","room_header","room_beacon_region","AgendaItemRoomBeaconRegionCrossReference","beacon_region","quiz","challenge","region","challenge_beacon_region","estimation_answer","choice","answer","hint","collection_header","CollectionQuizCrossReference","eventbertcalendar_header","EventbertCalendarCalendarEventCrossReference","calendarevent_header","CalendarEventContentCrossReference","blog_header","BlogContentCrossReference","mapviewitem_header","MapViewItemContentCrossReference");
  }

  /**
   * Empties all 34 entity tables in one transaction while keeping the schema and
   * room_master_table.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Getting the writable database may open it first, running the create or migration path before
    // any rows are deleted.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Chooses between two ways of keeping foreign keys from blocking the deletes: deferred checks
    // from API 21 (LOLLIPOP) on, and disabled enforcement before that.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // SQLite clears defer_foreign_keys at the end of each transaction, so it is set after
        // beginTransaction. Violations are then checked only at commit, when no child rows remain.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // The order of the deletes does not matter for the foreign keys, because checks are deferred
      // or off. Example: deleting menuitem_header first would otherwise fail while
      // MenuItemContentCrossReference rows still point at it. At commit both tables are empty, so
      // nothing is violated.
      _db.execSQL("DELETE FROM `menuitem_header`");
      _db.execSQL("DELETE FROM `MenuItemBlogCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemCalendarCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemCollectionCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemContentCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemQuizCrossReference`");
      _db.execSQL("DELETE FROM `styling`");
      _db.execSQL("DELETE FROM `notification`");
      _db.execSQL("DELETE FROM `AgendaItemContentCrossReference`");
      _db.execSQL("DELETE FROM `content`");
      _db.execSQL("DELETE FROM `agendaitem_header`");
      _db.execSQL("DELETE FROM `AgendaItemRoomCrossReference`");
      _db.execSQL("DELETE FROM `AgendaItemRoomBeaconRegionCrossReference`");
      _db.execSQL("DELETE FROM `room_header`");
      _db.execSQL("DELETE FROM `room_beacon_region`");
      _db.execSQL("DELETE FROM `beacon_region`");
      _db.execSQL("DELETE FROM `quiz`");
      _db.execSQL("DELETE FROM `challenge`");
      _db.execSQL("DELETE FROM `region`");
      _db.execSQL("DELETE FROM `challenge_beacon_region`");
      _db.execSQL("DELETE FROM `estimation_answer`");
      _db.execSQL("DELETE FROM `choice`");
      _db.execSQL("DELETE FROM `answer`");
      _db.execSQL("DELETE FROM `hint`");
      _db.execSQL("DELETE FROM `CollectionQuizCrossReference`");
      _db.execSQL("DELETE FROM `collection_header`");
      _db.execSQL("DELETE FROM `eventbertcalendar_header`");
      _db.execSQL("DELETE FROM `EventbertCalendarCalendarEventCrossReference`");
      _db.execSQL("DELETE FROM `CalendarEventContentCrossReference`");
      _db.execSQL("DELETE FROM `calendarevent_header`");
      _db.execSQL("DELETE FROM `BlogContentCrossReference`");
      _db.execSQL("DELETE FROM `blog_header`");
      _db.execSQL("DELETE FROM `MapViewItemContentCrossReference`");
      _db.execSQL("DELETE FROM `mapviewitem_header`");
      // Only marks success; the commit happens in endTransaction. If any DELETE throws, this line
      // is skipped and endTransaction rolls back every deletion, leaving all tables as they were.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed even when a DELETE fails.
      super.endTransaction();
      // Restores enforcement on older versions, after a failure as well as after success.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint copies the deletions from the write-ahead log into the main database
      // file. The cursor is closed at once, because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still has an
      // outer one open. Otherwise it rebuilds the file and releases the pages the deletes freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs, so the base
   * class can check them against converters supplied on the builder.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // One entry for each of the 15 DAO accessors below. A new DAO needs both an accessor and an
    // entry here.
    _typeConvertersMap.put(AgendaItemDao.class, AgendaItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MapViewItemDao.class, MapViewItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MenuItemDao.class, MenuItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContentObjectDao.class, ContentObjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AgendaItemRoomDao.class, AgendaItemRoomDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StylingDao.class, StylingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuizDao.class, QuizDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BeaconRegionDao.class, BeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomBeaconRegionDao.class, RoomBeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChallengeBeaconRegionDao.class, ChallengeBeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlogDao.class, BlogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NotificationDao.class, NotificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CalendarDao.class, CalendarDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CalendarEventDao.class, CalendarEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Double-checked lazy creation: the first call builds the implementation and later calls return
   * the same instance, on any thread.
   */
  @Override
  public AgendaItemDao agendaItemDao() {
    // Fast path without locking, once the volatile field has been published.
    if (_agendaItemDao != null) {
      return _agendaItemDao;
    } else {
      // Locks on this database, the same monitor every accessor uses, so first calls to different
      // DAOs briefly wait for each other.
      synchronized(this) {
        // Checked again under the lock, because another thread may have built the DAO between the
        // first check and acquiring the lock. Without this, two instances could be created.
        if(_agendaItemDao == null) {
          // The implementation receives this database and runs its queries through it.
          _agendaItemDao = new AgendaItemDao_Impl(this);
        }
        return _agendaItemDao;
      }
    }
  }

  /**
   * Same lazy, once-only creation, cached in _mapViewItemDao.
   */
  @Override
  public MapViewItemDao mapViewItemDao() {
    if (_mapViewItemDao != null) {
      return _mapViewItemDao;
    } else {
      synchronized(this) {
        if(_mapViewItemDao == null) {
          _mapViewItemDao = new MapViewItemDao_Impl(this);
        }
        return _mapViewItemDao;
      }
    }
  }

  /**
   * Builds MenuItemDao_Impl once under the shared lock and then serves the cached instance.
   */
  @Override
  public MenuItemDao menuItemDao() {
    if (_menuItemDao != null) {
      return _menuItemDao;
    } else {
      synchronized(this) {
        if(_menuItemDao == null) {
          _menuItemDao = new MenuItemDao_Impl(this);
        }
        return _menuItemDao;
      }
    }
  }

  /**
   * Lazily created and cached like the others; later calls never take the lock.
   */
  @Override
  public ContentObjectDao contentObjectDao() {
    if (_contentObjectDao != null) {
      return _contentObjectDao;
    } else {
      synchronized(this) {
        if(_contentObjectDao == null) {
          _contentObjectDao = new ContentObjectDao_Impl(this);
        }
        return _contentObjectDao;
      }
    }
  }

  /**
   * The accessor is named roomDao but returns the AgendaItemRoomDao cached in _agendaItemRoomDao,
   * registered in the converter map under AgendaItemRoomDao.
   */
  @Override
  public AgendaItemRoomDao roomDao() {
    if (_agendaItemRoomDao != null) {
      return _agendaItemRoomDao;
    } else {
      synchronized(this) {
        if(_agendaItemRoomDao == null) {
          _agendaItemRoomDao = new AgendaItemRoomDao_Impl(this);
        }
        return _agendaItemRoomDao;
      }
    }
  }

  /**
   * Once-only creation of StylingDao_Impl, published through the volatile field.
   */
  @Override
  public StylingDao stylingDao() {
    if (_stylingDao != null) {
      return _stylingDao;
    } else {
      synchronized(this) {
        if(_stylingDao == null) {
          _stylingDao = new StylingDao_Impl(this);
        }
        return _stylingDao;
      }
    }
  }

  /**
   * Same double-checked pattern for the quiz DAO.
   */
  @Override
  public QuizDao quizDao() {
    if (_quizDao != null) {
      return _quizDao;
    } else {
      synchronized(this) {
        if(_quizDao == null) {
          _quizDao = new QuizDao_Impl(this);
        }
        return _quizDao;
      }
    }
  }

  /**
   * Cached BeaconRegionDao; the instance is kept for the life of this database object.
   */
  @Override
  public BeaconRegionDao beaconRegionDao() {
    if (_beaconRegionDao != null) {
      return _beaconRegionDao;
    } else {
      synchronized(this) {
        if(_beaconRegionDao == null) {
          _beaconRegionDao = new BeaconRegionDao_Impl(this);
        }
        return _beaconRegionDao;
      }
    }
  }

  /**
   * Lazily built on first call, then returned without locking.
   */
  @Override
  public CollectionDao collectionDao() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }

  /**
   * Interface and implementation come from the apiclient package, but the DAO is created and
   * cached the same way as the others.
   */
  @Override
  public RoomBeaconRegionDao roomBeaconRegionDao() {
    if (_roomBeaconRegionDao != null) {
      return _roomBeaconRegionDao;
    } else {
      synchronized(this) {
        if(_roomBeaconRegionDao == null) {
          _roomBeaconRegionDao = new RoomBeaconRegionDao_Impl(this);
        }
        return _roomBeaconRegionDao;
      }
    }
  }

  /**
   * Also from the apiclient package; created once under the shared lock.
   */
  @Override
  public ChallengeBeaconRegionDao challengeBeaconRegionDao() {
    if (_challengeBeaconRegionDao != null) {
      return _challengeBeaconRegionDao;
    } else {
      synchronized(this) {
        if(_challengeBeaconRegionDao == null) {
          _challengeBeaconRegionDao = new ChallengeBeaconRegionDao_Impl(this);
        }
        return _challengeBeaconRegionDao;
      }
    }
  }

  /**
   * Same once-only creation for the blog DAO.
   */
  @Override
  public BlogDao blogDao() {
    if (_blogDao != null) {
      return _blogDao;
    } else {
      synchronized(this) {
        if(_blogDao == null) {
          _blogDao = new BlogDao_Impl(this);
        }
        return _blogDao;
      }
    }
  }

  /**
   * Cached NotificationDao; the second null check prevents a duplicate instance when two threads
   * race on the first call.
   */
  @Override
  public NotificationDao notificationDao() {
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }

  /**
   * Lazily created calendar DAO.
   */
  @Override
  public CalendarDao calendarDao() {
    if (_calendarDao != null) {
      return _calendarDao;
    } else {
      synchronized(this) {
        if(_calendarDao == null) {
          _calendarDao = new CalendarDao_Impl(this);
        }
        return _calendarDao;
      }
    }
  }

  /**
   * Last accessor; it creates the calendar event DAO on first use and reuses it afterwards.
   */
  @Override
  public CalendarEventDao calendarEventDao() {
    if (_calendarEventDao != null) {
      return _calendarEventDao;
    } else {
      synchronized(this) {
        if(_calendarEventDao == null) {
          _calendarEventDao = new CalendarEventDao_Impl(this);
        }
        return _calendarEventDao;
      }
    }
  }
}
