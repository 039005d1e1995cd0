/*
 * Main activity. onCreate builds the controls and a Translation that becomes
 * ClientState.translation, opens the bases through StartThread, and hands over to LoadBase when
 * the main base is missing. The list (mode 0) and the translation (mode 1) share the screen by
 * switching view visibility; goHome and showTranslation keep the ClientState mode in step, and
 * back returns to the list from any other mode. Sounds are written to a cache file and played with
 * MediaPlayer, and an intent from WordDayProvider carrying a word URI opens that word's
 * translation at once.
 */
package com.evrivo.english_english.classic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.english_english.classic.widgets.WordDayProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The main screen: the word list with its input field, the translation of a word and the about
 * page. Opens LoadBase when the main base is missing.
 */
public class Start extends ListActivity implements IPlaySound{
    /**
     * The package checkFlashPackage looks for.
     */
    public static final String FLASH_PACKAGE = "com.evrivo.flash";
    private static final int MENU_ABOUT = 1;
    /**
     * The running Start, or the context StartThread was last given where no Start was created.
     */
    static Context start;

    /**
     * Stays null when the main base cannot be opened; onDestroy closes it otherwise.
     */
    private Bundle bundle;
    private Dictionary dictionary;
    private WindowAbout about;
    private TextView translationView;
    /** The word chosen by typing or tapping, for the speak button. */
    private int selectedWord = 0;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must follow setContentView, since init finds the controls by id in this layout.
        ResourseApp.init(this);
        translationView = (TextView)findViewById(R.id.translation);
        Translation translation = new Translation(this, translationView);
        translation.setFallbackChars(getString(R.string.shdd_fallback), getString(R.string.shdd_fallback_sens));
        ClientState.translation = translation;
        // ClientState is static, so the preferences are loaded once per process and later Start
        // instances keep the first ones.
        if(!ClientState.isLaunch()){
            ClientState.loadFromXml(getPreferences(this));
        }
        // One Translation fills all three listener slots, so the main and the pair dictionary both
        // write into translationView.
        StartThread source = new StartThread(this, new sldTranslatorListener[]{translation, translation, translation});
        // run is called directly, so the bases open on this thread before the list is built.
        source.run();
        bundle = source.getBundle();
        // Leaving here means about and the adapter are never created, which is why onDestroy
        // checks for null.
        if(bundle == null){
            startActivity(new Intent(this, LoadBase.class));
            finish();
            return;
        }
        dictionary = bundle.getDefault();
        about = new WindowAbout(this);
        setListAdapter(new WordAdapter());
        final EditText input = ResourseApp.getWindowInput().getView();
        input.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            }

            // After each edit the nearest word's index both scrolls the list and becomes the word
            // the speak button plays.
            public void afterTextChanged(Editable s){
                try{
                    selectedWord = dictionary.getNearestWord(s.toString());
                    getListView().setSelection(selectedWord);
                }catch(sldExceptionResource e){
                    e.printStackTrace();
                }
            }
        });
        ResourseApp.getButtonBackSpace().getView().setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Editable text = input.getText();
                // Nothing to delete when the field is empty.
                if(text.length() > 0){
                    text.delete(text.length() - 1, text.length());
                }
            }
        });
        ResourseApp.getButtonSpeak().getView().setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try{
                    // The selected word is looked up in the sound base by case-insensitive
                    // spelling; -1 means it has no sound and nothing plays, and no row holder is
                    // passed, so no progress is shown.
                    int soundId = dictionary.getSoundIndex(dictionary.getWord(selectedWord));
                    if(soundId != -1){
                        playSound(dictionary, soundId, null);
                    }
                }catch(sldExceptionResource e){
                    e.printStackTrace();
                }
            }
        });
        // Puts the screen in list mode first, so a widget word below switches to mode 1 from a
        // known state.
        goHome();
        String[] word = getIntent().getStringArrayExtra(WordDayProvider.WORD);
        if(WordDayProvider.PACKAGE.equals(getIntent().getAction()) && word != null){
            // word[1] holds a URI made by createWordUri: with ".../7?id=42" the last segment 7
            // picks the dictionary by base id and id 42 is the word index.
            Uri uri = Uri.parse(word[1]);
            showTranslation(bundle.get(Integer.parseInt(uri.getLastPathSegment())),
                    Integer.parseInt(uri.getQueryParameter("id")));
        }
    }

    /**
     * The running Start, or the context StartThread was given where no Start was created (the
     * widget's service), so that asset bases and strings are read there.
     */
    public static Context getStart(){
        return start;
    }

    public Dictionary getDictionary(){
        return dictionary;
    }

    /**
     * Trial mode is not rebuilt here: nothing in the app saves it, so this is false unless the
     * saved setting says otherwise.
     */
    public static boolean isTrialMode(Context context){
        return getPreferences(context).getBoolean("trial", false);
    }

    public static SharedPreferences getPreferences(Context context){
        // The one "settings" file shared by Start, LoadBase and StartThread.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Whether the flash-cards app is installed.
     */
    public static boolean checkFlashPackage(Context context){
        try{
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // becomes false.
            context.getPackageManager().getPackageInfo(FLASH_PACKAGE, 0);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    /**
     * scheme://com.evrivo.english_english.classic/dictId?id=wordId
     */
    public static Uri createWordUri(String scheme, int dictId, int wordId){
        return new Uri.Builder().scheme(scheme).authority(WordDayProvider.PACKAGE)
                .appendPath(String.valueOf(dictId)).appendQueryParameter("id", String.valueOf(wordId)).build();
    }

    /**
     * Shows the word list again.
     */
    public void goHome(){
        // Mode 0 is what onBackPressed tests to decide whether to leave the activity.
        ClientState.setMode(0);
        about.getLayout().setVisibility(View.GONE);
        translationView.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
        ResourseApp.getWindowInput().visible(true);
        ResourseApp.getButtonBackSpace().visible(true);
        // The speak button appears only when the default dictionary has a sound base.
        ResourseApp.getButtonSpeak().visible(dictionary.getSoundInfo() != null);
        ResourseApp.getTitleWindow().setTitleText(
                dictionary.getDirectionName(ClientState.getCurrentLanguage().getCode()));
    }

    private void showTranslation(Dictionary dict, int wordId){
        try{
            // Title and translation come first; if the engine fails, the method returns before the
            // views switch, so the list stays on screen.
            ResourseApp.getTitleWindow().setTitleText(dict.getWord(wordId));
            // The translation reaches translationView through the Translation listener set up in
            // onCreate.
            dict.translateWord(wordId);
        }catch(sldExceptionResource e){
            e.printStackTrace();
            return;
        }
        ClientState.setMode(1);
        getListView().setVisibility(View.GONE);
        ResourseApp.getWindowInput().visible(false);
        ResourseApp.getButtonBackSpace().visible(false);
        ResourseApp.getButtonSpeak().visible(false);
        translationView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        // Rows map one to one onto word indexes, so the position is the word index.
        selectedWord = position;
        showTranslation(dictionary, position);
    }

    @Override
    public void onBackPressed(){
        // Any mode but the list returns to the list; only the list lets back leave the activity.
        if(ClientState.getMode() != 0){
            goHome();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(0, MENU_ABOUT, 0, R.string.shdd_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == MENU_ABOUT){
            about.createAboutUI();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void playListSound(ViewHolderList holder, int dictId){
        // holder.soundId was set by the adapter, and dictId is a base id looked up in bundle.
        playSound(bundle.get(dictId), holder.soundId, holder);
    }

    /**
     * Plays sound soundId of the dictionary's sound base from a file in the cache folder; the
     * holder, where given, shows its progress until the sound ends or fails.
     */
    private void playSound(Dictionary dict, int soundId, final ViewHolderList holder){
        if(holder != null){
            // Progress starts before the file is written and is hidden by done on every outcome.
            holder.showProgress();
        }
        // done is shared by completion, error and the exception path below, so the player is
        // released and the progress hidden whichever way playback ends.
        final MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer player){
                player.release();
                if(holder != null){
                    holder.hideProgress();
                }
            }
        };
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(done);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            public boolean onError(MediaPlayer player, int what, int extra){
                done.onCompletion(player);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and done runs once.
                return true;
            }
        });
        try{
            // A single fixed file, overwritten by each sound played.
            File file = new File(getCacheDir(), "sound.wav");
            FileOutputStream out = new FileOutputStream(file);
            out.write(dict.getSound(soundId));
            out.close();
            player.setDataSource(file.getPath());
            player.prepare();
            player.start();
        }catch(Exception e){
            e.printStackTrace();
            done.onCompletion(player);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Both can still be null when onCreate finished early for LoadBase.
        if(about != null){
            about.close();
        }
        if(bundle != null){
            bundle.close();
        }
    }

    /**
     * The words of the default dictionary, in ViewHolderList rows.
     */
    private final class WordAdapter extends BaseAdapter{
        public int getCount(){
            // One row per word of the default dictionary.
            return dictionary.getNumberOfWords();
        }

        public Object getItem(int position){
            return position;
        }

        public long getItemId(int position){
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolderList holder;
            if(convertView == null){
                // A recycled row keeps its holder in the view's tag, so inflating and finding
                // views happen only for new rows.
                convertView = getLayoutInflater().inflate(R.layout.list_row, parent, false);
                holder = new ViewHolderList(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolderList)convertView.getTag();
            }
            try{
                String word = dictionary.getWord(position);
                holder.text.setText(word);
                // Each shown row searches the sound base for its word; -1 hides the sound icon.
                holder.soundId = dictionary.getSoundIndex(word);
            }catch(sldExceptionResource e){
                // An engine failure counts as no sound.
                holder.soundId = -1;
            }
            holder.icon.setVisibility((holder.soundId == -1) ? View.GONE : View.VISIBLE);
            // Bound with the base id, so playListSound can find the dictionary in bundle.
            holder.initListener(dictionary.getId(), Start.this);
            return convertView;
        }
    }
}
