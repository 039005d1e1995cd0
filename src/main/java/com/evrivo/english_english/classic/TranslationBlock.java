/*
 * Represents one run of translation text whose characters share a type, language, tree and
 * new-line flag. The char[]/sldTree constructor copies the text, notes where a combining dot below
 * (U+0323) occurs and sets the type from the tree's language. The split constructor then cuts such
 * a block into the part before the mark, the mark alone and the part after it, and canSpanTo
 * decides whether neighbouring blocks may be joined.
 */
package com.evrivo.english_english.classic;

import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTree;

/**
 * Covers a single text range of the translation that have common attributes
 */
final class TranslationBlock {

    public static final int btFirstLang = 0;

    public static final int btSecondLang = 1;

    public static final int btPhonetic = 2;

    public static final int btBlueLine = 3;

    public static final int btBrokenWord = 4;

    public static final int btWhiteSpace = 5;

    public static final int btNonCursor = 6;

    public static final int btBlueLineWhiteSpace = 7;


    public static final int btLevelSub = 1;

    public static final int btLevelSuper = 2;

    public static final int bftNormal = 0;

    public static final int bftLarge = 1;

    public static final int bftSmall = 2;
    
    /**
     * Index of the last U+0323 in text; the char[] constructor sets it to -1 when there is none.
     */
    int dudenChar;

    int type;

    int tree;

    char text[];
    
    int Language;
    
    int lentext;
    
    boolean isNewLine;
    
    int start;


    public TranslationBlock() {
    }

    public TranslationBlock(TranslationBlock orig) {
        // The text array is shared with orig, not copied, and lentext, start and Language keep
        // their defaults.
        this.text = orig.text;
        this.type = orig.type;
        this.tree = orig.tree;
    }

    public TranslationBlock(char[] text, sldTree tree) {
        this.lentext = sldStr.strWLen(text);	
        this.dudenChar = -1;
        this.text = new char[this.lentext];
        for (int i = 0; i < this.lentext; i++) {
            char c = text[i];
            switch (c) {
                case 0x0323: // combining dot below ("Unterpunkt")
                    // A later mark overwrites an earlier one, so the last mark's index is kept.
                    this.dudenChar = i;
                    break;
                case 0x2060:  //WORD JOINER transform to ZERO WIDTH JOINER
                    c = 0x200d;
                    break;
            }
            this.text[i] = c;
        }
        this.Language = tree.getLanguage();
        // Languages other than 0, 1 and 2 leave type at 0, the same value as btFirstLang.
        switch (tree.getLanguage()) {
            case 0:
                this.type = btFirstLang;
                break;
            case 1:
                this.type = btSecondLang;
                break;
            case 2:
                this.type = btPhonetic;
                break;            
        }    
        
    }
    
    public TranslationBlock(int start, int len, int tree, int Language) {
        this.start = start;
        this.lentext = len;
        this.tree = tree;
        this.Language = Language;
    }    

    /**
     * what 0, 1 and 2 give the part before the mark, the mark itself and the part after it.
     * Example: start 10, lentext 5 and dudenChar 2 give (start 10, length 2), (12, 1) and (13, 2).
     * Any other what leaves start and lentext at 0. The text array is sized orig.lentext in every
     * case.
     */
    public TranslationBlock(TranslationBlock orig, int what) {
        this.tree = orig.tree;
        this.Language = orig.Language;
        this.text = new char[orig.lentext];
        switch (what) {
        // part before the dot below
        case 0:
            this.start = orig.start;
            this.lentext = orig.dudenChar;
            for (int i = 0; i < this.lentext; i++) {
                this.text[i] = orig.text[i];
            }
            break;
        // the dot below itself
        case 1:
            this.start = orig.start + orig.dudenChar;
            this.lentext = 1;
            this.text[0] = 0x0323;
            break;
        // part after the dot below
        case 2:
            this.start = orig.start + orig.dudenChar + 1;
            this.lentext = orig.lentext - orig.dudenChar - 1;
            for (int i = 0; i < this.lentext; i++) {
                this.text[i] = orig.text[orig.dudenChar + 1 + i];
            }
            break;
        }    
        
    }


    /**
     * True when the mark shares its block with other characters, which is the case that the
     * three-way constructor splits apart.
     */
    public boolean hasIllegalDudenChar() {
        return dudenChar >= 0 && lentext > 1;
    }

    public int getIndexForDudenChar() {
        return dudenChar;
    }
    
    public int getLen() {
        return lentext;
    }    

    /**
     * Blocks may be merged only when all four of these attributes match.
     */
    public boolean canSpanTo(TranslationBlock other) {
        return type == other.type && Language == other.Language && tree == other.tree && isNewLine == other.isNewLine;
    }

}
