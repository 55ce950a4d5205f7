/*
 * Stores and applies the app's chosen language. setLanguage maps a displayed language name to a
 * language code and saves it under key local in the local_pref shared preferences. getLocale reads
 * the code back, defaulting to en, and builds a Locale from it. wrapContext makes that Locale the
 * process default and returns a context configured with it, so a saved choice takes effect on the
 * next wrapContext call.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public final class LocaleHelper {
    /**
     * Single shared instance created in the static initializer; the private constructor prevents
     * any other.
     */
    public static final LocaleHelper INSTANCE;

    static {
        INSTANCE = new LocaleHelper();
    }

    private LocaleHelper() {
    }

    public static void setLanguage(Context context, String languageName) {
        // Delegates to the instance method; a name that is not recognised leaves the stored code
        // unchanged.
        INSTANCE.saveLanguage(context, languageName);
    }

    public static Locale getLocale(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. If nothing has been saved yet, the code is en, the same
        // as choosing English.
        String string = context.getSharedPreferences("local_pref", 0).getString("local", "en");
        // Kotlin null check that throws if the value read is null.
        Intrinsics.checkNotNull(string);
        // Only a language code is stored, so the Locale has no country; for example, a saved fr
        // gives a Locale with language fr alone.
        return new Locale(string);
    }

    // Maps the displayed language name to its language code; unknown names are ignored.
    private final void saveLanguage(Context context, String languageName) {
        SharedPreferences.Editor editor;
        String languageCode;
        // Names must match exactly, including case, spaces and the accents or scripts in each
        // label. For example, Italiano (Italian) stores it and Deutsche (German) stores de. A null
        // name makes this string switch throw NullPointerException. Each case opens its own editor
        // on local_pref.
        switch (languageName) {
            case "Malay (Malaysian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "ms";
                break;
            case "Polskie (Polish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "pl";
                break;
            case "\u65e5\u672c (Japanese)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "ja";
                break;
            case "\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "hi";
                break;
            case "Italiano (Italian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "it";
                break;
            case "\u0e41\u0e1a\u0e1a\u0e44\u0e17\u0e22 (Thai)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "th";
                break;
            case "\u010de\u0161tina (Czech)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "cs";
                break;
            case "Espa\u00f1ol (Spanish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "es";
                break;
            case "Portugu\u00e9s (Portuguese)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "pt";
                break;
            case "fran\u00e7aise (French)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "fr";
                break;
            case "Deutsche (German)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "de";
                break;
            case "Magyar (Hungarian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "hu";
                break;
            case "English":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "en";
                break;
            case "Norsk (Norwegian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "no";
                break;
            case "(Persian) \u0641\u0627\u0631\u0633\u06cc":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "fa";
                break;
            case "\u4e2d\u56fd\u4eba (Chinese)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "zh";
                break;
            case "\ud55c\uad6d\uc778 (Korean)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "ko";
                break;
            case "Dansk (Danish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "da";
                break;
            case "svenska (Swedish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "sv";
                break;
            case "(Arabic)\u0627\u0644\u0639\u0631\u0628\u064a\u0629":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "ar";
                break;
            case "bahasa (Indonesian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "in";
                break;
            case "T\u00fcrk (Turkish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "tr";
                break;
            case "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac (Greek)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "el";
                break;
            case "\u0440\u0443\u0441\u0441\u043a\u0438\u0439 (Russian)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "ru";
                break;
            case "Ti\u1ebfng Vi\u1ec7t (Vietnamese)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "vi";
                break;
            case "Suomalainen (Finish)":
                editor = context.getSharedPreferences("local_pref", 0).edit();
                languageCode = "fi";
                break;
            default:
                // An unmatched name returns before any preference is touched, so the previous
                // choice stays in force.
                return;

        }
        editor.putString("local", languageCode);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getLocale already sees the new code.
        editor.apply();
    }

    public static Context wrapContext(Context context) {
        Locale locale = getLocale(context);
        // The default Locale affects Locale-dependent formatting throughout the process, not only
        // the returned context.
        Locale.setDefault(locale);
        // The fresh Configuration carries only the locale; createConfigurationContext applies it
        // as an override on the context's current configuration, so other settings are kept.
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        // The passed context is not changed; callers must use the returned context to get
        // resources in the saved language.
        return context.createConfigurationContext(configuration);
    }
}
