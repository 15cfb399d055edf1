/*
 * Subclassing TypeToken fixes OnDownload as the type Gson resolves through this token.
 */
package app.callbacks2;

import com.dorderio.app.network.OnDownload;
import com.google.gson.reflect.TypeToken;

public final class ProjectPage extends TypeToken<OnDownload> {
}
