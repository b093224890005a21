/*
 * Subclasses Gson's TypeToken to capture the Long type at runtime.
 */
package at.fenvaria.eventbert.ui

import com.google.gson.reflect.TypeToken

class ContainerFragmentOnViewCreatedBlogIdClosure1x1 internal constructor() : TypeToken<Long>()
