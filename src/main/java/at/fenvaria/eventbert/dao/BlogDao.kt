/*
 * Stores and loads blogs: headers, their content objects and blog-to-content cross references.
 * Every insert uses REPLACE, so an existing row with the same key is overwritten. The non-abstract
 * wrappers run each Room call on a new thread and block the caller on a latch until it finishes,
 * so they return only after the read or write is done.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogHeader
import kotlin.concurrent.thread

@Dao
abstract class BlogDao {

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(blogHeader: BlogHeader, content: List<ContentObject>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(blogHeader: BlogHeader)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(blogContentCrossReference: BlogContentCrossReference)

  @Query("SELECT * FROM blog_header WHERE blogId = :id")
  abstract fun getBlogById(id: Long): Blog?

  fun getBlogByIdAsync(id: Long): Blog? {
    val countDown = java.util.concurrent.CountDownLatch(1)
    var blog: Blog? = null
    thread {
      blog = this.getBlogById(id)
      countDown.countDown()
    }
    countDown.await()
    return blog
  }

  fun insertAsync(blogHeader: BlogHeader, content: List<ContentObject>?) {
    val countDown = java.util.concurrent.CountDownLatch(1)
    thread {
      // A null content list writes only the header; a non-null list, even an empty one, goes
      // through the two-parameter insert.
      if (content != null) {
        this.insert(blogHeader, content)
      } else {
        this.insert(blogHeader)
      }
      countDown.countDown()
    }
    countDown.await()
  }

  fun insertBlogContentRelationAsync(blogContentCrossReference: BlogContentCrossReference) {
    val countDown = java.util.concurrent.CountDownLatch(1)
    thread {
      this.insert(blogContentCrossReference)
      countDown.countDown()
    }
    countDown.await()
  }

}
