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

    /** The default description, for implementers that keep it: the display name. */
    final class DefaultImpls {
        public static String getDescription(Titled _this) {
            return TitledHelper.toDisplayName(_this);
        }
    }
}
