package app.display;

import com.dorderio.core.util.HelpersKt;

public interface Titled {
    String getName();

    String getDescription();

    int getOrder();

    final class TitledHelper {

        /**
         * The display name is getName converted from snake_case to title case.
         */
        public static String toDisplayName(Titled _this) {
            return HelpersKt.snakeCaseToTitle(_this.getName());
        }
    }
}
