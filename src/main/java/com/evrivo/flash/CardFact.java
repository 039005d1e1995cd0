package com.evrivo.flash;

import android.net.Uri;

/**
 * A flash card: an expression and its definition.
 */
public class CardFact{
    private final EntryItem expr;
    private final EntryItem definition;
    private final int id;

    public CardFact(EntryItem expr, EntryItem definition, int id){
        this.expr = expr;
        this.definition = definition;
        this.id = id;
    }

    public EntryItem getExpr(){
        return expr;
    }

    public EntryItem getDefinition(){
        return definition;
    }

    /**
     * A side of a card: its text, a link to a dictionary word, or both.
     */
    public static class EntryItem{
        private final Uri textUri;
        private final String text;

        /**
         * A side with no link: its text is the whole content.
         */
        public EntryItem(String text){
            this(null, text);
        }

        /**
         * Either part may be null; a null text means the side's text is taken from the linked
         * word's translation.
         */
        public EntryItem(Uri textUri, String text){
            this.textUri = textUri;
            this.text = text;
        }

        public String getText(){
            return text;
        }

        public Uri getTextUri(){
            return textUri;
        }

        /**
         * True when the item has its text; else the text is in the linked word's translation.
         */
        public boolean isPlainText(){
            return text != null;
        }
    }
}
