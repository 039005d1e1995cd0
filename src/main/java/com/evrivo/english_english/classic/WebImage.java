/*
 * Activity that shows a picture or a table in a zoomable WebView, chosen by the intent's "tag"
 * extra. For "img" it wraps the "url" extra in a minimal HTML page holding one img element. For
 * "table" it asks ClientState.translation for HTML built from that extra. Any other tag loads an
 * empty page.
 */
package com.evrivo.english_english.classic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Отображает на экране изображение или таблицу.
 */
public class WebImage extends Activity{
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_image);
        web = (WebView)findViewById(R.id.webImage);
        web.getSettings().setBuiltInZoomControls(true);
        
        load();
    }
    
    private void load(){
        final Intent intent = getIntent();
        if(intent != null){
            String tag = intent.getStringExtra("tag");
            StringBuilder out = new StringBuilder();
            String url = intent.getStringExtra("url");
            if(tag.equals("img")){
                out.append("<html>");
                out.append("<img src=\"").append(url);
                out.append("\">");
                out.append("</html>");
            }else if(tag.equals("table")){
                out.append(ClientState.translation.getTableTranslation(url));
            }
            web.loadDataWithBaseURL("fake:/translation", out.toString(), "text/html", "UTF-8", null);
        }
    }
}
