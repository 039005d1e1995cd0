/*
 * createInstance must run before any query, because every getter goes through the static db it
 * sets. Each public getter pairs a card state, and optionally the due bound, with count or random.
 * args builds the bind values in the same order as the placeholders of OF_DICTIONARY and then DUE.
 */
package com.evrivo.flash;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Calendar;

/**
 * The flash-cards database and the queries of the word-of-the-day widget. Every query takes the
 * cards of a dictionary or of its pair; a card is due today when its next date is before
 * tomorrow.
 */
public class WrappersActionDB{
    public static final String DATABASE = "flash.db";
    public static final int STATE_NEW = 0;
    public static final int STATE_HARD = 1;
    /**
     * Three placeholders, filled by args in order: dictionary id, pair id, state. Passing the same
     * id twice matches just one dictionary.
     */
    private static final String OF_DICTIONARY = "dict_id IN (?, ?) AND state = ?";
    /**
     * Only the ToDay queries append this. Its fourth bind value is the next local midnight in
     * milliseconds, so every earlier next_date counts as due, past days included.
     */
    private static final String DUE = " AND next_date < ?";
    private static SQLiteDatabase db;

    public static void createInstance(Context context){
        // The earlier handle is closed before reopening, so repeated calls leave one open handle
        // and the table creation runs again harmlessly through IF NOT EXISTS.
        if(db != null){
            db.close();
        }
        db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS cards (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " expression TEXT NOT NULL, definition TEXT, definition_link TEXT NOT NULL,"
                + " dict_id INTEGER NOT NULL, state INTEGER NOT NULL, next_date INTEGER NOT NULL)");
    }

    /**
     * The always-true condition "1" with no bind values counts every card of every dictionary and
     * state.
     */
    public static int getCountFact(){
        return count("1", new String[0]);
    }

    public static int getCountForRandomNewCardToDay(int dictId, int pairId){
        return count(OF_DICTIONARY + DUE, args(dictId, pairId, STATE_NEW, true));
    }

    public static CardFact getRandomNewCardToDay(int dictId, int pairId){
        return random(OF_DICTIONARY + DUE, args(dictId, pairId, STATE_NEW, true));
    }

    public static int getCountForRandomHardCardToDay(int dictId, int pairId){
        return count(OF_DICTIONARY + DUE, args(dictId, pairId, STATE_HARD, true));
    }

    public static CardFact getRandomHardCardToDay(int dictId, int pairId){
        return random(OF_DICTIONARY + DUE, args(dictId, pairId, STATE_HARD, true));
    }

    public static int getCountForRandonNewCardTotal(int dictId, int pairId){
        return count(OF_DICTIONARY, args(dictId, pairId, STATE_NEW, false));
    }

    public static CardFact getRandomNewCard(int dictId, int pairId){
        return random(OF_DICTIONARY, args(dictId, pairId, STATE_NEW, false));
    }

    public static int getCountForRandomHardCardTotal(int dictId, int pairId){
        return count(OF_DICTIONARY, args(dictId, pairId, STATE_HARD, false));
    }

    public static CardFact getRandomHardCard(int dictId, int pairId){
        return random(OF_DICTIONARY, args(dictId, pairId, STATE_HARD, false));
    }

    private static String[] args(int dictId, int pairId, int state, boolean today){
        if(!today){
            return new String[]{String.valueOf(dictId), String.valueOf(pairId), String.valueOf(state)};
        }
        // Zeroing the time fields gives today's 00:00, and adding one day gives the next 00:00: at
        // 15:30 the bound is 8.5 hours ahead. Calendar.add carries month and year rollover.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DATE, 1);
        return new String[]{String.valueOf(dictId), String.valueOf(pairId), String.valueOf(state),
                String.valueOf(tomorrow.getTimeInMillis())};
    }

    private static int count(String where, String[] args){
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM cards WHERE " + where, args);
        try{
            // COUNT(*) always yields one row, so the result of moveToFirst needs no check here.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }finally{
            cursor.close();
        }
    }

    private static CardFact random(String where, String[] args){
        // ORDER BY RANDOM() LIMIT 1 picks one matching card. No match leaves the cursor empty, and
        // random then returns null.
        Cursor cursor = db.rawQuery("SELECT _id, expression, definition, definition_link FROM cards WHERE "
                + where + " ORDER BY RANDOM() LIMIT 1", args);
        try{
            if(!cursor.moveToFirst()){
                return null;
            }
            // Columns in selected order are 0 _id, 1 expression, 2 definition, 3 definition_link.
            // The expression side gets text only. The definition side gets the link, which the
            // table makes NOT NULL, and a definition that may be null, which makes isPlainText
            // false.
            return new CardFact(new CardFact.EntryItem(cursor.getString(1)),
                    new CardFact.EntryItem(Uri.parse(cursor.getString(3)), cursor.getString(2)), cursor.getInt(0));
        }finally{
            // The finally block closes the cursor on the null path and the card path alike.
            cursor.close();
        }
    }
}
