/*
 * Shows an about page for the loaded dictionary databases in a WebView that takes the place of the
 * main list while it is visible. The constructor and init make the back key call app.goHome,
 * enable JavaScript and send link clicks to WindowBuy.getInetAdres. createAboutUI hides the other
 * main-screen widgets, rebuilds the page in the about buffer from string resources and the
 * dictionary, sound and morphology info, and loads it. close destroys the WebView, so it belongs
 * after the last createAboutUI call.
 */
package com.evrivo.english_english.classic;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivo.engine.IDictionaryInfo;

/**
 * Пользовательский интерфейс, реализующий отображение в диалоге информации
 * о словарных базах
 */
public class WindowAbout{
    
    private LinearLayout webAboutLayout;    
    private WebView webAbout;
    private IDictionaryInfo info;
    private IDictionaryInfo soundInfo = null;
    private IDictionaryInfo morphology = null;
    /**
     * The same buffer is reused by every createAboutUI call and emptied at the start of each one;
     * addWebAuthorInfo also appends to it.
     */
    private StringBuffer about = new StringBuffer();
    private Start app;

    public WindowAbout(Start app) {
        this.app=app;
        webAboutLayout = (LinearLayout)app.findViewById(R.id.webAboutLayout);
        webAbout = (WebView)app.findViewById(R.id.webAbout);        
        init();
    }

    public void close() {
        webAboutLayout.removeView(webAbout);
        webAbout.destroy();
    }

    public LinearLayout getLayout() {
    	return webAboutLayout;
    }

