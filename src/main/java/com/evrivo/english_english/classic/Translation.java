/*
 * Acts as the engine's translation listener. translationBegin resets the state; addText gathers
 * pieces into blocks for the current line, and each block is merged into the one before it when
 * canSpanTo allows. newLine, addPicture, addTable and translationEnd flush the pending blocks into
 * text, replacing fallback chars and adding styles, and translationEnd finally puts the text into
 * the view. Pictures and tables become clickable labels that open WebImage with a tag and a url;
 * the tables stay stored so getTableTranslation can find them by index until the next
 * translationBegin.
 */
package com.evrivo.english_english.classic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Builds the styled text of a translation from the engine's pieces and shows it in a TextView.
 * Pictures and tables become links that open WebImage.
 */
public class Translation implements sldTranslatorListener{
    /**
     * Opaque dark red in ARGB, used for phonetic blocks.
     */
    private static final int PHONETIC_COLOR = 0xFF8B0000;

    protected final Context context;
    private final TextView view;
    /**
     * Replaced with a new builder at each translationBegin; the view gets it in translationEnd.
     */
    protected SpannableStringBuilder text = new SpannableStringBuilder();
    /** Blocks of the current line not yet written to text. */
    private final ArrayList<TranslationBlock> blocks = new ArrayList<TranslationBlock>();
    /**
     * The tables of the current translation; a table's link url is "table:" followed by its index
     * here.
     */
    private final ArrayList<String> tables = new ArrayList<String>();
    private String fallback = "";
    private String fallbackSens = "";

    /**
     * view may be null, then the text is only kept.
     */
    public Translation(Context context, TextView view){
        this.context = context;
        this.view = view;
        if(view != null){
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Each char of fallback is shown as the char at the same place in fallbackSens.
     */
    public void setFallbackChars(String fallback, String fallbackSens){
        this.fallback = fallback;
        this.fallbackSens = fallbackSens;
    }

    public void translationBegin(){
        text = new SpannableStringBuilder();
        blocks.clear();
        tables.clear();
    }

    public void addText(char[] piece, sldTree tree){
        TranslationBlock block = new TranslationBlock(piece, tree);
        // Such a block is split with TranslationBlock(block, what) for what 0, 1 and 2.
        if(!block.hasIllegalDudenChar()){
            addBlock(block);
            return;
        }
        // the dot below goes in a block of its own, which is never joined to its neighbours
        for(int what = 0; what < 3; what++){
            TranslationBlock part = new TranslationBlock(block, what);
            // Parts 0 and 2 keep the original block's type.
            part.type = (what == 1) ? TranslationBlock.btNonCursor : block.type;
            addBlock(part);
        }
    }

    private void addBlock(TranslationBlock block){
        // Empty blocks are dropped, so they never stand between two blocks that could merge.
        if(block.lentext == 0){
            return;
        }
        if(!blocks.isEmpty()){
            TranslationBlock last = blocks.get(blocks.size() - 1);
            // With last holding "cat" (3 chars) and block "s " (2), joined has 5 chars and block
            // is dropped; only last's type and start are used when written.
            if(last.canSpanTo(block)){
                char[] joined = new char[last.lentext + block.lentext];
                System.arraycopy(last.text, 0, joined, 0, last.lentext);
                System.arraycopy(block.text, 0, joined, last.lentext, block.lentext);
                last.text = joined;
                last.lentext = joined.length;
                return;
            }
        }
        blocks.add(block);
    }

    public void newLine(){
        // Flushing first puts the pending blocks before the line break.
        writeBlocks();
        text.append('\n');
    }

    public void addPicture(byte[] png){
        writeBlocks();
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture is re-encoded as PNG Base64 inside a data URL that WebImage receives as its
        // url.
        addLink(R.string.shdd_translation_picture, "img", "data:image/png;base64," + BitmapToStr(bitmap));
    }

    public void addTable(String html){
        writeBlocks();
        tables.add(html);
        // The index is taken after adding, so the first table of a translation gets "table:0".
        addLink(R.string.shdd_translation_table, "table", "table:" + (tables.size() - 1));
    }

    public void translationEnd(){
        writeBlocks();
        // With no view the text is only kept in text.
        if(view != null){
            view.setText(text);
        }
    }

    /**
     * The HTML of a table link's url ("table:N") of the last translation.
     */
    public String getTableTranslation(String url){
        // For "table:2" the part after the first ':' is "2", so tables.get(2) is returned.
        return tables.get(Integer.parseInt(url.substring(url.indexOf(':') + 1)));
    }

    /**
     * The picture as PNG in Base64.
     */
    public static String BitmapToStr(Bitmap bitmap){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 on one line, as a data URL needs.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private void writeBlocks(){
        for(TranslationBlock block : blocks){
            // Recorded before appending, so the span below covers exactly this block's chars.
            block.start = text.length();
            for(int i = 0; i < block.lentext; i++){
                // With fallback "ab" and fallbackSens "xy", 'b' is found at 1 and 'y' is appended;
                // chars not in fallback are appended unchanged.
                int k = fallback.indexOf(block.text[i]);
                text.append(k < 0 ? block.text[i] : fallbackSens.charAt(k));
            }
            Object style = null;
            // Only second-language and phonetic blocks get a style; other types stay plain.
            switch(block.type){
                case TranslationBlock.btSecondLang:
                    style = new StyleSpan(Typeface.ITALIC);
                    break;
                case TranslationBlock.btPhonetic:
                    style = new ForegroundColorSpan(PHONETIC_COLOR);
                    break;
            }
            if(style != null){
                text.setSpan(style, block.start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Cleared so the next flush does not write these blocks again.
        blocks.clear();
    }

    private void addLink(int label, final String tag, final String url){
        // The whole label becomes the link; the LinkMovementMethod set in the constructor is what
        // passes taps to onClick.
        int start = text.length();
        text.append(context.getString(label));
        text.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget){
                // WebImage is started from the context of the tapped view.
                Intent intent = new Intent(widget.getContext(), WebImage.class);
                intent.putExtra("tag", tag);
                intent.putExtra("url", url);
                widget.getContext().startActivity(intent);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
