/*
 * Filters typed text for the text input dialogs. It replaces surrogates and other symbols with
 * underscores, and also replaces letters from scripts whose language is not among the input
 * method's locales. When the input type asks for capital characters, it upper-cases the text. Each
 * source character maps to one output character, so the replacement keeps the length of the typed
 * range.
 */
package com.belrebex.framework;

import android.os.LocaleList;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

public final class LanguageInputFilter implements InputFilter {
    public final boolean allCaps;
    /**
     * Language codes of the input method locales, or null when no language check applies.
     */
    @Nullable public final ArrayList allowedLanguages;

    public LanguageInputFilter(int inputType) {
        allCaps = (inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;
        allowedLanguages = null;
    }

    public LanguageInputFilter(int inputType, LocaleList imeLocales) {
        allCaps = (inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;

        if (imeLocales != null && !imeLocales.isEmpty()) {
            allowedLanguages = new ArrayList(imeLocales.size());

            for (int i = 0; i < imeLocales.size(); i++) {
                allowedLanguages.add(imeLocales.get(i).getLanguage());
            }
        } else {
            allowedLanguages = null;
        }
    }

    /**
     * Returning null keeps the typed text unchanged, and any other return value replaces the range
     * from start to end.
     */
    public final CharSequence filter(CharSequence source, int start, int end, Spanned output, int destOffset, int destCount) {
        StringBuilder modifiedBuilder = new StringBuilder(end - start);

        boolean wasModified = false;
        for (int i = start; i < end; i++) {
            char currentChar = source.charAt(i);
            int charType = Character.getType(currentChar);

            // A character outside the Basic Multilingual Plane arrives as two surrogate chars, so
            // one such emoji becomes two underscores.
            if (charType == Character.SURROGATE || charType == Character.OTHER_SYMBOL) {
                currentChar = '_';
                wasModified = true;
            } else if (allowedLanguages != null) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(currentChar);
                String requiredLang = null;

                // Only Hangul, kana, CJK and Cyrillic blocks are tied to a language, and any other
                // character passes. For example, with allowed languages en and ja a kanji maps to
                // ja and is kept, while with only en it maps to zh and becomes an underscore.
                if (block != null) {
                    String blockName = block.toString();
                    if (blockName.startsWith("HANGUL")) {
                        requiredLang = Locale.KOREAN.getLanguage();
                    } else if (block == Character.UnicodeBlock.HIRAGANA
                        || block == Character.UnicodeBlock.KATAKANA
                        || block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS) {
                        requiredLang = Locale.JAPANESE.getLanguage();
                    } else if (blockName.startsWith("CJK_")) {
                        // Kanji and CJK punctuation are written in Japanese as well as in Chinese.
                        requiredLang = allowedLanguages.contains(Locale.JAPANESE.getLanguage())
                            ? Locale.JAPANESE.getLanguage() : Locale.CHINESE.getLanguage();
                    } else if (blockName.startsWith("CYRILLIC")) {
                        requiredLang = "ru";
                    }
                }

                if (requiredLang != null && !allowedLanguages.contains(requiredLang)) {
                    currentChar = '_';
                    wasModified = true;
                }
            }

            // Upper-casing marks the text as modified even if nothing changed, so with the caps
            // flag the filter always returns a replacement.
            if (allCaps) {
                currentChar = Character.toUpperCase(currentChar);
                wasModified = true;
            }

            modifiedBuilder.append(currentChar);
        }

        if (!wasModified) {
            return null;
        }

        if (!(source instanceof Spanned)) {
            return modifiedBuilder;
        }

        SpannableString result = new SpannableString(modifiedBuilder);
        // Spans are copied with offsets shifted back by start, which lines up because the result
        // is exactly as long as the filtered range.
        TextUtils.copySpansFrom((Spanned) source, start, end, null, result, 0);
        return result;
    }
}
