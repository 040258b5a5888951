/*
 * Turns language tags into the locale spelling that the core expects.
 */
package unnamed;

public final class LanguageTags {
    private LanguageTags() {}

    /** A BCP 47 tag in the core's locale form: "ru-RU" gives "ru_RU". */
    public static String normalize(String tag) {
        // Every hyphen is replaced, so "zh-Hant-TW" becomes "zh_Hant_TW".
        return tag.replace('-', '_');
    }
}