    /**
     * Обрабатывает нажатые кнопки
     */
    private void init(){
        webAbout.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
               // Returning true stops any further handling of the back key; other keys return
               // false and reach the WebView.
               if(keyCode == KeyEvent.KEYCODE_BACK){
                    app.goHome();
                    return true;
                }
                return false;
            }
        });
        WebSettings websetting = webAbout.getSettings();
        websetting.setJavaScriptEnabled(true);
        webAbout.setWebViewClient(new MyWeb());
        // The layout stays hidden until createAboutUI makes it visible.
        webAboutLayout.setVisibility(View.GONE);
    }
    
    /**
     * Создает окно вывода информации по информации о словарных базах
     */
    public void createAboutUI(){
        ClientState.setMode(2);
        Dictionary dictionary = app.getDictionary();
        info = dictionary.getInfo();
        soundInfo = dictionary.getSoundInfo();        
        app.getListView().setVisibility(View.GONE);
        ResourseApp.getWindowInput().getView().setVisibility(TextView.GONE);
        ResourseApp.getButtonBackSpace().getView().setVisibility(ImageButton.GONE);
        ResourseApp.getButtonSpeak().visible(false);
        webAboutLayout.setVisibility(View.VISIBLE);    
        // Clears the previous page so that old content is not shown while the new page is built.
        webAbout.loadData("", "text/html", "UTF-8");
        webAbout.requestFocus();          
        ResourseApp.getTitleWindow().setTitleText(R.string.shdd_about);
        about.delete(0,about.length());
        about.append("<HTML><BODY>"); 
        //горизонтальное положение для изображения с звуком
        about.append("<style>");
        about.append("img.sound { float: right; margin:0px 0px 0px 2px; }\n\n");
        about.append("</style>");
        String infoText=app.getString(R.string.shdd_about_name);
        // If the app-name resource is empty, the heading falls back to the dictionary info text at
        // index 0 for the current language.
        if(TextUtils.isEmpty(infoText))
            infoText=info.getText(ClientState.getCurrentLanguage().getCode(), 0);
        about.append("<B><p align=\"center\">").append(infoText).append("</p></B>");
        String brand = app.getString(R.string.shdd_bernd_dictonary);
        int res = -1;
        // Only two brand strings select a logo; any other brand leaves res at -1 and shows no
        // image.
        if(brand.equals("Langenscheidt")){
            res = R.drawable.logo_lang_about;
        }else if(brand.equals("Berlitz")){
            res = R.drawable.logo_berlitz_about;
        }
        // проверяем нужно ли выводить картинку с логотипом издателя
        if(res != -1){
            Bitmap bm = BitmapFactory.decodeResource(app.getResources(), res);
            // The logo is inlined as a base64 PNG data URI, and class 'sound' floats it right
            // according to the style above.
            about.append("<img class='sound' src=\"data:image/png;base64,").append(Translation.BitmapToStr(bm)).append("\"/><BR>");
        }
        try{
            about.append(app.getString(R.string.shdd_about_version, 
            		app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName)).append("<BR>");
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        if(dictionary.getVersion() != null){
            about.append(app.getString(R.string.shdd_database_version, dictionary.getVersion())).append("<BR><BR>");
        }
        // Trial mode is checked first; the registration state decides only between the other two
        // messages.
        if(Start.isTrialMode(app)){
            about.append("<font color=\"#FF0000\">").append(
            		app.getString(R.string.IDS_UNREGISTERED_TRIAL)).append("<BR><BR></font>");
        }else if (ClientState.isRegistered() == true){
            about.append(app.getString(R.string.IDS_REGISTERED)).append("<BR><BR>");
        }else{
            about.append("<font color=\"#FF0000\">").append(
            		app.getString(R.string.IDS_UNREGISTERED2)).append("<BR><BR></font>");
        }
        about.append("</BODY></HTML>");
        // text between '$' marks becomes a link, other characters are written as entities
        String textBrand = app.getString(R.string.shdd_about_web_text_brand);
        //если параметр пуст, тогда пропускаем
        if(!textBrand.equals("")){
            int i = 0;
            String buf = "";
            char[]text = new char[textBrand.length()+1];
            textBrand.getChars(0, textBrand.length(), text, 0);
            // The 0 placed after the last character is what ends the while loop.
            text[textBrand.length()] = 0;
            boolean found = false;
            while(text[i] != 0){
                if(text[i] == '$'){
                    if(found == true){
                        // The collected characters become the plain link text, and the buffer is
                        // reset for the next link.
                        about.append("\">").append(buf).append("</a>");
                        found = false;
                        i++;
                        buf = "";
                        continue;
                    }else{
                        i++;
                        // The index has already moved past the '$', so the character after it is
                        // handled in this same pass.
                        about.append("<a href=\"").append("http://");
                        //рисуем обычную ссылку
                        found = true;
                    }
                }
                if(text[i] == 0x0A){
                    about.append("<BR>");
                }else{
                    if(found){
                        buf = buf + text[i];
                    }
                    // Each character is written as a numeric entity; inside the href the HTML
                    // parser decodes them, so the link target is the plain characters.
                    about.append("&#").append((int)text[i]).append(";");
                }
                i++;
            }
            about.append("<BR><BR>");
        }
        about.append(app.getString(R.string.shdd_about_copyRight, "Lexicon Works Inc")).append("<BR>");
        about.append(app.getString(R.string.shdd_about_web)).append(" ");
        about.append("<a href=\"");
        about.append("http://").append(app.getString(R.string.shdd_about_web_text1));
        about.append("\">");
        about.append(app.getString(R.string.shdd_about_web_text1));
        about.append("</a><BR>");
        about.append(app.getString(R.string.shdd_about_support)).append(" ");
        addWebAuthorInfo(app.getString(R.string.shdd_about_support_text1));
        // For one brand string the direction line uses the info text at index 2; otherwise it uses
        // the dictionary's direction name for the current language code.
        about.append(app.getString(R.string.shdd_about_activeDirection,
        		app.getString(R.string.shdd_bernd_dictonary).equals("Van Dale") ? info.getText(ClientState.
                getCurrentLanguage().getCode(), 2) : app.getDictionary().
        		getDirectionName(ClientState.getCurrentLanguage().getCode()))).append("<BR>");        
        about.append(app.getString(R.string.shdd_about_articles, Integer.valueOf(info.getNumberOfWords()))).append("<BR><BR>");
        // The info text at index 0 becomes a line of its own, the text at index 9 fills the
        // provider line, and the text at index 10 is linked through addWebAuthorInfo.
        String temp = info.getText(ClientState.getCurrentLanguage().getCode(), 0);
        about.append(temp).append("<BR>");
        temp = info.getText(ClientState.getCurrentLanguage().getCode(), 9);
        about.append(app.getString(R.string.shdd_about_provider, temp)).append("<BR>");
        addWebAuthorInfo(info.getText(ClientState.getCurrentLanguage().getCode(), 10));
        // The sound section appears only when sound info exists.
        if(soundInfo != null){
            String infoTextSound= app.getString(R.string.shdd_sound_name);
            if(TextUtils.isEmpty(infoTextSound))
                infoTextSound=soundInfo.getText(ClientState.getCurrentLanguage().getCode(), 0);
            about.append(infoTextSound).append("<BR>");
            temp = soundInfo.getText(ClientState.getCurrentLanguage().getCode(), 9);
            about.append(app.getString(R.string.shdd_about_provider, temp)).append("<BR>");
            about.append(app.getString(R.string.shdd_about_words,
                    Integer.valueOf(soundInfo.getNumberOfWords()))).append("<BR><BR>");
        }
        morphology = dictionary.getMorphoInfo();
        // The morphology section requires both the active setting and morphology info.
        if(ClientState.isMorphologyActive()){
            if(morphology != null){
                about.append(ResourseApp.getLocalizeMorphologyTitle(morphology)).append("<BR>");
                about.append(app.getString(R.string.shdd_about_provider, 
                        morphology.getText(ClientState.getCurrentLanguage().getCode(), 9))).append("<BR>");
                String www = morphology.getText(ClientState.getCurrentLanguage().getCode(), 10);
                addWebAuthorInfo(www);
            }
        }
        webAbout.loadDataWithBaseURL("file:///", about.toString(), "text/html", "UTF-8", null);
    }
    
    private void addWebAuthorInfo(String www){
        if(www == null){
            www = "Not found Info";
        }
        about.append("<a href=\"");
        if(www.startsWith("http")){
            about.append(www);
        }else{
            about.append("http://").append(www);
        }
        about.append("\">");
        about.append(www);
        about.append("</a><BR><BR>");
    }
    
    final class MyWeb extends WebViewClient{
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
             // Returning true means the WebView never navigates by itself, so every link on the
             // page goes to WindowBuy.getInetAdres.
             WindowBuy.getInetAdres(app, url);
             return true;
         }
     }
}
