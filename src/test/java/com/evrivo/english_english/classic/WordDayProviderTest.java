/*
 * Tests the word-of-the-day widget. Its update service shows a word and its definition, and a tap
 * opens Start on that word's translation. With the flash package installed, the word comes from
 * the flash cards. The WidgetHost shadow forwards the provider-wide updateAppWidget to each widget
 * id, so getViewFor sees the result. The tests also check the error without a base and
 * TranslatorToText's word cut.
 */
package com.evrivo.english_english.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evrivo.engine.sldTree;
import com.evrivo.english_english.classic.widgets.WordDayProvider;
import com.evrivo.flash.TranslatorToText;
import com.evrivo.flash.WrappersActionDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WordDayProviderTest.WidgetHost.class)
public class WordDayProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: an update for the provider goes to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        public void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The shadow keeps views per widget id, so the ComponentName form is routed to the id
            // form over every id of the provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Runs the widget's update and gives the view it shows. */
    private View update() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is created first, so the update has an id to land on.
        int id = shadowOf(manager).createWidget(WordDayProvider.class, R.layout.widget_word);
        // startCommand takes flags 0 and start id 1. The view is read right after with no waiting,
        // so the update must be done when startCommand returns.
        Robolectric.buildService(WordDayProvider.UpdateService.class).create().startCommand(0, 1);
        return shadowOf(manager).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView)widget.findViewById(id)).getText().toString();
    }

    private void install() throws Exception {
        Files.copy(Paths.get("stubs/1001.prc"), new File(app.getFilesDir(), "1001.prc").toPath());
    }

    @Test
    public void showsADictionaryWordWithItsDefinitionAndOpensItsTranslation() throws Exception {
        install();
        View widget = update();
        String word = text(widget, R.id.word_title);
        assertTrue(text(widget, R.id.definition).contains("\n"));

        widget.findViewById(R.id.widget).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The click's intent carries WordDayProvider.PACKAGE as its action, and Start built from
        // it shows the translation with the widget's word as title.
        assertEquals(WordDayProvider.PACKAGE, intent.getAction());
        Start start = Robolectric.buildActivity(Start.class, intent).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.translation).getVisibility());
        assertEquals(word, ((TextView)start.findViewById(R.id.title)).getText().toString());
    }

    private void addCard(SQLiteDatabase db, String expression, int state, long nextDate) {
        ContentValues card = new ContentValues();
        card.put("expression", expression);
        card.put("definition", expression + " definition");
        // Every card links to word 3 of base 1001. Each card also has its own definition text,
        // which the widget shows as it stands.
        card.put("definition_link", Start.createWordUri(WordDayProvider.WORD, 1001, 3).toString());
        card.put("dict_id", 1001);
        card.put("state", state);
        card.put("next_date", nextDate);
        db.insert("cards", null, card);
    }

    @Test
    public void aNewCardDueTodayWinsOverAHardOneAndAHardOneOverCardsNotDue() throws Exception {
        install();
        PackageInfo flash = new PackageInfo();
        flash.packageName = Start.FLASH_PACKAGE;
        // Registering a package under FLASH_PACKAGE makes the widget draw its word from the cards.
        shadowOf(app.getPackageManager()).installPackage(flash);
        // createInstance creates the cards table, and the test opens its own handle on the same
        // file to insert rows.
        WrappersActionDB.createInstance(app);
        SQLiteDatabase db = app.openOrCreateDatabase(WrappersActionDB.DATABASE, Context.MODE_PRIVATE, null);
        long now = System.currentTimeMillis();
        // "later" is due three days ahead, outside today. "hard" and "new" are due now, which is
        // before the next midnight.
        addCard(db, "later", WrappersActionDB.STATE_NEW, now + 3 * 86400000L);
        addCard(db, "hard", WrappersActionDB.STATE_HARD, now);
        addCard(db, "new", WrappersActionDB.STATE_NEW, now);
        // Each round deletes the card just shown. The order new, hard, later therefore proves the
        // preference: a new card due today, then a hard card due today, then a card not due.
        for (String expected : new String[]{"new", "hard", "later"}) {
            View widget = update();
            assertEquals(expected, text(widget, R.id.word_title));
            assertEquals(expected + " definition", text(widget, R.id.definition));
            db.delete("cards", "expression = ?", new String[]{expected});
        }
    }

    @Test
    public void withoutABaseTheErrorShows() {
        // No base is copied, so the update shows the error string in the message view.
        assertEquals(app.getString(R.string.shdd_widget_error_msg), text(update(), R.id.message));
    }

    @Test
    public void theDefinitionIsCutToMaxWords() {
        // getInstance keeps the maxWords of its first call in the process, here the same MAX_WORD
        // the widget uses.
        TranslatorToText text = TranslatorToText.getInstance(app, WordDayProvider.MAX_WORD);
        text.translationBegin();
        StringBuilder words = new StringBuilder();
        // This writes MAX_WORD + 1 words, w0 through wMAX_WORD. With MAX_WORD 3, " w0 w1 w2 w3" is
        // cut to " w0 w1 w2", ending at that word with no trailing space.
        for (int i = 0; i <= WordDayProvider.MAX_WORD; i++) {
            words.append(" w").append(i);
        }
        text.addText((words + "\0").toCharArray(), new sldTree(0));
        text.translationEnd();
        SpannableStringBuilder cut = text.getTranslationText();
        assertTrue(cut.toString(), cut.toString().endsWith(" w" + (WordDayProvider.MAX_WORD - 1)));
    }
}
