/*
 * Retrofit interface that describes the REST endpoints the app calls, with each method returning a
 * Call that has not yet been executed. Most list endpoints take an updated query parameter, while
 * the blog and calendar fetches put the id in the path. Device registration is created and changed
 * through form-encoded bodies instead of query parameters.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomDto
import at.fenvaria.eventbert.data.blog.BlogDto
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemDto
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MyJsonService {
    /**
     * The timestamp is sent as the updated query parameter; because the type is non-null, Retrofit
     * always includes that parameter in the request.
     */
    @GET("MenuItem/")
    fun getMenuItems(@Query("updated") updateTimestamp: String): Call<List<MenuItemDto>>

    @GET("AgendaItem/")
    fun getAgendaItems(@Query("updated") updateTimestamp: String): Call<List<AgendaItemDto>>

    @GET("ConferenceRoom/")
    fun getRoomItems(@Query("updated") updateTimestamp: String): Call<List<AgendaItemRoomDto>>

    @GET("MapViewItem/")
    fun getMapViewItems(@Query("updated") updateTimestamp: String): Call<List<MapViewItemDto>>

    /**
     * The id fills the {id} path segment, so id 5 requests Blog/5/ relative to the base URL.
     */
    @GET("Blog/{id}/")
    fun getBlogById(
        @Path("id") id: Long,
        @Query("updated") updateTimestamp: String
    ): Call<BlogDto>

    @GET("Calendar/{id}/")
    fun getCalendarById(
        @Path("id") id: Long,
        @Query("updated") updateTimestamp: String
    ): Call<EventbertCalendarDto>

    @GET("Styling/")
    fun getStylingItem(@Query("updated") updateTimestamp: String): Call<List<Styling>>

    /**
     * Quiz and apps requests take no updated parameter, so they fetch the full list every time.
     */
    @GET("Quiz/")
    fun getQuizItems(): Call<List<Quiz>>

    @GET("apps/")
    fun getEventApps(): Call<List<EventCode>>

    /**
     * Overload of the apps request that adds a language query parameter.
     */
    @GET("apps/")
    fun getEventApps(@Query("language") language: String): Call<List<EventCode>>

    /**
     * The fields are sent as a form body, and Retrofit leaves any field whose value is null out of
     * that body.
     */
    @FormUrlEncoded
    @POST("devices/")
    fun postFCMRegistration(
        @Field("name") name: String?,
        @Field("type") type: String?,
        @Field("registration_id") registration_id: String?,
        @Field("app_version") app_version: String?
    ): Call<FCMRegistration>

    /**
     * Changes the registration under the id in the path, using the name, value, registration_id
     * and app_version form fields.
     */
    @FormUrlEncoded
    @PUT("devices/{id}/")
    fun updateFCMRegistration(
        @Path("id") id: Long,
        @Field("name") name: String?,
        @Field("value") type: String?,
        @Field("registration_id") registration_id: String?,
        @Field("app_version") app_version: String?
    ): Call<FCMRegistration>
}
