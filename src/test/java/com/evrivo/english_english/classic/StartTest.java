/*
 * Tests Start against sample bases copied from stubs/ by Bases.launch. It covers typing and
 * backspace moving the list, and a tapped word swapping the list for a styled translation that
 * back undoes. It also covers picture and table links opening WebImage, the about page and its
 * registration line, the row speaker, and splitting a block at a combining dot. Main-looper idling
 * is used where the screen changes through pending main-thread work.
 */
package com.evrivo.english_english.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.engine.sldTranslator;
import com.evrivo.engine.sldTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typingSelectsTheNearestWordAndBackspaceRemovesALetter() throws Exception {
        Start start = Bases.launch("1001");
        EditText input = start.findViewById(R.id.input);
        input.setText("ro");
        // Idling runs pending main-thread work, so the list position reflects the typed text
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, start.getListView().getFirstVisiblePosition());
        start.findViewById(R.id.backspace).performClick();
        assertEquals("r", input.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, start.getListView().getFirstVisiblePosition());
    }

    private Spanned tap(Start start, int position) {
        ListView list = start.getListView();
        // The view is null, and the position is passed as both position and id.
        list.performItemClick(null, position, position);
        return (Spanned)((TextView)start.findViewById(R.id.translation)).getText();
    }

    @Test
    public void tappingAWordShowsItsStyledTranslationAndBackReturnsToTheList() throws Exception {
        Start start = Bases.launch("1001");
        Spanned text = tap(start, 0);
        assertEquals(View.VISIBLE, start.findViewById(R.id.translation).getVisibility());
        assertEquals(View.GONE, start.getListView().getVisibility());
        // the fallback chars: the stress mark shows as an apostrophe
        assertTrue(text.toString(), text.toString().startsWith("/'æpəl/ noun\nA round fruit"));
        // Only the first span of each kind is checked. The colour span covers the transcription,
        // and the first style span starts at the space before "noun".
        ForegroundColorSpan phonetic = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("/'æpəl/", text.subSequence(text.getSpanStart(phonetic), text.getSpanEnd(phonetic)).toString());
        StyleSpan second = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(" noun", text.subSequence(text.getSpanStart(second), text.getSpanEnd(second)).toString());
        assertEquals(1, ClientState.getMode());

        start.onBackPressed();
        assertEquals(View.VISIBLE, start.getListView().getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.translation).getVisibility());
        assertEquals(0, ClientState.getMode());
    }

    /** Clicks the translation's only link and opens WebImage as the system would. */
    private WebView openLink(Start start, Spanned text, String tag) {
        // The span's click is run by hand with the translation view. It starts an intent, and
        // WebImage is then built from it as the system would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(start.findViewById(R.id.translation));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(tag, intent.getStringExtra("tag"));
        return Robolectric.buildActivity(WebImage.class, intent).setup().get().findViewById(R.id.webImage);
    }

    @Test
    public void pictureAndTableLinksOpenWebImage() throws Exception {
        Start start = Bases.launch("1001");
        WebView picture = openLink(start, tap(start, 0), "img");
        assertTrue(shadowOf(picture).getLastLoadDataWithBaseURL().data.startsWith("<html><img src=\"data:image/png;base64,"));
        start.onBackPressed();
        // After back, row 27 is tapped, which holds a table link rather than a picture.
        WebView table = openLink(start, tap(start, 27), "table");
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("<td>Monday</td><td>1</td>"));
    }

    @Test
    public void aDudenDotInsideABlockIsSplitIntoThreeParts() {
        // The text is "ab", combining U+0323, "cd", then \0. The what index 0, 1, 2 picks the part
        // before the mark, the mark, and the part after, each with its offset in the whole block.
        TranslationBlock block = new TranslationBlock("ab\u0323cd\0".toCharArray(), new sldTree(2));
        assertTrue(block.hasIllegalDudenChar());
        String[] texts = {"ab", "\u0323", "cd"};
        int[] starts = {0, 2, 3};
        for (int what = 0; what < 3; what++) {
            TranslationBlock part = new TranslationBlock(block, what);
            assertEquals(texts[what], new String(part.text, 0, part.getLen()));
            assertEquals(starts[what], part.start);
        }
    }

    @Test
    public void aboutShowsTheBasesTheRegistrationAndWorkingLinks() throws Exception {
        Start start = Bases.launch("1001", "1002", "1003");
        WebView web = start.findViewById(R.id.webAbout);
        // Menu item 1 opens the about page, read back as the data last loaded into the WebView.
        shadowOf(start).clickMenuItem(1);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Details from the launched bases appear together with the registration line, which is red
        // while unregistered.
        for (String part : new String[]{"Classic English Dictionary", "Database version: 1.0.3", "Entries: 30",
                "Provider: Sample Press", "Direction: English-English", "Words: 8", "English morphology",
                "<font color=\"#FF0000\">Unregistered version", "\">localhost/dictionaries</a>"}) {
            assertTrue(part, page.contains(part));
        }
        assertEquals(View.GONE, start.getListView().getVisibility());

        SharedPreferences settings = Start.getPreferences(app);
        settings.edit().putBoolean("registered", true).commit();
        // ClientState is reloaded from the changed preferences before the page is opened again.
        ClientState.loadFromXml(settings);
        shadowOf(start).clickMenuItem(1);
        page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Registered version") && !page.contains("Unregistered"));
        settings.edit().putBoolean("trial", true).commit();
        shadowOf(start).clickMenuItem(1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Trial version"));

        // Calling the client as a link tap would checks that the address leaves the WebView for an
        // ACTION_VIEW intent carrying the same address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/support");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/support", browser.getDataString());

        start.onBackPressed();
        assertEquals(View.VISIBLE, start.getListView().getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.webAboutLayout).getVisibility());
    }

    @Test
    public void aRowSpeakerPlaysTheWordsSound() throws Exception {
        Start start = Bases.launch("1001", "1002");
        File sound = new File(start.getCacheDir(), "sound.wav");
        // MediaInfo(100, 0) gives the cached file a 100 ms length in the shadow player. Idling 200
        // ms later runs past the end of playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        ViewHolderList apple = (ViewHolderList)start.getListView().getChildAt(0).getTag();
        ViewHolderList bank = (ViewHolderList)start.getListView().getChildAt(1).getTag();
        assertEquals(View.GONE, bank.icon.getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.speak).getVisibility());

        apple.icon.performClick();
        // Right after the click, the row shows its wait view while the sound is written to the
        // cache.
        assertEquals(View.VISIBLE, apple.mWait.getVisibility());
        sldPRCFile base = new sldPRCFile();
        base.open("stubs", "1002");
        // The cached file must equal sound 0 read from 1002 by a separate reader.
        assertArrayEquals(new sldTranslator(base).getSound(0), Files.readAllBytes(sound.toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, apple.mWait.getVisibility());
        assertEquals(View.VISIBLE, apple.icon.getVisibility());
    }

    @Test
    public void withoutASoundBaseTheSpeakButtonIsHidden() throws Exception {
        Start start = Bases.launch("1001");
        assertEquals(View.GONE, start.findViewById(R.id.speak).getVisibility());
        // isShown is false whether the icon itself or a parent is hidden.
        assertFalse(((ViewHolderList)start.getListView().getChildAt(0).getTag()).icon.isShown());
    }
}
