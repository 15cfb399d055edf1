/*
 * Captures the full Project type so Gson can deserialize JSON into a Project.
 */
package app.ui2

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
