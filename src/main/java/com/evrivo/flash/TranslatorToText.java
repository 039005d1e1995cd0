/*
 * Collects a translation through Translation without a view and hands it back as plain text cut to
 * a word limit. One instance is shared: the first getInstance call builds it, and later calls
 * return that same object with the first call's context and maxWords.
 */
package com.evrivo.flash;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.evrivo.english_english.classic.Translation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a translation as text, without a view.
 */
public class TranslatorToText extends Translation{
    private static TranslatorToText instance;
    private final int maxWords;

    private TranslatorToText(Context context, int maxWords){
        super(context, null);
        this.maxWords = maxWords;
    }

    public static TranslatorToText getInstance(Context context, int maxWords){
        if(instance == null){
            instance = new TranslatorToText(context, maxWords);
        }
        return instance;
    }

    /**
     * The last translation, cut after its maxWords-th word.
     */
    public SpannableStringBuilder getTranslationText(){
        // Counts runs of non-space characters. With maxWords 3 and "a b c d", the fourth match
        // returns "a b c", ending at the third word's end. With maxWords words or fewer, the text
        // object itself is returned.
        Matcher word = Pattern.compile("\\S+").matcher(text);
        int end = 0;
        for(int count = 0; word.find(); count++){
            if(count == maxWords){
                return new SpannableStringBuilder(text, 0, end);
            }
            end = word.end();
        }
        return text;
    }
}
