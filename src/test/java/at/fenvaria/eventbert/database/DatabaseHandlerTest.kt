/*
 * Robolectric tests of DatabaseHandler's read methods over a Room database that setUp deletes and
 * recreates before each test. The quiz and item helpers build menu items as server-style JSON.
 * saveMenu parses that JSON with Gson into MenuItemDto objects and stores them through the DAOs
 * and cross-reference tables. The tests then read the items back through DatabaseHandler to check
 * nesting, publish-window filtering and the leaving out of deleted rows. The last test builds the
 * database file from the CREATE statements in AppDatabase_Impl.java, has Room open it, and runs a
 * query on each DAO.
 */
package at.fenvaria.eventbert.database

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Calendar

// the database needs nothing of the app's own Application class
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // Deleting the file first means no rows from an earlier test survive into createDB.
        context.deleteDatabase(DatabaseHandler.db_name)
        DatabaseHandler.createDB(context)
    }

    /**
     * Quiz id has one estimation challenge with id id*10, whose single answer spans 10.0 to 20.0
     * for 5 points. For example, quiz(103) has challenge 1030.
     */
    private fun quiz(id: Long) = """{"id":$id,"title":"Quiz $id","text":"t","image":null,"deleted":false,"challenges":[
        {"id":${id * 10},"title":"Guess","image":"i","type":"estimation","getReadyMessage":"g","hideTitle":false,"text":"t",
         "question":"q","points":5,"seqnbr":1,"successMessage":"s","failMessage":"f","deleted":false,
         "estimation_answers":[{"id":1,"minValue":10.0,"maxValue":20.0,"points":5,"challenge":${id * 10}}]}]}"""

    /**
     * Child ids derive from id: content is id*100, the item's quiz is id*100+1, the collection is
     * id*100+2, and the collection's quiz is id*100+3. For item 1 these are 100, 101, 102 and 103.
     * A null publish or unpublish date becomes JSON null; any other value is quoted.
     */
    private fun item(id: Long, publish: String? = null, unpublish: String? = null, collectionDeleted: Boolean = false) =
        """{"id":$id,"title":"Item $id","icon":"info","seqnbr":$id,"type":"content","url":null,"headerImg":null,
        "deleted":false,"publishDate":${publish?.let { "\"$it\"" }},"unpublishDate":${unpublish?.let { "\"$it\"" }},
        "content":[{"id":${id * 100},"title":"Welcome","contentUrl":"/content/${id * 100}/","publishDate":null,
          "unpublishDate":null,"category":"news","headerImg":null,"deleted":false}],
        "quiz":[${quiz(id * 100 + 1)}],
        "collection":[{"id":${id * 100 + 2},"title":"Maps","contentCollectionUrl":"/c/","headerImg":null,"numPages":3,
          "deleted":$collectionDeleted,"quiz":${quiz(id * 100 + 3)}}],
        "blog":[41],"calendar":[51]}"""

    // Saves menu items from the server's JSON the way the menu sync does (MenuItemDto -> DAOs)
    private fun saveMenu(vararg items: String) {
        // The items are joined into one JSON array so a single Gson call yields the list.
        val dtos: List<MenuItemDto> = Gson().fromJson("[${items.joinToString(",")}]", object : TypeToken<List<MenuItemDto>>() {}.type)
        val dao = DatabaseHandler.getDB().menuItemDao()
        val collectionDao = DatabaseHandler.getDB().collectionDao()
        for (dto in dtos) {
            // The cross-reference rows are not written by this call; the lines below insert each
            // relation separately.
            dao.insertAsync(dto.toMenuItem().menuItemHeader, dto.content, dto.quiz)
            dto.content?.forEach { dao.insertMenuItemContentRelationAsync(MenuItemContentCrossReference(dto.id, it.id)) }
            dto.quiz?.forEach { dao.insertMenuItemQuizRelationAsync(MenuItemQuizCrossReference(dto.id, it.id)) }
            dto.collection?.forEach {
                // Each collection is stored with its quiz before the menu-item link and the
                // collection-quiz link are added.
                collectionDao.insertAsync(it.toCollection().collectionHeader, it.quiz)
                dao.insertMenuItemCollectionRelationAsync(MenuItemCollectionCrossReference(dto.id, it.id))
                it.quiz?.let { q -> collectionDao.insertCollectionQuizRelationAsync(CollectionQuizCrossReference(it.id, q.id)) }
            }
            // Blogs and calendars arrive as bare ids, so only relation rows are written. Blog 41
            // and calendar 51 themselves are never stored.
            dto.blog?.forEach { dao.insertMenuItemBlogRelationAsync(MenuItemBlogCrossReference(dto.id, it)) }
            dto.calendar?.forEach { dao.insertMenuItemCalendarRelationAsync(MenuItemCalendarCrossReference(dto.id, it)) }
        }
    }

    @Test
    fun savedMenuReadsBackWithContentQuizzesAndCollections() {
        saveMenu(item(1))

        val menu = DatabaseHandler.getCompleteMenuItems(context)

        assertEquals(1, menu.size)
        val item = menu[0]
        assertEquals("Item 1", item.menuItemHeader.title)
        assertEquals(listOf("Welcome"), item.content!!.map { it.title })
        // Quiz 101 belongs to the item directly, while 103 belongs to its collection.
        assertEquals(listOf(101L), item.quiz!!.map { it.id })
        assertEquals("Guess", item.quiz!![0].challenges!![0].title)
        assertEquals(listOf("Maps"), item.collection!!.map { it.collectionHeader.title })
        assertEquals(103L, item.collection!![0].quiz!!.id)
        assertEquals(listOf(41L), item.blog)
        assertEquals(listOf(51L), item.calendar)
        // QuizDao_Impl is Room's: the quiz keeps its challenges through the type converters
        val quiz = DatabaseHandler.getDB().quizDao().getQuizByIdAsync(103)!!
        // The answer's maxValue of 20.0 from quiz() must come back exactly, which is why the delta
        // is 0.0.
        assertEquals(20.0, quiz.challenges!![0].estimation_answers[0]!!.maxValue, 0.0)
    }

    @Test
    fun onlyItemsInsideTheirPublishWindowOrWithoutOneAreRead() {
        // Item 1 has no window. Item 2 spans 2000 to 2999. Item 3 ended in 2001, given with a
        // +0200 offset. Item 4 starts in 2998. Item 5 starts in 2998 and has no end.
        saveMenu(
            item(1),
            item(2, "2000-01-01T00:00:00+0000", "2999-01-01T00:00:00+0000"),
            item(3, "2000-01-01T00:00:00+0000", "2001-01-01T00:00:00+0200"),
            item(4, "2998-01-01T00:00:00+0000", "2999-01-01T00:00:00+0000"),
            item(5, "2998-01-01T00:00:00+0000", null)
        )

        val ids = DatabaseHandler.getCompleteMenuItems(context).map { it.menuItemHeader.id }.sorted()

        // Item 5 is kept although its publishDate lies in the future, because it has no
        // unpublishDate. Items 3 and 4 are dropped.
        assertEquals(listOf(1L, 2L, 5L), ids)
    }

    @Test
    fun deletedCollectionsAgendaItemsRoomsAndCalendarEventsAreLeftOut() {
        saveMenu(item(1, collectionDeleted = true))
        // A deleted collection is dropped from the list, but the menu item itself is still read.
        assertEquals(0, DatabaseHandler.getCompleteMenuItems(context)[0].collection!!.size)

        val db = DatabaseHandler.getDB()
        val start = Calendar.getInstance()
        for ((id, deleted) in listOf(1L to false, 2L to true)) {
            db.agendaItemDao().insertAsync(AgendaItemHeader(id, "Talk $id", "Hall", start, start, 7, "Talk", 0, null, null, deleted), null)
            db.roomDao().insertAsync(AgendaItemRoomHeader(id, "Room $id", null, null, null, null, deleted), null)
            // Both rooms are linked to agenda item 1, so only the deleted flag decides which room
            // is shown.
            db.agendaItemDao().insertAgendaItemRoomRelationAsync(AgendaItemRoomCrossReference(1, id))
        }
        val agenda = DatabaseHandler.getAllAgendaItemsWithRooms(context)
        assertEquals(listOf("Talk 1"), agenda.map { it.agendaItemHeader.name })
        assertEquals(listOf("Room 1"), agenda[0].rooms!!.map { it.agendaItemRoomHeader.title })
        // Reading by id filters deleted rooms in the same way.
        assertEquals(listOf("Room 1"), DatabaseHandler.getAgendaItemWithRoomsById(1, context).rooms!!.map { it.agendaItemRoomHeader.title })

        // the menu item's calendar is not stored yet: it counts as not deleted
        assertEquals(1, DatabaseHandler.getCompleteMenuItems(context)[0].getNumberOfUndeletedCalendar())
        // Id 51 matches the calendar id that item() links to the menu item.
        db.calendarDao().insertAsync(EventbertCalendarHeader(51, "Workshops", null, null, 1, false))
        for ((id, deleted) in listOf(61L to false, 62L to true)) {
            db.calendarEventDao().insertAsync(CalendarEventHeader(id, "Event $id", null, null, false, deleted), null)
            db.calendarDao().insertEventbertCalendarCalendarEventRelation(EventbertCalendarCalendarEventCrossReference(51, id))
        }
        val calendar = DatabaseHandler.getCalendarWithEventsById(51, context)!!
        assertEquals(listOf("Event 61"), calendar.calendarEvents!!.map { it.calendarEventHeader.title })
    }

    // A database made by the committed AppDatabase_Impl's CREATE statements (the schema of version 26) passes
    // Room's schema validation on open, and every DAO's queries run on it
    @Test
    fun databaseWithTheCommittedSchemaOpensAndEveryDaoReadsIt() {
        // The path is relative to the test's working directory and reads the Java source file as
        // text.
        val source = File("../src/main/java/at/fenvaria/eventbert/database/AppDatabase_Impl.java").readText()
        // Captures the SQL of each execSQL call that holds a CREATE TABLE or CREATE INDEX IF NOT
        // EXISTS statement. A statement containing a double quote would not match.
        val creates = Regex("execSQL\\(\"(CREATE (TABLE|INDEX) IF NOT EXISTS `[^\"]*)\"\\)").findAll(source).map { it.groupValues[1] }.toList()
        // The count shows the regex found every statement, and it must change whenever the schema
        // gains or loses a table or index.
        assertEquals(47, creates.size)
        context.deleteDatabase(DatabaseHandler.db_name)
        context.openOrCreateDatabase(DatabaseHandler.db_name, Context.MODE_PRIVATE, null).apply {
            creates.forEach { execSQL(it) }
            // The version is set to db_version, so Room opens the file at its current version
            // instead of treating it as a database to create.
            version = DatabaseHandler.db_version
            close()
        }
        DatabaseHandler.createDB(context)

        val db = DatabaseHandler.getDB()
        db.openHelper.writableDatabase // Room validates the schema on opening
        saveMenu(item(1))
        // Saving item(1) gives 1 menu item, 1 content, quizzes 101 and 103, and 1 collection. It
        // stores no blog, calendar, agenda or other rows.
        assertEquals(1, db.menuItemDao().getAllMenuItemsAsync().size)
        assertEquals(1, db.contentObjectDao().getAllContentsAsync().size)
        assertEquals(0, db.agendaItemDao().getAllAgendaItemsAsync().size)
        assertEquals(0, db.roomDao().getAllRoomsAsync().size)
        assertEquals(2, db.quizDao().getAllQuizAsync().size)
        assertEquals(1, db.collectionDao().getAllCollectionsAsync().size)
        assertEquals(0, db.notificationDao().getAllNotificationsAsync().size)
        assertEquals(0, db.stylingDao().getAllStylingsAsync().size)
        assertEquals(null, db.blogDao().getBlogByIdAsync(41))
        assertEquals(0, db.calendarDao().getAllNonDeletedCalendarAsync().size)
        assertEquals(null, db.calendarEventDao().getCalendarEventByIdAsync(61))
        assertEquals(0, db.mapViewItemDao().getAllMapViewItemsAsync().size)
        // Both beacon lists are summed, so the assert passes only when each one is empty.
        assertEquals(0, db.beaconRegionDao().getAllRoomBeaconRegionsAsync().size + db.beaconRegionDao().getAllChallengeBeaconRegionsAsync().size)
        assertEquals(0, db.roomBeaconRegionDao().getAllRoomBeaconRegionsAsync().size + db.challengeBeaconRegionDao().getAllChallengeBeaconRegionsAsync().size)
    }
}
