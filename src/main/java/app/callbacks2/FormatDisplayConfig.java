/*
 * Holds the display data for one format (drawable icon, title, full name and optional short name)
 * as an immutable value with field-wise equality, next to shared matching constants for format
 * labels.
 */
package app.callbacks2;

import androidx.annotation.DrawableRes;

import java.util.Set;
import java.util.regex.Pattern;

import app.core.FragmentUtils;
import com.dorderio.core.util.StringBuilders;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class FormatDisplayConfig {
    public static final FormatDisplayConfig EMPTY = null;

    /**
     * Matches two digit runs joined by a lowercase x, e.g. "1920x1080"; an uppercase X does not
     * match.
     */
    public static final Pattern SIZE_PATTERN = Pattern.compile("\\d+x\\d+");

    /**
     * Matches a single ASCII or full-width parenthesis character.
     */
    public static final Regex PARENTHESES_REGEX = new Regex("[()（）]");

    public static final Regex COUNTRY_NAME_REGEX = new Regex("(USA|EUA|VS|AS|ΗΠΑ|США|ABD|" +
            "米国|미국|Hoa Kỳ|ของสหรัฐฯ)");

    public static final Set<String> ABBREVIATIONS = FragmentUtils.setOf("ID", "CD", "CV", "FB");

    /**
     * Group 1 captures a code of one uppercase letter plus one or two uppercase letters or digits,
     * optionally preceded by one listed word and followed by one listed suffix and a comma,
     * anchored at the end of the input; for "Format A4" the prefix consumes "Format", the optional
     * space takes the blank, and group 1 is "A4".
     */
    public static final Pattern PAPER_NAME_REGEX = Pattern.compile(
            " ?\\b" +
                    "(?:" +
                    "Lettre|lettre|" +
                    "Huruf|huruf|" +
                    "Format|format|" +
                    "Formato|formato|" +
                    "Tamanho|tamanho|" +
                    "Tamaño|tamaño|" +
                    "Размера?|размера?|" +
                    "Standard?i?|standard?i?|" +
                    "Estándar|estándar|" +
                    "Norme|norme|" +
                    "стандарт|" +
                    "Taille|taille|" +
                    "Ukuran|" +
                    "Επιστολή|μέγεθος|Μέγεθος|" +
                    "padrão dos|dos|" +
                    "Carta dels|dels|" +
                    "Dopis|dopis|" +
                    "Surat|" +
                    "List do|list do|" +
                    "Thư|thư|thước|" +
                    "จดหมาย|ขนาด|" +
                    "ng|" +
                    "Velikost|velikost|" +
                    "Saiz|Rozmiar" +
                    ")?" +
                    " ?" +
                    "([A-Z\\p{Lu}][A-Z0-9\\p{Lu}\\p{Digit}]{1,2})" +
                    " ?" +
                    "(?:Letter|Size|brief|-?Brief|-?Größe|-?Standard|-?standard?i?|Standardı|standardı|のレター|サイズ|편지|尺寸|brev|Mektubu|maat|storlek|boyutu)?" +
                    ",?" +
                    "$" +
                    " ?");

    public final int iconId;
    public final String title;
    public final String fullName;
    public final String shortName;

    /**
     * title and fullName must be non-null or the checks throw; shortName may be null.
     */
    public FormatDisplayConfig(@DrawableRes int iconId, String title, String fullName, String shortName) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(fullName, "fullName");
        this.iconId = iconId;
        this.title = title;
        this.fullName = fullName;
        this.shortName = shortName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof FormatDisplayConfig))
            return false;
        FormatDisplayConfig actual = (FormatDisplayConfig) other;
        // Compares all four fields with null-safe string checks, so configs with equal values are
        // equal; hashCode uses the same fields, keeping the equals and hashCode contract.
        if (this.iconId != actual.iconId)
            return false;
        if (!Intrinsics.areEqual(this.title, actual.title))
            return false;
        if (!Intrinsics.areEqual(this.fullName, actual.fullName))
            return false;
        if (!Intrinsics.areEqual(this.shortName, actual.shortName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int res = this.iconId * 31;
        res = com.dorderio.core.util.StringBuilders.f(this.title, res, 31);
        res = com.dorderio.core.util.StringBuilders.f(this.fullName, res, 31);
        String second = this.shortName;
        // A null shortName adds nothing to the hash, matching equals treating two null shortNames
        // as equal.
        if (second == null)
            res = res + 0;
        else
            res = res + second.hashCode();
        return res;
    }

    @Override
    public String toString() {
        return com.dorderio.core.util.StringBuilders.t(StringBuilders.builderOf("FormatDisplayConfig(iconId=").append(this.iconId)
                .append(", title=").append(this.title).append(", fullName=").append(this.fullName)
                .append(", shortName="), this.shortName, ')');
    }
}
