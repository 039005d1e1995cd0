/*
 * Shows a word-of-the-day home screen widget. Each widget update starts UpdateService, which loads
 * the dictionary bundle into static fields when it is created. It then picks a card, preferring
 * flash-card entries for the default dictionary and otherwise taking a random dictionary word. It
 * renders that card's definition and pushes one RemoteViews to every instance of the widget. A
 * failure shows an error layout whose tap opens the Start activity, and the service restarts
 * itself when external storage is mounted if no card has been shown yet.
 */
package com.evrivo.english_english.classic.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.widget.RemoteViews;

import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.english_english.classic.Bundle;
import com.evrivo.english_english.classic.ClientState;
import com.evrivo.english_english.classic.Dictionary;
import com.evrivo.english_english.classic.R;
import com.evrivo.english_english.classic.Start;
import com.evrivo.english_english.classic.StartThread;
import com.evrivo.english_english.classic.Translation;
import com.evrivo.flash.CardFact;
import com.evrivo.flash.TranslatorToText;
import com.evrivo.flash.WrappersActionDB;

import java.util.Random;

public class WordDayProvider extends AppWidgetProvider {

    public static final int MAX_WORD = 100;
    public static final String WORD = "dict";
    public static final String PACKAGE = "com.evrivo.english_english.classic";
    /**
     * Static, so it stays set for later service instances in the same process.
     */
    private static String errorMsg = null;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // The work happens in the service, not in this receiver callback; the resulting views go
        // to all instances of the widget.
        Intent i = new Intent(context, UpdateService.class);
        context.startService(i);
    }

    public static class UpdateService extends Service {

        /**
         * A single translator fills all three listener slots; after translateWord it holds the
         * rendered definition that buildUpdate reads.
         */
        private TranslatorToText instance;
        private float scale;
        private SpannableStringBuilder defSpanned;
        /**
         * Static, so a bundle loaded by one service instance is reused by later ones; onStart and
         * buildUpdate both treat null as not loaded.
         */
        private static Bundle bundle;
        private sldTranslatorListener[] translations;
        private static Bitmap bmp;
        /**
         * Becomes true once buildUpdate gets past the null-bundle check; the mount receiver
         * restarts the service only while this is still false.
         */
        private boolean isRunning;

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        private BroadcastReceiver mSDCardMountEventReceiver = null;

        @Override
        public void onCreate() {
            super.onCreate();

            registerExternalStorageListener();

            init();
        }

        private void init() {
            isRunning = false;
            scale = getResources().getDisplayMetrics().density;
            instance = TranslatorToText.getInstance(this,  MAX_WORD);
            translations = new sldTranslatorListener[3];
            translations[0] = instance;
            translations[1] = instance;
            translations[2] = instance;
            String fallback = getString(R.string.shdd_fallback);
            String fallbackSens = getString(R.string.shdd_fallback_sens);

            // Only translator entries receive the fallback strings; every slot holds the same
            // instance, so it is set three times.
            for (sldTranslatorListener l : translations) {
                if (l instanceof TranslatorToText) {
                    ((Translation)l).setFallbackChars(fallback, fallbackSens);
                }

            }
            // Loads the saved client state from preferences unless it has already been launched.
            if (!ClientState.isLaunch()) {
                ClientState.loadFromXml(Start.getPreferences(this));
            }
            // run is called directly, so loading finishes on this thread before getBundle is read;
            // a null bundle leads to the error view.
            StartThread source = new StartThread(this, translations);
            source.run();
            bundle = source.getBundle();
            errorMsg = getString(R.string.shdd_widget_error_msg);
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            // Scales the icon to 30 dp converted to pixels by the display density, e.g. 60 px at
            // density 2.0.
            bmp = Bitmap.createScaledBitmap(bmp, (int) (scale * 30), (int) (scale * 30),
                    true);
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // Retries loading when an earlier attempt left no bundle.
            if (bundle == null) {
                init();// the bundle may not have been loaded yet
            }
            RemoteViews updateViews = buildUpdate(this);

            // Updating by ComponentName applies the views to every instance of this widget, not
            // only to the ids that triggered the update.
            ComponentName thisWidget = new ComponentName(this, WordDayProvider.class);

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(thisWidget, updateViews);
        }

        public RemoteViews buildUpdate(Context context) {
            RemoteViews updateViews;
            if (bundle == null) {
                updateViews = buildWrongRemoteView(context, errorMsg);
            } else {
                isRunning = true;
                CardFact.EntryItem exp = null;
                CardFact.EntryItem def = null;
                boolean error = false;
                Dictionary defDict = bundle.getDefault();
                int defId = defDict.getId();
                int pairId = 0;
                // pairId stays 0 when the default dictionary has no pair; both ids select the
                // flash cards below.
                if (defDict.hasPair()) {
                    pairId = defDict.getPair().getId();
                }

                CardFact card = null;
                WrappersActionDB.createInstance(this);
                // Card priority is new cards due today, then hard cards due today, then any new
                // card, then any hard card. The random dictionary word is used when the flash
                // package check fails, the fact store is empty or every count is zero.
                if (Start.checkFlashPackage(this)) {
                    if (WrappersActionDB.getCountFact() > 0) {
                        if (WrappersActionDB.getCountForRandomNewCardToDay(defId, pairId) > 0) {
                            card = WrappersActionDB.getRandomNewCardToDay(defId, pairId);
                        } else if (WrappersActionDB.getCountForRandomHardCardToDay(defId, pairId) > 0) {
                            card = WrappersActionDB.getRandomHardCardToDay(defId, pairId);
                        } else if (WrappersActionDB.getCountForRandonNewCardTotal(defId, pairId) > 0) {
                            card = WrappersActionDB.getRandomNewCard(defId, pairId);
                        } else if (WrappersActionDB.getCountForRandomHardCardTotal(defId, pairId) > 0) {
                            card = WrappersActionDB.getRandomHardCard(defId, pairId);
                        } else {
                            card = getRandomCardFromDictionary();
                        }
                    } else {
                        card = getRandomCardFromDictionary();
                    }
                } else {
                    card = getRandomCardFromDictionary();
                }
                if (card == null) {
                    error = true;
                } else {
                    exp = card.getExpr();
                    def = card.getDefinition();

                    if (!def.isPlainText()) {
                        Uri textUri =  def.getTextUri();
                        // A non-plain definition must be a dict URI whose last path segment is the
                        // dictionary id and whose id parameter is the word id; anything else shows
                        // the error view.
                        if (textUri != null && "dict".equals(textUri.getScheme())) {
                            int dictId = Integer.parseInt(textUri.getLastPathSegment());
                            int wordId = Integer.parseInt(textUri.getQueryParameter("id"));
                            Dictionary dictionary = bundle.get(dictId);
                            // The state parameter is optional: a missing or unparsable value is
                            // ignored and the filter state stays as it was.
                            try {
                                int filterState = Integer.parseInt(textUri.getQueryParameter("state"));
                                dictionary.setFilterState(filterState);
                            } catch (Exception e) {}
                            try {
                                dictionary.translateWord(wordId);
                                // The definition text is read back from the shared translator,
                                // which translateWord has just filled.
                                defSpanned = instance.getTranslationText();
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = true;
                            }
                        } else {
                            error = true;
                        }
                    } else {
                        defSpanned = new SpannableStringBuilder(def.getText());
                    }


                }
                if (error) {
                    updateViews = buildWrongRemoteView(context, errorMsg);
                } else {
                    updateViews = buildGoodRemoteView(context, exp, def, defSpanned);
                }
            }

            return updateViews;
        }



        private RemoteViews buildGoodRemoteView(Context context, CardFact.EntryItem exp, CardFact.EntryItem def,
                final SpannableStringBuilder defSpann) {

            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_word);
            updateViews.setTextViewText(R.id.word_title, exp.getText());
            updateViews.setTextViewText(R.id.definition, defSpann);
            updateViews.setImageViewBitmap(R.id.icon, bmp);
            // A tap sends an Intent with action PACKAGE that carries the word and its definition
            // URI string under the extra key WORD.
            String[] dict = new String[]{exp.getText(), def.getTextUri().toString()};
            Intent defineIntent = new Intent(PACKAGE);
            defineIntent.putExtra(WORD, dict);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras with this card's.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
            return updateViews;
        }

        private RemoteViews buildWrongRemoteView(Context context, String errorMessage) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_message);
            updateViews.setTextViewText(R.id.message, errorMessage);

            // Tapping the error message opens the Start activity.
            Intent defineIntent = new Intent(this, Start.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.message, pendingIntent);
            return updateViews;
        }

        private CardFact getRandomCardFromDictionary() {
            CardFact result = null;
            if (bundle != null) {
                // Seeded with the current time. The index falls in 0 to numberOfWords minus one,
                // so the default dictionary must hold at least one word, since nextInt needs a
                // positive bound.
                Random random = new Random(System.currentTimeMillis());
                String word = null;
                int indexForTranslation = Math.abs(random.nextInt(
                        bundle.getDefault().getNumberOfWords()));
                try {
                    word = bundle.getDefault().getWord(indexForTranslation);
                } catch (Exception e) {
                    return result;
                }
                // The expression is the word itself; the definition holds no text, only a URI
                // built from WORD, the default dictionary id and the word index.
                result = new CardFact(new CardFact.EntryItem(word),
                        new CardFact.EntryItem(Start.createWordUri(WORD, bundle.getDefault().getId(),
                                indexForTranslation
                                ), null), 0);
            }
            return result;
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Releases the bundle and then the storage receiver that onCreate registered.
            if (bundle != null) {
                bundle.close();
            }
            if (mSDCardMountEventReceiver != null) {
                unregisterReceiver(mSDCardMountEventReceiver);
                mSDCardMountEventReceiver = null;
            }
        }

        private void registerExternalStorageListener() {
            // Registers at most once for each service instance.
            if (mSDCardMountEventReceiver == null) {
                mSDCardMountEventReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            // Restarts the service only if no card has been built yet, so a widget
                            // that has shown only the error view gets a fresh attempt once storage
                            // is mounted.
                            if (!isRunning) {
                                Intent i = new Intent(context, UpdateService.class);
                                context.startService(i);
                            }
                        }
                    }
                };
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media mount broadcasts carry a file URI, so the filter needs the file scheme to
                // match them.
                iFilter.addDataScheme("file");
                this.registerReceiver(mSDCardMountEventReceiver, iFilter);
            }
        }
    }
}
